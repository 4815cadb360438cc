/*
 * Runs a summoned cultist that fights for the entity that summoned it, picks its enemies from
 * fights involving itself and its owner, and attacks with spells, potions and delayed sword
 * swings. Strength and spell levels scale with a level from 1 to 3. Each server tick, aiStep first
 * drops targets that are too far away, ticks the attack goal's cooldowns and may teleport the idle
 * cultist to its owner. It then lets the goals run, updates line-of-sight bookkeeping and calls
 * retargetTick. The entity and its nested CultistAttackGoal share postLosAttackTicks, a grace
 * counter that keeps a hidden target for a while. Owner, enemy memory, level and cooldowns are
 * written to and read back from NBT.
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
import io.redspace.ironsspellbooks.entity.mobs.wizards.cultist.CultistEntity;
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
import net.minecraft.sounds.SoundEvents;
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
 * Implements IMagicSummon so its death, removal and damage-ignore helpers take part. The owner is
 * tracked through SummonManager on the server and also as a stored UUID, which getOwner uses as a
 * fallback.
 */
public class SummonedCultistEntity extends CultistEntity implements IMagicSummon {
    private static final double FOLLOW_SPEED = 1.3;
    /**
     * Distances handed to the follow-owner goal: it starts following beyond 10 blocks and stops
     * within 3.
     */
    private static final float FOLLOW_START_DIST = 10.0f;
    private static final float FOLLOW_STOP_DIST = 3.0f;
    /**
     * Passed to the follow goal as its last argument. The teleport that aiStep does itself uses a
     * squared distance of 400.0, which is 20 blocks.
     */
    private static final float DISABLE_GOAL_TELEPORT = 2048.0f;
    private static final float CUSTOM_TELEPORT_DIST = 20.0f;
    /**
     * Grace window for a target out of sight: 200 ticks, about ten seconds at 20 ticks per second.
     */
    private static final int POST_LOS_ATTACK_TICKS = 200;
    /**
     * Package-private so CultistAttackGoal can write it. It is refilled whenever the target is
     * seen and counted down in aiStep while the target is hidden; at zero the hidden target is
     * dropped.
     */
    int postLosAttackTicks = 0;
    /**
     * Ticks left before the idle potion check in aiStep may start another drink.
     */
    private int idlePotionCooldown = 0;
    /**
     * Held at 40 while the cultist has a target or is casting, and counted down only while it is
     * idle, so it can only teleport after 40 idle ticks.
     */
    private int teleportDelayTicks = 0;
    /**
     * Last timestamps already handled for the cultist's own attacker, the owner's victim and the
     * owner's attacker. Starting at -1 makes the first real timestamp count as new, and comparing
     * against these keeps the same hit from being looked at again on later ticks.
     */
    private int cachedSelfHurtByTs = -1;
    private int cachedOwnerHurtTs = -1;
    private int cachedOwnerHurtByTs = -1;
    /**
     * While above zero, retargetTick only clears invalid targets and does not choose new ones.
     */
    private int retargetCooldown = 0;
    /**
     * Enemies the owner hit or was hit by. A LinkedHashSet keeps insertion order, so markOwnerHit
     * can evict the oldest entry once there are more than 64.
     */
    private final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();
    private static final int MAX_OWNER_MARKS = 64;
    /**
     * Enemies this cultist has had in sight as a target; findBestVisibleEnemy picks from these
     * again when the current target is lost.
     */
    private final HashSet<UUID> seenEnemies = new HashSet<>();
    @Nullable
    private UUID ownerUUID;
    /**
     * Always kept in 1..3 by setCultistLevel and readAdditionalSaveData.
     */
    private int cultistLevel = 1;
    /**
     * Base ATTACK_DAMAGE for levels 1, 2 and 3, applied by updateStatsForLevel.
     */
    private static final double MELEE_DAMAGE_L1 = -1.0;
    private static final double MELEE_DAMAGE_L2 = 1.0;
    private static final double MELEE_DAMAGE_L3 = 3.0;
    /**
     * Base MAX_HEALTH for levels 1, 2 and 3.
     */
    private static final double HP_L1 = 20.0;
    private static final double HP_L2 = 40.0;
    private static final double HP_L3 = 60.0;
    /**
     * Entity event id that the server broadcasts in triggerMeleeAnimation and handleEntityEvent
     * turns into a random sword animation.
     */
    private static final byte MELEE_ANIM_EVENT = 65;
    /**
     * One of these four animation names is picked at random for each melee event.
     */
    private static final String ANIM_UPWARD = "simple_sword_upward_swipe";
    private static final String ANIM_LUNGE = "simple_sword_lunge_stab";
    private static final String ANIM_STAB_ALT = "simple_sword_stab_alternate";
    private static final String ANIM_CROSS = "simple_sword_horizontal_cross_swipe";
    /**
     * Kept so aiStep can tick its cooldowns and the save methods can store them; null until
     * registerGoals has run.
     */
    private CultistAttackGoal spellAttackGoal;
    /**
     * Makes onUnSummon run its cleanup at most once.
     */
    private boolean unsummonHandled = false;

    public int getCultistLevel() {
        return this.cultistLevel;
    }

    /**
     * Clamps the input, so 5 becomes 3 and 0 becomes 1, then applies the stats and refills health
     * to the new maximum. For example, moving from level 1 to level 2 leaves the cultist at 40 of
     * 40 health.
     */
    public void setCultistLevel(int newLevel) {
        this.cultistLevel = Mth.clamp(newLevel, 1, 3);
        this.updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Writes only the base values of the two attributes. Any level other than 1 or 2 gets the
     * level-3 numbers, and a missing attribute instance is skipped.
     */
    private void updateStatsForLevel() {
        AttributeInstance attackDamageI = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamageI != null) {
            double dmg = this.cultistLevel == 1 ? MELEE_DAMAGE_L1 : (this.cultistLevel == 2 ? MELEE_DAMAGE_L2 : MELEE_DAMAGE_L3);
            attackDamageI.setBaseValue(dmg);
        }
        AttributeInstance hpI = this.getAttribute(Attributes.MAX_HEALTH);
        if (hpI != null) {
            double hp = this.cultistLevel == 1 ? HP_L1 : (this.cultistLevel == 2 ? HP_L2 : HP_L3);
            hpI.setBaseValue(hp);
        }
    }

    /**
     * Spell levels used for casting. Cultist levels 1, 2 and 3 map to 1, 4 and 7 for needles,
     * wither skull, siphon and devour, and to 1, 2 and 3 for blood slash and blood step.
     */
    int getBloodNeedlesLevel() {
        return this.cultistLevel == 1 ? 1 : (this.cultistLevel == 2 ? 4 : 7);
    }

    int getBloodSlashLevel() {
        return this.cultistLevel == 1 ? 1 : (this.cultistLevel == 2 ? 2 : 3);
    }

    int getWitherSkullLevel() {
        return this.cultistLevel == 1 ? 1 : (this.cultistLevel == 2 ? 4 : 7);
    }

    int getSiphonLevel() {
        return this.cultistLevel == 1 ? 1 : (this.cultistLevel == 2 ? 4 : 7);
    }

    int getDevourLevel() {
        return this.cultistLevel == 1 ? 1 : (this.cultistLevel == 2 ? 4 : 7);
    }

