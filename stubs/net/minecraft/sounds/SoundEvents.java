// Stand-in for Minecraft 1.21.1 (SoundEvents): only what LorriDex calls, in its plainest working form.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() { }

    public static final SoundEvent PLAYER_ATTACK_SWEEP =
            SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.player.attack.sweep"));
}
