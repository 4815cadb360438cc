/*
 * Gives summoned priests their own Fortify, while other casters keep the parent behaviour. The
 * precondition needs a valid support target within 4 blocks through SupportSpellTargets.prepare,
 * but the cast ignores that target and applies Fortify to each living, friendly entity within 8
 * blocks of the priest.
 */
package org.lorridex.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;
import io.redspace.ironsspellbooks.spells.holy.FortifySpell;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.lorridex.entity.mobs.SummonedPriestEntity;

/** Fortify for priests: needs a support target within 4 blocks, buffs friendly entities within 8 blocks. */
public class OwnerFortifySpell extends FortifySpell {
    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return entity instanceof SummonedPriestEntity
                ? SupportSpellTargets.prepare(level, entity, playerMagicData, 4.0)
                : super.checkPreCastConditions(level, spellLevel, entity, playerMagicData);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (entity instanceof SummonedPriestEntity priest) {
            // These exits also skip the parent, so a priest with no owner casts nothing.
            if (level.isClientSide || priest.getOwner() == null) {
                return;
            }
            for (LivingEntity livingentity : level.getEntitiesOfClass(
                    LivingEntity.class, priest.getBoundingBox().inflate(8.0), LivingEntity::isAlive)) {
                // The query box reaches 8 blocks past each side, and the squared-distance check
                // against 64 trims it to a sphere of radius 8, which drops entities near the box
                // corners.
                if (priest.isFriendly(livingentity) && priest.distanceToSqr(livingentity) <= 64.0) {
                    // The effect lasts 2400 ticks (two minutes), and its amplifier is one below
                    // the truncated spell power, floored at 0; for example, power 3.6 truncates to
                    // 3 and gives amplifier 2. The flags make it non-ambient, hide its particles
                    // and show its icon.
                    livingentity.addEffect(new MobEffectInstance(
                            MobEffectRegistry.FORTIFY,
                            2400,
                            Math.max(0, (int) this.getSpellPower(spellLevel, priest) - 1),
                            false,
                            false,
                            true));
                }
            }
            this.playSound(this.getCastFinishSound(), priest);
            return;
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
