// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (IceSpiderAttackGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.ice_spider;

import java.util.List;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.entity.mobs.goals.WizardAttackGoal;
import io.redspace.ironsspellbooks.entity.mobs.goals.melee.AttackAnimationData;
import io.redspace.ironsspellbooks.entity.mobs.goals.melee.AttackKeyframe;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Within reach it plays a random attack of its moveset, each hit landing on its keyframe's tick;
 * out of reach it closes in, and now and then casts one of its attack spells.
 */
public class IceSpiderAttackGoal extends WizardAttackGoal {
    private List<AttackAnimationData> moveset = List.of();
    private List<AbstractSpell> attackSpells = List.of();
    private float minSpellQuality = 0.5F;
    private float maxSpellQuality = 0.5F;
    private AttackAnimationData currentAttack;
    private int attackTick;

    public IceSpiderAttackGoal(IceSpiderEntity mob, double speedModifier, int attackIntervalMin, int attackIntervalMax) {
        super(mob, speedModifier, attackIntervalMin, attackIntervalMax);
    }

    public void setMoveset(List<AttackAnimationData> moveset) { this.moveset = moveset; }

    /**
     * This stub ignores both arguments. In Iron's Spells, the melee bias decides how often the
     * goal picks melee over casting a spell.
     */
    public void setMeleeBias(float min, float max) { }

    public void setSpells(List<AbstractSpell> attack, List<AbstractSpell> defense, List<AbstractSpell> movement,
                          List<AbstractSpell> support) {
        // This stub keeps only the attack list and drops the defense, movement and support spells,
        // which Iron's Spells keeps for the goal to use.
        this.attackSpells = attack;
    }

    public void setSpellQuality(float min, float max) {
        this.minSpellQuality = min;
        this.maxSpellQuality = max;
    }

    @Override
    public void stop() {
        super.stop();
        currentAttack = null;
    }

    @Override
    public void tick() {
        if (target == null || !target.isAlive()) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double reach = mob.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + mob.getBbWidth() / 2.0;
        boolean inReach = mob.distanceToSqr(target) <= reach * reach;
        if (currentAttack != null) {
            attackTick++;
            for (AttackKeyframe hit : currentAttack.attacks()) {
                if (hit.timeStamp() == attackTick && inReach) {
                    mob.swing(InteractionHand.MAIN_HAND);
                    if (mob.doHurtTarget(target)) {
                        Vec3 push = hit.knockbackVector();
                        target.push(push.x * 0.5, push.y * 0.5, push.z * 0.5);
                    }
                }
            }
            if (attackTick >= currentAttack.lengthInTicks()) currentAttack = null;
            return;
        }
        if (inReach) {
            mob.getNavigation().stop();
            if (!moveset.isEmpty()) {
                currentAttack = moveset.get(mob.getRandom().nextInt(moveset.size()));
                attackTick = 0;
            }
            return;
        }
        mob.getNavigation().moveTo(target, speedModifier);
        if (--spellAttackDelay <= 0) {
            resetSpellAttackTimer();
            if (!attackSpells.isEmpty() && !spellCastingMob.isCasting() && mob.getSensing().hasLineOfSight(target)) {
                AbstractSpell spell = attackSpells.get(mob.getRandom().nextInt(attackSpells.size()));
                float quality = minSpellQuality + mob.getRandom().nextFloat() * (maxSpellQuality - minSpellQuality);
                spellCastingMob.initiateCastSpell(spell, Math.max(1, Math.round(quality * spell.getMaxLevel())));
            }
        }
    }
}
