// Stand-in for Minecraft's mesh data: the vertices one buffer builder collected.
package com.mojang.blaze3d.vertex;

import java.util.List;
import org.joml.Vector3f;

public class MeshData implements AutoCloseable {
    private final List<Vector3f> vertices;

    MeshData(List<Vector3f> vertices) {
        this.vertices = vertices;
    }

    /** The vertices' positions, in the order they were put. */
    public List<Vector3f> vertices() {
        return vertices;
    }

    public void sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
    }

    @Override
    public void close() {
    }
}
