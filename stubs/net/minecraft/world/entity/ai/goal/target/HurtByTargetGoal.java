// Stand-in for Minecraft 1.21.1 (HurtByTargetGoal): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Takes as target the mob that last hurt this one, once per hit. */
public class HurtByTargetGoal extends TargetGoal {
    private int timestamp;

    /**
     * Classes to ignore are dropped; Minecraft skips such attackers.
     */
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        return mob.getLastHurtByMobTimestamp() != timestamp && attacker != null && canAttack(attacker);
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        super.start();
    }
}
