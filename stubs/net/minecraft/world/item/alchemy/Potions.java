// Stand-in for Minecraft 1.21.1 (Potions): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Each holder here is a direct one, unlike Minecraft, where every potion is an entry registered in
 * the potion registry.
 */
public final class Potions {
    private Potions() { }

    public static final Holder<Potion> WATER = Holder.direct(new Potion("water"));
    public static final Holder<Potion> THICK = Holder.direct(new Potion("thick"));
    public static final Holder<Potion> HEALING = Holder.direct(new Potion("healing", new MobEffectInstance(MobEffects.HEAL, 1)));
    public static final Holder<Potion> STRONG_HEALING =
            Holder.direct(new Potion("strong_healing", new MobEffectInstance(MobEffects.HEAL, 1, 1)));
    public static final Holder<Potion> HARMING = Holder.direct(new Potion("harming", new MobEffectInstance(MobEffects.HARM, 1)));
    public static final Holder<Potion> STRONG_HARMING =
            Holder.direct(new Potion("strong_harming", new MobEffectInstance(MobEffects.HARM, 1, 1)));
}
