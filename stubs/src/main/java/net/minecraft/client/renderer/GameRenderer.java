// Stand-in for Minecraft's game renderer: the camera the world is seen through, and a frame: the main render target is
// cleared, the level the client is in is drawn, then the HUD over it.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void render(DeltaTracker deltaTracker, GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getMainRenderTarget().clear();
        if (minecraft.level != null) {
            minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera);
            minecraft.gui.render(graphics, deltaTracker);
        }
    }
}
