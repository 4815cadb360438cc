// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (FindSupportableTargetGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;

import io.redspace.ironsspellbooks.entity.mobs.SupportMob;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/** Makes the nearest living entity of the class that passes the predicate the mob's support target. */
public class FindSupportableTargetGoal extends TargetGoal {
    private final Class<? extends LivingEntity> targetType;
    private final Predicate<LivingEntity> selector;
    private LivingEntity found;

    public FindSupportableTargetGoal(Mob mob, Class<? extends LivingEntity> targetType, boolean mustSee,
                                     Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!(mob instanceof SupportMob)) return false;
        found = mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(getFollowDistance()),
                        e -> selector.test(e) && (!mustSee || e == mob || mob.getSensing().hasLineOfSight(e)))
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return found != null;
    }

    @Override
    public boolean canContinueToUse() { return false; }

    @Override
    public void start() { ((SupportMob) mob).setSupportTarget(found); }

    @Override
    public void stop() { found = null; }
}
