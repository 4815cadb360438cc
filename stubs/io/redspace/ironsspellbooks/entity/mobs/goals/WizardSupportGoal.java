// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (WizardSupportGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.EnumSet;

import io.redspace.ironsspellbooks.entity.mobs.SupportMob;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Runs while the mob has a support target: walks toward it, and each time its timer runs out
 * acts through doSpellAction.
 */
public class WizardSupportGoal<T extends AbstractSpellCastingMob & SupportMob> extends Goal {
    protected final T mob;
    protected LivingEntity target;
    protected final double speedModifier;
    protected final int attackIntervalMin;
    protected final int attackIntervalMax;
    protected int attackTime = -1;

    public WizardSupportGoal(T mob, double speedModifier, int attackIntervalMin, int attackIntervalMax) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackIntervalMax = attackIntervalMax;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        target = mob.getSupportTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() { return target != null && target.isAlive() && mob.getSupportTarget() != null; }

    @Override
    public void stop() {
        target = null;
        attackTime = -1;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (target == null) return;
        if (target != mob) {
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (mob.distanceToSqr(target) > 3.0 * 3.0) mob.getNavigation().moveTo(target, speedModifier);
            else mob.getNavigation().stop();
        }
        if (--attackTime == 0) {
            if (!mob.isCasting() && !mob.isDrinkingPotion()) doSpellAction();
            resetAttackTimer();
        } else if (attackTime < 0) {
            resetAttackTimer();
        }
    }

    protected void resetAttackTimer() {
        attackTime = attackIntervalMin + mob.getRandom().nextInt(Math.max(1, attackIntervalMax - attackIntervalMin + 1));
    }

    /**
     * This stub's hook does nothing, so the timer runs out without any cast. In Iron's Spells,
     * this is where the goal casts one of its support spells on the target.
     */
    protected void doSpellAction() { }
}
