package net.solvolin.phantomequipment.mixin;

import net.solvolin.phantomequipment.network.PhantomEquipmentPayloadActionGate;
import net.solvolin.phantomequipment.network.PhantomEquipmentTransitionPayloadBarrier;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PacketDistributor.class, remap = false)
public abstract class PacketDistributorPhantomEquipmentMixin {

    /**
     * A send the action gate reports as already claimed is dropped. Otherwise, while a synthetic
     * event scope is active for this player, the barrier holds the group and sends it later.
     */
    @Inject(method = "sendToPlayer", at = @At("HEAD"), cancellable = true, remap = false)
    private static void phantomEquipment$gateOrDeferPlayerSend(
            ServerPlayer player,
            CustomPacketPayload payload,
            CustomPacketPayload[] payloads,
            CallbackInfo ci
    ) {
        if (!PhantomEquipmentPayloadActionGate.shouldSend(payload, payloads)
                || PhantomEquipmentTransitionPayloadBarrier.deferIfActive(player, payload, payloads)) {
            ci.cancel();
        }
    }

    /** A send to an entity's watchers is dropped when the action gate reports it as already claimed. */
    @Inject(method = "sendToPlayersTrackingEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private static void phantomEquipment$gateTrackingSend(
            Entity entity,
            CustomPacketPayload payload,
            CustomPacketPayload[] payloads,
            CallbackInfo ci
    ) {
        if (!PhantomEquipmentPayloadActionGate.shouldSend(payload, payloads)) {
            ci.cancel();
        }
    }
}
