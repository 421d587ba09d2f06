/*
 * Two hooks on the dispatcher's render method let PhantomProjectileVisualManager steer each
 * entity's drawing. The head injection runs first and can cancel the whole call. If it does not,
 * the wrap around the renderer's own render call either skips that call or runs it under a uniform
 * scale. Both hooks ask the manager per entity on every frame, so a change in the manager's answer
 * shows on the next frame drawn.
 */
package net.solvolin.phantomequipment.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.solvolin.phantomequipment.client.PhantomProjectileVisualManager;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a phantom projectile as its visual asks: not at all, without its base model (the visual
 * replaces it), or with the base model at the visual's scale.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherPhantomEquipmentMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$hideProjectile(Entity entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo callback) {
        // Cancelling at the head means none of the dispatcher's render body runs for this entity,
        // not just its model.
        if (PhantomProjectileVisualManager.shouldHideEntireRender(entity)) {
            callback.cancel();
        }
    }

    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void phantomEquipment$renderProjectileBaseModel(EntityRenderer<Entity> renderer, Entity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, Operation<Void> original) {
        // Returning without calling original skips only the entity renderer's call; the rest of
        // the dispatcher's render method still runs.
        if (PhantomProjectileVisualManager.shouldSuppressBaseModel(entity)) {
            return;
        }
        // The same factor goes on all three axes around the current pose origin; for example, 0.5
        // draws the model at half size, and 1 leaves it unchanged.
        float scale = PhantomProjectileVisualManager.baseRenderScale(entity);
        // Push and pop bracket the renderer call so the scale applies to the model alone and not
        // to anything the dispatcher draws after it.
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        original.call(renderer, entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
