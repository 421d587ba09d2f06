// Stand-in for Minecraft's attribute: a default value kept within a range.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(double defaultValue, double min, double max) {
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    /** The key of the attribute's name: attribute.name.<path> of its registry id. */
    public String getDescriptionId() {
        return "attribute.name." + net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getKey(this).getPath();
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }
}
