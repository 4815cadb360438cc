// Stand-in for Minecraft 1.21.1 (BuiltInRegistries): only what LorriDex calls, in its plainest working form.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    private BuiltInRegistries() { }

    /** Every registry the loader posts a registry event for, by key. */
    public static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new LinkedHashMap<>();

    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new Registry<>(Registries.ENTITY_TYPE));
    public static final Registry<SoundEvent> SOUND_EVENT =
            add(new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("sound_event"))));

    public static <T> Registry<T> add(Registry<T> registry) {
        REGISTRIES.put(registry.key(), registry);
        return registry;
    }
}
