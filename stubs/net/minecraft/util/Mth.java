// Stand-in for Minecraft 1.21.1 (Mth): only what LorriDex calls, in its plainest working form.
package net.minecraft.util;

public final class Mth {
    private Mth() { }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static int floor(double v) { return (int) Math.floor(v); }
}
