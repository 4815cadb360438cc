package org.lorridex.effect;

import io.redspace.ironsspellbooks.effect.MagicMobEffect;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Timer effect for summoned mobs; when it expires on an IMagicSummon, that summon is removed via
 * onUnSummon.
 */
public class WizardTimerEffect  extends MagicMobEffect {
    public WizardTimerEffect(MobEffectCategory mobEffectCategory, int color) {
        super(mobEffectCategory,color);
    }

    // Only tick on the last remaining tick of the effect
    public boolean shouldApplyEffectTickThisTick(int pDuration, int pAmplifier) {
        // Returning true only at duration 1 makes the tick body run once, on the final tick,
        // rather than every tick.
        return pDuration==1;
    }

    // When the timer runs out, unsummon the summoned mob (server side only)
    public boolean applyEffectTick(LivingEntity pLivingEntity, int pAmplifier) {
        // Skipping the client side keeps the unsummon from running twice or diverging from the
        // server.
        if (!pLivingEntity.level().isClientSide) {
            // Non-summon entities carrying this effect are left untouched when it ends.
            if (pLivingEntity instanceof IMagicSummon magicSummon) {
                magicSummon.onUnSummon();
            }
        }
        return true;
    }
}
