/*
 * Carries one chunk of a serialized item stack that is split across several payloads, with a
 * transfer id, target slot, fragment index and count, and total byte size. valid holds the shared
 * rules: the slot is within the total slot count, there are 1 to 8 fragments, the index is below
 * the count, and the total size and chunk length are positive and within the network limits. write
 * runs valid before emitting anything. read decodes the fields, builds the record, runs valid
 * again and rejects trailing bytes, so both directions agree. handle queues the client bridge call
 * on the game thread.
 */
package net.solvolin.phantomequipment.network.packet;

import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.network.PhantomEquipmentClientPacketBridge;
import net.solvolin.phantomequipment.network.PhantomEquipmentNetworkLimits;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketSyncPhantomEquipmentStackFragment(
        long transferId,
        int slot,
        int fragmentIndex,
        int fragmentCount,
        int totalBytes,
        byte[] data) implements CustomPacketPayload {
    public static final Type<PacketSyncPhantomEquipmentStackFragment> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "sync_phantom_equipment_stack_fragment"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PacketSyncPhantomEquipmentStackFragment> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> write(buffer, packet),
            PacketSyncPhantomEquipmentStackFragment::read);

    public PacketSyncPhantomEquipmentStackFragment {
        // Clones the array so the record does not share storage with the caller. A null array
        // becomes empty, which valid then rejects.
        data = data == null ? new byte[0] : data.clone();
    }

    public static void handle(PacketSyncPhantomEquipmentStackFragment packet, IPayloadContext context) {
        context.enqueueWork(() -> PhantomEquipmentClientPacketBridge.handleStackFragment(context.player(), packet));
    }

    /**
     * For example, fragmentCount 3 allows indices 0, 1 and 2, while index 3 or a count of 9 fails.
     * The chunk length is bounded on its own and is not compared with totalBytes.
     */
    private static boolean valid(PacketSyncPhantomEquipmentStackFragment packet) {
        return packet.slot >= 0 && packet.slot < PhantomEquipmentConstants.TOTAL_SLOT_COUNT
                && packet.fragmentCount > 0 && packet.fragmentCount <= 8
                && packet.fragmentIndex >= 0 && packet.fragmentIndex < packet.fragmentCount
                && packet.totalBytes > 0
                && packet.totalBytes <= PhantomEquipmentNetworkLimits.MAX_FRAGMENTED_STACK_BYTES
                && packet.data.length > 0
                && packet.data.length <= PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES;
    }

    private static void write(RegistryFriendlyByteBuf buffer, PacketSyncPhantomEquipmentStackFragment packet) {
        // Validating first means an invalid fragment throws before any byte reaches the buffer.
        if (!valid(packet)) {
            throw new IllegalArgumentException("Invalid Phantom Equipment stack fragment");
        }
        buffer.writeVarLong(packet.transferId);
        buffer.writeVarInt(packet.slot);
        buffer.writeVarInt(packet.fragmentIndex);
        buffer.writeVarInt(packet.fragmentCount);
        buffer.writeVarInt(packet.totalBytes);
        // The length prefix lets read size the array exactly and then detect trailing data.
        buffer.writeVarInt(packet.data.length);
        buffer.writeBytes(packet.data);
    }

    private static PacketSyncPhantomEquipmentStackFragment read(RegistryFriendlyByteBuf buffer) {
        // Bounds the whole buffer before any field is decoded.
        if (buffer.readableBytes() < 1
                || buffer.readableBytes() > PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid Phantom Equipment stack fragment size");
        }
        long transferId = buffer.readVarLong();
        int slot = buffer.readVarInt();
        int fragmentIndex = buffer.readVarInt();
        int fragmentCount = buffer.readVarInt();
        int totalBytes = buffer.readVarInt();
        int length = buffer.readVarInt();
        // Checks the length against the remaining readable bytes before allocating, so a bogus
        // prefix fails here and never creates an oversized array or an underflowing readBytes.
        if (length < 1 || length > PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES
                || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid Phantom Equipment stack fragment length: " + length);
        }
        byte[] data = new byte[length];
        buffer.readBytes(data);
        // The constructor clones the data once more. Validation runs on the finished record, so
        // read and write share one rule set.
        PacketSyncPhantomEquipmentStackFragment packet = new PacketSyncPhantomEquipmentStackFragment(
                transferId, slot, fragmentIndex, fragmentCount, totalBytes, data);
        if (!valid(packet)) {
            throw new IllegalArgumentException("Invalid Phantom Equipment stack fragment metadata");
        }
        // This runs after metadata validation, so a well-formed fragment followed by extra bytes
        // is still rejected.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Unexpected trailing Phantom Equipment stack-fragment data");
        }
        return packet;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
