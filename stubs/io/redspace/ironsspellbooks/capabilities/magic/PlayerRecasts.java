// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (PlayerRecasts): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.server.level.ServerPlayer;

/** A player's open recast windows, by spell id. */
public class PlayerRecasts {
    private final ServerPlayer player;
    private final Map<String, RecastInstance> recasts = new LinkedHashMap<>();

    public PlayerRecasts(ServerPlayer player) { this.player = player; }

    public boolean hasRecastForSpell(AbstractSpell spell) { return hasRecastForSpell(spell.getSpellId()); }

    public boolean hasRecastForSpell(String spellId) { return recasts.containsKey(spellId); }

    public List<RecastInstance> getAllRecasts() { return new ArrayList<>(recasts.values()); }

    /** Opens the window; one already open for the spell is kept. */
    public boolean addRecast(RecastInstance instance, MagicData magicData) {
        if (recasts.containsKey(instance.getSpellId())) return false;
        recasts.put(instance.getSpellId(), instance);
        return true;
    }

    /** Counts a recast; the window that has none left ends with its result handed to its spell. */
    public void decrementRecastCount(String spellId) {
        RecastInstance instance = recasts.get(spellId);
        if (instance != null && --instance.remainingRecasts <= 0) removeRecast(instance, RecastResult.USED_ALL_RECASTS);
    }

    public void removeRecast(RecastInstance instance, RecastResult result) {
        if (recasts.remove(instance.getSpellId()) == null) return;
        AbstractSpell spell = SpellRegistry.getSpell(instance.getSpellId());
        if (spell != null && player != null) spell.onRecastFinished(player, instance, result, instance.getCastData());
    }

    /** Windows live the given ticks less; one that runs out ends with a timeout. */
    public void tick(int ticks) {
        for (RecastInstance instance : new ArrayList<>(recasts.values())) {
            instance.ticksRemaining -= ticks;
            if (instance.ticksRemaining <= 0) removeRecast(instance, RecastResult.TIMEOUT);
        }
    }
}
