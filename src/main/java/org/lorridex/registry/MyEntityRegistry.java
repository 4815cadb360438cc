/*
 * Declares this mod's entity types on a deferred register: nine summoned mobs, a healing area and
 * a splash potion. Each field is a supplier that resolves to its EntityType only after register
 * has attached ENTITY_TYPES to the mod event bus and registration has run. For that reason, other
 * code such as ClientOnlySetup calls get() on these fields instead of building types itself. The
 * mobs use the CREATURE category and share one humanoid hitbox, except the keeper and the ice
 * spider. The healing area and potion use MISC with short tracking settings.
 */
package org.lorridex.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.lorridex.entity.mobs.SummonedApothecaristEntity;
import org.lorridex.entity.mobs.SummonedArchevokerEntity;
import org.lorridex.entity.mobs.SummonedCryomancerEntity;
import org.lorridex.entity.mobs.SummonedCultistEntity;
import org.lorridex.entity.mobs.SummonedIceSpider;
import org.lorridex.entity.mobs.SummonedKeeperEntity;
import org.lorridex.entity.mobs.SummonedNecromancerEntity;
import org.lorridex.entity.mobs.SummonedPriestEntity;
import org.lorridex.entity.mobs.SummonedPyromancerEntity;
import org.lorridex.entity.spells.FriendlyHealingAoe;

/**
 * Entity types for this mod, all under the "lorridex" namespace. Each type also needs a
 * renderer in ClientOnlySetup.
 */
public class MyEntityRegistry {
    /**
     * This must stay the first static field, so that the register calls in the fields below find
     * it already initialised rather than null.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lorridex");

    // Summoned wizards
    public static final Supplier<EntityType<SummonedPriestEntity>> SUMMONED_PRIEST =
            ENTITY_TYPES.register("summoned_priest",
                    () -> EntityType.Builder.of(SummonedPriestEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .build("lorridex:summoned_priest"));

    /**
     * sized takes width then height in blocks; 0.6 by 1.95 matches the priest above. The id passed
     * to build repeats the namespaced name given to register.
     */
    public static final Supplier<EntityType<SummonedPyromancerEntity>> SUMMONED_PYROMANCER =
            ENTITY_TYPES.register("summoned_pyromancer",
                    () -> EntityType.Builder.of(SummonedPyromancerEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .build("lorridex:summoned_pyromancer"));

    public static final Supplier<EntityType<SummonedCryomancerEntity>> SUMMONED_CRYOMANCER =
            ENTITY_TYPES.register("summoned_cryomancer",
                    () -> EntityType.Builder.of(SummonedCryomancerEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .build("lorridex:summoned_cryomancer"));

    public static final Supplier<EntityType<SummonedNecromancerEntity>> SUMMONED_NECROMANCER =
            ENTITY_TYPES.register("summoned_necromancer",
                    () -> EntityType.Builder.of(SummonedNecromancerEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .build("lorridex:summoned_necromancer"));

    public static final Supplier<EntityType<SummonedArchevokerEntity>> SUMMONED_ARCHEVOKER =
            ENTITY_TYPES.register("summoned_archevoker",
                    () -> EntityType.Builder.of(SummonedArchevokerEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .build("lorridex:summoned_archevoker"));
    public static final Supplier<EntityType<SummonedApothecaristEntity>> SUMMONED_APOTHECARIST =
            ENTITY_TYPES.register("summoned_apothecarist",
                    () -> EntityType.Builder.of(SummonedApothecaristEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .build("lorridex:summoned_apothecarist"));
    public static final Supplier<EntityType<SummonedCultistEntity>> SUMMONED_CULTIST =
            ENTITY_TYPES.register("summoned_cultist",
                    () -> EntityType.Builder.of(SummonedCultistEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .build("lorridex:summoned_cultist"));
    /**
     * The keeper gets a larger 0.85 by 2.3 box than the 0.6 by 1.95 used by the wizards.
     */
    public static final Supplier<EntityType<SummonedKeeperEntity>> SUMMONED_KEEPER =
            ENTITY_TYPES.register("summoned_keeper",
                    () -> EntityType.Builder.of(SummonedKeeperEntity::new, MobCategory.CREATURE)
                            .sized(0.85f, 2.3f)
                            .build("lorridex:summoned_keeper"));

    /**
     * At 1.5 wide and 0.9 tall, the ice spider fits under a one-block ceiling but needs an opening
     * two blocks wide.
     */
    public static final Supplier<EntityType<SummonedIceSpider>> SUMMONED_ICE_SPIDER =
            ENTITY_TYPES.register("summoned_ice_spider",
                    () -> EntityType.Builder.of(SummonedIceSpider::new, MobCategory.CREATURE)
                            .sized(1.5f, 0.9f)
                            .build("lorridex:summoned_ice_spider"));

    /**
     * MISC keeps this type out of the creature category. clientTrackingRange(4) is measured in
     * chunks. updateInterval(10) sends position updates to clients every 10 ticks.
     */
    public static final Supplier<EntityType<FriendlyHealingAoe>> FRIENDLY_HEALING_AOE =
            ENTITY_TYPES.register("friendly_healing_aoe",
                    () -> EntityType.Builder.of(FriendlyHealingAoe::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(4)
                            .updateInterval(10)
                            .build("lorridex:friendly_healing_aoe"));

    /**
     * SafeSplashPotion is nested inside SummonedApothecaristEntity. It uses the same MISC tracking
     * settings as the healing area, with a smaller 0.25 by 0.25 box.
     */
    public static final Supplier<EntityType<SummonedApothecaristEntity.SafeSplashPotion>> SAFE_SPLASH_POTION =
            ENTITY_TYPES.register("safe_splash_potion",
                    () -> EntityType.Builder.<SummonedApothecaristEntity.SafeSplashPotion>of(SummonedApothecaristEntity.SafeSplashPotion::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .clientTrackingRange(4)
                            .updateInterval(10)
                            .build("lorridex:safe_splash_potion"));

    /**
     * Call this once with the mod event bus during construction; ClientOnlySetup's renderer event
     * depends on these types already being registered.
     */
    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
    }
}
