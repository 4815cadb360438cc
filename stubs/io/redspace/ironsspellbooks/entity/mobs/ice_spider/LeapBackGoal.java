// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (LeapBackGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.ice_spider;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Now and then, hurt and with its target close, leaps a few blocks back from it. */
public class LeapBackGoal extends Goal {
    private final IceSpiderEntity spider;

    public LeapBackGoal(IceSpiderEntity spider) {
        this.spider = spider;
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = spider.getTarget();
        return target != null && !spider.isGrappling() && spider.getHealth() < spider.getMaxHealth() * 0.5F
                && spider.distanceToSqr(target) < 2.0 * 2.0 && spider.getRandom().nextInt(40) == 0;
    }

    @Override
    public boolean canContinueToUse() { return false; }

    @Override
    public void start() {
        Vec3 away = spider.position().subtract(spider.getTarget().position()).normalize();
        spider.setPos(spider.position().add(away.scale(3.0)));
    }
}
