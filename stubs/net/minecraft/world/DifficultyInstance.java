// Stand-in for Minecraft 1.21.1 (DifficultyInstance): only what LorriDex calls, in its plainest working form.
package net.minecraft.world;

/** The local difficulty handed to a spawn; nothing here reads it. */
public class DifficultyInstance {
}
