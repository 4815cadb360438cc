package org.lorridex.entity;

import net.minecraft.world.entity.LivingEntity;

public final class SummonTargeting {
    private SummonTargeting() {}

    // True when startTick lies within the last 200 ticks of the entity's lifetime.
    public static boolean isRecent(LivingEntity entity, int startTick) {
        // Widening to long before subtracting keeps a large gap between tickCount and startTick
        // from overflowing int.
        long age = (long)entity.tickCount - startTick;
        return age >= 0 && age <= 200;
    }
}
