/*
 * One wrap replaces each RenderLayer.render call inside LivingEntityRenderer.render. A layer that
 * declares no armor slots, or an entity that is not a player, gets the single original call.
 * Otherwise the layer runs once as a probe of the worn armor, with virtual slots suppressed. The
 * probe's result narrows the declared slot mask to the slots the layer was seen to draw. The layer
 * then runs again under each visible phantom armor pass that matches that mask. All runs share one
 * captured call, so each replay uses the original pose stack, buffers, light and animation values.
 */
package net.solvolin.phantomequipment.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.client.render.PhantomArmorRenderLayerPolicy;
import net.solvolin.phantomequipment.client.render.PhantomRenderPoseScope;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replays another mod's armor render layer, lifted by the coremod, for a player's visible phantom armor: the layer's
 * worn pass runs inside a probe, and the slots it proved it draws are replayed once per matching phantom pass.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererPhantomEquipmentMixin {
    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/Entity;FFFFFF)V"))
    private void phantomEquipment$replayArmorRenderLayer(RenderLayer<?, ?> layer, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, Entity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch, Operation<Void> original) {
        // The captured call lets one set of arguments be replayed several times: once as the worn
        // pass and once per matching phantom pass.
        Runnable render = () -> original.call(layer, poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount,
                partialTick, ageInTicks, netHeadYaw, headPitch);
        // A declared mask of 0 means the policy assigns this layer no armor slots, so the layer is
        // drawn as usual and nothing is replayed.
        int declaredMask = PhantomArmorRenderLayerPolicy.armorSlotMask(layer);
        if (!(entity instanceof Player player) || declaredMask == 0) {
            render.run();
            return;
        }
        // The worn pass, as the vanilla armor layers draw it: virtual slots hidden and hidden worn pieces left out.
        PhantomEquipmentVirtualEquipment.ArmorRenderLayerProbeResult baseline;
        // Virtual slots stay suppressed only for the probe; the finally block restores them even
        // if the probe throws.
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        try {
            // The worn pass is the layer's ordinary drawing, so this run is also what appears on
            // screen for the worn armor.
            baseline = PhantomEquipmentVirtualEquipment.probeArmorRenderLayer(player, layer,
                    () -> PhantomEquipmentVirtualEquipment.runWithWornArmorRenderContext(player, render));
        } finally {
            PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        }
        // The proved mask is computed from the declared mask and what the baseline probe recorded,
        // so a slot the layer declares but did not draw is not replayed.
        int provedMask = PhantomArmorRenderLayerPolicy.provedReplayMask(declaredMask, baseline);
        // The callback always returns true, so every pass that matches the proved mask is visited.
        PhantomArmorRenderLayerPolicy.visitMatchingPassesWhile(PhantomEquipmentVirtualEquipment.visiblePhantomArmorRenderPasses(player),
                provedMask, pass -> PhantomRenderPoseScope.call(poseStack, () -> {
                    // Each replay runs inside PhantomRenderPoseScope.call on the shared pose stack
                    // and in the phantom context of its own pass.
                    PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass, render);
                    return true;
                }));
    }
}
