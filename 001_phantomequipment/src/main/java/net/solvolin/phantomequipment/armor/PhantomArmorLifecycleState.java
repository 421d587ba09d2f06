/*
 * Tracks armor snapshots keyed by absolute storage slot in three collections: an active map, an
 * announced map with the enhancement mode it was announced under, and a queue of pending
 * snapshots. Every entry that arrives through queuePending, replaceActive, replaceAnnounced or
 * load is filtered to slots in the ARMOR range with non-empty stacks, and is copied with its count
 * forced to 1. Each collection is capped at 480 entries. Only the active map and the pending queue
 * are written by save and read by load, so a loaded state starts with nothing announced and a null
 * mode. Consumers empty the queue through drainPending.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class PhantomArmorLifecycleState {
    private static final String ACTIVE_KEY = "active";
    private static final String PENDING_KEY = "pending";
    private static final String SLOT_KEY = "slot";
    private static final String STACK_KEY = "stack";

    /**
     * active() returns this live map rather than a copy, and replaceActive swaps in a new
     * instance, so a reference taken earlier goes stale after a replacement.
     */
    private Map<Integer, ItemStack> active = new HashMap<>();
    private Map<Integer, ItemStack> announced = new HashMap<>();
    /**
     * Stays null while nothing is announced; replaceAnnounced resets it to null whenever the
     * sanitized announced map comes out empty.
     */
    private Boolean announcedFullEnhancements;
    private final List<Snapshot> pending = new ArrayList<>();

    Map<Integer, ItemStack> active() { return active; }

    Map<Integer, ItemStack> announced() { return announced; }

    /**
     * With nothing announced, any mode matches. Otherwise the requested mode must equal the stored
     * flag. For example, if the stored flag is true and the call passes false, the result is
     * false.
     */
    boolean announcedModeMatches(boolean fullEnhancements) {
        return announced.isEmpty() || Boolean.valueOf(fullEnhancements).equals(announcedFullEnhancements);
    }

    /**
     * The fallback applies only while no mode is stored, that is, while the announced map is
     * empty.
     */
    boolean announcedFullEnhancements(boolean fallback) {
        return announcedFullEnhancements == null ? fallback : announcedFullEnhancements;
    }

    /**
     * The queue is copied before it is cleared so the returned list outlives the clear.
     * List.copyOf accepts this list because only non-null Snapshot objects are ever added.
     */
    List<Snapshot> drainPending() {
        List<Snapshot> drained = List.copyOf(pending);
        pending.clear();
        return drained;
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Ignores announcedFullEnhancements because that flag is null whenever announced is empty.
     */
    boolean isIdle() {
        return active.isEmpty() && announced.isEmpty() && pending.isEmpty();
    }

    /**
     * Bad slots, null or empty stacks, and a full queue of 480 are dropped silently. Unlike the
     * maps, several snapshots for the same slot may be queued.
     */
    void queuePending(int absoluteSlot, ItemStack stack) {
        if (!isValidArmorSlot(absoluteSlot) || stack == null || stack.isEmpty()
                || pending.size() >= 480) {
            return;
        }
        // Queuing a single-count copy means later changes to the caller's stack do not reach the
        // queue.
        pending.add(new Snapshot(absoluteSlot, normalizedSingleStack(stack)));
    }

    void replaceActive(Map<Integer, ItemStack> replacement) {
        active = sanitizedSnapshotMap(replacement);
    }

    void replaceAnnounced(Map<Integer, ItemStack> replacement, boolean fullEnhancements) {
        announced = sanitizedSnapshotMap(replacement);
        // For example, a replacement whose only entry has an empty stack sanitizes to an empty
        // map, so the mode is cleared to null and not set to the passed flag.
        announcedFullEnhancements = announced.isEmpty() ? null : fullEnhancements;
    }

    /**
     * Already-sanitized entries are checked again before writing, and each list stops at 480
     * entries. The active list follows HashMap iteration order, so its order is unspecified.
     */
    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        ListTag activeTag = new ListTag();
        for (Map.Entry<Integer, ItemStack> entry : active.entrySet()) {
            if (activeTag.size() >= 480) break;
            if (entry.getKey() == null || !isValidArmorSlot(entry.getKey())
                    || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            activeTag.add(saveSnapshot(provider, entry.getKey(), entry.getValue()));
        }
        tag.put(ACTIVE_KEY, activeTag);

        ListTag pendingTag = new ListTag();
        for (Snapshot snapshot : pending) {
            if (pendingTag.size() >= 480) break;
            if (snapshot == null || !isValidArmorSlot(snapshot.absoluteSlot())
                    || snapshot.stack() == null || snapshot.stack().isEmpty()) {
                continue;
            }
            pendingTag.add(saveSnapshot(provider, snapshot.absoluteSlot(), snapshot.stack()));
        }
        tag.put(PENDING_KEY, pendingTag);
        return tag;
    }

    /**
     * getList yields an empty list for a missing key, so a tag without either list loads as an
     * idle state. Entries past 480 are ignored.
     */
    public static PhantomArmorLifecycleState load(CompoundTag tag, HolderLookup.Provider provider) {
        PhantomArmorLifecycleState state = new PhantomArmorLifecycleState();
        ListTag activeTag = tag.getList(ACTIVE_KEY, Tag.TAG_COMPOUND);
        int activeEntries = Math.min(activeTag.size(), 480);
        for (int index = 0; index < activeEntries; index++) {
            Snapshot snapshot = loadSnapshot(activeTag.getCompound(index), provider);
            // putIfAbsent keeps the first entry when the tag lists the same slot twice, matching
            // the one-stack-per-slot shape of the map.
            if (snapshot != null) state.active.putIfAbsent(snapshot.absoluteSlot(), snapshot.stack());
        }
        ListTag pendingTag = tag.getList(PENDING_KEY, Tag.TAG_COMPOUND);
        int pendingEntries = Math.min(pendingTag.size(), 480);
        for (int index = 0; index < pendingEntries; index++) {
            Snapshot snapshot = loadSnapshot(pendingTag.getCompound(index), provider);
            if (snapshot != null) state.pending.add(snapshot);
        }
        return state;
    }

    private static CompoundTag saveSnapshot(HolderLookup.Provider provider, int absoluteSlot, ItemStack stack) {
        CompoundTag entry = new CompoundTag();
        entry.putInt(SLOT_KEY, absoluteSlot);
        entry.put(STACK_KEY, normalizedSingleStack(stack).save(provider, new CompoundTag()));
        return entry;
    }

    /**
     * Returns null for a slot outside the ARMOR range or for a stack that fails to parse or parses
     * empty, and callers skip those entries.
     */
    private static Snapshot loadSnapshot(CompoundTag entry, HolderLookup.Provider provider) {
        int absoluteSlot = entry.getInt(SLOT_KEY);
        if (!isValidArmorSlot(absoluteSlot)) return null;
        ItemStack stack = ItemStack.parse(provider, entry.getCompound(STACK_KEY)).orElse(ItemStack.EMPTY);
        return stack.isEmpty() ? null : new Snapshot(absoluteSlot, normalizedSingleStack(stack));
    }

    private static Map<Integer, ItemStack> sanitizedSnapshotMap(Map<Integer, ItemStack> replacement) {
        Map<Integer, ItemStack> result = new HashMap<>();
        if (replacement == null || replacement.isEmpty()) return result;
        for (Map.Entry<Integer, ItemStack> entry : replacement.entrySet()) {
            if (result.size() >= 480) break;
            Integer slot = entry.getKey();
            ItemStack stack = entry.getValue();
            if (slot == null || !isValidArmorSlot(slot) || stack == null || stack.isEmpty()) continue;
            result.put(slot, normalizedSingleStack(stack));
        }
        return result;
    }

    /**
     * Half-open range: start is included and endExclusive is not.
     */
    private static boolean isValidArmorSlot(int absoluteSlot) {
        return absoluteSlot >= PhantomEquipmentKind.ARMOR.start()
                && absoluteSlot < PhantomEquipmentKind.ARMOR.endExclusive();
    }

    /**
     * Copies before setting the count so the caller's stack is never resized.
     */
    private static ItemStack normalizedSingleStack(ItemStack stack) {
        ItemStack normalized = stack.copy();
        normalized.setCount(1);
        return normalized;
    }

    record Snapshot(int absoluteSlot, ItemStack stack) { }
}
