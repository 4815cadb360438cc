// Stand-in for Minecraft 1.21.1 (TargetGoal): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** Holds the mob's target while it lives, stays in follow range and, if it must be seen, in sight. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    protected double getFollowDistance() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null) target = targetMob;
        // Lacks Minecraft's team check and its invulnerable-player check.
        if (target == null || !target.isAlive() || !mob.canAttack(target)) return false;
        if (mob.distanceToSqr(target) > getFollowDistance() * getFollowDistance()) return false;
        if (mustSee) {
            // The 60-tick unseen limit is fixed here; Minecraft's can be set and is halved by
            // reducedTickDelay.
            if (mob.getSensing().hasLineOfSight(target)) unseenTicks = 0;
            else if (++unseenTicks > 60) return false;
        }
        mob.setTarget(target);
        return true;
    }

    @Override
    public void start() { unseenTicks = 0; }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }

    protected boolean canAttack(LivingEntity target) {
        return target != null && target != mob && target.isAlive() && mob.canAttack(target)
                && mob.distanceToSqr(target) <= getFollowDistance() * getFollowDistance()
                && (!mustSee || mob.getSensing().hasLineOfSight(target));
    }
}
