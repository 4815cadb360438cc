/*
 * Keeps the parent Blessing of Life for ordinary casters, but a summoned priest heals its support
 * target instead. checkPreCastConditions uses SupportSpellTargets.prepare to check that target
 * within 64 blocks and store it as cast data; onCast resolves it again before the parent runs.
 */
package org.lorridex.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.spells.holy.BlessingOfLifeSpell;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.lorridex.entity.mobs.SummonedPriestEntity;

/** Owner heal for priests (range 64). */
public class OwnerBlessingOfLifeSpell extends BlessingOfLifeSpell {
    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return entity instanceof SummonedPriestEntity
                ? SupportSpellTargets.prepare(level, entity, playerMagicData, 64.0)
                : super.checkPreCastConditions(level, spellLevel, entity, playerMagicData);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (entity instanceof SummonedPriestEntity priest) {
            // The cast ends without running the parent when on the client, when the priest has no
            // owner, or when the stored target has died, turned unfriendly or cannot be resolved.
            if (level.isClientSide
                    || priest.getOwner() == null
                    || SupportSpellTargets.get(level, playerMagicData, priest) == null) {
                return;
            }
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
