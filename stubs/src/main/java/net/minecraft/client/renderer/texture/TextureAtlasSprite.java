// Stand-in for Minecraft's atlas sprite: an image's size and pixels (the stand-in's sprites are blank).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }

    /** NeoForge: the pixel at x, y of a frame, as RGBA. */
    public int getPixelRGBA(int frame, int x, int y) {
        return 0;
    }
}
