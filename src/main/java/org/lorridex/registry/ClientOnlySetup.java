/*
 * Registers client-side renderers for each entity type declared in MyEntityRegistry when NeoForge
 * fires the renderer registration event on the mod bus. Each summoned mob reuses the base mod's
 * renderer class of the same name. The two non-mob types get a plain item renderer and a renderer
 * that draws nothing. A new entity type added to MyEntityRegistry also needs a line here.
 */
package org.lorridex.registry;

import io.redspace.ironsspellbooks.entity.mobs.ice_spider.IceSpiderRenderer;
import io.redspace.ironsspellbooks.entity.mobs.keeper.KeeperRenderer;
import io.redspace.ironsspellbooks.entity.mobs.necromancer.NecromancerRenderer;
import io.redspace.ironsspellbooks.entity.mobs.wizards.alchemist.ApothecaristRenderer;
import io.redspace.ironsspellbooks.entity.mobs.wizards.archevoker.ArchevokerRenderer;
import io.redspace.ironsspellbooks.entity.mobs.wizards.cryomancer.CryomancerRenderer;
import io.redspace.ironsspellbooks.entity.mobs.wizards.cultist.CultistRenderer;
import io.redspace.ironsspellbooks.entity.mobs.wizards.priest.PriestRenderer;
import io.redspace.ironsspellbooks.entity.mobs.wizards.pyromancer.PyromancerRenderer;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Dist.CLIENT keeps this subscriber from being loaded on a dedicated server, where the client
 * renderer classes it references do not exist.
 */
@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD, modid = "lorridex")
class ClientOnlySetup {

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ThrownItemRenderer draws the potion as a flying item.
        event.registerEntityRenderer(MyEntityRegistry.SAFE_SPLASH_POTION.get(), ThrownItemRenderer::new);
        // NoopRenderer draws nothing, so the healing area has no model of its own.
        event.registerEntityRenderer(MyEntityRegistry.FRIENDLY_HEALING_AOE.get(), NoopRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_PRIEST.get(), PriestRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_PYROMANCER.get(), PyromancerRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_CRYOMANCER.get(), CryomancerRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_NECROMANCER.get(), NecromancerRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_ARCHEVOKER.get(), ArchevokerRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_APOTHECARIST.get(), ApothecaristRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_CULTIST.get(), CultistRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_KEEPER.get(), KeeperRenderer::new);
        event.registerEntityRenderer(MyEntityRegistry.SUMMONED_ICE_SPIDER.get(), IceSpiderRenderer::new);
    }
}
