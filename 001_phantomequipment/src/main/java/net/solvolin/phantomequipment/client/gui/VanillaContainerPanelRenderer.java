/*
 * Draws a panel of any size in the style of the vanilla inventory background. The interior is
 * filled with flat grey, and the 4-pixel frame is taken from the 176x166 region of the inventory
 * texture. The four edge strips are stretched from the texture's full edges to the requested
 * length, while the four corners are copied at their native 4x4 size, so the frame keeps its look
 * at any width or height.
 */
package net.solvolin.phantomequipment.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class VanillaContainerPanelRenderer {
    static final int BORDER_SIZE = 4;
    static final int SOURCE_WIDTH = 176;
    static final int SOURCE_HEIGHT = 166;
    static final int TEXTURE_SIZE = 256;
    static final int BACKGROUND_COLOR = 0xFFC6C6C6;

    private static final ResourceLocation INVENTORY_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");

    private VanillaContainerPanelRenderer() {
    }

    static void render(GuiGraphics graphics, int x, int y, int width, int height) {
        // A panel narrower or shorter than 8 pixels has no room for two borders, so nothing is
        // drawn.
        if (width < BORDER_SIZE * 2 || height < BORDER_SIZE * 2) {
            return;
        }

        int innerWidth = width - BORDER_SIZE * 2;
        int innerHeight = height - BORDER_SIZE * 2;
        int right = x + width;
        int bottom = y + height;

        graphics.fill(
                x + BORDER_SIZE,
                y + BORDER_SIZE,
                right - BORDER_SIZE,
                bottom - BORDER_SIZE,
                BACKGROUND_COLOR
        );

        // Edges scale their source strip to the target length; for a 100-wide panel, the 168-texel
        // top strip is squeezed into 92 pixels.
        blit(graphics, x + BORDER_SIZE, y, innerWidth, BORDER_SIZE, BORDER_SIZE, 0, SOURCE_WIDTH - BORDER_SIZE * 2, BORDER_SIZE);
        blit(graphics, x + BORDER_SIZE, bottom - BORDER_SIZE, innerWidth, BORDER_SIZE, BORDER_SIZE, SOURCE_HEIGHT - BORDER_SIZE, SOURCE_WIDTH - BORDER_SIZE * 2, BORDER_SIZE);
        blit(graphics, x, y + BORDER_SIZE, BORDER_SIZE, innerHeight, 0, BORDER_SIZE, BORDER_SIZE, SOURCE_HEIGHT - BORDER_SIZE * 2);
        blit(graphics, right - BORDER_SIZE, y + BORDER_SIZE, BORDER_SIZE, innerHeight, SOURCE_WIDTH - BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, SOURCE_HEIGHT - BORDER_SIZE * 2);

        // Corners copy 4x4 texels unscaled into the squares the edge strips leave free.
        blit(graphics, x, y, BORDER_SIZE, BORDER_SIZE, 0, 0, BORDER_SIZE, BORDER_SIZE);
        blit(graphics, right - BORDER_SIZE, y, BORDER_SIZE, BORDER_SIZE, SOURCE_WIDTH - BORDER_SIZE, 0, BORDER_SIZE, BORDER_SIZE);
        blit(graphics, x, bottom - BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, 0, SOURCE_HEIGHT - BORDER_SIZE, BORDER_SIZE, BORDER_SIZE);
        blit(graphics, right - BORDER_SIZE, bottom - BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, SOURCE_WIDTH - BORDER_SIZE, SOURCE_HEIGHT - BORDER_SIZE, BORDER_SIZE, BORDER_SIZE);
    }

    private static void blit(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            int sourceX,
            int sourceY,
            int sourceWidth,
            int sourceHeight
    ) {
        // Uses the scaling blit with the 256x256 texture size, so destination size and source size
        // may differ.
        graphics.blit(
                INVENTORY_TEXTURE,
                x,
                y,
                width,
                height,
                sourceX,
                sourceY,
                sourceWidth,
                sourceHeight,
                TEXTURE_SIZE,
                TEXTURE_SIZE
        );
    }
}
