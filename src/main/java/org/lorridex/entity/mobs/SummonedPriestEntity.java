/*
 * Defines a summoned priest mob that heals, shields and fights for an owner, and keeps its own
 * memory of enemies. `isFriendly` is the shared rule that decides who is an ally. It drives damage
 * immunity, attack permission, healing, target validity and the pruning of stored enemies. Each
 * `aiStep` runs in this order: drop targets that are out of range, tick spell cooldowns, teleport
 * to a distant owner when idle, run the inherited AI, then apply the line-of-sight grace timer,
 * support cooldowns, enemy pruning, retargeting, ally visibility counting and idle potion use.
 * `FriendlySupportGoal` outranks `PriestAttackGoal`. While it runs it sets `inSupportMode`, which
 * pauses retargeting, and it parks the combat target until it stops. Save and load round-trip the
 * cooldowns, enemy sets, level and owner.
 */
package org.lorridex.entity.mobs;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.SupportMob;
import io.redspace.ironsspellbooks.entity.mobs.goals.FindSupportableTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericFollowOwnerGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtByTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericProtectOwnerTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.WizardAttackGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.WizardSupportGoal;
import io.redspace.ironsspellbooks.entity.mobs.wizards.priest.PriestEntity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.SummonTargeting;
import org.lorridex.registry.WHSpellProxies;

/**
 * A priest mob tied to an owner through `SummonManager`. Its combat and healing behaviour is
 * driven by its goals and by the per-tick bookkeeping in `aiStep`.
 */
public class SummonedPriestEntity extends PriestEntity implements SupportMob, IMagicSummon {

    /**
     * Speed modifier passed to the follow-owner goal in `registerGoals`.
     */
    private static final double FOLLOW_SPEED = 1.30D;

    /**
     * Passed to the follow-owner goal as its start distance, with `FOLLOW_STOP_DIST` as its stop
     * distance.
     */
    private static final float FOLLOW_START_DIST = 10f;
    private static final float FOLLOW_STOP_DIST = 3f;

    /**
     * Allies within 6 blocks get the healing circle proxy spell. Allies farther away get blessing
     * of life (see `castHealOn`).
     */
    private static final float HC_MAX_DIST = 6f;

    /**
     * Anything below 99% of max health counts as needing support. For a 20 HP ally the threshold
     * is 19.8, so 19.7 HP qualifies. The same ratio gates idle potion drinking in `aiStep`.
     */
    private static final float LOW_HP_RATIO = 0.99f;

    /**
     * Passed as the follow goal's teleport distance. Teleporting back to the owner is done by
     * `teleportToOwner`, triggered from `aiStep` past `CUSTOM_TELEPORT_DIST`.
     */
    private static final float DISABLE_GOAL_TELEPORT = 2048f;
    /**
     * `aiStep` teleports the priest to the owner once they are more than 20 blocks apart (squared
     * distance above 400) and the idle delay has run out.
     */
    private static final float CUSTOM_TELEPORT_DIST = 20f;

    /**
     * Both support cooldowns are set only when a cast actually starts, and `aiStep` counts them
     * down once per tick. At 300 ticks, each target class gets at most one cast per 15 seconds.
     */
    private static final int SUPPORT_COOLDOWN_TICKS = 300;
    private static final int SELF_SUPPORT_COOLDOWN_TICKS = 300;

    /**
     * Grace period after losing sight of the target. It is refreshed whenever the target is seen
     * and counted down in `aiStep` while it is not.
     */
    private static final int POST_LOS_ATTACK_TICKS = 200;

    private static final int SELF_HEAL_LOCK_TICKS = 300;

    /**
     * An ally must stay in clear view for this many consecutive ticks, as counted by
     * `updateFriendlyVisibilityTicks`, before `okHeal` accepts it.
     */
    private static final int FULLY_VISIBLE_REQUIRED_TICKS = 7;

    /**
     * Fortify is only cast on friendlies within 4 blocks. Because the combat flag is false,
     * `canFortifyTarget` never consults `inCombatWith`.
     */
    private static final double FORTIFY_RANGE = 4.0D;
    private static final boolean REQUIRE_COMBAT_FOR_FORTIFY = false;

    /**
     * Ticks left before an unseen target is dropped. `aiStep`, `forceNewTarget` and
     * `PriestAttackGoal` refresh it to `POST_LOS_ATTACK_TICKS` while the target is visible.
     */
    private int postLosAttackTicks = 0;

    /**
     * Blocks a new idle potion for 100 ticks after one is started in `aiStep`.
     */
    private int idlePotionCooldown = 0;

    /**
     * Self-heal lock and ally/fortify lock. While positive they block the matching branch of the
     * support goal.
     */
    private int supportSelfCooldown = 0;
    private int supportAllyCooldown = 0;

    /**
     * While positive, `retargetTick` only counts down and makes no choice. It is set to 10 after a
     * forced target and to 20 after a target is dropped for lost sight.
     */
    private int retargetCooldown = 0;

    /**
     * Last-seen hurt timestamps. `retargetTick` reacts to a hurt event only when its timestamp
     * differs from the cached value, so each event is considered once. They start at -1, so the
     * first value read counts as new unless it is also -1.
     */
    private int cachedSelfHurtByTs = -1;
    private int cachedOwnerHurtTs = -1;
    private int cachedOwnerHurtByTs = -1;

    /**
     * Counts idle ticks before an owner teleport is allowed. Any busy tick resets it to 40.
     */
    private int teleportDelayTicks = 0;

    /**
     * Fallback owner reference for `getOwner` when `SummonManager` yields nothing, and the only
     * one used on the client.
     */
    @Nullable
    private UUID ownerUUID;

    /**
     * The entity the support goal is currently healing or fortifying. It is cleared when that goal
     * stops.
     */
    @Nullable
    private LivingEntity activeSupportTarget;
    /**
     * True between `FriendlySupportGoal.start` and `stop`. While set, `aiStep` skips
     * `retargetTick` and keeps `postLosAttackTicks` from being zeroed.
     */
    private boolean inSupportMode = false;

    /**
     * Consecutive clear-view tick counts per friendly UUID. Only positive counts are stored,
     * capped at 1000, and an entry is removed when the friendly leaves the scan box.
     */
    private final Map<UUID, Integer> friendlyVisibleTicks = new HashMap<>();

    /**
     * Enemies the owner hit or was hit by, in insertion order. `markOwnerHit` evicts the oldest
     * once more than 64 are held.
     */
    private final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();
    private static final int MAX_OWNER_MARKS = 64;

    /**
     * Enemies this priest has held as a target while in sight. This set is the pool
     * `findBestVisibleEnemy` chooses from.
     */
    private final HashSet<UUID> seenEnemies = new HashSet<>();

    private int nowTicks() {
        return this.tickCount;
    }

    /**
     * The self heal stays locked while `supportSelfCooldown` is positive, that is, for 300 ticks
     * after a self heal starts.
     */
    private boolean isSelfHealLocked() {
        return this.supportSelfCooldown > 0;
    }

    private int getFullyVisibleTicks(LivingEntity e) {
        if (e == null) return 0;
        return friendlyVisibleTicks.getOrDefault(e.getUUID(), 0);
    }

    /**
     * Writing zero or less removes the entry, so the map never holds non-positive counts.
     */
    private void setFullyVisibleTicks(LivingEntity e, int v) {
        if (e == null) return;
        if (v <= 0) friendlyVisibleTicks.remove(e.getUUID());
        else friendlyVisibleTicks.put(e.getUUID(), v);
    }

    /**
     * Always kept in 1..3 by clamping in `setPriestLevel` and on load. It selects max health and
     * every spell level below.
     */
    private int priestLevel = 1;

    /**
     * Base max health for priest levels 1, 2 and 3.
     */
    private static final double HP_L1 = 20.0D;
    private static final double HP_L2 = 40.0D;
    private static final double HP_L3 = 60.0D;

    public int getPriestLevel() {
        return priestLevel;
    }

