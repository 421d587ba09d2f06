// Stand-in for Minecraft's vertex formats: blocks (position, color, texture, light, normal: 32 bytes) and entities (with
// the overlay: 36 bytes).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(36);

    private DefaultVertexFormat() {}
}
