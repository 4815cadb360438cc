// Stand-in for Minecraft 1.21.1 (ProfilerFiller): only what LorriDex calls, in its plainest working form.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() { };
}
