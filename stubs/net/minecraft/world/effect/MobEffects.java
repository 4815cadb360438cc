// Stand-in for Minecraft 1.21.1 (MobEffects): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gives each effect as a direct holder, and only regeneration, poison and the two instant effects
 * get any behaviour here; unlike Minecraft, speed, strength and the other attribute effects change
 * no attribute, and wither and hunger do nothing each tick.
 */
public final class MobEffects {
    private MobEffects() { }

    public static final Holder<MobEffect> MOVEMENT_SPEED = of("speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = of("slowness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DIG_SPEED = of("haste", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> DIG_SLOWDOWN = of("mining_fatigue", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DAMAGE_BOOST = of("strength", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> HEAL = Holder.direct(new Named("instant_health", MobEffectCategory.BENEFICIAL, true));
    public static final Holder<MobEffect> HARM = Holder.direct(new Named("instant_damage", MobEffectCategory.HARMFUL, true));
    public static final Holder<MobEffect> JUMP = of("jump_boost", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> CONFUSION = of("nausea", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> REGENERATION = Holder.direct(new Named("regeneration", MobEffectCategory.BENEFICIAL, false) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 50 >> amplifier;
            return interval == 0 || duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F);
            return true;
        }
    });
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = of("resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> FIRE_RESISTANCE = of("fire_resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WATER_BREATHING = of("water_breathing", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> BLINDNESS = of("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> NIGHT_VISION = of("night_vision", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> HUNGER = of("hunger", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WEAKNESS = of("weakness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> POISON = Holder.direct(new Named("poison", MobEffectCategory.HARMFUL, false) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 25 >> amplifier;
            return interval == 0 || duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() > 1.0F) entity.hurt(entity.damageSources().magic(), 1.0F);
            return true;
        }
    });
    public static final Holder<MobEffect> WITHER = of("wither", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> HEALTH_BOOST = of("health_boost", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> ABSORPTION = of("absorption", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SATURATION = of("saturation", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> LEVITATION = of("levitation", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> LUCK = of("luck", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SLOW_FALLING = of("slow_falling", MobEffectCategory.BENEFICIAL);

    private static Holder<MobEffect> of(String name, MobEffectCategory category) {
        return Holder.direct(new Named(name, category, false));
    }

    private static class Named extends MobEffect {
        private final String name;

        Named(String name, MobEffectCategory category, boolean instant) {
            // The colour comes from the name's hash, not from the fixed colour Minecraft gives
            // each effect.
            super(category, name.hashCode() & 0xFFFFFF, instant);
            this.name = name;
        }

        @Override
        public String toString() { return "effect.minecraft." + name; }
    }
}
