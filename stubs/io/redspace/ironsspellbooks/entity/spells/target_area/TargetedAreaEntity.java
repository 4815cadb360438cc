// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (TargetedAreaEntity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.spells.target_area;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A marker drawn on the ground of an area; it lasts its duration, or while its owner lives. */
public class TargetedAreaEntity extends Entity {
    public static final EntityType<TargetedAreaEntity> TYPE = EntityType.Builder
            .<TargetedAreaEntity>of(TargetedAreaEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("irons_spellbooks:target_area");

    private int duration = 20;
    private Entity owner;

    public TargetedAreaEntity(EntityType<? extends TargetedAreaEntity> type, Level level) { super(type, level); }

    /**
     * Radius and color are ignored in this stub, unlike the mod, which sets both on the marker.
     */
    public static TargetedAreaEntity createTargetAreaEntity(Level level, Vec3 center, float radius, int color) {
        TargetedAreaEntity area = new TargetedAreaEntity(TYPE, level);
        area.setPos(center);
        level.addFreshEntity(area);
        return area;
    }

    public void setDuration(int duration) { this.duration = duration; }

    public void setOwner(Entity owner) { this.owner = owner; }

    public void setShouldFade(boolean shouldFade) { }

    @Override
    public void tick() {
        super.tick();
        if (tickCount > duration || owner != null && owner.isRemoved()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }
}
