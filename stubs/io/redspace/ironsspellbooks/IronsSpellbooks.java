// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (IronsSpellbooks): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The base mod: its spells on the mod bus, its summon expiry and players' magic on the game bus. */
@Mod(IronsSpellbooks.MODID)
public class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";

    public IronsSpellbooks(IEventBus modBus) {
        SpellRegistry.register(modBus);
        NeoForge.EVENT_BUS.register(SummonManager.class);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, IronsSpellbooks::onPlayerTick);
    }

    /** Each player tick runs down its spell cooldowns and recast windows. */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) return;
        MagicData magicData = MagicData.getPlayerMagicData(player);
        magicData.getPlayerCooldowns().tick(1);
        magicData.getPlayerRecasts().tick(1);
    }
}
