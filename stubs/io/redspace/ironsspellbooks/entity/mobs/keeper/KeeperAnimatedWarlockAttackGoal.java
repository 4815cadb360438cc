// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (KeeperAnimatedWarlockAttackGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.keeper;

import io.redspace.ironsspellbooks.entity.mobs.goals.WizardAttackGoal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Closes on the target and, within the keeper's interaction range, swings at it on an interval. */
public class KeeperAnimatedWarlockAttackGoal extends WizardAttackGoal {
    public static final int SWING_INTERVAL = 20;
    protected int meleeCooldown;

    public KeeperAnimatedWarlockAttackGoal(KeeperEntity mob, double speedModifier, int attackIntervalMin, int attackIntervalMax) {
        super(mob, speedModifier, attackIntervalMin, attackIntervalMax);
    }

    @Override
    public void tick() {
        if (target == null || !target.isAlive()) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double reach = mob.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + mob.getBbWidth() / 2.0;
        if (meleeCooldown > 0) meleeCooldown--;
        if (mob.distanceToSqr(target) > reach * reach) {
            mob.getNavigation().moveTo(target, speedModifier);
            return;
        }
        mob.getNavigation().stop();
        if (meleeCooldown <= 0) {
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(target);
            meleeCooldown = SWING_INTERVAL;
        }
    }
}
