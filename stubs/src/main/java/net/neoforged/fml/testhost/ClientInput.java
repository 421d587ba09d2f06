// Stand-in host: the client's mouse, keyboard and display. Each input goes to the open screen between the ScreenEvents
// NeoForge posts around it (a cancelled Pre event keeps it from the screen); a key the screen does not take clicks the
// key mappings bound to it; a mouse button is held down from press to release (GLFW.glfwGetMouseButton). render draws
// the open screen once, as a frame of its own (the main render target cleared first), and gives back what it drew;
// renderFrame draws the world and the HUD once.
package net.neoforged.fml.testhost;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public final class ClientInput {
    private final Minecraft minecraft;

    ClientInput(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Presses and releases a key (a GLFW key code). */
    public void pressKey(int keyCode) {
        holdKey(keyCode, true);
        Screen screen = minecraft.screen;
        boolean handled = false;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, 0, 0)).isCanceled()) {
            handled = screen.keyPressed(keyCode, 0, 0);
            NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(screen, keyCode, 0, 0));
        }
        if (!handled) {
            KeyMapping.click(InputConstants.getKey(keyCode, 0));
        }
        holdKey(keyCode, false);
    }

    /** Holds a key down (a modifier such as Shift) or lets it go. */
    public void holdKey(int keyCode, boolean down) {
        minecraft.getWindow().setKeyDown(keyCode, down);
    }

    public void typeChar(char codePoint) {
        if (minecraft.screen != null) {
            minecraft.screen.charTyped(codePoint, 0);
        }
    }

    /** Presses and releases a mouse button at a point of the screen (GUI pixels). */
    public void click(double mouseX, double mouseY, int button) {
        press(mouseX, mouseY, button);
        release(mouseX, mouseY, button);
    }

    /** The button goes down (held until release), then the press goes to the screen. */
    public void press(double mouseX, double mouseY, int button) {
        GLFW.setMouseButtonDown(minecraft.getWindow().getWindow(), button, true);
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button)).isCanceled()) {
            screen.mouseClicked(mouseX, mouseY, button);
            NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen, mouseX, mouseY, button));
        }
    }

    /** The button goes up, then the release goes to the screen. */
    public void release(double mouseX, double mouseY, int button) {
        GLFW.setMouseButtonDown(minecraft.getWindow().getWindow(), button, false);
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, mouseX, mouseY, button)).isCanceled()) {
            screen.mouseReleased(mouseX, mouseY, button);
            NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Post(screen, mouseX, mouseY, button));
        }
    }

    /** Moves the mouse with a button held, by dragX and dragY, to the point. */
    public void drag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
    }

    /** Turns the wheel by notches (positive: away from the user) at a point. */
    public void scroll(double mouseX, double mouseY, double notches) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(mouseX, mouseY, 0.0, notches);
        }
    }

    /**
     * Draws the open screen once with the mouse at a point; what was drawn (nothing if no screen is open). It is a frame
     * of its own: the main render target is cleared first and then holds what the screen drew into it.
     */
    public GuiGraphics render(int mouseX, int mouseY) {
        minecraft.getMainRenderTarget().clear();
        GuiGraphics graphics = new GuiGraphics();
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, 0.0F)).isCanceled()) {
            screen.render(graphics, mouseX, mouseY, 0.0F);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, 0.0F));
        }
        return graphics;
    }

    /**
     * Draws one frame of the world the client is in, partialTick (0 to 1) past the last tick, and the HUD over it; what
     * the world showed is then minecraft.getMainRenderTarget().drawn(); the HUD's drawing is returned.
     */
    public GuiGraphics renderFrame(float partialTick) {
        GuiGraphics graphics = new GuiGraphics();
        minecraft.gameRenderer.render(runsNormally -> partialTick, graphics);
        return graphics;
    }
}
