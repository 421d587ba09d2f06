/*
 * Carries a client request to change the sword or bow damage mode while a phantom equipment menu
 * is open. handle checks on the game thread that the sender's open menu matches the container id,
 * then maps modeId onto the chosen kind's enum. It stores a changed copy of the player's combat
 * settings only when they actually differ and the rate limiter allows the update, and then syncs.
 * write and read use three VarInts, and read rejects payloads of the wrong size or with trailing
 * bytes.
 */
package net.solvolin.phantomequipment.network.packet;

import io.netty.buffer.ByteBuf;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentSync;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.gui.PhantomEquipmentMenu;
import net.solvolin.phantomequipment.network.PhantomEquipmentPacketRateLimiter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketSetPhantomCombatMode(int containerId, int kindId, int modeId) implements CustomPacketPayload {
    public static final Type<PacketSetPhantomCombatMode> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "set_phantom_combat_mode"));
    public static final StreamCodec<ByteBuf, PacketSetPhantomCombatMode> STREAM_CODEC = StreamCodec.of(
            PacketSetPhantomCombatMode::write, PacketSetPhantomCombatMode::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PacketSetPhantomCombatMode packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Drops the request when the sender is not a server player or no longer has the
            // matching menu open, for example after closing it.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof PhantomEquipmentMenu menu)
                    || menu.containerId != packet.containerId) return;

            PhantomEquipmentCombatSettings current =
                    player.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS);
            // Edits a copy so that the stored settings change only after every check has passed.
            PhantomEquipmentCombatSettings updated = current.copy();
            if (packet.kindId == PhantomEquipmentKind.SWORD.id()) {
                PhantomEquipmentRules.SwordDamageMode[] modes = PhantomEquipmentRules.SwordDamageMode.values();
                // Mode ids index the enum's values(), and an out-of-range id is silently ignored
                // rather than thrown.
                if (packet.modeId < 0 || packet.modeId >= modes.length) return;
                updated.setSwordDamageMode(modes[packet.modeId]);
            } else if (packet.kindId == PhantomEquipmentKind.BOW.id()) {
                PhantomEquipmentRules.BowDamageMode[] modes = PhantomEquipmentRules.BowDamageMode.values();
                if (packet.modeId < 0 || packet.modeId >= modes.length) return;
                updated.setBowDamageMode(modes[packet.modeId]);
            } else {
                return;
            }
            // A request that changes nothing returns here, before the rate limiter is consulted.
            if (current.fingerprint().equals(updated.fingerprint())) return;
            if (!PhantomEquipmentPacketRateLimiter.allowCombatModeUpdate(player)) return;
            player.setData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS, updated);
            // Called only after setData, so it sees the updated settings.
            PhantomEquipmentSync.syncIfChanged(player);
        });
    }

    private static void write(ByteBuf rawBuffer, PacketSetPhantomCombatMode packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(rawBuffer);
        buffer.writeVarInt(packet.containerId);
        buffer.writeVarInt(packet.kindId);
        buffer.writeVarInt(packet.modeId);
    }

    private static PacketSetPhantomCombatMode read(ByteBuf rawBuffer) {
        // Each VarInt takes 1 to 5 bytes, so three of them fill 3 to 15 bytes; any other size
        // cannot be a valid payload.
        if (rawBuffer.readableBytes() < 3 || rawBuffer.readableBytes() > 15) {
            throw new IllegalArgumentException(
                    "Invalid Phantom Equipment combat-mode payload size: "
                            + rawBuffer.readableBytes());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(rawBuffer);
        PacketSetPhantomCombatMode packet = new PacketSetPhantomCombatMode(
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
        // Trailing bytes mean the payload is not exactly three VarInts, so decoding fails.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Unexpected trailing Phantom Equipment combat-mode data");
        }
        return packet;
    }
}
