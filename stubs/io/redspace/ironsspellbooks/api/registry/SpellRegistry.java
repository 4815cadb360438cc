// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (SpellRegistry): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.registry;

import java.util.function.Supplier;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.spells.PlainSpell;
import io.redspace.ironsspellbooks.spells.holy.HealSpell;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The spell registry, with the spells of this mod that LorriDex's summons cast. */
public final class SpellRegistry {
    private SpellRegistry() { }

    public static final ResourceKey<Registry<AbstractSpell>> SPELL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spells"));
    public static final Registry<AbstractSpell> REGISTRY = BuiltInRegistries.add(new Registry<>(SPELL_REGISTRY_KEY));
    private static final DeferredRegister<AbstractSpell> SPELLS = DeferredRegister.create(SPELL_REGISTRY_KEY, "irons_spellbooks");

    public static void register(IEventBus bus) { SPELLS.register(bus); }

    /**
     * No fallback is applied to an unknown id here, whereas the library's getSpell gives its empty
     * none spell in that case.
     */
    public static AbstractSpell getSpell(String id) { return REGISTRY.get(ResourceLocation.parse(id)); }

    private static Supplier<AbstractSpell> spell(String name, CastType type, int castTime) {
        // Every spell made here shares one PlainSpell class holding just a name, cast type and
        // cast time, where the library gives each of these spells a class of its own.
        return SPELLS.register(name, () -> new PlainSpell(name, type, castTime));
    }

    private static Supplier<AbstractSpell> spell(String name, Supplier<AbstractSpell> factory) {
        DeferredHolder<AbstractSpell, AbstractSpell> holder = SPELLS.register(name, factory);
        return holder;
    }

    public static final Supplier<AbstractSpell> ACID_ORB_SPELL = spell("acid_orb", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> BLAZE_STORM_SPELL = spell("blaze_storm", CastType.CONTINUOUS, 80);
    public static final Supplier<AbstractSpell> BLIGHT_SPELL = spell("blight", CastType.LONG, 40);
    public static final Supplier<AbstractSpell> BLOOD_NEEDLES_SPELL = spell("blood_needles", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> BLOOD_SLASH_SPELL = spell("blood_slash", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> BLOOD_STEP_SPELL = spell("blood_step", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> BURNING_DASH_SPELL = spell("burning_dash", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> CONE_OF_COLD_SPELL = spell("cone_of_cold", CastType.CONTINUOUS, 100);
    public static final Supplier<AbstractSpell> COUNTERSPELL_SPELL = spell("counterspell", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> DEVOUR_SPELL = spell("devour", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> FANG_STRIKE_SPELL = spell("fang_strike", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> FANG_WARD_SPELL = spell("fang_ward", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> FIREBOLT_SPELL = spell("firebolt", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> FIRECRACKER_SPELL = spell("firecracker", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> FIREFLY_SWARM_SPELL = spell("firefly_swarm", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> FIRE_BREATH_SPELL = spell("fire_breath", CastType.CONTINUOUS, 100);
    public static final Supplier<AbstractSpell> FROST_STEP_SPELL = spell("frost_step", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> GUIDING_BOLT_SPELL = spell("guiding_bolt", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> GUST_SPELL = spell("gust", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> HEAL_SPELL = spell("heal", HealSpell::new);
    public static final Supplier<AbstractSpell> ICE_BLOCK_SPELL = spell("ice_block", CastType.LONG, 30);
    public static final Supplier<AbstractSpell> ICE_SPIKES_SPELL = spell("ice_spikes", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> ICICLE_SPELL = spell("icicle", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> INVISIBILITY_SPELL = spell("invisibility", CastType.LONG, 40);
    public static final Supplier<AbstractSpell> MAGIC_MISSILE_SPELL = spell("magic_missile", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> MAGMA_BOMB_SPELL = spell("magma_bomb", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> OAKSKIN_SPELL = spell("oakskin", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> POISON_ARROW_SPELL = spell("poison_arrow", CastType.LONG, 20);
    public static final Supplier<AbstractSpell> POISON_BREATH_SPELL = spell("poison_breath", CastType.CONTINUOUS, 100);
    public static final Supplier<AbstractSpell> RAISE_DEAD_SPELL = spell("raise_dead", CastType.LONG, 30);
    public static final Supplier<AbstractSpell> RAY_OF_SIPHONING_SPELL = spell("ray_of_siphoning", CastType.CONTINUOUS, 100);
    public static final Supplier<AbstractSpell> ROOT_SPELL = spell("root", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> SHIELD_SPELL = spell("shield", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> SNOWBALL_SPELL = spell("snowball", CastType.LONG, 20);
    public static final Supplier<AbstractSpell> STOMP_SPELL = spell("stomp", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> SUMMON_POLAR_BEAR_SPELL = spell("summon_polar_bear", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> SUMMON_VEX_SPELL = spell("summon_vex", CastType.LONG, 20);
    public static final Supplier<AbstractSpell> WISP_SPELL = spell("wisp", CastType.INSTANT, 0);
    public static final Supplier<AbstractSpell> WITHER_SKULL_SPELL = spell("wither_skull", CastType.INSTANT, 0);
}
