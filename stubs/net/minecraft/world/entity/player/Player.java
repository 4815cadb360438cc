// Stand-in for Minecraft 1.21.1 (Player): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /**
     * Always false; Minecraft checks the game mode.
     */
    public boolean isSpectatorOrCreative() { return false; }

    @Override
    public String getScoreboardName() { return name; }

    @Override
    public Component getName() { return Component.literal(name); }

    @Override
    public float getEyeHeight() { return 1.62F; }

    /** Shows a message in the player's chat. */
    public abstract void sendSystemMessage(Component message);

    /** The player's own attack on an entity, as a left click does it. */
    public void attack(net.minecraft.world.entity.Entity target) {
        // Attribute damage only; no crits or knockback.
        target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
}
