/*
 * Checks how a summoned priest supports its side, at spell levels 1 and 3: it heals a hurt owner
 * with a circle when near and a blessing when far, heals itself when hurt and alone, and fortifies
 * the owner and itself but not a nearby brute. Each scenario builds a fresh TestWorld and summons
 * the priest through the player's spell. It then places or hurts entities and samples the priest's
 * casting spell each tick to learn which spells it starts, and in what order.
 */
package org.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.lorridex.entity.mobs.SummonedPriestEntity;
import org.lorridex.entity.spells.FriendlyHealingAoe;
import org.lorridex.example.Brute;

class PriestSupportTest {
    /**
     * Casts summon_priest as the world's player and returns the one priest; TestWorld.only throws
     * when the world holds none or several, so each call needs a fresh world.
     */
    private static SummonedPriestEntity priest(TestWorld w, int level) {
        assertTrue(w.cast("summon_priest", level));
        return w.only(SummonedPriestEntity.class);
    }

    /** The spells the priest starts over the ticks, by their class. */
    private static List<String> watch(TestWorld w, SummonedPriestEntity p, int ticks) {
        List<String> casts = new ArrayList<>();
        SpellData last = null;
        for (int t = 0; t < ticks; t++) {
            w.tick(1);
            SpellData c = p.getMagicData().getCastingSpell();
            // Identity, not the spell, is compared, so one cast spanning many ticks is listed
            // once.
            if (c != null && c != last) casts.add(c.getSpell().getClass().getSimpleName());
            // Stored even when null, so an idle tick ends the run of one cast.
            last = c;
        }
        return casts;
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void healsAHurtOwnerAndItselfButNoHostile(int level) {
        TestWorld w = new TestWorld();
        SummonedPriestEntity p = priest(w, level);
        // The owner stands 4 blocks from the priest along x, near enough for the circle.
        w.player.teleportTo(p.getX() + 4, 0, p.getZ());
        w.player.setHealth(8);
        // The brute stands 2.5 blocks from the owner along z. standingBrute makes its max health
        // max(10, 40) = 40, so at 10/40 it is hurt and would gain from any heal that reached it.
        Brute brute = w.standingBrute(p.getX() + 4, p.getZ() + 2.5, 10);
        List<String> casts = watch(w, p, 30);
        assertEquals("OwnerHealingCircleSpell", casts.get(0));
        FriendlyHealingAoe aoe = w.only(FriendlyHealingAoe.class);
        // The circle must be centred exactly on the owner, not on the priest.
        assertEquals(w.player.position(), aoe.position());
        w.tick(60);
        assertTrue(w.player.getHealth() > 8);
        // After 60 more ticks the owner has gained health while the hurt brute is still at 10.
        assertEquals(10, brute.getHealth());

        TestWorld far = new TestWorld();
        SummonedPriestEntity p2 = priest(far, level);
        // At 10 blocks the owner is too far for the circle, so the first cast must be the
        // blessing.
        far.player.teleportTo(p2.getX() + 10, 0, p2.getZ());
        far.player.setHealth(8);
        assertEquals("OwnerBlessingOfLifeSpell", watch(far, p2, 40).get(0));
        assertTrue(far.player.getHealth() > 8);

        TestWorld alone = new TestWorld();
        SummonedPriestEntity p3 = priest(alone, level);
        // The owner is moved off at full health, so the priest itself is the only one hurt.
        alone.player.teleportTo(p3.getX() + 10, 0, p3.getZ());
        p3.setHealth(p3.getMaxHealth() / 2);
        assertTrue(watch(alone, p3, 30).contains("HealSpell"));
        assertTrue(p3.getHealth() > p3.getMaxHealth() / 2);
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void fortifiesUnhurtFriendsNearby(int level) {
        TestWorld w = new TestWorld();
        SummonedPriestEntity p = priest(w, level);
        Brute brute = w.standingBrute(p.getX() - 2, p.getZ(), 40);
        List<String> casts = new ArrayList<>();
        // Watches in 10-tick slices until the owner has FORTIFY or 200 ticks have passed, keeping
        // every cast seen.
        for (int t = 0; t < 200 && !w.player.hasEffect(MobEffectRegistry.FORTIFY); t += 10) casts.addAll(watch(w, p, 10));
        assertEquals("OwnerFortifySpell", casts.get(0));
        // The loop stops within 10 ticks of the effect landing, so the remaining duration shows
        // how long it was given.
        assertTrue(w.player.getEffect(MobEffectRegistry.FORTIFY).getDuration() > 2380);
        assertTrue(p.hasEffect(MobEffectRegistry.FORTIFY));
        // The brute is at 40 of 40 health and still gets no FORTIFY.
        assertFalse(brute.hasEffect(MobEffectRegistry.FORTIFY));
        assertTrue(w.player.getAbsorptionAmount() > 0);
        // The owner still has the effect for all 1200 ticks (over 2380 left minus 1200), so the
        // priest must not cast it again.
        assertFalse(watch(w, p, 1200).contains("OwnerFortifySpell"), "an owner already fortified");
    }
}
