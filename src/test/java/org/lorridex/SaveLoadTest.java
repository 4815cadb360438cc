/*
 * Checks that each LorriDex summon keeps its state through an entity save and reload. A summon
 * fights a still brute for 900 ticks, is written to NBT, removed as if its chunk unloaded, rebuilt
 * from that NBT and compared on its tags, summoner, health and target. The player's recast window
 * must outlast the reload, so that casting again removes the rebuilt creature. A reloaded summon
 * must also still expire after enough ticks and close the window.
 */
package org.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.lorridex.entity.mobs.SummonedPyromancerEntity;
import org.lorridex.example.Brute;

class SaveLoadTest {
    @ParameterizedTest
    @ValueSource(strings = {"summon_priest", "summon_pyromancer", "summon_cryomancer", "summon_necromancer",
            "summon_archevoker", "summon_apothecarist", "summon_cultist", "summon_keeper", "summon_ice_spider"})
    void summonKeepsItsStateAcrossSaveAndLoad(String spell) {
        TestWorld w = new TestWorld();
        assertTrue(w.cast(spell, 3));
        // Takes the first IMagicSummon the level lists; a spell that summons several leaves the
        // choice to list order.
        Mob summon = (Mob) w.level.getAllEntities().stream().filter(e -> e instanceof IMagicSummon).findFirst().orElseThrow();
        // At 100000 health the foe survives the 900-tick fight, so the target never changes for
        // lack of a living foe.
        Brute foe = w.standingBrute(summon.getX() + 8, summon.getZ(), 100000);
        // The owner's hit is what gives the summon its target.
        w.player.attack(foe);
        w.tick(900);
        assertSame(foe, summon.getTarget());

        // Saved before the helper saves again internally; no tick runs between the two, so both
        // hold the same state.
        CompoundTag saved = summon.saveWithoutId(new CompoundTag());
        Mob loaded = unloadAndLoad(w, summon);

        // Re-saving the loaded copy must give an equal tag, so load neither drops nor alters any
        // saved key.
        assertEquals(saved, loaded.saveWithoutId(new CompoundTag()));
        assertSame(w.player, ((IMagicSummon) loaded).getSummoner());
        assertEquals(summon.getMaxHealth(), loaded.getMaxHealth());
        assertEquals(summon.getHealth(), loaded.getHealth());
        // At least one key starting with Seen_ or OwnerMark_ must be written by the summon.
        assertTrue(saved.getAllKeys().stream().anyMatch(k -> k.startsWith("Seen_") || k.startsWith("OwnerMark_")));
        for (String used : new String[]{"VexSummonUsed", "BearSummonUsed", "RaiseDeadUsed"}) {
            // Any one-use flag that was saved must be true after the 900-tick fight.
            if (saved.contains(used)) assertTrue(saved.getBoolean(used), used);
        }
        // Gives the rebuilt summon 40 ticks to take the same target back.
        w.tick(40);
        assertSame(foe, loaded.getTarget());
        assertTrue(MagicData.getPlayerMagicData(w.player).getPlayerRecasts().hasRecastForSpell(TestWorld.spell(spell)));
        // With the window still open, attemptInitiateCast charges no mana and counts the recast
        // down, and that recast must remove the rebuilt creature.
        assertTrue(w.cast(spell, 3));
        assertTrue(loaded.isRemoved());
    }

    @Test
    void summonLoadedBackStillExpires() {
        TestWorld w = new TestWorld();
        assertTrue(w.cast("summon_pyromancer", 2));
        Mob loaded = unloadAndLoad(w, w.only(SummonedPyromancerEntity.class));
        w.tick(12000);
        assertTrue(loaded.isRemoved());
        // Once the summon has expired, the window is closed too, so a later cast would start a new
        // summon instead of a recast.
        assertFalse(MagicData.getPlayerMagicData(w.player).getPlayerRecasts().hasRecastForSpell(TestWorld.spell("summon_pyromancer")));
    }

    /** The summon goes with its chunk and comes back from what was saved, as the game stores it. */
    private static Mob unloadAndLoad(TestWorld w, Mob summon) {
        // Saved first, because the copy is rebuilt only from this tag and not from the removed
        // object.
        CompoundTag saved = summon.saveWithoutId(new CompoundTag());
        // Removed as unloaded with its chunk, not killed, so only a chunk unload happens to it.
        summon.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // One tick passes between unload and reload, as it would in the game.
        w.tick(1);
        // The result is a new object of the same entity type, so callers must use it and not the
        // old summon.
        Mob loaded = (Mob) summon.getType().create(w.level);
        loaded.load(saved);
        w.level.addFreshEntity(loaded);
        return loaded;
    }
}
