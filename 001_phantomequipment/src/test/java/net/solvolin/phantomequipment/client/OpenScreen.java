package net.solvolin.phantomequipment.client;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.testhost.GameHost;

/** The client's open screen as its player sees it: the widgets on it, found by type or label, and clicks on them. */
public final class OpenScreen {
    public static final String DONE = Component.translatable("gui.done").getString();
    public static final String CANCEL = Component.translatable("gui.cancel").getString();

    private OpenScreen() {}

    public static <T> List<T> widgets(Class<T> type) {
        return Minecraft.getInstance().screen.children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The shown widget whose label reads the text. */
    public static AbstractWidget labelled(String text) {
        return widgets(AbstractWidget.class).stream().filter(widget -> widget.visible && widget.getMessage().getString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("No widget reads \"" + text + "\""));
    }

    /** A left click in the middle of the widget. */
    public static void click(GameHost host, AbstractWidget widget) {
        host.input().click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    public static void click(GameHost host, String label) {
        click(host, labelled(label));
    }
}
