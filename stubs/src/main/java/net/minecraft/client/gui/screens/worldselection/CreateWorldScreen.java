// Stand-in for Minecraft's create-world screen: the state of the world being set up (its folder name), a "Data Packs"
// button (the pack selection screen is not stood in for, so it does nothing), "Create", which creates the world in that
// folder and opens it (Minecraft's world open flows), and "Cancel", which goes back.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState = new WorldCreationUiState();

    public CreateWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.dataPacks"), button -> { })
                .bounds(width / 2 - 105, 100, 210, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), button -> onCreate())
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> popScreen())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    private void onCreate() {
        minecraft.createWorldOpenFlows().createFreshLevel(uiState.getTargetFolder());
    }

    public void popScreen() {
        minecraft.setScreen(lastScreen);
    }

    @Override
    public void onClose() {
        popScreen();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF);
    }
}
