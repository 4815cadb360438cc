// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (MagicMobEffect): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** The base of Iron's own mob effects. */
public class MagicMobEffect extends MobEffect {
    public MagicMobEffect(MobEffectCategory category, int color) { super(category, color); }
}
