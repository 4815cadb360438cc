// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (GenericProtectOwnerTargetGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/** Takes as target a mob near the owner that is targeting it. */
public class GenericProtectOwnerTargetGoal extends TargetGoal {
    private final Supplier<LivingEntity> owner;
    private Mob threat;

    public GenericProtectOwnerTargetGoal(Mob mob, Supplier<LivingEntity> owner) {
        super(mob, false);
        this.owner = owner;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity o = owner.get();
        if (o == null) return false;
        threat = o.level().getEntitiesOfClass(Mob.class, o.getBoundingBox().inflate(16.0),
                m -> m.getTarget() == o && canAttack(m)).stream().findFirst().orElse(null);
        return threat != null;
    }

    @Override
    public void start() {
        mob.setTarget(threat);
        targetMob = threat;
        super.start();
    }
}
