// Stand-in for Minecraft 1.21.1 (InteractionHand): only what LorriDex calls, in its plainest working form.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
