// Stand-in for Minecraft's entity render dispatcher: the renderer of each entity (a living one is drawn as a humanoid:
// its armor, head item and elytra layers), whether it is drawn from a camera, and drawing it at a camera-relative point.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>();
    private final LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> livingRenderer = new LivingEntityRenderer<>();

    public EntityRenderDispatcher(ItemRenderer itemRenderer) {
        livingRenderer.addLayer(new HumanoidArmorLayer<>(new HumanoidModel<>(), new HumanoidModel<>(), itemRenderer));
        livingRenderer.addLayer(new CustomHeadLayer<>(itemRenderer));
        livingRenderer.addLayer(new ElytraLayer<>(itemRenderer));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) (entity instanceof LivingEntity ? livingRenderer : renderer);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum.isVisible(entity.getBoundingBox());
    }

    /** Draws the entity with its renderer at x, y, z (relative to the camera) plus the renderer's offset. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        EntityRenderer<? super E> entityRenderer = getRenderer(entity);
        Vec3 offset = entityRenderer.getRenderOffset(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        entityRenderer.render(entity, rotationYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
