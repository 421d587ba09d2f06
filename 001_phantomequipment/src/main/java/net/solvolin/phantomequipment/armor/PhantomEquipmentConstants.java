/*
 * Fixed layout constants for the phantom equipment grid, plus item tag keys in the
 * phantom_equipment namespace. Pages have 6 columns, up to 20 of them; armor pages have 4 rows and
 * weapon pages 2 rows. Armor, sword and bow slots are packed in that order into one flat index
 * space: armor uses 0–479, swords 480–719 and bows 720–959, 960 slots in total.
 */
package net.solvolin.phantomequipment.armor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class PhantomEquipmentConstants {
    public static final String CURIO_SLOT_ID = "phantom_equipment";
    public static final int PAGE_COLUMNS = 6;
    public static final int MAX_PAGES = 20;
    public static final int ARMOR_ROWS = 4;
    public static final int WEAPON_ROWS = 2;
    /**
     * 4 × 6 = 24 armor slots per page; weapon pages hold 2 × 6 = 12.
     */
    public static final int ARMOR_PAGE_SIZE = ARMOR_ROWS * PAGE_COLUMNS;
    public static final int WEAPON_PAGE_SIZE = WEAPON_ROWS * PAGE_COLUMNS;
    public static final int ARMOR_SLOT_COUNT = ARMOR_PAGE_SIZE * MAX_PAGES;
    public static final int SWORD_SLOT_COUNT = WEAPON_PAGE_SIZE * MAX_PAGES;
    public static final int BOW_SLOT_COUNT = WEAPON_PAGE_SIZE * MAX_PAGES;
    public static final int ARMOR_OFFSET = 0;
    /**
     * Swords start right after the 480 armor slots, and bows start after the 240 sword slots at
     * 720.
     */
    public static final int SWORD_OFFSET = ARMOR_SLOT_COUNT;
    public static final int BOW_OFFSET = SWORD_OFFSET + SWORD_SLOT_COUNT;
    public static final int TOTAL_SLOT_COUNT = ARMOR_SLOT_COUNT + SWORD_SLOT_COUNT + BOW_SLOT_COUNT;
    /**
     * Each tag key is built with id, so for example the helmet tag is
     * phantom_equipment:phantom_valid/helmets.
     */
    public static final TagKey<Item> PHANTOM_EQUIPMENT_CORE_TAG = ItemTags.create(id("phantom_equipment_cores"));
    public static final TagKey<Item> PHANTOM_EQUIPMENT_BLACKLIST = ItemTags.create(id("phantom_equipment_blacklist"));
    public static final TagKey<Item> PHANTOM_VALID_HELMETS = ItemTags.create(id("phantom_valid/helmets"));
    public static final TagKey<Item> PHANTOM_VALID_CHESTPLATES = ItemTags.create(id("phantom_valid/chestplates"));
    public static final TagKey<Item> PHANTOM_VALID_LEGGINGS = ItemTags.create(id("phantom_valid/leggings"));
    public static final TagKey<Item> PHANTOM_VALID_BOOTS = ItemTags.create(id("phantom_valid/boots"));
    public static final TagKey<Item> PHANTOM_VALID_SWORDS = ItemTags.create(id("phantom_valid/swords"));
    public static final TagKey<Item> PHANTOM_VALID_BOWS = ItemTags.create(id("phantom_valid/bows"));

    private PhantomEquipmentConstants() {
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("phantom_equipment", path);
    }

    /**
     * Example: page 1, a part with row 2 and column 3 gives 0 + 24 + 12 + 3 = 39; the result stays
     * in the armor range only for pages 0–19, rows 0–3 and columns 0–5, and nothing here checks
     * that.
     */
    public static int armorIndex(int page, PhantomEquipmentPart part, int column) {
        return ARMOR_OFFSET + page * ARMOR_PAGE_SIZE + part.row() * PAGE_COLUMNS + column;
    }
}
