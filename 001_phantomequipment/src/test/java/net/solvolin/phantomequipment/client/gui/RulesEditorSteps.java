package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import org.lwjgl.glfw.GLFW;

/**
 * A player's hands on the rules editor: the mods list's Config, widgets found by their key's text (a button's message,
 * or "text: value" for cycle buttons and sliders), clicks, the wheel and typing.
 */
final class RulesEditorSteps {
    private final GameHost host;

    RulesEditorSteps(GameHost host) {
        this.host = host;
    }

    /** The mods list (as on the title screen or the pause menu): the mod's row, then Config. */
    Screen openFromModsList() {
        host.minecraft().setScreen(new ModListScreen(null));
        click(ModList.get().getMods().stream().filter(mod -> mod.getModId().equals("phantom_equipment")).findFirst().orElseThrow().getDisplayName());
        click(text("fml.menu.mods.config"));
        return screen();
    }

    Screen screen() {
        return host.minecraft().screen;
    }

    static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** The shown widgets of the open screen, with the rows its lists drew (drawing the screen once lays them out). */
    List<AbstractWidget> widgets() {
        host.input().render(0, 0);
        List<AbstractWidget> found = new ArrayList<>();
        for (GuiEventListener child : screen().children()) {
            if (child instanceof ContainerObjectSelectionList<?> list) {
                for (ContainerObjectSelectionList.Entry<?> row : list.children()) {
                    row.children().stream().map(AbstractWidget.class::cast)
                            .filter(widget -> widget.getY() >= list.getY() && widget.getY() < list.getY() + list.getHeight()).forEach(found::add);
                }
            } else if (child instanceof AbstractWidget widget && widget.visible) {
                found.add(widget);
            }
        }
        return found;
    }

    /** The texts the open screen draws (its rows' labels among them). */
    List<String> texts() {
        return host.input().render(0, 0).drawn().stream().filter(GuiGraphics.Text.class::isInstance).map(drawn -> ((GuiGraphics.Text) drawn).text()).toList();
    }

    /** The shown widget whose message is the text, or starts with "text: ". */
    AbstractWidget widget(String text) {
        return widgets().stream().filter(widget -> reads(widget, text)).findFirst().orElseThrow(() -> new AssertionError("No " + text));
    }

    private static boolean reads(AbstractWidget widget, String text) {
        return widget.getMessage().getString().equals(text) || widget.getMessage().getString().startsWith(text + ": ");
    }

    /** The shown widget whose tooltip is the text (for buttons whose message is a count). */
    AbstractWidget tipped(String text) {
        return widgets().stream().filter(widget -> widget.getTooltip() != null && widget.getTooltip().getMessage().getString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("No tooltip " + text));
    }

    /** The number box beside a slider (the exact input of its row). */
    EditBox box(AbstractWidget slider) {
        return widgets().stream().filter(widget -> widget instanceof EditBox && widget.getY() == slider.getY() && widget.getX() > slider.getX())
                .map(EditBox.class::cast).findFirst().orElseThrow();
    }

    /** The screen's only text box. */
    EditBox box() {
        return widgets().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
    }

    /** Clicks the first shown widget of that text that takes clicks. */
    void click(String text) {
        click(widgets().stream().filter(widget -> widget.active && reads(widget, text)).findFirst().orElseThrow(() -> new AssertionError("No active " + text)));
    }

    /** Clicks a cycle button until it shows the value. */
    void cycleTo(String text, Object value) {
        for (int click = 0; click < 8 && !((CycleButton<?>) widget(text)).getValue().equals(value); click++) {
            click(text);
        }
    }

    void click(AbstractWidget widget) {
        host.input().click(widget.getX() + 1, widget.getY() + 1, 0);
    }

    /** Clicks a slider where its track reads the given share (0..1) of its range. */
    void slide(AbstractWidget slider, double share) {
        host.input().click(slider.getX() + 4 + share * (slider.getWidth() - 8), slider.getY() + 1, 0);
    }

    /** Clicks into the box, empties it and types the text. */
    void type(EditBox box, String text) {
        click(box);
        host.input().pressKey(GLFW.GLFW_KEY_END);
        for (int i = box.getValue().length(); i > 0; i--) {
            host.input().pressKey(GLFW.GLFW_KEY_BACKSPACE);
        }
        text.chars().forEach(c -> host.input().typeChar((char) c));
    }

    /** Turns the wheel over the rules editor's rows until the widget shows (the page scrolls a row a notch). */
    AbstractWidget scrollTo(String text) {
        for (int notch = 0; notch < 20; notch++) {
            if (widgets().stream().anyMatch(widget -> widget.getMessage().getString().startsWith(text))) {
                return widget(text);
            }
            host.input().scroll(screen().width / 2.0, 120, -1);
        }
        return widget(text);
    }
}
