/*
 * Carries a cancellation for a Phantom sword visual, identified by an attacker entity id and a
 * sequence id. The record checks both fields on every construction. The stream codec writes them
 * as a VarInt and a VarLong. read checks the byte count, decodes, and rejects leftover bytes, then
 * relies on the constructor for the sign check. handle defers the work to the main thread and
 * passes the packet to the client bridge.
 */
package net.solvolin.phantomequipment.network.packet;

import io.netty.buffer.ByteBuf;

import net.solvolin.phantomequipment.network.PhantomEquipmentClientPacketBridge;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketCancelPhantomSwordVisual(int attackerEntityId, long throughSequenceId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketCancelPhantomSwordVisual> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "cancel_phantom_sword_visual")
    );
    public static final StreamCodec<ByteBuf, PacketCancelPhantomSwordVisual> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> write(buf, packet),
            PacketCancelPhantomSwordVisual::read
    );

    /**
     * This runs both for packets built in code and for decoded ones. A VarInt or VarLong can
     * decode to a negative number, so this check is where such a payload is rejected.
     */
    public PacketCancelPhantomSwordVisual {
        if (attackerEntityId < 0 || throughSequenceId < 0L) throw new IllegalArgumentException(
                "Invalid Phantom sword visual cancellation"
        );
    }

    public static void handle(PacketCancelPhantomSwordVisual packet, IPayloadContext context) {
        context.enqueueWork(() -> PhantomEquipmentClientPacketBridge.handleSwordVisualCancellation(packet));
    }

    private static void write(ByteBuf rawBuffer, PacketCancelPhantomSwordVisual packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(rawBuffer);
        buffer.writeVarInt(packet.attackerEntityId());
        buffer.writeVarLong(packet.throughSequenceId());
    }

    private static PacketCancelPhantomSwordVisual read(ByteBuf rawBuffer) {
        // A VarInt takes 1 to 5 bytes and a VarLong 1 to 10, so a well-formed body is 2 to 15
        // bytes. Anything outside that range fails before parsing starts.
        if (rawBuffer.readableBytes() < 2 || rawBuffer.readableBytes() > 15) throw new IllegalArgumentException(
                "Invalid Phantom sword visual cancellation size: " + rawBuffer.readableBytes()
        );
        FriendlyByteBuf buffer = new FriendlyByteBuf(rawBuffer);
        int attackerEntityId = buffer.readVarInt();
        long throughSequenceId = buffer.readVarLong();
        // Bytes left after both fields mean a malformed payload, even when the total length passed
        // the size check.
        if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected trailing Phantom sword visual cancellation data");
        return new PacketCancelPhantomSwordVisual(attackerEntityId, throughSequenceId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
