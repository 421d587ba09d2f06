// Stand-in for Minecraft's render types: how a batch of vertices is drawn (its format, shape and buffer size); the
// stand-in draws nothing: a drawn batch is recorded in the client's main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType DRAGON_RAYS = new RenderType("dragon_rays", DefaultVertexFormat.NEW_ENTITY, false);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", DefaultVertexFormat.BLOCK, true);
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT = new ConcurrentHashMap<>();

    private final String name;
    private final VertexFormat format;
    private final boolean sortOnUpload;

    RenderType(String name, VertexFormat format, boolean sortOnUpload) {
        this.name = name;
        this.format = format;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType dragonRays() {
        return DRAGON_RAYS;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, key -> new RenderType("entity_translucent[" + key + "]", DefaultVertexFormat.NEW_ENTITY, true));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, key -> new RenderType("entity_cutout[" + key + "]", DefaultVertexFormat.NEW_ENTITY, false));
    }

    public VertexFormat format() {
        return format;
    }

    /**
     * Every type here reports QUADS, unlike Minecraft, where each type is built with its own mode;
     * its dragon rays, for one, draw triangles.
     */
    public VertexFormat.Mode mode() {
        return VertexFormat.Mode.QUADS;
    }

    /**
     * A fixed 1536 for every type, unlike Minecraft, where each type is built with its own buffer
     * size.
     */
    public int bufferSize() {
        return 1536;
    }

    public boolean canConsolidateConsecutiveGeometry() {
        return true;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public void draw(MeshData mesh) {
        Minecraft.getInstance().getMainRenderTarget().draw(new RenderTarget.Mesh(this, mesh.vertices()));
        mesh.close();
    }

    @Override
    public String toString() {
        return name;
    }
}
