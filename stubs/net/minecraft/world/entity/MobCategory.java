// Stand-in for Minecraft 1.21.1 (MobCategory): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC }
