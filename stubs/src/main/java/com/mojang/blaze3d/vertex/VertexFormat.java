// Stand-in for Minecraft's vertex format: the bytes one vertex takes, and how vertices make shapes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum Mode {
        QUADS
    }
}
