/*
 * Works out the size and position of a side panel of equipment slots: how many columns each kind
 * needs, how many columns the whole panel uses, and the pixel width and left edge that follow from
 * that. Callers get per-kind counts from calculateKindColumns, pass them with page counts to
 * resolvePanelColumns, and then feed the result to the width and position helpers. sanitizeColumns
 * clamps every column count to the range 1 to 6.
 */
package net.solvolin.phantomequipment.gui;

import java.util.Objects;
import java.util.function.IntPredicate;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;

final class PhantomEquipmentPanelLayout {
    static final int SLOT_SIZE = 18;
    static final int BORDER_SIZE = 7;
    static final int PANEL_GAP = 2;
    static final int SECTION_CONTROL_BUTTON_WIDTH = 11;
    static final int SECTION_CONTROL_BUTTON_HEIGHT = 12;
    static final int SECTION_CONTROL_BUTTON_GAP = 0;
    static final int SECTION_CONTROL_HEIGHT = 13;

    private static final int MIN_COLUMNS = 1;
    /**
     * resolvePanelColumns raises the panel to this floor whenever a displayed kind has more than
     * one page.
     */
    private static final int MIN_PAGED_COLUMNS = 5;

    private PhantomEquipmentPanelLayout() {
    }

    static int calculateKindColumns(
        PhantomEquipmentKind kind,
        int configuredMaxSlots,
        IntPredicate occupiedSlot
    ) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(occupiedSlot, "occupiedSlot");

        int physicalMaximum = kind.endExclusive() - kind.start();
        // Clamps the configured limit to the range 0 to the kind's physical size, so with 24
        // physical slots a limit of 30 becomes 24 and a limit of -3 becomes 0.
        int sanitizedMaximum = Math.max(0, Math.min(physicalMaximum, configuredMaxSlots));
        // Armor divides by four, so 12 allowed armor slots give 3 columns. Other kinds use their
        // slot count directly, which kind.columns() then caps.
        int configuredColumns = kind == PhantomEquipmentKind.ARMOR
            ? sanitizedMaximum / 4
            : sanitizedMaximum;
        int columns = Math.min(kind.columns(), configuredColumns);
        // Widens the panel so every occupied slot stays reachable even beyond the configured
        // limit. For example, page-local index 9 with 6 columns sits in column 9 % 6 = 3, which
        // needs 4 columns.
        for (int absoluteSlot = kind.start(); absoluteSlot < kind.endExclusive(); absoluteSlot++) {
            if (occupiedSlot.test(absoluteSlot)) {
                int pageLocal = (absoluteSlot - kind.start()) % kind.pageSize();
                columns = Math.max(columns, (pageLocal % kind.columns()) + 1);
            }
        }
        return sanitizeColumns(columns);
    }

    static int resolvePanelColumns(
        int displayMask,
        int[] kindColumns,
        int[] pageCounts
    ) {
        Objects.requireNonNull(kindColumns, "kindColumns");
        Objects.requireNonNull(pageCounts, "pageCounts");

        int columns = MIN_COLUMNS;
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            // Kinds missing from displayMask add nothing, so with no kind shown the result stays
            // at 1.
            if ((displayMask & kind.mask()) == 0) {
                continue;
            }
            columns = Math.max(columns, kindColumns[kind.id()]);
            if (pageCounts[kind.id()] > 1) {
                columns = Math.max(columns, MIN_PAGED_COLUMNS);
            }
        }
        return sanitizeColumns(columns);
    }

    static boolean showsSettlementControl(PhantomEquipmentKind kind, int configuredMaxSlots) {
        Objects.requireNonNull(kind, "kind");
        return kind != PhantomEquipmentKind.ARMOR && configuredMaxSlots > 1;
    }

    static boolean showsWornArmorVisibilityControls(boolean armorActive, int configuredMaxSlots) {
        return armorActive && configuredMaxSlots > 0;
    }

    static int centeredControlOffset(int trackWidth, int controlWidth) {
        // Integer division centres the control, so a 40-wide track and an 11-wide control give 14.
        // A control wider than the track clamps to 0 instead of going negative.
        return Math.max(0, (trackWidth - controlWidth) / 2);
    }

    static int sanitizeColumns(int columns) {
        return Math.max(MIN_COLUMNS, Math.min(6, columns));
    }

    static int contentWidth(int columns) {
        return sanitizeColumns(columns) * SLOT_SIZE;
    }

    static int panelWidth(int columns) {
        return contentWidth(columns) + BORDER_SIZE * 2;
    }

    static int panelLeft(int columns) {
        // The result is negative, which puts the panel left of the origin with PANEL_GAP between
        // them. For 3 columns the content is 54, the width is 68 and the left edge is -70.
        return -panelWidth(columns) - PANEL_GAP;
    }

    static int slotX(int columns) {
        // Skips the border plus one more pixel, so 3 columns give -70 + 7 + 1 = -62.
        return panelLeft(columns) + BORDER_SIZE + 1;
    }
}
