// Stand-in for Curios' render toggle button: its sprites.
package top.theillusivec4.curios.client.gui;

import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.resources.ResourceLocation;

public final class RenderButton {
    public static final WidgetSprites BUTTON_SPRITES = new WidgetSprites(ResourceLocation.fromNamespaceAndPath("curios", "render_button"),
            ResourceLocation.fromNamespaceAndPath("curios", "render_button_highlighted"));

    private RenderButton() {}
}
