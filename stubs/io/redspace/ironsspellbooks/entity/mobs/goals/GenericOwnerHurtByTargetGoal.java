// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (GenericOwnerHurtByTargetGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/** Takes as target the mob that last hurt the owner, once per hit. */
public class GenericOwnerHurtByTargetGoal extends TargetGoal {
    private final Supplier<LivingEntity> owner;
    private LivingEntity attacker;
    private int timestamp;

    public GenericOwnerHurtByTargetGoal(Mob mob, Supplier<LivingEntity> owner) {
        super(mob, false);
        this.owner = owner;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity o = owner.get();
        if (o == null) return false;
        attacker = o.getLastHurtByMob();
        return o.getLastHurtByMobTimestamp() != timestamp && canAttack(attacker);
    }

    @Override
    public void start() {
        mob.setTarget(attacker);
        targetMob = attacker;
        LivingEntity o = owner.get();
        if (o != null) timestamp = o.getLastHurtByMobTimestamp();
        super.start();
    }
}
