/*
 * Tests summon casting end to end: mana cost, spawn spot and facing, health, owner, team, recast
 * dismissal, cooldown and timed expiry. It also covers the level-4 keeper spawning two keepers,
 * and a SpellSummonEvent listener replacing or clearing the creature. The listener is registered
 * once on the NeoForge bus and reads the static swap field. A test may set that field, and
 * @AfterEach clears it, so a swap does not carry into the next test.
 */
package org.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import io.redspace.ironsspellbooks.api.events.SpellSummonEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.lorridex.entity.mobs.SummonedKeeperEntity;
import org.lorridex.entity.mobs.SummonedPriestEntity;
import org.lorridex.entity.mobs.SummonedPyromancerEntity;

class CastingTest {
    /**
     * Null means the listener leaves the event alone.
     */
    private static LivingSwap swap;

    /** What a summon-event listener puts in the creature's place, when set. */
    interface LivingSwap {
        net.minecraft.world.entity.LivingEntity replace(SpellSummonEvent event);
    }

    static {
        // Registered in the static initialiser, so it is added only once no matter how many tests
        // run.
        NeoForge.EVENT_BUS.addListener(SpellSummonEvent.class, e -> {
            // Passes on whatever the swap returns, including null or the caster itself.
            if (swap != null) e.setCreature(swap.replace(e));
        });
    }

    @AfterEach
    void noSwap() { swap = null; }

    private static List<Mob> summons(TestWorld w) {
        return w.level.getAllEntities().stream().filter(e -> e instanceof IMagicSummon && !e.isRemoved()).map(e -> (Mob) e).toList();
    }

    @ParameterizedTest
    @CsvSource({
            "summon_priest, 1, 20, 150, 2.5", "summon_priest, 3, 60, 450, 2.5",
            "summon_pyromancer, 2, 40, 300, 2.5", "summon_cryomancer, 3, 60, 450, 2.5",
            "summon_necromancer, 1, 20, 150, 2.5", "summon_archevoker, 2, 40, 300, 2.5",
            "summon_apothecarist, 3, 60, 450, 2.5", "summon_cultist, 1, 20, 150, 2.5",
            "summon_keeper, 1, 30, 200, 2.5", "summon_keeper, 3, 60, 400, 2.5",
            "summon_ice_spider, 2, 35, 350, 3", "summon_ice_spider, 3, 50, 500, 3"})
    void castSummonsThenRecastDismissesAndCoolsDown(String spell, int level, float health, int mana, double ahead) {
        TestWorld w = new TestWorld();
        // A yaw of -90 faces +x, so each summon should appear "ahead" on the x axis: 2.5 blocks,
        // or 3 for the ice spider.
        w.player.setYRot(-90.0F); // facing +x
        PlayerTeam team = w.level.getScoreboard().addPlayerTeam("heroes");
        w.level.getScoreboard().addPlayerToTeam("Steve", team);
        MagicData magic = MagicData.getPlayerMagicData(w.player);

        assertTrue(w.cast(spell, level));
        // The costs follow the CSV: priest 150 per level (level 3 costs 450), keeper 200 at level
        // 1 and 400 at level 3. Health is 20 per level for most summons, but the keeper has 30 and
        // 60, and the ice spider has 35 at level 2 and 50 at level 3.
        assertEquals(10000 - mana, magic.getMana());
        Mob summon = summons(w).get(0);
        assertEquals(1, summons(w).size());
        assertEquals(ahead, summon.getX(), 1.0E-6);
        assertEquals(0.0, summon.getY());
        assertEquals(0.0, summon.getZ(), 1.0E-6);
        // The summon takes the caster's facing and team, and records the caster as its summoner.
        assertEquals(-90.0F, summon.getYRot());
        assertEquals(health, summon.getMaxHealth());
        assertEquals(health, summon.getHealth());
        assertSame(w.player, ((IMagicSummon) summon).getSummoner());
        assertSame(team, summon.getTeam());
        assertTrue(magic.getPlayerRecasts().hasRecastForSpell(TestWorld.spell(spell)));

        // A second cast 5 ticks later acts as a recast. It dismisses the summon, costs no mana,
        // clears the recast and sends one "unsummoned" chat line; a third cast is then refused
        // until the cooldown passes.
        w.tick(5);
        assertTrue(w.cast(spell, level));
        assertTrue(summon.isRemoved());
        assertEquals(List.of(), summons(w));
        assertEquals(10000 - mana, magic.getMana());
        assertFalse(magic.getPlayerRecasts().hasRecastForSpell(TestWorld.spell(spell)));
        assertTrue(w.player.getChat().get(0).getString().contains("unsummoned"));
        assertEquals(1, w.player.getChat().size());
        assertFalse(w.cast(spell, level));

        // After waiting the spell's own cooldown the cast works again. 12000 ticks later the
        // summon is gone and its recast has been cleared.
        w.tick(TestWorld.spell(spell).getSpellCooldown());
        assertTrue(w.cast(spell, level));
        assertEquals(1, summons(w).size());
        w.tick(12000);
        assertEquals(List.of(), summons(w));
        assertFalse(magic.getPlayerRecasts().hasRecastForSpell(TestWorld.spell(spell)));
    }

