/*
 * Registers base attribute sets for nine summoned entity types when NeoForge asks mods for entity
 * attributes. Each set starts from the vanilla mob defaults given by Mob.createMobAttributes and
 * then sets its own values. Six caster types share one profile of 20 health, 20 follow range and
 * 0.25 speed. The cultist adds 2 attack damage to that profile, and the keeper and ice spider get
 * heavier melee profiles.
 */
package org.lorridex.registry;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * As a MOD-bus subscriber for the mod id lorridex, the static handler below is discovered and
 * attached to the bus without any manual registration call.
 */
@EventBusSubscriber(modid = "lorridex", bus = EventBusSubscriber.Bus.MOD)
class CommonSetup {

    /**
     * Each put pairs one entity type with its built supplier, so adding a new summoned mob means
     * adding one more builder and put here.
     */
    @SubscribeEvent
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {

        // The six builders from the priest to the apothecarist use identical values, so a change
        // to one caster's stats has to be repeated in every block to keep them aligned.
        AttributeSupplier.Builder priestBuilder = Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);

        // get() resolves the entity type registered in MyEntityRegistry, which works here because
        // attribute creation runs after entity registration.
        event.put(MyEntityRegistry.SUMMONED_PRIEST.get(), priestBuilder.build());

        AttributeSupplier.Builder pyromancerBuilder = Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_PYROMANCER.get(), pyromancerBuilder.build());

        AttributeSupplier.Builder cryomancerBuilder = Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_CRYOMANCER.get(), cryomancerBuilder.build());

        AttributeSupplier.Builder necromancerBuilder = Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_NECROMANCER.get(), necromancerBuilder.build());

        AttributeSupplier.Builder archevokerBuilder = Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_ARCHEVOKER.get(), archevokerBuilder.build());

        AttributeSupplier.Builder apothecaristBuilder = Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);

        event.put(MyEntityRegistry.SUMMONED_APOTHECARIST.get(), apothecaristBuilder.build());

        // The shared caster profile, plus ATTACK_DAMAGE, which none of the six builders above
        // sets.
        AttributeSupplier.Builder cultistBuilder = Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)   // Vida base
                .add(Attributes.FOLLOW_RANGE, 20.0D)   // Rango de seguimiento
                .add(Attributes.MOVEMENT_SPEED, 0.25D)   // Velocidad base
                .add(Attributes.ATTACK_DAMAGE, 2.0D);   // Ataque base

        event.put(MyEntityRegistry.SUMMONED_CULTIST.get(), cultistBuilder.build());

        // Sets three times the caster health (60 versus 20) and a slower speed (0.19 versus 0.25),
        // plus an entity interaction range of 3.5 that has no inline note.
        AttributeSupplier.Builder keeperBuilder = Mob.createMobAttributes()
                .add(Attributes.ATTACK_DAMAGE, 8.0D)  // ATTACK_DAMAGE
                .add(Attributes.MAX_HEALTH, 60.0D)  // MAX_HEALTH
                .add(Attributes.FOLLOW_RANGE, 20.0D)  // FOLLOW_RANGE
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)   // KNOCKBACK_RESISTANCE
                .add(Attributes.ATTACK_KNOCKBACK, 2.0D)   // ATTACK_KNOCKBACK
                .add(Attributes.MOVEMENT_SPEED, 0.19D)  // MOVEMENT_SPEED
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.5D);

        event.put(MyEntityRegistry.SUMMONED_KEEPER.get(), keeperBuilder.build());

        // The ice spider also registers a step height of 1.5, on top of reach 4.0.
        AttributeSupplier.Builder iceSpiderBuilder = Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D)
                .add(Attributes.ARMOR, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6D)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0D)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 4.0D)
                .add(Attributes.STEP_HEIGHT, 1.5D);
        // This is the last registration. The spider sets ARMOR to 20, the only armor value in this
        // handler, and has the highest speed here at 0.35.
        event.put(MyEntityRegistry.SUMMONED_ICE_SPIDER.get(), iceSpiderBuilder.build());

    }

}
