/*
 * Runs a summoned spellcasting archevoker that follows its owner, fights whatever the owner hits
 * or is hit by, and picks level-scaled spells by distance and health. The owner is resolved first
 * through SummonManager and then through a saved UUID. On the server, each aiStep drops a target
 * that is in another level or more than 40 blocks away, then ticks the attack goal's cooldowns,
 * may teleport to the owner, runs the base AI, and keeps a line-of-sight grace timer. After that
 * it prunes its two enemy memories, runs retargetTick and may drink a potion. The level (1 to 3)
 * sets max health and every spell level, and the level, memories, timers and spell cooldowns are
 * written to and read back from NBT.
 */
package org.lorridex.entity.mobs;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericFollowOwnerGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtByTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericProtectOwnerTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.WizardAttackGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.WizardRecoverGoal;
import io.redspace.ironsspellbooks.entity.mobs.wizards.archevoker.ArchevokerEntity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.SummonTargeting;

/**
 * Summoned Archevoker that fights back when hurt and attacks the owner's targets.
 * Maintains memory of monsters the owner hit or was hit by,
 * and uses gust spell when close to its target.
 */
public class SummonedArchevokerEntity extends ArchevokerEntity implements IMagicSummon {

    // Follow tuning
    private static final double  FOLLOW_SPEED = 1.3D;
    /**
     * Passed to the follow-owner goal as its start and stop distances.
     */
    private static final float   FOLLOW_START_DIST = 10.0F;
    private static final float   FOLLOW_STOP_DIST = 3.0F;

    // Disable base portal-ish teleport quirks
    private static final float   DISABLE_GOAL_TELEPORT = 2048.0F;
    /**
     * aiStep compares squared distance against 20 * 20 = 400, so teleporting only happens when the
     * owner is more than 20 blocks away.
     */
    private static final float CUSTOM_TELEPORT_DIST = 20.0F;

    // How long to hold aggro after you last SAW it
    private static final int POST_LOS_ATTACK_TICKS = 200; // 10 seconds

    /**
     * Grace counter: refilled to 200 whenever the current target is visible and decremented by
     * aiStep on each tick it is not. When it reaches 0 the target is dropped. The attack goal also
     * reads and writes it.
     */
    int postLosAttackTicks = 0;

    // Idle potion cadence
    int idlePotionCooldown = 0;
    /**
     * Counts down only while there is no target and no cast in progress. It is reset to 40 while
     * busy and after every teleport attempt, whether or not the attempt succeeded.
     */
    private int teleportDelayTicks = 0;
    // Retarget cache
    private int cachedSelfHurtByTs       = -1;
    /**
     * Last timestamps seen by retargetTick. A hit is considered only when its timestamp differs
     * from the cached one, so each hit is processed at most once.
     */
    private int cachedOwnerHurtTs        = -1;
    private int cachedOwnerHurtByTs      = -1;
    /**
     * Ticks during which retargetTick skips acquisition: 10 after forceNewTarget and 20 after the
     * grace timer drops a target.
     */
    private int retargetCooldown         = 0;

    // Ownership
    @Nullable private UUID ownerUUID;

    // Owner “hit-locked” enemies
    private final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();
    /**
     * Cap for ownerMarkedEnemies. Because the set keeps insertion order, the oldest mark is
     * evicted first.
     */
    private static final int MAX_OWNER_MARKS = 64;

    // Enemies that have been seen in LOS
    private final HashSet<UUID> seenEnemies = new HashSet<>();

    // Archevoker level (1–3) – drives HP + all spell levels
    private int archevokerLevel = 1;
    /**
     * Set in castComplete once a vex summon finishes. It keeps doSpellAction from choosing the vex
     * spell again and is persisted.
     */
    private boolean vexSummonUsed = false;
    /**
     * Max health for levels 1, 2 and 3. updateStatsForLevel uses HP_L3 for any level other than 1
     * or 2.
     */
    private static final double HP_L1 = 20.0D;
    private static final double HP_L2 = 40.0D;
    private static final double HP_L3 = 60.0D;

    // Custom attack goal with level-scaled spells and own cooldowns
    private ArcheAttackGoal spellAttackGoal;

/**
 * Each spell-level getter maps archevokerLevel 1/2/3 to a spell level; here 1/4/7. The level is
 * clamped to 1..3 wherever it is set, so the final branch means level 3.
 */
int getFangStrikeLevel() {
    return archevokerLevel == 1 ? 1 : (archevokerLevel == 2 ? 4 : 7);
}

int getFirecrackerLevel() {
    return archevokerLevel == 1 ? 1 : (archevokerLevel == 2 ? 4 : 7);
}

/**
 * Fang ward tops out at 6 rather than 7.
 */
int getFangWardLevel() {
    return archevokerLevel == 1 ? 1 : (archevokerLevel == 2 ? 4 : 6);
}

int getShieldLevel() {
    return archevokerLevel == 1 ? 1 : (archevokerLevel == 2 ? 4 : 7);
}

/**
 * Invisibility and summon vex scale 1/3/5.
 */
int getInvisibilityLevel() {
    return archevokerLevel == 1 ? 1 : (archevokerLevel == 2 ? 3 : 5);
}

int getSummonVexLevel() {
    return archevokerLevel == 1 ? 1 : (archevokerLevel == 2 ? 3 : 5);
}

int getGustLevel() {
    return archevokerLevel == 1 ? 1 : (archevokerLevel == 2 ? 4 : 7);
}

    /**
     * Builds a non-despawning, zero-XP mob that can open and pass doors, wears archevoker armor
     * that never drops, steps 1.1 blocks, and starts at level-1 health (20).
     */
    public SummonedArchevokerEntity(EntityType<? extends ArchevokerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();

        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanPassDoors(true);
        }

