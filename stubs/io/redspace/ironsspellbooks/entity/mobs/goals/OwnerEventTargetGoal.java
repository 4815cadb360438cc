// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (OwnerEventTargetGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.EnumSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/** Takes as target the mob an event of the owner names, once per event, by the event's timestamp. */
abstract class OwnerEventTargetGoal extends TargetGoal {
    private final Supplier<LivingEntity> owner;
    private final Function<LivingEntity, LivingEntity> candidate;
    private final ToIntFunction<LivingEntity> timestamp;
    private LivingEntity picked;
    private int lastTimestamp;

    OwnerEventTargetGoal(Mob mob, Supplier<LivingEntity> owner, Function<LivingEntity, LivingEntity> candidate,
                         ToIntFunction<LivingEntity> timestamp) {
        super(mob, false);
        this.owner = owner;
        this.candidate = candidate;
        this.timestamp = timestamp;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity o = owner.get();
        if (o == null) return false;
        picked = candidate.apply(o);
        return timestamp.applyAsInt(o) != lastTimestamp && canAttack(picked);
    }

    @Override
    public void start() {
        mob.setTarget(picked);
        targetMob = picked;
        LivingEntity o = owner.get();
        if (o != null) lastTimestamp = timestamp.applyAsInt(o);
        super.start();
    }
}
