// Stand-in for Minecraft's buffer sources: a vertex consumer for each render type; the client's one collects each type's
// vertices and, when a batch ends, hands them to the type to draw.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return builders.computeIfAbsent(renderType, type -> new BufferBuilder(new ByteBufferBuilder(type.bufferSize()), type.mode(), type.format()));
        }

        public void endBatch() {
            for (RenderType renderType : Map.copyOf(builders).keySet()) {
                endBatch(renderType);
            }
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = builders.remove(renderType);
            MeshData mesh = builder == null ? null : builder.build();
            if (mesh != null) {
                renderType.draw(mesh);
            }
        }
    }
}
