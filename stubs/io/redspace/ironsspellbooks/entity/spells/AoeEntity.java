// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (AoeEntity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.spells;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** An area that stays at its spot for its duration and, every 10 ticks, acts on each living entity within its radius. */
public abstract class AoeEntity extends Projectile {
    public static final int REAPPLICATION_DELAY = 10;
    private float radius = 1.0F;
    private int duration = 600;
    private float damage;
    private boolean circular;

    protected AoeEntity(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setRadius(float radius) { this.radius = radius; }

    public void setDuration(int duration) { this.duration = duration; }

    public void setDamage(float damage) { this.damage = damage; }

    public float getDamage() { return damage; }

    public void setCircular() { this.circular = true; }

    public abstract void applyEffect(LivingEntity target);

    @Override
    public void tick() {
        tickCount++;
        if (tickCount > duration) {
            discard();
            return;
        }
        if (level().isClientSide || tickCount % REAPPLICATION_DELAY != 1) return;
        AABB box = new AABB(getX() - radius, getY() - 0.5, getZ() - radius, getX() + radius, getY() + 2.5, getZ() + radius);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double dx = target.getX() - getX(), dz = target.getZ() - getZ();
            if (!circular || dx * dx + dz * dz <= radius * radius) applyEffect(target);
        }
    }
}
