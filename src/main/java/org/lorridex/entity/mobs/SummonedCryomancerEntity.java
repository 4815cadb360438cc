/*
 * Runs a summoned cryomancer that fights for an owner. The owner is found through SummonManager on
 * the server and through a stored UUID otherwise. The owner, its allies, teammates, mounts, tamed
 * animals and other summons count as friendly, so the mob never targets them or takes damage from
 * them. On each tick, aiStep drops targets that are too far away, counts down spell cooldowns,
 * teleports toward a distant owner when idle, tracks a line-of-sight grace period, prunes
 * remembered enemies and then calls retargetTick. CryoAttackGoal picks a frost spell from
 * distance, cooldowns and a single polar-bear summon, while a level from 1 to 3 scales health and
 * spell levels, and all of this state is saved to and read back from NBT.
 */
package org.lorridex.entity.mobs;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericFollowOwnerGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtByTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericOwnerHurtTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericProtectOwnerTargetGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.WizardAttackGoal;
import io.redspace.ironsspellbooks.entity.mobs.wizards.cryomancer.CryomancerEntity;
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

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.SummonTargeting;

public class SummonedCryomancerEntity extends CryomancerEntity implements IMagicSummon {

    /**
     * Follow settings passed to GenericFollowOwnerGoal in registerGoals; CUSTOM_TELEPORT_DIST is
     * only used by aiStep's own teleport check, compared squared as 400.
     */
    private static final double FOLLOW_SPEED = 1.30;
    private static final float FOLLOW_START_DIST = 10.0f;
    private static final float FOLLOW_STOP_DIST = 3.0f;
    private static final float DISABLE_GOAL_TELEPORT = 2048.0f;
    private static final float CUSTOM_TELEPORT_DIST = 20.0f;
    /**
     * Grace of 200 ticks (10 seconds at 20 ticks per second) that a target keeps after sight of it
     * is lost; it is refilled whenever sight is confirmed in aiStep, canUse, canContinueToUse or
     * forceNewTarget.
     */
    private static final int POST_LOS_ATTACK_TICKS = 200;

    /**
     * Remaining grace ticks; aiStep counts it down only while the target is out of sight and drops
     * the target once it reaches zero.
     */
    int postLosAttackTicks = 0;
    /**
     * Set to 100 ticks when an idle potion is started, so idle drinking is at most once every 5
     * seconds.
     */
    private int idlePotionCooldown = 0;
    /**
     * Reset to 40 whenever there is a target or a cast and counted down only while idle; the owner
     * teleport may fire only at zero.
     */
    private int teleportDelayTicks = 0;

    /**
     * Last hurt timestamps already handled by retargetTick, so each new hit is acted on once. They
     * start at -1 so that the first value read always counts as new.
     */
    private int cachedSelfHurtByTs = -1;
    private int cachedOwnerHurtTs = -1;
    private int cachedOwnerHurtByTs = -1;
    /**
     * Ticks during which retargetTick skips choosing a target: 10 after forceNewTarget and 20
     * after the grace runs out in aiStep.
     */
    private int retargetCooldown = 0;

    /**
     * Insertion-ordered so that trimming in markOwnerHit drops the oldest mark first; the list
     * holds enemies tied to the owner's recent fights.
     */
    private final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();
    private static final int MAX_OWNER_MARKS = 64;
    /**
     * Every target ever held while visible; it has no size cap and is only shrunk by
     * pruneSeenEnemies.
     */
    private final HashSet<UUID> seenEnemies = new HashSet<>();

    /**
     * Fallback for getOwner when SummonManager has no answer; saved under "Owner".
     */
    @Nullable
    private UUID ownerUUID;

    /**
     * Always kept in 1..3 by the clamps in setCryomancerLevel and readAdditionalSaveData.
     */
    private int cryomancerLevel = 1;

    /**
     * True only while super.cancelCast runs, so a castComplete reached through a cancel does not
     * count as a finished bear summon.
     */
    private boolean cancellingCast;

    /**
     * Once set, SUMMON_POLAR_BEAR_SPELL is never chosen again by doSpellAction; it survives
     * reloads through "BearSummonUsed".
     */
    private boolean bearSummonUsed = false;

    /**
     * Base max health for levels 1, 2 and 3.
     */
    private static final double HP_L1 = 20.0;
    private static final double HP_L2 = 40.0;
    private static final double HP_L3 = 60.0;

    @Override
    public void cancelCast() {
        // The finally clears the flag even if super.cancelCast throws, so later normal completions
        // are not wrongly treated as cancels.
        cancellingCast = true;
        try { super.cancelCast(); } finally { cancellingCast = false; }
    }

    @Override
    public void castComplete() {
        // Casting data is read before super.castComplete is called.
        MagicData md = getMagicData();
        SpellData castingSpell = md.getCastingSpell();
        // A cast that ran its whole duration has none left; a cast ended early still has some
        // remaining and does not set the flag.
        boolean finishedThisTick = md.getCastDurationRemaining() <= 0;

        if (!level().isClientSide && !cancellingCast
                && castingSpell != null
                && finishedThisTick
                && castingSpell.getSpell() == SpellRegistry.SUMMON_POLAR_BEAR_SPELL.get()) {
            bearSummonUsed = true;
        }

        super.castComplete();
    }

    public int getCryomancerLevel() { return cryomancerLevel; }

    public void setCryomancerLevel(int lvl) {
        // Out-of-range input is clamped, e.g. 5 becomes 3 and 0 becomes 1. Max health is raised
        // before healing because setHealth caps at the current max, so level 3 really starts at 60
        // HP.
        cryomancerLevel = Mth.clamp(lvl, 1, 3);
        updateStatsForLevel();
        setHealth(getMaxHealth());
    }

