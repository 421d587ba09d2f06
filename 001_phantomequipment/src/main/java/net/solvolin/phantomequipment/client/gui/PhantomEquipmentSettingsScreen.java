/*
 * Base for settings screens that draws a container-style panel behind each screen's widgets.
 * renderBackground draws the normal background, then the panel, then the renderPanelBackground
 * hook, in that fixed order. Subclasses can move or resize the panel by overriding the four
 * geometry methods. The text helpers draw centred, shadowless text in the panel colours.
 */
package net.solvolin.phantomequipment.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class PhantomEquipmentSettingsScreen extends Screen {
    static final int PANEL_TEXT_COLOR = 0xFF404040;
    static final int PANEL_SECONDARY_TEXT_COLOR = 0xFF555555;
    static final int DEFAULT_PANEL_WIDTH = 480;
    static final int DEFAULT_HORIZONTAL_MARGIN = 10;

    protected PhantomEquipmentSettingsScreen(Component title) {
        super(title);
    }

    @Override
    public final void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        VanillaContainerPanelRenderer.render(graphics, settingsPanelLeft(), settingsPanelTop(),
                settingsPanelWidth(), settingsPanelHeight());
        renderPanelBackground(graphics);
    }

    protected int settingsPanelLeft() {
        return (this.width - settingsPanelWidth()) / 2;
    }

    protected int settingsPanelTop() {
        return 0;
    }

    protected int settingsPanelWidth() {
        // Screen width less 20px of margin, capped at 480 and never below 8: a width of 300 gives
        // 280.
        return Math.min(DEFAULT_PANEL_WIDTH, Math.max(8, this.width - DEFAULT_HORIZONTAL_MARGIN * 2));
    }

    protected int settingsPanelHeight() {
        return Math.max(8, this.height);
    }

    protected void renderPanelBackground(GuiGraphics graphics) {
    }

    protected final void drawPanelTextCentered(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Centred by hand so the text can be drawn without a shadow, starting half its pixel width
        // left of centerX.
        graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
    }

    protected final void drawPanelTitle(GuiGraphics graphics, Component text, int y) {
        drawPanelTextCentered(graphics, text, this.width / 2, y, PANEL_TEXT_COLOR);
    }

    protected final void drawPanelSubtitle(GuiGraphics graphics, Component text, int y) {
        drawPanelTextCentered(graphics, text, this.width / 2, y, PANEL_SECONDARY_TEXT_COLOR);
    }
}
