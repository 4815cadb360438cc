// Stand-in for Minecraft 1.21.1 (GroundPathNavigation): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    /** The flat world has no doors and no water, so these change nothing. */
    public void setCanOpenDoors(boolean canOpenDoors) { }

    public void setCanPassDoors(boolean canPassDoors) { }

    public void setCanFloat(boolean canFloat) { }
}
