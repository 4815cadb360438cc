// Stand-in for Minecraft 1.21.1 (DataComponentType): only what LorriDex calls, in its plainest working form.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) { }
