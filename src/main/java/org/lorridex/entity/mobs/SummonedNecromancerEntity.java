/*
 * Defines a summoned necromancer that fights for an owner, with the owner resolved through
 * SummonManager or a stored UUID. It treats the owner's allies, team, pets, mounts and fellow
 * summons as friendly, and it neither attacks them nor takes damage from them. Each server aiStep
 * drops targets in another level or beyond 40 blocks, ticks the spell cooldowns, teleports to a
 * distant owner once idle, and keeps a 200-tick grace after sight of the target is lost. It then
 * prunes its two UUID memories and runs retargetTick, which takes targets from the owner's recent
 * victims and attackers, its own attacker, and enemies it has seen. A level from 1 to 3 sets max
 * health and the spell levels that the nested attack goal uses; memories, timers, level and
 * cooldowns are saved to NBT and read back.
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
import io.redspace.ironsspellbooks.entity.mobs.necromancer.NecromancerEntity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.SummonTargeting;

/**
 * Implements IMagicSummon so that its death, removal and damage-filtering helpers run from die,
 * remove and hurt.
 */
public class SummonedNecromancerEntity extends NecromancerEntity implements IMagicSummon {

    /**
     * Speed and the start and stop distances passed to the follow-owner goal in registerGoals.
     */
    private static final double FOLLOW_SPEED = 1.3;
    private static final float FOLLOW_START_DIST = 10f;
    private static final float FOLLOW_STOP_DIST = 3f;
    /**
     * Passed as the follow goal's last argument; the teleport this entity actually uses is driven
     * from aiStep with CUSTOM_TELEPORT_DIST.
     */
    private static final float DISABLE_GOAL_TELEPORT = 2048f;
    /**
     * Compared against squared distance, so the threshold is 20 * 20 = 400.
     */
    private static final float CUSTOM_TELEPORT_DIST = 20f;
    /**
     * Ticks a target may stay out of sight before aiStep drops it.
     */
    private static final int POST_LOS_ATTACK_TICKS = 200;

    /**
     * Grace counter shared with NecroAttackGoal. It is refilled to POST_LOS_ATTACK_TICKS whenever
     * the target is seen, counted down by aiStep while it is not, and zeroed when the target is
     * cleared or the goal stops.
     */
    int postLosAttackTicks = 0;

    /**
     * Ticks until the next idle potion attempt; set to 100 after a drink starts.
     */
    private int idlePotionCooldown = 0;
    /**
     * Held at 40 while there is a target or a cast, and counted down only while idle, so a
     * teleport to the owner waits at least 40 idle ticks after a fight.
     */
    private int teleportDelayTicks = 0;

    @Nullable private UUID ownerUUID;

    /**
     * Last timestamps already handled by retargetTick, so each hurt event is acted on once; they
     * start at -1 so the first real timestamp read counts as new.
     */
    private int cachedSelfHurtByTs = -1;
    private int cachedOwnerHurtTs = -1;
    private int cachedOwnerHurtByTs = -1;
    /**
     * Ticks retargetTick skips before it looks for targets again: 10 after a switch, 20 after
     * giving up on an unseen target.
     */
    private int retargetCooldown = 0;

    /**
     * Insertion order lets markOwnerHit evict the oldest mark first once the set grows past
     * MAX_OWNER_MARKS.
     */
    private final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();
    private static final int MAX_OWNER_MARKS = 64;

    /**
     * Enemies this necromancer has had in sight as its target; findBestVisibleEnemy picks fallback
     * targets from them.
     */
    private final HashSet<UUID> seenEnemies = new HashSet<>();

    /**
     * Always 1, 2 or 3, because both the setter and the NBT read clamp it.
     */
    private int necromancerLevel = 1;
    /**
     * True only while cancelCast runs, so castComplete can tell a cancelled cast from a finished
     * one.
     */
    private boolean cancellingCast;
    /**
     * Once set, doSpellAction never picks raise dead again; it is saved so the rule survives
     * reloads.
     */
    private boolean raiseDeadUsed = false;

    private static final double HP_L1 = 20.0;
    private static final double HP_L2 = 40.0;
    private static final double HP_L3 = 60.0;

    /**
     * Kept so aiStep can tick its cooldowns and the save methods can store them; null until
     * registerGoals has run.
     */
    private NecroAttackGoal spellAttackGoal;
    /**
     * Makes onUnSummon run its cleanup at most once.
     */
    private boolean unsummonHandled = false;

    @Override
    public void cancelCast() {
        cancellingCast = true;
        try {
            super.cancelCast();
        } finally {
            cancellingCast = false;
        }
    }

    @Override
    public void castComplete() {
        MagicData magicData = this.getMagicData();
        SpellData castingSpell = magicData.getCastingSpell();
        if (!this.level().isClientSide) {
            if (!cancellingCast && castingSpell != null) {
                if (magicData.getCastDurationRemaining() <= 0) {
                    if (castingSpell.getSpell() == SpellRegistry.RAISE_DEAD_SPELL.get()) {
                        raiseDeadUsed = true;
                    }
                }
            }
        }
        super.castComplete();
    }

    public int getNecromancerLevel() {
        return necromancerLevel;
    }

    /**
     * Clamps the level, then resets max health and heals to it; for example 5 becomes 3 with 60
     * health, and 0 becomes 1 with 20.
     */
    public void setNecromancerLevel(int newLevel) {
        necromancerLevel = Mth.clamp(newLevel, 1, 3);
        updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Maps the level to a base max health of 20, 40 or 60; because the level is clamped, the final
     * branch covers 3. This does nothing if the entity has no max-health attribute.
     */
    private void updateStatsForLevel() {
        AttributeInstance attr = this.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null)
            return;
        double hp = (necromancerLevel == 1) ? HP_L1 : (necromancerLevel == 2) ? HP_L2 : HP_L3;
        attr.setBaseValue(hp);
    }

    /**
     * These getters turn the necromancer level into a spell level for doSpellAction; fang strike,
     * missile, icicle and root use 1, 5 and 10.
     */
    int getFangStrikeLevel() {
        return (necromancerLevel == 1) ? 1 : (necromancerLevel == 2) ? 5 : 10;
    }

    int getMagicMissileLevel() {
        return (necromancerLevel == 1) ? 1 : (necromancerLevel == 2) ? 5 : 10;
    }

    int getIcicleLevel() {
        return (necromancerLevel == 1) ? 1 : (necromancerLevel == 2) ? 5 : 10;
    }

    /**
     * Blight and fang ward grow more slowly, with 1, 4 and 8.
     */
    int getBlightLevel() {
        return (necromancerLevel == 1) ? 1 : (necromancerLevel == 2) ? 4 : 8;
    }

    int getRootLevel() {
        return (necromancerLevel == 1) ? 1 : (necromancerLevel == 2) ? 5 : 10;
    }

    int getFangWardLevel() {
        return (necromancerLevel == 1) ? 1 : (necromancerLevel == 2) ? 4 : 8;
    }

    /**
     * Raise dead uses 1, 3 and 6, and can be cast only once per necromancer.
     */
    int getRaiseDeadLevel() {
        return (necromancerLevel == 1) ? 1 : (necromancerLevel == 2) ? 3 : 6;
    }

    /**
     * Gives no experience and is kept from natural despawning. Its ground navigation may open and
     * pass doors, and a step height of 1.1 lets it walk up full blocks. The crown it wears never
     * drops, and any failure while equipping it is swallowed. It starts at level-1 health.
     */
    public SummonedNecromancerEntity(EntityType<? extends NecromancerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();

        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanPassDoors(true);
        }

