/*
 * For summoned priests, replaces the parent healing circle with a FriendlyHealingAoe placed on the
 * priest's support target; other casters use the parent spell. checkPreCastConditions stores a
 * target within 32 blocks through SupportSpellTargets.prepare. onCast re-resolves that target,
 * then spawns the area entity and a TargetedAreaEntity marker at the same spot.
 */
package org.lorridex.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.entity.spells.target_area.TargetedAreaEntity;
import io.redspace.ironsspellbooks.spells.holy.HealingCircleSpell;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.lorridex.entity.mobs.SummonedPriestEntity;
import org.lorridex.entity.spells.FriendlyHealingAoe;
import org.lorridex.registry.MyEntityRegistry;

/** Owner AoE heal for priests (range 32). */
public class OwnerHealingCircleSpell extends HealingCircleSpell {
    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return entity instanceof SummonedPriestEntity
                ? SupportSpellTargets.prepare(level, entity, playerMagicData, 32.0)
                : super.checkPreCastConditions(level, spellLevel, entity, playerMagicData);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (entity instanceof SummonedPriestEntity priest) {
            if (level.isClientSide) {
                return;
            }
            // The target is checked again because it may have died or turned unfriendly since the
            // precondition stored it.
            LivingEntity mainTarget = SupportSpellTargets.get(level, playerMagicData, priest);
            if (mainTarget == null || priest.getOwner() == null) {
                return;
            }
            FriendlyHealingAoe aoe = MyEntityRegistry.FRIENDLY_HEALING_AOE.get().create(level);
            // Nothing is cast if the entity type fails to create an instance.
            if (aoe == null) return;
            aoe.setOwner(priest);
            aoe.setCircular();
            aoe.setRadius(5.0F);
            aoe.setDuration(200);
            // The circle is 5 blocks wide in radius and lasts 200 ticks (ten seconds); the amount
            // given to setDamage is a quarter of spell power, so power 8 gives 2.0.
            aoe.setDamage(this.getSpellPower(spellLevel, priest) * 0.25F);
            aoe.moveTo(mainTarget.position());
            // If the world rejects the area, returning here keeps the marker from being created
            // without it.
            if (!level.addFreshEntity(aoe)) {
                return;
            }
            // The marker uses the same centre, radius and duration as the area and is owned by it.
            TargetedAreaEntity targetArea = TargetedAreaEntity.createTargetAreaEntity(
                    level, mainTarget.position(), 5.0F, 0xC80000);
            targetArea.setDuration(200);
            targetArea.setOwner(aoe);
            targetArea.setShouldFade(true);
            this.playSound(this.getCastFinishSound(), priest);
            return;
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
