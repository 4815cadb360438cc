// Stand-in for Minecraft 1.21.1 (EntityRenderer): only what LorriDex calls, in its plainest working form.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Draws entities of a type; with no screen here, it only exists. */
public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) { }
}
