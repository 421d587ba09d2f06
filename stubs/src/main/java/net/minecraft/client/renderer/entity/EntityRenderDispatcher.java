// Stand-in for Minecraft's entity render dispatcher: the renderer of each entity (a living one is drawn as a humanoid:
// its armor, head item and elytra layers; a player by the renderer of its skin model, here always the wide one, to which
// mods add their layers), whether it is drawn from a camera, and drawing it at a camera-relative point.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>();
    private final LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> livingRenderer;
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);

    public EntityRenderDispatcher(ItemRenderer itemRenderer) {
        livingRenderer = humanoid(itemRenderer);
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
            playerRenderers.put(model, EntityRenderDispatcher.<Player>humanoid(itemRenderer));
        }
    }

    private static <T extends LivingEntity> LivingEntityRenderer<T, HumanoidModel<T>> humanoid(ItemRenderer itemRenderer) {
        LivingEntityRenderer<T, HumanoidModel<T>> humanoid = new LivingEntityRenderer<>();
        humanoid.addLayer(new HumanoidArmorLayer<>(new HumanoidModel<>(), new HumanoidModel<>(), itemRenderer));
        humanoid.addLayer(new CustomHeadLayer<>(itemRenderer));
        humanoid.addLayer(new ElytraLayer<>(itemRenderer));
        return humanoid;
    }

    /** The player renderers by skin model. */
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof Player) {
            return (EntityRenderer<? super T>) playerRenderers.get(PlayerSkin.Model.WIDE);
        }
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
