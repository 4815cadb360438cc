/*
 * Carries a summoned priest's support target from the precondition check to the cast. prepare runs
 * first: it validates the target and records it in MagicData as TargetEntityCastData. get later
 * reads that data back on the server and rechecks it, returning null whenever the target is no
 * longer usable.
 */
package org.lorridex.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.mobs.SummonedPriestEntity;

/** Stores and resolves the priest's support target for friendly casts. */
final class SupportSpellTargets {

    static boolean prepare(Level level, LivingEntity entity, MagicData playerMagicData, double maxRange) {
        if (!(entity instanceof SummonedPriestEntity priest)) {
            return false;
        }
        LivingEntity target = priest.getSupportTarget();
        // The target must exist, share the caster's level, be alive and be friendly to the priest.
        if (target == null
                || target.level() != level
                || !target.isAlive()
                || !priest.isFriendly(target)) {
            return false;
        }
        // Squared distances avoid a square root: with maxRange 32 the limit is 1024, so a target
        // 33 blocks away (1089) fails.
        if (priest.distanceToSqr(target) > maxRange * maxRange) {
            return false;
        }
        // A priest may support itself, so line of sight is required only toward other entities.
        if (target != priest && !priest.getSensing().hasLineOfSight(target)) {
            return false;
        }
        // Cast data is written only after every check passes; this is what get reads back during
        // onCast.
        playerMagicData.setAdditionalCastData(new TargetEntityCastData(target));
        return true;
    }

    @Nullable
    static LivingEntity get(Level level, MagicData playerMagicData, SummonedPriestEntity priest) {
        // Resolving the target from cast data needs a ServerLevel, so on the client this returns
        // null.
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        if (playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData targetCastData) {
            LivingEntity target = targetCastData.getTarget(serverLevel);
            // Only liveness and friendliness are rechecked here, not range or line of sight.
            if (target != null && target.isAlive() && priest.isFriendly(target)) {
                return target;
            }
        }
        return null;
    }
}
