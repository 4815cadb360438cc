// Stand-in for Minecraft 1.21.1 (Items): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.item;

public final class Items {
    private Items() { }

    public static final Item AIR = new Item("air");
    public static final Item SPLASH_POTION = new Item("splash_potion");
}
