/*
 * Names the three equipment tiers, primary, intermediate and advanced, with the lowercase string
 * each one serializes as.
 */
package net.solvolin.phantomequipment.armor;

public enum PhantomEquipmentTier {
    PRIMARY("primary"),
    INTERMEDIATE("intermediate"),
    ADVANCED("advanced");

    private final String serializedName;

    PhantomEquipmentTier(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }
}
