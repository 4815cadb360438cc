// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (PriestEntity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.priest;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;

public class PriestEntity extends AbstractSpellCastingMob {
    /** The goals that pick whom the priest supports, run each server tick beside the others. */
    protected GoalSelector supportTargetSelector;

    public PriestEntity(EntityType<? extends AbstractSpellCastingMob> type, Level level) {
        super(type, level);
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide && supportTargetSelector != null && isAlive()) supportTargetSelector.tick();
        super.aiStep();
    }
}
