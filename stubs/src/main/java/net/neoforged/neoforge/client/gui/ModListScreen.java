// Stand-in for NeoForge's mods list screen: a row per loaded mod (its display name) selects it; "Config", active when the
// selected mod registered a config screen factory, shows the screen the factory makes with this screen as parent; "Done"
// goes back.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModListScreen extends Screen {
    private final Screen parentScreen;
    private IModInfo selected;
    private Button configButton;

    public ModListScreen(Screen parentScreen) {
        super(Component.translatable("fml.menu.mods.title"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        int y = 30;
        // NeoForge shows the mods in a scrolling, searchable list with a details panel; this stub
        // makes one fixed button per mod, 22 pixels apart, so a long list runs under the buttons
        // at the bottom.
        for (IModInfo mod : ModList.get().getMods()) {
            addRenderableWidget(Button.builder(Component.literal(mod.getDisplayName()), button -> select(mod))
                    .bounds(10, y, 150, 20).build());
            y += 22;
        }
        configButton = addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods.config"), button -> displayModConfig())
                .bounds(10, height - 52, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(10, height - 28, 150, 20).build());
        updateConfigButton();
    }

    private void select(IModInfo mod) {
        selected = mod;
        updateConfigButton();
    }

    private void updateConfigButton() {
        configButton.active = selected != null && IConfigScreenFactory.getForMod(selected).isPresent();
    }

    private void displayModConfig() {
        if (selected == null) {
            return;
        }
        ModContainer container = ModList.get().getModContainerById(selected.getModId()).orElseThrow();
        IConfigScreenFactory.getForMod(selected).map(factory -> factory.createScreen(container, this)).ifPresent(minecraft::setScreen);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
}
