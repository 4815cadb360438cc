/*
 * Checks the spell fights of the spell-casting summons against a still, unkillable brute that the
 * owner has struck. Each cast must be at the level the summon's own getter gives, recasts must
 * wait for the attack goal's cooldown constant, and a one-use spell may start only once. Summons
 * with line spells must not cast them past an owned wolf standing between them and the target.
 * Summons drink a potion only when hurt, both idle and in a fight. Levels and cooldowns are read
 * by reflection, so they depend on the summon classes' method and field names.
 */
package org.lorridex.entity.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.lorridex.TestWorld;
import org.lorridex.example.Brute;

class SpellFightTest {
    /**
     * Spells that may start only once in a fight of the level test.
     */
    private static final Set<String> ONE_USE = Set.of("summon_polar_bear", "summon_vex", "raise_dead");
    /**
     * Maps each summon of the line test to its spells that must not be cast through a friend; it
     * needs a key for each summon that test runs, since get's result is used directly.
     */
    private static final Map<String, Set<String>> LINE_BLOCKED = Map.of(
            "summon_priest", Set.of("wisp"), "summon_cryomancer", Set.of("ice_block"),
            "summon_necromancer", Set.of("blight", "root"), "summon_apothecarist", Set.of("root", "acid_orb", "firefly_swarm"),
            "summon_cultist", Set.of("devour"));

    /**
     * One cast start: the spell's name, its level, the tick within the fight, counted from 0, and
     * the summon's x at that tick.
     */
    record Cast(String spell, int level, int tick, double x) { }

    static AbstractSpellCastingMob summon(TestWorld w, String spell, int level) {
        assertTrue(w.cast(spell, level));
        AbstractSpellCastingMob m = (AbstractSpellCastingMob) w.level.getAllEntities().stream()
                .filter(e -> e instanceof IMagicSummon).findFirst().orElseThrow();
        // Two ticks pass before the summon is returned, so each fight starts with a summon that
        // has already ticked.
        w.tick(2);
        return m;
    }

    /** A hostile that stands still and does not die, which the owner has just hit. */
    static Brute dummy(TestWorld w, double x, double z) {
        Brute dummy = w.standingBrute(x, z, 100000);
        w.player.attack(dummy);
        return dummy;
    }

    static List<Cast> fight(TestWorld w, AbstractSpellCastingMob m, int ticks) {
        List<Cast> casts = new ArrayList<>();
        SpellData last = null;
        for (int t = 0; t < ticks; t++) {
            w.tick(1);
            SpellData c = m.getMagicData().getCastingSpell();
            // getSpellName is the id's path, such as firebolt, so it matches the names ownLevel
            // and cooldown expect.
            if (c != null && c != last) casts.add(new Cast(c.getSpell().getSpellName(), c.getLevel(), t, m.getX()));
            last = c;
        }
        return casts;
    }

    /** The level the summon's own table gives the spell, from its getter. */
    static int ownLevel(Object summon, String spell) throws ReflectiveOperationException {
        // Two spells have getters that don't follow their names: summon_polar_bear maps to
        // polar_bear, and ray_of_siphoning maps to siphon.
        String name = switch (spell) {
            case "summon_polar_bear" -> "polar_bear";
            case "ray_of_siphoning" -> "siphon";
            default -> spell;
        };
        StringBuilder getter = new StringBuilder("get");
        // Capitalizes each underscore-separated part: fire_breath gives getFireBreath, then Level
        // is added.
        for (String part : name.split("_")) getter.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        // getDeclaredMethod sees only the summon's own class, not its parents, and throws
        // NoSuchMethodException if there is no such getter.
        Method m = summon.getClass().getDeclaredMethod(getter + "Level");
        // Lets private getters be called.
        m.setAccessible(true);
        return (int) m.invoke(summon);
    }

