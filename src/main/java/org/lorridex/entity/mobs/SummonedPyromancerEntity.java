/*
 * A fire-casting summoned wizard mob that fights for an owner, follows them, and keeps its own
 * record of which enemies to chase. Each server tick, aiStep drops out-of-range targets, counts
 * down the attack goal's spell cooldowns, teleports near an idle owner who is far away, and then
 * keeps a 200-tick grace window for targets out of sight. After that it prunes the two enemy sets
 * and runs retargetTick, which picks a target from the owner's recent fights, the summon's own
 * attackers, or remembered enemies. The nested attack goal chooses a spell by distance and
 * per-spell cooldowns. Level, owner, enemy sets, counters and cooldowns are all written to and
 * read back from the entity's save tag.
 */
package org.lorridex.entity.mobs;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericFollowOwnerGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtByTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericProtectOwnerTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.WizardAttackGoal;
import io.redspace.ironsspellbooks.entity.mobs.wizards.pyromancer.PyromancerEntity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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

public class SummonedPyromancerEntity extends PyromancerEntity implements IMagicSummon {

    /**
     * Passed to the follow-owner goal as its speed, start and stop distances. The distance-based
     * jump to the owner is done in aiStep using CUSTOM_TELEPORT_DIST, so 20 blocks means a squared
     * threshold of 400.
     */
    private static final double FOLLOW_SPEED = 1.3;
    private static final float FOLLOW_START_DIST = 10.0F;
    private static final float FOLLOW_STOP_DIST = 3.0F;
    private static final float DISABLE_GOAL_TELEPORT = 2048.0F;
    private static final float CUSTOM_TELEPORT_DIST = 20.0F;

    /**
     * Grace window in ticks. postLosAttackTicks is reset to this on every tick the target is in
     * sight, and counts down by one per aiStep while it is not. When it reaches zero, the target
     * is dropped. The field has package access because the nested attack goal also writes it.
     */
    private static final int POST_LOS_ATTACK_TICKS = 200;
    int postLosAttackTicks = 0;

    /**
     * Counts down once per server aiStep. It is set to 100 after each out-of-combat potion, so
     * idle drinks are at least 100 ticks apart.
     */
    private int idlePotionCooldown = 0;
    /**
     * Held at 40 while the summon has a target or is casting. It counts down only while idle, so a
     * teleport to the owner happens at the earliest 40 ticks after combat ends. It starts at 0, so
     * a new summon that is already far away can teleport on its first tick.
     */
    private int teleportDelayTicks = 0;

    /**
     * Stored copy of the owner's id. getOwner falls back to it when SummonManager gives no living
     * owner, and it is saved under the "Owner" key.
     */
    @Nullable
    private UUID ownerUUID;

    /**
     * The last hurt timestamps that retargetTick has already acted on, so each hit is handled only
     * once. They start at -1 so that the first real timestamp counts as new.
     */
    private int cachedSelfHurtByTs = -1;
    private int cachedOwnerHurtTs = -1;
    private int cachedOwnerHurtByTs = -1;
    /**
     * Number of retargetTick calls to skip. It is set to 10 after forceNewTarget and to 20 after
     * aiStep drops a target it lost sight of.
     */
    private int retargetCooldown = 0;

    /**
     * Enemies that the owner hit or was hit by. Insertion order lets markOwnerHit evict the oldest
     * entry once the set grows past MAX_OWNER_MARKS. Adding an id that is already present does not
     * move it.
     */
    final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();
    private static final int MAX_OWNER_MARKS = 64;

    /**
     * Ids of targets that this summon has had in line of sight. findBestVisibleEnemy searches only
     * this set when picking a fallback target.
     */
    final HashSet<UUID> seenEnemies = new HashSet<>();

    // Level + stats
    private int pyromancerLevel = 1;
    /**
     * Base max health for levels 1, 2 and 3, applied by updateStatsForLevel.
     */
    private static final double HP_L1 = 20.0;
    private static final double HP_L2 = 40.0;
    private static final double HP_L3 = 60.0;

    /**
     * Assigned inside registerGoals. aiStep and the save and load methods reach the goal's
     * cooldown counters through it, and each checks it for null first.
     */
    private PyroAttackGoal spellAttackGoal;
    /**
     * Makes onUnSummon run its cleanup at most once per entity.
     */
    private boolean unsummonHandled = false;

    public int getPyromancerLevel() {
        return pyromancerLevel;
    }

    /**
     * The level is clamped to 1..3, so 0 becomes 1 and 9 becomes 3. Health is refilled to the new
     * maximum, so a level change always leaves the summon at full health.
     */
    public void setPyromancerLevel(int level) {
        this.pyromancerLevel = Mth.clamp(level, 1, 3);
        updateStatsForLevel();
        setHealth(getMaxHealth());
    }

