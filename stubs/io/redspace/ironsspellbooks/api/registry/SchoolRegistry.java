// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (SchoolRegistry): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.resources.ResourceLocation;

public final class SchoolRegistry {
    private SchoolRegistry() { }

    public static final ResourceLocation FIRE_RESOURCE = id("fire");
    public static final ResourceLocation ICE_RESOURCE = id("ice");
    public static final ResourceLocation HOLY_RESOURCE = id("holy");
    public static final ResourceLocation BLOOD_RESOURCE = id("blood");
    public static final ResourceLocation EVOCATION_RESOURCE = id("evocation");
    public static final ResourceLocation NATURE_RESOURCE = id("nature");

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path); }
}
