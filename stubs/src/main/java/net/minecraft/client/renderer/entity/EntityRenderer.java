// Stand-in for Minecraft's entity renderer: an entity's texture, offset and light; its model is drawn as one upright quad
// of the entity's width and height, in its texture.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityRenderer<T extends Entity> {
    /**
     * Abstract in Minecraft; here derived from the type's registry key, null if unregistered.
     */
    public ResourceLocation getTextureLocation(T entity) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return type == null ? null : ResourceLocation.fromNamespaceAndPath(type.getNamespace(), "textures/entity/" + type.getPath() + ".png");
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    /**
     * Always full bright, unlike Minecraft, which packs the block and sky light at the entity.
     */
    public final int getPackedLightCoords(T entity, float partialTick) {
        return LevelRenderer.FULL_BRIGHT;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ResourceLocation texture = getTextureLocation(entity);
        if (texture == null) {
            return;
        }
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutout(texture));
        float half = entity.getBbWidth() / 2.0F;
        float height = entity.getBbHeight();
        PoseStack.Pose pose = poseStack.last();
        consumer.addVertex(pose, -half, 0.0F, 0.0F);
        consumer.addVertex(pose, half, 0.0F, 0.0F);
        consumer.addVertex(pose, half, height, 0.0F);
        consumer.addVertex(pose, -half, height, 0.0F);
    }
}
