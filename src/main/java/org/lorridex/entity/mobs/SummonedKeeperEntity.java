/*
 * Server-side summoned Keeper that fights for its owner, with three levels of health and damage
 * and its own target selection. Friendliness is settled in one place, isFriendly, and hurt,
 * canAttack, isAlliedTo and every target check consult it. Each aiStep first drops a target that
 * is too far or in another level, teleports to a distant owner after an idle delay, and runs the
 * base AI. It then tracks line of sight, prunes two UUID memories (enemies the owner fought and
 * enemies seen), and runs retargetTick. Those memories, the cached hurt timestamps, the level and
 * the remaining grace ticks are written to and read back from NBT.
 */
package org.lorridex.entity.mobs;

import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericFollowOwnerGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtByTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericProtectOwnerTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.keeper.KeeperAnimatedWarlockAttackGoal;
import io.redspace.ironsspellbooks.entity.mobs.keeper.KeeperEntity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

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
import net.minecraft.world.entity.EquipmentSlot;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.SummonTargeting;

public class SummonedKeeperEntity extends KeeperEntity implements IMagicSummon {
    /**
     * Movement settings for the follow-owner goal added in registerGoals.
     */
    private static final double FOLLOW_SPEED = 1.3;
    private static final float FOLLOW_START_DIST = 10.0F;
    private static final float FOLLOW_STOP_DIST = 3.0F;
    private static final float DISABLE_GOAL_TELEPORT = 2048.0F;
    private static final float CUSTOM_TELEPORT_DIST = 20.0F;
    /**
     * Ticks the Keeper keeps a target after losing sight of it; line of sight or a forced new
     * target resets the countdown to this value.
     */
    private static final int POST_LOS_ATTACK_TICKS = 200;
    private int postLosAttackTicks = 0;
    private int teleportDelayTicks = 0;
    /**
     * Last hurt timestamps already handled by retargetTick, so each new hit is acted on once; -1
     * until the first hit is seen.
     */
    private int cachedSelfHurtByTs = -1;
    private int cachedOwnerHurtTs = -1;
    private int cachedOwnerHurtByTs = -1;
    /**
     * Ticks left before retargetTick may choose again; forceNewTarget sets it to 10 and giving up
     * on a hidden target sets it to 20.
     */
    private int retargetCooldown = 0;
    /**
     * UUIDs of enemies the owner hit or was hit by, in insertion order so the oldest can be
     * evicted first.
     */
    private final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();
    private static final int MAX_OWNER_MARKS = 64;
    /**
     * UUIDs of enemies the Keeper has had in sight; findBestVisibleEnemy picks fallback targets
     * from this set.
     */
    private final HashSet<UUID> seenEnemies = new HashSet<>();
    @Nullable
    private UUID ownerUUID;
    /**
     * Set on the first onUnSummon call so repeat calls do nothing.
     */
    private boolean unsummonHandled = false;
    private int keeperLevel = 1;
    private static final double DMG_L1 = -2.0;
    private static final double DMG_L2 = 3.5;
    private static final double DMG_L3 = 9.0;
    private static final double HP_L1 = 30.0;
    private static final double HP_L2 = 45.0;
    private static final double HP_L3 = 60.0;

    public int getKeeperLevel() {
        return this.keeperLevel;
    }

