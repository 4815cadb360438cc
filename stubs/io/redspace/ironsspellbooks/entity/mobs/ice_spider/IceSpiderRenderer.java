// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (IceSpiderRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.ice_spider;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class IceSpiderRenderer extends EntityRenderer<IceSpiderEntity> {
    public IceSpiderRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
