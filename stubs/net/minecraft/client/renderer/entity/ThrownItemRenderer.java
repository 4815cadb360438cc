// Stand-in for Minecraft 1.21.1 (ThrownItemRenderer): only what LorriDex calls, in its plainest working form.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {
    public ThrownItemRenderer(EntityRendererProvider.Context context) { super(context); }
}
