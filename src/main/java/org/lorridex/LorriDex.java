/*
 * Mod entry point that, when constructed with the mod event bus, passes that bus to the entity
 * registry and then the spell registry.
 */
package org.lorridex;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.registry.LorriDexSpellRegistry;

@Mod(LorriDex.MODID)
public class LorriDex {
    public static final String MODID = "lorridex";
    public LorriDex(IEventBus bus) {
        MyEntityRegistry.register(bus);
        LorriDexSpellRegistry.register(bus);
    }
}
