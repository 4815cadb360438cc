// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (NecromancerRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.necromancer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class NecromancerRenderer extends EntityRenderer<NecromancerEntity> {
    public NecromancerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
