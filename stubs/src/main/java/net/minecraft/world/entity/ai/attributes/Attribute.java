// Stand-in for Minecraft's Attribute (host, not rebuilt): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    /** Brings a computed value into the attribute's range; unbounded here. */
    public double sanitizeValue(double value) {
        return value;
    }

    /** Client syncing is not modelled (client and server share one process). */
    public Attribute setSyncable(boolean syncable) {
        // Ignores the flag, unlike vanilla, which stores it.
        return this;
    }
}
