// Stand-in for Minecraft's level renderer: the light at a position (the stand-in world is fully lit), and drawing the
// level: each entity of the client's level in view (not the camera's own, seen in first person) through its renderer,
// then RenderLevelStageEvent at AFTER_ENTITIES, each with the batches ended after it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int getLightColor(Level level, BlockPos pos) {
        return FULL_BRIGHT;
    }

    public void renderLevel(DeltaTracker deltaTracker, Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 eye = camera.getPosition();
        PoseStack poseStack = new PoseStack();
        Frustum frustum = new Frustum();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        for (Entity entity : minecraft.level.getEntities()) {
            if (entity != minecraft.getCameraEntity() && dispatcher.shouldRender(entity, frustum, eye.x, eye.y, eye.z)) {
                Vec3 at = entity.getPosition(partialTick);
                dispatcher.render(entity, at.x - eye.x, at.y - eye.y, at.z - eye.z, entity.getYRot(), partialTick, poseStack, buffers,
                        dispatcher.getRenderer(entity).getPackedLightCoords(entity, partialTick));
            }
        }
        buffers.endBatch();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, deltaTracker, camera, frustum));
        buffers.endBatch();
    }
}
