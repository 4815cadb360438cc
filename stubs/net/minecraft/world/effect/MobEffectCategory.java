// Stand-in for Minecraft 1.21.1 (MobEffectCategory): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
