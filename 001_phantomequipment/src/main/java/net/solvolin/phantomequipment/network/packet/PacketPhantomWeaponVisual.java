/*
 * Carries a server-to-client description of a phantom weapon volley between an attacker and a
 * target, where each weapon has one rendered item, a scale and a delay. The compact constructor
 * normalizes every field, so a packet built on the server already meets the limits that read later
 * enforces. write stores each distinct item stack once in a palette built by PaletteLookup, then
 * sends one palette reference per entry. fitsPayloadBudget runs write into a scratch buffer so the
 * server can check the size before sending. handle passes decoded packets to the client bridge
 * through the payload context's work queue.
 */
package net.solvolin.phantomequipment.network.packet;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToIntFunction;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.PhantomEquipmentClientPacketBridge;
import net.solvolin.phantomequipment.network.PhantomEquipmentNetworkLimits;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The four lists are parallel: entry i of each describes one weapon, and the constructor cuts them
 * all to the shortest list and to the kind's cap.
 */
public record PacketPhantomWeaponVisual(
        int attackerId,
        int targetId,
        int kindId,
        long sequenceId,
        long startGameTime,
        Vec3 attackerPosition,
        Vec3 targetPosition,
        int totalWeaponCount,
        int swordLaunchesPerTick,
        PhantomEquipmentRules.SwordTrailMode swordTrailMode,
        List<ItemStack> visualItems,
        List<Integer> renderScalePercents,
        List<Integer> dueDelayTicks,
        List<Boolean> renderEnabled) implements CustomPacketPayload {

    /**
     * Scales are whole percentages; clampRenderScalePercent keeps built packets within 25..200,
     * while read rejects anything outside that range instead of clamping it.
     */
    public static final int DEFAULT_RENDER_SCALE_PERCENT = 100;
    public static final int MIN_RENDER_SCALE_PERCENT = 25;
    public static final int MAX_RENDER_SCALE_PERCENT = 200;
    /**
     * Per-kind caps on visual entries, returned by maxVisualItems and used both to truncate lists
     * in the constructor and to bound the palette and entry counts in read.
     */
    public static final int MAX_BOW_VISUAL_ITEMS = 12;
    public static final int MAX_SWORD_VISUAL_ITEMS = 240;
    public static final double SWORD_OUTBOUND_TICKS = 7.142857142857143;
    /**
     * The only two sword launch rates the constructor produces and read accepts; bow packets
     * always carry 0.
     */
    public static final int SWORD_SINGLE_LAUNCHES_PER_TICK = 4;
    public static final int SWORD_MULTI_LAUNCHES_PER_TICK = 1;

    public static final Type<PacketPhantomWeaponVisual> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "phantom_weapon_visual"));
    /**
     * Pairs the private write and read so both directions share one wire layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PacketPhantomWeaponVisual> STREAM_CODEC =
            StreamCodec.of(PacketPhantomWeaponVisual::write, PacketPhantomWeaponVisual::read);

    /**
     * Runs for every instance, including the one read builds, so decoded and locally built packets
     * end up in the same normalized form with immutable lists.
     */
    public PacketPhantomWeaponVisual {
        startGameTime = Math.max(0L, startGameTime);
        swordTrailMode = PhantomEquipmentRules.SwordTrailMode.normalizeSwordMode(swordTrailMode);
        // Only null lists fail here; a null item or null flag inside a list just disables that
        // entry.
        Objects.requireNonNull(visualItems, "visualItems");
        Objects.requireNonNull(renderScalePercents, "renderScalePercents");
        Objects.requireNonNull(dueDelayTicks, "dueDelayTicks");
        Objects.requireNonNull(renderEnabled, "renderEnabled");

        // Example: a bow packet with 20 items, 20 scales, 15 delays and 20 flags keeps min(12, 15)
        // = 12 entries.
        int count = Math.min(maxVisualItems(kindId), Math.min(
                Math.min(visualItems.size(), renderScalePercents.size()),
                Math.min(dueDelayTicks.size(), renderEnabled.size())));
        List<ItemStack> normalizedItems = new ArrayList<>(count);
        List<Boolean> normalizedRenderEnabled = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ItemStack normalized = normalizeVisualStack(visualItems.get(index));
            // An entry renders only when its flag is true and its stack is non-empty; disabled
            // entries store EMPTY, so the item and flag lists always agree.
            boolean enabled = Boolean.TRUE.equals(renderEnabled.get(index)) && !normalized.isEmpty();
            normalizedItems.add(enabled ? normalized : ItemStack.EMPTY);
            normalizedRenderEnabled.add(enabled);
        }
        visualItems = List.copyOf(normalizedItems);

        List<Integer> normalizedScales = new ArrayList<>(count);
        List<Integer> normalizedDelays = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            normalizedScales.add(clampRenderScalePercent(renderScalePercents.get(index)));
            // Delays are clamped into 0..4096, the range read accepts; callers must still pass
            // them in nondecreasing order, because read rejects any decrease.
            normalizedDelays.add(Math.max(0, Math.min(4096, dueDelayTicks.get(index))));
        }
        renderScalePercents = List.copyOf(normalizedScales);
        dueDelayTicks = List.copyOf(normalizedDelays);
        renderEnabled = List.copyOf(normalizedRenderEnabled);
        // Capped at 960 and never below the number of entries sent: with 12 entries, a request of
        // 5 becomes 12 and a request of 2000 becomes 960.
        totalWeaponCount = Math.max(visualItems.size(), Math.min(960, totalWeaponCount));
        // A sword packet that asks for 3 launches per tick gets 4, because only an exact 1 is
        // kept; a bow packet always gets 0.
        swordLaunchesPerTick = kindId == PhantomEquipmentKind.SWORD.id()
                ? (swordLaunchesPerTick == SWORD_MULTI_LAUNCHES_PER_TICK
                ? SWORD_MULTI_LAUNCHES_PER_TICK : SWORD_SINGLE_LAUNCHES_PER_TICK)
                : 0;
    }

    /**
     * Any kind other than sword or bow gets 0, so the constructor drops all of its entries.
     */
    public static int maxVisualItems(int kindId) {
        if (kindId == PhantomEquipmentKind.SWORD.id()) return MAX_SWORD_VISUAL_ITEMS;
        if (kindId == PhantomEquipmentKind.BOW.id()) return MAX_BOW_VISUAL_ITEMS;
        return 0;
    }

    /**
     * Example: 150 stays 150, 10 becomes 25 and 300 becomes 200.
     */
    public static int clampRenderScalePercent(int percent) {
        return Math.max(MIN_RENDER_SCALE_PERCENT, Math.min(MAX_RENDER_SCALE_PERCENT, percent));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Defers the client-side work through enqueueWork instead of running it on the network thread.
     */
    public static void handle(PacketPhantomWeaponVisual packet, IPayloadContext context) {
        context.enqueueWork(() -> PhantomEquipmentClientPacketBridge.handleWeaponVisual(packet));
    }

    /**
     * Serializes into a throwaway buffer whose maximum capacity is the payload limit, so writing
     * past it fails; any such failure or encoding error returns false, and the buffer is released
     * on every path.
     */
    public static boolean fitsPayloadBudget(ServerPlayer player,
                                            PacketPhantomWeaponVisual packet) {
        RegistryFriendlyByteBuf buffer =
                new RegistryFriendlyByteBuf(
                        Unpooled.buffer(256, PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES),
                        player.registryAccess(), ConnectionType.NEOFORGE);
        try {
            write(buffer, packet);
            // write throws when the packet is over the limit, so reaching this comparison already
            // means the size fits.
            return buffer.readableBytes() <= PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        } finally {
            buffer.release();
        }
    }

    private static void write(RegistryFriendlyByteBuf buffer, PacketPhantomWeaponVisual packet) {
        // The budget check counts only the bytes this call writes, measured from the writer index
        // it starts at.
        int start = buffer.writerIndex();
        buffer.writeVarInt(packet.attackerId);
        buffer.writeVarInt(packet.targetId);
        buffer.writeVarInt(packet.kindId);
        buffer.writeVarLong(packet.sequenceId);
        buffer.writeVarLong(packet.startGameTime);
        writeVec3(buffer, packet.attackerPosition);
        writeVec3(buffer, packet.targetPosition);
        buffer.writeVarInt(packet.totalWeaponCount);
        buffer.writeVarInt(packet.swordLaunchesPerTick);
        // The trail mode is sent as its enum ordinal, and read indexes values() with it, so both
        // sides need the same enum order.
        buffer.writeVarInt(packet.swordTrailMode.ordinal());

        // Equal stacks (same item and components) share one palette slot; for example, the entries
        // A, A, B, disabled, A give references 0, 0, 1, -1, 0 and a palette of two stacks.
        PaletteLookup paletteLookup = new PaletteLookup(ItemStack::hashItemAndComponents);
        int[] paletteReferences = new int[packet.visualItems.size()];
        for (int index = 0; index < packet.visualItems.size(); index++) {
            if (!packet.renderEnabled.get(index)) {
                paletteReferences[index] = -1;
                continue;
            }
            ItemStack stack = packet.visualItems.get(index);
            paletteReferences[index] = paletteLookup.index(stack);
        }
        List<ItemStack> palette = paletteLookup.palette();
        buffer.writeVarInt(palette.size());
        for (ItemStack stack : palette) ItemStack.STREAM_CODEC.encode(buffer, stack);
        buffer.writeVarInt(packet.visualItems.size());
        for (int index = 0; index < packet.visualItems.size(); index++) {
            // References are shifted up by one so that a disabled entry is sent as 0 and no VarInt
            // carries -1; read reverses the shift, and this value is the only place the enabled
            // flag appears on the wire.
            buffer.writeVarInt(paletteReferences[index] + 1);
            buffer.writeVarInt(packet.renderScalePercents.get(index));
            buffer.writeVarInt(packet.dueDelayTicks.get(index));
        }
        int bytes = buffer.writerIndex() - start;
        if (bytes > PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES) {
            throw new IllegalArgumentException(
                    "Phantom weapon visual payload exceeds safe budget: " + bytes);
        }
    }

    private static PacketPhantomWeaponVisual read(RegistryFriendlyByteBuf buffer) {
        // Rejects empty or oversized payloads before parsing anything.
        if (buffer.readableBytes() < 1
                || buffer.readableBytes() > PhantomEquipmentNetworkLimits.MAX_CLIENTBOUND_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid phantom weapon visual payload size");
        }
        int attackerId = buffer.readVarInt();
        int targetId = buffer.readVarInt();
        int kindId = buffer.readVarInt();
        if (kindId != PhantomEquipmentKind.SWORD.id() && kindId != PhantomEquipmentKind.BOW.id()) {
            throw new IllegalArgumentException("Invalid phantom weapon visual kind: " + kindId);
        }
        long sequenceId = buffer.readVarLong();
        long startGameTime = buffer.readVarLong();
        Vec3 attackerPosition = readVec3(buffer);
        Vec3 targetPosition = readVec3(buffer);
        // Clamped rather than rejected; the constructor then raises it to at least the number of
        // entries.
        int totalWeaponCount = Math.max(0, Math.min(960, buffer.readVarInt()));
        int swordLaunchesPerTick = buffer.readVarInt();
        if (kindId == PhantomEquipmentKind.SWORD.id()
                && swordLaunchesPerTick != SWORD_SINGLE_LAUNCHES_PER_TICK
                && swordLaunchesPerTick != SWORD_MULTI_LAUNCHES_PER_TICK) {
            throw new IllegalArgumentException(
                    "Invalid phantom sword launch rate: " + swordLaunchesPerTick);
        }
        if (kindId == PhantomEquipmentKind.BOW.id() && swordLaunchesPerTick != 0) {
            throw new IllegalArgumentException(
                    "Phantom bow visual cannot declare sword launches: " + swordLaunchesPerTick);
        }
        int swordTrailModeId = buffer.readVarInt();
        PhantomEquipmentRules.SwordTrailMode[] swordTrailModes = PhantomEquipmentRules.SwordTrailMode.values();
        if (swordTrailModeId < 0 || swordTrailModeId >= swordTrailModes.length) {
            throw new IllegalArgumentException(
                    "Invalid phantom sword trail mode: " + swordTrailModeId);
        }
        PhantomEquipmentRules.SwordTrailMode swordTrailMode = swordTrailModes[swordTrailModeId];

        // Both counts are checked against the kind's cap before any list is sized with them, so an
        // oversized count fails before anything is allocated.
        int maximum = maxVisualItems(kindId);
        int paletteCount = buffer.readVarInt();
        if (paletteCount < 0 || paletteCount > maximum) {
            throw new IllegalArgumentException(
                    "Invalid phantom weapon visual palette size: " + paletteCount);
        }
        List<ItemStack> palette = new ArrayList<>(paletteCount);
        for (int index = 0; index < paletteCount; index++) {
            // Decoded stacks are reduced to count 1 and must be non-empty, matching what write
            // places in the palette.
            ItemStack stack = normalizeVisualStack(ItemStack.STREAM_CODEC.decode(buffer));
            if (stack.isEmpty()) {
                throw new IllegalArgumentException(
                        "Phantom weapon visual palette contains an empty stack");
            }
            palette.add(stack);
        }
        int encodedCount = buffer.readVarInt();
        if (encodedCount < 0) {
            throw new IllegalArgumentException(
                    "Invalid phantom weapon visual item count: " + encodedCount);
        }
        if (encodedCount > maximum) {
            throw new IllegalArgumentException(
                    "Phantom weapon visual item count exceeds " + maximum);
        }
        // A palette produced by write never holds more stacks than there are entries, because each
        // stack enters it through an entry.
        if (paletteCount > encodedCount) {
            throw new IllegalArgumentException(
                    "Phantom weapon visual palette is larger than its entry list");
        }
        List<ItemStack> items = new ArrayList<>(encodedCount);
        List<Integer> renderScalePercents = new ArrayList<>(encodedCount);
        List<Integer> delays = new ArrayList<>(encodedCount);
        List<Boolean> renderEnabled = new ArrayList<>(encodedCount);
        int previousDelay = -1;
        for (int index = 0; index < encodedCount; index++) {
            int encodedPaletteReference = buffer.readVarInt();
            // 0 means a disabled entry, and 1..paletteCount selects palette index value - 1; with
            // two stacks, 2 selects index 1.
            if (encodedPaletteReference < 0 || encodedPaletteReference > paletteCount) {
                throw new IllegalArgumentException(
                        "Invalid phantom weapon visual palette reference: "
                                + encodedPaletteReference);
            }
            int renderScalePercent = buffer.readVarInt();
            if (renderScalePercent < MIN_RENDER_SCALE_PERCENT
                    || renderScalePercent > MAX_RENDER_SCALE_PERCENT) {
                throw new IllegalArgumentException(
                        "Invalid phantom weapon render scale percent: "
                                + renderScalePercent);
            }
            int delay = buffer.readVarInt();
            if (delay < 0 || delay > 4096) {
                throw new IllegalArgumentException("Invalid phantom weapon visual delay: " + delay);
            }
            // For example, delays 0, 0, 3, 7 are accepted, but 0, 5, 2 fails at the 2.
            if (delay < previousDelay) {
                throw new IllegalArgumentException(
                        "Phantom weapon visual delays must be nondecreasing");
            }
            previousDelay = delay;
            boolean enabled = encodedPaletteReference > 0;
            ItemStack item = enabled
                    ? palette.get(encodedPaletteReference - 1).copy() : ItemStack.EMPTY;
            items.add(item);
            renderScalePercents.add(renderScalePercent);
            delays.add(delay);
            renderEnabled.add(enabled);
        }
        // Every byte must be consumed; any leftover data fails the decode.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException(
                    "Unexpected trailing phantom weapon visual data");
        }
        // The constructor runs again here, rebuilding the lists as immutable copies.
        return new PacketPhantomWeaponVisual(attackerId, targetId, kindId, sequenceId,
                startGameTime, attackerPosition, targetPosition, totalWeaponCount,
                swordLaunchesPerTick, swordTrailMode, items, renderScalePercents, delays,
                renderEnabled);
    }

    private static void writeVec3(RegistryFriendlyByteBuf buffer, Vec3 value) {
        // Each position is sent as three raw doubles, 24 bytes in all.
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vec3 readVec3(RegistryFriendlyByteBuf buffer) {
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // NaN and infinite coordinates are rejected on decode.
        if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
            throw new IllegalArgumentException(
                    "Phantom weapon visual position must contain finite values");
        }
        return value;
    }

    private static ItemStack normalizeVisualStack(ItemStack stack) {
        // Null and empty both become EMPTY; any other stack becomes a copy with count 1, so every
        // stack sent carries count 1.
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    /**
     * Hash buckets narrow the candidates for each stack. The final exact comparison
     * keeps hash collisions safe: a palette reference never selects a different stack.
     */
    private static final class PaletteLookup {
        /**
         * Injected so that paletteReferencesForTests can supply its own hash; write passes
         * ItemStack::hashItemAndComponents.
         */
        private final ToIntFunction<ItemStack> hasher;
        private final List<ItemStack> palette = new ArrayList<>();
        /**
         * Maps a hash to the palette indices that share it; a bucket holds more than one index
         * only when different stacks collide.
         */
        private final Map<Integer, List<Integer>> hashBuckets = new HashMap<>();

        private PaletteLookup(ToIntFunction<ItemStack> hasher) {
            this.hasher = Objects.requireNonNull(hasher, "hasher");
        }

        /**
         * Returns the index of an equal stack already in the palette, or appends the stack and
         * returns its new index, so indices are given out from 0 in first-seen order.
         */
        private int index(ItemStack stack) {
            int hash = hasher.applyAsInt(stack);
            List<Integer> candidates = hashBuckets.get(hash);
            if (candidates != null) {
                for (int candidate : candidates) {
                    if (ItemStack.isSameItemSameComponents(palette.get(candidate), stack)) {
                        return candidate;
                    }
                }
            }
            int index = palette.size();
            palette.add(stack);
            hashBuckets.computeIfAbsent(hash, ignored -> new ArrayList<>()).add(index);
            return index;
        }

        /**
         * Returns the internal list itself; write reads it only after every entry has been
         * indexed.
         */
        private List<ItemStack> palette() {
            return palette;
        }
    }

    /** Test-only access to the palette assignment used by the wire codec. */
    static List<Integer> paletteReferencesForTests(List<ItemStack> stacks,
                                                         ToIntFunction<ItemStack> hasher) {
        // Reduces each stack as the constructor would, but, unlike write, also gives empty stacks
        // a palette index.
        PaletteLookup lookup = new PaletteLookup(hasher);
        List<Integer> references = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) references.add(lookup.index(normalizeVisualStack(stack)));
        return List.copyOf(references);
    }
}
