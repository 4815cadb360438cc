// Stand-in for Minecraft 1.21.1 (GoalSelector): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Each tick: running goals that can't continue stop; then, by priority, a goal that can be used
 * starts unless a running goal of the same or higher priority holds one of its flags (a running
 * goal of lower priority holding it is stopped); then the running goals tick.
 */
public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    /**
     * The profiler is ignored, unlike Minecraft.
     */
    public GoalSelector(Supplier<ProfilerFiller> profiler) { }

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        // Kept sorted by priority; Minecraft keeps them in the order added.
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (filter.test(w.getGoal())) removeGoal(w.getGoal());
        }
    }

    public void tick() {
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.isRunning() && !w.getGoal().canContinueToUse()) w.stop();
        }
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.isRunning() || !goals.contains(w)) continue;
            List<WrappedGoal> holders = new ArrayList<>();
            boolean blocked = false;
            for (WrappedGoal other : goals) {
                if (other == w || !other.isRunning()) continue;
                boolean shares = other.getGoal().getFlags().stream().anyMatch(w.getGoal().getFlags()::contains);
                if (!shares) continue;
                if (other.getPriority() <= w.getPriority() || !other.getGoal().isInterruptable()) {
                    blocked = true;
                    break;
                }
                holders.add(other);
            }
            if (blocked || !w.getGoal().canUse()) continue;
            holders.forEach(WrappedGoal::stop);
            w.start();
        }
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.isRunning()) w.getGoal().tick();
        }
    }
}
