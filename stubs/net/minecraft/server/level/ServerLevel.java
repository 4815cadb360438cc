// Stand-in for Minecraft 1.21.1 (ServerLevel): only what LorriDex calls, in its plainest working form.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    public ServerLevel() { super(false); }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) {
            if (e.getUUID().equals(uuid)) return e;
        }
        return null;
    }

    /**
     * This stub returns count unchanged, while Minecraft returns how many players the particles
     * were sent to.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                          double dx, double dy, double dz, double speed) {
        return count;
    }

    /** The level's tick, between the game bus's level tick events, as the server runs it. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
