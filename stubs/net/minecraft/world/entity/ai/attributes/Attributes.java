// Stand-in for Minecraft 1.21.1 (Attributes): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    private Attributes() { }

    public static final Holder<Attribute> ARMOR = of("armor", 0.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2.0);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = of("attack_knockback", 0.0);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = of("entity_interaction_range", 3.0);
    public static final Holder<Attribute> FOLLOW_RANGE = of("follow_range", 32.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("knockback_resistance", 0.0);
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.7);
    public static final Holder<Attribute> STEP_HEIGHT = of("step_height", 0.6);

    private static Holder<Attribute> of(String name, double defaultValue) {
        // Holder.direct leaves each attribute unregistered, unlike Minecraft, which registers
        // them, and no minimum or maximum is given.
        return Holder.direct(new Attribute("attribute.name.generic." + name, defaultValue));
    }
}
