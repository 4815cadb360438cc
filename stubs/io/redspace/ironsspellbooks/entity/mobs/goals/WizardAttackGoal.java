// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (WizardAttackGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.EnumSet;

import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Fights the mob's target with spells: keeps within range of it and, each time the attack delay
 * runs out, resets the delay and acts through doSpellAction while not casting or drinking; a cast
 * is cancelled when the target is gone or the spell says to stop.
 */
public class WizardAttackGoal extends Goal {
    protected final PathfinderMob mob;
    protected final AbstractSpellCastingMob spellCastingMob;
    protected LivingEntity target;
    protected final double speedModifier;
    protected final int attackIntervalMin;
    protected final int attackIntervalMax;
    protected float attackRadius = 20.0F;
    protected int spellAttackDelay = -1;
    protected int fleeCooldown;
    protected boolean allowFleeing;

    public WizardAttackGoal(AbstractSpellCastingMob mob, double speedModifier, int attackIntervalMin, int attackIntervalMax) {
        this.mob = mob;
        this.spellCastingMob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackIntervalMax = attackIntervalMax;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive() || !mob.canAttack(t)) return false;
        target = t;
        return true;
    }

    @Override
    public boolean canContinueToUse() { return canUse() || target != null && !mob.getNavigation().isDone(); }

    @Override
    public void start() { mob.setAggressive(true); }

    @Override
    public void stop() {
        target = null;
        spellAttackDelay = -1;
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (target == null) return;
        SpellData casting = spellCastingMob.getMagicData().getCastingSpell();
        if (casting != null && (!target.isAlive()
                || casting.getSpell().shouldAIStopCasting(casting.getLevel(), mob, target))) {
            spellCastingMob.cancelCast();
        }
        if (!target.isAlive()) return;
        boolean inRange = mob.distanceToSqr(target) <= attackRadius * attackRadius && mob.getSensing().hasLineOfSight(target);
        if (inRange) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(target, speedModifier);
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (fleeCooldown > 0) fleeCooldown--;
        if (--spellAttackDelay == 0) {
            resetSpellAttackTimer();
            if (!spellCastingMob.isCasting() && !spellCastingMob.isDrinkingPotion()) doSpellAction();
        } else if (spellAttackDelay < 0) {
            resetSpellAttackTimer();
        }
    }

    protected void resetSpellAttackTimer() {
        spellAttackDelay = attackIntervalMin + mob.getRandom().nextInt(Math.max(1, attackIntervalMax - attackIntervalMin + 1));
    }

    protected void doSpellAction() { }
}
