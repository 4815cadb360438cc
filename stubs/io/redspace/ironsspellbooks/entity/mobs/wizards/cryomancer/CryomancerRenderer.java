// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (CryomancerRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.cryomancer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class CryomancerRenderer extends EntityRenderer<CryomancerEntity> {
    public CryomancerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
