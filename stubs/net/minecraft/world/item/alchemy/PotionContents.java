// Stand-in for Minecraft 1.21.1 (PotionContents): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

/** A potion and the effects added to it. */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), List.of());

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), List.of()); }

    public PotionContents withEffectAdded(MobEffectInstance effect) {
        List<MobEffectInstance> more = new ArrayList<>(customEffects);
        more.add(effect);
        return new PotionContents(potion, List.copyOf(more));
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public boolean hasEffects() { return getAllEffects().iterator().hasNext(); }

    public int getColor() {
        int color = 0x385DC6;
        // Keeps the last effect's color; Minecraft blends the colors of all effects weighted by
        // amplifier, and a custom color overrides them.
        for (MobEffectInstance e : getAllEffects()) color = e.getEffect().value().getColor();
        return color;
    }
}