    /**
     * Out-of-range levels are clamped, e.g. 5 becomes 3, which sets damage 9.0 and max health
     * 60.0, then heals to the new maximum.
     */
    public void setKeeperLevel(int newLevel) {
        this.keeperLevel = Mth.clamp(newLevel, 1, 3);
        this.updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Picks values by keeperLevel: 1 uses the L1 pair, 2 the L2 pair, and any other value the L3
     * pair (e.g. level 2 gives damage 3.5 and health 45.0). Nothing changes if either attribute is
     * absent.
     */
    private void updateStatsForLevel() {
        AttributeInstance dmg = this.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        if (dmg != null && hp != null) {
            double damage = this.keeperLevel == 1 ? DMG_L1 : (this.keeperLevel == 2 ? DMG_L2 : DMG_L3);
            double health = this.keeperLevel == 1 ? HP_L1 : (this.keeperLevel == 2 ? HP_L2 : HP_L3);
            dmg.setBaseValue(damage);
            hp.setBaseValue(health);
        }
    }

    /**
     * Never drops experience and is marked persistent, so it is not despawned by distance. The
     * flamberge is equipped with zero drop chance; if that throws, the Keeper is still built
     * unarmed. Stats are then applied for the default level 1 and health is set to that maximum.
     */
    public SummonedKeeperEntity(EntityType<? extends KeeperEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        try {
            this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ItemRegistry.KEEPER_FLAMBERGE.get()));
            this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        } catch (Throwable ignored) {
        }

