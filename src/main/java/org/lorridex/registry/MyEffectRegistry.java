package org.lorridex.registry;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.lorridex.effect.WizardTimerEffect;

public class MyEffectRegistry {


    /**
     * Every effect below is registered under the "lorridex" namespace, so ids become
     * "lorridex:priest_summon_timer" and so on.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "lorridex");

    //Priest
    public static final RegistryObject<MobEffect> PRIEST_SUMMON_TIMER = MOB_EFFECTS.register("priest_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Pyromancer
    public static final RegistryObject<MobEffect> PYROMANCER_SUMMON_TIMER = MOB_EFFECTS.register("pyromancer_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Cryomancer
    public static final RegistryObject<MobEffect> CRYOMANCER_SUMMON_TIMER = MOB_EFFECTS.register("cryomancer_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Necromancer
    public static final RegistryObject<MobEffect> NECROMANCER_SUMMON_TIMER = MOB_EFFECTS.register("necromancer_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));

    //Archevoker
    public static final RegistryObject<MobEffect> ARCHEVOKER_SUMMON_TIMER = MOB_EFFECTS.register("archevoker_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));

    //Apothecarist
    public static final RegistryObject<MobEffect> APOTHECARIST_SUMMON_TIMER = MOB_EFFECTS.register("apothecarist_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Cultist
    public static final RegistryObject<MobEffect> CULTIST_SUMMON_TIMER = MOB_EFFECTS.register("cultist_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    //Keeper
    public static final RegistryObject<MobEffect> KEEPER_SUMMON_TIMER = MOB_EFFECTS.register("keeper_summon_timer",
            () -> new WizardTimerEffect(MobEffectCategory.BENEFICIAL, 0x00FF00));


    /**
     * Must be called with the mod event bus during mod construction, before registry events fire,
     * or the RegistryObjects above never resolve.
     */
    public static void register(IEventBus eventBus) {
        MOB_EFFECTS.register(eventBus);
    }

}