    /** The attack goal's cooldown for the spell, where it names one. */
    static int cooldown(AbstractSpellCastingMob m, String spell) throws ReflectiveOperationException {
        // Reads the declared type of the concrete class's own spellAttackGoal field, not the
        // runtime type of its value.
        Field goal = m.getClass().getDeclaredField("spellAttackGoal");
        for (Field f : goal.getType().getDeclaredFields()) {
            if (f.getType() == int.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())
                    && f.getName().startsWith(spell.toUpperCase() + "_C")) {
                f.setAccessible(true);
                return f.getInt(null);
            }
        }
        // With no matching constant the cooldown is 0, so any gap between recasts passes.
        return 0;
    }

    @ParameterizedTest
    @ValueSource(strings = {"summon_priest", "summon_pyromancer", "summon_cryomancer", "summon_necromancer",
            "summon_archevoker", "summon_apothecarist", "summon_cultist"})
    void castsItsOwnSpellsAtItsLevels(String summonSpell) throws ReflectiveOperationException {
        // Each level gets three fresh fights, 900 ticks each, with the dummy 3, 8 and 15 blocks
        // away.
        for (int level : new int[]{1, 3}) {
            int castsAtLevel = 0;
            for (int distance : new int[]{3, 8, 15}) {
                TestWorld w = new TestWorld();
                AbstractSpellCastingMob m = summon(w, summonSpell, level);
                dummy(w, m.getX() + distance, m.getZ());
                List<Cast> casts = fight(w, m, 900);
                castsAtLevel += casts.size();
                Map<String, Integer> lastStart = new HashMap<>();
                for (Cast c : casts) {
                    // The cast level must equal the summon's getter for that spell at its own
                    // summon level.
                    assertEquals(ownLevel(m, c.spell()), c.level(), summonSpell + " " + c);
                    Integer before = lastStart.put(c.spell(), c.tick());
                    // Compares the gap between starts of the same spell: starts at 100 and 160
                    // with an 80-tick cooldown fail, since 60 < 80.
                    if (before != null) assertTrue(c.tick() - before >= cooldown(m, c.spell()), summonSpell + " recast " + c);
                    // A one-use spell must appear exactly once among this fight's casts.
                    if (ONE_USE.contains(c.spell())) assertEquals(1, casts.stream().filter(o -> o.spell().equals(c.spell())).count());
                }
            }
            // Summed over the three distances, so a level fails only if the summon casts nothing
            // at any distance.
            assertTrue(castsAtLevel > 0, summonSpell + " L" + level);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"summon_priest", "summon_cryomancer", "summon_necromancer", "summon_apothecarist", "summon_cultist"})
    void neverCastsThroughAFriend(String summonSpell) {
        TestWorld w = new TestWorld();
        AbstractSpellCastingMob m = summon(w, summonSpell, 3);
        TestWorld.Wolf wolf = TestWorld.Wolf.TYPE.create(w.level);
        wolf.setOwnerUUID(w.player.getUUID());
        // The owned wolf stands 7 blocks along x, halfway between the summon and the dummy placed
        // at 14.
        wolf.moveTo(m.getX() + 7, 0, m.getZ(), 0, 0);
        w.level.addFreshEntity(wolf);
        dummy(w, m.getX() + 14, m.getZ());
        List<Cast> casts = fight(w, m, 1200);
        // Without any casts in 1200 ticks, the line check below would pass with nothing tested.
        assertFalse(casts.isEmpty());
        // A blocked spell fails only when it starts while the summon's x is still below the
        // wolf's, that is, with the wolf between it and the target.
        assertTrue(casts.stream().noneMatch(c -> LINE_BLOCKED.get(summonSpell).contains(c.spell()) && c.x() < wolf.getX()),
                casts.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"summon_priest", "summon_pyromancer", "summon_cryomancer", "summon_necromancer",
            "summon_archevoker", "summon_apothecarist", "summon_cultist"})
    void drinksWhenHurt(String summonSpell) {
        TestWorld w = new TestWorld();
        AbstractSpellCastingMob m = summon(w, summonSpell, 1);
        int t = 0;
        while (!m.isDrinkingPotion() && t++ < 1000) w.tick(1);
        assertFalse(m.isDrinkingPotion(), "drink when unhurt");
        m.setHealth(m.getMaxHealth() * 0.5F);
        t = 0;
        while (!m.isDrinkingPotion() && t++ < 200) w.tick(1);
        assertTrue(m.isDrinkingPotion(), "idle drink");
        float before = m.getHealth();
        w.tick(40);
        // 40 ticks of drinking must raise health above where it started.
        assertTrue(m.getHealth() > before);

        Brute foe = dummy(w, m.getX() + 15, m.getZ());
        w.tick(100);
        // After 100 ticks the summon must have taken the struck dummy as its target before the
        // fight check begins.
        assertTrue(m.getTarget() == foe);
        m.setHealth(m.getMaxHealth() * 0.5F);
        t = 0;
        while (!m.isDrinkingPotion() && t++ < 3000) {
            w.tick(1);
            // Health is held near half by resetting it whenever it passes 55% of max (with a max
            // of 40: above 22 it goes back to 20), so other healing cannot end the hurt state
            // within the 3000 ticks.
            if (m.getHealth() > m.getMaxHealth() * 0.55F) m.setHealth(m.getMaxHealth() * 0.5F);
        }
        assertTrue(m.isDrinkingPotion(), "drink in a fight");
        // Drinking must not make the summon drop its target.
        assertTrue(m.getTarget() == foe);
    }
}
