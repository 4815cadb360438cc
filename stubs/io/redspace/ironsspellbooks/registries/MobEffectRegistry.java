// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (MobEffectRegistry): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.registries;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class MobEffectRegistry {
    private MobEffectRegistry() { }

    /** Absorption while it lasts: amplifier + 1 points when it starts, taken away when it ends. */
    public static final Holder<MobEffect> FORTIFY = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFEFB2) {
        @Override
        public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), amplifier + 1));
        }

        @Override
        public void onEffectEnded(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(entity.getAbsorptionAmount() - (amplifier + 1));
        }

        @Override
        public String toString() { return "effect.irons_spellbooks.fortify"; }
    });
}
