// Stand-in for Minecraft 1.21.1 (EntityType): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Keeps only a factory, a size and a name; unlike Minecraft, the builder drops the mob category,
 * tracking range and update interval, and an unregistered type takes its key from the name given
 * to build.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>((t, l) -> null, 0.6F, 1.8F, "minecraft:player");

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final String name;

    private EntityType(EntityFactory<T> factory, float width, float height, String name) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** A new entity of this type in the level; a living type fails without its attribute set. */
    public T create(Level level) { return factory.create(this, level); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public ResourceLocation getKey() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return key != null ? key : ResourceLocation.parse(name);
    }

    public String toShortString() { return getKey().getPath(); }

    @Override
    public String toString() { return getKey().toString(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) { return this; }

        public Builder<T> updateInterval(int interval) { return this; }

        public EntityType<T> build(String name) { return new EntityType<>(factory, width, height, name); }
    }
}
