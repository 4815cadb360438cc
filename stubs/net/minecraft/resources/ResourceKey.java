// Stand-in for Minecraft 1.21.1 (ResourceKey): only what LorriDex calls, in its plainest working form.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) { this.location = location; }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(location);
    }

    /**
     * Equal by location alone; Minecraft keys also carry a registry name.
     */
    @Override
    public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.location.equals(location); }

    @Override
    public int hashCode() { return location.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + location + "]"; }
}
