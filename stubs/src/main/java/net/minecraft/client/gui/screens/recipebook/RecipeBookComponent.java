// Stand-in for Minecraft's recipe book panel: shown or hidden (toggled), it sits left of the screen's image (over it when
// the screen is too narrow), takes the clicks inside it and moves the screen's image aside; it lists no recipes.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class RecipeBookComponent implements GuiEventListener, NarratableEntry {
    public static final WidgetSprites RECIPE_BUTTON_SPRITES = new WidgetSprites(
            ResourceLocation.withDefaultNamespace("recipe_book/button"), ResourceLocation.withDefaultNamespace("recipe_book/button_highlighted"));
    private static final int BOOK_WIDTH = 147;
    private static final int BOOK_HEIGHT = 166;

    private int width;
    private int height;
    private boolean widthTooNarrow;
    private boolean visible;
    private boolean focused;

    public void init(int width, int height, Minecraft minecraft, boolean widthTooNarrow, AbstractContainerMenu menu) {
        this.width = width;
        this.height = height;
        this.widthTooNarrow = widthTooNarrow;
    }

    public boolean isVisible() {
        return visible;
    }

    public void toggleVisibility() {
        visible = !visible;
    }

    /** The left edge of the screen's image: moved right of the book while it is shown beside it, else centred. */
    public int updateScreenPosition(int width, int imageWidth) {
        return visible && !widthTooNarrow ? 177 + (width - imageWidth - 200) / 2 : (width - imageWidth) / 2;
    }

    private int bookLeft() {
        return (width - BOOK_WIDTH) / 2 - (widthTooNarrow ? 0 : 86);
    }

    private boolean isInBook(double mouseX, double mouseY) {
        int top = (height - BOOK_HEIGHT) / 2;
        return mouseX >= bookLeft() && mouseX < bookLeft() + BOOK_WIDTH && mouseY >= top && mouseY < top + BOOK_HEIGHT;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return visible && isInBook(mouseX, mouseY);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && isInBook(mouseX, mouseY);
    }

    /** Outside the screen's image and, while shown, outside the book too. */
    public boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int imageWidth, int imageHeight, int button) {
        boolean outsideImage = mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
        return outsideImage && !(visible && isInBook(mouseX, mouseY));
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public void renderGhostRecipe(GuiGraphics guiGraphics, int left, int top, boolean shade, float partialTick) {
    }

    public void renderTooltip(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
    }

    public void slotClicked(Slot slot) {
    }

    public void recipesUpdated() {
    }

    public void tick() {
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
