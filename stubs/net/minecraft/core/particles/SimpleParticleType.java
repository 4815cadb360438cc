// Stand-in for Minecraft 1.21.1 (SimpleParticleType): only what LorriDex calls, in its plainest working form.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions { }
