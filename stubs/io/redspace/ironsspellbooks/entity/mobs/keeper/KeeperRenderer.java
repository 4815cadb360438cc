// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (KeeperRenderer): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.keeper;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class KeeperRenderer extends EntityRenderer<KeeperEntity> {
    public KeeperRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
