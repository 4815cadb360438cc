/*
 * Defines a hostile test mob whose default attributes are registered when the class initialises,
 * and gives it two AI goals. A melee goal chases the current target until it is within 2 blocks,
 * then strikes it no more than once every 20 ticks. On the target side, HurtByTargetGoal runs at
 * priority 1, ahead of a player search at priority 2. That search only fills an empty target slot,
 * so whatever hurt the brute keeps its attention once it is set.
 */
package org.lorridex.example;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The example's hostile mob, in the host's place: it goes for the nearest player, or for whatever
 * hurt it last, and hits it when close.
 */
public class Brute extends PathfinderMob {
    public static final EntityType<Brute> TYPE = EntityType.Builder.of(Brute::new, MobCategory.MONSTER)
            .sized(0.6F, 1.95F).build("example:brute");

    static {
        // The block runs when the class initialises, and reading TYPE also causes that, so the
        // defaults of 40 health, 3 attack damage and 0.2 speed are in place before TYPE.create
        // builds any brute.
        DefaultAttributes.put(TYPE, createMobAttributes().add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.MOVEMENT_SPEED, 0.2).build());
    }

    public Brute(EntityType<? extends Brute> type, Level level) { super(type, level); }

    @Override
    protected void registerGoals() {
        // Holds the MOVE and LOOK flags, so other goals needing those flags cannot run alongside
        // it; it starts only while a live target is set.
        goalSelector.addGoal(1, new Goal() {
            private int cooldown;

            { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

            @Override
            public boolean canUse() { return getTarget() != null && getTarget().isAlive(); }

            @Override
            public void tick() {
                LivingEntity target = getTarget();
                // The cooldown counts down on every tick the goal runs, including ticks spent
                // chasing, so a brute that has been walking for 20 ticks can strike as soon as it
                // arrives.
                if (cooldown > 0) cooldown--;
                // Compares squared distance with 4.0, which means 2 blocks; farther away, the
                // brute paths toward the target at speed factor 1.0 and does not strike.
                if (distanceToSqr(target) > 2.0 * 2.0) {
                    getNavigation().moveTo(target, 1.0);
                } else if (cooldown <= 0) {
                    swing(InteractionHand.MAIN_HAND);
                    doHurtTarget(target);
                    // After a hit on tick n, the cooldown reads 19 on tick n+1 and reaches 0 on
                    // tick n+20, so hits land exactly 20 ticks apart.
                    cooldown = 20;
                }
            }
        });
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // canUse always returns false, so this goal never starts. The search runs only as a side
        // effect each time the selector polls canUse.
        targetSelector.addGoal(2, new Goal() {
            @Override
            public boolean canUse() {
                // An existing target, whether from HurtByTargetGoal or an earlier search, is kept.
                // Otherwise the first living player within 16 blocks (256 squared) is set, or null
                // if there is none.
                if (getTarget() != null) return false;
                Player near = level().players().stream().filter(LivingEntity::isAlive)
                        .filter(p -> distanceToSqr(p) < 16.0 * 16.0).findFirst().orElse(null);
                setTarget(near);
                return false;
            }
        });
    }
}
