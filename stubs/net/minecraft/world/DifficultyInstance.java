// Stand-in for Minecraft 1.21.1 (DifficultyInstance): only what LorriDex calls, in its plainest working form.
package net.minecraft.world;

public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) { this.effectiveDifficulty = effectiveDifficulty; }

    public float getEffectiveDifficulty() { return effectiveDifficulty; }
}
