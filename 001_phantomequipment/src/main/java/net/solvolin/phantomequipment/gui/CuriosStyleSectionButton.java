/*
 * Renders an 11 by 12 paging button from regions of a 256 by 256 inventory texture atlas.
 * renderWidget picks a sprite state from the active flag and hover or focus, draws the frame
 * region chosen by Frame and that state, and, for glyphs not flagged as atlas arrows, clears the
 * frame interior and paints the glyph pixel by pixel in a state colour. Frame and glyph can be
 * swapped between frames through the setters.
 */
package net.solvolin.phantomequipment.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class CuriosStyleSectionButton extends Button {
    static final int WIDTH = 11;
    static final int HEIGHT = 12;
    static final int PREVIOUS_U = 32;
    static final int NEXT_U = 43;
    static final int NORMAL_V = 25;
    static final int DISABLED_V = 37;
    /**
     * Hovered sprites sit 22 pixels to the right: a hovered LEFT frame reads from U 54 and a
     * hovered RIGHT frame from U 65.
     */
    static final int HOVER_U_OFFSET = 22;

    private static final int TEXTURE_SIZE = 256;
    /**
     * A SINGLE frame takes its first 6 columns from the LEFT sprite and its last 5 from the RIGHT
     * sprite.
     */
    private static final int SINGLE_FRAME_SPLIT = 6;
    private static final ResourceLocation CURIOS_INVENTORY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("curios", "textures/gui/curios/inventory.png");

    private Frame frame;
    private Glyph glyph;

    CuriosStyleSectionButton(Frame frame, Glyph glyph, OnPress onPress, Component message) {
        super(0, 0, WIDTH, HEIGHT, message, onPress, Button.DEFAULT_NARRATION);
        this.frame = frame;
        this.glyph = glyph;
    }

    /**
     * Takes effect at the next render; the button keeps its fixed size.
     */
    void setFrame(Frame frame) {
        this.frame = frame;
    }

    void setGlyph(Glyph glyph) {
        this.glyph = glyph;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Uses hover or focus, so keyboard focus shows the hovered sprite as well; an inactive
        // button is drawn as DISABLED even while hovered.
        SpriteState state = spriteState(this.active, this.isHoveredOrFocused());
        drawFrame(guiGraphics, state);
        // Glyphs flagged as atlas arrows show only the texture region, with no pixel glyph painted
        // over it.
        if (!glyph.usesAtlasArrow()) {
            clearArrowInterior(guiGraphics, state);
            drawGlyph(guiGraphics, state);
        }
    }

    private void drawFrame(GuiGraphics guiGraphics, SpriteState state) {
        if (frame != Frame.SINGLE) {
            blit(guiGraphics, getX(), getY(), sourceU(frame, state), sourceV(state), WIDTH, HEIGHT);
            return;
        }
        // 单独按钮由左框的左半部分与右框的右半部分拼成
        blit(guiGraphics, getX(), getY(), sourceU(Frame.LEFT, state), sourceV(state), SINGLE_FRAME_SPLIT, HEIGHT);
        int rightWidth = WIDTH - SINGLE_FRAME_SPLIT;
        // In the normal state the two halves come from U 32 to 37 of the LEFT sprite and U 49 to
        // 53 of the RIGHT sprite.
        blit(guiGraphics, getX() + SINGLE_FRAME_SPLIT, getY(), sourceU(Frame.RIGHT, state) + SINGLE_FRAME_SPLIT,
                sourceV(state), rightWidth, HEIGHT);
    }

    private static void blit(GuiGraphics guiGraphics, int x, int y, int sourceU, int sourceV, int width, int height) {
        guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x, y, sourceU, sourceV, width, height, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * Covers rows 2 to 9 with the state background so that the atlas content inside the frame does
     * not show through the pixel glyph.
     */
    private void clearArrowInterior(GuiGraphics guiGraphics, SpriteState state) {
        guiGraphics.fill(getX() + interiorLeft(frame), getY() + 2,
                getX() + interiorRightExclusive(frame), getY() + 10,
                backgroundColor(state));
    }

    private void drawGlyph(GuiGraphics guiGraphics, SpriteState state) {
        // Centers the glyph: the 7 by 7 SETTINGS glyph starts 2 pixels in from the left and the
        // top, and the 3 by 5 ONE glyph 4 in from the left and 3 down.
        int startX = getX() + (WIDTH - glyph.pixelWidth()) / 2;
        int startY = getY() + (HEIGHT - glyph.pixelHeight()) / 2;
        int color = glyphColor(state);
        for (int y = 0; y < glyph.pixelHeight(); y++) {
            for (int x = 0; x < glyph.pixelWidth(); x++) {
                if (glyph.pixelAt(x, y)) {
                    guiGraphics.fill(startX + x, startY + y, startX + x + 1, startY + y + 1, color);
                }
            }
        }
    }

    static SpriteState spriteState(boolean active, boolean hoveredOrFocused) {
        if (!active) {
            return SpriteState.DISABLED;
        }
        return hoveredOrFocused ? SpriteState.HOVERED : SpriteState.NORMAL;
    }

    static int sourceU(Frame frame, SpriteState state) {
        // Only RIGHT uses the NEXT column; LEFT and SINGLE both start from PREVIOUS_U.
        int base = frame == Frame.RIGHT ? NEXT_U : PREVIOUS_U;
        return state == SpriteState.HOVERED ? base + HOVER_U_OFFSET : base;
    }

    static int sourceV(SpriteState state) {
        return state == SpriteState.DISABLED ? DISABLED_V : NORMAL_V;
    }

    /**
     * A LEFT or SINGLE frame clears columns from 2, and a RIGHT frame from 1.
     */
    static int interiorLeft(Frame frame) {
        return frame == Frame.RIGHT ? 1 : 2;
    }

    /**
     * Exclusive end: 10 for LEFT and 9 for RIGHT and SINGLE, so SINGLE clears columns 2 to 8.
     */
    static int interiorRightExclusive(Frame frame) {
        return frame == Frame.LEFT ? WIDTH - 1 : WIDTH - 2;
    }

    static int backgroundColor(SpriteState state) {
        return switch (state) {
            case NORMAL -> 0xFFC6C6C6;
            case HOVERED -> 0xFF828BC0;
            case DISABLED -> 0xFF2B2B2B;
        };
    }

    /**
     * Reuses the page indicator colours, so a hovered glyph matches the current-page digits and
     * any other state matches the total.
     */
    static int glyphColor(SpriteState state) {
        return state == SpriteState.HOVERED ? CuriosStylePageIndicator.CURRENT_PAGE_COLOR
                : CuriosStylePageIndicator.TOTAL_PAGES_COLOR;
    }

    enum Frame {
        LEFT,
        RIGHT,
        SINGLE
    }

    enum Glyph {
        /**
         * Width 0 and no rows: pixelAt is always false for these, and they are drawn only through
         * the atlas.
         */
        PREVIOUS(0, new int[0], true),
        NEXT(0, new int[0], true),
        SETTINGS(7, new int[]{
                0b0011100,
                0b0110110,
                0b1100011,
                0b1000001,
                0b1100011,
                0b0110110,
                0b0011100
        }, false),
        ONE(CuriosStylePageIndicator.GLYPH_WIDTH, new int[]{
                0b010,
                0b110,
                0b010,
                0b010,
                0b111
        }, false),
        MULTI(5, new int[]{
                0b10001,
                0b01010,
                0b00100,
                0b01010,
                0b10001
        }, false);

        private final int pixelWidth;
        private final int[] rows;
        private final boolean atlasArrow;

        Glyph(int pixelWidth, int[] rows, boolean atlasArrow) {
            this.pixelWidth = pixelWidth;
            this.rows = rows;
            this.atlasArrow = atlasArrow;
        }

        int pixelWidth() {
            return pixelWidth;
        }

        int pixelHeight() {
            return rows.length;
        }

        boolean usesAtlasArrow() {
            return atlasArrow;
        }

        /**
         * No bounds check: y outside 0 to pixelHeight - 1 throws ArrayIndexOutOfBoundsException.
         */
        int rowMask(int y) {
            return rows[y];
        }

        boolean pixelAt(int x, int y) {
            // The highest bit of a row is column 0; a negative bit (x at or past the width) or a
            // row out of range gives false.
            int bit = pixelWidth - x - 1;
            return bit >= 0 && y >= 0 && y < rows.length && (rows[y] & (1 << bit)) != 0;
        }
    }

    enum SpriteState {
        NORMAL,
        HOVERED,
        DISABLED
    }
}
