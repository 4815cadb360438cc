// Stand-in for Minecraft 1.21.1 (InteractionResult): only what LorriDex calls, in its plainest working form.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL }
