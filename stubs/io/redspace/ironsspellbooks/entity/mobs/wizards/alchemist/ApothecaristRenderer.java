// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (ApothecaristRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.alchemist;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class ApothecaristRenderer extends EntityRenderer<ApothecaristEntity> {
    public ApothecaristRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
