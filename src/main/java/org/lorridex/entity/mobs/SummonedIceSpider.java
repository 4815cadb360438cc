/*
 * A summoned ice spider that never targets or takes damage from its owner or the owner's allies.
 * Its attack damage and max health come from a summon level clamped to 1–3. Each server tick,
 * aiStep drops targets that are too far away or in another level, teleports to the owner after an
 * idle delay, runs the inherited AI, then updates a line-of-sight grace timer, prunes two UUID
 * sets and calls retargetTick. retargetTick picks a target from four sources: the owner's recent
 * victim or attacker, the spider's own attacker, enemies the owner marked, and enemies seen
 * before. The owner is looked up through SummonManager on the server, with the stored UUID as
 * fallback. Level, timestamps, grace ticks and both sets are written to NBT.
 */
package org.lorridex.entity.mobs;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericFollowOwnerGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtByTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericProtectOwnerTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.melee.AttackAnimationData;
import io.redspace.ironsspellbooks.entity.mobs.goals.melee.AttackKeyframe;
import io.redspace.ironsspellbooks.entity.mobs.ice_spider.IceSpiderAttackGoal;
import io.redspace.ironsspellbooks.entity.mobs.ice_spider.IceSpiderEntity;
import io.redspace.ironsspellbooks.entity.mobs.ice_spider.LeapBackGoal;
import io.redspace.ironsspellbooks.entity.mobs.ice_spider.PounceGrappleGoal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.SummonTargeting;

/**
 * Implements IMagicSummon so death, removal and damage filtering also run through that interface's
 * helpers, in addition to the inherited ice spider behaviour.
 */
public class SummonedIceSpider extends IceSpiderEntity implements IMagicSummon {
    private static final double FOLLOW_SPEED = 1.3;
    private static final float FOLLOW_START_DIST = 10.0f;
    private static final float FOLLOW_STOP_DIST = 3.0f;
    /**
     * Passed as the last argument of the follow-owner goal; aiStep has its own teleport, triggered
     * beyond CUSTOM_TELEPORT_DIST.
     */
    private static final float DISABLE_GOAL_TELEPORT = 2048.0f;
    /**
     * Compared squared in aiStep: 20 * 20 = 400, so a teleport needs the owner more than 20 blocks
     * away.
     */
    private static final float CUSTOM_TELEPORT_DIST = 20.0f;
    /**
     * Grace period: refilled whenever the target is visible and counted down while it is not. At
     * 20 ticks per second, 200 ticks is 10 seconds out of sight before the target is dropped.
     */
    private static final int POST_LOS_ATTACK_TICKS = 200;

    /**
     * Remaining grace ticks for the current target; 0 means an unseen target may be dropped.
     */
    private int postLosAttackTicks = 0;
    /**
     * Countdown before aiStep may teleport to the owner; a teleport is only checked at exactly 0.
     */
    private int teleportDelayTicks = 0;

    /**
     * Last timestamp already handled for each source, so one hit is reacted to once, not on every
     * tick. Starting at -1 makes the first read count as new.
     */
    private int cachedSelfHurtByTs = -1;
    private int cachedOwnerHurtTs = -1;
    private int cachedOwnerHurtByTs = -1;

    /**
     * While above 0, retargetTick only validates the current target and then returns. It is set to
     * 10 after a forced switch and to 20 after a target is lost from sight.
     */
    private int retargetCooldown = 0;

    /**
     * Insertion-ordered, so the oldest mark is evicted first when the set grows past
     * MAX_OWNER_MARKS.
     */
    private final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();
    private static final int MAX_OWNER_MARKS = 64;

    /**
     * Enemies this spider has had in line of sight; findBestVisibleEnemy only searches here.
     */
    private final HashSet<UUID> seenEnemies = new HashSet<>();

    // ====== Summon takibi ======
    @Nullable private UUID ownerUUID;
    /**
     * Makes onUnSummon run its cleanup at most once per instance.
     */
    private boolean unsummonHandled = false;

    // ====== Level + stats ======
    private int summonLevel = 1;

