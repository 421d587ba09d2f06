/*
 * Splits the storage's flat slot range into three kinds, armor, sword and bow, each running from
 * its own start up to the next kind's start, with bow ending at the total slot count. Each kind
 * also carries its page size, row count, a bit for kind masks and a serialized name.
 */
package net.solvolin.phantomequipment.armor;

import java.util.List;

public enum PhantomEquipmentKind {
    ARMOR(0, "armor", PhantomEquipmentConstants.ARMOR_OFFSET, PhantomEquipmentConstants.SWORD_OFFSET,
            PhantomEquipmentConstants.ARMOR_PAGE_SIZE, PhantomEquipmentConstants.ARMOR_ROWS),
    SWORD(1, "sword", PhantomEquipmentConstants.SWORD_OFFSET, PhantomEquipmentConstants.BOW_OFFSET,
            PhantomEquipmentConstants.WEAPON_PAGE_SIZE, PhantomEquipmentConstants.WEAPON_ROWS),
    BOW(2, "bow", PhantomEquipmentConstants.BOW_OFFSET, PhantomEquipmentConstants.TOTAL_SLOT_COUNT,
            PhantomEquipmentConstants.WEAPON_PAGE_SIZE, PhantomEquipmentConstants.WEAPON_ROWS);

    /**
     * Matches the three constants; kept as a literal.
     */
    public static final int COUNT = 3;

    private final int id;
    private final String name;
    private final int start;
    private final int endExclusive;
    private final int pageSize;
    private final int rows;

    private static final List<PhantomEquipmentKind> ALL = List.of(values());

    PhantomEquipmentKind(int id, String name, int start, int endExclusive, int pageSize, int rows) {
        this.id = id;
        this.name = name;
        this.start = start;
        this.endExclusive = endExclusive;
        this.pageSize = pageSize;
        this.rows = rows;
    }

    public int id() {
        return id;
    }

    public String serializedName() {
        return name;
    }

    /**
     * One bit per kind: ARMOR 1, SWORD 2, BOW 4, so a mask of 5 means armor and bow are stored.
     */
    public int mask() {
        return 1 << id;
    }

    public int start() {
        return start;
    }

    public int endExclusive() {
        return endExclusive;
    }

    public int pageSize() {
        return pageSize;
    }

    public int rows() {
        return rows;
    }

    public int columns() {
        return PhantomEquipmentConstants.PAGE_COLUMNS;
    }

    public int maxPages() {
        return PhantomEquipmentConstants.MAX_PAGES;
    }

    public static List<PhantomEquipmentKind> all() {
        return ALL;
    }

    /**
     * Unknown ids, including negatives, fall back to ARMOR.
     */
    public static PhantomEquipmentKind byId(int id) {
        return switch (id) {
            case 1 -> SWORD;
            case 2 -> BOW;
            default -> ARMOR;
        };
    }

    /**
     * Pins a page to 0..19, the 20 pages per kind; e.g. -3 becomes 0 and 25 becomes 19.
     */
    public static int clampPage(int page) {
        return Math.max(0, Math.min(19, page));
    }
}
