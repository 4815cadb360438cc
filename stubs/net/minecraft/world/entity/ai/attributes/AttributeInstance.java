// Stand-in for Minecraft 1.21.1 (AttributeInstance): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) { this.baseValue = baseValue; }

    public void setBaseValue(double baseValue) { this.baseValue = baseValue; }

    /**
     * Returns the base alone; Minecraft applies modifiers.
     */
    public double getValue() { return baseValue; }
}
