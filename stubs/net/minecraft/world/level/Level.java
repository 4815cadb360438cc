// Stand-in for Minecraft 1.21.1 (Level): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/** A flat world: solid below y = 0, air above. */
public abstract class Level {
    public final boolean isClientSide;
    protected final List<Entity> entities = new ArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;

    protected Level(boolean isClientSide) { this.isClientSide = isClientSide; }

    public boolean isSolid(BlockPos pos) { return pos.getY() < 0; }

    public long getGameTime() { return gameTime; }

    public Scoreboard getScoreboard() { return scoreboard; }

    public DamageSources damageSources() { return damageSources; }

    public Supplier<ProfilerFiller> getProfilerSupplier() { return () -> ProfilerFiller.EMPTY; }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }

    /** Adds the entity; one that is removed, of another level or already in a level is refused. */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entity.isAddedToLevel() || entity.level() != this) return false;
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    public List<Entity> getAllEntities() { return new ArrayList<>(entities); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Entity e : entities) {
            if (e instanceof Player p && p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    public List<Player> players() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    /** Walks the segment in small steps and stops at the first solid block. */
    public HitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double length = from.distanceTo(to);
        // Samples every 0.1 blocks, so it can step past a block corner; Minecraft visits every
        // block the segment crosses.
        int steps = Math.max(1, (int) Math.ceil(length / 0.1));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(to.subtract(from).scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            if (isSolid(pos)) return new BlockHitResult(p, false);
        }
        return new BlockHitResult(to, true);
    }

    /**
     * Plays nothing, unlike Minecraft.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) { }

    public void levelEvent(int type, BlockPos pos, int data) { }

    /** Sends the event to the entity's watchers, which handle it as the entity itself would. */
    public void broadcastEntityEvent(Entity entity, byte event) { entity.handleEntityEvent(event); }

    /** One game tick: every entity in the level ticks, and removed ones leave it. */
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}
