// Stand-in for Minecraft 1.21.1 (EquipmentSlot): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY }
