// Stand-in for Minecraft 1.21.1 (MobEffect): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.effect;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final boolean instantenous;

    protected MobEffect(MobEffectCategory category, int color) { this(category, color, false); }

    MobEffect(MobEffectCategory category, int color, boolean instantenous) {
        this.category = category;
        this.color = color;
        this.instantenous = instantenous;
    }

    public MobEffectCategory getCategory() { return category; }

    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public int getColor() { return color; }

    public boolean isInstantenous() { return instantenous; }

    /** What the effect does each tick while it lasts; true keeps it going. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    /** What the effect does as it takes hold. */
    public void onEffectStarted(LivingEntity entity, int amplifier) { }

    /** What the effect undoes as it runs out. */
    public void onEffectEnded(LivingEntity entity, int amplifier) { }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** Instant health heals and instant damage hurts, scaled by health; the undead get the other. */
    public void applyInstantenousEffect(Entity source, Entity indirectSource, LivingEntity target, int amplifier,
                                        double health) {
        // Any other effect does nothing here, while Minecraft's base version applies one effect
        // tick instead.
        if (this == MobEffects.HEAL.value() || this == MobEffects.HARM.value()) {
            boolean heals = (this == MobEffects.HEAL.value()) != target.isInvertedHealAndHarm();
            if (heals) {
                target.heal((float) Math.max(4 << amplifier, 0) * (float) health);
            } else {
                int damage = (int) (health * (double) (6 << amplifier) + 0.5);
                target.hurt(indirectSource == null ? target.damageSources().magic()
                        : target.damageSources().indirectMagic(source, indirectSource), (float) damage);
            }
        }
    }
}
