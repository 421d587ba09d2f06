// Stand-in for Minecraft's sprite contents: the size of a sprite's image.
package net.minecraft.client.renderer.texture;

public record SpriteContents(int width, int height) {
}
