// Stand-in for Curios' inventory button: its sprites.
package top.theillusivec4.curios.client.gui;

import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.resources.ResourceLocation;

public final class CuriosButton {
    public static final WidgetSprites BIG = new WidgetSprites(ResourceLocation.fromNamespaceAndPath("curios", "button"),
            ResourceLocation.fromNamespaceAndPath("curios", "button_highlighted"));

    private CuriosButton() {}
}