        // Any error while looking up the registry items is swallowed, so the entity is still
        // constructed, just without armor.
        try {
            this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.ARCHEVOKER_HELMET.get()));
            this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.ARCHEVOKER_CHESTPLATE.get()));
            this.setDropChance(EquipmentSlot.HEAD, 0.0F);
            this.setDropChance(EquipmentSlot.CHEST, 0.0F);
        } catch (Throwable ignored) {}

        // The attribute may be absent, hence the null check. A value of 1.1 lets it walk up full
        // blocks without jumping.
        var stepHeight = this.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight != null) stepHeight.setBaseValue(1.1F);

        // Initial HP based on default level (1)
        updateStatsForLevel();
        // updateStatsForLevel only changes max health, so health is filled here explicitly.
        this.setHealth(this.getMaxHealth());
    }

    @Override
    public Component getDisplayName() {
        // A fixed name is always returned, so a custom name does not change what getDisplayName
        // reports.
        return Component.literal("Summoned Archevoker");
    }

    // =========================================================
    // IMagicSummon Implementation
    // =========================================================

    public void setOwner(@Nullable LivingEntity owner) {
        // The UUID is kept locally as the fallback for getOwner, and the SummonManager link is
        // made only on the server. Passing null clears the UUID but leaves SummonManager
        // unchanged.
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        if (owner != null && !this.level().isClientSide) {
            SummonManager.setOwner(this, owner);
        }
    }

    /**
     * Sets only the local fallback UUID; no SummonManager mapping is created.
     */
    public void setOwnerUUID(@Nullable java.util.UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Nullable
    public java.util.UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    @Nullable
    public LivingEntity getOwner() {
        // 1) Prefer SummonManager mapping (source of truth)
        if (!this.level().isClientSide) {
            // Lookup order: first the SummonManager mapping; if that entity is not living, its
            // controlling passenger. Next, on a server level, any entity with the saved UUID, and
            // last a player with that UUID. Exceptions during the UUID fallback give null.
            Entity mapped = SummonManager.getOwner(this);
            if (mapped instanceof LivingEntity le) return le;

            if (mapped != null) {
                LivingEntity rider = mapped.getControllingPassenger();
                if (rider instanceof LivingEntity) return rider;
            }
        }

        // 2) Fallback: resolve by saved owner UUID
        try {
            java.util.UUID id = this.ownerUUID;
            if (id == null) return null;

            if (this.level() instanceof ServerLevel serverLevel) {
                Entity e = serverLevel.getEntity(id);
                if (e instanceof LivingEntity le) return le;
            }
            // Player lookup also works on the client, where the SummonManager and ServerLevel
            // paths are skipped.
            return this.level().getPlayerByUUID(id);
        } catch (Exception ignored) {}

        return null;
    }

    @Override
    @Nullable
    public LivingEntity getSummoner() {
        // Delegates so that IMagicSummon code and the goals below resolve the owner the same way.
        return getOwner();
    }

    // =========================================================
    // Iron's style: Despawn on unsummon (no killing)
    // =========================================================
@Override
public void onUnSummon() {
    // Unsummoning runs once and only on the server; unsummonHandled blocks repeat calls.
    if (this.level().isClientSide) return;
    if (unsummonHandled) return;
    unsummonHandled = true;

    // 1) Stop AI/targeting immediately
    this.setTarget(null);
    this.setAggressive(false);
    // Targeting and pathing are cleared first so that no AI step acts on the entity while it is
    // being unregistered.
    if (this.getNavigation() != null) this.getNavigation().stop();

    // 2) Remove from expiration + summon tracking lists (no drops, no death)
    SummonManager.removeSummon(this);
    // It is taken out of both summon-tracking lists before discard, so it leaves no drops and no
    // death.
    SummonManager.stopTrackingExpiration(this);

    // 3) Now it is safe to discard
    this.discard();
}

    // =========================================================
    // Death Handling (from IMagicSummon)
    // =========================================================

    @Override
    public void die(DamageSource damageSource) {
        // The IMagicSummon death helper runs before the base death logic.
        IMagicSummon.super.onDeathHelper();
        super.die(damageSource);
    }

    @Override
    public void remove(RemovalReason reason) {
        // The IMagicSummon removal helper runs after the base removal.
        super.remove(reason);
        IMagicSummon.super.onRemovedHelper(this);
    }

    // =========================================================
    // Potions – cooldown-gated so it doesn't spam-drink
    // =========================================================

    public boolean tryStartPotion(double hpFrac, float chance, boolean allowWhileHasTarget, double maxTargetDist) {
        // Starts a potion only if every gate passes: server side, idle cooldown at 0, not casting
        // or drinking, and health below hpFrac. If a target exists, it must be allowed and farther
        // than maxTargetDist, where 0 disables the distance test. A random roll below chance must
        // also succeed. Example: aiStep passes (0.99, 0.7, false, 0), so at 19/20 health (0.95)
        // with no target it drinks 70% of the time.
        if (this.level().isClientSide) return false;
        if (this.idlePotionCooldown > 0) return false;
        if (this.isCasting() || this.isDrinkingPotion()) return false;

        // A health fraction equal to hpFrac already blocks drinking; it must be strictly below.
        if (this.getHealth() / this.getMaxHealth() >= hpFrac) return false;

        LivingEntity target = this.getTarget();
        if (!allowWhileHasTarget && target != null) return false;

        // The check is done on squared distance. With maxTargetDist 5 a target within 25 squared
        // blocks blocks drinking.
        if (target != null && maxTargetDist > 0D &&
            this.distanceToSqr(target) <= maxTargetDist * maxTargetDist) return false;

        if (this.getRandom().nextFloat() >= chance) return false;

        // Drinking was already ruled out above, so the result is whether this call actually
        // started drinking, which startDrinkingPotion can still refuse.
        boolean before = this.isDrinkingPotion();
        this.startDrinkingPotion();
        return !before && this.isDrinkingPotion();
    }

    @Override
    public void startDrinkingPotion() {
        // On the server, drinking is gated the same way as tryStartPotion and then sets a 100-tick
        // cooldown that aiStep counts down. On the client the call always goes straight to the
        // base method.
        if (!this.level().isClientSide) {
            if (this.idlePotionCooldown <= 0 && !this.isCasting() && !this.isDrinkingPotion()) {
                super.startDrinkingPotion();
                this.idlePotionCooldown = 100; // ~5s
            }
        } else {
            super.startDrinkingPotion();
        }
    }

    // =========================================================
    // Team / Owner / Friendly logic (safe)
    // =========================================================

    private boolean sameTeam(Entity a, Entity b) {
        // Entities with no team never count as teammates, even if neither has one.
        if (a == null || b == null) return false;
        PlayerTeam at = a.getTeam();
        PlayerTeam bt = b.getTeam();
        return at != null && at.equals(bt);
    }

    private boolean hasSameOwner(Entity a, Entity b) {
        // True only when both are summons with non-null summoners that share a UUID.
        if (!(a instanceof IMagicSummon magA) || !(b instanceof IMagicSummon magB)) return false;
        Entity oa = magA.getSummoner();
        Entity ob = magB.getSummoner();
        return oa != null && ob != null && oa.getUUID().equals(ob.getUUID());
    }

    private boolean isFriendly(Entity entity) {
        // With no summoner, only the entity itself is friendly. Otherwise these count as friendly:
        // the summoner (by identity or UUID), teammates, summons of the same owner, allies in
        // either direction, the summoner's mount or rider, and tamed animals or horses it owns.
        // isAlliedTo, canAttack, hurt and every target check use this.
        if (!(entity instanceof LivingEntity le)) return false;
        LivingEntity summoner = this.getSummoner();
        if (summoner == null) return le == this;
        if (le == this) return true;
        if (le == summoner) return true;

        // The UUID comparison also catches a different instance of the same owner entity.
        if (le.getUUID().equals(summoner.getUUID())) return true;
        if (sameTeam(this, le)) return true;
        if (hasSameOwner(this, le)) return true;
        if (le.isAlliedTo(summoner)) return true;
        if (summoner.isAlliedTo(le)) return true;

        // If the summoner is mounted and the target is that mount, never touch it.
        if (le.hasPassenger(summoner)) return true;
        if (summoner.hasPassenger(le)) return true;

        // Owner-tamed mobs
        if (le instanceof TamableAnimal ta) {
            var ownerUUID = ta.getOwnerUUID();
            if (ownerUUID != null && ownerUUID.equals(summoner.getUUID())) return true;
        }

        // Mountable horse-likes (covers llama/donkey/mule too)
        if (le instanceof AbstractHorse horse) {
            var ownerUUID = horse.getOwnerUUID();
            if (ownerUUID != null && ownerUUID.equals(summoner.getUUID())) return true;
        }

        // If the other LivingEntity is itself a Summon of same owner, treat as friendly.
        if (le instanceof IMagicSummon otherSummon) {
            Entity s = otherSummon.getSummoner();
            if (s != null && s.getUUID().equals(summoner.getUUID())) return true;
        }

        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Widens the base alliance with the friendly rules, so anything friendly here counts as
        // allied.
        return super.isAlliedTo(other) || isFriendly(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // The friendly test runs first; the base check only runs for non-friendly targets.
        return !isFriendly(target) && super.canAttack(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is refused when the IMagicSummon helper says to ignore it, or when the attacking
        // entity is friendly. For example, a swing from the owner returns false and deals nothing.
        if (IMagicSummon.super.shouldIgnoreDamage(source)) return false;

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity le && isFriendly(le)) return false;

        return super.hurt(source, amount);
    }

    // =========================================================
    // Targeting helpers / "memory"
    // =========================================================

    private boolean hasLOS(@Nullable LivingEntity e) {
        // A null entity counts as not visible.
        return e != null && this.getSensing().hasLineOfSight(e);
    }

    private boolean canAcquireAsNewTarget(@Nullable LivingEntity t) {
        // Shared gate for every new target: alive, not removed, not friendly, in the same level,
        // within 40 blocks (1600 squared) and in line of sight.
        if (t == null) return false;
        if (!t.isAlive() || t.isRemoved()) return false;
        if (isFriendly(t)) return false;
        if (t.level() != this.level()) return false;
        if (this.distanceToSqr(t) > (40.0 * 40.0)) return false;
        return hasLOS(t);
    }

    private void markOwnerHit(LivingEntity t) {
        // Adding a UUID that is already present does not move it in the insertion order. Because
        // each call adds at most one entry, the loop evicts at most one. Example: the 65th
        // distinct mark removes the first one added.
        if (t == null || !t.isAlive() || isFriendly(t)) return;

        UUID id = t.getUUID();
        ownerMarkedEnemies.add(id);

        while (ownerMarkedEnemies.size() > MAX_OWNER_MARKS) {
            Iterator<UUID> it = ownerMarkedEnemies.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    private void pruneOwnerMarks() {
        // Runs only on the server. Marks are dropped when their entity is not found, is dead or
        // friendly, or is more than 60 blocks away (3600 squared).
        if (!(this.level() instanceof ServerLevel server)) return;

        Iterator<UUID> it = ownerMarkedEnemies.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = server.getEntity(id);
            if (e instanceof LivingEntity le && le.isAlive() && !isFriendly(le)) {
                if (this.distanceToSqr(le) > (60.0 * 60.0)) it.remove();
            } else {
                it.remove();
            }
        }
    }

    private void pruneSeenEnemies() {
        // Unlike the owner marks, seen enemies are kept at any distance; only missing, dead or
        // friendly entities are removed.
        if (!(this.level() instanceof ServerLevel server)) return;

        Iterator<UUID> it = seenEnemies.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = server.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) {
                it.remove();
            }
        }
    }

    @Nullable
    private LivingEntity findBestVisibleEnemy(double radius) {
        // Returns the nearest remembered enemy that is alive, not friendly, visible and within
        // radius. retargetTick passes 24, which compares against 576 squared.
        if (!(this.level() instanceof ServerLevel server)) return null;

        double bestD2 = Double.MAX_VALUE;
        LivingEntity best = null;

        for (UUID id : seenEnemies) {
            Entity e = server.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) continue;
            if (!hasLOS(le)) continue;

            double d2 = this.distanceToSqr(le);
            if (d2 > radius * radius) continue;

            if (d2 < bestD2) {
                bestD2 = d2;
                best = le;
            }
        }

        return best;
    }

    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        // Returns the nearest owner-marked enemy that passes canAcquireAsNewTarget. The strict <
        // 1600 also excludes an enemy at exactly 40 blocks, which canAcquireAsNewTarget would
        // allow.
        if (!(this.level() instanceof ServerLevel server)) return null;

        double bestD2 = Double.MAX_VALUE;
        LivingEntity best = null;

        for (UUID id : ownerMarkedEnemies) {
            Entity e = server.getEntity(id);
            if (!(e instanceof LivingEntity le)) continue;
            if (!le.isAlive() || isFriendly(le)) continue;
            if (!canAcquireAsNewTarget(le)) continue;

            double d2 = this.distanceToSqr(le);
            if (d2 >= 40.0 * 40.0) continue;

            if (d2 < bestD2) {
                bestD2 = d2;
                best = le;
            }
        }

        return best;
    }

    private void forceNewTarget(LivingEntity newTarget) {
        // Sets the target only after canAcquireAsNewTarget passes, then blocks further retargeting
        // for 10 ticks and remembers the enemy as seen.
        if (!canAcquireAsNewTarget(newTarget)) return;

        this.setTarget(newTarget);
        this.setAggressive(true);
        this.retargetCooldown = 10;

        seenEnemies.add(newTarget.getUUID());

        // Line of sight was required to acquire the target, so the grace timer starts full.
        if (hasLOS(newTarget)) {
            postLosAttackTicks = POST_LOS_ATTACK_TICKS;
        }
    }

    private void retargetTick() {
        // Runs only on the server. It drops an invalid target, waits out retargetCooldown, gathers
        // new hits from the owner and from itself, and then decides whether to switch. Each later
        // event overwrites bestNew, so the priority is self attacker, then owner attacker, then
        // owner victim. Example: the owner hits zombie A and is hit by skeleton B on new
        // timestamps, so bestNew is B.
        if (this.level().isClientSide) return;

        LivingEntity cur = this.getTarget();

        if (cur != null) {
            // Same distance and level rules as aiStep. It also drops dead or now-friendly targets
            // and clears the grace timer.
            if (!cur.isAlive() || isFriendly(cur) || cur.level() != this.level() || this.distanceToSqr(cur) > 40.0 * 40.0) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                postLosAttackTicks = 0;
                cur = null;
            }
        }

        // While cooling down, the tick ends here; only the invalid-target drop above runs.
        if (retargetCooldown > 0) {
            retargetCooldown--;
            return;
        }

        boolean curLos = hasLOS(cur);
        LivingEntity bestNew = null;

        LivingEntity owner = getOwner();
        if (owner != null) {
            int hurtMobTs = owner.getLastHurtMobTimestamp();
            // The cache is updated even when the hit is too old or not acquirable, so that hit is
            // never considered again.
            if (hurtMobTs != cachedOwnerHurtTs) {
                cachedOwnerHurtTs = hurtMobTs;
                LivingEntity victim = owner.getLastHurtMob();
                if (SummonTargeting.isRecent(owner, hurtMobTs)) {
                    if (canAcquireAsNewTarget(victim)) {
                        // Recording the victim lets findMarkedEnemyNearby return to it later.
                        markOwnerHit(victim);
                        bestNew = victim;
                    }
                }
            }

            int ownerHurtByTs = owner.getLastHurtByMobTimestamp();
            if (ownerHurtByTs != cachedOwnerHurtByTs) {
                cachedOwnerHurtByTs = ownerHurtByTs;
                LivingEntity attacker = owner.getLastHurtByMob();
                if (SummonTargeting.isRecent(owner, ownerHurtByTs)) {
                    if (canAcquireAsNewTarget(attacker)) {
                        markOwnerHit(attacker);
                        bestNew = attacker;
                    }
                }
            }
        }

        // The attacker is read outside the timestamp check because it is also compared by identity
        // further down.
        int selfHurtByTs = this.getLastHurtByMobTimestamp();
        LivingEntity selfAttacker = this.getLastHurtByMob();
        if (selfHurtByTs != cachedSelfHurtByTs) {
            cachedSelfHurtByTs = selfHurtByTs;
            if (SummonTargeting.isRecent(this, selfHurtByTs)) {
                if (canAcquireAsNewTarget(selfAttacker)) {
                    bestNew = selfAttacker;
                }
            }
        }

        // A target that is missing or not visible is replaced by any new candidate. A visible
        // target is replaced only by an entity that just hit this mob, not by the owner's fights.
        if (bestNew != null && bestNew != cur) {
            if (cur == null || !curLos) {
                forceNewTarget(bestNew);
                return;
            }
            if (bestNew == selfAttacker) {
                forceNewTarget(bestNew);
                return;
            }
        }

        // Without a visible target the fallbacks are, in order: the nearest owner-marked enemy,
        // then the nearest remembered enemy within 24 blocks.
        if (cur == null || !curLos) {
            LivingEntity markedLock = findMarkedEnemyNearby();
            if (markedLock != null) {
                forceNewTarget(markedLock);
                return;
            }

            LivingEntity seenLock = findBestVisibleEnemy(24.0);
            if (seenLock != null) {
                forceNewTarget(seenLock);
                return;
            }

            // At this point cur is a valid but unseen target. It is dropped only once the grace
            // timer has run out.
            if (cur != null && postLosAttackTicks <= 0) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
            }
        }
    }

    // =========================================================
    // Goals
    // =========================================================

    @Override
    protected void registerGoals() {
        // Movement goals by priority: float, doors, the spell attack goal, follow owner (only with
        // no target and not casting), stroll, look goals, recover. Target goals: hurt-by, the
        // owner's attacker, the owner's victim, protect owner. The two owner goals also require a
        // recent timestamp and an acquirable entity.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));

        // Custom attack goal with level-scaled spells (gust, etc.).
        this.spellAttackGoal = new ArcheAttackGoal(this, 1.5D, 25, 50);
        this.goalSelector.addGoal(2, this.spellAttackGoal);
        
        // The last argument gets the large constant named to disable teleporting; teleporting to
        // the owner is done by aiStep instead.
        this.goalSelector.addGoal(5, new GenericFollowOwnerGoal(
                this,
                this::getSummoner,
                FOLLOW_SPEED,
                FOLLOW_START_DIST,
                FOLLOW_STOP_DIST,
                false,
                DISABLE_GOAL_TELEPORT
        ) {
            @Override
            public boolean canUse() {
                // Following stops as soon as there is a target or a cast in progress, so it never
                // pulls the mob out of a fight.
                return super.canUse()
                        && SummonedArchevokerEntity.this.getTarget() == null
                        && !SummonedArchevokerEntity.this.isCasting();
            }

            @Override
            public boolean canContinueToUse() {
                return super.canContinueToUse()
                        && SummonedArchevokerEntity.this.getTarget() == null
                        && !SummonedArchevokerEntity.this.isCasting();
            }
        });

        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(10, new WizardRecoverGoal(this));

        // --- Targeting ---
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));

        // Target whatever last HURT the owner
        this.targetSelector.addGoal(2, new GenericOwnerHurtByTargetGoal(this, this::getSummoner) {
            @Override
            public boolean canUse() {
                // The base goal runs only after the owner's attacker passes the recency check and
                // the shared acquisition gate.
                LivingEntity owner = SummonedArchevokerEntity.this.getOwner();
                if (owner == null) return false;

                if (!SummonTargeting.isRecent(owner, owner.getLastHurtByMobTimestamp())) return false;
                LivingEntity attacker = owner.getLastHurtByMob();
                if (!canAcquireAsNewTarget(attacker)) return false;
                return super.canUse();
            }
        });

        // Target whatever the owner last HIT
        this.targetSelector.addGoal(3, new GenericOwnerHurtTargetGoal(this, this::getSummoner) {
            @Override
            public boolean canUse() {
                LivingEntity owner = SummonedArchevokerEntity.this.getOwner();
                if (owner == null) return false;

                // Same gating for the entity the owner last hurt.
                if (!SummonTargeting.isRecent(owner, owner.getLastHurtMobTimestamp())) return false;
                LivingEntity victim = owner.getLastHurtMob();
                if (!canAcquireAsNewTarget(victim)) return false;
                return super.canUse();
            }
        });

        // Protect the owner if attackers target them
        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }

    // =========================================================
    // Interactions
    // =========================================================

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Player interaction is always passed on and never handled here.
        return InteractionResult.PASS;
    }

    // =========================================================
    // Tick
    // =========================================================

    private void notifyOwnerDespawn() {
        // Only an owner that is a server player receives the message.
        if (this.getOwner() instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.literal("Summoned Archevoker faded from this world."));
        }
    }

    @Override
    public void aiStep() {
        // Disengage if target messed up / too far THIS tick
        if (!this.level().isClientSide) {
            // On the server, a target in another level or more than 40 blocks away is dropped
            // before the goals run on this tick.
            LivingEntity t = this.getTarget();
            if (t != null) {
                if (t.level() != this.level() || this.distanceToSqr(t) > 40.0 * 40.0) {
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();
                    postLosAttackTicks = 0;
                }
            }
        }

if (!this.level().isClientSide && spellAttackGoal != null) {
    // Spell cooldowns tick here once per aiStep, even when the attack goal is inactive. At 20
    // ticks per second, gust's 160 ticks is 8 seconds.
    spellAttackGoal.tickCooldowns();
}

// --- Custom teleport-to-owner (40 tick delay), ONLY when owner is far (> 20) ---
if (!this.level().isClientSide) {
    // Example: the target dies while the owner is 30 blocks away (900 > 400). The timer, which was
    // 40, counts down over 40 idle ticks and the teleport fires on the tick it reaches 0.
    LivingEntity owner = getOwner();
    if (owner != null) {
        LivingEntity target = this.getTarget();
        boolean combatBusy = (target != null) || this.isCasting();

        // If combat is busy, refuse to teleport and restart the 40-tick timer.
        if (combatBusy) {
            teleportDelayTicks = 40;
        } else {
            // Countdown only when not busy
            if (teleportDelayTicks > 0) teleportDelayTicks--;
        }

        double distSq = this.distanceToSqr(owner);

        // Only attempt teleport when not busy, timer ready, and far enough away
        if (!combatBusy
                && teleportDelayTicks == 0
                && distSq > (CUSTOM_TELEPORT_DIST * CUSTOM_TELEPORT_DIST)) {

            teleportToOwner();
            // The timer is reset even when all attempts fail, so retries come at most every 40
            // ticks.
            teleportDelayTicks = 40;
        }
    }
}

super.aiStep();

        // Threat memory: a visible target is remembered and refills the grace timer to 200. An
        // unseen target drains it by 1 per tick. When it is empty the target is dropped and
        // retargeting pauses for 20 ticks.
        LivingEntity t = this.getTarget();
        if (t != null && t.isAlive()) {
            // --- Threat-lock / memory ---
            if (hasLOS(t)) {
                seenEnemies.add(t.getUUID());
                postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            } else if (postLosAttackTicks > 0) {
                postLosAttackTicks--;
            } else {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                retargetCooldown = 20;
            }
        } else {
            postLosAttackTicks = 0;
        }

        // Stale memories are pruned before retargetTick so its fallbacks search smaller sets. Both
        // prune methods do nothing on the client.
        pruneOwnerMarks();
        pruneSeenEnemies();
        this.retargetTick();

        if (!this.level().isClientSide) {
            // This is the only place the idle potion cooldown counts down.
            if (idlePotionCooldown > 0) idlePotionCooldown--;

            if (this.getTarget() == null) {
                // Idle top-up: with no target and below 99% health, there is a 70% chance per
                // tick, subject to the 100-tick cooldown.
                tryStartPotion(0.99D, 0.7f, false, 0.0D);
            }
        }
    }

    // =========================================================
    // Teleport to owner when too far away
    // =========================================================

    private void teleportToOwner() {
        // Tries up to 10 random spots around the owner and stops at the first that randomTeleport
        // accepts. When none work, the mob stays where it is.
        LivingEntity owner = this.getOwner();
        if (owner == null) return;

        for (int i = 0; i < 10; i++) {
            // nextInt(7) - 3 spans -3..3 and nextInt(3) - 1 spans -1..1, a 7x3x7 box around the
            // owner.
            int dx = this.random.nextInt(7) - 3;   // -3..+3
            int dy = this.random.nextInt(3) - 1;   // -1..+1
            int dz = this.random.nextInt(7) - 3;   // -3..+3

            double x = owner.getX() + dx;
            double y = owner.getY() + dy;
            double z = owner.getZ() + dz;

            if (this.randomTeleport(x, y, z, false)) {
                // Stop any old pathing so it doesn't keep trying to walk back
                this.getNavigation().stop();
                return;
            }
        }
    }

    // =========================================================
    // Persist AI meta
    // =========================================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Sets are flattened into a count plus indexed keys. The owner marks keep their insertion
        // order and so their eviction order; the order of the seen set is not fixed.
        super.addAdditionalSaveData(tag);

        if (this.ownerUUID != null) {
            tag.putUUID("Owner", this.ownerUUID);
        }

        tag.putInt("SelfTs", cachedSelfHurtByTs);
        tag.putInt("OwnAtkTs", cachedOwnerHurtTs);
        tag.putInt("OwnHurtTs", cachedOwnerHurtByTs);

        var marks = new ArrayList<>(ownerMarkedEnemies);
        tag.putInt("OwnerMarkCount", marks.size());
        for (int i = 0; i < marks.size(); i++) {
            tag.putUUID("OwnerMark_" + i, marks.get(i));
        }

        var seen = new ArrayList<>(seenEnemies);
        tag.putInt("SeenCount", seen.size());
        for (int i = 0; i < seen.size(); i++) {
            tag.putUUID("Seen_" + i, seen.get(i));
        }

        tag.putInt("PostLosAttackTicks", postLosAttackTicks);
        tag.putInt("IdlePotionCD", idlePotionCooldown);
        tag.putInt("ArcheLevel", this.archevokerLevel);
        tag.putBoolean("VexSummonUsed", this.vexSummonUsed);
        // The goal only exists once registerGoals has run, so the cooldowns are saved only when it
        // is present.
        if (spellAttackGoal != null) {
            spellAttackGoal.saveCooldowns(tag);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // Only the fallback UUID is restored here; the SummonManager mapping is not re-created.
        this.ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;

        // Missing keys read as 0, so older saves start with zeroed caches, timers and counts.
        cachedSelfHurtByTs = tag.getInt("SelfTs");
        cachedOwnerHurtTs = tag.getInt("OwnAtkTs");
        cachedOwnerHurtByTs = tag.getInt("OwnHurtTs");

        // The sets are cleared before refilling so that a reload cannot keep stale entries. A
        // missing count yields empty sets.
        ownerMarkedEnemies.clear();
        int markCount = tag.getInt("OwnerMarkCount");
        for (int i = 0; i < markCount; i++) {
            ownerMarkedEnemies.add(tag.getUUID("OwnerMark_" + i));
        }

        seenEnemies.clear();
        int seenCount = tag.getInt("SeenCount");
        for (int i = 0; i < seenCount; i++) {
            seenEnemies.add(tag.getUUID("Seen_" + i));
        }

        postLosAttackTicks = tag.getInt("PostLosAttackTicks");
        idlePotionCooldown = tag.getInt("IdlePotionCD");

        // A missing level keeps the current one, and a saved value is clamped, so 7 becomes 3.
        if (tag.contains("ArcheLevel")) {
            this.archevokerLevel = Mth.clamp(tag.getInt("ArcheLevel"), 1, 3);
        }

        this.vexSummonUsed = tag.getBoolean("VexSummonUsed");

        // This resets max health for the level without healing, so the saved health stands.
        updateStatsForLevel();
        if (spellAttackGoal != null) {
            spellAttackGoal.loadCooldowns(tag);
        }
    }