    /**
     * Base attack damage per summon level, applied by updateStatsForLevel.
     */
    private static final double DMG_L1 = 4.0;
    private static final double DMG_L2 = 6.0;
    private static final double DMG_L3 = 8.0;

    /**
     * Base max health per summon level, applied by updateStatsForLevel.
     */
    private static final double HP_L1 = 20.0;
    private static final double HP_L2 = 35.0;
    private static final double HP_L3 = 50.0;

    /**
     * Gives no XP on death and is marked persistent. Step height 1.1 lets it walk up full blocks.
     * Stats are set for level 1, then health is filled, because max health was changed after the
     * parent constructor ran.
     */
    public SummonedIceSpider(EntityType<? extends IceSpiderEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        AttributeInstance stepHeight = this.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight != null) stepHeight.setBaseValue(1.1F);
        updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    @Override
    public void startGrapple(Entity target) {
        // A null target is passed on to the parent; only a friendly one is refused.
        if (target != null && isFriendly(target)) return;
        super.startGrapple(target);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Friendly entities are refused before the parent's rules are consulted.
        if (isFriendly(target)) return false;
        return super.canAttack(target);
    }

    // =========================
    // Level helpers
    // =========================
    public int getSummonLevel() {
        return summonLevel;
    }

    public void setSummonLevel(int level) {
        // Out-of-range values are clamped: 5 becomes 3 and 0 becomes 1. Health is refilled to the
        // new maximum, so calling this also fully heals.
        this.summonLevel = Mth.clamp(level, 1, 3);
        updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    private void updateStatsForLevel() {
        AttributeInstance dmg = this.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        // If either attribute is missing, neither is changed.
        if (dmg == null || hp == null) return;

        double targetDmg;
        double targetHp;

        // Example: level 2 gives base damage 6 and max health 35. Any value outside 1–3 falls back
        // to the level 1 stats.
        switch (summonLevel) {
            case 1 -> {
                targetDmg = DMG_L1;
                targetHp = HP_L1;
            }
            case 2 -> {
                targetDmg = DMG_L2;
                targetHp = HP_L2;
            }
            case 3 -> {
                targetDmg = DMG_L3;
                targetHp = HP_L3;
            }
            default -> {
                targetDmg = DMG_L1;
                targetHp = HP_L1;
            }
        }

        dmg.setBaseValue(targetDmg);
        hp.setBaseValue(targetHp);
    }

    @Override
    public Component getDisplayName() {
        // Always returns this fixed text, whatever custom name the entity has.
        return Component.literal("Summoned Ice Spider");
    }

    // =========================
    // ✅ Owner set
    // =========================
    public void setOwner(@Nullable LivingEntity owner) {
        // The UUID is stored on both client and server, but the manager is only told on the
        // server. Passing null clears the UUID without unregistering anything.
        this.ownerUUID = (owner != null) ? owner.getUUID() : null;

        if (owner != null && !this.level().isClientSide) {
            SummonManager.setOwner(this, owner);
        }
    }

    /**
     * Only updates the field; SummonManager is not informed.
     */
    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    @Nullable
    public LivingEntity getOwner() {
        // On the server, the manager's record wins over the stored UUID.
        if (!this.level().isClientSide) {
            var mgrOwner = SummonManager.getOwner(this);
            if (mgrOwner instanceof LivingEntity living) return living;
        }

        try {
            UUID id = this.ownerUUID;
            if (id == null) return null;
            // On the server, any loaded entity with the UUID can be the owner; otherwise only a
            // player is looked up. Any exception during lookup yields null.
            if (this.level() instanceof ServerLevel sl) {
                var e = sl.getEntity(id);
                if (e instanceof LivingEntity living) return living;
            }
            return this.level().getPlayerByUUID(id);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    @Override
    public LivingEntity getSummoner() {
        // Every friendliness check goes through here, so all of them share getOwner's lookup
        // order.
        return getOwner();
    }

    // =========================
    // ✅ Unsummon / Death / Remove
    // =========================
    @Override
    public void onUnSummon() {
        // Runs only on the server and only once; later calls return immediately.
        if (this.level().isClientSide) return;
        if (unsummonHandled) return;
        unsummonHandled = true;

        // Grappling, target, aggression and navigation are all cleared before the manager forgets
        // the summon and the entity is discarded.
        this.stopGrappling();

        this.setTarget(null);
        this.setAggressive(false);
        if (this.getNavigation() != null) this.getNavigation().stop();

        SummonManager.removeSummon(this);
        SummonManager.stopTrackingExpiration(this);

        this.discard();
    }

    @Override
    public void die(DamageSource source) {
        // The death helper runs before the parent's death handling.
        IMagicSummon.super.onDeathHelper();
        super.die(source);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The parent removal runs first, then the interface helper.
        super.remove(reason);
        IMagicSummon.super.onRemovedHelper(this);
    }

    // =========================
    // ✅ Dost kontrolü
    // =========================
    private boolean sameTeam(Entity a, Entity b) {
        if (a == null || b == null) return false;
        PlayerTeam ta = a.getTeam();
        PlayerTeam tb = b.getTeam();
        // Two entities with no team are not counted as teammates, because ta must be non-null.
        return ta != null && ta.equals(tb);
    }

    private boolean hasSameOwner(Entity a, Entity b) {
        // Only true when both are summons whose summoners are present and share a UUID.
        if (!(a instanceof IMagicSummon sa) || !(b instanceof IMagicSummon sb)) return false;
        Entity oa = sa.getSummoner();
        Entity ob = sb.getSummoner();
        return oa != null && ob != null && oa.getUUID().equals(ob.getUUID());
    }

    private boolean isFriendly(Entity other) {
        // Non-living entities are never friendly.
        if (!(other instanceof LivingEntity living)) return false;

        LivingEntity owner = getSummoner();
        // Without an owner, the spider treats only itself as friendly and can fight everything
        // else.
        if (owner == null) return living == this;

        if (living == this || living == owner) return true;
        // Matches the owner even when a different object with the owner's UUID is passed.
        if (living.getUUID().equals(owner.getUUID())) return true;
        if (sameTeam(this, living)) return true;
        if (hasSameOwner(this, living)) return true;

        if (living.isAlliedTo(owner) || owner.isAlliedTo(living)) return true;

        // The owner's mount and anything riding the owner count as friends.
        if (living.hasPassenger(owner)) return true;
        if (owner.hasPassenger(living)) return true;

        // Tamed animals and horses count when their stored owner UUID equals the owner's.
        if (living instanceof TamableAnimal tame) {
            UUID to = tame.getOwnerUUID();
            if (to != null && to.equals(owner.getUUID())) return true;
        }

        if (living instanceof AbstractHorse horse) {
            UUID ho = horse.getOwnerUUID();
            if (ho != null && ho.equals(owner.getUUID())) return true;
        }

        if (living instanceof IMagicSummon summon) {
            var on = summon.getSummoner();
            if (on != null && on.getUUID().equals(owner.getUUID())) return true;
        }

        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Widens the inherited alliance rule with isFriendly; it never narrows it.
        return super.isAlliedTo(other) || isFriendly(other);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false means no damage is applied.
        if (IMagicSummon.super.shouldIgnoreDamage(source)) return false;

        Entity attacker = source.getEntity();
        // Damage whose source entity is a friend is rejected, even if the hit is indirect.
        if (attacker instanceof LivingEntity la && isFriendly(la)) return false;

        return super.hurt(source, amount);
    }

    // =========================
    // Target timers / owner marks / seen logic
    // =========================
    private boolean hasLOS(LivingEntity target) {
        return target != null && this.getSensing().hasLineOfSight(target);
    }

    /**
     * The gate for every new target: alive, not removed, not friendly, in the same level, within
     * 40 blocks and visible. Example: 45 blocks gives 2025 > 1600, so the entity is rejected.
     */
    private boolean canAcquireAsNewTarget(LivingEntity e) {
        if (e == null) return false;
        if (!e.isAlive() || e.isRemoved()) return false;
        if (isFriendly(e)) return false;
        if (e.level() != this.level()) return false;
        double distSq = this.distanceToSqr(e);
        if (distSq > 40.0 * 40.0) return false;
        return hasLOS(e);
    }

    private void markOwnerHit(LivingEntity e) {
        if (e == null || !e.isAlive()) return;
        if (isFriendly(e)) return;

        // Re-adding an existing UUID keeps its original position, so a repeat hit does not make
        // that mark newer.
        ownerMarkedEnemies.add(e.getUUID());

        // Drops the oldest marks until at most 64 remain.
        while (ownerMarkedEnemies.size() > MAX_OWNER_MARKS) {
            var it = ownerMarkedEnemies.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    private void pruneOwnerMarks() {
        // Runs only on the server, since it needs getEntity.
        if (!(this.level() instanceof ServerLevel sl)) return;
        Iterator<UUID> it = ownerMarkedEnemies.iterator();

        while (it.hasNext()) {
            UUID id = it.next();
            var ent = sl.getEntity(id);

            // Unloaded, dead or friendly entities are removed. Marks between 40 and 60 blocks away
            // are kept but cannot be acquired until they come within 40.
            if (!(ent instanceof LivingEntity la) || !la.isAlive() || isFriendly(la)) {
                it.remove();
                continue;
            }

            double distSq = this.distanceToSqr(la);
            if (distSq > 60.0 * 60.0) {
                it.remove();
            }
        }
    }

    private void pruneSeenEnemies() {
        // Unlike the owner marks, seen enemies are never pruned by distance.
        if (!(this.level() instanceof ServerLevel sl)) return;
        Iterator<UUID> it = seenEnemies.iterator();

        while (it.hasNext()) {
            UUID id = it.next();
            var ent = sl.getEntity(id);
            if (!(ent instanceof LivingEntity la) || !la.isAlive() || isFriendly(la)) {
                it.remove();
            }
        }
    }

    @Nullable
    private LivingEntity findBestVisibleEnemy(double maxRadius) {
        if (!(this.level() instanceof ServerLevel sl)) return null;

        double bestDistSq = Double.MAX_VALUE;
        LivingEntity best = null;
        double maxSq = maxRadius * maxRadius;

        for (UUID id : seenEnemies) {
            var ent = sl.getEntity(id);
            if (!(ent instanceof LivingEntity la)) continue;
            if (!la.isAlive() || isFriendly(la)) continue;
            if (!hasLOS(la)) continue;

            double d = this.distanceToSqr(la);
            if (d <= maxSq && d < bestDistSq) {
                bestDistSq = d;
                best = la;
            }
        }
        return best;
    }

    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        if (!(this.level() instanceof ServerLevel sl)) return null;

        double bestDistSq = Double.MAX_VALUE;
        LivingEntity best = null;

        for (UUID id : ownerMarkedEnemies) {
            var ent = sl.getEntity(id);
            if (!(ent instanceof LivingEntity la)) continue;
            if (!la.isAlive() || isFriendly(la)) continue;
            if (!canAcquireAsNewTarget(la)) continue;

            double d = this.distanceToSqr(la);
            if (d < 40.0 * 40.0 && d < bestDistSq) {
                bestDistSq = d;
                best = la;
            }
        }
        return best;
    }

    private void forceNewTarget(LivingEntity target) {
        // Does nothing if the candidate fails the acquisition checks.
        if (!canAcquireAsNewTarget(target)) return;
        this.setTarget(target);
        this.setAggressive(true);
        // Blocks further switches for 10 ticks so the spider does not flip between targets.
        retargetCooldown = 10;

        seenEnemies.add(target.getUUID());
        if (hasLOS(target)) {
            // Refills the grace period so a new target is not dropped right away.
            postLosAttackTicks = POST_LOS_ATTACK_TICKS;
        }
    }

    /**
     * Runs on the server, last in aiStep. Step one: clear an invalid current target (dead,
     * friendly, in another level or beyond 40 blocks), even during cooldown. Step two: unless
     * cooling down, pick a candidate. Candidates are checked in order and each later one
     * overwrites best: the owner's victim, then the owner's attacker, then the spider's own
     * attacker.
     */
    private void retargetTick() {
        if (this.level().isClientSide) return;

        LivingEntity current = this.getTarget();
        if (current != null) {
            boolean invalid = !current.isAlive() || isFriendly(current) || current.level() != this.level()
                    || this.distanceToSqr(current) > 40.0 * 40.0;

            if (invalid) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                postLosAttackTicks = 0;
                current = null;
            }
        }

        if (retargetCooldown > 0) {
            retargetCooldown--;
            return;
        }

        boolean currentVisible = hasLOS(current);

        LivingEntity best = null;

        LivingEntity owner = getOwner();
        if (owner != null) {
            // Only a changed timestamp is considered, so an old hit is not reused every tick. The
            // mob is marked even if a later candidate overwrites best.
            int ot = owner.getLastHurtMobTimestamp();
            if (ot != cachedOwnerHurtTs) {
                cachedOwnerHurtTs = ot;
                LivingEntity ownerHitMob = owner.getLastHurtMob();
                if (SummonTargeting.isRecent(owner, ot) && canAcquireAsNewTarget(ownerHitMob)) {
                    best = ownerHitMob;
                    markOwnerHit(ownerHitMob);
                }
            }

            int oh = owner.getLastHurtByMobTimestamp();
            if (oh != cachedOwnerHurtByTs) {
                cachedOwnerHurtByTs = oh;
                LivingEntity ownerAttacker = owner.getLastHurtByMob();
                if (SummonTargeting.isRecent(owner, oh) && canAcquireAsNewTarget(ownerAttacker)) {
                    best = ownerAttacker;
                    markOwnerHit(ownerAttacker);
                }
            }
        }

        int t = this.getLastHurtByMobTimestamp();
        LivingEntity lastHurtBy = this.getLastHurtByMob();
        if (t != cachedSelfHurtByTs) {
            cachedSelfHurtByTs = t;
            if (SummonTargeting.isRecent(this, t) && canAcquireAsNewTarget(lastHurtBy)) {
                best = lastHurtBy;
            }
        }

        if (best != null && best != current) {
            // A visible current target is kept unless the candidate is the spider's own attacker.
            // Example: the spider fights a visible zombie and the owner hits a skeleton: the
            // spider keeps the zombie, but the skeleton is marked for later.
            if (current == null || !currentVisible || best == lastHurtBy) {
                forceNewTarget(best);
                return;
            }
        }

        // With no target, or a hidden one, fallbacks are tried in order: a nearby marked enemy,
        // then the nearest visible seen enemy within 24 blocks.
        if (current == null || !currentVisible) {
            LivingEntity markedNearby = findMarkedEnemyNearby();
            if (markedNearby != null) {
                forceNewTarget(markedNearby);
                return;
            }

            LivingEntity newTarget = findBestVisibleEnemy(24.0);
            if (newTarget != null) {
                forceNewTarget(newTarget);
                return;
            }

            // A hidden target is dropped here only after its grace ticks are used up.
            if (current != null && postLosAttackTicks <= 0) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
            }
        }
    }

    /**
     * Goal priorities put floating first, leap-back and pounce second, the custom attack third,
     * then following, wandering and looking around.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new LeapBackGoal(this));
        this.goalSelector.addGoal(1, new PounceGrappleGoal(this));

        IceSpiderAttackGoal attackGoal = new IceSpiderAttackGoal(this, 1.1, 0, 40);

        // Three melee entries, each with an animation name, a length and one keyframe passed to
        // attacks.
        attackGoal.setMoveset(List.of(
                new AttackAnimationData.Builder("attack_bite")
                        .length(22)
                        .attacks(new AttackKeyframe(14, new Vec3(0, 0, 1.0)))
                        .build(),
                new AttackAnimationData.Builder("attack_fang_basic")
                        .length(20)
                        .attacks(new AttackKeyframe(12, new Vec3(0, 0, 1.0)))
                        .build(),
                new AttackAnimationData.Builder("attack_right_swipe")
                        .length(14)
                        .attacks(
                                new AttackKeyframe(10, new Vec3(0, 0.1, -1.0), new Vec3(0, 0, 1.0)))
                        .build()
        ));

        attackGoal.setMeleeBias(1.0f, 1.0f);
        // Only the first list gets spells: snowball and ice spikes. The other three lists are
        // empty.
        attackGoal.setSpells(
                List.of(
                        SpellRegistry.SNOWBALL_SPELL.get(),
                        SpellRegistry.ICE_SPIKES_SPELL.get()
                ),
                List.of(), List.of(), List.of()
        );
        attackGoal.setSpellQuality(0.75f, 0.75f);

        this.goalSelector.addGoal(2, attackGoal);

        // Stores the same goal instance in the parent's private attackGoal field, so the inherited
        // field and the registered goal match. If that fails, an error and stack trace are printed
        // and the goal stays registered.
        try {
            Field f = IceSpiderEntity.class.getDeclaredField("attackGoal");
            f.setAccessible(true);
            f.set(this, attackGoal);
        } catch (Exception e) {
            System.err.println("SummonedIceSpider: attackGoal alanı Reflection ile atanamadı!");
            e.printStackTrace();
        }

        // Following only happens with an owner, while not grappling and with no target, so combat
        // always takes precedence.
        this.goalSelector.addGoal(3, new GenericFollowOwnerGoal(this, this::getSummoner,
                FOLLOW_SPEED, FOLLOW_START_DIST, FOLLOW_STOP_DIST, false, DISABLE_GOAL_TELEPORT) {
            @Override
            public boolean canUse() {
                if (getSummoner() == null) return false;
                if (isGrappling()) return false;
                return super.canUse() && getTarget() == null;
            }

            @Override
            public boolean canContinueToUse() {
                if (getSummoner() == null) return false;
                if (isGrappling()) return false;
                return super.canContinueToUse() && getTarget() == null;
            }
        });

        this.goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));

        // Adds the recency and acquisition checks in front of the parent's own canUse, so stale or
        // out-of-range attackers of the owner are ignored.
        this.targetSelector.addGoal(2, new GenericOwnerHurtByTargetGoal(this, this::getSummoner) {
            @Override
            public boolean canUse() {
                LivingEntity owner = getOwner();
                if (owner == null) return false;

                int ot = owner.getLastHurtByMobTimestamp();
                if (!SummonTargeting.isRecent(owner, ot)) return false;

                LivingEntity attacker = owner.getLastHurtByMob();
                return canAcquireAsNewTarget(attacker) && super.canUse();
            }
        });

        // Same filtering for mobs the owner recently hurt.
        this.targetSelector.addGoal(3, new GenericOwnerHurtTargetGoal(this, this::getSummoner) {
            @Override
            public boolean canUse() {
                LivingEntity owner = getOwner();
                if (owner == null) return false;

                int ot = owner.getLastHurtMobTimestamp();
                if (!SummonTargeting.isRecent(owner, ot)) return false;

                LivingEntity target = owner.getLastHurtMob();
                return canAcquireAsNewTarget(target) && super.canUse();
            }
        });

        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public void aiStep() {
        // Drop targets that are in another level or more than 40 blocks away.
        if (!this.level().isClientSide) {
            LivingEntity current = this.getTarget();

            if (current != null) {
                boolean deaggro = false;

                if (current.level() != this.level()) deaggro = true;

                double acquire = 40.0;
                double loseSq = acquire * acquire;

                if (this.distanceToSqr(current) > loseSq) deaggro = true;

                if (deaggro) {
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();

                    this.postLosAttackTicks = 0;
                }
            }
        }

        if (!this.level().isClientSide) {
            LivingEntity owner = getOwner();
            if (owner != null) {
                // Grappling holds the delay at 20, and having a target resets it to 40. With no
                // target it counts down to 0, so a teleport needs at least 40 idle ticks after
                // combat ends.
                if (isGrappling()) {
                    teleportDelayTicks = 20;
                } else {
                    if (getTarget() != null) {
                        teleportDelayTicks = 40;
                    } else if (teleportDelayTicks > 0) {
                        teleportDelayTicks--;
                    }
                    if (teleportDelayTicks == 0) {
                        double distSq = this.distanceToSqr(owner);
                        if (distSq > CUSTOM_TELEPORT_DIST * CUSTOM_TELEPORT_DIST) {
                            teleportToOwner();
                            // After a teleport attempt, successful or not, the check waits another
                            // 40 ticks.
                            teleportDelayTicks = 40;
                        }
                    }
                }
            }
        }

        super.aiStep();

        // A visible target refreshes the grace period and is recorded as seen. A hidden target
        // uses up grace. When grace runs out, the target is forgotten in both sets, dropped, and
        // retargeting pauses for 20 ticks.
        LivingEntity target = this.getTarget();
        if (target != null && target.isAlive()) {
            if (hasLOS(target)) {
                seenEnemies.add(target.getUUID());
                postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            } else {
                if (postLosAttackTicks > 0) {
                    postLosAttackTicks--;
                } else {
                    UUID id = target.getUUID();
                    ownerMarkedEnemies.remove(id);
                    seenEnemies.remove(id);
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();
                    retargetCooldown = 20;
                }
            }
        } else {
            // Without a live target the grace period is reset, so it never carries over to the
            // next one.
            postLosAttackTicks = 0;
        }

        // Both sets are pruned every tick, on the server only.
        pruneOwnerMarks();
        pruneSeenEnemies();

        retargetTick();
    }

    private void teleportToOwner() {
        LivingEntity owner = getOwner();
        if (owner == null) return;

        // Grappling is stopped before teleporting.
        if (isGrappling()) stopGrappling();

        // Up to 10 tries at a random offset around the owner: nextInt(7) - 3 gives -3..3
        // horizontally and nextInt(3) - 1 gives -1..1 vertically. If all 10 fail, the spider stays
        // where it is.
        for (int attempt = 0; attempt < 10; attempt++) {
            int dx = random.nextInt(7) - 3;
            int dy = random.nextInt(3) - 1;
            int dz = random.nextInt(7) - 3;

            double nx = owner.getX() + dx;
            double ny = owner.getY() + dy;
            double nz = owner.getZ() + dz;

            if (this.randomTeleport(nx, ny, nz, false)) {
                this.getNavigation().stop();
                break;
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);

        if (ownerUUID != null) compound.putUUID("Owner", ownerUUID);

        compound.putInt("SelfTs", cachedSelfHurtByTs);
        compound.putInt("OwnAtkTs", cachedOwnerHurtTs);
        compound.putInt("OwnHurtTs", cachedOwnerHurtByTs);

        compound.putInt("SummonLevel", summonLevel);
        compound.putInt("PostLosAttackTicks", postLosAttackTicks);

        var list = new ArrayList<>(ownerMarkedEnemies);
        compound.putInt("OwnerMarkCount", list.size());
        for (int i = 0; i < list.size(); i++) compound.putUUID("OwnerMark_" + i, list.get(i));

        var seen = new ArrayList<>(seenEnemies);
        compound.putInt("SeenCount", seen.size());
        for (int i = 0; i < seen.size(); i++) compound.putUUID("Seen_" + i, seen.get(i));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);

        // A missing Owner key clears the stored owner.
        ownerUUID = compound.hasUUID("Owner") ? compound.getUUID("Owner") : null;

        // Missing keys read as 0 through getInt, so older saves start with timestamps and grace at
        // 0 and empty sets.
        cachedSelfHurtByTs = compound.getInt("SelfTs");
        cachedOwnerHurtTs = compound.getInt("OwnAtkTs");
        cachedOwnerHurtByTs = compound.getInt("OwnHurtTs");

        ownerMarkedEnemies.clear();
        int markCount = compound.getInt("OwnerMarkCount");
        for (int i = 0; i < markCount; i++) ownerMarkedEnemies.add(compound.getUUID("OwnerMark_" + i));

        seenEnemies.clear();
        int seenCount = compound.getInt("SeenCount");
        for (int i = 0; i < seenCount; i++) seenEnemies.add(compound.getUUID("Seen_" + i));

        // Level is only overwritten when the key exists, and it is clamped as in setSummonLevel.
        if (compound.contains("SummonLevel")) {
            this.summonLevel = Mth.clamp(compound.getInt("SummonLevel"), 1, 3);
        }

        this.postLosAttackTicks = compound.getInt("PostLosAttackTicks");

        // Stats are reapplied without refilling health, unlike setSummonLevel, so the loaded
        // health is kept.
        updateStatsForLevel();
    }
}
