/*
 * Tests owner-related behaviour for all nine summon spells at level 2. It covers following and
 * catching up with a distant owner, and taking as target whoever hurts the owner, whomever the
 * owner attacks, or whoever hurts the summon. It also checks that friends are never treated as
 * foes, and that death produces one "died" line and no "unsummoned" line. Each case casts in a
 * fresh world and waits 60 ticks first.
 */
package org.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.lorridex.example.Brute;

class OwnerTest {
    private static Mob summon(TestWorld w, String spell) {
        assertTrue(w.cast(spell, 2));
        // The fresh world holds no other summon, so the first IMagicSummon found is the one just
        // cast.
        Mob summon = (Mob) w.level.getAllEntities().stream().filter(e -> e instanceof IMagicSummon).findFirst().orElseThrow();
        w.tick(60); // past the keeper's rise and the spider's emergence
        return summon;
    }

    @ParameterizedTest
    @ValueSource(strings = {"summon_priest", "summon_pyromancer", "summon_cryomancer", "summon_necromancer",
            "summon_archevoker", "summon_apothecarist", "summon_cultist", "summon_keeper", "summon_ice_spider"})
    void followsAndTeleportsToOwner(String spell) {
        TestWorld w = new TestWorld();
        Mob summon = summon(w, spell);
        // With the owner 15 blocks off, the summon must come within 4.5 blocks in 200 ticks. At 60
        // blocks it must come within 5 blocks in 41 ticks.
        w.player.teleportTo(summon.getX() + 15, 0, summon.getZ());
        for (int t = 0; t < 200 && summon.distanceTo(w.player) > 4.5; t++) w.tick(1);
        assertTrue(summon.distanceTo(w.player) <= 4.5, "followed to " + summon.position());
        w.player.teleportTo(summon.getX() + 60, 0, summon.getZ());
        for (int t = 0; t < 41 && summon.distanceTo(w.player) > 5; t++) w.tick(1);
        assertTrue(summon.distanceTo(w.player) <= 5.0, "teleported to " + summon.position());
    }

    @ParameterizedTest
    @ValueSource(strings = {"summon_priest", "summon_pyromancer", "summon_cryomancer", "summon_necromancer",
            "summon_archevoker", "summon_apothecarist", "summon_cultist", "summon_keeper", "summon_ice_spider"})
    void defendsOwnerAndItself(String spell) {
        TestWorld w = new TestWorld();
        Mob summon = summon(w, spell);
        // A brute that hits the owner becomes the target within 3 ticks, and so do a brute the
        // owner hits and a brute that hits the summon.
        Brute biter = w.brute(-5, 0);
        biter.doHurtTarget(w.player);
        w.tick(3);
        assertSame(biter, summon.getTarget());
        biter.discard();
        w.tick(3);

        Brute victim = w.brute(-5, -3);
        w.player.attack(victim);
        w.tick(3);
        assertSame(victim, summon.getTarget());
        victim.discard();
        w.tick(3);

        Brute bully = w.brute(-4, 4);
        bully.doHurtTarget(summon);
        w.tick(3);
        assertSame(bully, summon.getTarget());
        // Moving the bully 60 blocks away must clear the target within 3 ticks.
        bully.teleportTo(-60, 0, 0);
        w.tick(3);
        assertNull(summon.getTarget());
    }

    @ParameterizedTest
    @ValueSource(strings = {"summon_priest", "summon_pyromancer", "summon_cryomancer", "summon_necromancer",
            "summon_archevoker", "summon_apothecarist", "summon_cultist", "summon_keeper", "summon_ice_spider"})
    void friendsAreNeverFoes(String spell) {
        TestWorld w = new TestWorld();
        Mob summon = summon(w, spell);
        // A second summon of a different spell: the keeper when testing the priest, otherwise the
        // priest.
        String other = spell.equals("summon_priest") ? "summon_keeper" : "summon_priest";
        assertTrue(w.cast(other, 1));
        Mob second = (Mob) w.level.getAllEntities().stream().filter(e -> e instanceof IMagicSummon && e != summon)
                .findFirst().orElseThrow();
        // A wolf owned by the player, placed 3 blocks from the origin.
        TestWorld.Wolf wolf = TestWorld.Wolf.TYPE.create(w.level);
        wolf.setOwnerUUID(w.player.getUUID());
        wolf.moveTo(-3, 0, 0, 0, 0);
        w.level.addFreshEntity(wolf);
        float health = summon.getHealth();
        for (var friend : List.of(w.player, second, wolf)) {
            // Each friend's attack is refused. The owner hitting that friend must leave the summon
            // without a target after 15 ticks, and health stays unchanged throughout.
            assertFalse(summon.hurt(summon.damageSources().mobAttack(friend), 5.0F));
            w.player.attack(friend);
            w.tick(15);
            assertNull(summon.getTarget());
        }
        assertEquals(health, summon.getHealth());
        assertEquals(InteractionResult.PASS, summon.interact(w.player, InteractionHand.MAIN_HAND));

        Brute killer = w.brute(-3, 0);
        while (summon.isAlive()) summon.hurt(summon.damageSources().mobAttack(killer), 100.0F);
        w.tick(30);
        assertTrue(summon.isRemoved());
        assertEquals(1, w.player.getChat().stream().filter(c -> c.getString().contains("died")).count());
        assertEquals(0, w.player.getChat().stream().filter(c -> c.getString().contains("unsummoned")).count());
    }
}
