// Stand-in for NeoForge 21.1 (NeoForge): only what LorriDex calls, in its plainest working form.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() { }

    /** The game bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
