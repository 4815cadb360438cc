// Stand-in for Minecraft 1.21.1 (PathNavigation): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Walks the mob to a point or an entity in a straight line over the flat ground, at its speed. */
public abstract class PathNavigation {
    protected final Mob mob;
    private Vec3 goal;
    private Entity goalEntity;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.goal = new Vec3(x, y, z);
        this.goalEntity = null;
        this.speedModifier = speed;
        // Always succeeds; Minecraft returns false when no path is found.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.goalEntity = entity;
        this.goal = entity.position();
        this.speedModifier = speed;
        return true;
    }

    public boolean isDone() { return goal == null; }

    public void stop() {
        goal = null;
        goalEntity = null;
    }

    public void tick() {
        if (goal == null) return;
        if (goalEntity != null) goal = goalEntity.position();
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        Vec3 to = new Vec3(goal.x - mob.getX(), 0, goal.z - mob.getZ());
        double dist = to.length();
        if (dist <= Math.max(step, 0.5)) {
            mob.setPos(goal.x, mob.getY(), goal.z);
            stop();
            return;
        }
        Vec3 move = to.scale(step / dist);
        // Moves the mob in a straight line by setPos; Minecraft steers it along a computed path
        // through its MoveControl.
        mob.setPos(mob.getX() + move.x, mob.getY(), mob.getZ() + move.z);
        mob.setYRot((float) (Math.toDegrees(Math.atan2(move.z, move.x)) - 90.0));
    }
}
