// Stand-in for Minecraft 1.21.1 (ParticleOptions): only what LorriDex calls, in its plainest working form.
package net.minecraft.core.particles;

public interface ParticleOptions { }