    int getBloodStepLevel() {
        return this.cultistLevel == 1 ? 1 : (this.cultistLevel == 2 ? 2 : 3);
    }

    /**
     * Builds a cultist that gives no experience and is marked persistent so it does not despawn.
     * It starts at level 1, which means 20 health and a base attack damage of -1.0.
     */
    public SummonedCultistEntity(EntityType<? extends CultistEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        // Lets ground pathing route through doors; OpenDoorGoal in registerGoals relies on this to
        // open them.
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanPassDoors(true);
        }
        // Equipment setup is wrapped so that a failure while looking up the registry items leaves
        // the cultist unequipped instead of aborting construction. Drop chances of 0 mean the gear
        // never drops.
        try {
            this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.CULTIST_HELMET.get()));
            this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.CULTIST_CHESTPLATE.get()));
            this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ItemRegistry.MISERY.get()));
            this.setDropChance(EquipmentSlot.HEAD, 0.0f);
            this.setDropChance(EquipmentSlot.CHEST, 0.0f);
            this.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        } catch (Throwable ignored) {}
        // A step height of 1.1 lets it walk up full blocks without jumping.
        AttributeInstance stepH = this.getAttribute(Attributes.STEP_HEIGHT);
        if (stepH != null) {
            stepH.setBaseValue(1.1f);
        }
        this.updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    public Component getDisplayName() {
        return Component.literal("Summoned Cultist");
    }

    /**
     * Always updates the stored UUID. It registers with SummonManager only on the server and only
     * for a non-null owner, so passing null clears the UUID but leaves any SummonManager link as
     * it was.
     */
    public void setOwner(@Nullable LivingEntity owner) {
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        if (owner != null && !this.level().isClientSide) {
            SummonManager.setOwner(this, owner);
        }
    }

    /**
     * Sets only the stored UUID, without registering with SummonManager.
     */
    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    /**
     * Resolves the owner in order: SummonManager on the server, then any loaded living entity with
     * the stored UUID, then a player with that UUID. On the client only the player lookup can
     * succeed. A missing UUID or any exception gives null.
     */
    @Nullable
    public LivingEntity getOwner() {
        if (!this.level().isClientSide && SummonManager.getOwner(this) instanceof LivingEntity owner) {
            return owner;
        }
        try {
            if (this.ownerUUID == null) {
                return null;
            }
            if (this.level() instanceof ServerLevel serverLevel) {
                if (serverLevel.getEntity(this.ownerUUID) instanceof LivingEntity owner) {
                    return owner;
                }
            }
            return this.level().getPlayerByUUID(this.ownerUUID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The owner source used by the goals and by every friend-or-foe check.
     */
    @Nullable
    public LivingEntity getSummoner() {
        return this.getOwner();
    }

    /**
     * Does nothing on the client, on an entity already removed, or on a repeat call. Otherwise it
     * drops its target and path before leaving SummonManager and its expiration tracking, and only
     * then discards itself.
     */
    public void onUnSummon() {
        if (this.level().isClientSide) {
            return;
        }
        if (this.isRemoved()) {
            return;
        }
        if (this.unsummonHandled) {
            return;
        }
        this.unsummonHandled = true;
        this.setTarget(null);
        this.setAggressive(false);
        if (this.getNavigation() != null) {
            this.getNavigation().stop();
        }
        SummonManager.removeSummon(this);
        SummonManager.stopTrackingExpiration(this);
        this.discard();
    }

    /**
     * Runs the summon death helper before the vanilla death handling.
     */
    public void die(DamageSource damageSource) {
        IMagicSummon.super.onDeathHelper();
        super.die(damageSource);
    }

    /**
     * Runs the summon removal helper after vanilla removal, so it runs for every removal reason.
     */
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        IMagicSummon.super.onRemovedHelper(this);
    }

    /**
     * Returns true only when both entities belong to the same scoreboard team; two entities that
     * both have no team are not counted as teammates.
     */
    private boolean sameTeam(Entity a, Entity b) {
        if (a == null || b == null) {
            return false;
        }
        PlayerTeam ta = a.getTeam();
        PlayerTeam tb = b.getTeam();
        return ta != null && ta.equals(tb);
    }

    /**
     * Returns true only when both entities are summons with known summoners that share a UUID.
     */
    private boolean hasSameOwner(Entity a, Entity b) {
        if (a instanceof IMagicSummon sa && b instanceof IMagicSummon sb) {
            Entity oa = sa.getSummoner();
            Entity ob = sb.getSummoner();
            return oa != null && ob != null && oa.getUUID().equals(ob.getUUID());
        }
        return false;
    }

    /**
     * Friend test used for targeting, damage and spell blocking. Non-living entities are never
     * friendly. Without an owner only the cultist itself counts, so an ownerless cultist treats
     * every other creature as a foe. With an owner, friends are: the owner; teammates; summons of
     * the same owner; anything allied with the owner either way; a mount carrying the owner or a
     * passenger of the owner; and wolves, cats or horses the owner has tamed.
     */
    private boolean isFriendly(Entity other) {
        if (!(other instanceof LivingEntity)) {
            return false;
        }
        LivingEntity owner = this.getSummoner();
        if (owner == null) {
            return other == this;
        }
        if (other == this || other == owner) {
            return true;
        }
        if (other.getUUID().equals(owner.getUUID())) {
            return true;
        }
        if (this.sameTeam(this, other)) {
            return true;
        }
        if (this.hasSameOwner(this, other)) {
            return true;
        }
        if (other.isAlliedTo(owner) || owner.isAlliedTo(other)) {
            return true;
        }
        if (other.hasPassenger(owner)) {
            return true;
        }
        if (owner.hasPassenger(other)) {
            return true;
        }
        if (other instanceof TamableAnimal t) {
            UUID tOwnerUUID = t.getOwnerUUID();
            if (tOwnerUUID != null && tOwnerUUID.equals(owner.getUUID())) {
                return true;
            }
        }
        if (other instanceof AbstractHorse h) {
            UUID hOwnerUUID = h.getOwnerUUID();
            if (hOwnerUUID != null && hOwnerUUID.equals(owner.getUUID())) {
                return true;
            }
        }
        if (other instanceof IMagicSummon o) {
            Entity otherSummoner = o.getSummoner();
            return otherSummoner != null && otherSummoner.getUUID().equals(owner.getUUID());
        }
        return false;
    }

    /**
     * Widens vanilla alliance with isFriendly, so other alliance checks also spare the owner's
     * side.
     */
    public boolean isAlliedTo(Entity entity) {
        return super.isAlliedTo(entity) || this.isFriendly(entity);
    }

    /**
     * The friendly check comes first, so super.canAttack never sees friends.
     */
    public boolean canAttack(LivingEntity target) {
        return !this.isFriendly(target) && super.canAttack(target);
    }

    /**
     * Damage that IMagicSummon says to ignore, and any damage whose attacker is a friendly living
     * entity, is refused with false. Sources without a living attacker, such as a fall, go to
     * vanilla handling.
     */
    public boolean hurt(DamageSource damageSource, float amount) {
        if (IMagicSummon.super.shouldIgnoreDamage(damageSource)) {
            return false;
        }
        if (damageSource.getEntity() instanceof LivingEntity livingAttacker) {
            if (this.isFriendly(livingAttacker)) {
                return false;
            }
        }
        return super.hurt(damageSource, amount);
    }

    /**
     * Checks whether a friendly entity stands on the eye-to-eye line to the target. Candidates are
     * searched in the cultist's box stretched along the line and grown by one block. Each
     * candidate's box, grown by 0.35, is clipped against the line, and a hit counts only if it
     * lies nearer than the target. It always answers false on the client, for a missing or dead
     * target, or when the eyes are less than 1.0E-4 apart.
     */
    private boolean isFriendlyBetweenMeAnd(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (this.level().isClientSide) {
            return false;
        }
        Vec3 from = this.getEyePosition();
        Vec3 to = target.getEyePosition();
        Vec3 dir = to.subtract(from);
        if (dir.length() < 1.0E-4) {
            return false;
        }
        // The search box covers the whole path, not only the area around the cultist, so blockers
        // near the target are found as well.
        AABB path = this.getBoundingBox().expandTowards(dir).inflate(1.0);
        List<LivingEntity> potentialBlockers = this.level().getEntitiesOfClass(LivingEntity.class, path, candidate -> candidate.isAlive() && (candidate != this && candidate != target && this.isFriendly(candidate)));
        for (LivingEntity blocker : potentialBlockers) {
            AABB box = blocker.getBoundingBox().inflate(0.35);
            Optional<Vec3> hit = box.clip(from, to);
            if (!hit.isPresent()) continue;
            double dHit = from.distanceToSqr(hit.get());
            double dTarget = from.distanceToSqr(to);
            // A blocker whose clip point is not strictly nearer than the target's eyes, for
            // example one standing behind the target, does not count.
            if (!(dHit < dTarget)) continue;
            return true;
        }
        return false;
    }

    /**
     * Null-safe wrapper over the vanilla sensing cache.
     */
    private boolean hasLOS(LivingEntity target) {
        return target != null && this.getSensing().hasLineOfSight(target);
    }

    /**
     * A new target must be alive, loaded, not friendly, in the same level, within 40 blocks (1600
     * squared) and in sight.
     */
    private boolean canAcquireAsNewTarget(LivingEntity e) {
        return e != null && e.isAlive() && !e.isRemoved() && !this.isFriendly(e) && (e.level() == this.level() && this.distanceToSqr(e) <= 1600.0) && this.hasLOS(e);
    }

    /**
     * Ignores null, dead and friendly entities. Adding a UUID that is already present keeps its
     * old place in the LinkedHashSet, so marking an enemy again does not make it the newest mark.
     */
    private void markOwnerHit(LivingEntity enemy) {
        if (enemy == null || !enemy.isAlive() || this.isFriendly(enemy)) {
            return;
        }
        this.ownerMarkedEnemies.add(enemy.getUUID());
        // Drop the oldest marks once the cap is exceeded.
        while (this.ownerMarkedEnemies.size() > MAX_OWNER_MARKS) {
            // The first element of the iterator is the oldest mark, so removing it trims the set
            // in insertion order.
            Iterator<UUID> it = this.ownerMarkedEnemies.iterator();
            if (!it.hasNext()) continue;
            it.next();
            it.remove();
        }
    }

    /**
     * Server only. A mark is removed when its UUID no longer resolves to an entity, or the entity
     * is dead, friendly or more than 60 blocks away (3600 squared).
     */
    private void pruneOwnerMarks() {
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        Iterator<UUID> it = this.ownerMarkedEnemies.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity entity = server.getEntity(id);
            if (entity instanceof LivingEntity e && e.isAlive() && !this.isFriendly(e)) {
                // Within 60 blocks the mark is kept; beyond that it falls through to removal.
                if (!(this.distanceToSqr(e) > 3600.0)) continue;
                it.remove();
                continue;
            }
            it.remove();
        }
    }

    /**
     * Server only. Like pruneOwnerMarks but without a distance limit: entries are removed only
     * when they are unresolved, dead or friendly.
     */
    private void pruneSeenEnemies() {
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        Iterator<UUID> it = this.seenEnemies.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity entity = server.getEntity(id);
            if (entity instanceof LivingEntity e && e.isAlive() && !this.isFriendly(e)) continue;
            it.remove();
        }
    }

    /**
     * Returns the nearest remembered enemy that is alive, hostile and in sight within rangeBlocks.
     * Distances are compared squared, so a range of 24 becomes 576. Returns null on the client or
     * when nothing qualifies.
     */
    @Nullable
    private LivingEntity findBestVisibleEnemy(double rangeBlocks) {
        if (!(this.level() instanceof ServerLevel server)) {
            return null;
        }
        double range2 = rangeBlocks * rangeBlocks;
        double best = Double.MAX_VALUE;
        LivingEntity bestEntity = null;
        for (UUID id : this.seenEnemies) {
            Entity entity = server.getEntity(id);
            if (!(entity instanceof LivingEntity e) || !e.isAlive() || this.isFriendly(e) || !this.hasLOS(e)) continue;
            double d = this.distanceToSqr(e);
            // The strict comparison means that between two enemies at the same distance the first
            // one found wins.
            if (!(d <= range2) || !(d < best)) continue;
            best = d;
            bestEntity = e;
        }
        return bestEntity;
    }

    /**
     * Nearest marked enemy that passes canAcquireAsNewTarget. The extra strict check below 1600
     * excludes an enemy at exactly 40 blocks, which canAcquireAsNewTarget itself would allow.
     */
    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        if (!(this.level() instanceof ServerLevel server)) {
            return null;
        }
        double best = Double.MAX_VALUE;
        LivingEntity bestEntity = null;
        for (UUID id : this.ownerMarkedEnemies) {
            Entity entity = server.getEntity(id);
            if (!(entity instanceof LivingEntity e) || !e.isAlive() || this.isFriendly(e) || !this.canAcquireAsNewTarget(e)) continue;
            double d = this.distanceToSqr(e);
            if (!(d < 1600.0) || !(d < best)) continue;
            best = d;
            bestEntity = e;
        }
        return bestEntity;
    }

    /**
     * Checks the candidate again before switching. On success it holds off retargetTick for 10
     * calls, remembers the enemy in seenEnemies and refills the sight grace.
     */
    private void forceNewTarget(LivingEntity newTarget) {
        if (!this.canAcquireAsNewTarget(newTarget)) {
            return;
        }
        this.setTarget(newTarget);
        this.setAggressive(true);
        this.retargetCooldown = 10;
        this.seenEnemies.add(newTarget.getUUID());
        if (this.hasLOS(newTarget)) {
            this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
        }
    }

    /**
     * Server-side target choice, called once per aiStep. It first clears an invalid target, then
     * respects the cooldown, then checks three new-hit sources in order: the owner's victim, the
     * owner's attacker and the cultist's own attacker. A later source overwrites an earlier one,
     * so the cultist's own attacker has the highest priority.
     */
    private void retargetTick() {
        if (this.level().isClientSide) {
            return;
        }
        LivingEntity cur = this.getTarget();
        // The current target is dropped when it is dead, has become friendly, is in another level
        // or is more than 40 blocks away.
        if (cur != null && (!cur.isAlive() || this.isFriendly(cur) || cur.level() != this.level() || this.distanceToSqr(cur) > 1600.0)) {
            this.setTarget(null);
            this.setAggressive(false);
            this.getNavigation().stop();
            this.postLosAttackTicks = 0;
            cur = null;
        }
        // Placed after the validity drop, so invalid targets are cleared even while the cooldown
        // runs.
        if (this.retargetCooldown > 0) {
            --this.retargetCooldown;
            return;
        }
        boolean curHasLOS = this.hasLOS(cur);
        LivingEntity chosenNew = null;
        LivingEntity owner = this.getOwner();
        if (owner != null) {
            int ownerAttackTs = owner.getLastHurtMobTimestamp();
            // Only a changed timestamp is looked at, so each owner hit is evaluated once. Whether
            // it is still fresh is decided by SummonTargeting.isRecent.
            if (ownerAttackTs != this.cachedOwnerHurtTs) {
                this.cachedOwnerHurtTs = ownerAttackTs;
                LivingEntity hurtMob = owner.getLastHurtMob();
                if (SummonTargeting.isRecent(owner, ownerAttackTs) && this.canAcquireAsNewTarget(hurtMob)) {
                    this.markOwnerHit(hurtMob);
                    chosenNew = hurtMob;
                }
            }
            int ownerHurtTs = owner.getLastHurtByMobTimestamp();
            if (ownerHurtTs != this.cachedOwnerHurtByTs) {
                this.cachedOwnerHurtByTs = ownerHurtTs;
                LivingEntity ownerAttacker = owner.getLastHurtByMob();
                if (SummonTargeting.isRecent(owner, ownerHurtTs) && this.canAcquireAsNewTarget(ownerAttacker)) {
                    this.markOwnerHit(ownerAttacker);
                    chosenNew = ownerAttacker;
                }
            }
        }
        int tsSelf = this.getLastHurtByMobTimestamp();
        LivingEntity selfAtk = this.getLastHurtByMob();
        if (tsSelf != this.cachedSelfHurtByTs) {
            this.cachedSelfHurtByTs = tsSelf;
            if (SummonTargeting.isRecent(this, tsSelf) && this.canAcquireAsNewTarget(selfAtk)) {
                chosenNew = selfAtk;
            }
        }
        // Switches only when there is no target, the current target is out of sight, or the new
        // candidate hit the cultist itself. For example, while fighting a zombie it can see, an
        // owner hit on a skeleton does not cause a switch, but the skeleton is marked for later.
        if (chosenNew != null && chosenNew != cur && (cur == null || !curHasLOS || chosenNew == selfAtk)) {
            this.forceNewTarget(chosenNew);
            return;
        }
        // With no target or a hidden one, the fallbacks are tried in order: marked enemies, then
        // remembered enemies within 24 blocks. If neither exists, a hidden target is dropped once
        // its grace has run out.
        if (cur == null || !curHasLOS) {
            LivingEntity marked = this.findMarkedEnemyNearby();
            if (marked != null) {
                this.forceNewTarget(marked);
                return;
            }
            LivingEntity visible = this.findBestVisibleEnemy(24.0);
            if (visible != null) {
                this.forceNewTarget(visible);
                return;
            }
            if (cur != null && this.postLosAttackTicks <= 0) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
            }
        }
    }

    /**
     * Sends the event from the server only; the receiving side chooses the animation.
     */
    private void triggerMeleeAnimation() {
        if (!this.level().isClientSide) {
            this.level().broadcastEntityEvent(this, MELEE_ANIM_EVENT);
        }
    }

    /**
     * Goals with lower numbers have higher priority. Floating and doors come before the attack
     * goal, and following, strolling and looking only run when nothing higher is active.
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        // The speed of 1.25 and the cooldown arguments 25 and 50 are passed to WizardAttackGoal.
        this.spellAttackGoal = new CultistAttackGoal(this, 1.25, 25, 50);
        this.goalSelector.addGoal(2, this.spellAttackGoal);
        // The follow goal runs only while the cultist has a summoner, no target and is not
        // casting, so following never pulls it out of a fight.
        this.goalSelector.addGoal(4, new GenericFollowOwnerGoal(this, this::getSummoner, FOLLOW_SPEED, FOLLOW_START_DIST, FOLLOW_STOP_DIST, false, DISABLE_GOAL_TELEPORT){

            public boolean canUse() {
                if (SummonedCultistEntity.this.getSummoner() == null) {
                    return false;
                }
                return super.canUse() && SummonedCultistEntity.this.getTarget() == null && !SummonedCultistEntity.this.isCasting();
            }

            public boolean canContinueToUse() {
                if (SummonedCultistEntity.this.getSummoner() == null) {
                    return false;
                }
                return super.canContinueToUse() && SummonedCultistEntity.this.getTarget() == null && !SummonedCultistEntity.this.isCasting();
            }
        });
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Lets the cultist answer its own attackers; the friendly checks in canAttack and hurt
        // still filter these.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Adds a recency check and canAcquireAsNewTarget on the owner's latest attacker before the
        // base goal is asked.
        this.targetSelector.addGoal(2, new GenericOwnerHurtByTargetGoal(this, this::getSummoner){

            public boolean canUse() {
                LivingEntity owner = SummonedCultistEntity.this.getOwner();
                if (owner == null) {
                    return false;
                }
                int ts = owner.getLastHurtByMobTimestamp();
                if (!SummonTargeting.isRecent(owner, ts)) {
                    return false;
                }
                LivingEntity cand = owner.getLastHurtByMob();
                return SummonedCultistEntity.this.canAcquireAsNewTarget(cand) && super.canUse();
            }
        });
        // Same gate for the mob the owner last hurt.
        this.targetSelector.addGoal(3, new GenericOwnerHurtTargetGoal(this, this::getSummoner){

            public boolean canUse() {
                LivingEntity owner = SummonedCultistEntity.this.getOwner();
                if (owner == null) {
                    return false;
                }
                int ts = owner.getLastHurtMobTimestamp();
                if (!SummonTargeting.isRecent(owner, ts)) {
                    return false;
                }
                LivingEntity cand = owner.getLastHurtMob();
                return SummonedCultistEntity.this.canAcquireAsNewTarget(cand) && super.canUse();
            }
        });
        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }

    /**
     * Returns PASS for every player and hand, so interacting with the cultist does nothing in this
     * class.
     */
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Turns event 65 into one of four sword animations chosen with nextInt(4): 0 is the upward
     * swipe, 1 the lunge, 2 the alternate stab and 3 the cross swipe. The choice is made with the
     * receiving side's own random source. All other events go to the parent.
     */
    public void handleEntityEvent(byte event) {
        if (event == MELEE_ANIM_EVENT) {
            String animation;
            switch (this.getRandom().nextInt(4)) {
                case 0: {
                    animation = ANIM_UPWARD;
                    break;
                }
                case 1: {
                    animation = ANIM_LUNGE;
                    break;
                }
                case 2: {
                    animation = ANIM_STAB_ALT;
                    break;
                }
                default: {
                    animation = ANIM_CROSS;
                }
            }
            this.playAnimation(animation);
        } else {
            super.handleEntityEvent(event);
        }
    }

    /**
     * The order matters: range checks and cooldowns run before the goals in super.aiStep, and
     * sight bookkeeping, pruning and retargeting run after them, so they see the goals' results.
     */
    public void aiStep() {
        LivingEntity tgt;
        // Drops a target in another level or beyond 40 blocks before the goals can act on it.
        if (!this.level().isClientSide && (tgt = this.getTarget()) != null && (tgt.level() != this.level() || this.distanceToSqr(tgt) > 1600.0)) {
            this.setTarget(null);
            this.setAggressive(false);
            this.getNavigation().stop();
            this.postLosAttackTicks = 0;
        }
        // Cooldowns are ticked here, not in the goal's tick, so they keep draining even while the
        // attack goal is not running.
        if (!this.level().isClientSide && this.spellAttackGoal != null) {
            this.spellAttackGoal.tickCooldowns();
        }
        LivingEntity owner;
        // Teleport timing: a target or a cast holds the delay at 40. Once it has counted down to 0
        // and the owner is more than 20 blocks away (400 squared), the cultist teleports and the
        // delay restarts at 40, so failed attempts are retried every 40 ticks.
        if (!this.level().isClientSide && (owner = this.getOwner()) != null) {
            if (this.getTarget() == null && !this.isCasting()) {
                if (this.teleportDelayTicks > 0) {
                    --this.teleportDelayTicks;
                }
            } else {
                this.teleportDelayTicks = 40;
            }
            if (this.teleportDelayTicks == 0 && this.distanceToSqr(owner) > 400.0) {
                this.teleportToOwner();
                this.teleportDelayTicks = 40;
            }
        }
        super.aiStep();
        // After the goals have run: seeing the target refills the 200-tick grace, not seeing it
        // uses up one tick, and an empty grace drops the target and holds off retargetTick for 20
        // calls.
        tgt = this.getTarget();
        if (tgt != null && tgt.isAlive()) {
            if (this.hasLOS(tgt)) {
                this.seenEnemies.add(tgt.getUUID());
                this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            } else if (this.postLosAttackTicks > 0) {
                --this.postLosAttackTicks;
            } else {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.retargetCooldown = 20;
            }
        } else {
            this.postLosAttackTicks = 0;
        }
        // Pruning runs before retargetTick, so the enemy searches only see entries that are still
        // valid.
        this.pruneOwnerMarks();
        this.pruneSeenEnemies();
        this.retargetTick();
        if (!this.level().isClientSide) {
            if (this.idlePotionCooldown > 0) {
                --this.idlePotionCooldown;
            }
            // While idle and below 99% health, for example at 19 of 20 health (0.95), each
            // eligible tick has a 70% chance to start a drink. A drink blocks new ones for 100
            // ticks.
            if (this.getTarget() == null && !this.isCasting() && !this.isDrinkingPotion() && this.getHealth() / this.getMaxHealth() < 0.99f && this.idlePotionCooldown <= 0 && this.getRandom().nextFloat() < 0.7f) {
                this.startDrinkingPotion();
                this.idlePotionCooldown = 100;
            }
        }
    }

    /**
     * Makes up to 10 attempts at a random spot around the owner, using offsets of -3..3 on X and Z
     * and -1..1 on Y. The first success stops the path; if all attempts fail, nothing changes.
     */
    private void teleportToOwner() {
        LivingEntity owner = this.getOwner();
        if (owner == null) {
            return;
        }
        for (int i = 0; i < 10; ++i) {
            int dx = this.random.nextInt(7) - 3;
            int dy = this.random.nextInt(3) - 1;
            int dz = this.random.nextInt(7) - 3;
            if (!this.randomTeleport(owner.getX() + dx, owner.getY() + dy, owner.getZ() + dz, false)) continue;
            this.getNavigation().stop();
            return;
        }
    }

    /**
     * The sets are written as a count plus indexed keys. Marks keep their eviction order; the
     * order of the seen enemies follows the HashSet and carries no meaning.
     */
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.ownerUUID != null) {
            tag.putUUID("Owner", this.ownerUUID);
        }
        tag.putInt("SelfTs", this.cachedSelfHurtByTs);
        tag.putInt("OwnAtkTs", this.cachedOwnerHurtTs);
        tag.putInt("OwnHurtTs", this.cachedOwnerHurtByTs);
        ArrayList<UUID> marks = new ArrayList<>(this.ownerMarkedEnemies);
        tag.putInt("OwnerMarkCount", marks.size());
        for (int i = 0; i < marks.size(); ++i) {
            tag.putUUID("OwnerMark_" + i, marks.get(i));
        }
        ArrayList<UUID> seen = new ArrayList<>(this.seenEnemies);
        tag.putInt("SeenCount", seen.size());
        for (int i = 0; i < seen.size(); ++i) {
            tag.putUUID("Seen_" + i, seen.get(i));
        }
        tag.putInt("CultistLevel", this.cultistLevel);
        tag.putInt("PostLosAttackTicks", this.postLosAttackTicks);
        tag.putInt("IdlePotionCD", this.idlePotionCooldown);
        if (this.spellAttackGoal != null) {
            this.spellAttackGoal.saveCooldowns(tag);
        }
    }

    /**
     * Missing integer keys read as 0, so a tag without counts restores no marks, and missing
     * timestamps become 0 instead of -1. A missing CultistLevel keeps the current level. Stats are
     * reapplied, but unlike setCultistLevel the health is not refilled.
     */
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.cachedSelfHurtByTs = tag.getInt("SelfTs");
        this.cachedOwnerHurtTs = tag.getInt("OwnAtkTs");
        this.cachedOwnerHurtByTs = tag.getInt("OwnHurtTs");
        this.ownerMarkedEnemies.clear();
        int markCount = tag.getInt("OwnerMarkCount");
        for (int i = 0; i < markCount; ++i) {
            UUID id = tag.getUUID("OwnerMark_" + i);
            this.ownerMarkedEnemies.add(id);
        }
        this.seenEnemies.clear();
        int seenCount = tag.getInt("SeenCount");
        for (int i = 0; i < seenCount; ++i) {
            UUID id = tag.getUUID("Seen_" + i);
            this.seenEnemies.add(id);
        }
        if (tag.contains("CultistLevel")) {
            this.cultistLevel = Mth.clamp(tag.getInt("CultistLevel"), 1, 3);
        }
        this.updateStatsForLevel();
        this.postLosAttackTicks = tag.getInt("PostLosAttackTicks");
        this.idlePotionCooldown = tag.getInt("IdlePotionCD");
        // Restores the goal's cooldowns when the goal exists.
        if (this.spellAttackGoal != null) {
            this.spellAttackGoal.loadCooldowns(tag);
        }
    }

    /**
     * Attack goal that adds per-spell cooldowns, a timed melee rush, melee hits that land after a
     * delay and a chance-based second swing on top of WizardAttackGoal. allowFleeing is turned off
     * in the constructor.
     */
    private static class CultistAttackGoal
    extends WizardAttackGoal {
        private final SummonedCultistEntity cultist;
        private int bloodNeedlesCooldownTicks = 0;
        private int bloodSlashCooldownTicks = 0;
        private int witherSkullCooldownTicks = 0;
        private int siphonCooldownTicks = 0;
        private int devourCooldownTicks = 0;
        private int bloodStepCooldownTicks = 0;
        private int meleeCooldownTicks = 0;
        private int meleeRushTicks = 0;
        /**
         * Rush state: while meleeRushing is set, tick steers toward the target for up to
         * meleeRushTicks ticks.
         */
        private boolean meleeRushing = false;
        /**
         * A queued second swing and the ticks left before it is swung.
         */
        private boolean queuedCombo = false;
        private int comboDelayTicks = 0;
        /**
         * A swing that has started but not yet hit: its target, whether it may queue a combo, and
         * the ticks until it resolves.
         */
        private boolean meleeHitPending = false;
        private boolean meleeHitAllowCombo = false;
        private int meleeHitTimer = 0;
        @Nullable
        private LivingEntity meleeHitTarget = null;
        /**
         * Melee timing in ticks, with a 40% chance that a landed first hit queues a combo.
         */
        private static final int MELEE_HIT_DELAY_TICKS = 6;
        private static final int COMBO_DELAY_TICKS = 6;
        private static final float COMBO_CHANCE = 0.4f;
        /**
         * Spell cooldowns in ticks, set only after a cast has actually started.
         */
        private static final int BLOOD_NEEDLES_COOLDOWN = 200;
        private static final int BLOOD_SLASH_COOLDOWN = 200;
        private static final int WITHER_SKULL_COOLDOWN = 40;
        private static final int SIPHON_COOLDOWN = 400;
        private static final int DEVOUR_COOLDOWN = 500;
        private static final int BLOOD_STEP_COOLDOWN = 160;
        private static final int MELEE_COOLDOWN = 20;
        private static final int MELEE_RUSH_MAX_TICK = 120;

        public CultistAttackGoal(SummonedCultistEntity cultist, double speed, int minCooldown, int maxCooldown) {
            super(cultist, speed, minCooldown, maxCooldown);
            this.cultist = cultist;
            this.allowFleeing = false;
        }

        /**
         * Clears the sight grace and all melee state, so a pending hit or a queued combo cannot
         * land after the goal has stopped.
         */
        public void stop() {
            super.stop();
            this.cultist.postLosAttackTicks = 0;
            this.cultist.setAggressive(false);
            this.meleeHitPending = false;
            this.meleeHitTarget = null;
            this.meleeHitAllowCombo = false;
            this.meleeHitTimer = 0;
            this.queuedCombo = false;
            this.comboDelayTicks = 0;
            this.meleeRushing = false;
            this.meleeRushTicks = 0;
        }

        /**
         * The goal starts only when the parent allows it and the target is alive, hostile and in
         * sight while the cultist is not casting. Starting refills the sight grace.
         */
        public boolean canUse() {
            if (!super.canUse()) {
                return false;
            }
            LivingEntity t = this.target;
            if (t == null || !t.isAlive()) {
                return false;
            }
            if (this.cultist.isFriendly(t)) {
                return false;
            }
            if (this.cultist.isCasting()) {
                return false;
            }
            if (this.cultist.getSensing().hasLineOfSight(t)) {
                this.cultist.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
                return true;
            }
            return false;
        }

        /**
         * The goal ends as soon as the cultist's target differs from the goal's. A cast in
         * progress keeps the goal running even without sight.
         */
        public boolean canContinueToUse() {
            if (this.cultist.getTarget() != this.target) {
                return false;
            }
            LivingEntity t = this.target;
            if (t == null || !t.isAlive()) {
                return false;
            }
            if (this.cultist.isFriendly(t)) {
                return false;
            }
            if (this.cultist.isCasting()) {
                return true;
            }
            if (this.cultist.getSensing().hasLineOfSight(t)) {
                this.cultist.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
                return true;
            }
            // Outside line of sight the attack goal keeps running only while the grace counter
            // that aiStep counts down lasts.
            return this.cultist.postLosAttackTicks > 0;
        }

        /**
         * Each tick the goal may start a close-range swing, steer an active rush, resolve a
         * pending hit and then swing a queued combo, in that order.
         */
        public void tick() {
            super.tick();
            LivingEntity tgt = this.target;
            // A swing starts when the target is within 2 blocks (4.0 squared), the melee cooldown
            // has expired and no hit is pending. Raising spellAttackDelay to at least 10 keeps a
            // spell from firing right after the swing.
            if (tgt != null && tgt.isAlive() && !this.cultist.isFriendly(tgt) && !this.cultist.isCasting() && !this.cultist.isDrinkingPotion() && this.cultist.distanceToSqr(tgt) < 4.0 && this.meleeCooldownTicks <= 0 && !this.meleeHitPending) {
                this.cultist.getNavigation().stop();
                this.startMeleeSwing(tgt, true);
                this.meleeCooldownTicks = MELEE_COOLDOWN;
                this.spellAttackDelay = Math.max(this.spellAttackDelay, 10);
            }
            if (this.meleeRushing) {
                // Clearing strafe and forward input leaves movement to the navigator alone while
                // rushing.
                this.cultist.setXxa(0.0f);
                this.cultist.setZza(0.0f);
                if (tgt == null || !tgt.isAlive() || this.cultist.isFriendly(tgt)) {
                    this.meleeRushing = false;
                    this.cultist.getNavigation().stop();
                } else {
                    double d = this.cultist.distanceToSqr(tgt);
                    double dNav = Math.sqrt(d);
                    // Beyond 10 blocks (100 squared), the rush tries a Blood Step when it is off
                    // cooldown and the spell does not tell the AI to stop.
                    if (!this.cultist.isCasting() && this.bloodStepCooldownTicks <= 0 && d > 100.0) {
                        AbstractSpell bloodStep = SpellRegistry.BLOOD_STEP_SPELL.get();
                        int workingSpellLevel = this.cultist.getBloodStepLevel();
                        if (!bloodStep.shouldAIStopCasting(workingSpellLevel, this.cultist, tgt)) {
                            this.cultist.initiateCastSpell(bloodStep, workingSpellLevel);
                            this.bloodStepCooldownTicks = BLOOD_STEP_COOLDOWN;
                            this.fleeCooldown = 7 + bloodStep.getCastTime(workingSpellLevel);
                        }
                    }
                    // The path is renewed beyond 1.5 blocks and stopped inside 1.0; in between,
                    // the current path is kept.
                    if (dNav > 1.5) {
                        this.cultist.getNavigation().moveTo(tgt, 1.4);
                    } else if (dNav < 1.0) {
                        this.cultist.getNavigation().stop();
                    }
                    this.cultist.getLookControl().setLookAt(tgt, 45.0f, 45.0f);
                    // meleeRushTicks starts at 120, so a rush ends after about 120 ticks even if
                    // the target is never reached.
                    if (this.meleeRushTicks > 0) {
                        --this.meleeRushTicks;
                    } else {
                        this.meleeRushing = false;
                        this.cultist.getNavigation().stop();
                    }
                }
            }
            // Delayed hit so the damage lands mid-swing.
            if (this.meleeHitPending) {
                if (this.meleeHitTimer > 0) {
                    --this.meleeHitTimer;
                } else {
                    // The pending state is cleared before the checks, so a hit resolves only once
                    // even when its target is gone. Timing example: a swing started on tick T sets
                    // the timer to 6, the same tick lowers it to 5, and the hit resolves on T+6.
                    LivingEntity hitTarget = this.meleeHitTarget;
                    boolean allowCombo = this.meleeHitAllowCombo;
                    this.meleeHitPending = false;
                    this.meleeHitTarget = null;
                    this.meleeHitAllowCombo = false;
                    // Range and sight are checked again at impact, so a target that moved beyond 2
                    // blocks or behind cover takes no damage.
                    if (hitTarget != null && hitTarget.isAlive() && !this.cultist.isFriendly(hitTarget) && this.cultist.distanceToSqr(hitTarget) < 4.0 && this.cultist.getSensing().hasLineOfSight(hitTarget)) {
                        this.playSwingSound();
                        Vec3 toEnemy = hitTarget.position().subtract(this.cultist.position());
                        if (toEnemy.lengthSqr() > 1.0E-4) {
                            // Gives the cultist a small lunge toward the enemy: 0.45 horizontally
                            // and 0.1 upward.
                            Vec3 dir = toEnemy.normalize().scale(0.45);
                            this.cultist.push(dir.x, 0.1, dir.z);
                        }
                        boolean hit = this.cultist.doHurtTarget(hitTarget);
                        // Resetting the target's hurt-invulnerability timer lets a quick combo
                        // swing deal damage.
                        hitTarget.invulnerableTime = 0;
                        // Only a first swing (allowCombo true) that hit may queue a combo, so
                        // combos never chain.
                        if (allowCombo && hit && !this.queuedCombo && hitTarget.isAlive() && this.cultist.getRandom().nextFloat() < COMBO_CHANCE) {
                            this.queuedCombo = true;
                            this.comboDelayTicks = COMBO_DELAY_TICKS;
                        }
                    }
                }
            }
            // A combo queued on T+6 counts its 6-tick delay and swings on T+12 with allowCombo
            // false. The swing needs the target still within 2 blocks; either way the queue is
            // cleared.
            if (this.queuedCombo) {
                if (this.comboDelayTicks > 0) {
                    --this.comboDelayTicks;
                } else {
                    if (tgt != null && tgt.isAlive() && !this.cultist.isFriendly(tgt) && this.cultist.distanceToSqr(tgt) < 4.0 && !this.meleeHitPending) {
                        this.startMeleeSwing(tgt, false);
                        this.meleeCooldownTicks = MELEE_COOLDOWN;
                        this.spellAttackDelay = Math.max(this.spellAttackDelay, 10);
                    }
                    this.queuedCombo = false;
                }
            }
        }

        /**
         * Called from aiStep each server tick; each counter stops at zero.
         */
        private void tickCooldowns() {
            if (this.bloodNeedlesCooldownTicks > 0) {
                --this.bloodNeedlesCooldownTicks;
            }
            if (this.bloodSlashCooldownTicks > 0) {
                --this.bloodSlashCooldownTicks;
            }
            if (this.witherSkullCooldownTicks > 0) {
                --this.witherSkullCooldownTicks;
            }
            if (this.siphonCooldownTicks > 0) {
                --this.siphonCooldownTicks;
            }
            if (this.devourCooldownTicks > 0) {
                --this.devourCooldownTicks;
            }
            if (this.bloodStepCooldownTicks > 0) {
                --this.bloodStepCooldownTicks;
            }
            if (this.meleeCooldownTicks > 0) {
                --this.meleeCooldownTicks;
            }
        }

        private void saveCooldowns(CompoundTag tag) {
            tag.putInt("WH_bloodNeedlesCooldownTicks", this.bloodNeedlesCooldownTicks);
            tag.putInt("WH_bloodSlashCooldownTicks", this.bloodSlashCooldownTicks);
            tag.putInt("WH_witherSkullCooldownTicks", this.witherSkullCooldownTicks);
            tag.putInt("WH_siphonCooldownTicks", this.siphonCooldownTicks);
            tag.putInt("WH_devourCooldownTicks", this.devourCooldownTicks);
            tag.putInt("WH_bloodStepCooldownTicks", this.bloodStepCooldownTicks);
            tag.putInt("WH_meleeCooldownTicks", this.meleeCooldownTicks);
        }

        /**
         * Loaded values are clamped to 0..12000. A missing key reads as 0, so that ability is
         * ready at once.
         */
        private void loadCooldowns(CompoundTag tag) {
            this.bloodNeedlesCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_bloodNeedlesCooldownTicks")));
            this.bloodSlashCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_bloodSlashCooldownTicks")));
            this.witherSkullCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_witherSkullCooldownTicks")));
            this.siphonCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_siphonCooldownTicks")));
            this.devourCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_devourCooldownTicks")));
            this.bloodStepCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_bloodStepCooldownTicks")));
            this.meleeCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_meleeCooldownTicks")));
        }

        /**
         * Chooses the next action in order: a low-health Blood Step escape, holding back at close
         * range, a healing potion, a melee rush, and finally a weighted spell pick. Each branch
         * returns early once it acts.
         */
        protected void doSpellAction() {
            AbstractSpell spell;
            // Snapshot of the cooldowns, restored when a cast fails to start.
            int bloodNeedlesL = this.bloodNeedlesCooldownTicks;
            int bloodSlashL = this.bloodSlashCooldownTicks;
            int witherSkullL = this.witherSkullCooldownTicks;
            int siphonL = this.siphonCooldownTicks;
            int devourL = this.devourCooldownTicks;
            int bloodStepL = this.bloodStepCooldownTicks;
            int meleeL = this.meleeCooldownTicks;
            LivingEntity tgt = this.target;
            if (tgt == null || !tgt.isAlive()) {
                return;
            }
            if (this.spellCastingMob.isCasting() || this.spellCastingMob.isDrinkingPotion()) {
                return;
            }
            double d2 = this.cultist.distanceToSqr(tgt);
            // The distance is never below 1, because the squared distance is floored at 1 before
            // the root is taken.
            double dist = Math.sqrt(Math.max(d2, 1.0));
            RandomSource rand = this.cultist.getRandom();
            float hpPct = this.cultist.getHealth() / this.cultist.getMaxHealth();
            boolean ready_bloodNeedles = this.bloodNeedlesCooldownTicks <= 0;
            boolean ready_bloodSlash = this.bloodSlashCooldownTicks <= 0;
            boolean ready_witherSkull = this.witherSkullCooldownTicks <= 0;
            boolean ready_siphon = this.siphonCooldownTicks <= 0;
            boolean ready_devour = this.devourCooldownTicks <= 0;
            boolean ready_bloodStep = this.bloodStepCooldownTicks <= 0;
            // Devour may only be picked when no friendly entity stands between the cultist and the
            // target.
            boolean hasLOS_devour = !this.cultist.isFriendlyBetweenMeAnd(tgt);
            if (this.meleeRushing) {
                ready_siphon = false;
            }
            // Below 40% health with the target within 3 blocks, for example 7 of 20 health, the
            // cultist tries Blood Step. It returns even when the spell declines, so nothing else
            // happens on that call.
            if (!this.meleeRushing && hpPct < 0.4f && dist < 3.0 && ready_bloodStep) {
                spell = SpellRegistry.BLOOD_STEP_SPELL.get();
                int level = this.cultist.getBloodStepLevel();
                if (!spell.shouldAIStopCasting(level, this.cultist, tgt)) {
                    this.cultist.initiateCastSpell(spell, level);
                    this.bloodStepCooldownTicks = BLOOD_STEP_COOLDOWN;
                    this.fleeCooldown = 7 + spell.getCastTime(level);
                }
                return;
            }
            // Within 3 blocks, the melee code in tick takes over.
            if (dist < 3.0) {
                return;
            }
            // Below 60% health and beyond 5 blocks there is a 20% chance to drink instead of
            // attacking.
            if (hpPct < 0.6f && dist > 5.0 && rand.nextFloat() < 0.2f) {
                this.spellCastingMob.startDrinkingPotion();
                this.fleeCooldown = 20;
                this.spellAttackDelay = 20;
                return;
            }
            // From 4 to 14 blocks there is a 40% chance to rush when melee is off cooldown. The
            // potion check comes first for targets that are in both ranges.
            boolean meleeRange = dist >= 4.0 && dist <= 14.0;
            if (meleeRange && this.meleeCooldownTicks <= 0 && rand.nextFloat() < 0.4f) {
                this.meleeRushing = true;
                this.meleeRushTicks = MELEE_RUSH_MAX_TICK;
                this.cultist.getNavigation().moveTo(tgt, 1.4);
                this.spellAttackDelay = 10;
                return;
            }
            spell = null;
            boolean useBloodNeedles = false;
            boolean useBloodSlash = false;
            boolean useWitherSkull = false;
            boolean useSiphon = false;
            boolean useDevour = false;
            // Within 12 blocks a roll r falls through the thresholds, and any spell that is on
            // cooldown passes to the next band. For example, r = 0.2 with needles on cooldown
            // picks blood slash if it is ready. From 0.95 upward only devour is tried.
            if (dist <= 12.0) {
                float r = rand.nextFloat();
                if (r < 0.35f && ready_bloodNeedles) {
                    spell = SpellRegistry.BLOOD_NEEDLES_SPELL.get();
                    useBloodNeedles = true;
                } else if (r < 0.6f && ready_bloodSlash) {
                    spell = SpellRegistry.BLOOD_SLASH_SPELL.get();
                    useBloodSlash = true;
                } else if (r < 0.8f && ready_witherSkull) {
                    spell = SpellRegistry.WITHER_SKULL_SPELL.get();
                    useWitherSkull = true;
                } else if (r < 0.95f && ready_siphon) {
                    spell = SpellRegistry.RAY_OF_SIPHONING_SPELL.get();
                    useSiphon = true;
                } else if (ready_devour && hasLOS_devour) {
                    spell = SpellRegistry.DEVOUR_SPELL.get();
                    useDevour = true;
                }
            } else {
                // Beyond 12 blocks, r2 below 0.5 prefers wither skull and below 0.8 blood slash.
                // If those are not chosen, needles is tried and then wither skull, regardless of
                // the roll.
                float r2 = rand.nextFloat();
                if (r2 < 0.5f && ready_witherSkull) {
                    spell = SpellRegistry.WITHER_SKULL_SPELL.get();
                    useWitherSkull = true;
                } else if (r2 < 0.8f && ready_bloodSlash) {
                    spell = SpellRegistry.BLOOD_SLASH_SPELL.get();
                    useBloodSlash = true;
                } else if (ready_bloodNeedles) {
                    spell = SpellRegistry.BLOOD_NEEDLES_SPELL.get();
                    useBloodNeedles = true;
                } else if (ready_witherSkull) {
                    spell = SpellRegistry.WITHER_SKULL_SPELL.get();
                    useWitherSkull = true;
                }
            }
            // When nothing is ready, the next attempt is only 10 ticks away.
            if (spell == null) {
                this.spellAttackDelay = 10;
                return;
            }
            int spellLevel = 1;
            if (useBloodNeedles) {
                spellLevel = this.cultist.getBloodNeedlesLevel();
            } else if (useBloodSlash) {
                spellLevel = this.cultist.getBloodSlashLevel();
            } else if (useWitherSkull) {
                spellLevel = this.cultist.getWitherSkullLevel();
            } else if (useSiphon) {
                spellLevel = this.cultist.getSiphonLevel();
            } else if (useDevour) {
                spellLevel = this.cultist.getDevourLevel();
            }
            // If the spell says the AI should not cast, or the cast does not start, the snapshot
            // is written back and the next attempt comes after 5 ticks.
            if (spell.shouldAIStopCasting(spellLevel, this.cultist, tgt)) {
                this.bloodNeedlesCooldownTicks = bloodNeedlesL;
                this.bloodSlashCooldownTicks = bloodSlashL;
                this.witherSkullCooldownTicks = witherSkullL;
                this.siphonCooldownTicks = siphonL;
                this.devourCooldownTicks = devourL;
                this.bloodStepCooldownTicks = bloodStepL;
                this.meleeCooldownTicks = meleeL;
                this.spellAttackDelay = 5;
                return;
            }
            this.cultist.initiateCastSpell(spell, spellLevel);
            if (!this.cultist.isCasting()) {
                this.bloodNeedlesCooldownTicks = bloodNeedlesL;
                this.bloodSlashCooldownTicks = bloodSlashL;
                this.witherSkullCooldownTicks = witherSkullL;
                this.siphonCooldownTicks = siphonL;
                this.devourCooldownTicks = devourL;
                this.bloodStepCooldownTicks = bloodStepL;
                this.meleeCooldownTicks = meleeL;
                this.spellAttackDelay = 5;
                return;
            }
            // Only the spell that was cast gets its cooldown.
            if (useBloodNeedles) {
                this.bloodNeedlesCooldownTicks = BLOOD_NEEDLES_COOLDOWN;
            } else if (useBloodSlash) {
                this.bloodSlashCooldownTicks = BLOOD_SLASH_COOLDOWN;
            } else if (useWitherSkull) {
                this.witherSkullCooldownTicks = WITHER_SKULL_COOLDOWN;
            } else if (useSiphon) {
                this.siphonCooldownTicks = SIPHON_COOLDOWN;
            } else if (useDevour) {
                this.devourCooldownTicks = DEVOUR_COOLDOWN;
            }
            // fleeCooldown covers the cast time plus 7 ticks.
            this.fleeCooldown = 7 + spell.getCastTime(spellLevel);
        }

        /**
         * Plays the arm swing and the broadcast animation at once, but only records the hit, which
         * tick resolves 6 ticks later. Nothing happens if a hit is already pending.
         */
        private void startMeleeSwing(LivingEntity t, boolean allowCombo) {
            if (t == null || !t.isAlive() || this.cultist.isFriendly(t) || this.meleeHitPending) {
                return;
            }
            this.cultist.swing(InteractionHand.MAIN_HAND, true);
            this.cultist.triggerMeleeAnimation();
            this.meleeHitTarget = t;
            this.meleeHitAllowCombo = allowCombo;
            this.meleeHitTimer = MELEE_HIT_DELAY_TICKS;
            this.meleeHitPending = true;
        }

        private void playSwingSound() {
            // The pitch is randomized between 1.0 and 1.3.
            float pitch = 1.0f + this.cultist.getRandom().nextFloat() * 0.3f;
            this.cultist.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, pitch);
        }
    }
}
