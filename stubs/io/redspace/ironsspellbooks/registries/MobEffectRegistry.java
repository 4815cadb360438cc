// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (MobEffectRegistry): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.registries;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class MobEffectRegistry {
    private MobEffectRegistry() { }

    public static final Holder<MobEffect> FORTIFY = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFEFB2) {
        @Override
        public String toString() { return "effect.irons_spellbooks.fortify"; }
    });
}
