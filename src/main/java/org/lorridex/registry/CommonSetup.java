package org.lorridex.registry;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * This listens on the mod event bus because EntityAttributeCreationEvent is posted there, not on
 * the game event bus.
 */
@Mod.EventBusSubscriber(modid = "lorridex", bus = Mod.EventBusSubscriber.Bus.MOD)
class CommonSetup {

    /**
     * Every summoned entity type needs its attribute set registered here, or it cannot be spawned
     * as a living entity.
     */
    @SubscribeEvent
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {

        // Each entity starts from its own builder. Sharing one builder would let one entity's
        // later values change another's.
        AttributeSupplier.Builder priestBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D);

        // The registry object is only read here, after entity registration, so .get() already has
        // a value when this event fires.
        event.put(MyEntityRegistry.SUMMONED_PRIEST.get(), priestBuilder.m_22265_());

        AttributeSupplier.Builder pyromancerBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_PYROMANCER.get(), pyromancerBuilder.m_22265_());

        AttributeSupplier.Builder cryomancerBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_CRYOMANCER.get(), cryomancerBuilder.m_22265_());

        AttributeSupplier.Builder necromancerBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_NECROMANCER.get(), necromancerBuilder.m_22265_());

        AttributeSupplier.Builder archevokerBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_ARCHEVOKER.get(), archevokerBuilder.m_22265_());

        AttributeSupplier.Builder apothecaristBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_APOTHECARIST.get(), apothecaristBuilder.m_22265_());

        // The cultist gets the same three values as the entities above, plus one more attribute at
        // 2.0.
        AttributeSupplier.Builder cultistBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)   // Vida base
                .m_22268_(Attributes.f_22277_, 20.0D)   // Rango de seguimiento
                .m_22268_(Attributes.f_22279_, 0.25D)   // Velocidad base
                .m_22268_(Attributes.f_22281_, 2.0D);   // Ataque base

        event.put(MyEntityRegistry.SUMMONED_CULTIST.get(), cultistBuilder.m_22265_());

        // The keeper stands apart from the rest, with 60 health instead of 20, lower speed and a
        // reach of 3.5.
        AttributeSupplier.Builder keeperBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22281_, 8.0D)  // ATTACK_DAMAGE
                .m_22268_(Attributes.f_22276_, 60.0D)  // MAX_HEALTH
                .m_22268_(Attributes.f_22277_, 20.0D)  // FOLLOW_RANGE
                .m_22268_(Attributes.f_22278_, 0.8D)   // KNOCKBACK_RESISTANCE
                .m_22268_(Attributes.f_22282_, 2.0D)   // ATTACK_KNOCKBACK
                .m_22268_(Attributes.f_22279_, 0.19D)  // MOVEMENT_SPEED
                .m_22268_(ForgeMod.ENTITY_REACH.get(), 3.5D);

        event.put(MyEntityRegistry.SUMMONED_KEEPER.get(), keeperBuilder.m_22265_());

        // The ice spider also registers Forge's step height addition at 1.5, on top of reach 4.0.
        AttributeSupplier.Builder iceSpiderBuilder = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 50.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.35D)
                .m_22268_(Attributes.f_22284_, 20.0D)
                .m_22268_(Attributes.f_22278_, 0.6D)
                .m_22268_(Attributes.f_22282_, 1.0D)
                .m_22268_(ForgeMod.ENTITY_REACH.get(), 4.0D)
                .m_22268_(ForgeMod.STEP_HEIGHT_ADDITION.get(), 1.5D);
        // Putting a type a second time replaces its earlier entry, so each entity type is
        // registered only once in this method.
        event.put(MyEntityRegistry.SUMMONED_ICE_SPIDER.get(), iceSpiderBuilder.m_22265_());

    }

}
