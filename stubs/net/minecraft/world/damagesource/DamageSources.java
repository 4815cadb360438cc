// Stand-in for Minecraft 1.21.1 (DamageSources): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource magic() { return new DamageSource("magic", null); }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob); }

    public DamageSource playerAttack(Player player) { return new DamageSource("player", player); }

    /**
     * Drops source, which Minecraft keeps as the direct entity.
     */
    public DamageSource indirectMagic(Entity source, Entity causing) {
        return new DamageSource("indirect_magic", causing);
    }
}
