// Stand-in for Minecraft 1.21.1 (LivingEntity): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Keeps health, absorption, the last attacker and victim, effects and equipment in plain fields,
 * and is far thinner than Minecraft's class: armour, enchantments and effects such as resistance
 * play no part in damage here, and there is no loot or experience on death.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    protected float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    public float yHeadRot;
    public float xxa;
    public float zza;
    public boolean swinging;
    public InteractionHand swingingArm;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) throw new IllegalStateException("No attributes registered for entity type " + type);
        this.attributes = new AttributeMap(supplier);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.STEP_HEIGHT).add(Attributes.ATTACK_KNOCKBACK);
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
            this.lastHurtMobTimestamp = tickCount;
        }
    }

    public boolean isInvulnerableTo(DamageSource source) { return false; }

    /**
     * Absorption and then health fall by the damage; within the 10 ticks after a hit only damage
     * above that hit's counts. Both sides remember the hit, each by its own tick count; at zero health the entity dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            hurtTime = 10;
        }
        lastHurt = amount;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        // Damage goes straight to absorption and then to health here, while Minecraft first
        // reduces it by armour, resistance and enchantments.
        float absorbed = Math.min(dealt, absorptionAmount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        setHealth(getHealth() - (dealt - absorbed));
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        // Only the flag is set in this stub; Minecraft's death also drops loot, credits the killer
        // and sends the death event.
        dead = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        if (isDeadOrDying() && !isRemoved() && ++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    public void aiStep() { }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            if (!instance.tick(this)) {
                it.remove();
                instance.getEffect().value().onEffectEnded(this, instance.getAmplifier());
            }
        }
    }

    public boolean canBeAffected(MobEffectInstance instance) { return true; }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /** A stronger or longer instance replaces the one held; instant effects act at once. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        if (instance.getEffect().value().isInstantenous()) {
            instance.getEffect().value().applyInstantenousEffect(source, source, this, instance.getAmplifier(), 1.0);
            return true;
        }
        MobEffectInstance held = activeEffects.get(instance.getEffect());
        // A weaker effect is refused here even when it lasts longer; Minecraft keeps it hidden
        // beneath the stronger one, and it takes over when that one ends.
        if (held != null && held.getAmplifier() > instance.getAmplifier()) return false;
        if (held != null && held.getAmplifier() == instance.getAmplifier() && held.getDuration() >= instance.getDuration()) {
            return false;
        }
        activeEffects.put(instance.getEffect(), new MobEffectInstance(instance.getEffect(), instance.getDuration(),
                instance.getAmplifier(), instance.isAmbient(), instance.isVisible()));
        instance.getEffect().value().onEffectStarted(this, instance.getAmplifier());
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public Collection<MobEffectInstance> getActiveEffects() { return new ArrayList<>(activeEffects.values()); }

    public boolean isAffectedByPotions() { return true; }

    /** Undead take harm from healing and healing from harm. */
    public boolean isInvertedHealAndHarm() { return false; }

    public boolean isSensitiveToWater() { return false; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public void swing(InteractionHand hand, boolean updateSelf) { swing(hand); }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    public void setXxa(float xxa) { this.xxa = xxa; }

    public void setZza(float zza) { this.zza = zza; }

    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player p && p.isSpectatorOrCreative()) && target.isAlive();
    }

    /**
     * Moves to the spot, when something stands there to land on, and reports whether it did.
     */
    public boolean randomTeleport(double x, double y, double z, boolean particles) {
        net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(x, y, z);
        // Only the exact block is checked here; Minecraft searches downward from the spot for
        // ground and turns the move back if the entity would collide.
        if (level().isSolid(feet) || !level().isSolid(feet.below())) return false;
        teleportTo(x, feet.getY(), z);
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only health is saved in this stub; Minecraft also saves absorption, active effects, hurt
        // time and more.
        tag.putFloat("Health", health);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) this.health = tag.getFloat("Health");
    }
}
