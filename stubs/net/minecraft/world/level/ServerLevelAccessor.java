// Stand-in for Minecraft 1.21.1 (ServerLevelAccessor): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.level;

public interface ServerLevelAccessor { }
