// Stand-in for Minecraft's vertex consumer: where a renderer puts vertices (position, color, texture, light, normal).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.joml.Matrix3f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    /** A vertex at a point moved by the pose. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24);
        setUv(u, v);
        setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
        setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
        setNormal(normalX, normalY, normalZ);
    }

    /** NeoForge: the light a baked vertex gives, here the packed light as it is. */
    default int applyBakedLighting(int packedLight, ByteBuffer data) {
        return packedLight;
    }

    /** NeoForge: the normal a baked vertex gives, here the face normal as it is. */
    default void applyBakedNormals(Vector3f normal, ByteBuffer data, Matrix3f normalTransform) {
    }
}