    /**
     * Sets only the base value of max health, so any modifiers on the attribute still apply. Level
     * 2, for example, gives a base of 40. If the attribute is absent, nothing changes.
     */
    private void updateStatsForLevel() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        int level = getPyromancerLevel();
        double health = level == 1 ? HP_L1 : (level == 2 ? HP_L2 : HP_L3);
        maxHealth.setBaseValue(health);
    }

    // Base spell levels
    int getFireboltLevel() {
        // Spell levels by pyromancer level: 1, 4 and 7 for levels 1 to 3. These values are passed
        // to initiateCastSpell by the attack goal.
        return getPyromancerLevel() == 1 ? 1 : (getPyromancerLevel() == 2 ? 4 : 7);
    }

    int getFireBreathLevel() {
        return getPyromancerLevel() == 1 ? 1 : (getPyromancerLevel() == 2 ? 4 : 7);
    }

    int getBlazeStormLevel() {
        return getPyromancerLevel() == 1 ? 1 : (getPyromancerLevel() == 2 ? 4 : 7);
    }

    int getBurningDashLevel() {
        return getPyromancerLevel() == 1 ? 1 : (getPyromancerLevel() == 2 ? 4 : 7);
    }

    int getMagmaBombLevel() {
        // Magma Bomb scales more slowly than the others: 1, 3 and 5.
        return getPyromancerLevel() == 1 ? 1 : (getPyromancerLevel() == 2 ? 3 : 5);
    }

    /**
     * Gives no experience and is never despawned for being far away. The navigation may open and
     * pass doors, which pairs with the OpenDoorGoal in registerGoals.
     */
    public SummonedPyromancerEntity(EntityType<? extends PyromancerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();

        if (this.getNavigation() instanceof GroundPathNavigation gpn) {
            gpn.setCanOpenDoors(true);
            gpn.setCanPassDoors(true);
        }

        // Equip Pyro gear
        try {
            this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.PYROMANCER_HELMET.get()));
            this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.PYROMANCER_CHESTPLATE.get()));
            this.setDropChance(EquipmentSlot.HEAD, 0.0F);
            this.setDropChance(EquipmentSlot.CHEST, 0.0F);
        } catch (Throwable ignored) {
            // If registry objects fail, don't hard-crash the summon.
        }

        // Step height lets it hop 1-block obstacles
        AttributeInstance step = this.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) {
            step.setBaseValue(1.1F);
        }

        // Applies level-based health once more at the end of construction, so the summon starts at
        // its level's maximum with full health.
        updateStatsForLevel();
        setHealth(getMaxHealth());
    }

    /**
     * Fixed display name, used whatever name the entity type has.
     */
    public Component getDisplayName() {
        return Component.literal("Summoned Pyromancer");
    }

    // ============================================================
    // OWNER / TEAM / FRIENDLY
    // ============================================================

    public void setOwner(@Nullable LivingEntity owner) {
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        if (owner != null && !(this.level().isClientSide)) {
            SummonManager.setOwner(this, owner);
        }
    }

    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
    }

    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    @Nullable
    public LivingEntity getOwner() {
        if (!(level().isClientSide)) {
            Entity e = SummonManager.getOwner(this);
            if (e instanceof LivingEntity le) return le;
        }

        try {
            UUID uuid = getOwnerUUID();
            if (uuid == null) return null;

            if (level() instanceof ServerLevel serverLevel) {
                Entity e = serverLevel.getEntity(uuid);
                if (e instanceof LivingEntity le) return le;
            }

            return level().getPlayerByUUID(uuid);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public LivingEntity getSummoner() {
        return getOwner();
    }

    /**
     * Runs only on the server and only once. It clears target, aggression and path before
     * discarding the entity, and the summon is unregistered from SummonManager before discard is
     * called.
     */
    public void onUnSummon() {
        if (this.level().isClientSide) return;
        if (this.isRemoved()) return;
        if (unsummonHandled) return;
        unsummonHandled = true;

        this.setTarget(null);
        this.setAggressive(false);
        if (this.getNavigation() != null) this.getNavigation().stop();

        SummonManager.removeSummon(this);
        SummonManager.stopTrackingExpiration(this);
        this.discard();
    }

    @Override
    public void die(DamageSource damageSource) {
        IMagicSummon.super.onDeathHelper();
        super.die(damageSource);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        IMagicSummon.super.onRemovedHelper(this);
    }

    /**
     * True only if both entities are on the same non-null scoreboard team. Two entities with no
     * team are not counted as teammates.
     */
    private boolean sameTeam(Entity a, Entity b) {
        if (a == null || b == null) return false;
        PlayerTeam t1 = a.getTeam();
        PlayerTeam t2 = b.getTeam();
        return t1 != null && t1.equals(t2);
    }

    /**
     * Compares the summoners by UUID rather than by reference. Two summons with unknown summoners
     * are never counted as sharing one.
     */
    private boolean hasSameOwner(Entity a, Entity b) {
        if (!(a instanceof IMagicSummon s1) || !(b instanceof IMagicSummon s2)) return false;
        Entity o1 = s1.getSummoner();
        Entity o2 = s2.getSummoner();
        return o1 != null && o2 != null && o1.getUUID().equals(o2.getUUID());
    }

    /**
     * Decides who must never be targeted or hurt. With no owner, only itself is friendly. With an
     * owner, the checks run from cheapest to broadest: self, the owner, teams, a shared summoner,
     * alliances in either direction, riding, tamed animals and horses owned by the owner, and
     * other magic summons of the owner. Anything that is not a LivingEntity is never friendly.
     */
    public boolean isFriendly(Entity other) {
        if (!(other instanceof LivingEntity le)) return false;
        LivingEntity owner = getSummoner();
        if (owner == null) return le == this;

        if (le == this) return true;
        if (le == owner) return true;
        if (le.getUUID().equals(owner.getUUID())) return true;

        if (sameTeam(this, le)) return true;
        if (hasSameOwner(this, le)) return true;

        if (le.isAlliedTo(owner) || owner.isAlliedTo(le)) return true;

        if (le.hasPassenger(owner) || owner.hasPassenger(le)) return true;

        if (le instanceof TamableAnimal ta) {
            UUID tUuid = ta.getOwnerUUID();
            if (tUuid != null && tUuid.equals(owner.getUUID())) return true;
        }

        if (le instanceof AbstractHorse ah) {
            UUID hUuid = ah.getOwnerUUID();
            if (hUuid != null && hUuid.equals(owner.getUUID())) return true;
        }

        if (le instanceof IMagicSummon ms) {
            Entity ownerEntity = ms.getSummoner();
            return ownerEntity != null && ownerEntity.getUUID().equals(owner.getUUID());
        }

        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Adds the owner-based friend rules on top of the vanilla team alliance check.
        return super.isAlliedTo(other) || isFriendly(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Friendly entities are ruled out before the parent checks run.
        return !isFriendly(target) && super.canAttack(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (IMagicSummon.super.shouldIgnoreDamage(source)) return false;

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity && isFriendly(attacker)) return false;

        return super.hurt(source, amount);
    }

    // ============================================================
    // TARGETING / LOS
    // ============================================================

    private boolean hasLOS(LivingEntity target) {
        if (target == null) return false;
        return this.getSensing().hasLineOfSight(target);
    }

    private boolean hasSeen(LivingEntity target) {
        return target != null && seenEnemies.contains(target.getUUID());
    }

    /**
     * Gate for any new target: it must be alive, not removed, unfriendly, in the same level,
     * within 40 blocks (1600 squared), and currently in sight.
     */
    private boolean canAcquireAsNewTarget(LivingEntity candidate) {
        if (candidate == null) return false;
        if (!candidate.isAlive() || candidate.isRemoved()) return false;
        if (isFriendly(candidate)) return false;
        if (candidate.level() != level()) return false;

        final double MAX_RANGE_SQR = 40.0 * 40.0;
        if (distanceToSqr(candidate) > MAX_RANGE_SQR) return false;

        return hasLOS(candidate);
    }

    /**
     * Friendly, dead and null entities are not marked. After adding, the oldest marks are evicted
     * until at most 64 remain; a 65th distinct mark drops the first one inserted.
     */
    private void markOwnerHit(LivingEntity target) {
        if (target == null || !target.isAlive() || isFriendly(target)) return;
        ownerMarkedEnemies.add(target.getUUID());
        while (ownerMarkedEnemies.size() > MAX_OWNER_MARKS) {
            Iterator<UUID> it = ownerMarkedEnemies.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /**
     * Runs only on the server. Marks are dropped for entities that can't be found, are dead or
     * friendly, or are more than 60 blocks away. The keep range is wider than the 40-block acquire
     * range, so a mark survives brief trips just out of reach.
     */
    private void pruneOwnerMarks() {
        if (!(level() instanceof ServerLevel sl)) return;

        final double KEEP_RANGE = 60.0;
        final double KEEP_RANGE_SQR = KEEP_RANGE * KEEP_RANGE;

        Iterator<UUID> it = ownerMarkedEnemies.iterator();
        while (it.hasNext()) {
            Entity e = sl.getEntity(it.next());
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) {
                it.remove();
                continue;
            }
            if (distanceToSqr(le) > KEEP_RANGE_SQR) {
                it.remove();
            }
        }
    }

    /**
     * Drops seen enemies that are gone, dead or friendly. Unlike the owner marks, these are kept
     * at any distance.
     */
    private void pruneSeenEnemies() {
        if (!(level() instanceof ServerLevel sl)) return;

        Iterator<UUID> it = seenEnemies.iterator();
        while (it.hasNext()) {
            Entity e = sl.getEntity(it.next());
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) {
                it.remove();
            }
        }
    }

    @Nullable
    private LivingEntity findBestVisibleEnemy(double maxDistance) {
        if (!(level() instanceof ServerLevel sl)) return null;

        double max2 = maxDistance * maxDistance;
        double best2 = Double.MAX_VALUE;
        LivingEntity bestT = null;

        for (UUID id : seenEnemies) {
            Entity e = sl.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) continue;
            if (!hasLOS(le)) continue;

            double d2 = distanceToSqr(le);
            if (d2 <= max2 && d2 < best2) {
                best2 = d2;
                bestT = le;
            }
        }

        return bestT;
    }

    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        if (!(level() instanceof ServerLevel sl)) return null;

        final double R = 40.0;
        final double R2 = R * R;

        double best2 = Double.MAX_VALUE;
        LivingEntity bestT = null;

        for (UUID id : ownerMarkedEnemies) {
            Entity e = sl.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) continue;
            if (!canAcquireAsNewTarget(le)) continue;

            double d2 = distanceToSqr(le);
            if (d2 < R2 && d2 < best2) {
                best2 = d2;
                bestT = le;
            }
        }

        return bestT;
    }

    /**
     * Does nothing unless the candidate passes the acquire gate. Switching sets a cooldown of 10
     * ticks on further retargeting and records the target as seen. The grace window is refilled,
     * and since the gate already required sight, that refill always happens after a switch.
     */
    private void forceNewTarget(LivingEntity t) {
        if (!canAcquireAsNewTarget(t)) return;

        this.setTarget(t);
        this.setAggressive(true);
        this.retargetCooldown = 10;

        seenEnemies.add(t.getUUID());

        if (hasLOS(t)) {
            postLosAttackTicks = POST_LOS_ATTACK_TICKS;
        }
    }

    /**
     * Server-side target picker, called at the end of each aiStep. First it drops a target that is
     * dead, friendly, in another level or beyond 40 blocks. Then, unless in cooldown, it checks
     * new hurt timestamps in a fixed order: hits made by the owner, then hits on the owner, then
     * hits on the summon. Each later source overwrites picked, so the summon's own attacker has
     * the highest priority.
     */
    private void retargetTick() {
        if (this.level().isClientSide) return;

        LivingEntity current = this.getTarget();
        if (current != null) {
            if (!current.isAlive() || isFriendly(current) || current.level() != this.level() || this.distanceToSqr(current) > 40.0 * 40.0) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.postLosAttackTicks = 0;
                current = null;
            }
        }

        if (retargetCooldown > 0) {
            retargetCooldown--;
            return;
        }

        // Line of sight is taken before any switch, so the hard-line rule below judges the target
        // as it was when this tick began. A null current target counts as having no sight.
        boolean currHasLOS = hasLOS(current);
        LivingEntity picked = null;

        LivingEntity owner = getOwner();
        if (owner != null) {
            // A timestamp is acted on once: the cache is updated even when the hurt mob fails the
            // recency or acquire check, so that same hit is not reconsidered on later ticks.
            int oTs = owner.getLastHurtMobTimestamp();
            if (oTs != cachedOwnerHurtTs) {
                cachedOwnerHurtTs = oTs;
                LivingEntity hurtMob = owner.getLastHurtMob();
                if (SummonTargeting.isRecent(owner, oTs) && canAcquireAsNewTarget(hurtMob)) {
                    markOwnerHit(hurtMob);
                    picked = hurtMob;
                }
            }

            int ohTs = owner.getLastHurtByMobTimestamp();
            if (ohTs != cachedOwnerHurtByTs) {
                cachedOwnerHurtByTs = ohTs;
                LivingEntity hurtBy = owner.getLastHurtByMob();
                if (SummonTargeting.isRecent(owner, ohTs) && canAcquireAsNewTarget(hurtBy)) {
                    markOwnerHit(hurtBy);
                    picked = hurtBy;
                }
            }
        }

        // The summon's own attackers are not added to the owner marks, only used as a direct pick.
        int sTs = this.getLastHurtByMobTimestamp();
        LivingEntity selfHurtBy = this.getLastHurtByMob();
        if (sTs != cachedSelfHurtByTs) {
            cachedSelfHurtByTs = sTs;
            if (SummonTargeting.isRecent(this, sTs) && canAcquireAsNewTarget(selfHurtBy)) {
                picked = selfHurtBy;
            }
        }

        if (picked != null && picked != current) {
            // HARD LINE REQUIREMENT:
            // If we currently have LOS on a target, we may ONLY switch to this new candidate
            // if the candidate is the most recent entity to hurt US (attack over first).
            if (current == null || !currHasLOS || picked == selfHurtBy) {
                forceNewTarget(picked);
                return;
            }
        }

        // If no LOS on current target, try owner-marked targets first
        if (current == null || !currHasLOS) {
            LivingEntity marked = findMarkedEnemyNearby();
            if (marked != null) {
                forceNewTarget(marked);
                return;
            }

            LivingEntity visible = findBestVisibleEnemy(24.0);
            if (visible != null) {
                forceNewTarget(visible);
                return;
            }

            // if we lose LOS and have no fallback, clear only if no postLosTicks remains
            if (current != null && postLosAttackTicks <= 0) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
            }
        }
    }

    // ============================================================
    // GOALS
    // ============================================================

    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));

        // Door logic
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));

        // Attack core
        this.goalSelector.addGoal(2, spellAttackGoal = new PyroAttackGoal(this, 1.25, 25, 50));

        // Follow owner
        this.goalSelector.addGoal(4, new GenericFollowOwnerGoal(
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
                // With no summoner, the follow goal never starts or continues, so an ownerless
                // summon just wanders.
                if (SummonedPyromancerEntity.this.getSummoner() == null) return false;
                return super.canUse() && SummonedPyromancerEntity.this.getTarget() == null && !SummonedPyromancerEntity.this.isCasting();
            }

            @Override
            public boolean canContinueToUse() {
                if (SummonedPyromancerEntity.this.getSummoner() == null) return false;
                return super.canContinueToUse() && SummonedPyromancerEntity.this.getTarget() == null && !SummonedPyromancerEntity.this.isCasting();
            }
        });

        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Target selection
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this)); // revenge first
        // Owner-defence target goals are narrowed by the same recency and acquire checks as
        // retargetTick. Targets taken from the owner's fights must therefore be recent, in sight
        // and within 40 blocks before the library goal's own checks run.
        this.targetSelector.addGoal(2, new GenericOwnerHurtByTargetGoal(this, this::getSummoner) {
            @Override
            public boolean canUse() {
                LivingEntity owner = SummonedPyromancerEntity.this.getOwner();
                if (owner == null) return false;
                if (!SummonTargeting.isRecent(owner, owner.getLastHurtByMobTimestamp())) return false;
                LivingEntity cand = owner.getLastHurtByMob();
                return SummonedPyromancerEntity.this.canAcquireAsNewTarget(cand) && super.canUse();
            }
        });

        this.targetSelector.addGoal(3, new GenericOwnerHurtTargetGoal(this, this::getSummoner) {
            @Override
            public boolean canUse() {
                LivingEntity owner = SummonedPyromancerEntity.this.getOwner();
                if (owner == null) return false;
                if (!SummonTargeting.isRecent(owner, owner.getLastHurtMobTimestamp())) return false;
                LivingEntity cand = owner.getLastHurtMob();
                return SummonedPyromancerEntity.this.canAcquireAsNewTarget(cand) && super.canUse();
            }
        });

        // Vanilla revenge targeting at priority 1 and the owner-protection goal last fill in
        // targets when the guarded goals above decline.
        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }

    // Prevent interaction
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public void aiStep() {
        if (!this.level().isClientSide) {
            LivingEntity cur = this.getTarget();
            if (cur != null) {
                if (cur.level() != this.level() || this.distanceToSqr(cur) > 40.0 * 40.0) {
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();
                    postLosAttackTicks = 0;
                }
            }
        }

        // Cooldown tick for our custom attack goal
        if (!this.level().isClientSide && spellAttackGoal != null) {
            // This is the only place the spell cooldowns count down, so they advance once per
            // server aiStep whether or not the goal is running.
            spellAttackGoal.tickCooldowns();
        }

        // Teleport when far and idle
        LivingEntity owner;
        // The owner must be more than 20 blocks away, after at least 40 idle ticks, for a
        // teleport. After any teleport attempt the 40-tick delay restarts, so a failed attempt is
        // retried at most every 40 ticks.
        if (!this.level().isClientSide && (owner = getOwner()) != null) {
            if (this.getTarget() != null || this.isCasting()) {
                teleportDelayTicks = 40;
            } else if (teleportDelayTicks > 0) {
                teleportDelayTicks--;
            }

            if (teleportDelayTicks == 0) {
                double dSqr = this.distanceToSqr(owner);
                if (dSqr > CUSTOM_TELEPORT_DIST * CUSTOM_TELEPORT_DIST) {
                    teleportToOwner();
                    teleportDelayTicks = 40;
                }
            }
        }

        super.aiStep();

        // Post-LOS lock maintenance
        LivingEntity t = this.getTarget();
        if (t != null && t.isAlive()) {
            if (hasLOS(t)) {
                seenEnemies.add(t.getUUID());
                postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            } else {
                if (postLosAttackTicks > 0) {
                    postLosAttackTicks--;
                } else {
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();
                    this.retargetCooldown = 20;
                }
            }
        } else {
            postLosAttackTicks = 0;
        }

        pruneOwnerMarks();
        pruneSeenEnemies();
        retargetTick();

        // Potion behavior (only out of combat)
        if (!this.level().isClientSide) {
            if (idlePotionCooldown > 0) idlePotionCooldown--;

            // When idle, not casting and not already drinking, a summon below 99% health has a 70%
            // chance each eligible tick to drink. For example, 19 of 20 HP is 0.95, which
            // qualifies. The 100-tick cooldown starts only when a drink begins.
            if (this.getTarget() == null && !this.isCasting() && !this.isDrinkingPotion()) {
                float hp01 = this.getHealth() / this.getMaxHealth();
                if (hp01 < 0.99f && idlePotionCooldown <= 0 && this.getRandom().nextFloat() < 0.7f) {
                    startDrinkingPotion();
                    idlePotionCooldown = 100;
                }
            }
        }
    }

    /**
     * Makes up to 10 attempts at a random spot around the owner, offset -3..3 on x and z and -1..1
     * on y, since nextInt(7)-3 and nextInt(3)-1 give those ranges. The first success stops
     * navigation so an old path is not resumed. If all ten fail, the summon stays where it is.
     */
    private void teleportToOwner() {
        LivingEntity owner = getOwner();
        if (owner == null) return;

        for (int i = 0; i < 10; i++) {
            int x = this.random.nextInt(7) - 3;
            int y = this.random.nextInt(3) - 1;
            int z = this.random.nextInt(7) - 3;
            if (this.randomTeleport(owner.getX() + x, owner.getY() + y, owner.getZ() + z, false)) {
                this.getNavigation().stop();
                return;
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putInt("SelfTs", cachedSelfHurtByTs);
        tag.putInt("OwnAtkTs", cachedOwnerHurtTs);
        tag.putInt("OwnHurtTs", cachedOwnerHurtByTs);

        // Save owner-marked enemies
        java.util.List<UUID> marks = new ArrayList<>(ownerMarkedEnemies);
        tag.putInt("OwnerMarkCount", marks.size());
        for (int i = 0; i < marks.size(); i++) {
            tag.putUUID("OwnerMark_" + i, marks.get(i));
        }

        // Save seen enemies
        java.util.List<UUID> seen = new ArrayList<>(seenEnemies);
        tag.putInt("SeenCount", seen.size());
        for (int i = 0; i < seen.size(); i++) {
            tag.putUUID("Seen_" + i, seen.get(i));
        }

        tag.putInt("PyroLevel", pyromancerLevel);
        tag.putInt("PostLosAttackTicks", postLosAttackTicks);

        tag.putInt("IdlePotionCD", idlePotionCooldown);

        // Persist spell cooldowns so they don't reset on chunk unload/reload
        if (spellAttackGoal != null) {
            spellAttackGoal.saveCooldowns(tag);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.cachedSelfHurtByTs = tag.getInt("SelfTs");
        this.cachedOwnerHurtTs = tag.getInt("OwnAtkTs");
        this.cachedOwnerHurtByTs = tag.getInt("OwnHurtTs");

        // Each set is cleared before refilling, so loading twice does not merge entries.
        this.ownerMarkedEnemies.clear();
        int markCount = tag.getInt("OwnerMarkCount");
        for (int i = 0; i < markCount; i++) {
            this.ownerMarkedEnemies.add(tag.getUUID("OwnerMark_" + i));
        }

        this.seenEnemies.clear();
        int seenCount = tag.getInt("SeenCount");
        for (int i = 0; i < seenCount; i++) {
            this.seenEnemies.add(tag.getUUID("Seen_" + i));
        }

        if (tag.contains("PyroLevel")) {
            this.pyromancerLevel = Mth.clamp(tag.getInt("PyroLevel"), 1, 3);
        }
        updateStatsForLevel();

        this.postLosAttackTicks = tag.getInt("PostLosAttackTicks");

        this.idlePotionCooldown = tag.getInt("IdlePotionCD");

        // Restore spell cooldowns (if goal exists)
        if (spellAttackGoal != null) {
            spellAttackGoal.loadCooldowns(tag);
        }
    }

    // ============================================================
    // Attack core with per-spell cooldowns
    // ============================================================
    private static class PyroAttackGoal extends WizardAttackGoal {
        private final SummonedPyromancerEntity pyro;
        private final float attackRadius;
        private final float attackRadiusSqr;

        // Cooldowns for each spell attack
        private int fireboltCooldownTicks = 0;
        private int fireBreathCooldownTicks = 0;
        private int blazeStormCooldownTicks = 0;
        private int burningDashCooldownTicks = 0;
        private int magmaBombCooldownTicks = 0;

        // Default cooldowns (ticks)
        private static final int FIRE_BREATH_COOLDOWN = 400;  // 20s
        private static final int BLAZE_STORM_COOLDOWN = 300;  // 15s
        private static final int FIREBOLT_COOLDOWN = 40;      // 2s
        private static final int BURNING_DASH_COOLDOWN = 160; // 8s
        private static final int MAGMA_BOMB_COOLDOWN = 1500;  // 75s

        public PyroAttackGoal(SummonedPyromancerEntity pyro, double speedModifier, int minAttackDelay, int maxAttackDelay) {
            super(pyro, speedModifier, minAttackDelay, maxAttackDelay);
            this.pyro = pyro;
            this.attackRadius = 25f;
            this.attackRadiusSqr = attackRadius * attackRadius;
            this.allowFleeing = false;
        }

        @Override
        public boolean canUse() {
            if (!super.canUse()) return false;
            LivingEntity t = this.target;
            if (t == null || !t.isAlive()) return false;

            if (pyro.isFriendly(t)) return false;
            if (pyro.isCasting()) return false;

            boolean los = pyro.getSensing().hasLineOfSight(t);
            if (los) {
                pyro.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
                return true;
            }
            return false;
        }

        /**
         * Stops as soon as the mob's target differs from this goal's target. A cast in progress
         * keeps the goal running even without sight. Otherwise, sight refills the window to 200
         * and no sight keeps the goal alive only while the window is above zero.
         */
        public boolean canContinueToUse() {
            if (pyro.getTarget() != this.target) return false;

            LivingEntity t = this.target;
            if (t == null || !t.isAlive()) return false;
            if (pyro.isFriendly(t)) return false;

            if (pyro.isCasting()) return true;

            boolean los = pyro.getSensing().hasLineOfSight(t);
            if (!los) {
                // The goal keeps running while the grace counter that aiStep counts down lasts.
                return pyro.postLosAttackTicks > 0;
            }
            pyro.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            return true;
        }

        @Override
        public void stop() {
            super.stop();
            pyro.postLosAttackTicks = 0;
            pyro.setAggressive(false);
        }

        @Override
        public void tick() {
            super.tick();
        }

        /**
         * Each counter stops at zero rather than going negative, so a ready spell reads as exactly
         * 0.
         */
        private void tickCooldowns() {
            if (fireboltCooldownTicks > 0) fireboltCooldownTicks--;
            if (fireBreathCooldownTicks > 0) fireBreathCooldownTicks--;
            if (blazeStormCooldownTicks > 0) blazeStormCooldownTicks--;
            if (burningDashCooldownTicks > 0) burningDashCooldownTicks--;
            if (magmaBombCooldownTicks > 0) magmaBombCooldownTicks--;
        }

        /**
         * Keys are prefixed so they stay apart from the entity's own save keys.
         */
        private void saveCooldowns(CompoundTag tag) {
            tag.putInt("WH_fireboltCooldownTicks", fireboltCooldownTicks);
            tag.putInt("WH_fireBreathCooldownTicks", fireBreathCooldownTicks);
            tag.putInt("WH_blazeStormCooldownTicks", blazeStormCooldownTicks);
            tag.putInt("WH_burningDashCooldownTicks", burningDashCooldownTicks);
            tag.putInt("WH_magmaBombCooldownTicks", magmaBombCooldownTicks);
        }

        /**
         * Loaded values are clamped to 0..12000 ticks. A saved value of -5 becomes 0, and 20000
         * becomes 12000. Missing keys read as 0, meaning ready.
         */
        private void loadCooldowns(CompoundTag tag) {
            fireboltCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_fireboltCooldownTicks")));
            fireBreathCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_fireBreathCooldownTicks")));
            blazeStormCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_blazeStormCooldownTicks")));
            burningDashCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_burningDashCooldownTicks")));
            magmaBombCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_magmaBombCooldownTicks")));
        }

        /**
         * Snapshots every cooldown first, because choosing a spell starts its cooldown right away.
         * If the cast is refused or does not begin, all five counters are put back, so a refused
         * spell costs no cooldown.
         */
        protected void doSpellAction() {
            // Preserve existing cooldowns
            int originalFireboltCooldown = fireboltCooldownTicks;
            int originalFireBreathCooldown = fireBreathCooldownTicks;
            int originalBlazeStormCooldown = blazeStormCooldownTicks;
            int originalBurningDashCooldown = burningDashCooldownTicks;
            int originalMagmaBombCooldown = magmaBombCooldownTicks;

            LivingEntity target = this.target;
            if (target == null || !target.isAlive()) return;

            if (spellCastingMob.isCasting() || spellCastingMob.isDrinkingPotion()) return;

            // Distance is computed from at least 1 squared, so it is never below 1. It then
            // selects a band: close under 4.5, far over 12, otherwise mid. A target 8 blocks away,
            // for example, is mid range.
            double dist = Math.sqrt(Math.max(pyro.distanceToSqr(target), 1));
            RandomSource rand = pyro.getRandom();

            // Potion if hurt and not close
            float hp01 = pyro.getHealth() / pyro.getMaxHealth();
            // Below 60% health and farther than 5 blocks, there is a 20% chance to drink instead
            // of casting. Both delays are then set to 20 ticks.
            if (hp01 < 0.60f && dist > 5.0D && rand.nextFloat() < 0.20f) {
                spellCastingMob.startDrinkingPotion();
                this.fleeCooldown = 20;
                this.spellAttackDelay = 20;
                return;
            }

            AbstractSpell spell = null;
            int level = 1;

            boolean fireboltReady = fireboltCooldownTicks <= 0;
            boolean fireBreathReady = fireBreathCooldownTicks <= 0;
            boolean blazeStormReady = blazeStormCooldownTicks <= 0;
            boolean burningDashReady = burningDashCooldownTicks <= 0;
            boolean magmaBombReady = magmaBombCooldownTicks <= 0;

            // Close range takes two separate rolls. There is a 60% chance of Fire Breath if it is
            // ready. Otherwise a fresh roll gives an 80% chance of Burning Dash if ready.
            // Otherwise Firebolt is used if ready. If none is ready, no spell is chosen.
            if (dist < 4.5D) {
                // Fire Breath OR Burning Dash
                if (rand.nextFloat() < 0.60f && fireBreathReady) {
                    spell = SpellRegistry.FIRE_BREATH_SPELL.get();
                    level = pyro.getFireBreathLevel();
                    fireBreathCooldownTicks = FIRE_BREATH_COOLDOWN;
                } else if (rand.nextFloat() < 0.80f && burningDashReady) {
                    spell = SpellRegistry.BURNING_DASH_SPELL.get();
                    level = pyro.getBurningDashLevel();
                    burningDashCooldownTicks = BURNING_DASH_COOLDOWN;
                } else if (fireboltReady) {
                    spell = SpellRegistry.FIREBOLT_SPELL.get();
                    level = pyro.getFireboltLevel();
                    fireboltCooldownTicks = FIREBOLT_COOLDOWN;
                }
            } else if (dist > 12.0D) {
                // Blaze Storm OR Firebolt
                if (rand.nextFloat() < 0.50f && blazeStormReady) {
                    spell = SpellRegistry.BLAZE_STORM_SPELL.get();
                    level = pyro.getBlazeStormLevel();
                    blazeStormCooldownTicks = BLAZE_STORM_COOLDOWN;
                } else if (fireboltReady) {
                    spell = SpellRegistry.FIREBOLT_SPELL.get();
                    level = pyro.getFireboltLevel();
                    fireboltCooldownTicks = FIREBOLT_COOLDOWN;
                }
            } else {
                // Mid range
                // Magma Bomb on very long cooldown, else mix Firebolt/Breath/Storm
                if (magmaBombReady) {
                    spell = SpellRegistry.MAGMA_BOMB_SPELL.get();
                    level = pyro.getMagmaBombLevel();
                    magmaBombCooldownTicks = MAGMA_BOMB_COOLDOWN;
                } else {
                    float roll = rand.nextFloat();
                    if (roll < 0.70f && fireboltReady) {
                        spell = SpellRegistry.FIREBOLT_SPELL.get();
                        level = pyro.getFireboltLevel();
                        fireboltCooldownTicks = FIREBOLT_COOLDOWN;
                    } else if (roll < 0.90f && fireBreathReady) {
                        spell = SpellRegistry.FIRE_BREATH_SPELL.get();
                        level = pyro.getFireBreathLevel();
                        fireBreathCooldownTicks = FIRE_BREATH_COOLDOWN;
                    } else if (blazeStormReady) {
                        spell = SpellRegistry.BLAZE_STORM_SPELL.get();
                        level = pyro.getBlazeStormLevel();
                        blazeStormCooldownTicks = BLAZE_STORM_COOLDOWN;
                    } else if (fireboltReady) {
                        spell = SpellRegistry.FIREBOLT_SPELL.get();
                        level = pyro.getFireboltLevel();
                        fireboltCooldownTicks = FIREBOLT_COOLDOWN;
                    }
                }
            }

            // With every candidate still cooling, the goal waits 10 ticks before trying again.
            if (spell == null) {
                this.spellAttackDelay = 10;
                return;
            }

            // The spell's own check can refuse the cast. In that case cooldowns are restored and
            // the goal tries again after 5 ticks.
            if (spell.shouldAIStopCasting(level, pyro, target)) {
                // Restore cooldowns if spell can't be cast
                fireboltCooldownTicks = originalFireboltCooldown;
                fireBreathCooldownTicks = originalFireBreathCooldown;
                blazeStormCooldownTicks = originalBlazeStormCooldown;
                burningDashCooldownTicks = originalBurningDashCooldown;
                magmaBombCooldownTicks = originalMagmaBombCooldown;
                this.spellAttackDelay = 5;
                return;
            }

            // If casting did not begin, the restore and the 5-tick retry are the same as for a
            // refused spell.
            pyro.initiateCastSpell(spell, level);
            if (!pyro.isCasting()) {
                // Restore cooldowns if spell failed to cast
                fireboltCooldownTicks = originalFireboltCooldown;
                fireBreathCooldownTicks = originalFireBreathCooldown;
                blazeStormCooldownTicks = originalBlazeStormCooldown;
                burningDashCooldownTicks = originalBurningDashCooldown;
                magmaBombCooldownTicks = originalMagmaBombCooldown;
                this.spellAttackDelay = 5;
                return;
            }

            // The flee cooldown covers the spell's cast time plus 7 ticks. At level 4, for
            // example, the cast time comes from getCastTime(4).
            this.fleeCooldown = 7 + spell.getCastTime(level);
        }
    }
}
