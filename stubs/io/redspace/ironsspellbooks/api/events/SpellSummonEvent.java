// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (SpellSummonEvent): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Posted on the game bus before a summoned creature enters the world; a listener may swap it. */
public class SpellSummonEvent extends Event {
    private final LivingEntity caster;
    private LivingEntity creature;

    /**
     * This ignores spellId and spellLevel, unlike the real event.
     */
    public SpellSummonEvent(LivingEntity caster, LivingEntity creature, ResourceLocation spellId, int spellLevel) {
        this.caster = caster;
        this.creature = creature;
    }

    public LivingEntity getCaster() { return caster; }

    public LivingEntity getCreature() { return creature; }

    public void setCreature(LivingEntity creature) { this.creature = creature; }
}
