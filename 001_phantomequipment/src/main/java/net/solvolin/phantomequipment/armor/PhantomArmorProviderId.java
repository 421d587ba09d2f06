/*
 * Names one Phantom Armor slot by absolute slot, armor column and equipment slot. The canonical
 * constructor rejects any combination where the column or equipment slot disagrees with what the
 * absolute slot maps to. The of factories derive those values from the slot, and stableExternalKey
 * builds a string from the absolute slot alone.
 */
package net.solvolin.phantomequipment.armor;

import java.util.Objects;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Identifies a Phantom Armor slot by its absolute storage slot, armor column and equipment slot.
 */
public record PhantomArmorProviderId(int absoluteSlot, int armorColumn, EquipmentSlot equipmentSlot) {
    private static final String EXTERNAL_KEY_PREFIX = "phantom_equipment_armor_";

    /**
     * Checks run in order: a null equipment slot, a slot outside 0 to ARMOR_SLOT_COUNT, a part
     * mismatch, then a column mismatch. The first failure throws.
     */
    public PhantomArmorProviderId(int absoluteSlot, int armorColumn, EquipmentSlot equipmentSlot) {
        Objects.requireNonNull(equipmentSlot, "equipmentSlot");
        if (absoluteSlot < 0 || absoluteSlot >= PhantomEquipmentConstants.ARMOR_SLOT_COUNT) {
            throw new IllegalArgumentException("Not a Phantom Armor slot: " + absoluteSlot);
        }
        PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(absoluteSlot);
        if (part == null || part.equipmentSlot() != equipmentSlot) {
            throw new IllegalArgumentException("Armor slot " + absoluteSlot + " does not map to " + equipmentSlot);
        }
        int expectedColumn = PhantomEquipmentVirtualEquipment.armorColumn(absoluteSlot);
        if (armorColumn != expectedColumn) {
            throw new IllegalArgumentException("Armor slot " + absoluteSlot + " belongs to column "
                    + expectedColumn + ", not " + armorColumn);
        }
        this.absoluteSlot = absoluteSlot;
        this.armorColumn = armorColumn;
        this.equipmentSlot = equipmentSlot;
    }

    /**
     * The column is derived from the slot, so this overload can fail only on the slot range or the
     * equipment slot.
     */
    public static PhantomArmorProviderId of(int absoluteSlot, EquipmentSlot equipmentSlot) {
        return new PhantomArmorProviderId(
                absoluteSlot,
                PhantomEquipmentVirtualEquipment.armorColumn(absoluteSlot),
                equipmentSlot
        );
    }

    /**
     * Both column and equipment slot are derived. A slot with no armor part throws before the
     * constructor runs.
     */
    public static PhantomArmorProviderId of(int absoluteSlot) {
        PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(absoluteSlot);
        if (part == null) throw new IllegalArgumentException("Not a Phantom Armor slot: " + absoluteSlot);
        return of(absoluteSlot, part.equipmentSlot());
    }

    /**
     * Two ids with the same absolute slot give the same key, for example slot 3 gives the prefix
     * followed by 3.
     */
    public String stableExternalKey() {
        return EXTERNAL_KEY_PREFIX + absoluteSlot;
    }
}
