/*
 * Registers this mod's summon spells into the base mod's spell registry through a deferred
 * register. Each spell instance is built once, while the class's static fields initialise.
 * registerSpell files each spell under the path of that spell's own resource location, so the
 * spell's id decides its registry name. Nothing takes effect until register is called with the mod
 * event bus.
 */
package org.lorridex.registry;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.lorridex.spells.blood.SummonCultistSpell;
import org.lorridex.spells.blood.SummonNecromancerSpell;
import org.lorridex.spells.evocation.SummonArchevokerSpell;
import org.lorridex.spells.fire.SummonKeeperSpell;
import org.lorridex.spells.fire.SummonPyromancerSpell;
import org.lorridex.spells.holy.SummonPriestSpell;
import org.lorridex.spells.ice.SummonCryomancerSpell;
import org.lorridex.spells.ice.SummonIceSpiderSpell;
import org.lorridex.spells.nature.SummonApothecaristSpell;

/**
 * Spells for this mod, registered into the base mod's spell registry under the "lorridex"
 * namespace.
 */
public class LorriDexSpellRegistry {
    public static final DeferredRegister<AbstractSpell> SPELLS =
            DeferredRegister.create(SpellRegistry.SPELL_REGISTRY_KEY, "lorridex");

    /**
     * Static fields initialise top to bottom, so SPELLS must stay declared above these fields, or
     * registerSpell would run against a null register.
     */
    public static final Supplier<AbstractSpell> SUMMON_PRIEST = registerSpell(new SummonPriestSpell());
    public static final Supplier<AbstractSpell> SUMMON_PYROMANCER = registerSpell(new SummonPyromancerSpell());
    public static final Supplier<AbstractSpell> SUMMON_CRYOMANCER = registerSpell(new SummonCryomancerSpell());
    public static final Supplier<AbstractSpell> SUMMON_NECROMANCER = registerSpell(new SummonNecromancerSpell());
    public static final Supplier<AbstractSpell> SUMMON_ARCHEVOKER = registerSpell(new SummonArchevokerSpell());
    public static final Supplier<AbstractSpell> SUMMON_APOTHECARIST = registerSpell(new SummonApothecaristSpell());
    public static final Supplier<AbstractSpell> SUMMON_KEEPER = registerSpell(new SummonKeeperSpell());
    public static final Supplier<AbstractSpell> SUMMON_CULTIST = registerSpell(new SummonCultistSpell());
    public static final Supplier<AbstractSpell> SUMMON_ICE_SPIDER = registerSpell(new SummonIceSpiderSpell());

    /**
     * Call this once with the mod event bus during mod construction; until registration runs, the
     * suppliers above cannot resolve.
     */
    public static void register(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

    /**
     * Only the path of the spell's resource is kept, and the namespace becomes "lorridex": a
     * resource ending in summon_priest registers as lorridex:summon_priest. The supplier hands
     * back the same prebuilt instance every time. Two spells sharing a path would be rejected as a
     * duplicate registration.
     */
    public static Supplier<AbstractSpell> registerSpell(AbstractSpell spell) {
        String spellName = spell.getSpellResource().getPath();
        return SPELLS.register(spellName, () -> spell);
    }
}
