// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (PyromancerRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.pyromancer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class PyromancerRenderer extends EntityRenderer<PyromancerEntity> {
    public PyromancerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
