/*
 * Places a summoned creature into the world after a spell's summon event may have swapped it for
 * another entity. spawn checks the event's result, moves any substitute onto the original's
 * position and owner, adds it to the level, and puts it on the caster's scoreboard team. Only
 * after all of that does it register the creature with SummonManager. Each failure path untracks
 * whichever entity was in hand and returns false, so the calling spell can finish without
 * recording a recast.
 */
package org.lorridex.spells;

import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.capabilities.magic.SummonedEntitiesCastData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.PlayerTeam;

import org.slf4j.LoggerFactory;
import org.lorridex.entity.mobs.SummonedApothecaristEntity;
import org.lorridex.entity.mobs.SummonedArchevokerEntity;
import org.lorridex.entity.mobs.SummonedCryomancerEntity;
import org.lorridex.entity.mobs.SummonedCultistEntity;
import org.lorridex.entity.mobs.SummonedIceSpider;
import org.lorridex.entity.mobs.SummonedKeeperEntity;
import org.lorridex.entity.mobs.SummonedNecromancerEntity;
import org.lorridex.entity.mobs.SummonedPriestEntity;
import org.lorridex.entity.mobs.SummonedPyromancerEntity;

public final class SummonSpawnHelper {
    private SummonSpawnHelper() {
    }

    /**
     * The caster must already have set the original's position and owner, since an original
     * returned by the event is added as it is. Returns true only when the entity is in the level
     * and initSummon has run with the given duration and cast data.
     */
    public static boolean spawn(ServerLevel level, LivingEntity caster, LivingEntity original, LivingEntity replacement,
                                int duration, SummonedEntitiesCastData cast_data) {
        // A replacement that is missing, is the caster itself, is dead or removed, belongs to
        // another level, or was already added to a level cannot be spawned fresh. In that case the
        // original is dropped from summon tracking instead.
        if (replacement == null || replacement == caster || !replacement.isAlive() || replacement.isRemoved()
                || replacement.level() != level || replacement.isAddedToLevel()) {
            SummonManager.removeSummon(original);
            SummonManager.stopTrackingExpiration(original);
            LoggerFactory.getLogger("lorridex")
                    .warn("Rejected invalid summon-event replacement for {}", original.getType());
            return false;
        }
        // A substitute takes the original's place: the unused original is untracked, and the
        // substitute copies its x, y, z, yaw and pitch so it appears where the spell aimed.
        if (replacement != original) {
            SummonManager.removeSummon(original);
            SummonManager.stopTrackingExpiration(original);
            replacement.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(), original.getXRot());
            // Owner is set here only for the nine summon classes handled below; any other
            // substitute keeps whatever owner it already had.
            assignLocalOwner(replacement, caster);
        }
        // addFreshEntity returns false when the level refuses the entity. The replacement, which
        // is the original itself when no swap happened, is then untracked.
        if (!level.addFreshEntity(replacement)) {
            SummonManager.removeSummon(replacement);
            SummonManager.stopTrackingExpiration(replacement);
            return false;
        }
        // Team membership is added after the entity is in the level and is keyed by its scoreboard
        // name; a teamless caster leaves the summon without a team.
        PlayerTeam team = caster.getTeam();
        if (team != null) {
            level.getScoreboard().addPlayerToTeam(replacement.getScoreboardName(), team);
        }
        // Registration comes last, so within this method a summon is only initialised after every
        // earlier step has succeeded.
        SummonManager.initSummon(caster, replacement, duration, cast_data);
        return true;
    }

    /**
     * Checks each known summon class in turn and calls that class's own setOwner; the first
     * matching type wins and unmatched types are left untouched.
     */
    private static void assignLocalOwner(LivingEntity summon, LivingEntity owner) {
        if (summon instanceof SummonedPriestEntity priest) {
            priest.setOwner(owner);
        } else if (summon instanceof SummonedPyromancerEntity pyromancer) {
            pyromancer.setOwner(owner);
        } else if (summon instanceof SummonedCryomancerEntity cryomancer) {
            cryomancer.setOwner(owner);
        } else if (summon instanceof SummonedNecromancerEntity necromancer) {
            necromancer.setOwner(owner);
        } else if (summon instanceof SummonedArchevokerEntity archevoker) {
            archevoker.setOwner(owner);
        } else if (summon instanceof SummonedApothecaristEntity apothecarist) {
            apothecarist.setOwner(owner);
        } else if (summon instanceof SummonedCultistEntity cultist) {
            cultist.setOwner(owner);
        } else if (summon instanceof SummonedKeeperEntity keeper) {
            keeper.setOwner(owner);
        } else if (summon instanceof SummonedIceSpider spider) {
            spider.setOwner(owner);
        }
    }
}
