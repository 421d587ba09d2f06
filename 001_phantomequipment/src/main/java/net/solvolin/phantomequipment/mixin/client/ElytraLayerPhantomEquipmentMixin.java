/*
 * Renders the elytra layer for a player once for worn equipment, then again for phantom chest
 * passes handed out by PhantomElytraLayerCompat. Non-players, players without customized armor
 * rendering, an active layer probe for this layer, or an already-set phantom render context all
 * fall through to the original render unchanged. The worn render runs with virtual slots
 * suppressed inside a worn-armor context. Each phantom pass reruns this same layer through
 * renderPhantomPass, under its own context and an isolated pose.
 */
package net.solvolin.phantomequipment.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.client.compat.PhantomElytraLayerCompat;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ElytraLayer.class)
public abstract class ElytraLayerPhantomEquipmentMixin<T extends LivingEntity, M extends EntityModel<T>> {
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V")
    private void phantomEquipment$renderElytraLayers(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            Operation<Void> original
    ) {
        if (entity instanceof Player player
                && PhantomEquipmentVirtualEquipment.shouldCustomizeArmorRendering(player)) {
            // A probe on this layer, or a render already inside a phantom context, gets the plain
            // original call. The nested render issued from renderPhantomPass re-enters this
            // wrapper and is routed by these checks.
            if (PhantomEquipmentVirtualEquipment.isArmorRenderLayerProbeActive(player, this)) {
                original.call(poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount,
                        partialTick, ageInTicks, netHeadYaw, headPitch);
                return;
            }
            if (PhantomEquipmentVirtualEquipment.isPhantomArmorRenderContext(player)) {
                original.call(poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount,
                        partialTick, ageInTicks, netHeadYaw, headPitch);
                return;
            }

            // The restore sits in finally, so an exception from the worn render does not leave
            // virtual slots suppressed for the phantom passes that follow.
            PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
            try {
                PhantomEquipmentVirtualEquipment.runWithWornArmorRenderContext(player, () -> original.call(poseStack, bufferSource,
                        packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                        netHeadYaw, headPitch));
            } finally {
                PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
            }

            @SuppressWarnings("unchecked")
            ElytraLayer<T, M> renderLayer = (ElytraLayer<T, M>) (Object) this;
            // visitChestPasses is handed every visible pass and calls back into renderPhantomPass.
            // Unlike the head layer, this class makes no per-pass empty-stack check.
            PhantomElytraLayerCompat.visitChestPasses(
                    PhantomEquipmentVirtualEquipment.visiblePhantomArmorRenderPasses(player),
                    pass -> renderPhantomPass(renderLayer, player, poseStack, bufferSource, packedLight, entity,
                            limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch, pass)
            );
            return;
        }

        original.call(poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount,
                partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * Renders one phantom pass by calling this layer's render again under the pass's context. The
     * pose is pushed first and popped in finally, so neither the pass's transforms nor a failure
     * partway through can shift later rendering.
     */
    private static <T extends LivingEntity, M extends EntityModel<T>> void renderPhantomPass(
            ElytraLayer<T, M> renderLayer,
            Player player,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass
    ) {
        poseStack.pushPose();
        try {
            PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player,
                    pass,
                    () -> renderLayer.render(poseStack, bufferSource, packedLight, entity, limbSwing,
                            limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch));
        } finally {
            poseStack.popPose();
        }
    }
}
