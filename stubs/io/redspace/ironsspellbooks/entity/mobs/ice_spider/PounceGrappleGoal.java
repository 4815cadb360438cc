// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (PounceGrappleGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.ice_spider;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Leaps at a target within pouncing reach and grapples it; then waits a while before the next. */
public class PounceGrappleGoal extends Goal {
    public static final int COOLDOWN = 200;
    private final IceSpiderEntity spider;
    private int cooldown;

    public PounceGrappleGoal(IceSpiderEntity spider) {
        this.spider = spider;
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        LivingEntity target = spider.getTarget();
        return target != null && target.isAlive() && !spider.isGrappling() && spider.distanceToSqr(target) <= 6.0 * 6.0
                && spider.getSensing().hasLineOfSight(target);
    }

    @Override
    public boolean canContinueToUse() { return false; }

    @Override
    public void start() {
        LivingEntity target = spider.getTarget();
        Vec3 toward = target.position().subtract(spider.position());
        double d = toward.length();
        if (d > spider.getBbWidth()) spider.setPos(spider.position().add(toward.scale((d - spider.getBbWidth()) / d)));
        spider.startGrapple(target);
        cooldown = COOLDOWN;
    }
}
