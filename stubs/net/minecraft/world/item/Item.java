// Stand-in for Minecraft 1.21.1 (Item): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final String name;
    private final float attackDamage;

    public Item(String name) { this(name, 0.0F); }

    /** An item that, held in the main hand, adds its damage to its holder's attacks. */
    public Item(String name, float attackDamage) {
        this.name = name;
        this.attackDamage = attackDamage;
    }

    public float getAttackDamage() { return attackDamage; }

    @Override
    public Item asItem() { return this; }

    @Override
    public String toString() { return name; }
}
