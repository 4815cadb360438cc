// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (ItemRegistry): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.registries;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** The items LorriDex's summons wear and wield; a weapon adds its damage to its holder's attacks. */
public final class ItemRegistry {
    private ItemRegistry() { }

    public static final Supplier<Item> ARCHEVOKER_CHESTPLATE = item("archevoker_chestplate", 0);
    public static final Supplier<Item> ARCHEVOKER_HELMET = item("archevoker_helmet", 0);
    public static final Supplier<Item> CRYOMANCER_CHESTPLATE = item("cryomancer_chestplate", 0);
    public static final Supplier<Item> CRYOMANCER_HELMET = item("cryomancer_helmet", 0);
    public static final Supplier<Item> CULTIST_CHESTPLATE = item("cultist_chestplate", 0);
    public static final Supplier<Item> CULTIST_HELMET = item("cultist_helmet", 0);
    public static final Supplier<Item> KEEPER_FLAMBERGE = item("keeper_flamberge", 10);
    public static final Supplier<Item> MISERY = item("misery", 7);
    public static final Supplier<Item> PLAGUED_CHESTPLATE = item("plagued_chestplate", 0);
    public static final Supplier<Item> PRIEST_CHESTPLATE = item("priest_chestplate", 0);
    public static final Supplier<Item> PRIEST_HELMET = item("priest_helmet", 0);
    public static final Supplier<Item> PYROMANCER_CHESTPLATE = item("pyromancer_chestplate", 0);
    public static final Supplier<Item> PYROMANCER_HELMET = item("pyromancer_helmet", 0);
    public static final Supplier<Item> TARNISHED_CROWN = item("tarnished_crown", 0);

    /**
     * Each supplier here returns one item built when the class loads and never registered. In
     * Iron's Spells, these fields are registry entries that resolve only after item registration.
     */
    private static Supplier<Item> item(String name, float attackDamage) {
        Item item = new Item("irons_spellbooks:" + name, attackDamage);
        return () -> item;
    }
}
