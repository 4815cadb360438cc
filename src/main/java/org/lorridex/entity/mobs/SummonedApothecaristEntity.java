/*
 * A summoned spell-casting mob that follows an owner, chooses targets on the owner's behalf,
 * supports friendlies with thrown splash potions, and attacks enemies with spells and harmful
 * potions. Each server tick, aiStep drops targets that are too far away, counts down the attack
 * goal's spell cooldowns and teleports toward a distant owner. It then runs the inherited AI,
 * updates the line-of-sight grace window, prunes its enemy memory, calls retargetTick and finally
 * throws idle heal or buff potions. isFriendly is the one ally test shared by targeting, damage
 * filtering, potion aim checks and the SafeSplashPotion effect filter. The nested
 * ApothecaristAttackGoal picks one action per spell turn, putting potions before a spell chosen by
 * distance, and shares the heal and buff potion cooldowns with the idle logic.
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
import io.redspace.ironsspellbooks.entity.mobs.wizards.alchemist.ApothecaristEntity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.SummonTargeting;
import org.lorridex.registry.MyEntityRegistry;

/**
 * Summoned Apothecarist — casts the Apothecarist spells and throws healing, buff and harm splash potions.
 * Support caster: heals/buffs its owner and allies, fights with Root/Acid Orb/Poison Breath and other spells.
 */
public class SummonedApothecaristEntity extends ApothecaristEntity implements IMagicSummon {

    /* ===================== CONFIG ===================== */

    private static final double FOLLOW_SPEED = 1.3D;
    /**
     * Start and stop distances handed to GenericFollowOwnerGoal in registerGoals. That goal only
     * runs while there is no target and no cast in progress.
     */
    private static final float FOLLOW_START_DIST = 10.0F;
    private static final float FOLLOW_STOP_DIST = 3.0F;
    private static final float DISABLE_GOAL_TELEPORT = 2048.0F;
    /**
     * Distance in blocks beyond which aiStep calls teleportToOwner. It is squared to 400 at the
     * comparison because distanceToSqr returns a squared distance.
     */
    private static final float CUSTOM_TELEPORT_DIST = 20.0F;

    /**
     * Grace window in ticks (200 = 10 s) during which a target that cannot be seen is still
     * pursued. It is refilled each time the target is seen, and aiStep counts it down while the
     * target stays hidden.
     */
    private static final int POST_LOS_ATTACK_TICKS = 200;

    /**
     * Shared by aiStep, retargetTick, forceNewTarget and ApothecaristAttackGoal. A value of zero
     * or below means the out-of-sight grace has run out, and the target may then be dropped.
     */
    int postLosAttackTicks = 0;

    /**
     * Ticks until the idle self-drink in aiStep may fire again. It is set to 100 only when a drink
     * actually starts.
     */
    private int idlePotionCooldown = 0;
    /**
     * Held at 40 while the mob has a target or is casting, and counted down otherwise. A teleport
     * to the owner can only happen once it reaches 0, after about 2 seconds of calm.
     */
    private int teleportDelayTicks = 0;

    // Shared potion cooldowns (synced with AI-launched potions in ApothecaristAttackGoal)
    private int sharedHealPotionCooldown = 0;
    /**
     * Both shared cooldowns are decremented only in aiStep, and they are set by both the idle
     * potion logic and ApothecaristAttackGoal. A throw from either path therefore blocks the other
     * path until the cooldown expires.
     */
    private int sharedBuffPotionCooldown = 0;

    /**
     * Last hurt timestamps already handled by retargetTick, so each hurt event is acted on once.
     * They start at -1, so the first timestamp read always counts as new, and
     * SummonTargeting.isRecent then decides whether it is used.
     */
    private int cachedSelfHurtByTs = -1;
    private int cachedOwnerHurtTs = -1;
    private int cachedOwnerHurtByTs = -1;

    /**
     * While positive, retargetTick returns after its validity check without searching. It is set
     * to 10 after a forced target and to 20 after aiStep drops a target that stayed out of sight.
     */
    private int retargetCooldown = 0;

    /**
     * Fallback owner reference. getOwner resolves it whenever SummonManager does not return a
     * living owner, which includes every call on the client.
     */
    @Nullable private UUID ownerUUID;
    /**
     * Assigned in registerGoals. aiStep and both NBT methods check it for null before using it.
     */
    private ApothecaristAttackGoal spellAttackGoal;
    /**
     * Makes onUnSummon run its cleanup at most once, even if it is called again before removal
     * completes.
     */
    private boolean unsummonHandled = false;

    /* ===================== ENEMY MEMORY ===================== */
    private final LinkedHashSet<UUID> ownerMarkedEnemies = new LinkedHashSet<>();

    /**
     * Cap on remembered owner-marked enemies. The set keeps insertion order, so the entry added
     * first is evicted first. Re-adding a UUID that is already present does not move it.
     */
    private static final int MAX_OWNER_MARKS = 64;

    /**
     * UUIDs of targets that were seen in line of sight at least once. The set has no size cap, but
     * pruneSeenEnemies drops dead, missing or friendly entries every tick.
     */
    private final HashSet<UUID> seenEnemies = new HashSet<>();

    /* ===================== BUFF POOL ===================== */
    private static final List<Holder<MobEffect>> SUPPORT_BUFFS = List.of(
            MobEffects.MOVEMENT_SPEED,
            MobEffects.DIG_SPEED,
            MobEffects.DAMAGE_BOOST,
            MobEffects.REGENERATION,
            MobEffects.DAMAGE_RESISTANCE,
            MobEffects.FIRE_RESISTANCE,
            MobEffects.WATER_BREATHING,
            MobEffects.NIGHT_VISION,
            MobEffects.JUMP,
            MobEffects.HEALTH_BOOST,
            MobEffects.ABSORPTION,
            MobEffects.SATURATION,
            MobEffects.LUCK,
            MobEffects.SLOW_FALLING);

    // Buffs that do nothing useful for non-player mobs; filtered out when the target is a Mob
    private static boolean isMobUselessBuff(Holder<MobEffect> h) {
        // Compares holder identity with the MobEffects constants, the same objects listed in
        // SUPPORT_BUFFS. For a Mob target the 14-entry pool shrinks to 9 entries.
        return h == MobEffects.DIG_SPEED
                || h == MobEffects.WATER_BREATHING
                || h == MobEffects.NIGHT_VISION
                || h == MobEffects.SATURATION
                || h == MobEffects.LUCK;
    }

    /* ===================== LEVEL SCALING ===================== */
    private int apothecaristLevel = 1;

    public int getApothecaristLevel() {
        return this.apothecaristLevel;
    }

    /**
     * Clamps the requested level, so 5 becomes 3 and 0 becomes 1. It then rebases max health and
     * refills health, so a level change leaves the mob at full health for its new maximum.
     */
    public void setApothecaristLevel(int level) {
        this.apothecaristLevel = Mth.clamp(level, 1, 3);
        updateStatsForLevel();
        setHealth(getMaxHealth());
    }

    private void updateStatsForLevel() {
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        if (hp == null)
            return;

        // Maps level to base max health: 1 gives 20, 2 gives 40, 3 gives 60. Any other value falls
        // back to 20, though the setter and NBT load both clamp to 1..3 first.
        int lv = getApothecaristLevel();
        double base = 20.0D;
        if (lv == 2)
            base = 40.0D;
        else if (lv == 3)
            base = 60.0D;

        hp.setBaseValue(base);
    }

    // Spell level helpers — scale with apothecarist level
    int getAcidOrbLevel() {
        // Each spell level helper maps apothecarist level 1/2/3 to a spell level. For example,
        // Acid Orb goes 1/3/6 and Fang Strike goes 1/5/10. Any level other than 1 or 2 takes the
        // third value.
        return this.getApothecaristLevel() == 1 ? 1 : (this.getApothecaristLevel() == 2 ? 3 : 6);
    }

    int getPoisonBreathLevel() {
        return this.getApothecaristLevel() == 1 ? 1 : (this.getApothecaristLevel() == 2 ? 4 : 8);
    }

    int getFireflySwarmLevel() {
        return this.getApothecaristLevel() == 1 ? 1 : (this.getApothecaristLevel() == 2 ? 4 : 8);
    }

    int getFangStrikeLevel() {
        return this.getApothecaristLevel() == 1 ? 1 : (this.getApothecaristLevel() == 2 ? 5 : 10);
    }

    int getStompLevel() {
        return this.getApothecaristLevel() == 1 ? 1 : (this.getApothecaristLevel() == 2 ? 3 : 4);
    }

    int getPoisonArrowLevel() {
        return this.getApothecaristLevel() == 1 ? 1 : (this.getApothecaristLevel() == 2 ? 4 : 8);
    }

    int getRootLevel() {
        return this.getApothecaristLevel() == 1 ? 1 : (this.getApothecaristLevel() == 2 ? 4 : 8);
    }

    int getOakskinLevel() {
        return this.getApothecaristLevel() == 1 ? 1 : (this.getApothecaristLevel() == 2 ? 3 : 6);
    }

    /* ===================== CONSTRUCTOR ===================== */

    public SummonedApothecaristEntity(EntityType<? extends ApothecaristEntity> type, Level level) {
        // A zero xpReward means no experience drops on death. Persistence keeps the summon from
        // despawning naturally.
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();

        // Door pathing flags pair with OpenDoorGoal, which registerGoals adds at priority 1. They
        // are only set when the navigation is ground-based.
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanPassDoors(true);
        }

