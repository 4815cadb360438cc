// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (ArchevokerRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.archevoker;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class ArchevokerRenderer extends EntityRenderer<ArchevokerEntity> {
    public ArchevokerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
