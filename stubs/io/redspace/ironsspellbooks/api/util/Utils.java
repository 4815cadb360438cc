// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (Utils): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Utils {
    private Utils() { }

    /**
     * The point moved onto the ground below or above it, searching at most the given number of
     * blocks; where none is found the point stays.
     */
    public static Vec3 moveToRelativeGroundLevel(Level level, Vec3 start, int maxSteps) {
        BlockPos pos = BlockPos.containing(start.x, start.y, start.z);
        for (int i = 0; i <= maxSteps; i++) {
            BlockPos up = new BlockPos(pos.getX(), pos.getY() + i, pos.getZ());
            BlockPos down = new BlockPos(pos.getX(), pos.getY() - i, pos.getZ());
            if (!level.isSolid(down) && level.isSolid(down.below())) return new Vec3(start.x, down.getY(), start.z);
            if (!level.isSolid(up) && level.isSolid(up.below())) return new Vec3(start.x, up.getY(), start.z);
        }
        return start;
    }
}
