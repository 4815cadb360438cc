// Stand-in for Minecraft 1.21.1 (WaterAvoidingRandomStrollGoal): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

/** Now and then walks the idle mob to a random spot up to 10 blocks away. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() { return mob.getTarget() == null && mob.getRandom().nextInt(120) == 0; }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    /**
     * Takes any spot, unchecked; Minecraft's seeks a reachable one.
     */
    @Override
    public void start() {
        double x = mob.getX() + mob.getRandom().nextInt(21) - 10;
        double z = mob.getZ() + mob.getRandom().nextInt(21) - 10;
        mob.getNavigation().moveTo(x, mob.getY(), z, speedModifier);
    }
}
