// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (CultistRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.cultist;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class CultistRenderer extends EntityRenderer<CultistEntity> {
    public CultistRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
