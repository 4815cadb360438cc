// Stand-in for Minecraft 1.21.1 (SpawnGroupData): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity;

public interface SpawnGroupData { }
