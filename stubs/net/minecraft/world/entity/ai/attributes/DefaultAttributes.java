// Stand-in for Minecraft 1.21.1 (DefaultAttributes): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/** The attribute sets of living entity types: vanilla's own and those put by the attribute event. */
public final class DefaultAttributes {
    private DefaultAttributes() { }

    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        if (type == EntityType.PLAYER) return Player.createAttributes().build();
        return SUPPLIERS.get(type);
    }

    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