    /**
     * Sets base max health to 20, 40 or 60 and does nothing if the attribute is absent. Current
     * health is left as it is, so callers heal afterwards when needed.
     */
    private void updateStatsForLevel() {
        var maxHp = getAttribute(Attributes.MAX_HEALTH);
        if (maxHp == null) return;
        int lvl = getCryomancerLevel();
        double hp = (lvl == 1) ? HP_L1 : (lvl == 2) ? HP_L2 : HP_L3;
        maxHp.setBaseValue(hp);
    }

    /**
     * Spell levels per cryomancer level; at level 2, for example, icicle and cone of cold cast at
     * 4, ice block at 2, frost step at 3 and polar bear at 5.
     */
    int getIcicleLevel()    { return getCryomancerLevel() == 1 ? 1 : getCryomancerLevel() == 2 ? 4 : 7; }
    int getConeOfColdLevel(){ return getCryomancerLevel() == 1 ? 1 : getCryomancerLevel() == 2 ? 4 : 7; }
    int getIceBlockLevel()  { return getCryomancerLevel() == 1 ? 1 : getCryomancerLevel() == 2 ? 2 : 4; }
    int getFrostStepLevel() { return getCryomancerLevel() == 1 ? 1 : getCryomancerLevel() == 2 ? 3 : 5; }
    int getPolarBearLevel() { return getCryomancerLevel() == 1 ? 1 : getCryomancerLevel() == 2 ? 5 : 10; }

