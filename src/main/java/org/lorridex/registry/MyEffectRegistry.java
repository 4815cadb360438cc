/*
 * Declares eight summon-timer mob effects, one per wizard kind, all collected in a single deferred
 * register. Each supplier builds a WizardTimerEffect, which unsummons an IMagicSummon holder on
 * the effect's final tick, so granting a summon one of these effects with duration N removes it
 * after N ticks. The holders are filled in only after register is called and the registry event
 * later runs the suppliers.
 */
package org.lorridex.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.lorridex.effect.WizardTimerEffect;

/**
 * The fields are static, so the holders exist as soon as the class loads, but no effect object
 * exists until registration. All eight share category BENEFICIAL and colour 0x00FF00, so only
 * their registry ids tell them apart.
 */
public class MyEffectRegistry {


    /**
     * Every effect below is registered under the "lorridex" namespace, so ids become
     * "lorridex:priest_summon_timer" and so on.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "lorridex");

    //Priest
    public static final DeferredHolder<MobEffect, MobEffect> PRIEST_SUMMON_TIMER = MOB_EFFECTS.register("priest_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Pyromancer
    public static final DeferredHolder<MobEffect, MobEffect> PYROMANCER_SUMMON_TIMER = MOB_EFFECTS.register("pyromancer_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Cryomancer
    public static final DeferredHolder<MobEffect, MobEffect> CRYOMANCER_SUMMON_TIMER = MOB_EFFECTS.register("cryomancer_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Necromancer
    public static final DeferredHolder<MobEffect, MobEffect> NECROMANCER_SUMMON_TIMER = MOB_EFFECTS.register("necromancer_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));

    //Archevoker
    public static final DeferredHolder<MobEffect, MobEffect> ARCHEVOKER_SUMMON_TIMER = MOB_EFFECTS.register("archevoker_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));

    //Apothecarist
    public static final DeferredHolder<MobEffect, MobEffect> APOTHECARIST_SUMMON_TIMER = MOB_EFFECTS.register("apothecarist_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Cultist
    public static final DeferredHolder<MobEffect, MobEffect> CULTIST_SUMMON_TIMER = MOB_EFFECTS.register("cultist_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Keeper
    public static final DeferredHolder<MobEffect, MobEffect> KEEPER_SUMMON_TIMER = MOB_EFFECTS.register("keeper_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    /**
     * Must be called with the mod event bus during mod construction, before registry events fire,
     * or the holders above never resolve.
     */
    public static void register(IEventBus eventBus) {
        // Hooking the register onto the bus lets it answer the mob-effect registry event, where
        // each supplier is invoked and its holder bound; until then the holders have no value.
        MOB_EFFECTS.register(eventBus);
    }

}
