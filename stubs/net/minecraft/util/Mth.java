// Stand-in for Minecraft 1.21.1 (Mth): only what LorriDex calls, in its plainest working form.
package net.minecraft.util;

public final class Mth {
    private Mth() { }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static float sin(float v) { return (float) Math.sin(v); }

    public static float cos(float v) { return (float) Math.cos(v); }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
