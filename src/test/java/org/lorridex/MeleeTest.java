/*
 * Tests melee summons: keeper hit damage by level, the ice spider's damage immunity while it
 * emerges and its grapple, and the cultist's combos and rush toward a distant foe. Each foe is a
 * still Brute with 1000 health that has just hit the owner, and damage is read as the drop in its
 * health from one tick to the next.
 */
package org.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.world.entity.Mob;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.lorridex.entity.mobs.SummonedCultistEntity;
import org.lorridex.entity.mobs.SummonedIceSpider;
import org.lorridex.example.Brute;

class MeleeTest {
    /** A hostile that stands still, does not die and has just hit the owner. */
    private static Brute foe(TestWorld w, double x, double z) {
        // 1000 health keeps the foe alive for the whole run; hitting the player makes it the
        // owner's attacker.
        Brute brute = w.standingBrute(x, z, 1000);
        brute.doHurtTarget(w.player);
        return brute;
    }

    private static List<Mob> summons(TestWorld w) {
        // Unlike CastingTest, this does not filter out removed summons.
        return w.level.getAllEntities().stream().filter(e -> e instanceof IMagicSummon).map(e -> (Mob) e).toList();
    }

    /** Each hit the foe takes over the ticks, as [tick, damage]. */
    private static List<float[]> hits(TestWorld w, Brute foe, int ticks) {
        List<float[]> hits = new ArrayList<>();
        float last = foe.getHealth();
        for (int t = 0; t < ticks; t++) {
            w.tick(1);
            if (foe.getHealth() != last) hits.add(new float[]{t, last - foe.getHealth()});
            last = foe.getHealth();
        }
        return hits;
    }

    @ParameterizedTest
    @CsvSource({"1, 8, 1", "3, 19, 1", "4, 19, 2"})
    void keepersHitWithTheirFlamberge(int level, float damage, int keepers) {
        TestWorld w = new TestWorld();
        assertTrue(w.cast("summon_keeper", level));
        Brute foe = foe(w, 0, 3.5);
        List<float[]> hits = hits(w, foe, 200);
        assertTrue(hits.size() >= 3);
        for (float[] hit : hits) assertEquals(damage, hit[1]);
        assertEquals(keepers, summons(w).size());
        for (Mob k : summons(w)) assertEquals(foe, k.getTarget());
        // Every keeper must be targeting the foe and still mid-swing when the run ends.
        for (Mob k : summons(w)) assertTrue(k.swinging);
    }

    @ParameterizedTest
    @CsvSource({"1, 4", "3, 8"})
    void iceSpiderEmergesThenBitesAndGrapples(int level, float damage) {
        TestWorld w = new TestWorld();
        assertTrue(w.cast("summon_ice_spider", level));
        SummonedIceSpider spider = w.only(SummonedIceSpider.class);
        Brute foe = foe(w, 0, 5);
        // Right after the cast the spider refuses a 5-damage hit and stays at full health.
        assertFalse(spider.hurt(spider.damageSources().mobAttack(foe), 5));
        assertEquals(spider.getMaxHealth(), spider.getHealth());
        boolean grappled = false;
        List<float[]> hits = new ArrayList<>();
        float last = foe.getHealth();
        for (int t = 0; t < 300; t++) {
            w.tick(1);
            // Ored across all ticks, so a grapple at any point counts.
            grappled |= spider.isGrappling();
            if (foe.getHealth() != last) hits.add(new float[]{t, last - foe.getHealth()});
            last = foe.getHealth();
        }
        // The first bite must come after tick 40, so emerging lasts at least that long.
        assertTrue(hits.get(0)[0] > 40, "no bite while emerging");
        for (float[] hit : hits) assertEquals(damage, hit[1]);
        assertTrue(grappled);
    }

    @ParameterizedTest
    @CsvSource({"1, 6", "3, 10"})
    void cultistSwingsCombosAndRushes(int level, float damage) {
        TestWorld w = new TestWorld();
        assertTrue(w.cast("summon_cultist", level));
        SummonedCultistEntity cultist = w.only(SummonedCultistEntity.class);
        Brute near = foe(w, cultist.getX() + 1.5, cultist.getZ());
        List<float[]> hits = hits(w, near, 600);
        // At least 10 hits must deal exactly the level's swing damage, and any other hit must
        // exceed 30.
        assertTrue(hits.stream().filter(h -> h[1] == damage).count() >= 10);
        assertTrue(hits.stream().allMatch(h -> h[1] == damage || h[1] > 30), "a swing or a spell");
        boolean combo = false;
        // A combo means two recorded hits less than 20 ticks apart.
        for (int i = 1; i < hits.size(); i++) combo |= hits.get(i)[0] - hits.get(i - 1)[0] < 20;
        assertTrue(combo);
        near.discard();

        // Once the near foe is discarded, a new foe 10 blocks away must be reached within 2 blocks
        // in at most 1200 ticks.
        Brute far = foe(w, cultist.getX() + 10, cultist.getZ());
        for (int t = 0; t < 1200 && cultist.distanceTo(far) > 2; t++) w.tick(1);
        assertTrue(cultist.distanceTo(far) <= 2);
    }
}
