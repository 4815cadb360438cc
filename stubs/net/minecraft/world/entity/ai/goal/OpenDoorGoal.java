// Stand-in for Minecraft 1.21.1 (OpenDoorGoal): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** Opens doors in the mob's way; the flat world has none, so it never runs. */
public class OpenDoorGoal extends Goal {
    public OpenDoorGoal(Mob mob, boolean closeDoor) { }

    /**
     * Never runs, unlike Minecraft's.
     */
    @Override
    public boolean canUse() { return false; }
}
