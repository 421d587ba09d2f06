package net.solvolin.phantomequipment.client.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;

/** What the rules-editor tests do as the player: open Config on the Mods list, find widgets by their text, click, read what is drawn. */
record RulesScreenDriver(GameHost host) {
    /** Writes the external policy file, then starts the game, which reads it. */
    static RulesScreenDriver startWithPolicy(Path run, String policy) throws IOException {
        Path file = run.resolve("config/" + PhantomEquipmentPolicy.FILE_NAME);
        Files.createDirectories(file.getParent());
        Files.writeString(file, policy);
        return new RulesScreenDriver(GameHost.start(run));
    }

    /** The player opens the Mods list (from the title screen), selects Phantom Equipment and presses Config; the Mods list. */
    Screen openConfig() {
        host.minecraft().setScreen(new ModListScreen(new TitleScreen()));
        Screen modsList = screen();
        click(labelled("Phantom Equipment"));
        click(button("fml.menu.mods.config"));
        return modsList;
    }

    Screen screen() {
        return host.minecraft().screen;
    }

    static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** The texts the open screen draws in a frame. */
    List<GuiGraphics.Text> drawnTexts() {
        return host.input().render(0, 0).drawn().stream().filter(GuiGraphics.Text.class::isInstance).map(GuiGraphics.Text.class::cast).toList();
    }

    List<String> texts() {
        return drawnTexts().stream().map(GuiGraphics.Text::text).toList();
    }

    /** The lines a lock notice draws in its text panel (below its title, above Back). */
    List<GuiGraphics.Text> noticeLines() {
        return drawnTexts().stream().filter(t -> t.y() >= 50 && t.y() < screen().height - 42).toList();
    }

    /** The visible widgets whose text is the key's. */
    List<AbstractWidget> buttons(String key) {
        String text = text(key);
        return widgets().stream().filter(w -> w.getMessage().getString().equals(text)).toList();
    }

    AbstractWidget button(String key) {
        return buttons(key).getFirst();
    }

    AbstractWidget labelled(String label) {
        return widgets().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /** The visible "label: value" button of the key's label. */
    AbstractWidget toggle(String key) {
        String label = text(key) + ": ";
        return widgets().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }

    /** Clicks the visible widget whose text is the key's. */
    void click(String key) {
        click(button(key));
    }

    void click(AbstractWidget widget) {
        host.input().click(widget.getX() + 2, widget.getY() + 2, 0);
    }

    private List<AbstractWidget> widgets() {
        return screen().renderables.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.visible).toList();
    }
}
