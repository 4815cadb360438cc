// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (PriestRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.priest;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class PriestRenderer extends EntityRenderer<PriestEntity> {
    public PriestRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
