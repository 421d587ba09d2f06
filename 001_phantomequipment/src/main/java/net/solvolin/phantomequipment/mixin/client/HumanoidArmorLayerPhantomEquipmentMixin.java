/*
 * Applies the same worn-then-phantom split to the humanoid armor layer, and also wraps the slot
 * reads made while each armor piece renders. In the worn render, the outer wrapper suppresses
 * virtual slots, and the getItemBySlot wrapper also suppresses them around each single read
 * whenever no phantom context is set. Inside a phantom pass that read is left untouched, so it is
 * answered under the pass context. Every visible pass is rendered with no empty-stack check in
 * this class.
 */
package net.solvolin.phantomequipment.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerPhantomEquipmentMixin<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> {
    @WrapOperation(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;FFFFFF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack phantomEquipment$isolateArmorLayerSlotRead(
            T entity,
            EquipmentSlot slot,
            Operation<ItemStack> original
    ) {
        if (entity instanceof Player player
                && PhantomEquipmentVirtualEquipment.shouldCustomizeArmorRendering(player)
                && !PhantomEquipmentVirtualEquipment.isPhantomArmorRenderContext(player)) {
            PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
            try {
                return original.call(entity, slot);
            } finally {
                PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
            }
        }
        return original.call(entity, slot);
    }

    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V")
    private void phantomEquipment$renderArmorLayers(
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
            // Layer probes and renders already in a phantom context bypass the split. The nested
            // render issued from the pass loop below re-enters here and is routed by these two
            // checks.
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

            // Suppression here spans the whole worn render, and the per-read wrapper above also
            // suppresses and restores inside this span. The finally restore keeps a failed render
            // from leaving slots suppressed.
            PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
            try {
                PhantomEquipmentVirtualEquipment.runWithWornArmorRenderContext(player, () -> original.call(poseStack, bufferSource,
                        packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                        netHeadYaw, headPitch));
            } finally {
                PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
            }

            // The cast through Object lets the mixin call render on the target layer, which
            // re-enters this wrapper. Each pass's pose is pushed and then popped in finally, so
            // transforms stay local to that pass.
            @SuppressWarnings("unchecked")
            HumanoidArmorLayer<T, M, A> renderLayer = (HumanoidArmorLayer<T, M, A>) (Object) this;
            for (PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass
                    : PhantomEquipmentVirtualEquipment.visiblePhantomArmorRenderPasses(player)) {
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
