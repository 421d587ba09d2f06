/*
 * Draws a 31 by 12 "current / total" page readout from 3 by 5 pixel glyphs filled one pixel at a
 * time. render clamps the page count to 1..MAX_PAGES and the page number to 1..that count, then
 * draws the current page right-aligned in a 7-pixel field at x 5, the divider at x 14 and the
 * total from x 19. The remaining static helpers expose the layout and glyph masks for other
 * callers.
 */
package net.solvolin.phantomequipment.gui;

import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.minecraft.client.gui.GuiGraphics;

final class CuriosStylePageIndicator {
    static final int WIDTH = 31;
    static final int HEIGHT = 12;
    static final int CURRENT_PAGE_COLOR = 0xFF343E75;
    static final int DIVIDER_COLOR = 0xFF8B8B8B;
    static final int TOTAL_PAGES_COLOR = 0xFF555555;
    static final int GLYPH_WIDTH = 3;
    static final int GLYPH_HEIGHT = 5;
    static final int GLYPH_SPACING = 1;
    /**
     * Two glyphs plus one gap, 7 pixels: the width of a two-digit number.
     */
    static final int NUMBER_FIELD_WIDTH = GLYPH_WIDTH + GLYPH_SPACING + GLYPH_WIDTH;
    static final int CURRENT_FIELD_LEFT = 5;
    static final int DIVIDER_LEFT = 14;
    static final int TOTAL_FIELD_LEFT = 19;
    static final int GLYPH_TOP = 3;

    private static final int[][] DIGIT_ROWS = {
            {0b111, 0b101, 0b101, 0b101, 0b111}, // 0
            {0b010, 0b110, 0b010, 0b010, 0b111}, // 1
            {0b111, 0b001, 0b111, 0b100, 0b111}, // 2
            {0b111, 0b001, 0b111, 0b001, 0b111}, // 3
            {0b101, 0b101, 0b111, 0b001, 0b001}, // 4
            {0b111, 0b100, 0b111, 0b001, 0b111}, // 5
            {0b111, 0b100, 0b111, 0b101, 0b111}, // 6
            {0b111, 0b001, 0b010, 0b010, 0b010}, // 7
            {0b111, 0b101, 0b111, 0b101, 0b111}, // 8
            {0b111, 0b101, 0b111, 0b001, 0b111}  // 9
    };
    private static final int[] DIVIDER_ROWS = {0b001, 0b001, 0b010, 0b100, 0b100};

    private CuriosStylePageIndicator() {
    }

    static void render(GuiGraphics guiGraphics, int left, int y, int pageIndex, int pageCount) {
        // Both clamps keep the drawn values at 1 or more, so drawNumber never receives a minus
        // sign.
        int totalPages = normalizedPageCount(pageCount);
        int currentPage = currentPageNumber(pageIndex, totalPages);
        int currentLeft = currentNumberLeft(currentPage);
        drawNumber(guiGraphics, left + currentLeft, y + GLYPH_TOP, currentPage, CURRENT_PAGE_COLOR);
        drawGlyph(guiGraphics, left + DIVIDER_LEFT, y + GLYPH_TOP, DIVIDER_ROWS, DIVIDER_COLOR);
        drawNumber(guiGraphics, left + TOTAL_FIELD_LEFT, y + GLYPH_TOP, totalPages, TOTAL_PAGES_COLOR);
    }

    static int leftInTrack(int trackLeft, int trackWidth) {
        // Centers the indicator in a track; a track 51 wide gives an offset of (51 - 31) / 2 = 10.
        return trackLeft + (trackWidth - WIDTH) / 2;
    }

    private static void drawNumber(GuiGraphics guiGraphics, int x, int y, int value, int color) {
        String digits = Integer.toString(value);
        int cursorX = x;
        for (int index = 0; index < digits.length(); index++) {
            // The character minus '0' indexes DIGIT_ROWS, which holds only the digits 0 to 9.
            int digit = digits.charAt(index) - '0';
            drawGlyph(guiGraphics, cursorX, y, DIGIT_ROWS[digit], color);
            cursorX += GLYPH_WIDTH + GLYPH_SPACING;
        }
    }

    private static void drawGlyph(GuiGraphics guiGraphics, int x, int y, int[] rows, int color) {
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < GLYPH_WIDTH; column++) {
                // Bit 2 of a row is the leftmost column, so column 0 tests the highest of the
                // three bits.
                int bit = GLYPH_WIDTH - column - 1;
                if ((rows[row] & (1 << bit)) != 0) {
                    guiGraphics.fill(x + column, y + row, x + column + 1, y + row + 1, color);
                }
            }
        }
    }

    static int normalizedPageCount(int pageCount) {
        return Math.max(1, Math.min(PhantomEquipmentConstants.MAX_PAGES, pageCount));
    }

    static int currentPageNumber(int pageIndex, int normalizedPageCount) {
        return Math.max(1, Math.min(normalizedPageCount, pageIndex + 1));
    }

    /**
     * For example, 12 has two digits: 2 * 3 + 1 * 1 = 7 pixels.
     */
    static int numberWidth(int value) {
        int digits = Integer.toString(Math.max(0, value)).length();
        return digits * GLYPH_WIDTH + (digits - 1) * GLYPH_SPACING;
    }

    // 当前页码在其数字区域内右对齐
    static int currentNumberLeft(int currentPage) {
        return CURRENT_FIELD_LEFT + NUMBER_FIELD_WIDTH - numberWidth(currentPage);
    }

    /**
     * Bounds-checked access that returns 0 for any digit or row outside the table instead of
     * throwing.
     */
    static int digitRowMask(int digit, int row) {
        if (digit < 0 || digit >= DIGIT_ROWS.length || row < 0 || row >= GLYPH_HEIGHT) {
            return 0;
        }
        return DIGIT_ROWS[digit][row];
    }

    static int dividerRowMask(int row) {
        return row >= 0 && row < DIVIDER_ROWS.length ? DIVIDER_ROWS[row] : 0;
    }
}
