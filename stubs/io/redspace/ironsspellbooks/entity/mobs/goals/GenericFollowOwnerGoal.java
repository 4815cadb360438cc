// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (GenericFollowOwnerGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks to the owner once it is past the start distance, until inside the stop distance; past the
 * teleport distance the mob teleports next to it instead.
 */
public class GenericFollowOwnerGoal extends Goal {
    private final PathfinderMob mob;
    private final Supplier<LivingEntity> ownerGetter;
    private final double speedModifier;
    private final float startDistance;
    private final float stopDistance;
    private final float teleportDistance;
    private LivingEntity owner;
    private int timeToRecalcPath;

    /**
     * The canFly argument is ignored in this stub, unlike Iron's class, where it changes which
     * spots near the owner the mob may teleport to.
     */
    public GenericFollowOwnerGoal(PathfinderMob mob, Supplier<LivingEntity> ownerGetter, double speedModifier,
                                  float startDistance, float stopDistance, boolean canFly, float teleportDistance) {
        this.mob = mob;
        this.ownerGetter = ownerGetter;
        this.speedModifier = speedModifier;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        this.teleportDistance = teleportDistance;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity o = ownerGetter.get();
        if (o == null || !o.isAlive() || mob.distanceToSqr(o) < startDistance * startDistance) return false;
        owner = o;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return owner != null && owner.isAlive() && mob.distanceToSqr(owner) > stopDistance * stopDistance;
    }

    @Override
    public void start() { timeToRecalcPath = 0; }

    @Override
    public void stop() {
        owner = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        mob.getLookControl().setLookAt(owner, 10.0F, mob.getXRot());
        if (--timeToRecalcPath > 0) return;
        timeToRecalcPath = 10;
        if (mob.distanceToSqr(owner) >= teleportDistance * teleportDistance) {
            for (int i = 0; i < 10; i++) {
                int dx = mob.getRandom().nextInt(7) - 3, dz = mob.getRandom().nextInt(7) - 3;
                if (Math.abs(dx) >= 2 || Math.abs(dz) >= 2) {
                    if (mob.randomTeleport(owner.getX() + dx, owner.getY(), owner.getZ() + dz, false)) {
                        mob.getNavigation().stop();
                        return;
                    }
                }
            }
        } else {
            mob.getNavigation().moveTo(owner, speedModifier);
        }
    }
}