    @ParameterizedTest
    @CsvSource({"4, 700", "2, 300"})
    void keeperAtLevelFourComesAsTwo(int level, int mana) {
        TestWorld w = new TestWorld();
        assertTrue(w.cast("summon_keeper", level));
        List<Mob> keepers = summons(w);
        assertEquals(level >= 4 ? 2 : 1, keepers.size());
        assertEquals(10000 - mana, MagicData.getPlayerMagicData(w.player).getMana());
        for (Mob k : keepers) assertEquals(level >= 4 ? 3 : level, ((SummonedKeeperEntity) k).getKeeperLevel());
        assertEquals(level >= 4 ? List.of("60 HP", "19.0 Damage", "2 Summons") : List.of("45 HP", "13.5 Damage", "1 Summons"),
                TestWorld.spell("summon_keeper").getUniqueInfo(level, w.player).stream().map(c -> c.getString()).toList());
        assertTrue(w.cast("summon_keeper", level));
        assertEquals(List.of(), summons(w));
        // Dismissal sends one chat line per keeper.
        assertEquals(keepers.size(), w.player.getChat().size());
    }

    @ParameterizedTest
    @CsvSource({"other", "null", "caster"})
    void summonEventSwapsOrRejectsTheCreature(String kind) {
        TestWorld w = new TestWorld();
        // "other" swaps in a level-2 pyromancer, "caster" returns the player itself, and anything
        // else returns null.
        swap = e -> switch (kind) {
            case "other" -> {
                SummonedPyromancerEntity pyro = org.lorridex.registry.MyEntityRegistry.SUMMONED_PYROMANCER.get().create(w.level);
                pyro.setPyromancerLevel(2);
                yield pyro;
            }
            case "caster" -> e.getCaster();
            default -> null;
        };
        assertTrue(w.cast("summon_priest", 1));
        MagicData magic = MagicData.getPlayerMagicData(w.player);
        if (kind.equals("other")) {
            SummonedPyromancerEntity pyro = w.only(SummonedPyromancerEntity.class);
            assertSame(w.player, pyro.getSummoner());
            // With the player's default facing, the replacement lands 2.5 blocks ahead along z,
            // and no priest exists within 50 blocks.
            assertEquals(2.5, pyro.getZ(), 1.0E-6);
            assertEquals(List.of(), w.level.getEntitiesOfClass(SummonedPriestEntity.class, w.player.getBoundingBox().inflate(50)));
            // The replacement counts as the spell's summon: the recast is recorded and it expires
            // after 12001 ticks.
            assertTrue(magic.getPlayerRecasts().hasRecastForSpell(TestWorld.spell("summon_priest")));
            w.tick(12001);
            assertTrue(pyro.isRemoved());
        } else {
            // With null or the caster, the cast still succeeds but leaves no summon and no recast.
            assertEquals(List.of(), summons(w));
            assertFalse(magic.getPlayerRecasts().hasRecastForSpell(TestWorld.spell("summon_priest")));
        }
    }
}
