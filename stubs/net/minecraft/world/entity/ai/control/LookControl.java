// Stand-in for Minecraft 1.21.1 (LookControl): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private double wantedX, wantedZ;
    private boolean lookAtRequested;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }

    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity); }

    public void setLookAt(double x, double y, double z) {
        wantedX = x;
        wantedZ = z;
        lookAtRequested = true;
    }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) { setLookAt(x, y, z); }

    public void tick() {
        if (!lookAtRequested) return;
        lookAtRequested = false;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        // Snaps yaw at once and sets no pitch; Minecraft turns yaw and pitch gradually, capped per
        // tick.
        mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }
}
