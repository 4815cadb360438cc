// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (GenericOwnerHurtTargetGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/** Takes as target the mob the owner last hurt, once per hit. */
public class GenericOwnerHurtTargetGoal extends TargetGoal {
    private final Supplier<LivingEntity> owner;
    private LivingEntity victim;
    private int timestamp;

    public GenericOwnerHurtTargetGoal(Mob mob, Supplier<LivingEntity> owner) {
        super(mob, false);
        this.owner = owner;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity o = owner.get();
        if (o == null) return false;
        victim = o.getLastHurtMob();
        return o.getLastHurtMobTimestamp() != timestamp && canAttack(victim);
    }

    @Override
    public void start() {
        mob.setTarget(victim);
        targetMob = victim;
        LivingEntity o = owner.get();
        if (o != null) timestamp = o.getLastHurtMobTimestamp();
        super.start();
    }
}
