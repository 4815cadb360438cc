// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (SummonManager): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.ICastDataSerializable;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Who owns each summon, when it expires, and which cast brought it. */
public final class SummonManager {
    private SummonManager() { }

    private static final Map<UUID, Entity> OWNERS = new HashMap<>();
    private static final Map<Entity, Long> EXPIRIES = new HashMap<>();
    private static final Map<UUID, SummonedEntitiesCastData> CAST_DATA = new HashMap<>();

    public static void setOwner(Entity summon, Entity owner) { OWNERS.put(summon.getUUID(), owner); }

    public static Entity getOwner(Entity summon) { return OWNERS.get(summon.getUUID()); }

    /** Owns the summon, starts its expiry and adds it to the cast's data. */
    public static void initSummon(LivingEntity caster, LivingEntity summon, int duration, SummonedEntitiesCastData castData) {
        setOwner(summon, caster);
        EXPIRIES.put(summon, summon.level().getGameTime() + duration);
        castData.add(summon);
        CAST_DATA.put(summon.getUUID(), castData);
    }

    public static void stopTrackingExpiration(Entity summon) { EXPIRIES.remove(summon); }

    /** Forgets the summon and takes it out of its cast's data; a window left with no summon ends. */
    public static void removeSummon(Entity summon) {
        Entity owner = OWNERS.remove(summon.getUUID());
        SummonedEntitiesCastData castData = CAST_DATA.remove(summon.getUUID());
        if (castData == null) return;
        castData.getSummons().remove(summon.getUUID());
        if (castData.getSummons().isEmpty() && owner instanceof ServerPlayer player) {
            PlayerRecasts recasts = MagicData.getPlayerMagicData(player).getPlayerRecasts();
            for (RecastInstance instance : recasts.getAllRecasts()) {
                if (instance.getCastData() == castData) recasts.removeRecast(instance, RecastResult.USED_ALL_RECASTS);
            }
        }
    }

    /**
     * Unsummons what the ended window's cast data still holds; true when the spell's own end of
     * the window should run.
     */
    public static boolean recastFinishedHelper(ServerPlayer player, RecastInstance instance, RecastResult result,
                                               ICastDataSerializable castData) {
        if (castData instanceof SummonedEntitiesCastData summons) {
            for (UUID id : new ArrayList<>(summons.getSummons())) {
                if (player.serverLevel().getEntity(id) instanceof IMagicSummon summon) summon.onUnSummon();
            }
            summons.getSummons().clear();
        }
        return true;
    }

    /** After each level tick, the summons whose time is up are unsummoned. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (Map.Entry<Entity, Long> e : new ArrayList<>(EXPIRIES.entrySet())) {
            if (e.getKey().level() == level && level.getGameTime() >= e.getValue()) {
                EXPIRIES.remove(e.getKey());
                if (e.getKey() instanceof IMagicSummon summon) summon.onUnSummon();
            }
        }
    }
}
