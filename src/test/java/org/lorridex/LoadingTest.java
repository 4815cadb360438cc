/*
 * Checks what loading registers in the "lorridex" namespace: 11 entity types, 9 spells, base
 * attributes for the summoned types, and 11 renderers. The load result comes from
 * TestWorld.LOADED.
 */
package org.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import org.junit.jupiter.api.Test;
import org.lorridex.registry.MyEntityRegistry;

class LoadingTest {
    @Test
    void loadingRegistersTypesSpellsAttributesAndRenderers() {
        var loaded = TestWorld.LOADED;
        assertEquals(11, BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("lorridex")).count());
        assertEquals(9, SpellRegistry.REGISTRY.keySet().stream().filter(id -> id.getNamespace().equals("lorridex")).count());
        // The registry's own holder and the id lookup must yield the same keeper type.
        assertEquals(MyEntityRegistry.SUMMONED_KEEPER.get(),
                BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("lorridex:summoned_keeper")));
        for (var type : MyEntityRegistry.ENTITY_TYPES.getEntries()) {
            // Only types whose path starts with "summoned_" have their health checked.
            if (!type.getId().getPath().startsWith("summoned_")) continue;
            // Base max health is 60 for the keeper, 50 for the ice spider and 20 for every other
            // summoned type.
            assertEquals(type.get().toShortString().equals("summoned_keeper") ? 60.0 : type.get().toShortString()
                    .equals("summoned_ice_spider") ? 50.0 : 20.0, DefaultAttributes.getSupplier(type.get()).getBaseValue(Attributes.MAX_HEALTH));
        }
        AttributeSupplier keeper = DefaultAttributes.getSupplier(MyEntityRegistry.SUMMONED_KEEPER.get());
        // The keeper has 0.8 knockback resistance and 3.5 interaction range; the ice spider has 20
        // armour and 1.5 step height.
        assertEquals(0.8, keeper.getBaseValue(Attributes.KNOCKBACK_RESISTANCE));
        assertEquals(3.5, keeper.getBaseValue(Attributes.ENTITY_INTERACTION_RANGE));
        AttributeSupplier spider = DefaultAttributes.getSupplier(MyEntityRegistry.SUMMONED_ICE_SPIDER.get());
        assertEquals(20.0, spider.getBaseValue(Attributes.ARMOR));
        assertEquals(1.5, spider.getBaseValue(Attributes.STEP_HEIGHT));
        assertEquals(11, loaded.renderers().size());
        // The renderer map is keyed by entity type; the keeper's renderer class must be named
        // KeeperRenderer.
        assertEquals("KeeperRenderer", loaded.renderers().get(MyEntityRegistry.SUMMONED_KEEPER.get()).getClass().getSimpleName());
    }
}
