// Stand-in for Minecraft 1.21.1 (BlockPos): only what LorriDex calls, in its plainest working form.
package net.minecraft.core;

import net.minecraft.util.Mth;

public record BlockPos(int getX, int getY, int getZ) {
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public BlockPos below() { return new BlockPos(getX, getY - 1, getZ); }
}
