// Stand-in for Minecraft's HUD, drawn over the world: here only the camera overlays of first person: the pumpkin blur
// over the screen for a carved pumpkin on the player's head, else the head item's own helmet overlay (NeoForge's
// IClientItemExtensions).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class Gui {
    private static final ResourceLocation PUMPKIN_BLUR_LOCATION = ResourceLocation.withDefaultNamespace("textures/misc/pumpkinblur.png");

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        renderCameraOverlays(graphics, deltaTracker);
    }

    private void renderCameraOverlays(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemStack head = minecraft.player.getInventory().getArmor(3);
        if (head.is(Items.CARVED_PUMPKIN)) {
            int width = minecraft.getWindow().getGuiScaledWidth();
            int height = minecraft.getWindow().getGuiScaledHeight();
            graphics.blit(PUMPKIN_BLUR_LOCATION, 0, 0, 0.0F, 0.0F, width, height, width, height);
        } else {
            IClientItemExtensions.of(head).renderHelmetOverlay(head, minecraft.player, graphics, deltaTracker);
        }
    }
}
