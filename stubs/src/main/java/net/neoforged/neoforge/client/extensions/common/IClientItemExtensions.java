// Stand-in for NeoForge's client item extensions: what an item adds to its client rendering, here the overlay a helmet
// draws over the screen in first person (two forms: the current one and the older width/height/partial tick one). An
// item has the extensions registered for it by RegisterClientExtensionsEvent, else DEFAULT (no overlay).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    static IClientItemExtensions of(ItemStack stack) {
        return RegisterClientExtensionsEvent.ITEMS.getOrDefault(stack.getItem(), DEFAULT);
    }

    default void renderHelmetOverlay(ItemStack stack, Player player, GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
    }

    default void renderHelmetOverlay(ItemStack stack, Player player, int width, int height, float partialTick) {
    }
}
