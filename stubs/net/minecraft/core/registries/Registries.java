// Stand-in for Minecraft 1.21.1 (Registries): only what LorriDex calls, in its plainest working form.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;

public final class Registries {
    private Registries() { }

    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("entity_type"));
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("mob_effect"));
}
