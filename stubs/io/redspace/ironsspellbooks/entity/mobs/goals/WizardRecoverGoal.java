// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (WizardRecoverGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.entity.ai.goal.Goal;

/** While the mob is hurt and has no target, now and then it drinks a potion. */
public class WizardRecoverGoal extends Goal {
    private final AbstractSpellCastingMob mob;

    public WizardRecoverGoal(AbstractSpellCastingMob mob) { this.mob = mob; }

    @Override
    public boolean canUse() {
        return mob.getHealth() < mob.getMaxHealth() && mob.getTarget() == null && !mob.isDrinkingPotion() && !mob.isCasting()
                && mob.getRandom().nextInt(100) == 0;
    }

    @Override
    public boolean canContinueToUse() { return false; }

    @Override
    public void start() { mob.startDrinkingPotion(); }
}
