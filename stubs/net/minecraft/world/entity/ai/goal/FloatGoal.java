// Stand-in for Minecraft 1.21.1 (FloatGoal): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;

/** Keeps the mob afloat in water; the flat world has none, so it never runs. */
public class FloatGoal extends Goal {
    public FloatGoal(Mob mob) {
        setFlags(EnumSet.of(Flag.JUMP));
        if (mob.getNavigation() instanceof GroundPathNavigation ground) ground.setCanFloat(true);
    }

    /**
     * Never runs, unlike Minecraft's, which jumps in water.
     */
    @Override
    public boolean canUse() { return false; }
}
