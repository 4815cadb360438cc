// Stand-in for Minecraft 1.21.1 (DamageSource): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(String type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String type() { return type; }

    /** The entity that caused the damage: the attacker, or the thrower of a projectile. */
    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }

    @Override
    public String toString() { return "DamageSource (" + type + ")"; }
}
