// Stand-in for Minecraft 1.21.1 (ThrownPotion): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    protected void onHit(HitResult result) {
        // Applies no effects, unlike Minecraft's.
        if (!level().isClientSide) discard();
    }
}
