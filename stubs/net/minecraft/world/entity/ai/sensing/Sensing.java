// Stand-in for Minecraft 1.21.1 (Sensing): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

/** Line of sight from eye to eye, clear unless something solid stands between; kept for one tick. */
public class Sensing {
    private final Mob mob;
    private final Map<Entity, Boolean> seen = new HashMap<>();

    public Sensing(Mob mob) { this.mob = mob; }

    public void tick() { seen.clear(); }

    public boolean hasLineOfSight(Entity entity) {
        return seen.computeIfAbsent(entity, e -> e.level() == mob.level()
                && mob.level().clip(new ClipContext(mob.getEyePosition(), e.getEyePosition(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getType() == HitResult.Type.MISS);
    }
}
