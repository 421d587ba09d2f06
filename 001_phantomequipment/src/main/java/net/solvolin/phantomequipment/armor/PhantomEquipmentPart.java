/*
 * Maps the four armor rows of a storage page to vanilla equipment slots, armor item types and the
 * item tags that decide which items each row accepts. Rows run from head at 0 to feet at 3, and
 * lookups go both ways, from a row index and from an equipment slot.
 */
package net.solvolin.phantomequipment.armor;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;

public enum PhantomEquipmentPart {
    HEAD(0, EquipmentSlot.HEAD, ArmorItem.Type.HELMET, PhantomEquipmentConstants.PHANTOM_VALID_HELMETS),
    CHEST(1, EquipmentSlot.CHEST, ArmorItem.Type.CHESTPLATE, PhantomEquipmentConstants.PHANTOM_VALID_CHESTPLATES),
    LEGS(2, EquipmentSlot.LEGS, ArmorItem.Type.LEGGINGS, PhantomEquipmentConstants.PHANTOM_VALID_LEGGINGS),
    FEET(3, EquipmentSlot.FEET, ArmorItem.Type.BOOTS, PhantomEquipmentConstants.PHANTOM_VALID_BOOTS);

    /**
     * Row index inside a page's armor grid, the same index byRow resolves.
     */
    private final int row;
    private final EquipmentSlot equipmentSlot;
    private final ArmorItem.Type armorType;
    /**
     * Tag of items this row accepts as phantom armor.
     */
    private final TagKey<Item> validTag;

    private static final List<PhantomEquipmentPart> ALL = List.of(values());

    PhantomEquipmentPart(int row, EquipmentSlot equipmentSlot, ArmorItem.Type armorType, TagKey<Item> validTag) {
        this.row = row;
        this.equipmentSlot = equipmentSlot;
        this.armorType = armorType;
        this.validTag = validTag;
    }

    public int row() {
        return row;
    }

    public EquipmentSlot equipmentSlot() {
        return equipmentSlot;
    }

    public ArmorItem.Type armorType() {
        return armorType;
    }

    public TagKey<Item> validTag() {
        return validTag;
    }

    public static List<PhantomEquipmentPart> all() {
        return ALL;
    }

    /**
     * Out-of-range rows such as 7 or -1 fall back to HEAD.
     */
    public static PhantomEquipmentPart byRow(int row) {
        return switch (row) {
            case 1 -> CHEST;
            case 2 -> LEGS;
            case 3 -> FEET;
            default -> HEAD;
        };
    }

    /**
     * Returns null for null and for non-armor slots such as MAINHAND, OFFHAND or BODY, so callers
     * must check for null.
     */
    public static PhantomEquipmentPart fromEquipmentSlot(EquipmentSlot slot) {
        if (slot == null) {
            return null;
        }
        return switch (slot) {
            case HEAD -> HEAD;
            case CHEST -> CHEST;
            case LEGS -> LEGS;
            case FEET -> FEET;
            default -> null;
        };
    }
}