        try {
            this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.TARNISHED_CROWN.get()));
            this.setDropChance(EquipmentSlot.HEAD, 0f);
        } catch (Throwable t) {
            // ignore
        }

        AttributeInstance step = this.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null)
            step.setBaseValue(1.1f);

        updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    @Override
    public Component getDisplayName() {
        // A fixed literal, so any custom name does not change the display name.
        return Component.literal("Summoned Necromancer");
    }

    /**
     * Always stores the UUID, but registers with SummonManager only on the server and only for a
     * non-null owner; passing null clears the UUID without unregistering.
     */
    public void setOwner(@Nullable LivingEntity owner) {
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        if (owner != null) {
            if (!this.level().isClientSide) {
                SummonManager.setOwner(this, owner);
            }
        }
    }

    /**
     * Sets only the local UUID used by getOwner's fallback; SummonManager is not told.
     */
    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
    }

    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    @Nullable
    public LivingEntity getOwner() {
        if (!this.level().isClientSide) {
            Entity bridged = SummonManager.getOwner(this);
            if (bridged instanceof LivingEntity living)
                return living;
        }

        try {
            UUID id = this.getOwnerUUID();
            if (id == null)
                return null;
            Level lvl = this.level();
            if (lvl instanceof ServerLevel serverLvl) {
                Entity e = serverLvl.getEntity(id);
                if (e instanceof LivingEntity le)
                    return le;
            }
            return this.level().getPlayerByUUID(id);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public LivingEntity getSummoner() {
        return getOwner();
    }

    /**
     * Runs only on the server, only for a live entity, and only once; it drops the target, stops
     * moving and unregisters from SummonManager before discarding itself.
     */
    public void onUnSummon() {
        if (this.level().isClientSide)
            return;
        if (this.isRemoved())
            return;
        if (this.unsummonHandled)
            return;
        this.unsummonHandled = true;
        this.setTarget(null);
        this.setAggressive(false);
        if (this.getNavigation() != null)
            this.getNavigation().stop();
        SummonManager.removeSummon(this);
        SummonManager.stopTrackingExpiration(this);
        this.discard();
    }

    @Override
    public void die(DamageSource pDamageSource) {
        IMagicSummon.super.onDeathHelper();
        super.die(pDamageSource);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        IMagicSummon.super.onRemovedHelper(this);
    }

    /**
     * False when either entity has no team, so two entities without teams are not counted as
     * teammates.
     */
    private boolean sameTeam(Entity a, Entity b) {
        if (a == null || b == null)
            return false;
        PlayerTeam ta = a.getTeam();
        PlayerTeam tb = b.getTeam();
        return ta != null && ta.equals(tb);
    }

    /**
     * True only when both are summons whose summoners share a UUID.
     */
    private boolean hasSameOwner(Entity a, Entity b) {
        if (!(a instanceof IMagicSummon sa) || !(b instanceof IMagicSummon sb))
            return false;
        Entity oa = sa.getSummoner();
        Entity ob = sb.getSummoner();
        return oa != null && ob != null && oa.getUUID().equals(ob.getUUID());
    }

    /**
     * Decides friendliness from the owner's point of view. With no owner only this entity is
     * friendly. Otherwise the owner, teammates, entities allied with the owner either way, a mount
     * or rider of the owner, the owner's tamed animals and horses, and the owner's summons all
     * count. For example, a wolf tamed by the owner is friendly, while another player's summon is
     * friendly only through team or alliance.
     */
    private boolean isFriendly(Entity other) {
        if (!(other instanceof LivingEntity le))
            return false;
        LivingEntity owner = getSummoner();
        if (owner == null)
            return le == this;
        if (le == this || le == owner)
            return true;
        if (le.getUUID().equals(owner.getUUID()))
            return true;
        if (sameTeam(this, le))
            return true;
        if (hasSameOwner(this, le))
            return true;
        if (le.isAlliedTo(owner) || owner.isAlliedTo(le))
            return true;
        if (le.hasPassenger(owner) || owner.hasPassenger(le))
            return true;
        if (le instanceof TamableAnimal ta) {
            UUID tameOwner = ta.getOwnerUUID();
            if (tameOwner != null && tameOwner.equals(owner.getUUID()))
                return true;
        }
        if (le instanceof AbstractHorse hs) {
            UUID horseOwner = hs.getOwnerUUID();
            if (horseOwner != null && horseOwner.equals(owner.getUUID()))
                return true;
        }
        if (le instanceof IMagicSummon s) {
            Entity so = s.getSummoner();
            if (so != null && so.getUUID().equals(owner.getUUID()))
                return true;
        }
        return false;
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        return super.isAlliedTo(entity) || isFriendly(entity);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return !isFriendly(target) && super.canAttack(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (IMagicSummon.super.shouldIgnoreDamage(source))
            return false;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity le) {
            if (isFriendly(le))
                return false;
        }
        return super.hurt(source, amount);
    }

    /**
     * Checks whether a friendly entity stands on the straight line from this entity's eyes to the
     * target's eyes. Only living friendlies inside the path's box, widened by 1, are tested, each
     * with its own box widened by 0.35. One counts only if the line hits it nearer than the
     * target. For example, an ally 5 blocks along a 12-block line gives 25 < 144, so the line
     * counts as blocked.
     */
    private boolean isFriendlyBetweenMeAnd(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive())
            return false;
        if (this.level().isClientSide)
            return false;
        Vec3 from = this.getEyePosition();
        Vec3 to = target.getEyePosition();
        Vec3 view = to.subtract(from);
        // Eyes at almost the same point give no line to test, so this counts as unblocked.
        if (view.length() < 1.0E-4)
            return false;
        AABB area = this.getBoundingBox().expandTowards(view).inflate(1d);
        List<LivingEntity> hits = this.level().getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && e != this && e != target && isFriendly(e));
        for (LivingEntity e : hits) {
            AABB hb = e.getBoundingBox().inflate(0.35);
            Optional<Vec3> clip = hb.clip(from, to);
            if (clip.isPresent()) {
                double dBlock = from.distanceToSqr(clip.get());
                double dTarget = from.distanceToSqr(to);
                if (dBlock < dTarget)
                    return true;
            }
        }
        return false;
    }

    private boolean hasLOS(LivingEntity target) {
        return target != null && this.getSensing().hasLineOfSight(target);
    }

    /**
     * A new target must be alive, still in the world, not friendly, in this level, within 40
     * blocks (1600 squared), and in sight.
     */
    private boolean canAcquireAsNewTarget(LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved())
            return false;
        if (isFriendly(target))
            return false;
        if (target.level() != this.level())
            return false;
        if (this.distanceToSqr(target) > 1600)
            return false;
        return hasLOS(target);
    }

    /**
     * Re-adding a UUID that is already marked leaves its position unchanged, so the 65th distinct
     * mark evicts the earliest one.
     */
    private void markOwnerHit(LivingEntity target) {
        if (target == null || !target.isAlive())
            return;
        if (isFriendly(target))
            return;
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
     * Drops marks that cannot be resolved on the server, for example unloaded, dead or now
     * friendly entities, and marks farther than 60 blocks (3600 squared).
     */
    private void pruneOwnerMarks() {
        if (!(this.level() instanceof ServerLevel server))
            return;
        Iterator<UUID> iterator = ownerMarkedEnemies.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Entity entity = server.getEntity(uuid);
            if (!(entity instanceof LivingEntity living) || !living.isAlive() || isFriendly(living)) {
                iterator.remove();
                continue;
            }
            if (distanceToSqr(living) > 3600d) {
                iterator.remove();
            }
        }
    }

    /**
     * Unlike the owner marks, these entries have no distance limit; findBestVisibleEnemy applies
     * the radius when it picks.
     */
    private void pruneSeenEnemies() {
        if (!(this.level() instanceof ServerLevel server))
            return;
        Iterator<UUID> iterator = seenEnemies.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Entity entity = server.getEntity(uuid);
            if (!(entity instanceof LivingEntity living) || !living.isAlive() || isFriendly(living)) {
                iterator.remove();
            }
        }
    }

    @Nullable
    private LivingEntity findBestVisibleEnemy(double radius) {
        if (!(this.level() instanceof ServerLevel server))
            return null;
        double maxSq = radius * radius;
        double best = Double.MAX_VALUE;
        LivingEntity bestTarget = null;
        for (UUID uuid : seenEnemies) {
            Entity entity = server.getEntity(uuid);
            if (!(entity instanceof LivingEntity living) || !living.isAlive() || isFriendly(living))
                continue;
            if (!hasLOS(living))
                continue;
            double dist = this.distanceToSqr(living);
            if (dist > maxSq)
                continue;
            if (dist < best) {
                best = dist;
                bestTarget = living;
            }
        }
        return bestTarget;
    }

    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        if (!(this.level() instanceof ServerLevel server))
            return null;
        double best = Double.MAX_VALUE;
        LivingEntity bestTarget = null;
        for (UUID uuid : ownerMarkedEnemies) {
            Entity entity = server.getEntity(uuid);
            if (!(entity instanceof LivingEntity living) || !living.isAlive() || isFriendly(living))
                continue;
            if (!canAcquireAsNewTarget(living))
                continue;
            double dist = this.distanceToSqr(living);
            if (dist < 1600 && dist < best) {
                best = dist;
                bestTarget = living;
            }
        }
        return bestTarget;
    }

    /**
     * The gate already demands sight, so the grace always starts full. The 10-tick cooldown stops
     * retargetTick from switching again at once.
     */
    private void forceNewTarget(LivingEntity target) {
        if (!canAcquireAsNewTarget(target))
            return;
        this.setTarget(target);
        this.setAggressive(true);
        this.retargetCooldown = 10;
        this.seenEnemies.add(target.getUUID());
        if (hasLOS(target)) {
            this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
        }
    }

    /**
     * Runs once per aiStep on the server. It first clears a current target that has become
     * invalid. If the cooldown is running it stops there; the cached timestamps are not touched,
     * so events that arrive meanwhile are still seen as new once the cooldown ends.
     */
    private void retargetTick() {
        if (this.level().isClientSide)
            return;
        LivingEntity current = this.getTarget();
        if (current != null) {
            boolean invalid = !current.isAlive() || isFriendly(current) || current.level() != this.level() || this.distanceToSqr(current) > 1600;
            if (invalid) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.postLosAttackTicks = 0;
                current = null;
            }
        }
        if (this.retargetCooldown > 0) {
            this.retargetCooldown--;
            return;
        }
        boolean currentHasLOS = hasLOS(current);
        LivingEntity newTarget = null;
        LivingEntity owner = this.getOwner();
        if (owner != null) {
            int ownerAttackTs = owner.getLastHurtMobTimestamp();
            // The cache is updated even if the victim is rejected, so each owner hit is considered
            // only once.
            if (ownerAttackTs != this.cachedOwnerHurtTs) {
                this.cachedOwnerHurtTs = ownerAttackTs;
                LivingEntity victim = owner.getLastHurtMob();
                if (SummonTargeting.isRecent(owner, ownerAttackTs) && canAcquireAsNewTarget(victim)) {
                    this.markOwnerHit(victim);
                    newTarget = victim;
                }
            }
            // Checked after the owner's victim, so when both are new in the same tick the owner's
            // attacker wins.
            int ownerHurtTs = owner.getLastHurtByMobTimestamp();
            if (ownerHurtTs != this.cachedOwnerHurtByTs) {
                this.cachedOwnerHurtByTs = ownerHurtTs;
                LivingEntity attacker = owner.getLastHurtByMob();
                if (SummonTargeting.isRecent(owner, ownerHurtTs) && canAcquireAsNewTarget(attacker)) {
                    this.markOwnerHit(attacker);
                    newTarget = attacker;
                }
            }
        }
        int selfTs = this.getLastHurtByMobTimestamp();
        LivingEntity selfAttacker = this.getLastHurtByMob();
        // Checked last, so this entity's own attacker overrides both owner events.
        if (selfTs != this.cachedSelfHurtByTs) {
            this.cachedSelfHurtByTs = selfTs;
            if (SummonTargeting.isRecent(this, selfTs) && canAcquireAsNewTarget(selfAttacker)) {
                newTarget = selfAttacker;
            }
        }
        // A new candidate replaces the current target only if there is none, the current one is
        // out of sight, or the candidate hurt this entity. For example, while fighting a visible
        // zombie, the owner striking a skeleton only marks the skeleton, but a spider that hurts
        // the necromancer is targeted at once.
        if (newTarget != null && newTarget != current) {
            if (current == null || !currentHasLOS || newTarget == selfAttacker) {
                forceNewTarget(newTarget);
                return;
            }
        }
        if (current != null && currentHasLOS)
            return;
        // With no visible target, owner marks are tried before seen enemies within 24 blocks.
        LivingEntity marked = findMarkedEnemyNearby();
        if (marked != null) {
            forceNewTarget(marked);
            return;
        }
        LivingEntity visible = findBestVisibleEnemy(24d);
        if (visible != null) {
            forceNewTarget(visible);
            return;
        }
        // An unseen target is kept while the grace lasts and dropped once it reaches zero.
        if (current != null) {
            if (this.postLosAttackTicks <= 0) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
            }
        }
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        // The goal gets speed 1.25 and an attack interval of 35 to 80 ticks; it is kept in a field
        // for cooldown ticking and saving.
        this.spellAttackGoal = new NecroAttackGoal(this, 1.25d, 35, 80);
        this.goalSelector.addGoal(2, this.spellAttackGoal);
        this.goalSelector.addGoal(4, new GenericFollowOwnerGoal(this, this::getSummoner, FOLLOW_SPEED, FOLLOW_START_DIST, FOLLOW_STOP_DIST, false, DISABLE_GOAL_TELEPORT) {

            @Override
            public boolean canUse() {
                if (SummonedNecromancerEntity.this.getSummoner() == null)
                    return false;
                return super.canUse() && SummonedNecromancerEntity.this.getTarget() == null && !SummonedNecromancerEntity.this.isCasting();
            }

            @Override
            public boolean canContinueToUse() {
                if (SummonedNecromancerEntity.this.getSummoner() == null)
                    return false;
                return super.canContinueToUse() && SummonedNecromancerEntity.this.getTarget() == null && !SummonedNecromancerEntity.this.isCasting();
            }
        });
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0d));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new GenericOwnerHurtByTargetGoal(this, this::getSummoner) {

            @Override
            public boolean canUse() {
                LivingEntity owner = SummonedNecromancerEntity.this.getOwner();
                return owner != null && SummonTargeting.isRecent(owner, owner.getLastHurtByMobTimestamp()) && SummonedNecromancerEntity.this.canAcquireAsNewTarget(owner.getLastHurtByMob()) && super.canUse();
            }
        });
        this.targetSelector.addGoal(3, new GenericOwnerHurtTargetGoal(this, this::getSummoner) {

            @Override
            public boolean canUse() {
                LivingEntity owner = SummonedNecromancerEntity.this.getOwner();
                return owner != null && SummonTargeting.isRecent(owner, owner.getLastHurtMobTimestamp()) && SummonedNecromancerEntity.this.canAcquireAsNewTarget(owner.getLastHurtMob()) && super.canUse();
            }
        });
        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Sends the fade message only when the owner is a server player.
     */
    private void notifyOwnerDespawn() {
        if (this.getOwner() instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.literal("Summoned Necromancer faded from this world."));
        }
    }

    @Override
    public void aiStep() {
        if (!this.level().isClientSide) {
            LivingEntity t = this.getTarget();
            if (t != null && (t.level() != this.level() || this.distanceToSqr(t) > 1600)) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.postLosAttackTicks = 0;
            }
        }
        if (!this.level().isClientSide) {
            if (this.spellAttackGoal != null) {
                this.spellAttackGoal.tickCooldowns();
            }
        }
        if (!this.level().isClientSide) {
            LivingEntity followTarget = this.getOwner();
            // With no owner the delay is left as it is. When the delay reaches zero and the owner
            // is more than 20 blocks away, the entity teleports and the delay resets to 40, which
            // spaces out repeated attempts.
            if (followTarget != null) {
                if (this.getTarget() == null && !this.isCasting()) {
                    if (teleportDelayTicks > 0)
                        teleportDelayTicks--;
                } else {
                    teleportDelayTicks = 40;
                }
                if (teleportDelayTicks == 0) {
                    double sqDist = this.distanceToSqr(followTarget);
                    if (sqDist > (CUSTOM_TELEPORT_DIST * CUSTOM_TELEPORT_DIST)) {
                        teleportToOwner();
                        teleportDelayTicks = 40;
                    }
                }
            }
        }
        super.aiStep();
        // After the parent step, sight of the target refreshes the grace and records the enemy as
        // seen. Without sight the grace counts down, and at zero the target is dropped and
        // retargeting pauses for 20 ticks.
        LivingEntity currentTarget = this.getTarget();
        if (currentTarget != null && currentTarget.isAlive()) {
            if (hasLOS(currentTarget)) {
                this.seenEnemies.add(currentTarget.getUUID());
                this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            } else if (this.postLosAttackTicks > 0) {
                this.postLosAttackTicks--;
            } else {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.retargetCooldown = 20;
            }
        } else {
            this.postLosAttackTicks = 0;
        }
        // Memories are pruned before retargetTick so it picks only from live, non-friendly
        // entries.
        this.pruneOwnerMarks();
        this.pruneSeenEnemies();
        this.retargetTick();
        if (!this.level().isClientSide) {
            if (idlePotionCooldown > 0)
                idlePotionCooldown--;
            // When idle and below 99% health, each tick after the cooldown has a 70% chance to
            // start a potion; for example 15 of 20 health gives 0.75 and qualifies. A failed roll
            // is tried again on the next tick, and a started drink sets a 100-tick cooldown.
            if (this.getTarget() == null && !this.isCasting() && !this.isDrinkingPotion()) {
                float healthFraction = this.getHealth() / this.getMaxHealth();
                if (healthFraction < 0.99f) {
                    if (idlePotionCooldown <= 0) {
                        if (this.getRandom().nextFloat() < 0.70f) {
                            this.startDrinkingPotion();
                            idlePotionCooldown = 100;
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes up to 10 tries at a random spot within 3 blocks of the owner horizontally and 1
     * vertically, stopping navigation on the first success; if all fail, nothing happens and
     * aiStep retries after its delay.
     */
    private void teleportToOwner() {
        LivingEntity owner = this.getOwner();
        if (owner == null)
            return;
        for (int i = 0; i < 10; ++i) {
            int dx = this.random.nextInt(7) - 3;
            int dy = this.random.nextInt(3) - 1;
            int dz = this.random.nextInt(7) - 3;
            double tx = owner.getX() + dx;
            double ty = owner.getY() + dy;
            double tz = owner.getZ() + dz;
            if (this.randomTeleport(tx, ty, tz, false)) {
                this.getNavigation().stop();
                return;
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null)
            tag.putUUID("Owner", ownerUUID);
        tag.putInt("SelfTs", cachedSelfHurtByTs);
        tag.putInt("OwnAtkTs", cachedOwnerHurtTs);
        tag.putInt("OwnHurtTs", cachedOwnerHurtByTs);
        List<UUID> marks = new ArrayList<>(ownerMarkedEnemies);
        tag.putInt("OwnerMarkCount", marks.size());
        for (int i = 0; i < marks.size(); i++)
            tag.putUUID("OwnerMark_" + i, marks.get(i));
        List<UUID> seen = new ArrayList<>(seenEnemies);
        tag.putInt("SeenCount", seen.size());
        for (int i = 0; i < seen.size(); i++)
            tag.putUUID("Seen_" + i, seen.get(i));
        tag.putInt("NecroLevel", necromancerLevel);
        tag.putInt("PostLosAttackTicks", postLosAttackTicks);
        tag.putInt("IdlePotionCD", idlePotionCooldown);
        tag.putBoolean("RaiseDeadUsed", raiseDeadUsed);
        if (this.spellAttackGoal != null)
            this.spellAttackGoal.saveCooldowns(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        cachedSelfHurtByTs = tag.getInt("SelfTs");
        cachedOwnerHurtTs = tag.getInt("OwnAtkTs");
        cachedOwnerHurtByTs = tag.getInt("OwnHurtTs");
        ownerMarkedEnemies.clear();
        int markCount = tag.getInt("OwnerMarkCount");
        for (int i = 0; i < markCount; i++)
            ownerMarkedEnemies.add(tag.getUUID("OwnerMark_" + i));
        seenEnemies.clear();
        int seenCount = tag.getInt("SeenCount");
        for (int i = 0; i < seenCount; i++)
            seenEnemies.add(tag.getUUID("Seen_" + i));
        if (tag.contains("NecroLevel"))
            necromancerLevel = Mth.clamp(tag.getInt("NecroLevel"), 1, 3);
        postLosAttackTicks = tag.getInt("PostLosAttackTicks");
        idlePotionCooldown = tag.getInt("IdlePotionCD");
        raiseDeadUsed = tag.getBoolean("RaiseDeadUsed");
        updateStatsForLevel();
        if (this.spellAttackGoal != null)
            this.spellAttackGoal.loadCooldowns(tag);
    }

    /**
     * Picks spells with its own per-spell cooldowns. Those cooldowns are ticked from the entity's
     * aiStep, not from this goal's tick, so they keep running down while the goal is idle.
     */
    private static class NecroAttackGoal extends WizardAttackGoal {

        private final SummonedNecromancerEntity necro;

        private int fangStrikeCooldownTicks = 0;
        private int magicMissileCooldownTicks = 0;
        private int icicleCooldownTicks = 0;
        private int blightCooldownTicks = 0;
        private int rootCooldownTicks = 0;
        private int fangWardCooldownTicks = 0;

        /**
         * Cooldowns in ticks; raise dead has none because it is limited to one use instead.
         */
        private static final int FANG_STRIKE_COOLDOWN = 120;
        private static final int MAGIC_MISSILE_COOLDOWN = 40;
        private static final int ICICLE_COOLDOWN = 40;
        private static final int BLIGHT_COOLDOWN = 800;
        private static final int ROOT_COOLDOWN = 800;
        private static final int FANG_WARD_COOLDOWN = 160;

        private final float attackRadius = 20f;
        private final float attackRadiusSqr = attackRadius * attackRadius;

        public NecroAttackGoal(SummonedNecromancerEntity necro, double pSpeedModifier, int pAttackIntervalMin, int pAttackIntervalMax) {
            super(necro, pSpeedModifier, pAttackIntervalMin, pAttackIntervalMax);
            this.necro = necro;
            this.allowFleeing = false;
        }

        /**
         * Starts only against a live, non-friendly target in sight while no cast is running, and
         * refreshes the entity's grace when it does.
         */
        @Override
        public boolean canUse() {
            if (!super.canUse())
                return false;
            LivingEntity t = this.target;
            if (t == null || !t.isAlive())
                return false;
            if (necro.isFriendly(t))
                return false;
            if (necro.isCasting())
                return false;
            if (necro.getSensing().hasLineOfSight(t)) {
                necro.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
                return true;
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            if (necro.getTarget() != this.target)
                return false;
            LivingEntity t = this.target;
            if (t == null || !t.isAlive())
                return false;
            if (necro.isFriendly(t))
                return false;
            if (necro.isCasting())
                return true;
            if (necro.getSensing().hasLineOfSight(t)) {
                necro.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
                return true;
            }
            // Out of sight the goal runs on while the grace that aiStep counts down lasts.
            return necro.postLosAttackTicks > 0;
        }

        @Override
        public void stop() {
            super.stop();
            necro.postLosAttackTicks = 0;
            necro.setAggressive(false);
        }

        @Override
        public void tick() {
            super.tick();
        }

        /**
         * Each cooldown stops at zero.
         */
        private void tickCooldowns() {
            if (fangStrikeCooldownTicks > 0)
                fangStrikeCooldownTicks--;
            if (magicMissileCooldownTicks > 0)
                magicMissileCooldownTicks--;
            if (icicleCooldownTicks > 0)
                icicleCooldownTicks--;
            if (blightCooldownTicks > 0)
                blightCooldownTicks--;
            if (rootCooldownTicks > 0)
                rootCooldownTicks--;
            if (fangWardCooldownTicks > 0)
                fangWardCooldownTicks--;
        }

        private void saveCooldowns(CompoundTag tag) {
            tag.putInt("WH_fangStrikeCooldownTicks", fangStrikeCooldownTicks);
            tag.putInt("WH_magicMissileCooldownTicks", magicMissileCooldownTicks);
            tag.putInt("WH_icicleCooldownTicks", icicleCooldownTicks);
            tag.putInt("WH_blightCooldownTicks", blightCooldownTicks);
            tag.putInt("WH_rootCooldownTicks", rootCooldownTicks);
            tag.putInt("WH_fangWardCooldownTicks", fangWardCooldownTicks);
        }

        /**
         * Stored values are clamped to 0..12000, so negative or oversized values cannot stall a
         * spell.
         */
        private void loadCooldowns(CompoundTag tag) {
            fangStrikeCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_fangStrikeCooldownTicks")));
            magicMissileCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_magicMissileCooldownTicks")));
            icicleCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_icicleCooldownTicks")));
            blightCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_blightCooldownTicks")));
            rootCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_rootCooldownTicks")));
            fangWardCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_fangWardCooldownTicks")));
        }

        /**
         * The cooldowns are saved first so that a cast which is refused or fails to start can be
         * rolled back. The distance is floored at 1 block.
         */
        protected void doSpellAction() {
            int savedFang = fangStrikeCooldownTicks;
            int savedMagicMissile = magicMissileCooldownTicks;
            int savedIcicle = icicleCooldownTicks;
            int savedBlight = blightCooldownTicks;
            int savedRoot = rootCooldownTicks;
            int savedWard = fangWardCooldownTicks;
            LivingEntity targetEntity = this.target;
            if (targetEntity == null || !targetEntity.isAlive())
                return;
            if (spellCastingMob.isCasting() || spellCastingMob.isDrinkingPotion())
                return;
            double distance = Math.sqrt(Math.max(necro.distanceToSqr(targetEntity), 1d));
            RandomSource random = necro.getRandom();
            float healthFraction = necro.getHealth() / necro.getMaxHealth();
            // Below 60% health and more than 5 blocks away, 20% of calls drink a potion instead
            // and hold off briefly.
            if (healthFraction < 0.6f && distance > 5d) {
                if (random.nextFloat() < 0.20f) {
                    spellCastingMob.startDrinkingPotion();
                    fleeCooldown = 20;
                    spellAttackDelay = 20;
                    return;
                }
            }
            AbstractSpell spellToCast = null;
            int spellLevel = 1;
            boolean fangReady = fangStrikeCooldownTicks <= 0;
            boolean magicReady = magicMissileCooldownTicks <= 0;
            boolean icicleReady = icicleCooldownTicks <= 0;
            boolean blightReady = blightCooldownTicks <= 0;
            boolean rootReady = rootCooldownTicks <= 0;
            boolean wardReady = fangWardCooldownTicks <= 0;
            boolean raiseReady = !necro.raiseDeadUsed;
            // Fang ward takes priority under 4 blocks. Raise dead gets a 35% chance between 4 and
            // 18 blocks while still unused. At exactly 4 blocks neither applies, and the mid-range
            // choice below is used.
            if (wardReady && distance < 4d) {
                spellToCast = SpellRegistry.FANG_WARD_SPELL.get();
                spellLevel = necro.getFangWardLevel();
                fangWardCooldownTicks = FANG_WARD_COOLDOWN;
            }
            if (spellToCast == null && raiseReady && (distance > 4d && distance < 18d)) {
                if (random.nextFloat() < 0.35f) {
                    spellToCast = SpellRegistry.RAISE_DEAD_SPELL.get();
                    spellLevel = necro.getRaiseDeadLevel();
                }
            }
            if (spellToCast == null) {
                // Beyond 12 blocks, icicle has a 50% chance if ready; otherwise blight if the line
                // is clear, else missile.
                if (distance > 12d) {
                    if (random.nextFloat() < 0.50f && icicleReady) {
                        spellToCast = SpellRegistry.ICICLE_SPELL.get();
                        spellLevel = necro.getIcicleLevel();
                        icicleCooldownTicks = ICICLE_COOLDOWN;
                    } else if (blightReady && !necro.isFriendlyBetweenMeAnd(targetEntity)) {
                        spellToCast = SpellRegistry.BLIGHT_SPELL.get();
                        spellLevel = necro.getBlightLevel();
                        blightCooldownTicks = BLIGHT_COOLDOWN;
                    } else if (magicReady) {
                        spellToCast = SpellRegistry.MAGIC_MISSILE_SPELL.get();
                        spellLevel = necro.getMagicMissileLevel();
                        magicMissileCooldownTicks = MAGIC_MISSILE_COOLDOWN;
                    }
                } else {
                    // Under 4 blocks, root is cast if ready with no friendly in the way; otherwise
                    // missile.
                    if (distance < 4d) {
                        if (rootReady && !necro.isFriendlyBetweenMeAnd(targetEntity)) {
                            spellToCast = SpellRegistry.ROOT_SPELL.get();
                            spellLevel = necro.getRootLevel();
                            rootCooldownTicks = ROOT_COOLDOWN;
                        } else if (magicReady) {
                            spellToCast = SpellRegistry.MAGIC_MISSILE_SPELL.get();
                            spellLevel = necro.getMagicMissileLevel();
                            magicMissileCooldownTicks = MAGIC_MISSILE_COOLDOWN;
                        }
                    } else {
                        // Between 4 and 12 blocks a single roll picks missile below 0.40, icicle
                        // below 0.70, blight below 0.90 and otherwise fang strike. A branch whose
                        // spell is not ready falls through to the next. For example, at 0.55 with
                        // icicle cooling down, blight is chosen if it is ready and the line is
                        // clear.
                        float r = random.nextFloat();
                        if (r < 0.40f && magicReady) {
                            spellToCast = SpellRegistry.MAGIC_MISSILE_SPELL.get();
                            spellLevel = necro.getMagicMissileLevel();
                            magicMissileCooldownTicks = MAGIC_MISSILE_COOLDOWN;
                        } else if (r < 0.70f && icicleReady) {
                            spellToCast = SpellRegistry.ICICLE_SPELL.get();
                            spellLevel = necro.getIcicleLevel();
                            icicleCooldownTicks = ICICLE_COOLDOWN;
                        } else if (r < 0.90f && blightReady && !necro.isFriendlyBetweenMeAnd(targetEntity)) {
                            spellToCast = SpellRegistry.BLIGHT_SPELL.get();
                            spellLevel = necro.getBlightLevel();
                            blightCooldownTicks = BLIGHT_COOLDOWN;
                        } else if (fangReady) {
                            spellToCast = SpellRegistry.FANG_STRIKE_SPELL.get();
                            spellLevel = necro.getFangStrikeLevel();
                            fangStrikeCooldownTicks = FANG_STRIKE_COOLDOWN;
                        }
                    }
                }
            }
            // Nothing is ready, so the goal tries again after a short delay.
            if (spellToCast == null) {
                spellAttackDelay = 10;
                return;
            }
            // A spell the library says to stop gets its cooldown refunded and a 5-tick retry.
            if (spellToCast.shouldAIStopCasting(spellLevel, necro, targetEntity)) {
                fangStrikeCooldownTicks = savedFang;
                magicMissileCooldownTicks = savedMagicMissile;
                icicleCooldownTicks = savedIcicle;
                blightCooldownTicks = savedBlight;
                rootCooldownTicks = savedRoot;
                fangWardCooldownTicks = savedWard;
                spellAttackDelay = 5;
                return;
            }
            necro.initiateCastSpell(spellToCast, spellLevel);
            // The cast did not start, so the cooldown is refunded the same way.
            if (!necro.isCasting()) {
                fangStrikeCooldownTicks = savedFang;
                magicMissileCooldownTicks = savedMagicMissile;
                icicleCooldownTicks = savedIcicle;
                blightCooldownTicks = savedBlight;
                rootCooldownTicks = savedRoot;
                fangWardCooldownTicks = savedWard;
                spellAttackDelay = 5;
                return;
            }
            // Holds the flee behaviour until the cast time plus 7 ticks has passed.
            fleeCooldown = 7 + spellToCast.getCastTime(spellLevel);
        }
    }
}
