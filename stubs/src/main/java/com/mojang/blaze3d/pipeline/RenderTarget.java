// Stand-in for Blaze3D's render target: the frame the game draws into. Nothing is drawn; each item model drawn into it
// (with its pose) and each batch of vertices (with its render type and vertex positions) is recorded, so a caller can
// read back what a frame shows. Clearing it starts a new frame.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class RenderTarget {
    /** One recorded drawing. */
    public sealed interface Drawn {
    }

    /** An item's model drawn with a pose; its origin is where the item is. */
    public record Item(ItemStack stack, ItemDisplayContext context, Matrix4f pose) implements Drawn {
        public Vector3f position() {
            return pose.getTranslation(new Vector3f());
        }
    }

    /** A batch of vertices of one render type, at their drawn positions. */
    public record Mesh(RenderType type, List<Vector3f> vertices) implements Drawn {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    public void clear() {
        drawn.clear();
    }

    public void draw(Drawn drawing) {
        drawn.add(drawing);
    }

    /** What was drawn since the last clear, in order. */
    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }
}
