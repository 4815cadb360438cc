// Stand-in for Minecraft 1.21.1 (NoopRenderer): only what LorriDex calls, in its plainest working form.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class NoopRenderer<T extends Entity> extends EntityRenderer<T> {
    public NoopRenderer(EntityRendererProvider.Context context) { super(context); }
}
