// Stand-in for Minecraft's creative inventory screen: the player's inventory menu, shown on the inventory tab or on
// another tab, and the hovered stack's tooltip.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private boolean inventoryTab;

    public CreativeModeInventoryScreen(LocalPlayer player) {
        super(player.inventoryMenu, player.getInventory(), Component.empty());
        this.imageHeight = 136;
        this.imageWidth = 195;
    }

    /** Selects the inventory tab, or another tab. */
    public void selectInventoryTab(boolean inventoryTab) {
        this.inventoryTab = inventoryTab;
    }

    public boolean isInventoryOpen() {
        return inventoryTab;
    }

    /** The screen, then the hovered stack's tooltip over it. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }
}
