// Stand-in for Minecraft's GUI graphics: nothing is drawn; each call is recorded (texture blits, sprites, fills, texts,
// items and tooltips, at their GUI positions) so a caller can read back what a frame would show.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One recorded drawing call. */
    public sealed interface Drawn {
    }

    /** A part of a texture, drawn at x, y with the given size. */
    public record Blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v) implements Drawn {
    }

    public record Sprite(ResourceLocation sprite, int x, int y, int width, int height) implements Drawn {
    }

    public record Fill(int minX, int minY, int maxX, int maxY, int color) implements Drawn {
    }

    public record Text(String text, int x, int y, int color) implements Drawn {
    }

    public record Item(ItemStack stack, int x, int y) implements Drawn {
    }

    public record Tooltip(List<String> lines, int x, int y) implements Drawn {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    /**
     * Positions are recorded as passed; unlike Minecraft, this pose is never applied to them.
     */
    private final PoseStack pose = new PoseStack();

    /** What was drawn so far, in order. */
    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    public PoseStack pose() {
        return pose;
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        drawn.add(new Blit(texture, x, y, width, height, u, v));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add(new Blit(texture, x, y, width, height, u, v));
    }

    /**
     * uWidth and vHeight are ignored; Minecraft stretches that texture region to width by height.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int textureWidth, int textureHeight) {
        drawn.add(new Blit(texture, x, y, width, height, u, v));
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        drawn.add(new Sprite(sprite, x, y, width, height));
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add(new Fill(minX, minY, maxX, maxY, color));
    }

    /**
     * Unlike Minecraft, which adds one with a shadow, the result ignores shadow.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new Text(text, x, y, color));
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawCenteredString(font, text.text(), centerX, y, color);
    }

    /**
     * Empty stacks are recorded too; Minecraft draws nothing for them.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        drawn.add(new Item(stack, x, y));
    }

    /** A tooltip of these lines next to the mouse. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        drawn.add(new Tooltip(lines.stream().map(Component::getString).toList(), mouseX, mouseY));
    }

    /**
     * Nothing is clipped; Minecraft limits drawing to this rectangle.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }
}
