// Stand-in for Minecraft 1.21.1 (ThrowableItemProjectile): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends Projectile {
    /**
     * Starts empty; Minecraft starts with the subclass's default item.
     */
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public void setItem(ItemStack item) { this.item = item.copy(); }

    public ItemStack getItem() { return item; }

    @Override
    protected double getDefaultGravity() { return 0.03; }
}
