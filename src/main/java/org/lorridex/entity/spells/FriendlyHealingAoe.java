/*
 * Narrows the base healing area so it heals a target only when cast by a SummonedPriestEntity that
 * is alive, has an owner of its own, and counts the target as friendly.
 */
package org.lorridex.entity.spells;

import io.redspace.ironsspellbooks.entity.spells.HealingAoe;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.lorridex.entity.mobs.SummonedPriestEntity;

public class FriendlyHealingAoe extends HealingAoe {

    public FriendlyHealingAoe(EntityType<? extends Projectile> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    public void applyEffect(LivingEntity target) {
        // Any other owner, or no owner at all, means no healing.
        if (!(getOwner() instanceof SummonedPriestEntity priest))
            return;
        if (priest.isAlive() && priest.getOwner() != null && priest.isFriendly(target))
            super.applyEffect(target);
    }
}
