// Stand-in for Minecraft's sheets: the render types of the block atlas.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

public final class Sheets {
    private static final RenderType SOLID_BLOCK = new RenderType("entity_solid[block atlas]", DefaultVertexFormat.NEW_ENTITY, false);
    private static final RenderType CUTOUT_BLOCK = new RenderType("entity_cutout[block atlas]", DefaultVertexFormat.NEW_ENTITY, false);
    private static final RenderType TRANSLUCENT_CULL_BLOCK = new RenderType("item_entity_translucent_cull[block atlas]", DefaultVertexFormat.NEW_ENTITY, true);
    private static final RenderType TRANSLUCENT_ITEM = new RenderType("item_entity_translucent_cull[item]", DefaultVertexFormat.NEW_ENTITY, true);

    private Sheets() {}

    public static RenderType solidBlockSheet() {
        return SOLID_BLOCK;
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK;
    }

    public static RenderType translucentCullBlockSheet() {
        return TRANSLUCENT_CULL_BLOCK;
    }

    public static RenderType translucentItemSheet() {
        return TRANSLUCENT_ITEM;
    }
}
