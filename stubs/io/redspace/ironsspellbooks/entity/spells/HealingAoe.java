// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (HealingAoe): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.spells;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A healing area: each living entity in it heals by the area's damage value. */
public class HealingAoe extends AoeEntity {
    public HealingAoe(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    @Override
    public void applyEffect(LivingEntity target) { target.heal(getDamage()); }
}
