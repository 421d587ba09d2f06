// Stand-in for Minecraft's mesh data: the vertices one buffer builder collected.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final int vertexCount;

    MeshData(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public void sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
    }

    @Override
    public void close() {
    }
}