        // Equip the plagued chestplate; head and chest never drop
        try {
            // Any failure while creating or equipping the chestplate, or setting drop chances, is
            // caught and ignored. The mob is then simply left without that setup.
            this.setItemSlot(EquipmentSlot.CHEST,
                    new ItemStack(ItemRegistry.PLAGUED_CHESTPLATE.get()));
            this.setDropChance(EquipmentSlot.HEAD, 0.0F);
            this.setDropChance(EquipmentSlot.CHEST, 0.0F);
        } catch (Throwable ignored) {
        }

        // Allow climbing 1.1-block ledges, enabling pathing up to 1-block tall walls
        AttributeInstance stepHeight = this.getAttribute(Attributes.STEP_HEIGHT);
        // The attribute may be absent, so it is only set when present.
        if (stepHeight != null)
            stepHeight.setBaseValue(1.1F);

        // Applies level 1 stats, 20 max health, and fills health to match. setApothecaristLevel or
        // NBT loading may change this later.
        updateStatsForLevel();
        this.setHealth(this.getMaxHealth());
    }

    @Override
    public Component getDisplayName() {
        // Always returns this fixed literal, regardless of any custom name.
        return Component.literal("Summoned Apothecarist");
    }

    /**
     * Stores the UUID on both sides, but only registers with SummonManager on the server. Passing
     * null clears the UUID without touching SummonManager.
     */
    public void setOwner(@Nullable LivingEntity owner) {
        this.ownerUUID = (owner != null) ? owner.getUUID() : null;
        if (owner != null && !this.level().isClientSide) {
            SummonManager.setOwner(this, owner);
        }
    }

    /**
     * Sets only the fallback UUID. SummonManager registration is left unchanged.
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
        // On the server, SummonManager's record wins. If it has no living owner, resolution falls
        // back to ownerUUID below.
        if (!this.level().isClientSide) {
            Entity summonOwner = SummonManager.getOwner(this);
            if (summonOwner instanceof LivingEntity le)
                return le;
        }

        // Resolves the stored UUID by a server entity lookup first, then by player lookup, which
        // also works on the client. Any exception thrown along the way yields null.
        try {
            UUID id = this.ownerUUID;
            if (id == null)
                return null;

            Level level = this.level();
            if (level instanceof ServerLevel server) {
                Entity e = server.getEntity(id);
                if (e instanceof LivingEntity le)
                    return le;
            }
            return this.level().getPlayerByUUID(id);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    @Nullable
    public LivingEntity getSummoner() {
        // Every IMagicSummon consumer, including the follow and target goals, sees the same owner
        // resolution as getOwner.
        return getOwner();
    }

    @Override
    public void onUnSummon() {
        // Cleanup is server-only and runs once because of unsummonHandled.
        if (this.level().isClientSide)
            return;

        if (this.unsummonHandled)
            return;
        this.unsummonHandled = true;

        // Target, aggression and pathing are cleared first so that no goal acts on this mob
        // between unregistering and discard.
        this.setTarget(null);
        this.setAggressive(false);
        if (this.getNavigation() != null)
            this.getNavigation().stop();

        // Unregisters from SummonManager and its expiration tracking before discard removes the
        // entity.
        SummonManager.removeSummon(this);
        SummonManager.stopTrackingExpiration(this);

        this.discard();
    }

    @Override
    public void die(DamageSource damageSource) {
        // The summon death helper runs before vanilla death handling.
        IMagicSummon.super.onDeathHelper();
        super.die(damageSource);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Vanilla removal completes first, and the summon removal helper runs afterwards.
        super.remove(reason);
        IMagicSummon.super.onRemovedHelper(this);
    }

    /**
     * These accessors let ApothecaristAttackGoal read and set the same heal and buff cooldowns
     * that the idle potion logic in aiStep uses.
     */
    public int getSharedHealPotionCooldown() {
        return sharedHealPotionCooldown;
    }

    public void setSharedHealPotionCooldown(int ticks) {
        sharedHealPotionCooldown = ticks;
    }

    public int getSharedBuffPotionCooldown() {
        return sharedBuffPotionCooldown;
    }

    public void setSharedBuffPotionCooldown(int ticks) {
        sharedBuffPotionCooldown = ticks;
    }

    /* ===================== FRIENDLY RULES ===================== */

    private boolean sameTeam(Entity a, Entity b) {
        // A null team never matches, so two entities without teams are not treated as teammates.
        if (a == null || b == null)
            return false;
        var ta = a.getTeam();
        var tb = b.getTeam();
        return ta != null && ta.equals(tb);
    }

    /**
     * Both entities must be IMagicSummon with non-null summoners. Summoners are compared by UUID,
     * not by object identity.
     */
    private boolean hasSameOwner(Entity a, Entity b) {
        if (!(a instanceof IMagicSummon sa) || !(b instanceof IMagicSummon sb))
            return false;
        var oa = sa.getSummoner();
        var ob = sb.getSummoner();
        return oa != null && ob != null && oa.getUUID().equals(ob.getUUID());
    }

    /**
     * Single ally test behind targeting, damage filtering, potion aim checks and splash effect
     * filtering. Non-living entities are never friendly.
     */
    private boolean isFriendly(Entity other) {
        if (!(other instanceof LivingEntity le))
            return false;

        // With no resolvable owner, only the mob itself counts as friendly, so everything else may
        // be targeted.
        LivingEntity owner = getSummoner();
        if (owner == null)
            return le == this;

        if (le == this || le == owner)
            return true;
        // Also matches an entity that carries the owner's UUID but is a different object from the
        // resolved owner.
        if (le.getUUID().equals(owner.getUUID()))
            return true;

        if (sameTeam(this, le))
            return true;

        if (hasSameOwner(this, le))
            return true;

        // Alliance is checked in both directions, because each side's isAlliedTo may apply
        // different rules.
        if (le.isAlliedTo(owner) || owner.isAlliedTo(le))
            return true;

        // A mount carrying the owner, or a rider on the owner, counts as friendly.
        if (le.hasPassenger(owner))
            return true;
        if (owner.hasPassenger(le))
            return true;

        // Tamed animals and horses are friendly when their stored owner UUID equals the owner's
        // UUID.
        if (le instanceof TamableAnimal tame) {
            UUID t = tame.getOwnerUUID();
            if (t != null && t.equals(owner.getUUID()))
                return true;
        }

        if (le instanceof AbstractHorse horse) {
            UUID h = horse.getOwnerUUID();
            if (h != null && h.equals(owner.getUUID()))
                return true;
        }

        // Other summons are friendly when their summoner has the owner's UUID.
        if (le instanceof IMagicSummon otherSummon) {
            Entity otherOwner = otherSummon.getSummoner();
            if (otherOwner != null && otherOwner.getUUID().equals(owner.getUUID()))
                return true;
        }

        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Widens the inherited alliance test, so anything isFriendly accepts is also treated as
        // allied.
        return super.isAlliedTo(other) || isFriendly(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Keeps every goal that goes through canAttack from selecting a friendly, including the
        // owner.
        if (isFriendly(target))
            return false;
        return super.canAttack(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is dropped in two cases: when the IMagicSummon rule says to ignore it, or when it
        // comes from a friendly living entity such as the owner or a sibling summon.
        if (IMagicSummon.super.shouldIgnoreDamage(source))
            return false;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity && isFriendly(attacker))
            return false;
        return super.hurt(source, amount);
    }

    /* ===================== AOE FRIENDLY CHECK ===================== */

    public boolean hasFriendlyNearTarget(@Nullable LivingEntity target) {
        // Checks a box inflated 6 blocks horizontally and 4 vertically around the target's bounds
        // for any friendly other than the target and this mob. doSpellAction uses it to skip Acid
        // Orb when allies stand near the target.
        if (target == null || !target.isAlive() || this.level().isClientSide)
            return false;

        return !this.level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(6.0D, 4.0D, 6.0D),
                e -> e.isAlive()
                        && e != target
                        && e != this
                        && isFriendly(e)).isEmpty();
    }

    /* ===================== POTION AI HELPERS ===================== */

    @Nullable
    public LivingEntity findAllyToHeal() {
        Level level = this.level();
        if (level.isClientSide)
            return null;

        // Candidates are friendly, alive, inside a 12-block inflated box, visible without a
        // friendly in the way, and below 99% health. The mob itself is excluded, because
        // self-healing is handled separately.
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(12.0D),
                e -> e.isAlive()
                        && e != this
                        && isFriendly(e)
                        && hasSupportLOS(e)
                        && (e.getHealth() / e.getMaxHealth()) < 0.99F);

        if (candidates.isEmpty())
            return null;

        // Players first, then the nearest
        candidates.sort((a, b) -> {
            boolean aP = a instanceof Player;
            boolean bP = b instanceof Player;
            if (aP && !bP)
                return -1;
            if (!aP && bP)
                return 1;
            return Double.compare(this.distanceToSqr(a), this.distanceToSqr(b));
        });
        return candidates.get(0);
    }

    /** True if a friendly entity lies on the line between my eyes and the target's eyes. */
    private boolean isFriendlyBetweenMeAnd(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || this.level().isClientSide)
            return false;

        // The test runs eye to eye. A broad box query first collects nearby friendlies, then each
        // one's bounds are ray-clipped.
        Vec3 from = this.getEyePosition();
        Vec3 to = target.getEyePosition();
        Vec3 delta = to.subtract(from);
        // When the two eye positions coincide there is no line to test, so the method reports no
        // obstruction.
        if (delta.length() < 0.0001D)
            return false;

        // Sweeps this mob's box along the whole eye-to-eye vector and pads it by 1 block, so every
        // friendly the ray could touch lies inside the query box.
        AABB path = this.getBoundingBox().expandTowards(delta).inflate(1.0D);
        List<LivingEntity> check = this.level().getEntitiesOfClass(LivingEntity.class, path,
                e -> e.isAlive() && e != this && e != target && isFriendly(e));

        for (LivingEntity f : check) {
            // Slightly enlarged box so near misses also count
            Optional<Vec3> hit = f.getBoundingBox().inflate(0.35D).clip(from, to);
            if (hit.isEmpty())
                continue;
            // A clip point nearer to the eyes than the target's eyes means the friendly stands
            // before the target on the line.
            if (from.distanceToSqr(hit.get()) < from.distanceToSqr(to)) {
                return true;
            }
        }
        return false;
    }

    /** True if ANY living entity is within 1 block of the straight line between me and target.
     *  Stricter than isFriendlyBetweenMeAnd — also counts non-friendly entities. */
    private boolean hasLivingBlockerBetween(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || this.level().isClientSide)
            return false;

        // Unlike isFriendlyBetweenMeAnd, this test uses the perpendicular distance from each
        // entity's box center to the eye-to-eye segment, and it counts entities of any kind.
        Vec3 from = this.getEyePosition();
        Vec3 to = target.getEyePosition();
        Vec3 direction = to.subtract(from);
        double total = direction.length();
        if (total < 0.0001D)
            return false;

        // dir is the unit direction, so the dot product below gives the distance along the line,
        // t, in blocks.
        Vec3 dir = direction.scale(1.0D / total);

        // Corridor between the two points; only the segment is relevant, not anything past them
        AABB corridor = new AABB(
                Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
                Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z))
                .inflate(0.85D); // ~1.7 block wide corridor

        List<LivingEntity> check = this.level().getEntitiesOfClass(LivingEntity.class, corridor,
                e -> e.isAlive() && e != this && e != target);

        for (LivingEntity blocker : check) {
            Vec3 c = blocker.getBoundingBox().getCenter();
            // t is how far along the line the blocker's center projects. Example from (0,0,0) to
            // (10,0,0): a center at (5,0.8,0) gives t 5 and a squared distance of 0.64, which
            // blocks, while (5,1.2,0) gives 1.44, which does not.
            double t = c.subtract(from).dot(dir);
            // Ignore anything right next to me or right next to the target (small slack so paths skim past)
            if (t <= 0.4D || t >= total - 0.4D)
                continue;
            // closest is the point on the line nearest to the blocker's center.
            Vec3 closest = from.add(dir.scale(t));
            if (c.distanceToSqr(closest) < 1.0D) {
                return true; // closer than 1 block from the line
            }
        }
        return false;
    }

    /**
     * Uses collision shapes and ignores fluids, so water or lava between the two points does not
     * count as blocking. On the client it always returns false.
     */
    private boolean hasBlockBetween(Vec3 from, Vec3 to) {
        if (this.level().isClientSide)
            return false;
        var hit = this.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.BLOCK;
    }

    private boolean hasLOS(LivingEntity target) {
        // Null-safe wrapper over the mob's Sensing line-of-sight check. A null target counts as
        // not visible.
        return target != null && this.getSensing().hasLineOfSight(target);
    }

    /** Line of sight to the target with no friendly entity in the way. */
    public boolean hasSupportLOS(@Nullable LivingEntity target) {
        // Required by findAllyToHeal, findBestHealSplashTarget, findBestBuffTarget and the
        // owner-heal step in doSpellAction before any of them aim a potion.
        if (target == null)
            return false;
        if (!hasLOS(target))
            return false;
        if (this.isFriendlyBetweenMeAnd(target))
            return false; // a friendly in between could be hit by the potion
        return true;
    }

    /**
     * Applies to any new target: alive, not removed, not friendly, in the same level, within 40
     * blocks (1600 squared) and currently visible.
     */
    private boolean canAcquireAsNewTarget(LivingEntity e) {
        return e != null
                && e.isAlive()
                && !e.isRemoved()
                && !isFriendly(e)
                && e.level() == this.level()
                && this.distanceToSqr(e) <= 1600.0D
                && hasLOS(e);
    }

    /**
     * Called only from retargetTick for enemies the owner hit or was hit by. Dead or friendly
     * entities are ignored.
     */
    private void markOwnerHit(LivingEntity enemy) {
        if (enemy == null || !enemy.isAlive() || isFriendly(enemy))
            return;

        ownerMarkedEnemies.add(enemy.getUUID());

        // The loop evicts from the front of the insertion order. For example, adding a 65th UUID
        // removes the first one ever added.
        while (ownerMarkedEnemies.size() > MAX_OWNER_MARKS) {
            Iterator<UUID> it = ownerMarkedEnemies.iterator();
            if (!it.hasNext())
                break;
            it.next();
            it.remove();
        }
    }

    /**
     * Server only. A mark is dropped when its entity cannot be found, is dead or friendly, or is
     * more than 60 blocks away (3600 squared).
     */
    private void pruneOwnerMarks() {
        if (!(this.level() instanceof ServerLevel server))
            return;

        Iterator<UUID> it = ownerMarkedEnemies.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = server.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) {
                it.remove();
                continue;
            }

            // The 60-block limit is looser than the 40-block acquire range, so a mark can survive
            // while its enemy is temporarily out of acquire range.
            if (this.distanceToSqr(le) > 3600.0D) {
                it.remove();
            }
        }
    }

    /**
     * Server only. An entry is dropped when its entity cannot be found, is dead or has become
     * friendly. There is no distance limit.
     */
    private void pruneSeenEnemies() {
        if (!(this.level() instanceof ServerLevel server))
            return;

        Iterator<UUID> it = seenEnemies.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = server.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le)) {
                it.remove();
            }
        }
    }

    /**
     * Returns the nearest remembered enemy that is alive, not friendly, visible and within the
     * range. retargetTick passes 24, which gives a squared limit of 576.
     */
    @Nullable
    private LivingEntity findBestVisibleEnemy(double range) {
        if (!(this.level() instanceof ServerLevel server))
            return null;

        double rangeSq = range * range;
        double bestDist = Double.MAX_VALUE;
        LivingEntity best = null;

        for (UUID id : seenEnemies) {
            Entity e = server.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || isFriendly(le))
                continue;
            if (!hasLOS(le))
                continue;

            double d = this.distanceToSqr(le);
            if (d > rangeSq)
                continue;

            if (d < bestDist) {
                bestDist = d;
                best = le;
            }
        }
        return best;
    }

    /**
     * Returns the nearest owner-marked enemy that passes canAcquireAsNewTarget, so it must be
     * within 40 blocks and visible.
     */
    @Nullable
    private LivingEntity findMarkedEnemyNearby() {
        if (!(this.level() instanceof ServerLevel server))
            return null;

        double bestDist = Double.MAX_VALUE;
        LivingEntity best = null;

        for (UUID id : ownerMarkedEnemies) {
            Entity e = server.getEntity(id);
            if (!(e instanceof LivingEntity le))
                continue;
            if (!canAcquireAsNewTarget(le))
                continue;

            double d = this.distanceToSqr(le);
            if (d < 1600.0D && d < bestDist) {
                bestDist = d;
                best = le;
            }
        }
        return best;
    }

    /**
     * Revalidates first, so callers may pass any candidate. On success the enemy becomes the
     * target, joins seenEnemies, and further retargeting is held off for 10 ticks.
     */
    private void forceNewTarget(LivingEntity enemy) {
        if (!canAcquireAsNewTarget(enemy))
            return;

        this.setTarget(enemy);
        this.setAggressive(true);
        this.retargetCooldown = 10;
        this.seenEnemies.add(enemy.getUUID());
        // canAcquireAsNewTarget already required sight, so this normally refills the grace window
        // right away.
        if (hasLOS(enemy)) {
            this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
        }
    }

    /**
     * Server-side target arbitration, run once per aiStep after pruning. It drops an invalid
     * target, reacts to new hurt events involving the owner or the mob, and falls back to
     * remembered enemies when the current target is missing or unseen.
     */
    private void retargetTick() {
        if (this.level().isClientSide)
            return;

        LivingEntity cur = this.getTarget();
        if (cur != null) {
            // A target that is dead, friendly, in another level or beyond 40 blocks is cleared
            // immediately, even while retargetCooldown is running.
            if (!cur.isAlive()
                    || isFriendly(cur)
                    || cur.level() != this.level()
                    || this.distanceToSqr(cur) > 1600.0D) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
                this.postLosAttackTicks = 0;
                cur = null;
            }
        }

        // During the cooldown, only the validity check above runs.
        if (this.retargetCooldown > 0) {
            this.retargetCooldown--;
            return;
        }

        // Sight is measured before any new candidate is considered. No target counts as not
        // visible.
        boolean curHasLOS = hasLOS(cur);

        LivingEntity newTarget = null;

        LivingEntity owner = getOwner();
        if (owner != null) {
            // A changed timestamp signals a new event. Later assignments overwrite newTarget, so
            // priority rises from the owner's victim, to the owner's attacker, to this mob's own
            // attacker.
            int ownTs = owner.getLastHurtMobTimestamp();
            if (ownTs != this.cachedOwnerHurtTs) {
                this.cachedOwnerHurtTs = ownTs;
                LivingEntity victim = owner.getLastHurtMob();
                if (SummonTargeting.isRecent(owner, ownTs) && canAcquireAsNewTarget(victim)) {
                    markOwnerHit(victim);
                    newTarget = victim;
                }
            }

            // Enemies that hit the owner are marked as well, so they can be picked up later
            // through findMarkedEnemyNearby.
            int ownHurtTs = owner.getLastHurtByMobTimestamp();
            if (ownHurtTs != this.cachedOwnerHurtByTs) {
                this.cachedOwnerHurtByTs = ownHurtTs;
                LivingEntity ownerAttacker = owner.getLastHurtByMob();
                if (SummonTargeting.isRecent(owner, ownHurtTs) && canAcquireAsNewTarget(ownerAttacker)) {
                    markOwnerHit(ownerAttacker);
                    newTarget = ownerAttacker;
                }
            }
        }

        // This mob's own attacker is read before the timestamp check, so the switch rule below can
        // compare against it even when its event is old.
        int selfHurtTs = this.getLastHurtByMobTimestamp();
        LivingEntity selfAttacker = this.getLastHurtByMob();
        if (selfHurtTs != this.cachedSelfHurtByTs) {
            this.cachedSelfHurtByTs = selfHurtTs;
            if (SummonTargeting.isRecent(this, selfHurtTs) && canAcquireAsNewTarget(selfAttacker)) {
                newTarget = selfAttacker;
            }
        }

        // Switches when there is no target, the current target is unseen, or the candidate
        // attacked this mob. Example: while fighting a visible zombie, the owner hits a skeleton,
        // so the skeleton is marked but not chosen, unless it then hits this mob.
        if (newTarget != null && newTarget != cur) {
            if (cur == null || !curHasLOS || newTarget == selfAttacker) {
                forceNewTarget(newTarget);
                return;
            }
        }

        // With no visible target, owner-marked enemies within 40 blocks come first, then
        // remembered enemies seen within 24 blocks. If neither is found, an unseen target is
        // dropped once its grace has expired.
        if (cur == null || !curHasLOS) {
            LivingEntity marked = findMarkedEnemyNearby();
            if (marked != null) {
                forceNewTarget(marked);
                return;
            }

            LivingEntity seenVisible = findBestVisibleEnemy(24.0D);
            if (seenVisible != null) {
                forceNewTarget(seenVisible);
                return;
            }

            if (cur != null && postLosAttackTicks <= 0) {
                this.setTarget(null);
                this.setAggressive(false);
                this.getNavigation().stop();
            }
        }
    }

    /* ===================== HEAL/BUFF TARGET FINDING ===================== */

    @Nullable
    public LivingEntity findBestHealSplashTarget(double radius, float hpPct) {
        // Seeds the choice with the owner when the owner is visible, in range and below hpPct.
        // Self comes next, and otherwise the nearest qualifying friendly. A wounded ally closer
        // than the owner still replaces the owner in the loop below.
        Level level = this.level();
        if (level.isClientSide)
            return null;

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;

        LivingEntity owner = getOwner();
        if (owner != null && owner.isAlive()
                && isFriendly(owner)
                && hasSupportLOS(owner)) {
            double d = this.distanceToSqr(owner);
            // The radius is compared squared. Example with radius 12 and hpPct 0.99: an owner at
            // 18/20 health and 8 blocks away gives a best distance of 64, so an ally at 10/20 and
            // 5 blocks (25) later wins.
            if (d <= radius * radius && (owner.getHealth() / owner.getMaxHealth()) < hpPct) {
                best = owner;
                bestDist = d;
            }
        }

        // Self
        if (best == null && (this.getHealth() / this.getMaxHealth()) < hpPct) {
            return this;
        }

        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius),
                e -> e.isAlive()
                        && e != this
                        && e != owner
                        && isFriendly(e)
                        && hasSupportLOS(e));

        // Only friendlies below hpPct are considered. The nearest one replaces the current best
        // whenever its squared distance is smaller.
        for (LivingEntity e : candidates) {
            float pct = e.getHealth() / e.getMaxHealth();
            if (pct < hpPct) {
                double d = this.distanceToSqr(e);
                if (d < bestDist) {
                    best = e;
                    bestDist = d;
                }
            }
        }

        return best;
    }

    @Nullable
    public LivingEntity findBestBuffTarget(double radius) {
        Level level = this.level();
        if (level.isClientSide)
            return null;

        // The owner is returned whenever alive, friendly, visible and within the radius, with no
        // check of existing effects. Otherwise the nearest visible friendly, excluding this mob,
        // is chosen.
        LivingEntity owner = getOwner();
        if (owner != null && owner.isAlive()
                && isFriendly(owner)
                && hasSupportLOS(owner)
                && this.distanceToSqr(owner) <= radius * radius) {
            return owner;
        }

        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius),
                e -> e.isAlive()
                        && e != this
                        && e != owner
                        && isFriendly(e)
                        && hasSupportLOS(e));

        if (candidates.isEmpty())
            return null;

        candidates.sort(Comparator.comparingDouble(this::distanceToSqr));
        return candidates.get(0);
    }

    /* ===================== POTION THROWING ===================== */

    public boolean throwHealSplashAt(LivingEntity target) {
        // Returns false without throwing when the path is obstructed, so callers do not start the
        // heal cooldown on a skipped throw.
        Level level = this.level();
        if (level.isClientSide)
            return false;

        // For targets with inverted heal and harm, Strong Harming is used instead, because harming
        // restores their health.
        boolean undead = target.isInvertedHealAndHarm();

        boolean isSelf = target == this;
        // A throw at itself drops straight down, so the blocker checks are skipped.
        if (!isSelf) {
            if (hasLivingBlockerBetween(target))
                return false;
            if (hasBlockBetween(this.getEyePosition(), target.getEyePosition()))
                return false;
        }

        ItemStack stack = new ItemStack(Items.SPLASH_POTION);
        Holder<Potion> type = undead ? Potions.STRONG_HARMING : Potions.STRONG_HEALING;

        PotionContents contents = new PotionContents(type);
        stack.set(DataComponents.POTION_CONTENTS, contents);

        swing(InteractionHand.MAIN_HAND, true);
        SafeSplashPotion potion = new SafeSplashPotion(level, this);
        potion.setItem(stack);

        // A self throw falls at -0.6 on the vertical axis and lands on the thrower.
        if (isSelf) {
            potion.setDeltaMovement(0.0D, -0.6D, 0.0D);
        } else {
            // Aims at the target's eye height from the spawn point, which sits 0.1 below the
            // thrower's eyes, and raises the aim by 20% of the horizontal distance to arc over
            // gravity. Example: at 10 blocks on level ground, dy is 0.1 + 2.0 = 2.1, about 12
            // degrees up.
            double dx = target.getX() - this.getX();
            double dy = target.getEyeY() - potion.getY();
            double dz = target.getZ() - this.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            potion.shoot(dx, dy + (horizontal * 0.2D), dz, 1.0F, 4.0F);
        }

        level.addFreshEntity(potion);
        return true;
    }

    /**
     * Throw a random support buff splash at an ally.
     */
    public boolean throwBuffSplashAt(LivingEntity target) {
        // Refuses targets that are not friendly or not visible, and refuses when any living entity
        // is near the throwing line.
        Level level = this.level();
        if (level.isClientSide)
            return false;
        if (!isFriendly(target) || !hasLOS(target) || hasLivingBlockerBetween(target))
            return false;

        ItemStack stack = new ItemStack(Items.SPLASH_POTION);

        // Pick from buff pool — for Mob targets filter out useless effects
        List<Holder<MobEffect>> pool = SUPPORT_BUFFS;
        // Players are not Mob instances, so they draw from all 14 buffs. Mob targets draw from the
        // 9 that remain after filtering.
        if (target instanceof Mob) {
            pool = SUPPORT_BUFFS.stream()
                    .filter(b -> !isMobUselessBuff(b))
                    .toList();
        }
        // Each buff in the pool is equally likely.
        Holder<MobEffect> chosen = pool.get(this.getRandom().nextInt(pool.size()));

        // 400 ticks = 20 seconds
        PotionContents contents = new PotionContents(Potions.THICK)
                .withEffectAdded(new MobEffectInstance(chosen, 400, 0));
        // The Thick base potion adds no effect of its own, so the splash carries only the chosen
        // buff: amplifier 0 for 400 ticks, under a custom item name.
        stack.set(DataComponents.POTION_CONTENTS, contents);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Support Draught"));

        swing(InteractionHand.MAIN_HAND, true);
        SafeSplashPotion potion = new SafeSplashPotion(level, this);
        potion.setItem(stack);

        double dx = target.getX() - this.getX();
        double dy = target.getEyeY() - potion.getY();
        double dz = target.getZ() - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        potion.shoot(dx, dy + (horizontal * 0.2D), dz, 1.0F, 4.0F);

        level.addFreshEntity(potion);
        return true;
    }

    /* ===================== HARM POTION ===================== */

    public boolean throwHarmPotion(LivingEntity target) {
        // Aborts when a solid block or a friendly lies on the line. Non-friendly entities in the
        // way do not stop the throw.
        Level level = this.level();
        if (level.isClientSide)
            return false;

        if (hasBlockBetween(this.getEyePosition(), target.getEyePosition()))
            return false;
        if (isFriendlyBetweenMeAnd(target))
            return false;

        ItemStack stack = new ItemStack(Items.SPLASH_POTION);
        // Mixed list of effect instances and one potion holder. Non-Mob targets such as players
        // get 10 entries and Mob targets get 6, so the instant-damage potion is picked 1 time in
        // 10 or 1 time in 6.
        ArrayList<Object> choices = new ArrayList<>();

        choices.add(new MobEffectInstance(MobEffects.WITHER, 200, 0));

        if (!(target instanceof Mob)) {
            choices.add(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 0));
            choices.add(new MobEffectInstance(MobEffects.HUNGER, 200, 0));
            choices.add(new MobEffectInstance(MobEffects.BLINDNESS, 200, 0));
            choices.add(new MobEffectInstance(MobEffects.CONFUSION, 200, 0));
        }

        choices.add(new MobEffectInstance(MobEffects.LEVITATION, 120, 0));
        choices.add(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0));
        choices.add(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
        choices.add(new MobEffectInstance(MobEffects.POISON, 200, 0));

        // Targets with inverted heal and harm get Healing, which damages them, while all others
        // get Harming.
        choices.add(target.isInvertedHealAndHarm() ? Potions.HEALING : Potions.HARMING);

        Object picked = choices.get(this.getRandom().nextInt(choices.size()));

        // A potion holder becomes the item's registered potion directly. An effect instance is
        // wrapped in a Thick base potion so that it is the only effect carried.
        if (picked instanceof Holder<?> h && h.value() instanceof Potion) {
            @SuppressWarnings("unchecked")
            Holder<Potion> pot = (Holder<Potion>) h;
            stack.set(DataComponents.POTION_CONTENTS, new PotionContents(pot));
        } else if (picked instanceof MobEffectInstance mei) {
            PotionContents contents = new PotionContents(Potions.THICK).withEffectAdded(mei);
            stack.set(DataComponents.POTION_CONTENTS, contents);
        }

        swing(InteractionHand.MAIN_HAND, true);
        SafeSplashPotion potion = new SafeSplashPotion(level, this);
        potion.setItem(stack);

        double dx = target.getX() - this.getX();
        double dy = target.getEyeY() - potion.getY();
        double dz = target.getZ() - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        potion.shoot(dx, dy + (horizontal * 0.2D), dz, 1.0F, 4.0F);

        level.addFreshEntity(potion);
        return true;
    }

    /* ===================== GOALS ===================== */

    @Override
    protected void registerGoals() {
        // Lower numbers run first. Floating and door opening come before the spell attack goal,
        // and following and idling come after it.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));

        // Spell attack goal with Apothecarist spells
        // ApothecaristAttackGoal also throws healing/buff/harm potions during combat
        this.spellAttackGoal = new ApothecaristAttackGoal(this, 1.25D, 25, 50);
        // The goal is kept in a field so that aiStep can tick its cooldowns and the NBT methods
        // can save and load them. It is built with speed 1.25 and attack intervals 25 to 50.
        this.goalSelector.addGoal(2, this.spellAttackGoal);

        // Following only runs with no target and no spell being cast, so combat and casting are
        // not cut short. Long-distance catch-up is done by teleportToOwner from aiStep.
        this.goalSelector.addGoal(4, new GenericFollowOwnerGoal(this, this::getSummoner,
                FOLLOW_SPEED, FOLLOW_START_DIST, FOLLOW_STOP_DIST, false, DISABLE_GOAL_TELEPORT) {
            @Override
            public boolean canUse() {
                return super.canUse()
                        && SummonedApothecaristEntity.this.getTarget() == null
                        && !SummonedApothecaristEntity.this.isCasting();
            }

            @Override
            public boolean canContinueToUse() {
                return super.canContinueToUse()
                        && SummonedApothecaristEntity.this.getTarget() == null
                        && !SummonedApothecaristEntity.this.isCasting();
            }
        });

        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Retaliation against this mob's own attacker has the highest target priority.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));

        // Targets the owner's attacker only when its hurt timestamp passes
        // SummonTargeting.isRecent and the attacker passes canAcquireAsNewTarget, which means
        // within 40 blocks and visible.
        this.targetSelector.addGoal(2, new GenericOwnerHurtByTargetGoal(this, this::getSummoner) {
            @Override
            public boolean canUse() {
                LivingEntity owner = SummonedApothecaristEntity.this.getOwner();
                if (owner == null)
                    return false;
                int ts = owner.getLastHurtByMobTimestamp();
                if (!SummonTargeting.isRecent(owner, ts))
                    return false;
                return SummonedApothecaristEntity.this.canAcquireAsNewTarget(owner.getLastHurtByMob())
                        && super.canUse();
            }
        });

        // Same gating as above, applied to the mob the owner last hurt.
        this.targetSelector.addGoal(3, new GenericOwnerHurtTargetGoal(this, this::getSummoner) {
            @Override
            public boolean canUse() {
                LivingEntity owner = SummonedApothecaristEntity.this.getOwner();
                if (owner == null)
                    return false;
                int ts = owner.getLastHurtMobTimestamp();
                if (!SummonTargeting.isRecent(owner, ts))
                    return false;
                return SummonedApothecaristEntity.this.canAcquireAsNewTarget(owner.getLastHurtMob())
                        && super.canUse();
            }
        });

        // Owner protection is left unmodified, at the lowest target priority.
        this.targetSelector.addGoal(4, new GenericProtectOwnerTargetGoal(this, this::getSummoner));
    }

    /* ===================== INTERACTION ===================== */

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Always returns PASS, so player interaction does nothing.
        return InteractionResult.PASS;
    }

    /* ===================== TICKING ===================== */

    @Override
    public void aiStep() {
        // Runs before the inherited AI, so goals never act on a target in another level or beyond
        // 40 blocks. The grace window is reset at the same time.
        if (!this.level().isClientSide) {
            LivingEntity curT = this.getTarget();
            if (curT != null) {
                if (curT.level() != this.level() || this.distanceToSqr(curT) > 1600.0D) {
                    this.setTarget(null);
                    this.setAggressive(false);
                    this.getNavigation().stop();
                    this.postLosAttackTicks = 0;
                }
            }
        }

        // Spell cooldowns count down here every server tick, including while the attack goal is
        // not running.
        if (!this.level().isClientSide && this.spellAttackGoal != null) {
            this.spellAttackGoal.tickCooldowns();
        }

        LivingEntity owner;
        if (!this.level().isClientSide && (owner = this.getOwner()) != null) {
            boolean hasTarget = this.getTarget() != null;

            // Fighting or casting resets the delay to 40. Example: after combat ends, 40 calm
            // ticks must pass before a teleport.
            if (hasTarget || this.isCasting()) {
                teleportDelayTicks = 40;
            } else {
                if (teleportDelayTicks > 0)
                    teleportDelayTicks--;
            }

            // After an attempt, the delay is reset to 40 whether or not the teleport succeeded, so
            // attempts are at least 2 seconds apart.
            if (teleportDelayTicks == 0 && this.distanceToSqr(owner) > (CUSTOM_TELEPORT_DIST * CUSTOM_TELEPORT_DIST)) {
                teleportToOwner();
                teleportDelayTicks = 40;
            }
        }

        // Goals and movement run here, between the pre-checks above and the sight bookkeeping
        // below.
        super.aiStep();

        // While the target is visible it is remembered and the grace window refilled. Otherwise
        // the window counts down, and at zero the target is dropped with a 20-tick retarget pause.
        LivingEntity curT = this.getTarget();
        if (curT != null && curT.isAlive()) {
            boolean curHasLOS = hasLOS(curT);
            if (curHasLOS) {
                this.seenEnemies.add(curT.getUUID());
                this.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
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

        // Pruning runs before retargetTick so that its searches see only valid, nearby entries.
        // Both prune methods do nothing outside a server level.
        pruneOwnerMarks();
        pruneSeenEnemies();
        retargetTick();

        // Idle potion logic
        if (!this.level().isClientSide) {
            // The shared heal and buff cooldowns count down only here, even though
            // ApothecaristAttackGoal also sets them.
            if (idlePotionCooldown > 0)
                idlePotionCooldown--;
            if (sharedHealPotionCooldown > 0)
                sharedHealPotionCooldown--;
            if (sharedBuffPotionCooldown > 0)
                sharedBuffPotionCooldown--;

            // Idle support only runs with no target, no cast in progress and no potion being
            // drunk.
            if (this.getTarget() == null && !this.isCasting() && !this.isDrinkingPotion()) {
                LivingEntity healTarget;
                // The cooldown is set only when a throw actually left the hand. A blocked throw
                // lets the attempt repeat next tick.
                if (sharedHealPotionCooldown <= 0
                        && (healTarget = this.findBestHealSplashTarget(12.0D, 0.99F)) != null
                        && this.throwHealSplashAt(healTarget)) {
                    sharedHealPotionCooldown = ApothecaristAttackGoal.HEAL_POTION_COOLDOWN;
                }

                LivingEntity buffTarget;
                if (sharedBuffPotionCooldown <= 0
                        && (buffTarget = this.findBestBuffTarget(12.0D)) != null
                        && this.throwBuffSplashAt(buffTarget)) {
                    sharedBuffPotionCooldown = ApothecaristAttackGoal.BUFF_POTION_COOLDOWN;
                }

                // The 70% roll repeats every eligible tick, because the 100-tick cooldown is set
                // only when a drink starts. A wounded idle mob therefore starts drinking within
                // about 1.4 ticks on average.
                if ((this.getHealth() / this.getMaxHealth()) < 0.99F && idlePotionCooldown <= 0) {
                    if (this.getRandom().nextFloat() < 0.7F) {
                        this.startDrinkingPotion();
                        idlePotionCooldown = 100;
                    }
                }
            }
        }
    }

    private void teleportToOwner() {
        LivingEntity owner = getOwner();
        if (owner == null)
            return;

        // Up to 10 random spots are tried around the owner: x and z in -3..3, y in -1..1. If all
        // fail, the method gives up silently until the next aiStep retry.
        for (int i = 0; i < 10; i++) {
            int x = random.nextInt(7) - 3;
            int y = random.nextInt(3) - 1;
            int z = random.nextInt(7) - 3;
            // On success the old path is cleared, because it was planned from the previous
            // position.
            if (this.randomTeleport(owner.getX() + x, owner.getY() + y, owner.getZ() + z, false)) {
                this.getNavigation().stop();
                return;
            }
        }
    }

    /* ===================== NBT ===================== */

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // UUID lists are written as a count followed by indexed keys. Owner marks keep insertion
        // order across saves, which preserves their eviction order. Seen enemies come from a
        // HashSet, so their order carries no meaning.
        super.addAdditionalSaveData(tag);

        if (this.ownerUUID != null)
            tag.putUUID("Owner", this.ownerUUID);

        tag.putInt("SelfTs", this.cachedSelfHurtByTs);
        tag.putInt("OwnAtkTs", this.cachedOwnerHurtTs);
        tag.putInt("OwnHurtTs", this.cachedOwnerHurtByTs);

        ArrayList<UUID> marks = new ArrayList<>(this.ownerMarkedEnemies);
        tag.putInt("OwnerMarkCount", marks.size());
        for (int i = 0; i < marks.size(); i++) {
            tag.putUUID("OwnerMark_" + i, marks.get(i));
        }

        ArrayList<UUID> seen = new ArrayList<>(this.seenEnemies);
        tag.putInt("SeenCount", seen.size());
        for (int i = 0; i < seen.size(); i++) {
            tag.putUUID("Seen_" + i, seen.get(i));
        }

        // Level, grace window and potion cooldowns are saved as plain integers.
        tag.putInt("ApothecaristLevel", this.apothecaristLevel);
        tag.putInt("PostLosAttackTicks", this.postLosAttackTicks);
        tag.putInt("IdlePotionCD", this.idlePotionCooldown);
        tag.putInt("SharedHealCD", this.sharedHealPotionCooldown);
        tag.putInt("SharedBuffCD", this.sharedBuffPotionCooldown);

        // Spell cooldowns are written under keys with the WH_ prefix.
        if (this.spellAttackGoal != null) {
            this.spellAttackGoal.saveCooldowns(tag);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // If the Owner key is absent, the owner is cleared.
        this.ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;

        // A missing key reads as 0 through getInt. Only a different timestamp counts as a new hurt
        // event afterwards.
        this.cachedSelfHurtByTs = tag.getInt("SelfTs");
        this.cachedOwnerHurtTs = tag.getInt("OwnAtkTs");
        this.cachedOwnerHurtByTs = tag.getInt("OwnHurtTs");

        // The sets are cleared before loading, so they match the saved count exactly.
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

        // The saved level is applied only when the key is present. Max health is rebased in either
        // case, but current health, restored by super, is not refilled.
        if (tag.contains("ApothecaristLevel")) {
            this.apothecaristLevel = Mth.clamp(tag.getInt("ApothecaristLevel"), 1, 3);
        }
        updateStatsForLevel();

        // These values are read as saved, while loadCooldowns clamps the spell cooldowns to
        // 0..12000.
        this.postLosAttackTicks = tag.getInt("PostLosAttackTicks");
        this.idlePotionCooldown = tag.getInt("IdlePotionCD");
        this.sharedHealPotionCooldown = tag.getInt("SharedHealCD");
        this.sharedBuffPotionCooldown = tag.getInt("SharedBuffCD");

        if (this.spellAttackGoal != null) {
            this.spellAttackGoal.loadCooldowns(tag);
        }
    }

    /* ===================== SAFE SPLASH POTION ===================== */

    public static class SafeSplashPotion extends ThrownPotion {
        /**
         * Splash potion that sorts each effect by target: beneficial effects go to the thrower's
         * friends and harmful ones to everyone else. Friendliness is judged by isFriendly when the
         * thrower is a SummonedApothecaristEntity.
         */
        public SafeSplashPotion(EntityType<? extends ThrownPotion> type, Level level) {
            super(type, level);
        }

        /**
         * Uses the registered entity type and spawns 0.1 below the shooter's eyes. The shooter
         * becomes the owner that applySmartSplash and applyWaterLogic check.
         */
        public SafeSplashPotion(Level level, LivingEntity shooter) {
            this(MyEntityRegistry.SAFE_SPLASH_POTION.get(), level);
            this.setOwner(shooter);
            this.setPos(shooter.getX(), shooter.getEyeY() - 0.1D, shooter.getZ());
        }

        /**
         * Without an owner there is no caster, so every entity hit is treated as not friendly.
         */
        public SafeSplashPotion(Level level, double x, double y, double z) {
            this(MyEntityRegistry.SAFE_SPLASH_POTION.get(), level);
            this.setPos(x, y, z);
        }

        @Override
        protected void onHit(HitResult result) {
            // Effects are applied only on the server.
            if (level().isClientSide)
                return;

            // A missing contents component falls back to empty contents, which then applies
            // nothing.
            PotionContents contents = getItem().getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            Optional<Holder<Potion>> potionHolder = contents.potion();
            var effects = contents.getAllEffects();

            // Only a plain water potion with no effects takes the water path. Any other contents
            // carrying effects take the smart-splash path, and anything else just shows the
            // splash.
            boolean isWater = potionHolder.isPresent()
                    && potionHolder.get().equals(Potions.WATER)
                    && !effects.iterator().hasNext();

            if (isWater) {
                applyWaterLogic();
            } else if (effects.iterator().hasNext()) {
                ArrayList<MobEffectInstance> effectList = new ArrayList<>();
                effects.forEach(effectList::add);

                Entity directHitTarget = (result.getType() == HitResult.Type.ENTITY)
                        ? ((EntityHitResult) result).getEntity()
                        : null;

                applySmartSplash(effectList, directHitTarget);
            }

            // Either way the splash shows one of two level events, chosen by whether the contents
            // carry effects and tinted with the contents' color, and then the projectile is
            // removed.
            int color = contents.getColor();
            int particleEvent = contents.hasEffects() ? 2002 : 2007;
            level().levelEvent(particleEvent, this.blockPosition(), color);
            discard();
        }

        private void applyWaterLogic() {
            // Queries a box 4 blocks out horizontally and 2 vertically, filtered to
            // water-sensitive entities. The distance check below then limits the hit to a 4-block
            // sphere.
            AABB area = this.getBoundingBox().inflate(4.0, 2.0, 4.0);

            List<LivingEntity> list = level().getEntitiesOfClass(
                    LivingEntity.class,
                    area,
                    LivingEntity::isSensitiveToWater);

            Entity owner = getOwner();
            SummonedApothecaristEntity caster = (owner instanceof SummonedApothecaristEntity s) ? s : null;

            for (LivingEntity entity : list) {
                double distSq = this.distanceToSqr(entity);
                if (distSq < 16.0D) {
                    // Entities friendly to the caster are skipped. All others in range take 1
                    // point of indirect magic damage.
                    if (caster != null && caster.isFriendly(entity)) {
                        continue;
                    }
                    if (entity.isSensitiveToWater()) {
                        entity.hurt(entity.damageSources().indirectMagic(this, getOwner()), 1.0F);
                    }
                }
            }
        }

        /**
         * Applies every effect to each potion-affected entity within 4 blocks of the impact,
         * scaled by distance, after the friend/foe filter.
         */
        private void applySmartSplash(List<MobEffectInstance> effects, @Nullable Entity directHitTarget) {
            AABB area = this.getBoundingBox().inflate(4.0, 2.0, 4.0);
            List<LivingEntity> list = level().getEntitiesOfClass(LivingEntity.class, area);

            if (list.isEmpty())
                return;

            Entity owner = getOwner();
            SummonedApothecaristEntity caster = (owner instanceof SummonedApothecaristEntity s) ? s : null;

            for (LivingEntity livingentity : list) {
                if (livingentity.isAffectedByPotions()) {
                    double distSq = this.distanceToSqr(livingentity);
                    if (distSq < 16.0D) {
                        // The factor falls linearly from 1 at the impact point to 0 at 4 blocks.
                        // Example: 2 blocks away gives 0.5, so a 200-tick effect lasts 100 ticks.
                        double distanceFactor = 1.0D - Math.sqrt(distSq) / 4.0D;
                        // A direct hit always receives the full strength.
                        if (livingentity == directHitTarget)
                            distanceFactor = 1.0D;

                        // Without a SummonedApothecaristEntity owner, every entity is treated as a
                        // foe.
                        boolean isFriendlyToCaster = (caster != null) && caster.isFriendly(livingentity);

                        for (MobEffectInstance effect : effects) {
                            Holder<MobEffect> mobEffect = effect.getEffect();

                            // Friendlies get everything except harmful effects; others get everything except beneficial ones
                            boolean shouldApply;
                            // Friendlies get all effects except harmful ones. Instant Health is
                            // withheld from inverted targets, and Instant Damage reaches only
                            // inverted friendlies, which it heals. Example: Strong Harming thrown
                            // at an undead ally heals it while sparing a living ally beside it.
                            if (isFriendlyToCaster) {
                                shouldApply = !((mobEffect.value().getCategory() == MobEffectCategory.HARMFUL &&
                                        mobEffect != MobEffects.HARM) ||
                                        (mobEffect == MobEffects.HEAL && livingentity.isInvertedHealAndHarm()) ||
                                        (mobEffect == MobEffects.HARM && !livingentity.isInvertedHealAndHarm()));
                            } else {
                                // Foes get all effects except beneficial ones. Instant Health
                                // reaches only inverted foes, which it damages, and Instant Damage
                                // reaches only non-inverted foes.
                                shouldApply = !((mobEffect.value().getCategory() == MobEffectCategory.BENEFICIAL &&
                                        mobEffect != MobEffects.HEAL) ||
                                        (mobEffect == MobEffects.HEAL && !livingentity.isInvertedHealAndHarm()) ||
                                        (mobEffect == MobEffects.HARM && livingentity.isInvertedHealAndHarm()));
                            }

                            if (shouldApply) {
                                // Instant effects take the distance factor as their strength.
                                if (mobEffect.value().isInstantenous()) {
                                    mobEffect.value().applyInstantenousEffect(this, getOwner(), livingentity, effect.getAmplifier(), distanceFactor);
                                } else {
                                    // Durations are scaled and rounded, and effects lasting 20
                                    // ticks or less are dropped. Example: a 400-tick buff needs a
                                    // factor above about 0.05 to apply.
                                    int duration = (int) (distanceFactor * effect.getDuration() + 0.5D);
                                    if (duration > 20) {
                                        livingentity.addEffect(new MobEffectInstance(
                                                mobEffect, duration, effect.getAmplifier(), effect.isAmbient(), effect.isVisible()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /* ===================== APOTHECARIST ATTACK GOAL ===================== */

    private static class ApothecaristAttackGoal extends WizardAttackGoal {
        /**
         * Combat goal that runs the spell and potion rotation for its entity. Its per-spell
         * cooldowns are ticked, saved and loaded by the entity, not by this goal's own tick.
         */
        private final SummonedApothecaristEntity apothecarist;

        /**
         * Per-spell cooldowns in ticks. tickCooldowns is called from aiStep, so these keep
         * counting down while the goal is inactive.
         */
        private int poisonBreathCooldownTicks = 0;
        private int fireflySwarmCooldownTicks = 0;
        private int acidOrbCooldownTicks = 0;
        private int fangStrikeCooldownTicks = 0;
        private int stompCooldownTicks = 0;
        private int poisonArrowCooldownTicks = 0;
        private int rootCooldownTicks = 0;
        private int oakskinCooldownTicks = 0;
        private int harmPotionCooldownTicks = 0;

        /**
         * Cooldown lengths in ticks, at 20 ticks per second. For example, 400 is 20 seconds and
         * 1500 is 75 seconds.
         */
        private static final int POISON_BREATH_COOLDOWN = 400;
        private static final int FIREFLY_SWARM_COOLDOWN = 600;
        private static final int ACID_ORB_COOLDOWN = 400;
        private static final int FANG_STRIKE_COOLDOWN = 120;
        private static final int STOMP_COOLDOWN = 240;
        private static final int POISON_ARROW_COOLDOWN = 300;
        private static final int ROOT_COOLDOWN = 800;      // 40 second cooldown
        private static final int OAKSKIN_COOLDOWN = 1500;  // cast rarely
        /**
         * The heal and buff lengths are applied to the entity's shared cooldowns, both here and in
         * aiStep's idle logic. The harm potion cooldown is local to this goal.
         */
        private static final int HEAL_POTION_COOLDOWN = 200;
        private static final int HARM_POTION_COOLDOWN = 80;
        private static final int BUFF_POTION_COOLDOWN = 400;

        public ApothecaristAttackGoal(SummonedApothecaristEntity apothecarist, double moveSpeedAmp,
                                       int attackIntervalMin, int attackIntervalMax) {
            super(apothecarist, moveSpeedAmp, attackIntervalMin, attackIntervalMax);
            this.apothecarist = apothecarist;
            // Disables the inherited fleeing behaviour, so the apothecarist does not back away
            // from targets.
            this.allowFleeing = false;
        }

        @Override
        public boolean canUse() {
            // Starts only for an alive, visible, non-friendly target while no spell is being cast,
            // and refills the grace window on start.
            if (!super.canUse())
                return false;
            LivingEntity t = this.target;
            if (t == null || !t.isAlive())
                return false;
            if (apothecarist.isFriendly(t) || apothecarist.isCasting())
                return false;
            if (!apothecarist.getSensing().hasLineOfSight(t))
                return false;
            apothecarist.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Stops as soon as the entity's target differs from the one this goal holds, for
            // example after retargetTick switches targets.
            if (apothecarist.getTarget() != this.target)
                return false;
            LivingEntity t = this.target;
            if (t == null || !t.isAlive())
                return false;
            if (apothecarist.isFriendly(t))
                return false;
            // Mid-cast, the goal continues even without sight, so a cast is not interrupted.
            if (apothecarist.isCasting())
                return true;
            if (apothecarist.getSensing().hasLineOfSight(t)) {
                apothecarist.postLosAttackTicks = POST_LOS_ATTACK_TICKS;
                return true;
            }
            // Out of sight the goal runs on while the grace window that aiStep counts down lasts.
            return apothecarist.postLosAttackTicks > 0;
        }

        @Override
        public void stop() {
            super.stop();
            // Clearing the grace window lets aiStep drop an unseen target on its next tick.
            apothecarist.postLosAttackTicks = 0;
            apothecarist.setAggressive(false);
        }

        @Override
        public void tick() {
            super.tick();
        }

        private void tickCooldowns() {
            // Each cooldown stops at 0 and never goes negative.
            if (poisonBreathCooldownTicks > 0)
                poisonBreathCooldownTicks--;
            if (fireflySwarmCooldownTicks > 0)
                fireflySwarmCooldownTicks--;
            if (acidOrbCooldownTicks > 0)
                acidOrbCooldownTicks--;
            if (fangStrikeCooldownTicks > 0)
                fangStrikeCooldownTicks--;
            if (stompCooldownTicks > 0)
                stompCooldownTicks--;
            if (poisonArrowCooldownTicks > 0)
                poisonArrowCooldownTicks--;
            if (rootCooldownTicks > 0)
                rootCooldownTicks--;
            if (oakskinCooldownTicks > 0)
                oakskinCooldownTicks--;
            if (harmPotionCooldownTicks > 0)
                harmPotionCooldownTicks--;
        }

        private void saveCooldowns(CompoundTag tag) {
            // Saved into the entity's own tag, so the keys must not clash with the entity's keys.
            tag.putInt("WH_poisonBreathCooldownTicks", poisonBreathCooldownTicks);
            tag.putInt("WH_fireflySwarmCooldownTicks", fireflySwarmCooldownTicks);
            tag.putInt("WH_acidOrbCooldownTicks", acidOrbCooldownTicks);
            tag.putInt("WH_fangStrikeCooldownTicks", fangStrikeCooldownTicks);
            tag.putInt("WH_stompCooldownTicks", stompCooldownTicks);
            tag.putInt("WH_poisonArrowCooldownTicks", poisonArrowCooldownTicks);
            tag.putInt("WH_rootCooldownTicks", rootCooldownTicks);
            tag.putInt("WH_oakskinCooldownTicks", oakskinCooldownTicks);
            tag.putInt("WH_harmPotionCooldownTicks", harmPotionCooldownTicks);
        }

        private void loadCooldowns(CompoundTag tag) {
            // Loaded values are clamped to 0..12000 ticks (10 minutes). Negative or oversized
            // saved values therefore cannot freeze or skip a spell.
            poisonBreathCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_poisonBreathCooldownTicks")));
            fireflySwarmCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_fireflySwarmCooldownTicks")));
            acidOrbCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_acidOrbCooldownTicks")));
            fangStrikeCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_fangStrikeCooldownTicks")));
            stompCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_stompCooldownTicks")));
            poisonArrowCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_poisonArrowCooldownTicks")));
            rootCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_rootCooldownTicks")));
            oakskinCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_oakskinCooldownTicks")));
            harmPotionCooldownTicks = Math.max(0, Math.min(12000, tag.getInt("WH_harmPotionCooldownTicks")));
        }

        @Override
        protected void doSpellAction() {
            // Cooldowns are snapshotted so that any cooldown set during spell selection can be
            // rolled back if the cast is refused or fails to start.
            int poisonBreathCD = poisonBreathCooldownTicks;
            int fireflySwarmCD = fireflySwarmCooldownTicks;
            int acidOrbCD = acidOrbCooldownTicks;
            int fangStrikeCD = fangStrikeCooldownTicks;
            int stompCD = stompCooldownTicks;
            int poisonArrowCD = poisonArrowCooldownTicks;
            int rootCD = rootCooldownTicks;
            int oakskinCD = oakskinCooldownTicks;
            int harmPotCD = harmPotionCooldownTicks;

            LivingEntity target = this.target;
            if (target == null || !target.isAlive())
                return;
            if (spellCastingMob.isCasting() || spellCastingMob.isDrinkingPotion())
                return;

            // The squared distance is floored at 1, so dist is at least 1 block.
            double dist = Math.sqrt(Math.max(apothecarist.distanceToSqr(target), 1.0D));
            RandomSource rnd = apothecarist.getRandom();
            float hpPct = apothecarist.getHealth() / apothecarist.getMaxHealth();

            // --- Healing/buff potions have top priority ---

            // 1. Heal the owner if wounded; skip if a friendly sits between us
            LivingEntity owner = apothecarist.getOwner();
            // The owner is healed first when friendly, below 99% health, within 12 blocks (144
            // squared) and visible with no friendly in the way.
            if (apothecarist.getSharedHealPotionCooldown() <= 0
                    && owner != null && owner.isAlive()
                    && apothecarist.isFriendly(owner)
                    && (owner.getHealth() / owner.getMaxHealth()) < 0.99F
                    && owner.distanceToSqr(apothecarist) < 144.0D
                    && apothecarist.hasSupportLOS(owner)
                    && apothecarist.throwHealSplashAt(owner)) {
                apothecarist.setSharedHealPotionCooldown(HEAL_POTION_COOLDOWN);
                // After any potion throw, the next spell turn waits 20 ticks.
                this.spellAttackDelay = 20;
                return;
            }

            // 2. Self-heal
            if (apothecarist.getSharedHealPotionCooldown() <= 0
                    && hpPct < 0.99F
                    && apothecarist.throwHealSplashAt(apothecarist)) {
                apothecarist.setSharedHealPotionCooldown(HEAL_POTION_COOLDOWN);
                this.spellAttackDelay = 20;
                return;
            }

            // 3. Heal any wounded ally
            LivingEntity allyToHeal;
            // This step uses findAllyToHeal, which favours players over nearer allies.
            if (apothecarist.getSharedHealPotionCooldown() <= 0
                    && (allyToHeal = apothecarist.findAllyToHeal()) != null
                    && apothecarist.throwHealSplashAt(allyToHeal)) {
                apothecarist.setSharedHealPotionCooldown(HEAL_POTION_COOLDOWN);
                this.spellAttackDelay = 20;
                return;
            }

            // 4. Sometimes drink a potion when low on HP and not too close to the target
            if (hpPct < 0.60F && dist > 5.0D && rnd.nextFloat() < 0.20F) {
                // Only runs below 60% health, more than 5 blocks from the target, and on a 20%
                // roll each turn.
                spellCastingMob.startDrinkingPotion();
                this.fleeCooldown = 20;
                this.spellAttackDelay = 20;
                return;
            }

            // 5. Buff splash onto nearby ally
            LivingEntity buffTarget;
            // Buff throws share the entity's buff cooldown with the idle logic in aiStep.
            if (apothecarist.getSharedBuffPotionCooldown() <= 0
                    && (buffTarget = apothecarist.findBestBuffTarget(12.0D)) != null
                    && apothecarist.throwBuffSplashAt(buffTarget)) {
                apothecarist.setSharedBuffPotionCooldown(BUFF_POTION_COOLDOWN);
                this.spellAttackDelay = 20;
                return;
            }

            // 6. Harm potion
            if (this.harmPotionCooldownTicks <= 0
                    && dist > 3.0D && dist < 12.0D
                    && !apothecarist.isFriendlyBetweenMeAnd(target)) {
                // Only runs for targets 3 to 12 blocks away. If throwHarmPotion declines, the turn
                // moves on to spell selection.
                if (apothecarist.throwHarmPotion(target)) {
                    this.harmPotionCooldownTicks = HARM_POTION_COOLDOWN;
                    this.spellAttackDelay = 20;
                    return;
                }
            }

            // --- Spell selection ---
            AbstractSpell chosenSpell = null;
            int chosenLevel = 1;

            // Readiness is measured after the potion steps, which never change spell cooldowns.
            boolean poisonBreathReady = this.poisonBreathCooldownTicks <= 0;
            boolean fireflySwarmReady = this.fireflySwarmCooldownTicks <= 0;
            boolean acidOrbReady = this.acidOrbCooldownTicks <= 0;
            boolean fangStrikeReady = this.fangStrikeCooldownTicks <= 0;
            boolean stompReady = this.stompCooldownTicks <= 0;
            boolean poisonArrowReady = this.poisonArrowCooldownTicks <= 0;
            boolean rootReady = this.rootCooldownTicks <= 0;
            boolean oakskinReady = this.oakskinCooldownTicks <= 0;

            // Oakskin: self-buff, use when below 80% HP
            if (oakskinReady && hpPct < 0.80F) {
                // Below 80% health Oakskin takes precedence over every distance rule. Its cooldown
                // is set now and rolled back if the cast does not start.
                chosenSpell = SpellRegistry.OAKSKIN_SPELL.get();
                chosenLevel = apothecarist.getOakskinLevel();
                this.oakskinCooldownTicks = OAKSKIN_COOLDOWN;
            }
            // Root: use whenever target is 4-12 blocks away and no friendly is in the way
            else if (dist > 4.0D && dist < 12.0D && rootReady && !apothecarist.isFriendlyBetweenMeAnd(target)) {
                // Root is chosen before the melee band, so between 4 and 4.5 blocks it wins
                // whenever it is ready.
                chosenSpell = SpellRegistry.ROOT_SPELL.get();
                chosenLevel = apothecarist.getRootLevel();
                this.rootCooldownTicks = ROOT_COOLDOWN;
            }
            // Melee range (0-4.5 blocks)
            else if (dist < 4.5D) {
                // One roll, with bands that fall through to the next ready spell. Example: a roll
                // of 0.3 with Fang Strike cooling tries Poison Breath, then Stomp, then Poison
                // Arrow.
                float roll = rnd.nextFloat();
                if (roll < 0.40F && fangStrikeReady) {
                    chosenSpell = SpellRegistry.FANG_STRIKE_SPELL.get();
                    chosenLevel = apothecarist.getFangStrikeLevel();
                    this.fangStrikeCooldownTicks = FANG_STRIKE_COOLDOWN;
                } else if (roll < 0.70F && poisonBreathReady) {
                    chosenSpell = SpellRegistry.POISON_BREATH_SPELL.get();
                    chosenLevel = apothecarist.getPoisonBreathLevel();
                    this.poisonBreathCooldownTicks = POISON_BREATH_COOLDOWN;
                } else if (roll < 0.85F && stompReady) {
                    chosenSpell = SpellRegistry.STOMP_SPELL.get();
                    chosenLevel = apothecarist.getStompLevel();
                    this.stompCooldownTicks = STOMP_COOLDOWN;
                } else if (poisonArrowReady) {
                    chosenSpell = SpellRegistry.POISON_ARROW_SPELL.get();
                    chosenLevel = apothecarist.getPoisonArrowLevel();
                    this.poisonArrowCooldownTicks = POISON_ARROW_COOLDOWN;
                }
            }
            // Long range (>12 blocks)
            else if (dist > 12.0D) {
                // Acid Orb needs a clear line and no friendly within 6 blocks of the target.
                // Otherwise the choice falls back to Firefly Swarm, then Poison Arrow.
                if (acidOrbReady && !apothecarist.isFriendlyBetweenMeAnd(target)
                        && !apothecarist.hasFriendlyNearTarget(target)) {
                    chosenSpell = SpellRegistry.ACID_ORB_SPELL.get();
                    chosenLevel = apothecarist.getAcidOrbLevel();
                    this.acidOrbCooldownTicks = ACID_ORB_COOLDOWN;
                } else if (fireflySwarmReady && !apothecarist.isFriendlyBetweenMeAnd(target)) {
                    chosenSpell = SpellRegistry.FIREFLY_SWARM_SPELL.get();
                    chosenLevel = apothecarist.getFireflySwarmLevel();
                    this.fireflySwarmCooldownTicks = FIREFLY_SWARM_COOLDOWN;
                } else if (poisonArrowReady) {
                    chosenSpell = SpellRegistry.POISON_ARROW_SPELL.get();
                    chosenLevel = apothecarist.getPoisonArrowLevel();
                    this.poisonArrowCooldownTicks = POISON_ARROW_COOLDOWN;
                }
            }
            // Mid range (4.5-12 blocks)
            else {
                // Mid range uses bands of 0.35, 0.65 and 0.90. A roll of 0.90 or above tries only
                // Firefly Swarm, and only with no friendly in the way.
                float roll = rnd.nextFloat();
                if (roll < 0.35F && fangStrikeReady) {
                    chosenSpell = SpellRegistry.FANG_STRIKE_SPELL.get();
                    chosenLevel = apothecarist.getFangStrikeLevel();
                    this.fangStrikeCooldownTicks = FANG_STRIKE_COOLDOWN;
                } else if (roll < 0.65F && poisonBreathReady) {
                    chosenSpell = SpellRegistry.POISON_BREATH_SPELL.get();
                    chosenLevel = apothecarist.getPoisonBreathLevel();
                    this.poisonBreathCooldownTicks = POISON_BREATH_COOLDOWN;
                } else if (roll < 0.90F && poisonArrowReady) {
                    chosenSpell = SpellRegistry.POISON_ARROW_SPELL.get();
                    chosenLevel = apothecarist.getPoisonArrowLevel();
                    this.poisonArrowCooldownTicks = POISON_ARROW_COOLDOWN;
                } else if (fireflySwarmReady && !apothecarist.isFriendlyBetweenMeAnd(target)) {
                    chosenSpell = SpellRegistry.FIREFLY_SWARM_SPELL.get();
                    chosenLevel = apothecarist.getFireflySwarmLevel();
                    this.fireflySwarmCooldownTicks = FIREFLY_SWARM_COOLDOWN;
                }
            }

            // When nothing is ready or no band matched, selection retries after 10 ticks.
            if (chosenSpell == null) {
                this.spellAttackDelay = 10;
                return;
            }

            // If the spell's own AI check refuses, every cooldown is restored from the snapshot
            // and selection retries after 5 ticks.
            if (chosenSpell.shouldAIStopCasting(chosenLevel, apothecarist, target)) {
                this.poisonBreathCooldownTicks = poisonBreathCD;
                this.fireflySwarmCooldownTicks = fireflySwarmCD;
                this.acidOrbCooldownTicks = acidOrbCD;
                this.fangStrikeCooldownTicks = fangStrikeCD;
                this.stompCooldownTicks = stompCD;
                this.poisonArrowCooldownTicks = poisonArrowCD;
                this.rootCooldownTicks = rootCD;
                this.oakskinCooldownTicks = oakskinCD;
                this.harmPotionCooldownTicks = harmPotCD;
                this.spellAttackDelay = 5;
                return;
            }

            apothecarist.initiateCastSpell(chosenSpell, chosenLevel);

            // If the cast did not actually begin, the snapshot is restored just as for a refusal,
            // so no cooldown is spent.
            if (!apothecarist.isCasting()) {
                this.poisonBreathCooldownTicks = poisonBreathCD;
                this.fireflySwarmCooldownTicks = fireflySwarmCD;
                this.acidOrbCooldownTicks = acidOrbCD;
                this.fangStrikeCooldownTicks = fangStrikeCD;
                this.stompCooldownTicks = stompCD;
                this.poisonArrowCooldownTicks = poisonArrowCD;
                this.rootCooldownTicks = rootCD;
                this.oakskinCooldownTicks = oakskinCD;
                this.harmPotionCooldownTicks = harmPotCD;
                this.spellAttackDelay = 5;
                return;
            }

            // fleeCooldown is set to the spell's cast time plus 7 ticks.
            this.fleeCooldown = 7 + chosenSpell.getCastTime(chosenLevel);
        }
    }
}
