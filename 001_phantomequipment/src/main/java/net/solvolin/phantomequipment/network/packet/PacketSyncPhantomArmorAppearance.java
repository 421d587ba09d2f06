/*
 * Describes which armor-slot item stacks a player should appear to wear, as a clientbound payload
 * with a revision counter, a replace flag and a worn-armor render mask. Every construction path
 * goes through the compact constructor, which clamps the revision, masks the render bits, copies
 * the list and caps its size. read also ends in that constructor, so decoded packets obey the same
 * rules. write and read must stay mirror images: UUID, var-long revision, boolean, one mask byte,
 * var-int count, then slot and stack pairs. handle queues the client bridge call through the
 * payload context.
 */
package net.solvolin.phantomequipment.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.PhantomEquipmentClientPacketBridge;
import net.solvolin.phantomequipment.network.PhantomEquipmentNetworkLimits;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketSyncPhantomArmorAppearance(
        UUID playerId,
        long revision,
        boolean replace,
        int wornArmorRenderMask,
        List<AppearanceStack> stacks)
        implements CustomPacketPayload {
    public static final Type<PacketSyncPhantomArmorAppearance> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("phantom_equipment", "sync_phantom_armor_appearance"));
    /**
     * Delegates to write and read below, so the size and count checks run when encoding and when
     * decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PacketSyncPhantomArmorAppearance> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> write(buffer, packet),
            PacketSyncPhantomArmorAppearance::read);

    public PacketSyncPhantomArmorAppearance {
        // Negative revisions are stored as 0; for example, -5 becomes 0.
        revision = Math.max(0L, revision);
        // Clears every bit outside the configured full mask, so a decoded byte cannot carry
        // unknown render flags.
        wornArmorRenderMask &= PhantomEquipmentVisualSettings.allWornArmorRenderMask();
        // A null list becomes empty. List.copyOf makes an immutable snapshot and throws on null
        // elements.
        stacks = stacks == null ? List.of() : List.copyOf(stacks);
        // read already rejects counts above this same limit and only drops entries, so a decoded
        // packet never reaches this throw.
        if (stacks.size() > PhantomEquipmentNetworkLimits.MAX_PUBLIC_APPEARANCE_ENTRIES) {
            throw new IllegalArgumentException("Too many Phantom Armor appearance entries: " + stacks.size());
        }
    }

    /**
     * Passes the full mask, leaving every worn-armor render bit set.
     */
    public PacketSyncPhantomArmorAppearance(UUID playerId, long revision, boolean replace, List<AppearanceStack> stacks) {
        this(playerId, revision, replace, PhantomEquipmentVisualSettings.allWornArmorRenderMask(), stacks);
    }

    /**
     * Builds a full replacement at revision 0 with all mask bits set.
     */
    public PacketSyncPhantomArmorAppearance(UUID playerId, List<AppearanceStack> stacks) {
        this(playerId, 0L, true, stacks);
    }

    /**
     * Skips null entries and empty stacks, so the result lists only occupied slots. Each kept
     * stack is copied before it is wrapped, and AppearanceStack copies it again.
     */
    public static PacketSyncPhantomArmorAppearance from(UUID playerId, List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries) {
        List<AppearanceStack> stacks = new ArrayList<>(entries.size());
        for (PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry entry : entries) {
            if (entry != null && !entry.stack().isEmpty()) {
                stacks.add(new AppearanceStack(entry.absoluteSlot(), entry.stack().copy()));
            }
        }
        return new PacketSyncPhantomArmorAppearance(playerId, 0L, true, stacks);
    }

    public static void handle(PacketSyncPhantomArmorAppearance packet, IPayloadContext context) {
        // enqueueWork runs the bridge call on the game thread instead of the network thread, and
        // context.player() is read inside that task.
        context.enqueueWork(() -> PhantomEquipmentClientPacketBridge.handleArmorAppearance(context.player(), packet));
    }

    private static void write(RegistryFriendlyByteBuf buffer, PacketSyncPhantomArmorAppearance packet) {
        // Marks where this payload starts, so the size check below counts only the bytes this
        // method wrote.
        int start = buffer.writerIndex();
        buffer.writeUUID(packet.playerId);
        buffer.writeVarLong(packet.revision);
        buffer.writeBoolean(packet.replace);
        // writeByte keeps only the low 8 bits of the mask, and read restores them with
        // readUnsignedByte.
        buffer.writeByte(packet.wornArmorRenderMask);
        buffer.writeVarInt(packet.stacks.size());
        for (AppearanceStack appearance : packet.stacks) {
            buffer.writeVarInt(appearance.absoluteSlot);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, appearance.stack);
        }
        int bytes = buffer.writerIndex() - start;
        // This check runs after encoding, so an oversized packet throws with the buffer already
        // partly written.
        if (bytes > PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Phantom Armor appearance payload exceeds safe budget: " + bytes);
        }
    }

    private static PacketSyncPhantomArmorAppearance read(RegistryFriendlyByteBuf buffer) {
        // Rejects empty or oversized input before any field is decoded.
        if (buffer.readableBytes() < 1
                || buffer.readableBytes() > PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid Phantom Armor appearance payload size");
        }
        UUID playerId = buffer.readUUID();
        long revision = buffer.readVarLong();
        boolean replace = buffer.readBoolean();
        int wornArmorRenderMask = buffer.readUnsignedByte();
        int count = buffer.readVarInt();
        // Bounds the count before sizing the ArrayList, so a huge var-int cannot drive the
        // allocation.
        if (count < 0 || count > PhantomEquipmentNetworkLimits.MAX_PUBLIC_APPEARANCE_ENTRIES) {
            throw new IllegalArgumentException("Invalid Phantom Armor appearance count: " + count);
        }
        List<AppearanceStack> stacks = new ArrayList<>(count);
        for (int index = 0; index < count; ++index) {
            int absoluteSlot = buffer.readVarInt();
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            // Entries with out-of-range slots are consumed but dropped.
            if (absoluteSlot >= 0 && absoluteSlot < PhantomEquipmentConstants.ARMOR_SLOT_COUNT) {
                stacks.add(new AppearanceStack(absoluteSlot, stack));
            }
        }
        // Leftover bytes mean the layout disagrees with write, so the packet is rejected rather
        // than partly trusted.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Unexpected trailing Phantom Armor appearance data");
        }
        // Going through the compact constructor re-applies the revision clamp and the mask.
        return new PacketSyncPhantomArmorAppearance(playerId, revision, replace, wornArmorRenderMask, stacks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Pairs an absolute slot index with a stack. The constructor stores a copy, with null turned
     * into ItemStack.EMPTY, so later edits to the caller's stack do not reach the packet.
     */
    public record AppearanceStack(int absoluteSlot, ItemStack stack) {
        public AppearanceStack {
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
        }
    }
}
