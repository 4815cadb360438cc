// Stand-in for Minecraft 1.21.1 (DamageSource): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity causingEntity;

    public DamageSource(String type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    /** The entity that caused the damage: the attacker, or the thrower of a projectile. */
    public Entity getEntity() { return causingEntity; }

    @Override
    public String toString() { return "DamageSource (" + type + ")"; }
}
