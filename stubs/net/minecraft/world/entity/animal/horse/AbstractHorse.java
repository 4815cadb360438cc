// Stand-in for Minecraft 1.21.1 (AbstractHorse): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends PathfinderMob {
    private UUID ownerUUID;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    /**
     * Always null, unlike tamed horses.
     */
    public UUID getOwnerUUID() { return ownerUUID; }
}