// =========================================================
    // Custom attack goal for summoned Archevoker
    // - Keeps its own cooldowns for each of its spells
    // - Chooses spells by distance to target and own health
    // =========================================================
    private static class ArcheAttackGoal extends WizardAttackGoal {
        // Our custom 160-tick cooldown for gust
        private static final int GUST_COOLDOWN_TICKS = 160; // 8s
        /**
         * Each cooldown is in ticks, with 0 meaning ready. doSpellAction sets one when it picks
         * that spell, and aiStep counts all of them down through tickCooldowns.
         */
        private int gustCooldownTicks = 0;
private static final int FANG_STRIKE_COOLDOWN = 80;
private int fangStrikeCooldownTicks = 0;

        private static final int FIRECRACKER_COOLDOWN = 40;
private int firecrackerCooldownTicks = 0;

        private static final int FANG_WARD_COOLDOWN = 100;
private int fangWardCooldownTicks = 0;

        /**
         * At 20 ticks per second, shield waits 40 seconds and invisibility 50.
         */
        private static final int SHIELD_COOLDOWN = 800;
private int shieldCooldownTicks = 0;

        private static final int INVIS_COOLDOWN = 1000;
private int invisCooldownTicks = 0;


        /**
         * The same object as the base goal's mob, typed so the goal can reach the archevoker's
         * level getters, flags and grace timer.
         */
        private final SummonedArchevokerEntity arche;
        private final float attackRadius;
        private final float attackRadiusSqr;

    public ArcheAttackGoal(SummonedArchevokerEntity mob,
                           double speed,
                           int minAttackInterval,
                           int maxAttackInterval) {
        super(mob, speed, minAttackInterval, maxAttackInterval);
        // Stores the mob typed as the archevoker subclass so later checks can use its members
        // directly.
        this.arche = mob;

        // Approx “engage” distance
        this.attackRadius = 20.0F;
        this.attackRadiusSqr = this.attackRadius * this.attackRadius;

        // Match normal summon behavior (attacks only)
        this.allowFleeing = false;
    }

    @Override
    public boolean canUse() {
        // Starts only for a live, non-friendly, visible target while not casting. Starting refills
        // the grace timer to the full 200 ticks.
        if (!super.canUse()) return false;

        LivingEntity target = this.target;
        if (target == null || !target.isAlive()) return false;

        // Respect global friendly rules
        if (arche.isFriendly(target)) return false;

        // Don't acquire while already casting
        if (arche.isCasting()) return false;

        // Only start when we actually see the target
        if (!arche.getSensing().hasLineOfSight(target)) return false;

        arche.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // CRITICAL: if the mob's target changed (e.g., parroted a new victim), stop THIS goal immediately.
// Prevents a single goal from "locking" onto an old LivingEntity reference and trapping the summon.
if (this.arche.getTarget() != this.target) return false;
        // A cast in progress keeps the goal running even out of sight. Seeing the target refills
        // the grace timer; otherwise the goal continues until aiStep has drained it.
        LivingEntity target = this.target;
        if (target == null || !target.isAlive()) return false;

        // No friendly-fire cycle even if owner swings at something random
        if (arche.isFriendly(target)) return false;

        // Don't interrupt cast/animation
        if (arche.isCasting()) return true;

        // Need LOS to keep swinging
        if (arche.getSensing().hasLineOfSight(target)) {
            arche.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            return true;
        }

        // Keep going for a while after losing sight, then let retarget do its thing
        return arche.postLosAttackTicks > 0;
    }

    @Override
    public void stop() {
        // Clearing the grace timer means that if the target is not visible on the next aiStep, it
        // is dropped at once.
        super.stop();
        arche.postLosAttackTicks = 0;
        arche.setAggressive(false);
    }

    @Override
    public void tick() {
        // Adds nothing; cooldowns are ticked from aiStep, not here.
        super.tick();
    }

    private void tickCooldowns() {
        // Each counter drops by 1 per call and never goes below 0.
        if (this.gustCooldownTicks > 0) {
            --this.gustCooldownTicks;
        }
if (this.fangStrikeCooldownTicks > 0) {
    --this.fangStrikeCooldownTicks;
}
if (this.firecrackerCooldownTicks > 0) {
    --this.firecrackerCooldownTicks;
}
if (this.fangWardCooldownTicks > 0) {
    --this.fangWardCooldownTicks;
}
if (this.shieldCooldownTicks > 0) {
    --this.shieldCooldownTicks;
}
if (this.invisCooldownTicks > 0) {
    --this.invisCooldownTicks;
}

    }

    // ---- Persistence helpers ----
    private void saveCooldowns(CompoundTag tag) {
        // The keys carry their own prefix so they do not collide with the entity's keys in the
        // shared tag.
        tag.putInt("WH_gustCooldownTicks", gustCooldownTicks);
tag.putInt("WH_fangStrikeCooldownTicks", fangStrikeCooldownTicks);
tag.putInt("WH_firecrackerCooldownTicks", firecrackerCooldownTicks);
tag.putInt("WH_fangWardCooldownTicks", fangWardCooldownTicks);
tag.putInt("WH_shieldCooldownTicks", shieldCooldownTicks);
tag.putInt("WH_invisCooldownTicks", invisCooldownTicks);

    }

    private void loadCooldowns(CompoundTag tag) {
        // Loaded values are clamped to 0..12000; a missing key loads as 0, meaning ready.
        gustCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_gustCooldownTicks")));
fangStrikeCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_fangStrikeCooldownTicks")));
firecrackerCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_firecrackerCooldownTicks")));
fangWardCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_fangWardCooldownTicks")));
shieldCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_shieldCooldownTicks")));
invisCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_invisCooldownTicks")));

    }

        @Override
        protected void doSpellAction() {
    // Local snapshots of cooldowns so we can roll back if we don't end up casting.
    int gCD  = this.gustCooldownTicks;
    // Only the chosen spell's cooldown changes below, but all six are restored together, so the
    // rollback does not need to know which spell was picked.
    int fsCD = this.fangStrikeCooldownTicks;
    int fcCD = this.firecrackerCooldownTicks;
    int fwCD = this.fangWardCooldownTicks;
    int shCD = this.shieldCooldownTicks;
    int invCD= this.invisCooldownTicks;

    // Nothing is cast at a missing or dead target.
    LivingEntity tgt = this.target;
    if (tgt == null || !tgt.isAlive()) return;

    // If already locked into a cast / potion use, let vanilla handle timing.
    if (spellCastingMob.isCasting() || spellCastingMob.isDrinkingPotion()) return;

            // Squared distance is floored at 1 before the square root, so dist is never below 1.
            double dist = Math.sqrt(Math.max(arche.distanceToSqr(tgt), 1.0D));
            RandomSource rng = arche.getRandom();

            // Health fraction (0..1)
            float hpPct = arche.getHealth() / arche.getMaxHealth();

            // Potion preference first: below 60% health, 20% chance per attempt.
            if (arche.tryStartPotion(0.60, 0.2f, true, 5.0D)) {
                // The potion is tried first: below 60% health, 20% chance, and not while the
                // target is within 5 blocks. When drinking starts, both delays are pushed back 20
                // ticks.
                this.fleeCooldown = 20;
                this.spellAttackDelay = 20;
                return;
            }

// chosen stays null when every option in the band is on cooldown or fails its roll.
AbstractSpell chosen = null;
int chosenLevel = 1;


    // Availability checks
    boolean gustOk       = this.gustCooldownTicks <= 0;
    boolean fangStrikeOk = this.fangStrikeCooldownTicks <= 0;
    boolean firecrackerOk= this.firecrackerCooldownTicks <= 0;
    boolean fangWardOk   = this.fangWardCooldownTicks <= 0;
    boolean shieldOk     = this.shieldCooldownTicks <= 0;
    boolean invisOk      = this.invisCooldownTicks <= 0;
        // Vex has no tick cooldown. It is blocked only after a summon completes, so aborted or
        // cancelled attempts can be retried.
        boolean vexOk = !arche.vexSummonUsed;

    // Distance bands
    boolean melee  = dist < 4.5D;
    // Bands: below 4.5 is melee, above 12 is far, and everything else, including exactly 4.5 and
    // 12, is mid-range. Example: 3 is melee, 8 is mid and 15 is far.
    boolean far    = dist > 12.0D;

    // Choose spell by distance/health and availability
    if (melee) {
        // Melee: favor close-quarters control/defense
        if (gustOk && rng.nextFloat() < 0.60f) {
            // Melee: gust on a 60% roll when ready. Otherwise a 50% roll, made before the
            // readiness test, for fang ward. Otherwise firecracker if ready. Example: gust is on
            // cooldown, the roll is 0.3 and fang ward is ready, so fang ward is cast.
            chosen = SpellRegistry.GUST_SPELL.get();
            chosenLevel = arche.getGustLevel();
            this.gustCooldownTicks = GUST_COOLDOWN_TICKS;
        } else if (rng.nextFloat() < 0.50f && fangWardOk) {
            chosen = SpellRegistry.FANG_WARD_SPELL.get();
            chosenLevel = arche.getFangWardLevel();
            this.fangWardCooldownTicks = FANG_WARD_COOLDOWN;
        } else if (firecrackerOk) {
            chosen = SpellRegistry.FIRECRACKER_SPELL.get();
            chosenLevel = arche.getFirecrackerLevel();
            this.firecrackerCooldownTicks = FIRECRACKER_COOLDOWN;
        }
    } else if (far) {
        // Far: prefer artillery; use summon only when firecracker tried and unavailable/skipped
        if (rng.nextFloat() < 0.60f && firecrackerOk) {
            // Far: firecracker on a 60% roll when ready, otherwise vex if it has not been used.
            // With neither, nothing is chosen.
            chosen = SpellRegistry.FIRECRACKER_SPELL.get();
            chosenLevel = arche.getFirecrackerLevel();
            this.firecrackerCooldownTicks = FIRECRACKER_COOLDOWN;
        } else {
            // One-time fallback: summon only if available
            if (vexOk) {
                chosen = SpellRegistry.SUMMON_VEX_SPELL.get();
                chosenLevel = arche.getSummonVexLevel();
                // vex summon is only cast once
            }
        }
    } else {
        // Mid-range: balanced
        if (hpPct < 0.80f && invisOk) {
            // Mid-range: invisibility below 80% health when ready, then firecracker on a 40% roll,
            // then shield, then vex, fang strike and firecracker in that order.
            chosen = SpellRegistry.INVISIBILITY_SPELL.get();
            chosenLevel = arche.getInvisibilityLevel();
            this.invisCooldownTicks = INVIS_COOLDOWN;
        } else if (firecrackerOk && rng.nextFloat() < 0.40f) {
            chosen = SpellRegistry.FIRECRACKER_SPELL.get();
            chosenLevel = arche.getFirecrackerLevel();
            this.firecrackerCooldownTicks = FIRECRACKER_COOLDOWN;
        } else if (shieldOk) {
            chosen = SpellRegistry.SHIELD_SPELL.get();
            chosenLevel = arche.getShieldLevel();
            this.shieldCooldownTicks = SHIELD_COOLDOWN;
        } else {
            // One-time fallback: summon only if available
            if (vexOk) {
                chosen = SpellRegistry.SUMMON_VEX_SPELL.get();
                chosenLevel = arche.getSummonVexLevel();
            } else if (fangStrikeOk) {
                chosen = SpellRegistry.FANG_STRIKE_SPELL.get();
                chosenLevel = arche.getFangStrikeLevel();
                this.fangStrikeCooldownTicks = FANG_STRIKE_COOLDOWN;
            } else if (firecrackerOk) {
                chosen = SpellRegistry.FIRECRACKER_SPELL.get();
                chosenLevel = arche.getFirecrackerLevel();
                this.firecrackerCooldownTicks = FIRECRACKER_COOLDOWN;
            }
        }
    }

    if (chosen == null) {
        // With nothing available, the next attempt is scheduled with a delay of 10.
        this.spellAttackDelay = 10;
        return;
    }

    // Some spells may WANT to never be cast (LOS, range, etc.)
    if (chosen.shouldAIStopCasting(chosenLevel, arche, tgt)) {
        // Roll back cooldowns set above so we don't waste CD when we abort.
        this.gustCooldownTicks = gCD;
        this.fangStrikeCooldownTicks = fsCD;
        this.firecrackerCooldownTicks = fcCD;
        this.fangWardCooldownTicks = fwCD;
        this.shieldCooldownTicks = shCD;
        this.invisCooldownTicks = invCD;

        // An aborted choice costs no cooldown and retries sooner, with a delay of 5.
        this.spellAttackDelay = 5;
        return;
    }

    // The cooldown has already been set, so whether the cast started is checked afterwards and the
    // snapshot is restored if it did not.
    arche.initiateCastSpell(chosen, chosenLevel);
    if (!arche.isCasting()) {
        // Cast didn’t start (cooldown/resources/etc). Roll back snapshotted CDs.
        this.gustCooldownTicks = gCD;
        this.fangStrikeCooldownTicks = fsCD;
        this.firecrackerCooldownTicks = fcCD;
        this.fangWardCooldownTicks = fwCD;
        this.shieldCooldownTicks = shCD;
        this.invisCooldownTicks = invCD;

        this.spellAttackDelay = 5;
        return;
    }

    // The flee cooldown covers the cast time plus 7 ticks; for example, a cast time of 20 gives
    // 27.
    this.fleeCooldown = 7 + chosen.getCastTime(chosenLevel);
}

}

    private void updateStatsForLevel() {
        // If the entity has no max-health attribute, nothing changes.
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) return;

        double hp;
        if (this.archevokerLevel == 1) {
            hp = HP_L1;
        } else if (this.archevokerLevel == 2) {
            hp = HP_L2;
        } else {
            hp = HP_L3;
        }

        maxHealth.setBaseValue(hp);
        // Do NOT get healed to full here; we only set max HP.
        // setArchevokerLevel() handles healing.
    }

    /**
     * Always returns a value in 1..3, because every setter clamps.
     */
    public int getArchevokerLevel() {
        return this.archevokerLevel;
    }

    /**
     * Level is clamped to [1, 3].
     */
    public void setArchevokerLevel(int level) {
        // The level is clamped, so 5 becomes 3 and 0 becomes 1. Unlike the load path, this heals
        // to the new maximum.
        this.archevokerLevel = Mth.clamp(level, 1, 3);
        updateStatsForLevel();
        // Refresh to full HP.
        this.setHealth(this.getMaxHealth());
    }

    @Override
    public void castComplete() {
        // Vex is marked used only for a server-side cast that finished its full duration and is
        // not being cancelled. The check runs before super, while the casting data is still
        // readable.
        MagicData data = this.getMagicData();
        SpellData casting = data.getCastingSpell();
        if (!this.level().isClientSide && !this.cancellingCast && casting != null &&
                data.getCastDurationRemaining() <= 0) {
            if (casting.getSpell() == SpellRegistry.SUMMON_VEX_SPELL.get()) {
                this.vexSummonUsed = true;
            }
        }
        super.castComplete();
    }

    /**
     * True only while cancelCast is running, and reset in finally even if the base method throws.
     * castComplete reads it so that a completion reached during a cancel does not mark vex as
     * used.
     */
    private boolean cancellingCast;

    @Override
    public void cancelCast() {
        this.cancellingCast = true;
        try {
            super.cancelCast();
        } finally {
            this.cancellingCast = false;
        }
    }

    /**
     * Once set it stays true and is not persisted. It makes onUnSummon run only once per instance.
     */
    private boolean unsummonHandled = false;

}