    public SummonedCryomancerEntity(EntityType<? extends CryomancerEntity> type, Level world) {
        // By the time the body after super runs, field initializers have set cryomancerLevel to 1,
        // so the stats set at the end are for level 1 (20 HP).
        super(type, world);
        this.xpReward = 0;
        this.setPersistenceRequired();
        if (this.getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
            ground.setCanPassDoors(true);
        }

        // If looking up or equipping the armour throws, the error is swallowed and the mob spawns
        // without it; drop chance 0 keeps the armour from ever dropping.
        try {
            this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.CRYOMANCER_HELMET.get()));
            this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.CRYOMANCER_CHESTPLATE.get()));
            this.setDropChance(EquipmentSlot.HEAD, 0.0f);
            this.setDropChance(EquipmentSlot.CHEST, 0.0f);
        } catch (Throwable ignored) {}

        AttributeInstance attribute = this.getAttribute(Attributes.STEP_HEIGHT);
        // A step height of 1.1 lets it walk straight up full one-block ledges.
        if (attribute != null) attribute.setBaseValue(1.1F);

        updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    @Override
    public Component getDisplayName() {
        // Fixed literal text, not a translation key.
        return Component.literal("Summoned Cryomancer");
    }

    public void setOwner(@Nullable LivingEntity owner) {
        // The UUID is always stored, but SummonManager is only updated on the server and only for
        // a non-null owner; passing null clears only the UUID.
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        if (owner != null && !level().isClientSide) {
            SummonManager.setOwner(this, owner);
        }
    }

    /**
     * Sets only the UUID, without registering with SummonManager.
     */
    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Nullable
    public LivingEntity getOwner() {
        // Lookup order: SummonManager (server only), then any living entity with the stored UUID
        // in this server level, then a player with that UUID, which also covers the client.
        if (!level().isClientSide) {
            if (SummonManager.getOwner(this) instanceof LivingEntity le) return le;
        }

        try {
            var uuid = ownerUUID;
            if (uuid == null) return null;
            if (level() instanceof ServerLevel server) {
                if (server.getEntity(uuid) instanceof LivingEntity le) return le;
            }
            return level().getPlayerByUUID(uuid);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public LivingEntity getSummoner() { return this.getOwner(); }

    /**
     * Makes onUnSummon run its teardown once even if it is called again.
     */
    private boolean unsummonHandled = false;

    @Override
    public void onUnSummon() {
        if (level().isClientSide) return;
        if (unsummonHandled) return;
        unsummonHandled = true;

        // Combat and movement are cleared before the summon is unregistered and discarded.
        setTarget(null);
        setAggressive(false);
        if (getNavigation() != null) getNavigation().stop();

        SummonManager.removeSummon(this);
        SummonManager.stopTrackingExpiration(this);

        discard();
    }

    @Override
    public void die(DamageSource cause) { IMagicSummon.super.onDeathHelper(); super.die(cause); }

    @Override
    public void remove(RemovalReason reason) { super.remove(reason); IMagicSummon.super.onRemovedHelper(this); }

    private boolean sameTeam(Entity a, Entity b) {
        // Two entities without teams are not a team, since ta must be non-null.
        if (a == null || b == null) return false;
        var ta = a.getTeam();
        var tb = b.getTeam();
        return ta != null && ta.equals(tb);
    }

    private boolean hasSameOwner(Entity a, Entity b) {
        // Both sides must be magic summons whose summoners are non-null and share a UUID.
        if (a instanceof IMagicSummon ma && b instanceof IMagicSummon mb) {
            var oa = ma.getSummoner();
            var ob = mb.getSummoner();
            return oa != null && ob != null && oa.getUUID().equals(ob.getUUID());
        }
        return false;
    }

    private boolean isFriendly(Entity ent) {
        // With no owner, only the mob itself is friendly. Otherwise a match on any check counts:
        // e.g. a wolf whose tame owner UUID equals the owner's, a horse owned by them, the owner's
        // mount or rider, or another summon of the same summoner.
        if (!(ent instanceof LivingEntity le)) return false;
        var owner = getSummoner();
        if (owner == null) return le == this;
        if (le == this || le == owner) return true;
        if (le.getUUID().equals(owner.getUUID())) return true;
        if (sameTeam(this, le)) return true;
        if (hasSameOwner(this, le)) return true;
        if (le.isAlliedTo(owner) || owner.isAlliedTo(le)) return true;
        if (le.hasPassenger(owner) || owner.hasPassenger(le)) return true;
        if (le instanceof TamableAnimal tame) {
            var tameOwnerUUID = tame.getOwnerUUID();
            if (tameOwnerUUID != null && tameOwnerUUID.equals(owner.getUUID())) return true;
        }
        if (le instanceof AbstractHorse horse) {
            var horseOwnerUUID = horse.getOwnerUUID();
            if (horseOwnerUUID != null && horseOwnerUUID.equals(owner.getUUID())) return true;
        }
        if (le instanceof IMagicSummon summon) {
            var s = summon.getSummoner();
            if (s != null && s.getUUID().equals(owner.getUUID())) return true;
        }
        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) { return super.isAlliedTo(other) || isFriendly(other); }

    @Override
    public boolean canAttack(LivingEntity target) { return !isFriendly(target) && super.canAttack(target); }

    @Override
    public boolean hurt(DamageSource src, float amt) {
        // Damage is ignored when the summon helper says so or when its causing entity is friendly,
        // e.g. an arrow shot by the owner.
        if (IMagicSummon.super.shouldIgnoreDamage(src)) return false;
        if (src.getEntity() instanceof LivingEntity le && isFriendly(le)) return false;
        return super.hurt(src, amt);
    }

    /**
     * Reports whether a friendly entity stands on the eye-to-eye line to the target, which blocks
     * counterspell and ice block. It returns false on the client, for a dead or null target, and
     * when both eyes coincide.
     */
    private boolean isFriendlyBetweenMeAnd(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || level().isClientSide) return false;
        Vec3 from = this.getEyePosition();
        Vec3 to = target.getEyePosition();
        Vec3 delta = to.subtract(from);
        if (delta.length() < 1.0e-4) return false;

        // The search box is this mob's box stretched along the whole line plus 1 block, so that
        // every entity near the segment is a candidate.
        AABB aabb = this.getBoundingBox().expandTowards(delta).inflate(1.0d);
        List<LivingEntity> blockers = level().getEntitiesOfClass(
                LivingEntity.class,
                aabb,
                e -> e.isAlive() && e != this && e != target && isFriendly(e)
        );
        for (LivingEntity blocker : blockers) {
            // Each blocker's box is widened by 0.35 before clipping. The hit only counts if it is
            // nearer than the target, e.g. an ally 5 blocks out on a 10-block line gives 25 < 100.
            Optional<Vec3> clip = blocker.getBoundingBox().inflate(0.35d).clip(from, to);
            if (clip.isPresent() && from.distanceToSqr(clip.get()) < from.distanceToSqr(to)) return true;
        }
        return false;
    }

    /**
     * Null-safe wrapper around the mob's Sensing line-of-sight check.
     */
    private boolean hasLOS(LivingEntity t) { return t != null && this.getSensing().hasLineOfSight(t); }

    private void markOwnerHit(LivingEntity t) {
        // Dead or friendly entities are never marked. Re-adding an existing UUID keeps its
        // original position in the order.
        if (t == null || !t.isAlive()) return;
        if (isFriendly(t)) return;
        ownerMarkedEnemies.add(t.getUUID());
        // Evicts the oldest entries until 64 remain, e.g. adding a 65th mark removes the first one
        // added.
        while (ownerMarkedEnemies.size() > MAX_OWNER_MARKS) {
            Iterator<UUID> it = ownerMarkedEnemies.iterator();
            if (it.hasNext()) { it.next(); it.remove(); }
        }
    }

    /**
     * Server only. A mark is dropped if its entity is not found in this level, is dead or
     * friendly, or is farther than 60 blocks (3600 squared).
     */
    private void pruneOwnerMarks() {
        if (!(level() instanceof ServerLevel sl)) return;
        var it = ownerMarkedEnemies.iterator();
        while (it.hasNext()) {
            var id = it.next();
            var e = sl.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) { it.remove(); continue; }
            if (distanceToSqr(le) > (60.0 * 60.0)) { it.remove(); }
        }
    }

    /**
     * Same pruning as for marks but with no distance limit; does nothing on the client.
     */
    private void pruneSeenEnemies() {
        if (!(level() instanceof ServerLevel sl)) return;
        var it = seenEnemies.iterator();
        while (it.hasNext()) {
            var id = it.next();
            var e = sl.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) it.remove();
        }
    }

    @Nullable
    private LivingEntity findBestVisibleEnemy(double maxDist) {
        if (!(level() instanceof ServerLevel sl)) return null;
        double bestSq = Double.MAX_VALUE;
        LivingEntity best = null;
        double limitSq = maxDist * maxDist;
        for (var id : seenEnemies) {
            var e = sl.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) continue;
            if (!hasLOS(le)) continue;
            double d = distanceToSqr(le);
            if (d > limitSq) continue;
            if (d < bestSq) { bestSq = d; best = le; }
        }
        return best;
    }

    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        if (!(level() instanceof ServerLevel sl)) return null;
        double bestSq = Double.MAX_VALUE;
        LivingEntity best = null;
        final double LIMIT = 40.0 * 40.0;
        for (var id : ownerMarkedEnemies) {
            var e = sl.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) continue;
            if (!hasLOS(le)) continue;
            double d = distanceToSqr(le);
            if (d >= LIMIT) continue;
            if (d < bestSq) { bestSq = d; best = le; }
        }
        return best;
    }

    /**
     * Gate for every new target: it must be alive and not removed, not friendly, in the same
     * level, within 40 blocks and visible.
     */
    private boolean canAcquireAsNewTarget(LivingEntity candidate) {
        if (candidate == null || !candidate.isAlive() || candidate.isRemoved()) return false;
        if (isFriendly(candidate)) return false;
        if (candidate.level() != level()) return false;
        if (distanceToSqr(candidate) > (40.0 * 40.0)) return false;
        return hasLOS(candidate);
    }

    private void forceNewTarget(LivingEntity t) {
        // Rechecks the gate, so any candidate passed in is safe to hand over. On success it holds
        // the target for 10 ticks before retargeting and remembers it as seen.
        if (!canAcquireAsNewTarget(t)) return;
        setTarget(t);
        setAggressive(true);
        retargetCooldown = 10;
        seenEnemies.add(t.getUUID());
        if (hasLOS(t)) postLosAttackTicks = POST_LOS_ATTACK_TICKS;
    }

    /**
     * Server-side target selection, called at the end of aiStep.
     */
    private void retargetTick() {
        if (level().isClientSide) return;

        LivingEntity cur = getTarget();
        if (cur != null) {
            // A current target that died, became friendly, changed level or went past 40 blocks is
            // dropped at once, even during the cooldown.
            if (!cur.isAlive() || isFriendly(cur) || cur.level() != level() || distanceToSqr(cur) > (40.0 * 40.0)) {
                setTarget(null);
                setAggressive(false);
                getNavigation().stop();
                postLosAttackTicks = 0;
                cur = null;
            }
        }

        // Returning here leaves the cached timestamps untouched, so hits that happen during the
        // cooldown are still seen once it ends.
        if (retargetCooldown > 0) { retargetCooldown--; return; }

        boolean currentVisible = (cur != null) && hasLOS(cur);
        LivingEntity desired = null;

        // The owner's hit target is read first, then the owner's attacker; a later match
        // overwrites desired, so the owner's attacker wins over the owner's target.
        var owner = getOwner();
        if (owner != null) {
            int ownerHurtTs = owner.getLastHurtMobTimestamp();
            if (ownerHurtTs != cachedOwnerHurtTs) {
                cachedOwnerHurtTs = ownerHurtTs;
                var t = owner.getLastHurtMob();
                // Acts only when the timestamp changed and SummonTargeting.isRecent accepts it;
                // the victim is also marked for later use by findMarkedEnemyNearby.
                if (SummonTargeting.isRecent(owner, ownerHurtTs) && canAcquireAsNewTarget(t)) { desired = t; markOwnerHit(t); }
            }
            int ownerHurtByTs = owner.getLastHurtByMobTimestamp();
            if (ownerHurtByTs != cachedOwnerHurtByTs) {
                cachedOwnerHurtByTs = ownerHurtByTs;
                var t = owner.getLastHurtByMob();
                if (SummonTargeting.isRecent(owner, ownerHurtByTs) && canAcquireAsNewTarget(t)) { desired = t; markOwnerHit(t); }
            }
        }

        // This mob's own attacker is checked last, so it overrides the owner's cues when all three
        // are new at once.
        int selfHurtByTs = getLastHurtByMobTimestamp();
        LivingEntity attacker = getLastHurtByMob();
        if (selfHurtByTs != cachedSelfHurtByTs) {
            cachedSelfHurtByTs = selfHurtByTs;
            if (SummonTargeting.isRecent(this, selfHurtByTs) && canAcquireAsNewTarget(attacker)) { desired = attacker; }
        }

        // Switches when the cue differs from the current target and there is no current target,
        // the current target is out of sight, or the cue is this mob's own attacker. A visible
        // target is kept against owner cues alone.
        if (desired != null && desired != cur && (cur == null || !currentVisible || desired == attacker)) { forceNewTarget(desired); return; }
        // With nothing visible, it falls back to a marked enemy within 40 blocks, then a seen
        // enemy within 24, and only drops the current target once its grace is used up.
        if (cur == null || !currentVisible) {
            var marked = findMarkedEnemyNearby();
            if (marked != null) { forceNewTarget(marked); return; }
            var vis = findBestVisibleEnemy(24.0);
            if (vis != null) { forceNewTarget(vis); return; }
            if (cur != null && postLosAttackTicks <= 0) { setTarget(null); setAggressive(false); getNavigation().stop(); }
        }
    }

    /**
     * Spell-choosing attack goal. Cooldowns are in ticks (cone of cold and ice block 400, icicle
     * 40, frost step 160, counterspell 300) and are counted down by aiStep through tickCooldowns,
     * not by tick.
     */
    private static class CryoAttackGoal extends WizardAttackGoal {
        private final SummonedCryomancerEntity cryo;

        private int coneOfColdCooldownTicks = 0;
        private int iceBlockCooldownTicks = 0;
        private int icicleCooldownTicks = 0;
        private int frostStepCooldownTicks = 0;
        private int counterspellCooldownTicks = 0;

        /**
         * Edge detector for the target's casting; the window is set to 10 on the tick a cast ends
         * and counted down after super.tick.
         */
        private boolean targetWasCastingLastTick = false;
        private int postCastCounterspellWindowTicks = 0;

        private static final int CONE_OF_COLD_COOLDOWN  = 20 * 20;
        private static final int ICE_BLOCK_COOLDOWN     = 20 * 20;
        private static final int ICICLE_COOLDOWN        = 2  * 20;
        private static final int FROST_STEP_COOLDOWN    = 8  * 20;
        private static final int COUNTERSPELL_COOLDOWN  = 15 * 20;

        private final float attackRadius;
        private final float attackRadiusSqr;

        /**
         * Fixes the radius at 20 blocks (400 squared) and turns off the parent's allowFleeing
         * flag.
         */
        public CryoAttackGoal(SummonedCryomancerEntity cryo, double speedMod, int minAtk, int maxAtk) {
            super(cryo, speedMod, minAtk, maxAtk);
            this.cryo = cryo;
            this.attackRadius = 20.0f;
            this.attackRadiusSqr = attackRadius * attackRadius;
            this.allowFleeing = false;
        }

        private boolean isTargetCastingSpell(LivingEntity t) {
            // Players are checked through their MagicData and spellcasting mobs through isCasting;
            // any other entity counts as not casting.
            if (t instanceof Player p) return MagicData.getPlayerMagicData(p).isCasting();
            return t instanceof AbstractSpellCastingMob mob && mob.isCasting();
        }

        @Override
        public boolean canUse() {
            // Starting the goal needs sight of a live, unfriendly target while not already
            // casting, and a successful start refills the line-of-sight grace.
            if (!super.canUse()) return false;
            LivingEntity tgt = this.target;
            if (tgt == null || !tgt.isAlive()) return false;
            if (cryo.isFriendly(tgt)) return false;
            if (cryo.isCasting()) return false;
            if (cryo.getSensing().hasLineOfSight(tgt)) { cryo.postLosAttackTicks = POST_LOS_ATTACK_TICKS; return true; }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends as soon as the mob's target differs from the goal's, e.g. after retargetTick
            // switched it.
            if (cryo.getTarget() != this.target) return false;
            LivingEntity tgt = this.target;
            if (tgt == null || !tgt.isAlive()) return false;
            if (cryo.isFriendly(tgt)) return false;
            // An ongoing cast keeps the goal running even without sight, so casts are not cut off
            // by cover.
            if (cryo.isCasting()) return true;
            if (cryo.getSensing().hasLineOfSight(tgt)) { cryo.postLosAttackTicks = POST_LOS_ATTACK_TICKS; return true; }
            // Out of sight the goal runs on while the grace that aiStep counts down lasts.
            return cryo.postLosAttackTicks > 0;
        }

        @Override
        public void stop() { super.stop(); cryo.postLosAttackTicks = 0; cryo.setAggressive(false); }

        @Override
        public void tick() {
            // The casting check runs before super.tick, so the window is already 10 on the tick
            // the target's cast ends and reads 9 once this tick finishes.
            LivingEntity tgt = this.target;
            if (tgt != null && tgt.isAlive()) {
                boolean nowCasting = isTargetCastingSpell(tgt);
                if (targetWasCastingLastTick && !nowCasting) postCastCounterspellWindowTicks = 10;
                targetWasCastingLastTick = nowCasting;
            } else {
                targetWasCastingLastTick = false;
            }
            super.tick();
            if (postCastCounterspellWindowTicks > 0) postCastCounterspellWindowTicks--;
        }

        /**
         * Each counter stops at zero and never goes negative.
         */
        private void tickCooldowns() {
            if (coneOfColdCooldownTicks > 0) coneOfColdCooldownTicks--;
            if (iceBlockCooldownTicks > 0)   iceBlockCooldownTicks--;
            if (icicleCooldownTicks > 0)     icicleCooldownTicks--;
            if (frostStepCooldownTicks > 0)  frostStepCooldownTicks--;
            if (counterspellCooldownTicks > 0) counterspellCooldownTicks--;
        }

        /**
         * The "WH_" keys share the entity's own tag with the fields saved by
         * addAdditionalSaveData.
         */
        private void saveCooldowns(CompoundTag tag) {
            tag.putInt("WH_coneOfColdCooldownTicks", coneOfColdCooldownTicks);
            tag.putInt("WH_iceBlockCooldownTicks", iceBlockCooldownTicks);
            tag.putInt("WH_icicleCooldownTicks", icicleCooldownTicks);
            tag.putInt("WH_frostStepCooldownTicks", frostStepCooldownTicks);
            tag.putInt("WH_counterspellCooldownTicks", counterspellCooldownTicks);
        }

        private void loadCooldowns(CompoundTag tag) {
            // Values are clamped to 0..12000 ticks (10 minutes); missing keys read as 0, which
            // means ready.
            coneOfColdCooldownTicks = Math.max(0, Math.min(20 * 60 * 10, tag.getInt("WH_coneOfColdCooldownTicks")));
            iceBlockCooldownTicks   = Math.max(0, Math.min(20 * 60 * 10, tag.getInt("WH_iceBlockCooldownTicks")));
            icicleCooldownTicks     = Math.max(0, Math.min(20 * 60 * 10, tag.getInt("WH_icicleCooldownTicks")));
            frostStepCooldownTicks  = Math.max(0, Math.min(20 * 60 * 10, tag.getInt("WH_frostStepCooldownTicks")));
            counterspellCooldownTicks = Math.max(0, Math.min(20 * 60 * 10, tag.getInt("WH_counterspellCooldownTicks")));
        }

        @Override
        protected void doSpellAction() {
            // Snapshot used to restore all cooldowns when the chosen cast is vetoed or fails to
            // start.
            var oldConeOfCold = coneOfColdCooldownTicks;
            var oldIceBlock   = iceBlockCooldownTicks;
            var oldIcicle     = icicleCooldownTicks;
            var oldFrostStep  = frostStepCooldownTicks;
            var oldCounterspell = counterspellCooldownTicks;

            LivingEntity tgt = this.target;
            if (tgt == null || !tgt.isAlive()) return;
            // No new spell while a cast or potion is in progress.
            if (spellCastingMob.isCasting() || spellCastingMob.isDrinkingPotion()) return;

            // Distance is floored at 1 before the square root, so d is at least 1; e.g. a target 3
            // blocks away gives 9, then 3.
            double d = Math.max(cryo.distanceToSqr(tgt), 1.0);
            d = Math.sqrt(d);
            RandomSource rnd = cryo.getRandom();

            float hp = cryo.getHealth() / cryo.getMaxHealth();
            // At under 60% health and more than 5 blocks away there is a 20% chance per call to
            // drink instead of casting, e.g. 10/20 HP gives 0.5. Both delays are then set to 20
            // ticks.
            if (hp < 0.60F && d > 5.0D && rnd.nextFloat() < 0.20F) {
                spellCastingMob.startDrinkingPotion();
                fleeCooldown = 20;
                spellAttackDelay = 20;
                return;
            }

            AbstractSpell chosen = null;
            int castLevel = 1;

            boolean usedCone = false;
            boolean usedBlock = false;
            boolean usedIcicle = false;
            boolean usedFrostStep = false;
            boolean usedBear = false;
            boolean usedCounterspell = false;

            boolean ready_cone = coneOfColdCooldownTicks <= 0;
            boolean ready_block = iceBlockCooldownTicks <= 0;
            boolean ready_icicle = icicleCooldownTicks <= 0;
            boolean ready_frost = frostStepCooldownTicks <= 0;
            boolean ready_bear = !cryo.bearSummonUsed;
            boolean ready_counter = counterspellCooldownTicks <= 0;

            // A ready counterspell takes priority whenever the target is casting within 24 blocks
            // and no friendly entity blocks the line; it is cast at the cryomancer's own level.
            boolean counterWindow = ready_counter
                    && isTargetCastingSpell(tgt)
                    && d < 24.0D
                    && !cryo.isFriendlyBetweenMeAnd(tgt);

            if (counterWindow) {
                chosen = SpellRegistry.COUNTERSPELL_SPELL.get();
                castLevel = cryo.getCryomancerLevel();
                usedCounterspell = true;
            }

            if (chosen == null) {
                // Up close (under 4.5 blocks) a single roll picks the spell. Under 0.60 it casts
                // cone of cold if ready; otherwise, under 0.80, frost step; otherwise icicle. So a
                // roll of 0.3 with cone cooling down falls through to frost step.
                if (d < 4.5D) {
                    float dice = rnd.nextFloat();
                    if (dice < 0.60F && ready_cone) {
                        chosen = SpellRegistry.CONE_OF_COLD_SPELL.get();
                        castLevel = cryo.getConeOfColdLevel();
                        usedCone = true;
                    } else if (dice < 0.80F && ready_frost) {
                        chosen = SpellRegistry.FROST_STEP_SPELL.get();
                        castLevel = cryo.getFrostStepLevel();
                        usedFrostStep = true;
                    } else if (ready_icicle) {
                        chosen = SpellRegistry.ICICLE_SPELL.get();
                        castLevel = cryo.getIcicleLevel();
                        usedIcicle = true;
                    }
                } else if (d > 12.0D) {
                    if (rnd.nextFloat() < 0.5F && ready_block && !cryo.isFriendlyBetweenMeAnd(tgt)) {
                        chosen = SpellRegistry.ICE_BLOCK_SPELL.get();
                        castLevel = cryo.getIceBlockLevel();
                        usedBlock = true;
                    } else if (ready_icicle) {
                        chosen = SpellRegistry.ICICLE_SPELL.get();
                        castLevel = cryo.getIcicleLevel();
                        usedIcicle = true;
                    }
                } else {
                    // At mid range the unused bear comes first. After that, a roll under 0.7 gives
                    // icicle, under 0.9 gives cone of cold, and otherwise ice block with a clear
                    // line, with icicle as the last fallback, e.g. 0.95 with ice block cooling
                    // down.
                    if (ready_bear) {
                        chosen = SpellRegistry.SUMMON_POLAR_BEAR_SPELL.get();
                        castLevel = cryo.getPolarBearLevel();
                        usedBear = true;
                    } else {
                        float roll = rnd.nextFloat();
                        if (roll < 0.7F && ready_icicle) {
                            chosen = SpellRegistry.ICICLE_SPELL.get();
                            castLevel = cryo.getIcicleLevel();
                            usedIcicle = true;
                        } else if (roll < 0.9F && ready_cone) {
                            chosen = SpellRegistry.CONE_OF_COLD_SPELL.get();
                            castLevel = cryo.getConeOfColdLevel();
                            usedCone = true;
                        } else if (ready_block && !cryo.isFriendlyBetweenMeAnd(tgt)) {
                            chosen = SpellRegistry.ICE_BLOCK_SPELL.get();
                            castLevel = cryo.getIceBlockLevel();
                            usedBlock = true;
                        } else if (ready_icicle) {
                            chosen = SpellRegistry.ICICLE_SPELL.get();
                            castLevel = cryo.getIcicleLevel();
                            usedIcicle = true;
                        }
                    }
                }
            }

            // If nothing is ready, it tries again after a 10-tick delay.
            if (chosen == null) { spellAttackDelay = 10; return; }

            if ((usedCounterspell || usedBlock) && tgt != null) {
                // Counterspell and ice block aim at the target's mid-height.
                Vec3 look = tgt.position().add(0.0, tgt.getBbHeight() * 0.5, 0.0);
                cryo.getLookControl().setLookAt(look.x, look.y, look.z, 45.0f, 0.0f);
            }

            // If the spell's own AI check vetoes the cast, the cooldowns are restored and it
            // retries after 5 ticks.
            if (chosen.shouldAIStopCasting(castLevel, cryo, tgt)) {
                coneOfColdCooldownTicks = oldConeOfCold;
                iceBlockCooldownTicks   = oldIceBlock;
                icicleCooldownTicks     = oldIcicle;
                frostStepCooldownTicks  = oldFrostStep;
                counterspellCooldownTicks = oldCounterspell;
                spellAttackDelay = 5;
                return;
            }

            cryo.initiateCastSpell(chosen, castLevel);
            // A cast that did not actually start is treated like a veto, so cooldowns are only set
            // once casting is confirmed.
            if (!cryo.isCasting()) {
                coneOfColdCooldownTicks = oldConeOfCold;
                iceBlockCooldownTicks   = oldIceBlock;
                icicleCooldownTicks     = oldIcicle;
                frostStepCooldownTicks  = oldFrostStep;
                counterspellCooldownTicks = oldCounterspell;
                spellAttackDelay = 5;
                return;
            }

            // Exactly one used flag can be true, so at most one cooldown is set here.
            if (usedCone) coneOfColdCooldownTicks = CONE_OF_COLD_COOLDOWN;
            else if (usedBlock) iceBlockCooldownTicks = ICE_BLOCK_COOLDOWN;
            else if (usedIcicle) icicleCooldownTicks = ICICLE_COOLDOWN;
            else if (usedFrostStep) frostStepCooldownTicks = FROST_STEP_COOLDOWN;
            else if (usedBear) {
                // The polar bear has no cooldown; it is limited by bearSummonUsed instead.
            } else if (usedCounterspell) {
                counterspellCooldownTicks = COUNTERSPELL_COOLDOWN;
            }

            // The flee cooldown covers the cast plus 7 ticks, e.g. a 20-tick cast gives 27.
            fleeCooldown = 7 + chosen.getCastTime(castLevel);
        }
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        this.spellAttackGoal = new CryoAttackGoal(this, 1.25, 25, 50);
        this.goalSelector.addGoal(2, this.spellAttackGoal);
        // Following the owner only runs when there is an owner, no target and no cast in progress,
        // so combat always takes precedence over following.
        this.goalSelector.addGoal(4, new GenericFollowOwnerGoal(this, this::getSummoner, FOLLOW_SPEED, FOLLOW_START_DIST, FOLLOW_STOP_DIST, false, DISABLE_GOAL_TELEPORT) {
            @Override public boolean canUse() {
                if (SummonedCryomancerEntity.this.getSummoner() == null) return false;
                return super.canUse() && SummonedCryomancerEntity.this.getTarget() == null && !SummonedCryomancerEntity.this.isCasting();
            }
            @Override public boolean canContinueToUse() {
                if (SummonedCryomancerEntity.this.getSummoner() == null) return false;
                return super.canContinueToUse() && SummonedCryomancerEntity.this.getTarget() == null && !SummonedCryomancerEntity.this.isCasting();
            }
        });
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Target goals in priority order: this mob's attacker, the owner's attacker, the owner's
        // victim, then the parent protect goal. The two owner goals are gated by recency and
        // canAcquireAsNewTarget.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new GenericOwnerHurtByTargetGoal(this, this::getSummoner) {
            @Override public boolean canUse() {
                var owner = SummonedCryomancerEntity.this.getOwner();
                if (owner == null) return false;
                int ts = owner.getLastHurtByMobTimestamp();
                if (!SummonTargeting.isRecent(owner, ts)) return false;
                var attacker = owner.getLastHurtByMob();
                if (SummonedCryomancerEntity.this.canAcquireAsNewTarget(attacker)) return super.canUse();
                return false;
            }
        });
        this.targetSelector.addGoal(3, new GenericOwnerHurtTargetGoal(this, this::getSummoner) {
            @Override public boolean canUse() {
                var owner = SummonedCryomancerEntity.this.getOwner();
                if (owner == null) return false;
                int ts = owner.getLastHurtMobTimestamp();
                if (!SummonTargeting.isRecent(owner, ts)) return false;
                var tgt = owner.getLastHurtMob();
                if (SummonedCryomancerEntity.this.canAcquireAsNewTarget(tgt)) return super.canUse();
                return false;
            }
        });
        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }

    /**
     * Assigned in registerGoals; aiStep and the save methods check it for null before use.
     */
    private CryoAttackGoal spellAttackGoal;

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public void aiStep() {
        // Drops a target that changed level or went past 40 blocks before any goal runs this tick.
        if (!this.level().isClientSide) {
            LivingEntity cur = this.getTarget();
            if (cur != null && (cur.level() != this.level() || this.distanceToSqr(cur) > (40.0 * 40.0))) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.postLosAttackTicks = 0;
            }
        }

        if (!this.level().isClientSide && spellAttackGoal != null) spellAttackGoal.tickCooldowns();

        LivingEntity owner = null;
        // With a fresh delay of 0, the first idle tick far from the owner teleports at once. After
        // any fight or cast it takes 40 idle ticks (2 seconds) before another teleport can happen,
        // and only if the owner is more than 20 blocks away.
        if (!this.level().isClientSide && (owner = getOwner()) != null) {
            if (getTarget() == null && !isCasting()) {
                if (teleportDelayTicks > 0) teleportDelayTicks--;
            } else {
                teleportDelayTicks = 40;
            }
            if (teleportDelayTicks == 0) {
                double dsq = distanceToSqr(owner);
                if (dsq > (CUSTOM_TELEPORT_DIST * CUSTOM_TELEPORT_DIST)) {
                    teleportToOwner();
                    teleportDelayTicks = 40;
                }
            }
        }

        super.aiStep();

        // Done after super.aiStep so the goals have already run. Seeing the target refills the
        // grace; otherwise the grace is spent, e.g. 200 ticks keeps an unseen target for 10
        // seconds, after which retargeting pauses for 20 ticks.
        LivingEntity tgt = this.getTarget();
        if (tgt != null && tgt.isAlive()) {
            if (this.hasLOS(tgt)) { seenEnemies.add(tgt.getUUID()); postLosAttackTicks = POST_LOS_ATTACK_TICKS; }
            else {
                if (postLosAttackTicks > 0) postLosAttackTicks--;
                else { this.setTarget(null); this.setAggressive(false); this.getNavigation().stop(); retargetCooldown = 20; }
            }
        } else {
            postLosAttackTicks = 0;
        }

        // The prune methods and retargetTick all return early on the client.
        pruneOwnerMarks();
        pruneSeenEnemies();
        retargetTick();

        if (!this.level().isClientSide) {
            if (idlePotionCooldown > 0) idlePotionCooldown--;
            // While idle, server-side and below 99% health, each tick has a 70% chance to start a
            // potion. A failed roll retries on the next tick, and a success blocks drinking for
            // 100 ticks.
            if (this.getTarget() == null && !this.isCasting() && !this.isDrinkingPotion()) {
                float hp = this.getHealth() / this.getMaxHealth();
                if (hp < 0.99F && idlePotionCooldown <= 0) {
                    if (this.getRandom().nextFloat() < 0.7F) {
                        this.startDrinkingPotion();
                        idlePotionCooldown = 5 * 20;
                    }
                }
            }
        }
    }

    /**
     * Makes up to 10 attempts at a random spot around the owner, offset by -3..3 on x and z and
     * -1..1 on y. It stops navigation on success and silently gives up if all attempts fail.
     */
    private void teleportToOwner() {
        LivingEntity owner = getOwner();
        if (owner == null) return;
        for (int i = 0; i < 10; i++) {
            int dx = this.random.nextInt(7) - 3;
            int dy = this.random.nextInt(3) - 1;
            int dz = this.random.nextInt(7) - 3;
            double x = owner.getX() + dx;
            double y = owner.getY() + dy;
            double z = owner.getZ() + dz;
            if (this.randomTeleport(x, y, z, false)) { this.getNavigation().stop(); return; }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putInt("SelfTs", cachedSelfHurtByTs);
        tag.putInt("OwnAtkTs", cachedOwnerHurtTs);
        tag.putInt("OwnHurtTs", cachedOwnerHurtByTs);
        // Marks are written in order as a count plus indexed keys, so their eviction order
        // survives a reload.
        var marksList = new ArrayList<>(ownerMarkedEnemies);
        tag.putInt("OwnerMarkCount", marksList.size());
        for (int i = 0; i < marksList.size(); i++) tag.putUUID("OwnerMark_" + i, marksList.get(i));
        var seenList = new ArrayList<>(seenEnemies);
        tag.putInt("SeenCount", seenList.size());
        for (int i = 0; i < seenList.size(); i++) tag.putUUID("Seen_" + i, seenList.get(i));
        tag.putInt("CryoLevel", cryomancerLevel);
        tag.putInt("PostLosAttackTicks", postLosAttackTicks);
        tag.putInt("IdlePotionCD", idlePotionCooldown);
        tag.putBoolean("BearSummonUsed", bearSummonUsed);
        if (spellAttackGoal != null) spellAttackGoal.saveCooldowns(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing "Owner" clears the UUID, and a missing count reads as 0, which leaves the sets
        // empty.
        this.ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        cachedSelfHurtByTs = tag.getInt("SelfTs");
        cachedOwnerHurtTs = tag.getInt("OwnAtkTs");
        cachedOwnerHurtByTs = tag.getInt("OwnHurtTs");
        ownerMarkedEnemies.clear();
        int markCount = tag.getInt("OwnerMarkCount");
        for (int i = 0; i < markCount; i++) ownerMarkedEnemies.add(tag.getUUID("OwnerMark_" + i));
        seenEnemies.clear();
        int seenCount = tag.getInt("SeenCount");
        for (int i = 0; i < seenCount; i++) seenEnemies.add(tag.getUUID("Seen_" + i));
        // A missing "CryoLevel" keeps the current level. Max health is then rebuilt from the
        // level, but current health is not changed here.
        if (tag.contains("CryoLevel")) cryomancerLevel = Mth.clamp(tag.getInt("CryoLevel"), 1, 3);
        updateStatsForLevel();
        postLosAttackTicks = tag.getInt("PostLosAttackTicks");
        idlePotionCooldown = tag.getInt("IdlePotionCD");
        bearSummonUsed = tag.getBoolean("BearSummonUsed");
        if (spellAttackGoal != null) spellAttackGoal.loadCooldowns(tag);
    }
}
