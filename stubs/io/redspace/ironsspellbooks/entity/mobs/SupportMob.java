// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (SupportMob): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs;

import net.minecraft.world.entity.LivingEntity;

/** A mob that heals and buffs a support target. */
public interface SupportMob {
    LivingEntity getSupportTarget();

    void setSupportTarget(LivingEntity target);
}
