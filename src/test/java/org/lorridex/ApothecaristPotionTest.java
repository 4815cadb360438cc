/*
 * Tests the summoned apothecarist at levels 1 and 3. It must heal a hurt owner, or itself when the
 * owner is far away, give friends a helpful effect while harming foes, and make its
 * SafeSplashPotion apply each splash only to the side the potion suits. Each case builds a fresh
 * TestWorld, casts summon_apothecarist and takes the summon through w.only.
 */
package org.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.lorridex.entity.mobs.SummonedApothecaristEntity;
import org.lorridex.example.Brute;

class ApothecaristPotionTest {
    /**
     * Asserts the cast succeeded before looking the summon up, so a refused cast fails at this
     * point.
     */
    private static SummonedApothecaristEntity apothecarist(TestWorld w, int level) {
        assertTrue(w.cast("summon_apothecarist", level));
        return w.only(SummonedApothecaristEntity.class);
    }

    /**
     * True when any SafeSplashPotion entity is among the level's entities, meaning a throw has
     * been made.
     */
    private static boolean potionInFlight(TestWorld w) {
        return w.level.getAllEntities().stream().anyMatch(e -> e instanceof SummonedApothecaristEntity.SafeSplashPotion);
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void throwsHealingAtAHurtOwnerOrItself(int level) {
        TestWorld w = new TestWorld();
        SummonedApothecaristEntity a = apothecarist(w, level);
        // The owner is 7 blocks away along x at 10 health, and a 20-health brute stands 2.5 blocks
        // from the owner; a potion must already be in flight after one tick.
        w.player.teleportTo(a.getX() + 7, 0, a.getZ());
        w.player.setHealth(10);
        Brute brute = w.standingBrute(a.getX() + 7, a.getZ() + 2.5, 20);
        w.tick(1);
        assertTrue(potionInFlight(w));
        // Ticks up to 1000 times until the owner climbs above 10 health; the brute still at 20
        // shows the healing splash spared the nearby foe.
        for (int t = 0; t < 1000 && w.player.getHealth() <= 10; t++) w.tick(1);
        assertTrue(w.player.getHealth() > 10);
        assertEquals(20, brute.getHealth());

        TestWorld alone = new TestWorld();
        SummonedApothecaristEntity b = apothecarist(alone, level);
        // A second world with the owner 14 blocks away and the apothecarist at half health. Its
        // potion has zero horizontal speed, so it is dropped at its own feet rather than thrown,
        // and it raises the apothecarist's health within 10 more ticks.
        alone.player.teleportTo(b.getX() + 14, 0, b.getZ());
        b.setHealth(b.getMaxHealth() / 2);
        alone.tick(2);
        SummonedApothecaristEntity.SafeSplashPotion own = alone.only(SummonedApothecaristEntity.SafeSplashPotion.class);
        assertEquals(0.0, own.getDeltaMovement().horizontalDistance());
        alone.tick(10);
        assertTrue(b.getHealth() > b.getMaxHealth() / 2);
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void buffsFriendsAndHarmsFoes(int level) {
        TestWorld w = new TestWorld();
        SummonedApothecaristEntity a = apothecarist(w, level);
        w.player.teleportTo(a.getX() + 7, 0, a.getZ());
        // Waits up to 2000 ticks for any effect on the owner. Exactly one beneficial effect with a
        // duration in (250, 400] must be present.
        for (int t = 0; t < 2000 && w.player.getActiveEffects().isEmpty(); t++) w.tick(1);
        long helpful = w.player.getActiveEffects().stream()
                .filter(e -> e.getEffect().value().isBeneficial() && e.getDuration() > 250 && e.getDuration() <= 400).count();
        assertEquals(1, helpful);

        Brute brute = w.standingBrute(a.getX() + 8, a.getZ() + 3, 20);
        // The owner stands 1.5 blocks from the brute and hits it, which makes the brute a foe.
        w.player.teleportTo(brute.getX() + 1.5, 0, brute.getZ());
        w.player.attack(brute);
        float owner = w.player.getHealth();
        int t = 0;
        while (brute.getHealth() >= 19 && brute.getActiveEffects().isEmpty() && t++ < 200) w.tick(1);
        assertTrue(brute.getHealth() < 19 || brute.getActiveEffects().stream()
                .allMatch(e -> e.getEffect().value().getCategory() == net.minecraft.world.effect.MobEffectCategory.HARMFUL));
        // The owner's unchanged health and purely beneficial effects show the harmful potions
        // missed it.
        assertEquals(owner, w.player.getHealth());
        assertTrue(w.player.getActiveEffects().stream().allMatch(e -> e.getEffect().value().isBeneficial()));
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void splashSplitsFriendFromFoe(int level) {
        TestWorld w = new TestWorld();
        SummonedApothecaristEntity a = apothecarist(w, level);
        // The apothecarist is moved 15 blocks away and both of its potion cooldowns are set to
        // 1000, so only the hand-made potions below reach the pair.
        a.teleportTo(15, 0, 0);
        a.setSharedHealPotionCooldown(1000);
        a.setSharedBuffPotionCooldown(1000);
        // The owner at x = -1 and the brute at x = 2 flank the spawn point (0, 1.5, 0); each
        // potion falls at 0.5 blocks per tick and has 5 ticks to land.
        w.player.teleportTo(-1, 0, 0);
        w.player.setHealth(10);
        Brute brute = w.standingBrute(2, 0, 20);
        // Two helpful potions (healing, and speed for 400 ticks) and two harmful ones (harming,
        // and poison for 200 ticks), each owned by the apothecarist.
        for (var contents : java.util.List.of(new PotionContents(Potions.STRONG_HEALING),
                new PotionContents(Potions.THICK).withEffectAdded(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400)),
                new PotionContents(Potions.STRONG_HARMING),
                new PotionContents(Potions.THICK).withEffectAdded(new MobEffectInstance(MobEffects.POISON, 200)))) {
            SummonedApothecaristEntity.SafeSplashPotion potion = new SummonedApothecaristEntity.SafeSplashPotion(w.level, 0, 1.5, 0);
            potion.setOwner(a);
            ItemStack stack = new ItemStack(Items.SPLASH_POTION);
            stack.set(DataComponents.POTION_CONTENTS, contents);
            potion.setItem(stack);
            potion.setDeltaMovement(0, -0.5, 0);
            w.level.addFreshEntity(potion);
            w.tick(5);
            assertTrue(potion.isRemoved());
        }
        assertTrue(w.player.getHealth() > 10);
        assertTrue(w.player.hasEffect(MobEffects.MOVEMENT_SPEED));
        // The 400-tick speed potion must leave the owner with about 300 ticks, within 20, and no
        // poison.
        assertEquals(300, w.player.getEffect(MobEffects.MOVEMENT_SPEED).getDuration(), 20);
        assertFalse(w.player.hasEffect(MobEffects.POISON));
        // The foe took the harming and poison splashes but not the speed one.
        assertTrue(brute.getHealth() < 20);
        assertTrue(brute.hasEffect(MobEffects.POISON));
        assertFalse(brute.hasEffect(MobEffects.MOVEMENT_SPEED));
    }
}
