/*
 * Carries a client request to change the displayed page for one equipment kind in an open Phantom
 * Equipment menu. On the server, the handler ignores the packet unless the sender's open menu is a
 * PhantomEquipmentMenu with the same container id and the kind id matches a known kind. It then
 * asks the rate limiter whether changes may be broadcast now. An in-range page is applied, and an
 * out-of-range page may be answered with the server's own page. The codec carries three VarInts,
 * and read enforces only the size bounds and the absence of trailing data, leaving range checks to
 * the handler.
 */
package net.solvolin.phantomequipment.network.packet;

import io.netty.buffer.ByteBuf;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.gui.PhantomEquipmentMenu;
import net.solvolin.phantomequipment.network.PhantomEquipmentPacketRateLimiter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketPhantomEquipmentPageChange(int containerId, int kindId, int page) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketPhantomEquipmentPageChange> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "phantom_equipment_page_change")
    );
    public static final StreamCodec<ByteBuf, PacketPhantomEquipmentPageChange> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> write(buf, packet),
            PacketPhantomEquipmentPageChange::read
    );

    public static void handle(PacketPhantomEquipmentPageChange packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof PhantomEquipmentMenu menu)
                    || menu.containerId != packet.containerId) return;

            PhantomEquipmentKind kind = validKind(packet.kindId());
            if (kind == null) return;

            // The limiter result never blocks an in-range change. It only decides whether the
            // change is broadcast now, and whether an invalid request gets a resync at all.
            boolean broadcastImmediately = PhantomEquipmentPacketRateLimiter.allowPageChange(player);
            // Valid pages run from 0 to pageCount - 1. For example, with a count of 3, page 2 is
            // applied while 3 or -1 is not.
            if (packet.page >= 0 && packet.page < menu.pageCount(kind)) {
                menu.setPage(kind, packet.page, broadcastImmediately);
            } else if (broadcastImmediately) {
                // Out-of-range page: resync the client with the server's page
                menu.sendAuthoritativePage(player, kind);
            }
        });
    }

    private static void write(ByteBuf rawBuffer, PacketPhantomEquipmentPageChange packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(rawBuffer);
        buffer.writeVarInt(packet.containerId);
        buffer.writeVarInt(packet.kindId);
        buffer.writeVarInt(packet.page);
    }

    private static PacketPhantomEquipmentPageChange read(ByteBuf rawBuffer) {
        // Each VarInt takes 1 to 5 bytes, so three of them need 3 to 15 bytes.
        if (rawBuffer.readableBytes() < 3 || rawBuffer.readableBytes() > 15) {
            throw new IllegalArgumentException("Invalid Phantom Equipment page payload size: " + rawBuffer.readableBytes());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(rawBuffer);
        // The record has no constructor checks, so negative ids and pages decode without error.
        // The handler's container, kind and page tests are what reject them.
        PacketPhantomEquipmentPageChange packet = new PacketPhantomEquipmentPageChange(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
        if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected trailing Phantom Equipment page data");
        return packet;
    }

    /**
     * This is a linear search over all kinds. It returns null for an unknown id, and the handler
     * then drops the packet.
     */
    private static PhantomEquipmentKind validKind(int id) {
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (kind.id() == id) return kind;
        }
        return null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