        AttributeInstance step = this.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) {
            step.setBaseValue(1.1F);
        }

        this.updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    public Component getDisplayName() {
        return Component.literal("Summoned Keeper");
    }

    /**
     * The UUID is stored on both sides, but the SummonManager link is made only on the server;
     * passing null clears the UUID without touching SummonManager.
     */
    public void setOwner(@Nullable LivingEntity owner) {
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        if (owner != null && !this.level().isClientSide) {
            SummonManager.setOwner(this, owner);
        }

    }

    public void setOwnerUUID(@Nullable UUID id) {
        this.ownerUUID = id;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    /**
     * On the server the SummonManager link wins. Otherwise, or if it yields no living entity, the
     * stored UUID is looked up as any loaded entity on a server level, then as a player in the
     * current level. A missing UUID, an unloaded owner or an exception all give null.
     */
    @Nullable
    public LivingEntity getOwner() {
        if (!this.level().isClientSide) {
            Entity e = SummonManager.getOwner(this);
            if (e instanceof LivingEntity le) {
                return le;
            }
        }

        // Fall back to resolving the stored owner UUID
        try {
            UUID id = this.ownerUUID;
            if (id == null) {
                return null;
            } else {
                if (this.level() instanceof ServerLevel sl) {
                    Entity ent = sl.getEntity(id);
                    if (ent instanceof LivingEntity le) {
                        return le;
                    }
                }

                return this.level().getPlayerByUUID(id);
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public LivingEntity getSummoner() {
        return this.getOwner();
    }

    /**
     * Server only and runs at most once. The target and pathing are cleared before the summon is
     * deregistered and its expiration tracking stopped, and discard comes last.
     */
    public void onUnSummon() {
        if (!this.level().isClientSide) {
            if (!this.unsummonHandled) {
                this.unsummonHandled = true;
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                SummonManager.removeSummon(this);
                SummonManager.stopTrackingExpiration(this);
                this.discard();
            }
        }
    }

    public void die(DamageSource src) {
        // The interface helper runs before the base death logic.
        IMagicSummon.super.onDeathHelper();
        super.die(src);
    }

    public void remove(RemovalReason reason) {
        super.remove(reason);
        // The interface helper runs after the base removal logic.
        IMagicSummon.super.onRemovedHelper(this);
    }

    private boolean sameTeam(Entity a, Entity b) {
        if (a != null && b != null) {
            PlayerTeam ta = a.getTeam();
            PlayerTeam tb = b.getTeam();
            // Both entities must be on the same non-null team; two entities without teams do not
            // count.
            return ta != null && ta.equals(tb);
        } else {
            return false;
        }
    }

    /**
     * True only when both are summons whose summoners are present and share a UUID.
     */
    private boolean hasSameOwner(Entity a, Entity b) {
        if (a instanceof IMagicSummon sa && b instanceof IMagicSummon sb) {
            Entity oa = sa.getSummoner();
            Entity ob = sb.getSummoner();
            return oa != null && ob != null && oa.getUUID().equals(ob.getUUID());
        } else {
            return false;
        }
    }

    /**
     * Without a resolvable owner only the Keeper itself is friendly, so it will fight anything
     * else. With an owner, friendly means the Keeper itself, the owner (by reference or UUID), a
     * teammate, a summon of the same summoner, anything allied to the owner in either direction,
     * the owner's mount or passenger, or a tamed animal, horse or summon whose owner UUID matches
     * the owner's.
     */
    private boolean isFriendly(Entity other) {
        if (!(other instanceof LivingEntity livingOther)) {
            return false;
        } else {
            LivingEntity owner = this.getSummoner();
            if (owner == null) {
                return livingOther == this;
            } else if (livingOther != this && livingOther != owner) {
                if (livingOther.getUUID().equals(owner.getUUID())) {
                    return true;
                } else if (this.sameTeam(this, livingOther)) {
                    return true;
                } else if (this.hasSameOwner(this, livingOther)) {
                    return true;
                } else if (!livingOther.isAlliedTo(owner) && !owner.isAlliedTo(livingOther)) {
                    if (livingOther.hasPassenger(owner)) {
                        return true;
                    } else if (owner.hasPassenger(livingOther)) {
                        return true;
                    } else {
                        if (livingOther instanceof TamableAnimal tamable) {
                            UUID tamerId = tamable.getOwnerUUID();
                            if (tamerId != null && tamerId.equals(owner.getUUID())) {
                                return true;
                            }
                        }

                        if (livingOther instanceof AbstractHorse horse) {
                            UUID horseOwnerId = horse.getOwnerUUID();
                            if (horseOwnerId != null && horseOwnerId.equals(owner.getUUID())) {
                                return true;
                            }
                        }

                        if (livingOther instanceof IMagicSummon otherSummon) {
                            Entity otherSummoner = otherSummon.getSummoner();
                            return otherSummoner != null && otherSummoner.getUUID().equals(owner.getUUID());
                        } else {
                            return false;
                        }
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    public boolean isAlliedTo(Entity entity) {
        // Widens the base alliance check so anything isFriendly accepts is also treated as allied.
        return super.isAlliedTo(entity) || this.isFriendly(entity);
    }

    public boolean canAttack(LivingEntity target) {
        // Friendliness is checked first, so the base check never runs for friendly targets.
        return !this.isFriendly(target) && super.canAttack(target);
    }

    /**
     * Damage is refused when the summon helper says to ignore it, or when the causing entity is a
     * friendly living entity, so neither the owner nor allied summons can hurt the Keeper.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (IMagicSummon.super.shouldIgnoreDamage(source)) {
            return false;
        } else {
            Entity ent = source.getEntity();
            if (ent instanceof LivingEntity le) {
                if (this.isFriendly(le)) {
                    return false;
                }
            }

            return super.hurt(source, amount);
        }
    }

    private boolean hasLOS(LivingEntity t) {
        return t != null && this.getSensing().hasLineOfSight(t);
    }

    /**
     * A valid new target must be alive, not removed, not friendly, in the same level, within 40
     * blocks (squared distance 1600) and in line of sight; null fails.
     */
    private boolean canAcquireAsNewTarget(LivingEntity t) {
        return t != null && t.isAlive() && !t.isRemoved() && !this.isFriendly(t) && t.level() == this.level() && this.distanceToSqr(t) <= 1600.0 && this.hasLOS(t);
    }

    /**
     * Re-adding a UUID already present does not move it in the order, so eviction goes by first
     * mark. With 64 marks stored, a 65th new one evicts the earliest.
     */
    private void markOwnerHit(LivingEntity target) {
        if (target != null && target.isAlive()) {
            if (!this.isFriendly(target)) {
                this.ownerMarkedEnemies.add(target.getUUID());

                // Drop the oldest marks once the limit is exceeded
                while(this.ownerMarkedEnemies.size() > MAX_OWNER_MARKS) {
                    Iterator<UUID> it = this.ownerMarkedEnemies.iterator();
                    if (it.hasNext()) {
                        it.next();
                        it.remove();
                    }
                }

            }
        }
    }

    /**
     * Drops marks whose entity is not a loaded living entity, is dead, has become friendly, or is
     * more than 60 blocks away (squared distance 3600).
     */
    private void pruneOwnerMarks() {
        if (this.level() instanceof ServerLevel sl) {
            Iterator<UUID> it = this.ownerMarkedEnemies.iterator();

            while(it.hasNext()) {
                UUID id = it.next();
                Entity e = sl.getEntity(id);
                if (!(e instanceof LivingEntity le)) {
                    it.remove();
                } else {
                    if (le.isAlive() && !this.isFriendly(le)) {
                        if (this.distanceToSqr(le) > 3600.0) {
                            it.remove();
                        }
                    } else {
                        it.remove();
                    }
                }
            }

        }
    }

    /**
     * Like pruneOwnerMarks but with no distance limit, so a seen enemy is kept while it stays
     * loaded, alive and hostile.
     */
    private void pruneSeenEnemies() {
        if (this.level() instanceof ServerLevel sl) {
            Iterator<UUID> it = this.seenEnemies.iterator();

            while(it.hasNext()) {
                UUID id = it.next();
                Entity e = sl.getEntity(id);
                if (!(e instanceof LivingEntity le)) {
                    it.remove();
                } else {
                    if (!le.isAlive() || this.isFriendly(le)) {
                        it.remove();
                    }
                }
            }

        }
    }

    /**
     * Returns the nearest remembered enemy that is alive, hostile and visible within range, e.g.
     * range 24 gives a squared limit of 576. On equal distance the first one iterated wins, and
     * HashSet order is unspecified.
     */
    @Nullable
    private LivingEntity findBestVisibleEnemy(double range) {
        if (!(this.level() instanceof ServerLevel sl)) {
            return null;
        } else {
            double rangeSqr = range * range;
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;
            Iterator<UUID> it = this.seenEnemies.iterator();

            while(it.hasNext()) {
                UUID id = it.next();
                Entity e = sl.getEntity(id);
                if (e instanceof LivingEntity le) {
                    if (le.isAlive() && !this.isFriendly(le) && this.hasLOS(le)) {
                        double d2 = this.distanceToSqr(le);
                        if (!(d2 > rangeSqr) && d2 < bestDist) {
                            bestDist = d2;
                            best = le;
                        }
                    }
                }
            }

            return best;
        }
    }

    /**
     * Nearest owner-marked enemy that passes canAcquireAsNewTarget; the >= 1600 test also excludes
     * one at exactly 40 blocks.
     */
    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        if (!(this.level() instanceof ServerLevel sl)) {
            return null;
        } else {
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;
            Iterator<UUID> it = this.ownerMarkedEnemies.iterator();

            while(it.hasNext()) {
                UUID id = it.next();
                Entity e = sl.getEntity(id);
                if (e instanceof LivingEntity le) {
                    if (le.isAlive() && !this.isFriendly(le) && this.canAcquireAsNewTarget(le)) {
                        double d2 = this.distanceToSqr(le);
                        if (!(d2 >= 1600.0) && d2 < bestDist) {
                            bestDist = d2;
                            best = le;
                        }
                    }
                }
            }

            return best;
        }
    }

    /**
     * Does nothing unless the target passes canAcquireAsNewTarget. On success it records the
     * target as seen, blocks retargeting for 10 ticks and starts a full line-of-sight grace
     * period.
     */
    private void forceNewTarget(LivingEntity t) {
        if (this.canAcquireAsNewTarget(t)) {
            this.setTarget(t);
            this.setAggressive(true);
            this.retargetCooldown = 10;
            this.seenEnemies.add(t.getUUID());
            if (this.hasLOS(t)) {
                this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            }

        }
    }

    /**
     * Server only. A current target that is dead, friendly, in another level or beyond 40 blocks
     * is cleared before anything else. During cooldown only the countdown runs. Candidates are
     * then checked in order: the owner's latest victim, the owner's latest attacker, the Keeper's
     * own attacker. A later valid candidate overwrites an earlier one, so the Keeper's own
     * attacker takes precedence.
     */
    private void retargetTick() {
        if (!this.level().isClientSide) {
            LivingEntity cur = this.getTarget();
            if (cur != null && (!cur.isAlive() || this.isFriendly(cur) || cur.level() != this.level() || this.distanceToSqr(cur) > 1600.0)) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.postLosAttackTicks = 0;
                cur = null;
            }

            if (this.retargetCooldown > 0) {
                --this.retargetCooldown;
            } else {
                // Visibility is captured before candidates are chosen; a null target counts as not
                // visible.
                boolean curVisible = this.hasLOS(cur);
                LivingEntity best = null;
                LivingEntity owner = this.getOwner();
                if (owner != null) {
                    // React only to new hits, tracked by their timestamps
                    int ats = owner.getLastHurtMobTimestamp();
                    if (ats != this.cachedOwnerHurtTs) {
                        this.cachedOwnerHurtTs = ats;
                        LivingEntity ownerHitMob = owner.getLastHurtMob();
                        if (SummonTargeting.isRecent(owner, ats) && this.canAcquireAsNewTarget(ownerHitMob)) {
                            this.markOwnerHit(ownerHitMob);
                            best = ownerHitMob;
                        }
                    }

                    int hts = owner.getLastHurtByMobTimestamp();
                    if (hts != this.cachedOwnerHurtByTs) {
                        this.cachedOwnerHurtByTs = hts;
                        LivingEntity ownerAttacker = owner.getLastHurtByMob();
                        if (SummonTargeting.isRecent(owner, hts) && this.canAcquireAsNewTarget(ownerAttacker)) {
                            this.markOwnerHit(ownerAttacker);
                            best = ownerAttacker;
                        }
                    }
                }

                // The self attacker is read outside the timestamp check so the switch rule below
                // can compare against it even when no new hit arrived.
                int sts = this.getLastHurtByMobTimestamp();
                LivingEntity selfAttacker = this.getLastHurtByMob();
                if (sts != this.cachedSelfHurtByTs) {
                    this.cachedSelfHurtByTs = sts;
                    if (SummonTargeting.isRecent(this, sts) && this.canAcquireAsNewTarget(selfAttacker)) {
                        best = selfAttacker;
                    }
                }

                // Switch only if there is no visible target, or we were hit ourselves
                if (best != null && best != cur && (cur == null || !curVisible || best == selfAttacker)) {
                    this.forceNewTarget(best);
                } else {
                    // With no visible target, fallbacks are a nearby marked enemy, then a
                    // remembered enemy within 24 blocks. Failing both, the target is dropped only
                    // once the grace period has run out.
                    if (cur == null || !curVisible) {
                        LivingEntity marked = this.findMarkedEnemyNearby();
                        if (marked != null) {
                            this.forceNewTarget(marked);
                            return;
                        }

                        LivingEntity seen = this.findBestVisibleEnemy(24.0);
                        if (seen != null) {
                            this.forceNewTarget(seen);
                            return;
                        }

                        if (cur != null && this.postLosAttackTicks <= 0) {
                            this.setTarget(null);
                            this.setAggressive(false);
                            this.getNavigation().stop();
                        }
                    }

                }
            }
        }
    }

    /**
     * Goal priorities are lower-is-first: float, attack, follow the owner, stroll, look. Target
     * goals run from revenge, through the owner's attacker and the owner's victim, to protecting
     * the owner.
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new KeeperAnimatedWarlockAttackGoal(this, 1.0, 10, 30) {
            // Stops attacking when the Keeper's target is not this goal's target, or the target is
            // dead, friendly, more than about 28 blocks away (squared distance 800), or the grace
            // countdown is at zero.
            public boolean canContinueToUse() {
                if (SummonedKeeperEntity.this.getTarget() != this.target) {
                    return false;
                } else {
                    LivingEntity goalTarget = this.target;
                    LivingEntity keeperTarget = SummonedKeeperEntity.this.getTarget();
                    if (keeperTarget != null && goalTarget != null && keeperTarget.getUUID().equals(goalTarget.getUUID())) {
                        if (goalTarget.isAlive() && !SummonedKeeperEntity.this.isFriendly(goalTarget)) {
                            if (SummonedKeeperEntity.this.distanceToSqr(goalTarget) > 800.0) {
                                return false;
                            } else {
                                return SummonedKeeperEntity.this.postLosAttackTicks > 0;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        });
        this.goalSelector.addGoal(3, new GenericFollowOwnerGoal(this, this::getSummoner, FOLLOW_SPEED, FOLLOW_START_DIST, FOLLOW_STOP_DIST, false, DISABLE_GOAL_TELEPORT) {
            // Following is suppressed while the Keeper has any target, so combat takes precedence
            // over staying close to the owner.
            public boolean canUse() {
                if (SummonedKeeperEntity.this.getSummoner() == null) {
                    return false;
                } else {
                    return super.canUse() && SummonedKeeperEntity.this.getTarget() == null;
                }
            }

            public boolean canContinueToUse() {
                if (SummonedKeeperEntity.this.getSummoner() == null) {
                    return false;
                } else {
                    return super.canContinueToUse() && SummonedKeeperEntity.this.getTarget() == null;
                }
            }
        });
        this.goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new GenericOwnerHurtByTargetGoal(this, this::getSummoner) {
            // Adds the same recency and acquisition checks retargetTick uses on top of the base
            // owner-defence goal; no owner means the goal never starts.
            public boolean canUse() {
                LivingEntity owner = SummonedKeeperEntity.this.getOwner();
                return owner == null ? false : SummonTargeting.isRecent(owner, owner.getLastHurtByMobTimestamp()) && SummonedKeeperEntity.this.canAcquireAsNewTarget(owner.getLastHurtByMob()) && super.canUse();
            }
        });
        this.targetSelector.addGoal(3, new GenericOwnerHurtTargetGoal(this, this::getSummoner) {
            public boolean canUse() {
                LivingEntity owner = SummonedKeeperEntity.this.getOwner();
                return owner == null ? false : SummonTargeting.isRecent(owner, owner.getLastHurtMobTimestamp()) && SummonedKeeperEntity.this.canAcquireAsNewTarget(owner.getLastHurtMob()) && super.canUse();
            }
        });
        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }

    /**
     * Returns PASS for every player and hand, so interacting with the Keeper never handles the
     * interaction.
     */
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Steps run in a fixed order: drop an out-of-range target, handle the teleport delay, run the
     * base AI, update line of sight, prune memories, and retarget last so it sees the pruned sets.
     */
    public void aiStep() {
        LivingEntity cur;
        if (!this.level().isClientSide) {
            cur = this.getTarget();
            if (cur != null && (cur.level() != this.level() || this.distanceToSqr(cur) > 1600.0)) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.postLosAttackTicks = 0;
            }
        }

        if (!this.level().isClientSide) {
            LivingEntity owner = this.getOwner();
            if (owner != null) {
                // Teleport to the owner only after being idle and far away for a while
                if (this.getTarget() != null) {
                    this.teleportDelayTicks = 40;
                } else if (this.teleportDelayTicks > 0) {
                    --this.teleportDelayTicks;
                }

                if (this.teleportDelayTicks == 0 && this.distanceToSqr(owner) > 400.0) {
                    this.teleportToOwner();
                    this.teleportDelayTicks = 40;
                }
            }
        }

        super.aiStep();
        cur = this.getTarget();
        if (cur != null && cur.isAlive()) {
            // Keep chasing for a grace period after line of sight is lost
            if (this.hasLOS(cur)) {
                this.seenEnemies.add(cur.getUUID());
                this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            } else if (this.postLosAttackTicks > 0) {
                --this.postLosAttackTicks;
            } else {
                UUID tid = cur.getUUID();
                this.ownerMarkedEnemies.remove(tid);
                this.seenEnemies.remove(tid);
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.retargetCooldown = 20;
            }
        } else {
            // No live target, so the grace period is cleared.
            this.postLosAttackTicks = 0;
        }

        this.pruneOwnerMarks();
        this.pruneSeenEnemies();
        this.retargetTick();
    }

    /**
     * Up to 10 tries at a random spot around the owner, X and Z offset by -3 to 3 and Y by -1 to
     * 1; the first successful teleport stops pathing. If every try fails the Keeper stays put
     * until the next delay.
     */
    private void teleportToOwner() {
        LivingEntity owner = this.getOwner();
        if (owner != null) {
            for(int i = 0; i < 10; ++i) {
                int x = this.random.nextInt(7) - 3;
                int y = this.random.nextInt(3) - 1;
                int z = this.random.nextInt(7) - 3;
                double nx = owner.getX() + x;
                double ny = owner.getY() + y;
                double nz = owner.getZ() + z;
                if (this.randomTeleport(nx, ny, nz, false)) {
                    this.getNavigation().stop();
                    return;
                }
            }

        }
    }

    /**
     * UUID collections are written as a count plus indexed keys. The mark list keeps insertion
     * order, so eviction order survives a reload.
     */
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.ownerUUID != null) {
            tag.putUUID("Owner", this.ownerUUID);
        }

        tag.putInt("SelfTs", this.cachedSelfHurtByTs);
        tag.putInt("OwnAtkTs", this.cachedOwnerHurtTs);
        tag.putInt("OwnHurtTs", this.cachedOwnerHurtByTs);
        List<UUID> markList = new ArrayList<>(this.ownerMarkedEnemies);
        tag.putInt("OwnerMarkCount", markList.size());

        for(int i = 0; i < markList.size(); ++i) {
            tag.putUUID("OwnerMark_" + i, markList.get(i));
        }

        List<UUID> seenList = new ArrayList<>(this.seenEnemies);
        tag.putInt("SeenCount", seenList.size());

        for(int i = 0; i < seenList.size(); ++i) {
            tag.putUUID("Seen_" + i, seenList.get(i));
        }

        tag.putInt("KeeperLevel", this.keeperLevel);
        tag.putInt("PostLosAttackTicks", this.postLosAttackTicks);
    }

    /**
     * A missing integer key reads as 0, so absent timestamps load as 0 rather than -1 and absent
     * counts load nothing. A missing level keeps the current one. Stats are reapplied without
     * refilling health, so the saved health value stands.
     */
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.cachedSelfHurtByTs = tag.getInt("SelfTs");
        this.cachedOwnerHurtTs = tag.getInt("OwnAtkTs");
        this.cachedOwnerHurtByTs = tag.getInt("OwnHurtTs");
        this.ownerMarkedEnemies.clear();
        int markCount = tag.getInt("OwnerMarkCount");

        for(int i = 0; i < markCount; ++i) {
            this.ownerMarkedEnemies.add(tag.getUUID("OwnerMark_" + i));
        }

        this.seenEnemies.clear();
        int seenCount = tag.getInt("SeenCount");

        for(int i = 0; i < seenCount; ++i) {
            this.seenEnemies.add(tag.getUUID("Seen_" + i));
        }

        if (tag.contains("KeeperLevel")) {
            this.keeperLevel = Mth.clamp(tag.getInt("KeeperLevel"), 1, 3);
        }

        this.postLosAttackTicks = tag.getInt("PostLosAttackTicks");
        this.updateStatsForLevel();
    }
}
