/*
 * Splits the custom head layer render for a player into one pass over the worn equipment, then one
 * pass for each visible phantom armor set that has a head item. Non-players, players without
 * customized armor rendering, an active layer probe for this layer, or an already-set phantom
 * render context all go straight to the original render. The worn pass runs with virtual slots
 * suppressed inside a worn-armor context. Each phantom pass reruns this layer inside its own
 * context and pose.
 */
package net.solvolin.phantomequipment.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CustomHeadLayer.class)
public abstract class CustomHeadLayerPhantomEquipmentMixin<T extends LivingEntity, M extends EntityModel<T> & HeadedModel> {
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V")
    private void phantomEquipment$renderHeadLayers(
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

            // The restore sits in finally, so an exception from the original render does not leave
            // virtual slots suppressed for the phantom passes that follow.
            PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
            try {
                PhantomEquipmentVirtualEquipment.runWithWornArmorRenderContext(player, () -> original.call(poseStack, bufferSource,
                        packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                        netHeadYaw, headPitch));
            } finally {
                PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
            }

            // The double cast through Object is needed because the mixin class is not a
            // CustomHeadLayer at compile time. Calling render on it goes through this wrapper
            // again, where the early branches above route the inner call.
            @SuppressWarnings("unchecked")
            CustomHeadLayer<T, M> renderLayer = (CustomHeadLayer<T, M>) (Object) this;
            for (PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass
                    : PhantomEquipmentVirtualEquipment.visiblePhantomArmorRenderPasses(player)) {
                // Passes with an empty head stack are skipped before any pose push or context
                // switch.
                if (pass.stack(EquipmentSlot.HEAD).isEmpty()) {
                    continue;
                }

                // Each pass gets its own pushed pose, popped in finally, so one pass's transforms
                // cannot carry into the next pass or into later layers.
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
            return;
        }

        original.call(poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount,
                partialTick, ageInTicks, netHeadYaw, headPitch);
    }
}
