// Stand-in for Minecraft 1.21.1 (GroundPathNavigation): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canPassDoors;
    private boolean canFloat;

    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }

    public boolean canOpenDoors() { return canOpenDoors; }

    public boolean canPassDoors() { return canPassDoors; }

    public boolean canFloat() { return canFloat; }
}