    /**
     * Out-of-range input is clamped, so 0 becomes 1 and 5 becomes 3. Max health is then rewritten
     * and current health is refilled to the new maximum.
     */
    public void setPriestLevel(int level) {
        this.priestLevel = Mth.clamp(level, 1, 3);
        updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Sets the base max-health attribute from the level, for example 40 at level 2. It does
     * nothing if the attribute is absent and does not touch current health.
     */
    private void updateStatsForLevel() {
        AttributeInstance max = this.getAttribute(Attributes.MAX_HEALTH);
        if (max == null) return;

        double target = (priestLevel == 1) ? HP_L1 : (priestLevel == 2) ? HP_L2 : HP_L3;
        max.setBaseValue(target);
    }

    /**
     * Each spell-level getter maps priest levels 1/2/3 to a spell level. Gust rises fastest
     * (1/5/10), heal slowest (1/3/5).
     */
    int getGustLevel() {
        return priestLevel == 1 ? 1 : priestLevel == 2 ? 5 : 10;
    }

    int getBlessingOfLifeLevel() {
        return priestLevel == 1 ? 1 : priestLevel == 2 ? 4 : 7;
    }

    int getHealingCircleLevel() {
        return priestLevel == 1 ? 1 : priestLevel == 2 ? 4 : 7;
    }

    int getHealLevel() {
        return priestLevel == 1 ? 1 : priestLevel == 2 ? 3 : 5;
    }

    int getFortifyLevel() {
        return priestLevel == 1 ? 1 : priestLevel == 2 ? 4 : 7;
    }

    int getGuidingBoltLevel() {
        return priestLevel == 1 ? 1 : priestLevel == 2 ? 4 : 7;
    }

    int getWispLevel() {
        return priestLevel == 1 ? 1 : priestLevel == 2 ? 4 : 7;
    }

    public SummonedPriestEntity(EntityType<? extends PriestEntity> type, Level level) {
        super(type, level);
        // Gives no experience on death. Persistence keeps the summon from despawning naturally.
        this.xpReward = 0;

        this.setPersistenceRequired();

        // Door use on ground navigation works together with `OpenDoorGoal`, which is registered at
        // priority 1.
        if (this.getNavigation() instanceof GroundPathNavigation gpn) {
            gpn.setCanOpenDoors(true);
            gpn.setCanPassDoors(true);
        }

        // Equips the priest helmet and chestplate with a drop chance of zero. Any failure while
        // fetching the items is swallowed and leaves the slots as they were.
        try {
            this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.PRIEST_HELMET.get()));
            this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.PRIEST_CHESTPLATE.get()));
            this.setDropChance(EquipmentSlot.HEAD, 0.0F);
            this.setDropChance(EquipmentSlot.CHEST, 0.0F);
        } catch (Throwable ignored) { }

        // A step height of 1.1 lets the priest walk up full blocks without jumping.
        AttributeInstance step = this.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) step.setBaseValue(1.1F);

        // The selector must exist before any parent logic touches it. The call is repeated in
        // `registerGoals` and every `aiStep`.
        ensurePriestSupportSelector();

        // Applies level-1 stats (20 max health) and starts at full health.
        this.updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    // The parent's support selector may still be unset here, so it is created through reflection.
    private void ensurePriestSupportSelector() {
        try {
            Field f = PriestEntity.class.getDeclaredField("supportTargetSelector");
            f.setAccessible(true);
            // Only fills a null field, so an existing selector and its goals are kept. Any
            // reflection failure is ignored, leaving the field unchanged.
            if (f.get(this) == null) {
                f.set(this, new GoalSelector(this.level().getProfilerSupplier()));
            }
        } catch (Throwable ignored) { }
    }

    @Override
    public Component getDisplayName() {
        // The shown name is always this fixed literal, whatever the entity type's name is.
        return Component.literal("Summoned Priest");
    }

    /**
     * The UUID is always recorded. The owner is registered with `SummonManager` only on the server
     * and only when non-null, so a null argument clears just the local UUID.
     */
    public void setOwner(@Nullable LivingEntity owner) {
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        if (owner != null && !this.level().isClientSide) {
            SummonManager.setOwner(this, owner);
        }
    }

    /**
     * Sets only the local UUID and does not register with `SummonManager`. `getOwner` still
     * resolves through it as a fallback.
     */
    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    /**
     * Resolves the owner in order: the server `SummonManager` record, then a server entity lookup
     * by the stored UUID, then a player lookup by UUID, which is the only lookup on the client.
     * Any exception along the UUID path yields null.
     */
    @Nullable
    public LivingEntity getOwner() {
        if (!this.level().isClientSide) {
            Entity e = SummonManager.getOwner(this);
            if (e instanceof LivingEntity le) return le;
        }

        try {
            UUID id = this.ownerUUID;
            if (id == null) return null;

            if (this.level() instanceof ServerLevel sl) {
                Entity e = sl.getEntity(id);
                if (e instanceof LivingEntity le) return le;
            }

            return this.level().getPlayerByUUID(id);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    @Override
    public LivingEntity getSummoner() {
        return getOwner();
    }

    @Nullable
    public LivingEntity getSupportTarget() {
        return activeSupportTarget;
    }

    public void setSupportTarget(@Nullable LivingEntity supportTarget) {
        this.activeSupportTarget = supportTarget;
    }

    private boolean unsummonHandled = false;

    /**
     * Runs at most once per instance and only on the server. It clears combat state and
     * navigation, removes the summon from `SummonManager`'s summon and expiration tracking, then
     * discards the entity.
     */
    @Override
    public void onUnSummon() {
        if (this.level().isClientSide) return;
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
    public void die(DamageSource pCause) {
        // The summon death helper runs before the vanilla death handling.
        this.onDeathHelper();
        super.die(pCause);
    }

    @Override
    public void remove(RemovalReason pReason) {
        // Vanilla removal runs first, then the summon removal helper, for every removal reason.
        super.remove(pReason);
        this.onRemovedHelper(this);
    }

    /**
     * True only when both entities have a team and the teams are equal. Two entities with no team
     * are not counted as teammates.
     */
    private boolean sameTeam(Entity a, Entity b) {
        if (a == null || b == null) return false;
        PlayerTeam ta = a.getTeam();
        PlayerTeam tb = b.getTeam();
        return ta != null && ta.equals(tb);
    }

    /**
     * True only when both are magic summons whose summoners are present and share a UUID.
     */
    private boolean hasSameOwner(Entity a, Entity b) {
        if (!(a instanceof IMagicSummon ma) || !(b instanceof IMagicSummon mb)) return false;

        Entity oa = ma.getSummoner();
        Entity ob = mb.getSummoner();

        return oa != null && ob != null && oa.getUUID().equals(ob.getUUID());
    }

    /**
     * The ally test. A non-living entity is never friendly, and with no resolved owner only the
     * priest itself is. Otherwise the checks run in turn and the first match wins: the priest, the
     * owner, teammates, summons of the same owner, alliance either way, mount and rider links, and
     * tamed animals, horses or summons owned by the owner. For example, a wolf tamed by the owner
     * passes the `TamableAnimal` check.
     */
    public boolean isFriendly(Entity entity) {
        if (!(entity instanceof LivingEntity other)) return false;

        LivingEntity owner = getSummoner();
        if (owner == null) return other == this;

        if (other == this) return true;
        if (other == owner) return true;

        if (other.getUUID().equals(owner.getUUID())) return true;

        if (sameTeam(this, other)) return true;

        if (hasSameOwner(this, other)) return true;

        if (other.isAlliedTo(owner) || owner.isAlliedTo(other)) return true;

        // Covers the owner riding the other entity and the other entity riding the owner.
        if (other.hasPassenger(owner)) return true;
        if (owner.hasPassenger(other)) return true;

        if (other instanceof TamableAnimal ta) {
            UUID to = ta.getOwnerUUID();
            if (to != null && to.equals(owner.getUUID())) return true;
        }

        if (other instanceof AbstractHorse horse) {
            UUID h = horse.getOwnerUUID();
            if (h != null && h.equals(owner.getUUID())) return true;
        }

        if (other instanceof IMagicSummon oms) {
            Entity so = oms.getSummoner();
            if (so != null && so.getUUID().equals(owner.getUUID())) return true;
        }

        return false;
    }

    @Override
    public boolean isAlliedTo(Entity otherEntity) {
        // Widens vanilla alliance with `isFriendly`, so team-based checks elsewhere also treat the
        // owner's pets and summons as allies.
        return super.isAlliedTo(otherEntity) || isFriendly(otherEntity);
    }

    @Override
    public boolean canAttack(LivingEntity entity) {
        // Refuses any friendly before asking the parent, so no goal can attack the owner's side.
        return !isFriendly(entity) && super.canAttack(entity);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The summon damage filter runs first. After that, damage whose source entity is friendly
        // is dropped entirely, so an arrow shot by the owner does nothing.
        if (IMagicSummon.super.shouldIgnoreDamage(source)) return false;

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && isFriendly(living)) return false;

        return super.hurt(source, amount);
    }

    /**
     * Server-only test for whether a friendly stands on the eye-to-eye line to the target.
     * Candidates come from the priest's box swept along the line and inflated by one block. Each
     * candidate box, padded by 0.35, is clipped against the segment, and the hit only counts if it
     * is closer than the target's eye. `PriestAttackGoal` uses it to withhold wisp.
     */
    private boolean isFriendlyBetweenMeAnd(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (this.level().isClientSide) return false;

        Vec3 start = this.getEyePosition();
        Vec3 end = target.getEyePosition();

        Vec3 travel = end.subtract(start);
        double length = travel.length();
        // Eyes at effectively the same point give no line, so nothing can be between them.
        if (length < 0.0001D) return false;

        AABB area = this.getBoundingBox().expandTowards(travel).inflate(1.0D);

        List<LivingEntity> blockers = this.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                e -> e.isAlive()
                        && e != this
                        && e != target
                        && isFriendly(e)
        );

        double epsilon = 0.35D;

        for (LivingEntity mob : blockers) {
            AABB bb = mob.getBoundingBox().inflate(epsilon);

            Optional<Vec3> hit = bb.clip(start, end);
            if (hit.isPresent()) {
                double dHit = start.distanceToSqr(hit.get());
                double dTarget = start.distanceToSqr(end);
                if (dHit < dTarget) return true;
            }
        }

        return false;
    }

    /**
     * Server-only test for any living entity, friend or foe, near the eye line. It projects each
     * box centre onto the segment and counts a hit when the centre lies within 1 block of it,
     * skipping the first and last 0.4 blocks. Example: a line from (0,0,0) to (10,0,0) and a
     * centre at (5,0.5,0) give t=5 and a squared distance of 0.25, so the line is blocked.
     */
    private boolean hasLivingBlockerBetween(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (this.level().isClientSide) return false;

        Vec3 start = this.getEyePosition();
        Vec3 end = target.getEyePosition();

        Vec3 travel = end.subtract(start);
        double length = travel.length();
        if (length < 0.0001D) return false;

        Vec3 dir = travel.scale(1.0D / length);
        double band = 0.85D;

        // The search box is the segment's own bounds grown by 0.85, so only entities near the line
        // are projected.
        AABB area = new AABB(
                Math.min(start.x, end.x),
                Math.min(start.y, end.y),
                Math.min(start.z, end.z),
                Math.max(start.x, end.x),
                Math.max(start.y, end.y),
                Math.max(start.z, end.z)
        ).inflate(band);

        List<LivingEntity> blockers = this.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                e -> e.isAlive()
                        && e != this
                        && e != target
        );

        double startSkip = 0.40D;
        double endSkip = 0.40D;
        double radius = 1.0D;
        double radiusSq = radius * radius;

        for (LivingEntity mob : blockers) {
            Vec3 c = mob.getBoundingBox().getCenter();

            Vec3 rel = c.subtract(start);
            double t = rel.dot(dir);

            // Centres projecting within 0.4 of either end are ignored, so bodies right at the
            // priest or the target do not count as blockers.
            if (t <= startSkip || t >= (length - endSkip)) continue;

            Vec3 proj = start.add(dir.scale(t));
            double d2 = c.distanceToSqr(proj);

            if (d2 < radiusSq) return true;
        }

        return false;
    }

    private boolean hasLOS(LivingEntity target) {
        if (target == null) return false;
        return this.getSensing().hasLineOfSight(target);
    }

    private boolean hasSeen(LivingEntity target) {
        return target != null && seenEnemies.contains(target.getUUID());
    }

    /**
     * A new target must be alive, not removed, not friendly, in the same level, within 40 blocks
     * (squared distance 1600) and in sight.
     */
    private boolean canAcquireAsNewTarget(LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved()) return false;
        if (isFriendly(target)) return false;
        if (target.level() != this.level()) return false;
        if (this.distanceToSqr(target) > (40.0D * 40.0D)) return false;
        return hasLOS(target);
    }

    /**
     * Ignores dead or friendly entities. Re-adding a UUID already present keeps its original place
     * in the insertion order, so eviction removes the UUID inserted earliest, not the one hit
     * longest ago.
     */
    private void markOwnerHit(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (isFriendly(target)) return;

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
     * Server only. It drops marks whose entity cannot be found, is not living, is dead, is
     * friendly, or is more than 60 blocks away. That range is wider than the 40-block acquisition
     * range, so marks survive a short retreat.
     */
    private void pruneOwnerMarks() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        Iterator<UUID> it = ownerMarkedEnemies.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = sl.getEntity(id);

            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) {
                it.remove();
                continue;
            }

            if (this.distanceToSqr(le) > (60.0D * 60.0D)) {
                it.remove();
                continue;
            }
        }
    }

    /**
     * Unlike the owner marks, seen enemies have no distance limit. They are kept until the entity
     * can no longer be found, dies or becomes friendly.
     */
    private void pruneSeenEnemies() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        Iterator<UUID> it = seenEnemies.iterator();
        while (it.hasNext()) {
            Entity e = sl.getEntity(it.next());
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) {
                it.remove();
            }
        }
    }

    /**
     * Returns the nearest seen enemy that is alive, hostile and in sight within `range`.
     * `retargetTick` passes 24, a squared limit of 576. The result is null off the server or when
     * none qualify.
     */
    @Nullable
    private LivingEntity findBestVisibleEnemy(double range) {
        if (!(this.level() instanceof ServerLevel sl)) return null;

        double best = Double.MAX_VALUE;
        LivingEntity bestEnemy = null;
        double rr = range * range;

        for (UUID id : seenEnemies) {
            Entity e = sl.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) continue;

            if (!hasLOS(le)) continue;

            double d = this.distanceToSqr(le);
            if (d <= rr && d < best) {
                best = d;
                bestEnemy = le;
            }
        }

        return bestEnemy;
    }

    /**
     * Returns the nearest owner-marked enemy that passes `canAcquireAsNewTarget`, or null. The
     * marks are walked in insertion order, and a strictly smaller distance is required to replace
     * the best, so ties keep the earlier mark.
     */
    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        if (!(this.level() instanceof ServerLevel sl)) return null;

        double best = Double.MAX_VALUE;
        LivingEntity bestEnemy = null;

        for (UUID id : ownerMarkedEnemies) {
            Entity e = sl.getEntity(id);
            if (!(e instanceof LivingEntity le)) continue;
            if (!le.isAlive() || isFriendly(le)) continue;
            if (!canAcquireAsNewTarget(le)) continue;

            double d = this.distanceToSqr(le);
            if (d < (40.0D * 40.0D) && d < best) {
                best = d;
                bestEnemy = le;
            }
        }

        return bestEnemy;
    }

    /**
     * Takes the enemy only if it still passes `canAcquireAsNewTarget`. It then locks retargeting
     * for 10 ticks, adds the enemy to the seen pool and starts the full sight grace.
     */
    private void forceNewTarget(LivingEntity enemy) {
        if (!canAcquireAsNewTarget(enemy)) return;

        this.setTarget(enemy);
        this.setAggressive(true);
        this.retargetCooldown = 10;
        seenEnemies.add(enemy.getUUID());

        if (hasLOS(enemy)) {
            this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
        }
    }

    /**
     * Server-only target chooser, called from `aiStep` outside support mode. First it drops a
     * current target that is dead, friendly, in another level or beyond 40 blocks. Then the
     * owner's latest victim, the owner's latest attacker and the priest's own attacker are checked
     * in turn as candidates, and a later valid one overrides an earlier one.
     */
    private void retargetTick() {
        if (this.level().isClientSide) return;

        LivingEntity cur = this.getTarget();

        if (cur != null) {
            if (!cur.isAlive() || isFriendly(cur) || cur.level() != this.level() || this.distanceToSqr(cur) > (40.0D * 40.0D)) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                postLosAttackTicks = 0;
                cur = null;
            }
        }

        // The cooldown runs after the invalid-target cleanup, so a bad target is still cleared
        // while retargeting is locked.
        if (retargetCooldown > 0) {
            retargetCooldown--;
            return;
        }

        boolean curSeesTarget = (cur != null) && hasLOS(cur);

        LivingEntity cand = null;

        LivingEntity owner = getOwner();
        if (owner != null) {
            int ots = owner.getLastHurtMobTimestamp();
            if (ots != cachedOwnerHurtTs) {
                cachedOwnerHurtTs = ots;

                LivingEntity ownerVictim = owner.getLastHurtMob();
                // The victim is marked only when it was just acquired and passes the recency
                // check. Cached timestamps ensure each owner hit is weighed once.
                if (SummonTargeting.isRecent(owner, ots) && canAcquireAsNewTarget(ownerVictim)) {
                    markOwnerHit(ownerVictim);
                    cand = ownerVictim;
                }
            }

            int hts = owner.getLastHurtByMobTimestamp();
            if (hts != cachedOwnerHurtByTs) {
                cachedOwnerHurtByTs = hts;

                LivingEntity ownerAttacker = owner.getLastHurtByMob();
                if (SummonTargeting.isRecent(owner, hts) && canAcquireAsNewTarget(ownerAttacker)) {
                    markOwnerHit(ownerAttacker);
                    cand = ownerAttacker;
                }
            }
        }

        int selfTs = getLastHurtByMobTimestamp();
        LivingEntity selfAtk = getLastHurtByMob();
        if (selfTs != cachedSelfHurtByTs) {
            cachedSelfHurtByTs = selfTs;
            if (SummonTargeting.isRecent(this, selfTs) && canAcquireAsNewTarget(selfAtk)) {
                cand = selfAtk;
            }
        }

        // A candidate replaces the current target when there is none, when the current one is out
        // of sight, or when the candidate is the priest's own attacker. Example: the priest sees a
        // zombie and the owner then hits a skeleton. The skeleton is marked but not chased,
        // whereas a spider hitting the priest takes over at once.
        if (cand != null && cand != cur) {
            if (cur == null || !curSeesTarget || cand == selfAtk) {
                forceNewTarget(cand);
                return;
            }
        }

        // With no usable target, the fallbacks are the nearest owner-marked enemy, then the
        // nearest seen enemy within 24 blocks. If neither exists, an out-of-sight target is kept
        // until the grace timer reaches zero.
        if (cur == null || !curSeesTarget) {
            LivingEntity best = findMarkedEnemyNearby();
            if (best != null) {
                forceNewTarget(best);
                return;
            }

            best = findBestVisibleEnemy(24.0D);
            if (best != null) {
                forceNewTarget(best);
                return;
            }

            if (cur != null) {
                if (postLosAttackTicks <= 0) {
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();
                }
            }
        }
    }

    /**
     * Server only. For each living friendly within 20 blocks horizontally and 12 vertically, the
     * count goes up by one per tick while it is in sight with no living blocker, and drops to zero
     * otherwise. Friendlies that left the box lose their entry.
     */
    private void updateFriendlyVisibilityTicks() {
        if (this.level().isClientSide) return;

        AABB area = this.getBoundingBox().inflate(20.0, 12.0, 20.0);

        List<LivingEntity> entities = this.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                e -> e.isAlive() && isFriendly(e)
        );

        HashSet<UUID> present = new HashSet<>();

        for (LivingEntity e : entities) {
            present.add(e.getUUID());

            boolean ok = hasLOS(e) && !hasLivingBlockerBetween(e);

            if (!ok) {
                setFullyVisibleTicks(e, 0);
                continue;
            }

            int v = getFullyVisibleTicks(e);
            if (v < 1000) setFullyVisibleTicks(e, v + 1);
        }

        friendlyVisibleTicks.keySet().removeIf(id -> !present.contains(id));
    }

    /**
     * True if either entity has a recorded last-hurt or last-hurt-by mob. It is only reached when
     * `REQUIRE_COMBAT_FOR_FORTIFY` is true.
     */
    private static boolean inCombatWith(LivingEntity self, @Nullable LivingEntity target) {
        if (self == null) return false;

        if (self.getLastHurtMob() != null || self.getLastHurtByMob() != null) return true;

        if (target != null) {
            return target.getLastHurtMob() != null || target.getLastHurtByMob() != null;
        }

        return false;
    }

    /**
     * Support goal at priority 3. It picks an ally heal first, then a self heal, then a fortify.
     * It parks the combat target while running, casts with a distance-scaled delay, and can queue
     * a self heal 10 ticks after an ally heal.
     */
    private class FriendlySupportGoal extends WizardSupportGoal<SummonedPriestEntity> {
        /**
         * The combat target held when support began. `stop` restores it when it is still a valid
         * nearby enemy.
         */
        @Nullable
        private LivingEntity resumeTarget;

        /**
         * Set only when the ally and the priest both needed healing in the same decision. The next
         * `doSpellAction` consumes it and clears it.
         */
        @Nullable
        private LivingEntity comboSecondTarget = null;
        private static final int COMBO_DELAY_TICKS = 10;
        private boolean lastSpellSucceeded = false;

        public FriendlySupportGoal(SummonedPriestEntity mob, double speedModifier, int attackIntervalMin, int attackIntervalMax) {
            super(mob, speedModifier, attackIntervalMin, attackIntervalMax);
        }

        /**
         * Below 99% of max health. A 20 HP entity needs support at 19.7 HP but not at 19.8.
         */
        private static boolean needsSupport(LivingEntity e) {
            return e.getHealth() < (e.getMaxHealth() * LOW_HP_RATIO);
        }

        /**
         * Ally heal eligibility. The entity must be alive, friendly, hurt, have no living body on
         * the line, and have been in clear view for at least 7 consecutive ticks.
         */
        private boolean okHeal(LivingEntity e) {
            if (e == null || !e.isAlive()) return false;
            if (!SummonedPriestEntity.this.isFriendly(e)) return false;
            if (!needsSupport(e)) return false;

            if (SummonedPriestEntity.this.hasLivingBlockerBetween(e)) return false;

            return SummonedPriestEntity.this.getFullyVisibleTicks(e) >= FULLY_VISIBLE_REQUIRED_TICKS;
        }

        private boolean selfReady() {
            return needsSupport(mob) && !SummonedPriestEntity.this.isSelfHealLocked();
        }

        /**
         * Repeats the liveness, friendliness and health tests on an already chosen ally and adds
         * the ally cooldown.
         */
        private boolean allyReady(@Nullable LivingEntity e) {
            if (e == null || !e.isAlive()) return false;
            if (!SummonedPriestEntity.this.isFriendly(e)) return false;
            if (!needsSupport(e)) return false;
            return SummonedPriestEntity.this.supportAllyCooldown <= 0;
        }

        /**
         * Heal priority. With an owner: other friendly players rank 3, the owner and any summon or
         * support mob rank 2, tamed animals rank 1. Without an owner: players rank 2, tamed
         * animals rank 1. Everything else ranks 0.
         */
        private int getHealPriorityCategory(LivingEntity entity) {
            LivingEntity owner = mob.getSummoner();

            if (owner != null) {
                if (entity instanceof Player player && player != owner && SummonedPriestEntity.this.isFriendly(entity)) return 3;

                if (entity == owner) return 2;

                if (entity instanceof IMagicSummon || entity instanceof SupportMob) return 2;

                if (entity instanceof TamableAnimal) return 1;
            }

            if (entity instanceof Player) return 2;
            if (entity instanceof TamableAnimal) return 1;

            return 0;
        }

        /**
         * The owner is taken first whenever it passes `okHeal`, even over rank-3 players.
         * Otherwise friendlies in a 20 by 12 by 20 box are scored as category times 10 plus the
         * missing health fraction. Everything is filtered out, giving null, while the ally
         * cooldown runs.
         */
        @Nullable
        private LivingEntity pickBestAllyNeedingHeal() {
            LivingEntity first = mob.getSummoner();
            if (first != null && okHeal(first) && SummonedPriestEntity.this.supportAllyCooldown <= 0) return first;

            List<LivingEntity> ents = mob.level().getEntitiesOfClass(
                    LivingEntity.class,
                    mob.getBoundingBox().inflate(20.0, 12.0, 20.0),
                    e -> e.isAlive()
                            && e != mob
                            && SummonedPriestEntity.this.isFriendly(e)
                            && okHeal(e)
                            && SummonedPriestEntity.this.supportAllyCooldown <= 0
            );

            LivingEntity best = null;
            float bestScore = -1.0f;

            for (LivingEntity e : ents) {
                float cat = getHealPriorityCategory(e);
                float missing = (e.getMaxHealth() - e.getHealth()) / e.getMaxHealth();
                // Since the missing fraction is at most 1, the category always decides first. A
                // player at 10/20 scores 30.5 and beats a summon at 2/20 scoring 20.9. On equal
                // scores the entity listed first is kept.
                float score = cat * 10.0f + missing;

                if (score > bestScore) {
                    bestScore = score;
                    best = e;
                }
            }

            return best;
        }

        /**
         * A pending combo always keeps the goal active. Otherwise an ally ready for healing wins
         * over a self heal, which wins over a fortify target. The choice is also published as the
         * support target.
         */
        @Override
        public boolean canUse() {
            if (comboSecondTarget != null) return true;

            boolean selfAvail = selfReady();

            LivingEntity other = pickBestAllyNeedingHeal();
            boolean allyAvail = allyReady(other);

            if (allyAvail) {
                this.target = other;
                SummonedPriestEntity.this.setSupportTarget(other);
                return true;
            }

            if (selfAvail) {
                this.target = mob;
                SummonedPriestEntity.this.setSupportTarget(mob);
                return true;
            }

            LivingEntity fort = findNearFortifyTarget();
            if (fort != null && SummonedPriestEntity.this.supportAllyCooldown <= 0) {
                this.target = fort;
                SummonedPriestEntity.this.setSupportTarget(fort);
                return true;
            }

            return false;
        }

        /**
         * The goal ends once the relevant cooldown starts. After a successful cast it usually runs
         * for one spell, or two with a combo. For self support the self lock is checked, for
         * anyone else the ally cooldown.
         */
        @Override
        public boolean canContinueToUse() {
            if (comboSecondTarget != null) return true;
            if (target == null || !target.isAlive() || !SummonedPriestEntity.this.isFriendly(this.target)) return false;

            boolean vHeal = needsSupport(this.target);
            boolean vFort = canFortifyTarget(this.target);

            boolean onCooldown = (this.target == mob)
                    ? SummonedPriestEntity.this.isSelfHealLocked()
                    : (SummonedPriestEntity.this.supportAllyCooldown > 0);

            if (onCooldown) return false;

            return vHeal || vFort;
        }

        /**
         * Parks the combat target so attack goals and targeting leave the priest alone.
         * `attackTime` of 1 makes the first tick cast immediately.
         */
        @Override
        public void start() {
            super.start();
            SummonedPriestEntity.this.inSupportMode = true;
            this.resumeTarget = mob.getTarget();

            if (this.resumeTarget != null) {
                mob.setTarget(null);
                mob.setAggressive(false);
            }

            this.attackTime = 1;
        }

        @Override
        public void stop() {
            super.stop();
            SummonedPriestEntity.this.inSupportMode = false;
            SummonedPriestEntity.this.setSupportTarget(null);
            comboSecondTarget = null;

            // The parked target is restored only if it is alive, still hostile and within 32
            // blocks. Otherwise the priest resumes with no target.
            if (this.resumeTarget != null && resumeTarget.isAlive()
                    && !SummonedPriestEntity.this.isFriendly(this.resumeTarget)
                    && mob.distanceTo(resumeTarget) < 32.0F) {
                mob.setTarget(this.resumeTarget);
                mob.setAggressive(true);
            }

            this.resumeTarget = null;
        }

        /**
         * The priest halts within 6 blocks (squared distance 36) when the line is clear or a
         * fortify is ready, and walks toward the target otherwise. Spells fire when `attackTime`
         * reaches zero.
         */
        @Override
        public void tick() {
            if (this.target == null) return;

            double ds = mob.distanceToSqr(this.target);
            boolean blocked = mob.hasLivingBlockerBetween(this.target);
            boolean fortifyReady = canFortifyTarget(this.target) && (SummonedPriestEntity.this.supportAllyCooldown <= 0);

            boolean closeEnough = ds <= 36.0D;
            boolean stop = closeEnough && (!blocked || fortifyReady);
            if (stop) {
                mob.getNavigation().stop();
            } else {
                mob.getNavigation().moveTo(this.target, speedModifier);
            }

            mob.lookAt(this.target, 30.0F, 30.0F);

            this.attackTime--;
            if (this.attackTime <= 0) {
                this.lastSpellSucceeded = false;

                this.doSpellAction();
                // A combo heal queued by doSpellAction keeps its own COMBO_DELAY_TICKS.
                if (this.attackTime > 0) return;

                // After a successful cast, the next delay scales with distance, clamped to at
                // least 1 block. With an interval of 60..120 at 10 blocks, mul is 0.5 and the
                // delay is 90 ticks. At 30 blocks it is 150, above the maximum. A failed attempt
                // retries after 10 ticks.
                float dist = Math.max(1.0f, (float) Math.sqrt(ds));
                float mul = dist / 20.0f;

                if (this.lastSpellSucceeded) {
                    this.attackTime = (int) (mul * (this.attackIntervalMax - this.attackIntervalMin) + this.attackIntervalMin);
                } else {
                    this.attackTime = 10;
                }
            }
        }

        /**
         * Fortify applies only to a friendly at full health with no absorption effect or
         * absorption amount, within 4 blocks.
         */
        private boolean canFortifyTarget(LivingEntity t) {
            if (t == null || !t.isAlive() || !SummonedPriestEntity.this.isFriendly(t)) return false;
            if (t.getHealth() < t.getMaxHealth()) return false;
            if (t.hasEffect(MobEffects.ABSORPTION)) return false;
            if (t.getAbsorptionAmount() > 0.0F) return false;

            double dist = mob.distanceTo(t);
            if (dist > FORTIFY_RANGE) return false;

            if (REQUIRE_COMBAT_FOR_FORTIFY) {
                return inCombatWith(t, mob.getTarget());
            }
            return true;
        }

        /**
         * The owner is checked first. Otherwise the first qualifying friendly from a 6-block box
         * is taken, and the 4-block limit inside `canFortifyTarget` narrows that box further.
         */
        @Nullable
        private LivingEntity findNearFortifyTarget() {
            LivingEntity first = mob.getSummoner();
            if (first != null && canFortifyTarget(first)) return first;

            List<LivingEntity> ents = mob.level().getEntitiesOfClass(
                    LivingEntity.class,
                    mob.getBoundingBox().inflate(6.0D),
                    e -> e.isAlive()
                            && e != mob
                            && SummonedPriestEntity.this.isFriendly(e)
                            && canFortifyTarget(e)
            );

            if (ents.isEmpty()) return null;

            return ents.get(0);
        }

        /**
         * `lastSpellSucceeded` becomes true only if casting actually started. Self heals use the
         * heal spell and the self lock. Ally heals are skipped when a body blocks the line, and
         * otherwise choose the circle or the blessing by the 6-block limit, so an ally 4 blocks
         * away gets the circle.
         */
        private void castHealOn(LivingEntity ally) {
            this.lastSpellSucceeded = false;

            if (ally == null || !ally.isAlive() || !SummonedPriestEntity.this.isFriendly(ally)) return;

            // The combat target is cleared before casting so the attack goal does not compete for
            // the cast.
            mob.setTarget(null);
            mob.setAggressive(false);

            mob.setSupportTarget(ally);
            mob.lookAt(ally, 180.0F, 180.0F);

            if (ally == mob) {
                mob.initiateCastSpell(SpellRegistry.HEAL_SPELL.get(), SummonedPriestEntity.this.getHealLevel());
                if (mob.isCasting()) {
                    SummonedPriestEntity.this.supportSelfCooldown = SELF_SUPPORT_COOLDOWN_TICKS;

                    this.lastSpellSucceeded = true;
                }
                return;
            }

            if (SummonedPriestEntity.this.hasLivingBlockerBetween(ally)) return;

            double dist = mob.distanceTo(ally);

            if (dist <= HC_MAX_DIST) {
                mob.initiateCastSpell(
                        WHSpellProxies.OWNER_HEALING_CIRCLE,
                        SummonedPriestEntity.this.getHealingCircleLevel()
                );
            } else {
                mob.initiateCastSpell(
                        WHSpellProxies.OWNER_BLESSING_OF_LIFE,
                        SummonedPriestEntity.this.getBlessingOfLifeLevel()
                );
            }

            if (mob.isCasting()) {
                SummonedPriestEntity.this.supportAllyCooldown = SUPPORT_COOLDOWN_TICKS;

                this.lastSpellSucceeded = true;
            }
        }

        /**
         * Does nothing while a spell is still being cast. A queued combo is consumed first: it
         * casts the self heal only if still needed and not locked, and is cleared either way.
         */
        @Override
        protected void doSpellAction() {
            if (mob.isCasting()) return;

            if (comboSecondTarget != null) {
                if (comboSecondTarget.isAlive() && needsSupport(comboSecondTarget)
                        && !SummonedPriestEntity.this.isSelfHealLocked()) {
                    castHealOn(comboSecondTarget);
                }
                comboSecondTarget = null;
                return;
            }

            boolean selfOk = selfReady();

            LivingEntity other = pickBestAllyNeedingHeal();
            boolean allyOk = allyReady(other);

            // When both the priest and an ally qualify, the ally is healed now and the self heal
            // is queued. `attackTime` of 10 makes `tick` return early and fire the combo after
            // `COMBO_DELAY_TICKS`.
            if (selfOk && allyOk) {
                castHealOn(other);
                comboSecondTarget = mob;

                this.target = mob;
                SummonedPriestEntity.this.setSupportTarget(mob);
                this.attackTime = COMBO_DELAY_TICKS;
                return;
            }

            if (allyOk) {
                castHealOn(other);
                return;
            }

            if (selfOk) {
                castHealOn(mob);
                return;
            }

            // Fortify is the last resort. It runs only when nothing needs healing, the current
            // target still qualifies and the ally cooldown is clear.
            if (this.target != null && canFortifyTarget(this.target) && SummonedPriestEntity.this.supportAllyCooldown <= 0) {
                mob.initiateCastSpell(
                        WHSpellProxies.OWNER_FORTIFY,
                        SummonedPriestEntity.this.getFortifyLevel()
                );

                if (mob.isCasting()) {
                    SummonedPriestEntity.this.supportAllyCooldown = SUPPORT_COOLDOWN_TICKS;

                    this.lastSpellSucceeded = true;
                }
            }
        }
    }

    /**
     * Attack goal at priority 4. It chooses among gust, wisp and guiding bolt by distance and
     * chance, with per-spell cooldowns. Those cooldowns are ticked from `aiStep` and saved with
     * the entity.
     */
    private static class PriestAttackGoal extends WizardAttackGoal {
        private final SummonedPriestEntity priest;

        private int gustCooldownTicks = 0;
        private int wispCooldownTicks = 0;
        private int guidingCooldownTicks = 0;

        /**
         * For 60 ticks after a wisp cast, guiding bolt is not chosen. This counter only falls
         * while the goal itself ticks.
         */
        private int wispGraceTicks = 0;

        private static final int GUST_CD = 160;
        private static final int WISP_CD = 80;
        private static final int GUIDING_CD = 40;

        private final float attackRadius;
        private final float attackRadiusSqr;

        public PriestAttackGoal(SummonedPriestEntity mob, double speedModifier, int attackInterval, int blockInterval) {
            super(mob, speedModifier, attackInterval, blockInterval);
            this.priest = mob;
            this.attackRadius = 20f;
            this.attackRadiusSqr = attackRadius * attackRadius;

            this.allowFleeing = false;
        }

        /**
         * Besides the parent checks, the target must be alive, hostile and in sight, and the
         * priest not mid-cast. Starting refreshes the sight grace.
         */
        @Override
        public boolean canUse() {
            if (!super.canUse()) return false;

            LivingEntity t = this.target;
            if (t == null || !t.isAlive()) return false;

            if (priest.isFriendly(t) || priest.isCasting()) return false;

            if (priest.getSensing().hasLineOfSight(t)) {
                priest.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
                return true;
            }

            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends as soon as the priest's target changes, for example when `retargetTick` forces
            // a new enemy or support parks the target. Ongoing casts keep it alive.
            if (priest.getTarget() != this.target) return false;

            LivingEntity t = this.target;
            if (t == null || !t.isAlive()) return false;

            if (priest.isFriendly(t)) return false;
            if (priest.isCasting()) return true;

            if (priest.getSensing().hasLineOfSight(t)) {
                priest.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
                return true;
            }

            // The grace counter, which aiStep counts down, keeps the goal alive for up to
            // POST_LOS_ATTACK_TICKS after sight is lost.
            return priest.postLosAttackTicks > 0;
        }

        @Override
        public void stop() {
            // Clears the sight grace, so `aiStep` drops an unseen target on its next check.
            super.stop();
            priest.postLosAttackTicks = 0;
            priest.setAggressive(false);
        }

        @Override
        public void tick() {
            super.tick();
            if (wispGraceTicks > 0) wispGraceTicks--;
        }

        /**
         * Called by `aiStep` every server tick, so spell cooldowns keep running while the goal is
         * inactive.
         */
        private void tickCooldowns() {
            if (gustCooldownTicks > 0) gustCooldownTicks--;
            if (wispCooldownTicks > 0) wispCooldownTicks--;
            if (guidingCooldownTicks > 0) guidingCooldownTicks--;
        }

        private void saveCooldowns(CompoundTag tag) {
            tag.putInt("WH_gustCooldownTicks", gustCooldownTicks);
            tag.putInt("WH_wispCooldownTicks", wispCooldownTicks);
            tag.putInt("WH_guidingCooldownTicks", guidingCooldownTicks);
        }

        /**
         * Loaded cooldowns are clamped to 0..12000 ticks. Missing keys read as 0, which means
         * ready.
         */
        private void loadCooldowns(CompoundTag tag) {
            gustCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_gustCooldownTicks")));
            wispCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_wispCooldownTicks")));
            guidingCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_guidingCooldownTicks")));
        }

        /**
         * Cooldown values are saved first and written back on any failed attempt. At most one
         * cooldown is set per cast, because the use flags are assigned in exclusive branches.
         */
        @Override
        protected void doSpellAction() {
            final int gustCdBak = this.gustCooldownTicks;
            final int wispCdBak = this.wispCooldownTicks;
            final int guidingCdBak = this.guidingCooldownTicks;

            if (this.target == null || !this.target.isAlive()) return;

            if (spellCastingMob.isCasting() || spellCastingMob.isDrinkingPotion()) return;

            final LivingEntity target = this.target;
            double distSqr = priest.distanceToSqr(target);

            double dist = Math.sqrt(distSqr);

            boolean pathClear = !priest.isFriendlyBetweenMeAnd(target);

            RandomSource random = priest.getRandom();

            float hpFrac = priest.getHealth() / priest.getMaxHealth();
            // Below 60% health and more than 5 blocks away, there is a 20% chance each attempt to
            // drink a potion instead, with a 20-tick delay.
            if (hpFrac < 0.6f && dist > 5 && random.nextFloat() < 0.2f) {
                spellCastingMob.startDrinkingPotion();
                fleeCooldown = 20;
                spellAttackDelay = 20;
                return;
            }

            boolean gustAvail = this.gustCooldownTicks <= 0;
            boolean wispCdReady = this.wispCooldownTicks <= 0;
            // Wisp needs both its cooldown and a line free of friendlies. Guiding bolt also waits
            // for the post-wisp grace to end.
            boolean wispGoodAoe = wispCdReady && pathClear;
            boolean guidingCdReady = this.guidingCooldownTicks <= 0 && wispGraceTicks <= 0;

            AbstractSpell spellToCast = null;
            int spellLevel = 1;
            boolean useGustCd = false;
            boolean useWispCd = false;
            boolean useGuidingCd = false;

            // Under 4 blocks: gust at 60% if ready, else wisp at 70%, else guiding bolt, else
            // wisp. Over 10 blocks: guiding bolt at 80%, else wisp, else guiding bolt. In between:
            // wisp at 70%, else guiding bolt, else wisp. At 12 blocks with a roll of 0.5 and the
            // bolt ready, guiding bolt is cast.
            if (dist < 4.0D) {
                if (random.nextFloat() < 0.6f && gustAvail) {
                    spellToCast = SpellRegistry.GUST_SPELL.get();
                    spellLevel = priest.getGustLevel();
                    useGustCd = true;
                }

                if (spellToCast == null) {
                    if (random.nextFloat() < 0.7f && wispGoodAoe) {
                        spellToCast = SpellRegistry.WISP_SPELL.get();
                        spellLevel = priest.getWispLevel();
                        useWispCd = true;

                    } else if (guidingCdReady) {
                        spellToCast = SpellRegistry.GUIDING_BOLT_SPELL.get();
                        spellLevel = priest.getGuidingBoltLevel();
                        useGuidingCd = true;

                    } else if (wispGoodAoe) {
                        spellToCast = SpellRegistry.WISP_SPELL.get();
                        spellLevel = priest.getWispLevel();
                        useWispCd = true;
                    }
                }

            } else if (dist > 10.0D) {
                if (random.nextFloat() < 0.8f && guidingCdReady) {
                    spellToCast = SpellRegistry.GUIDING_BOLT_SPELL.get();
                    spellLevel = priest.getGuidingBoltLevel();
                    useGuidingCd = true;

                } else if (wispGoodAoe) {
                    spellToCast = SpellRegistry.WISP_SPELL.get();
                    spellLevel = priest.getWispLevel();
                    useWispCd = true;

                } else if (guidingCdReady) {
                    spellToCast = SpellRegistry.GUIDING_BOLT_SPELL.get();
                    spellLevel = priest.getGuidingBoltLevel();
                    useGuidingCd = true;
                }

            } else {
                if (random.nextFloat() < 0.7f && wispGoodAoe) {
                    spellToCast = SpellRegistry.WISP_SPELL.get();
                    spellLevel = priest.getWispLevel();
                    useWispCd = true;

                } else if (guidingCdReady) {
                    spellToCast = SpellRegistry.GUIDING_BOLT_SPELL.get();
                    spellLevel = priest.getGuidingBoltLevel();
                    useGuidingCd = true;

                } else if (wispGoodAoe) {
                    spellToCast = SpellRegistry.WISP_SPELL.get();
                    spellLevel = priest.getWispLevel();
                    useWispCd = true;
                }
            }

            // With every option on cooldown or blocked, it retries after 10 ticks.
            if (spellToCast == null) {
                this.spellAttackDelay = 10;
                return;
            }

            // If the spell's own AI check refuses this target, or the cast does not start, it
            // retries in 5 ticks with cooldowns as they were.
            if (spellToCast.shouldAIStopCasting(spellLevel, priest, this.target)) {
                this.gustCooldownTicks = gustCdBak;
                this.wispCooldownTicks = wispCdBak;
                this.guidingCooldownTicks = guidingCdBak;
                this.spellAttackDelay = 5;
                return;
            }

            priest.initiateCastSpell(spellToCast, spellLevel);
            if (!priest.isCasting()) {
                this.gustCooldownTicks = gustCdBak;
                this.wispCooldownTicks = wispCdBak;
                this.guidingCooldownTicks = guidingCdBak;
                this.spellAttackDelay = 5;
                return;
            }

            // Only the spell actually cast gets its cooldown. Gust waits 160 ticks, wisp 80 plus a
            // 60-tick bolt grace, guiding bolt 40.
            if (useGustCd) this.gustCooldownTicks = GUST_CD;
            else if (useWispCd) {
                this.wispCooldownTicks = WISP_CD;
                this.wispGraceTicks = 60;
            } else if (useGuidingCd) this.guidingCooldownTicks = GUIDING_CD;

            // Blocks the parent's flee logic for the cast time plus 7 ticks.
            this.fleeCooldown = 7 + spellToCast.getCastTime(spellLevel);
        }
    }

    /**
     * Any player interaction passes through without effect.
     */
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Server-side cleanup first drops a target in another level or beyond 40 blocks, before goals
     * run this tick.
     */
    @Override
    public void aiStep() {
        if (!this.level().isClientSide) {
            LivingEntity t = this.getTarget();
            if (t != null) {
                if (t.level() != this.level() || this.distanceToSqr(t) > (40D * 40D)) {
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();
                    this.postLosAttackTicks = 0;
                }
            }
        }

        // Spell cooldowns fall once per server tick whether or not the attack goal is running.
        if (!this.level().isClientSide && this.spellAttackGoal != null) {
            this.spellAttackGoal.tickCooldowns();
        }

        ensurePriestSupportSelector();

        // Casting, having a target or being in support mode holds the delay at 40. Once idle for
        // 40 ticks and more than 20 blocks from the owner, the priest teleports and the delay
        // restarts at 40.
        if (!this.level().isClientSide) {
            LivingEntity owner = this.getOwner();
            if (owner != null) {
                LivingEntity combatTarget = this.getTarget();
                boolean busy = (combatTarget != null) || this.isCasting() || this.inSupportMode;

                if (busy) {
                    teleportDelayTicks = 40;
                } else {
                    if (teleportDelayTicks > 0) teleportDelayTicks--;
                }

                double dist2 = this.distanceToSqr(owner);

                if (teleportDelayTicks == 0 && dist2 > (CUSTOM_TELEPORT_DIST * CUSTOM_TELEPORT_DIST)) {
                    teleportToOwner();
                    teleportDelayTicks = 40;
                }
            }
        }

        // The inherited AI step, which runs the goal selectors on the server, comes after the
        // teleport decision and before the grace bookkeeping.
        super.aiStep();

        // A visible target is recorded as seen and refreshes the grace. An unseen one burns one
        // grace tick. At zero it is dropped and retargeting waits 20 ticks.
        LivingEntity cur = this.getTarget();
        if (cur != null && cur.isAlive()) {
            if (hasLOS(cur)) {
                seenEnemies.add(cur.getUUID());
                postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            } else {
                if (postLosAttackTicks > 0) {
                    postLosAttackTicks--;
                } else {
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();
                    retargetCooldown = 20;
                }
            }
        } else {
            // Without a living target the grace resets, except in support mode, where it must
            // survive for the parked target.
            if (!this.inSupportMode) postLosAttackTicks = 0;
        }

        if (supportSelfCooldown > 0) supportSelfCooldown--;
        if (supportAllyCooldown > 0) supportAllyCooldown--;

        // Pruning runs before `retargetTick` so it only picks from live, hostile, in-range
        // memories.
        pruneOwnerMarks();
        pruneSeenEnemies();

        if (!this.inSupportMode) retargetTick();

        updateFriendlyVisibilityTicks();

        // Idle self-care on the server: with no target, not casting or drinking, and below 99%
        // health, each eligible tick has a 70% chance to start a potion, then waits 100 ticks.
        if (!this.level().isClientSide) {
            if (idlePotionCooldown > 0) idlePotionCooldown--;

            if (this.getTarget() == null && !this.isCasting() && !this.isDrinkingPotion()) {
                float hp = this.getHealth() / this.getMaxHealth();
                if (hp < LOW_HP_RATIO) {
                    if (idlePotionCooldown <= 0) {
                        if (this.getRandom().nextFloat() < 0.7f) {
                            this.startDrinkingPotion();
                            idlePotionCooldown = 100;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries up to 10 random spots within ±3 blocks horizontally and ±1 vertically of the owner.
     * Navigation stops on the first success. If all ten fail, the priest stays where it is.
     */
    private void teleportToOwner() {
        LivingEntity owner = this.getOwner();
        if (owner == null) return;

        for (int i = 0; i < 10; i++) {
            int dx = this.random.nextInt(7) - 3;
            int dy = this.random.nextInt(3) - 1;
            int dz = this.random.nextInt(7) - 3;

            double x = owner.getX() + dx;
            double y = owner.getY() + dy;
            double z = owner.getZ() + dz;

            if (randomTeleport(x, y, z, false)) {
                this.getNavigation().stop();
                return;
            }
        }
    }

    /**
     * Each UUID set is stored as a count plus indexed keys. Owner marks keep their eviction order,
     * while seen enemies have no defined order.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);

        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);

        tag.putInt("SupportSelfCD", supportSelfCooldown);
        tag.putInt("SupportAllyCD", supportAllyCooldown);

        tag.putInt("SelfTs", cachedSelfHurtByTs);
        tag.putInt("OwnAtkTs", cachedOwnerHurtTs);
        tag.putInt("OwnHurtTs", cachedOwnerHurtByTs);

        ArrayList<UUID> marks = new ArrayList<>(ownerMarkedEnemies);
        tag.putInt("OwnerMarkCount", marks.size());
        for (int i = 0; i < marks.size(); i++) tag.putUUID("OwnerMark_" + i, marks.get(i));

        ArrayList<UUID> seen = new ArrayList<>(seenEnemies);
        tag.putInt("SeenCount", seen.size());
        for (int i = 0; i < seen.size(); i++) tag.putUUID("Seen_" + i, seen.get(i));

        tag.putInt("PriestLevel", priestLevel);
        tag.putInt("PostLosAttackTicks", postLosAttackTicks);
        tag.putInt("IdlePotionCD", idlePotionCooldown);
        if (this.spellAttackGoal != null) this.spellAttackGoal.saveCooldowns(tag);
    }

    /**
     * Support cooldowns are clamped to their maxima. Both enemy sets are rebuilt from the indexed
     * keys. The level is clamped and max health re-derived, but current health is not refilled as
     * it is in `setPriestLevel`.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;

        supportSelfCooldown = Math.max(0, Math.min(SELF_SUPPORT_COOLDOWN_TICKS, tag.getInt("SupportSelfCD")));
        supportAllyCooldown = Math.max(0, Math.min(SUPPORT_COOLDOWN_TICKS, tag.getInt("SupportAllyCD")));

        cachedSelfHurtByTs = tag.getInt("SelfTs");
        cachedOwnerHurtTs = tag.getInt("OwnAtkTs");
        cachedOwnerHurtByTs = tag.getInt("OwnHurtTs");

        ownerMarkedEnemies.clear();
        int mc = tag.getInt("OwnerMarkCount");
        for (int i = 0; i < mc; i++) ownerMarkedEnemies.add(tag.getUUID("OwnerMark_" + i));

        seenEnemies.clear();
        int sc = tag.getInt("SeenCount");
        for (int i = 0; i < sc; i++) seenEnemies.add(tag.getUUID("Seen_" + i));

        if (tag.contains("PriestLevel")) priestLevel = Mth.clamp(tag.getInt("PriestLevel"), 1, 3);
        // The grace and idle potion counters are loaded unclamped and read as 0 when absent.
        postLosAttackTicks = tag.getInt("PostLosAttackTicks");
        idlePotionCooldown = tag.getInt("IdlePotionCD");

        updateStatsForLevel();
        if (this.spellAttackGoal != null) this.spellAttackGoal.loadCooldowns(tag);
    }

    /**
     * Assigned in `registerGoals`, and null wherever that did not run, so `aiStep` and save/load
     * check it. It has no initializer, so a value set during superclass construction is not
     * overwritten by field initialization.
     */
    private PriestAttackGoal spellAttackGoal;

    @Override
    protected void registerGoals() {
        // Ensures the parent's support selector exists before goals are added.
        ensurePriestSupportSelector();

        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));

        // Marks friendlies below 80% health as supportable. 15/20 qualifies because 18.75 < 20,
        // but 16/20 does not, since 20 is not below 20.
        this.goalSelector.addGoal(
                2,
                new FindSupportableTargetGoal(
                        this,
                        LivingEntity.class,
                        true,
                        e -> e.isAlive() && SummonedPriestEntity.this.isFriendly(e) && (e.getHealth() * 1.25f) < e.getMaxHealth()
                )
        );

        // Support outranks attack. Speed is 1.25, with a cast interval of 60..120 ticks scaled by
        // distance in `tick`.
        this.goalSelector.addGoal(3, new FriendlySupportGoal(this, 1.25, 60, 120));

        this.spellAttackGoal = new PriestAttackGoal(this, 1.25, 35, 70);
        this.goalSelector.addGoal(4, spellAttackGoal);

        // Follows the owner only with no target and no cast in progress, and stops following as
        // soon as either appears.
        this.goalSelector.addGoal(
                6,
                new GenericFollowOwnerGoal(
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
                        if (SummonedPriestEntity.this.getSummoner() == null) return false;
                        if (!super.canUse()) return false;
                        return SummonedPriestEntity.this.getTarget() == null && !SummonedPriestEntity.this.isCasting();
                    }

                    @Override
                    public boolean canContinueToUse() {
                        if (SummonedPriestEntity.this.getSummoner() == null) return false;
                        if (!super.canContinueToUse()) return false;
                        return SummonedPriestEntity.this.getTarget() == null && !SummonedPriestEntity.this.isCasting();
                    }
                }
        );

        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Vanilla retaliation. `canAttack` still blocks friendly attackers.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));

        // Defends the owner only when its latest attacker is recent per `SummonTargeting` and
        // passes `canAcquireAsNewTarget`.
        this.targetSelector.addGoal(
                2,
                new GenericOwnerHurtByTargetGoal(this, this::getSummoner) {
                    @Override
                    public boolean canUse() {
                        LivingEntity owner = SummonedPriestEntity.this.getOwner();
                        if (owner == null) return false;
                        int ts = owner.getLastHurtByMobTimestamp();
                        if (!SummonTargeting.isRecent(owner, ts)) return false;

                        LivingEntity a = owner.getLastHurtByMob();
                        if (!SummonedPriestEntity.this.canAcquireAsNewTarget(a)) return false;

                        return super.canUse();
                    }
                }
        );

        // Joins the owner's attacks only when the owner's latest victim is recent and passes
        // `canAcquireAsNewTarget`.
        this.targetSelector.addGoal(
                3,
                new GenericOwnerHurtTargetGoal(this, this::getSummoner) {
                    @Override
                    public boolean canUse() {
                        LivingEntity owner = SummonedPriestEntity.this.getOwner();
                        if (owner == null) return false;
                        int ts = owner.getLastHurtMobTimestamp();
                        if (!SummonTargeting.isRecent(owner, ts)) return false;

                        LivingEntity a = owner.getLastHurtMob();
                        if (!SummonedPriestEntity.this.canAcquireAsNewTarget(a)) return false;

                        return super.canUse();
                    }
                }
        );

        // Lowest-priority target goal. It runs when no higher one applies.
        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }
}
