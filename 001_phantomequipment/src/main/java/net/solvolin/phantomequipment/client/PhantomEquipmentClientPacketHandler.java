/*
 * Client-side receiver for equipment sync packets: it merges partial state packets into
 * PhantomEquipmentClientState, rebuilds fragmented item stacks, caches other players' armor
 * appearances and passes visual-effect packets to their managers. Storage changes from state
 * packets and from completed fragments both go through applyPrivateStorageChanges. That method
 * always applies removals but applies additions only if the whole resulting storage fits the
 * private wire budget. The result is saved in client state and then copied onto the player's
 * storage attachment. The pending-transfer and appearance maps are bounded, evict their least
 * recently accessed entries, and are only read or changed while holding this instance's lock.
 */
package net.solvolin.phantomequipment.client;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.PhantomEquipmentClientPacketBridge;
import net.solvolin.phantomequipment.network.PhantomEquipmentNetworkLimits;
import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.solvolin.phantomequipment.network.packet.PacketCancelPhantomSwordVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomArmorAppearance;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentStackFragment;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.connection.ConnectionType;

public final class PhantomEquipmentClientPacketHandler implements PhantomEquipmentClientPacketBridge.ClientHandler {
    /**
     * Single shared handler; the constructor is private, so all packets share one set of pending
     * transfers and appearance caches.
     */
    public static final PhantomEquipmentClientPacketHandler INSTANCE = new PhantomEquipmentClientPacketHandler();
    /**
     * Limits that trimPending enforces: at most eight unfinished transfers and 12 MiB of buffered
     * fragment data across all of them.
     */
    private static final int MAX_PENDING_TRANSFERS = 8;
    private static final int MAX_PENDING_FRAGMENT_BYTES = 12 * 1024 * 1024;
    /**
     * Limits that trimAppearances enforces: at most 256 tracked owners and 8192 stored entries
     * across all owners, together with the shared wire-byte cache limit.
     */
    private static final int MAX_TRACKED_APPEARANCES = 256;
    private static final int MAX_TRACKED_APPEARANCE_ENTRIES = 8192;

    // Access-ordered so the least recently used entries are trimmed first.
    private final Map<Long, PendingTransfer> pendingTransfers = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Keyed by the owner's player id; the get in applyArmorAppearance moves an owner to the most
     * recent end, so owners that were updated recently survive trimming.
     */
    private final Map<UUID, AppearanceState> appearances = new LinkedHashMap<>(64, 0.75F, true);

    private PhantomEquipmentClientPacketHandler() {
    }

    /**
     * Called when a session ends; holds the lock so that no fragment or appearance packet runs
     * halfway through a reset.
     */
    public synchronized void clearSessionState() {
        pendingTransfers.clear();
        // Each tracked owner's render list is emptied before the map is cleared, because the owner
        // ids are only known from the map's keys.
        for (UUID owner : appearances.keySet()) {
            PhantomEquipmentClientState.replaceArmorAppearance(owner, List.of());
        }
        appearances.clear();
    }

    @Override
    public void handleState(Player player, PacketSyncPhantomEquipmentState packet) {
        if (player == null) return;
        // Starts as the current storage, so when the storage section is absent, setState gets the
        // same storage back.
        PhantomEquipmentStorage storage = PhantomEquipmentClientState.storage();
        // Sections not present in the packet keep the current client state.
        if (packet.hasSection(PacketSyncPhantomEquipmentState.SECTION_STORAGE)) {
            // A replacing packet applies its slot changes to an empty storage, so slots it does
            // not list end up empty; otherwise the changes are applied on top of the current
            // contents.
            PhantomEquipmentStorage baseline = packet.replaceStorage() ? new PhantomEquipmentStorage() : storage;
            storage = applyPrivateStorageChanges(
                    baseline,
                    packet.stacks(),
                    stack -> PhantomEquipmentStackNetworkBudget.encodedSize(player, stack));
        }
        boolean hasState = packet.hasSection(PacketSyncPhantomEquipmentState.SECTION_STATE);
        // The packet's view permission wins only when it carries the state section; otherwise the
        // permission already stored on the client is kept.
        boolean mayView = hasState
                ? packet.canViewRules()
                : PhantomEquipmentClientState.canViewRules();
        PhantomEquipmentConfigLockState configLockState = packet.hasSection(PacketSyncPhantomEquipmentState.SECTION_CONFIG_LOCK)
                ? packet.configLockState()
                : PhantomEquipmentClientState.configLockState();
        PhantomEquipmentRules effective = packet.hasSection(PacketSyncPhantomEquipmentState.SECTION_EFFECTIVE_RULES)
                ? packet.rules()
                : PhantomEquipmentClientState.rules();
        PhantomEquipmentRules global;
        PhantomEquipmentRules world;
        PhantomEquipmentConfig.ManagementSettings management;
        // Without view permission, any admin rules in the packet are ignored, and the global
        // rules, world rules and management settings are reset to defaults.
        if (!mayView) {
            global = new PhantomEquipmentRules();
            world = new PhantomEquipmentRules();
            management = PhantomEquipmentConfig.ManagementSettings.defaults();
        } else if (packet.hasSection(PacketSyncPhantomEquipmentState.SECTION_ADMIN_RULES)) {
            global = packet.globalRules();
            world = packet.worldRules();
            management = packet.management();
        } else {
            global = PhantomEquipmentClientState.globalRules();
            world = PhantomEquipmentClientState.worldRules();
            management = PhantomEquipmentClientState.managementSettings();
        }
        // Every argument either comes from a present section or falls back to the current client
        // value, so a packet holding only the visual section changes nothing else.
        PhantomEquipmentClientState.setState(player.getUUID(),
                hasState ? packet.flags() : PhantomEquipmentClientState.flags(),
                hasState ? packet.activeSlotWords() : PhantomEquipmentClientState.activeSlotWords(),
                storage,
                effective,
                global, world,
                management,
                packet.hasSection(PacketSyncPhantomEquipmentState.SECTION_VISUAL_SETTINGS)
                        ? packet.visualSettings() : PhantomEquipmentClientState.visualSettings(),
                packet.hasSection(PacketSyncPhantomEquipmentState.SECTION_COMBAT_SETTINGS)
                        ? packet.combatSettings() : PhantomEquipmentClientState.combatSettings(),
                hasState ? packet.hasWorldOverride() : PhantomEquipmentClientState.hasWorldOverride(),
                hasState ? packet.worldRevision() : PhantomEquipmentClientState.worldRevision(),
                hasState ? packet.globalRevision() : PhantomEquipmentClientState.globalRevision(),
                mayView,
                hasState ? packet.canEditWorldRules() : PhantomEquipmentClientState.canEditWorldRules(),
                hasState ? packet.canEditGlobalRules() : PhantomEquipmentClientState.canEditGlobalRules(),
                configLockState);
        // Reads the storage back from client state after setState, so the attachment holds what
        // the client state actually keeps.
        player.setData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE,
                PhantomEquipmentClientState.storage());
    }

    /**
     * Returns the baseline itself, not a copy, when no in-range change is present; otherwise it
     * returns a new storage. Additions are all or nothing. Example: changes for slot 3 of sword,
     * then empty, then helmet: the empty entry drops the sword and marks slot 3 for removal, and
     * the helmet is skipped, so slot 3 ends up empty.
     */
    private static PhantomEquipmentStorage applyPrivateStorageChanges(
            PhantomEquipmentStorage baseline,
            List<PacketSyncPhantomEquipmentState.SlotStack> changes,
            ToIntFunction<ItemStack> encodedSize) {
        PhantomEquipmentStorage source = baseline == null
                ? new PhantomEquipmentStorage() : baseline;
        Set<Integer> removalSlots = new HashSet<>();
        Map<Integer, ItemStack> additions = new LinkedHashMap<>();
        List<PacketSyncPhantomEquipmentState.SlotStack> safeChanges = changes == null
                ? List.of() : changes;
        for (PacketSyncPhantomEquipmentState.SlotStack change : safeChanges) {
            int slot = change.slot();
            // Slots outside the baseline's slot count are skipped without an error.
            if (slot < 0 || slot >= source.getSlots()) {
                continue;
            }
            // A removal cancels any earlier addition to the same slot in this batch and blocks
            // later ones, so within one batch an empty stack beats a non-empty one whatever their
            // order.
            if (change.stack().isEmpty()) {
                removalSlots.add(slot);
                additions.remove(slot);
            } else if (!removalSlots.contains(slot)) {
                additions.put(slot, change.stack());
            }
        }
        if (removalSlots.isEmpty() && additions.isEmpty()) {
            return source;
        }
        // The budget check counts the storage as it would look after the whole batch, so one
        // oversized stack refuses every addition in the batch while the removals still apply.
        boolean additionsAccepted = additions.isEmpty()
                || storageFitsWireBudget(source, removalSlots, additions, encodedSize);
        PhantomEquipmentStorage result = source.copy();
        for (int slot : removalSlots) {
            result.setStackInSlot(slot, ItemStack.EMPTY);
        }
        if (additionsAccepted) {
            for (Map.Entry<Integer, ItemStack> addition : additions.entrySet()) {
                // Each added stack is copied, so the stored item does not share an instance with
                // the packet's list.
                result.setStackInSlot(addition.getKey(), addition.getValue().copy());
            }
        }
        return result;
    }

    /**
     * Returns false as soon as any stack cannot be measured or the running total passes
     * MAX_PRIVATE_STORAGE_WIRE_BYTES, so a true result means every retained or added stack was
     * measured and the sum stays within the limit.
     */
    private static boolean storageFitsWireBudget(
            PhantomEquipmentStorage storage,
            Set<Integer> removals,
            Map<Integer, ItemStack> additions,
            ToIntFunction<ItemStack> encodedSize) {
        if (storage == null || removals == null || additions == null
                || encodedSize == null) {
            return false;
        }
        long totalWireBytes = 0L;
        // First pass: walks the occupied slots and skips removed ones. Where an addition targets
        // an occupied slot, the new stack is measured in place of the old one.
        for (int slot = storage.nextOccupiedSlot(0, storage.getSlots());
             slot >= 0;
             slot = storage.nextOccupiedSlot(slot + 1, storage.getSlots())) {
            if (removals.contains(slot)) {
                continue;
            }
            ItemStack replacement = additions.get(slot);
            int entryWireBytes = stackWireBytes(
                    replacement == null ? storage.getStackInSlot(slot) : replacement,
                    encodedSize);
            if (entryWireBytes < 0) {
                return false;
            }
            totalWireBytes += entryWireBytes;
            if (totalWireBytes > PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES) {
                return false;
            }
        }
        // Second pass: counts only additions that go into slots that are empty now, since
        // additions to occupied slots were already counted as replacements in the first pass.
        for (Map.Entry<Integer, ItemStack> addition : additions.entrySet()) {
            if (!storage.getStackInSlot(addition.getKey()).isEmpty()) {
                continue;
            }
            int entryWireBytes = stackWireBytes(addition.getValue(), encodedSize);
            if (entryWireBytes < 0) {
                return false;
            }
            totalWireBytes += entryWireBytes;
            if (totalWireBytes > PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 when the size function throws, gives a negative size, or gives a size above
     * MAX_FRAGMENTED_STACK_BYTES; otherwise it turns the encoded size into an estimate of the
     * bytes it takes on the wire.
     */
    private static int stackWireBytes(
            ItemStack stack,
            ToIntFunction<ItemStack> encodedSize) {
        int encodedBytes;
        try {
            encodedBytes = encodedSize.applyAsInt(stack);
        } catch (RuntimeException | LinkageError exception) {
            return -1;
        }
        return encodedBytes < 0
                || encodedBytes > PhantomEquipmentNetworkLimits.MAX_FRAGMENTED_STACK_BYTES
                ? -1
                : PhantomEquipmentStackNetworkBudget.estimatedWireBytes(encodedBytes);
    }

    static PhantomEquipmentStorage applyPrivateStorageChangesForTests(
            PhantomEquipmentStorage baseline,
            List<PacketSyncPhantomEquipmentState.SlotStack> changes,
            ToIntFunction<ItemStack> encodedSize) {
        return applyPrivateStorageChanges(baseline, changes, encodedSize);
    }

    @Override
    public void handleStackFragment(Player player, PacketSyncPhantomEquipmentStackFragment packet) {
        if (player == null) return;
        byte[] complete = accept(packet);
        if (complete == null) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.wrappedBuffer(complete), player.registryAccess(),
                ConnectionType.NEOFORGE);
        try {
            ItemStack stack;
            try {
                // A decode failure drops the whole transfer without changing storage.
                stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            } catch (RuntimeException | LinkageError ignored) {
                return;
            }
            // Trailing bytes after the stack mean the payload is not exactly one stack, so it is
            // discarded.
            if (buffer.isReadable()) return;
            // Uses the same single-slot path as state packets: an empty decoded stack clears the
            // slot, and a stack that would push storage past the wire budget is not placed.
            PhantomEquipmentStorage next = applyPrivateStorageChanges(
                    PhantomEquipmentClientState.storage(),
                    List.of(new PacketSyncPhantomEquipmentState.SlotStack(
                            packet.slot(), stack)),
                    candidate -> PhantomEquipmentStackNetworkBudget.encodedSize(
                            player, candidate));
            PhantomEquipmentClientState.replaceStorage(next);
            player.setData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE,
                    PhantomEquipmentClientState.storage());
        } finally {
            // The wrapped buffer is released on every exit, including the early returns inside the
            // try.
            buffer.release();
        }
    }

    @Override
    public synchronized void handleArmorAppearance(Player player, PacketSyncPhantomArmorAppearance packet) {
        if (player == null) return;
        applyArmorAppearance(packet, stack -> PhantomEquipmentStackNetworkBudget.encodedSize(player, stack));
    }

    synchronized void handleArmorAppearance(PacketSyncPhantomArmorAppearance packet) {
        // Without a player there are no registries to measure a stack with, so every stack is
        // counted as 256 encoded bytes.
        applyArmorAppearance(packet, stack -> 256);
    }

    synchronized void handleArmorAppearanceForTests(PacketSyncPhantomArmorAppearance packet, ToIntFunction<ItemStack> encodedSize) {
        applyArmorAppearance(packet, encodedSize);
    }

    /**
     * Revisions are ordered per owner. An older revision is ignored. An equal revision is ignored
     * once sealed, unless the packet contains cleanup, and then only its removals apply. A
     * non-replacing packet starts from the existing entries, while a replacing one starts empty.
     * Additions are all or nothing and are refused together when any stack cannot be measured, is
     * too large, or would push the owner past the public entry or byte limits.
     */
    private void applyArmorAppearance(PacketSyncPhantomArmorAppearance packet, ToIntFunction<ItemStack> encodedSize) {
        if (packet == null || encodedSize == null) return;
        AppearanceState state = appearances.get(packet.playerId());
        boolean cleanupForSealedRevision = state != null && state.sealedRevision
                && packet.revision() == state.revision
                && containsAppearanceCleanup(packet);
        // Example: with a stored revision of 5 that is sealed, a revision 4 packet is dropped, a
        // revision 5 packet with only additions is dropped, and a revision 5 packet with an empty
        // stack applies just that removal.
        if (state != null && (packet.revision() < state.revision
                || (state.sealedRevision && packet.revision() == state.revision
                && !cleanupForSealedRevision))) {
            return;
        }
        // Holds the entries kept from earlier state, minus the slots this packet empties; it
        // becomes the fallback result when the additions are refused.
        Map<Integer, StoredAppearance> removals = new LinkedHashMap<>();
        if (state != null && !packet.replace()) removals.putAll(state.entries);
        Set<Integer> removalSlots = new HashSet<>();
        List<PacketSyncPhantomArmorAppearance.AppearanceStack> additions = new java.util.ArrayList<>();
        for (PacketSyncPhantomArmorAppearance.AppearanceStack appearance : packet.stacks()) {
            if (appearance.stack().isEmpty()) {
                removalSlots.add(appearance.absoluteSlot());
                // As with private storage, an empty stack for a slot also blocks any addition to
                // that slot in the same packet, whatever their order.
                removals.remove(appearance.absoluteSlot());
            } else {
                additions.add(appearance);
            }
        }
        // If even the kept entries break the public limits, everything is dropped and no additions
        // are tried.
        boolean forcedClear = !appearanceStateFitsBudget(removals);
        if (forcedClear) removals.clear();
        Map<Integer, StoredAppearance> candidate = new LinkedHashMap<>(removals);
        boolean additionsAccepted = !forcedClear && !cleanupForSealedRevision;
        if (additionsAccepted) {
            for (PacketSyncPhantomArmorAppearance.AppearanceStack addition : additions) {
                if (removalSlots.contains(addition.absoluteSlot())) {
                    continue;
                }
                int encodedBytes;
                try {
                    encodedBytes = encodedSize.applyAsInt(addition.stack());
                } catch (RuntimeException | LinkageError ignored) {
                    additionsAccepted = false;
                    break;
                }
                if (encodedBytes < 0
                        || encodedBytes > PhantomEquipmentNetworkLimits.MAX_STACK_PACKET_CONTENT_BYTES) {
                    additionsAccepted = false;
                    break;
                }
                // Wire bytes are estimated once when an entry is stored, so later budget sums
                // never measure the stack again.
                candidate.put(addition.absoluteSlot(), new StoredAppearance(
                        addition.stack(), PhantomEquipmentStackNetworkBudget
                        .estimatedWireBytes(encodedBytes)));
            }
            if (additionsAccepted && !appearanceStateFitsBudget(candidate)) {
                additionsAccepted = false;
            }
        }
        if (!additionsAccepted) candidate = removals;
        if (state == null) {
            state = new AppearanceState(packet.revision());
            appearances.put(packet.playerId(), state);
        }
        // The revision and render mask are updated even when the additions are refused, so the
        // mask always follows the latest accepted packet.
        state.revision = packet.revision();
        state.wornArmorRenderMask = packet.wornArmorRenderMask();
        // Sealing blocks later packets with the same revision from adding entries. It happens
        // after a forced clear, a cleanup-only update, refused additions, or an empty replace.
        state.sealedRevision = forcedClear || cleanupForSealedRevision
                || !additionsAccepted
                || (packet.replace() && packet.stacks().isEmpty());
        state.entries.clear();
        state.entries.putAll(candidate);
        // Cached here so that trimAppearances can subtract an evicted owner's bytes without
        // measuring it again.
        state.totalWireBytes = appearanceWireBytes(state.entries);
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries
                = new java.util.ArrayList<>(state.entries.size());
        // Render entries are built in ascending slot order; slots that have no armor part are left
        // out, and each stack is copied before being handed to client state.
        state.entries.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(entry.getKey());
            if (part == null || entry.getValue().stack().isEmpty()) return;
            entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                    entry.getKey(), part.equipmentSlot(), entry.getValue().stack().copy()));
        });
        PhantomEquipmentClientState.replaceArmorAppearance(
                packet.playerId(), entries, state.wornArmorRenderMask);
        // Trimming runs after this owner has been updated and moved to the most recent end, so
        // other owners are evicted before it.
        trimAppearances();
    }

    /**
     * A replacing packet or any empty stack counts as cleanup and is what lets a sealed revision
     * be touched again.
     */
    private static boolean containsAppearanceCleanup(PacketSyncPhantomArmorAppearance packet) {
        if (packet.replace()) {
            return true;
        }
        for (PacketSyncPhantomArmorAppearance.AppearanceStack stack : packet.stacks()) {
            if (stack.stack().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean appearanceStateFitsBudget(Map<Integer, StoredAppearance> entries) {
        return entries.size() <= PhantomEquipmentNetworkLimits.MAX_PUBLIC_APPEARANCE_ENTRIES
                && appearanceWireBytes(entries)
                <= PhantomEquipmentNetworkLimits.MAX_PUBLIC_APPEARANCE_WIRE_BYTES;
    }

    /**
     * Stops adding once the total passes MAX_CLIENT_APPEARANCE_CACHE_WIRE_BYTES, so the result is
     * exact up to that limit and beyond it is only known to be above it.
     */
    private static long appearanceWireBytes(Map<Integer, StoredAppearance> entries) {
        long total = 0L;
        for (StoredAppearance appearance : entries.values()) {
            total += appearance.wireBytes();
            if (total
                    > PhantomEquipmentNetworkLimits.MAX_CLIENT_APPEARANCE_CACHE_WIRE_BYTES) {
                return total;
            }
        }
        return total;
    }

    /**
     * Evicts owners from the least recently accessed end until the owner count, entry count and
     * byte total are all within limits, and empties each evicted owner's render list.
     */
    private void trimAppearances() {
        int entryCount = trackedAppearanceEntryCount();
        long wireBytes = trackedAppearanceWireBytes();
        while (appearances.size() > MAX_TRACKED_APPEARANCES
                || entryCount > MAX_TRACKED_APPEARANCE_ENTRIES
                || wireBytes
                > PhantomEquipmentNetworkLimits.MAX_CLIENT_APPEARANCE_CACHE_WIRE_BYTES) {
            // Reading the key set's iterator does not count as an access, so this always picks the
            // current eldest owner.
            UUID eldest = appearances.keySet().iterator().next();
            AppearanceState removed = appearances.remove(eldest);
            if (removed != null) {
                entryCount -= removed.entries.size();
                wireBytes -= removed.totalWireBytes;
            }
            PhantomEquipmentClientState.replaceArmorAppearance(eldest, List.of());
        }
    }

    synchronized int pendingTransferCountForTests() {
        return pendingTransfers.size();
    }

    synchronized byte[] acceptFragmentForTests(PacketSyncPhantomEquipmentStackFragment packet) {
        return accept(packet);
    }

    synchronized int trackedAppearanceOwnerCountForTests() {
        return appearances.size();
    }

    synchronized int trackedAppearanceEntryCountForTests() {
        return trackedAppearanceEntryCount();
    }

    synchronized long trackedAppearanceWireBytesForTests() {
        return trackedAppearanceWireBytes();
    }

    private int trackedAppearanceEntryCount() {
        return appearances.values().stream().mapToInt(state -> state.entries.size()).sum();
    }

    private long trackedAppearanceWireBytes() {
        return appearances.values().stream().mapToLong(state -> state.totalWireBytes).sum();
    }

    @Override
    public void handleWeaponVisual(PacketPhantomWeaponVisual packet) {
        PhantomWeaponVisualManager.add(packet);
    }

    @Override
    public void handleProjectileVisual(PacketPhantomProjectileVisual packet) {
        PhantomProjectileVisualManager.add(packet);
    }

    @Override
    public void handleSwordVisualCancellation(PacketCancelPhantomSwordVisual packet) {
        PhantomWeaponVisualManager.cancel(packet);
    }

    /**
     * Fragments are grouped by transfer id. A fragment whose slot, count or total size differs
     * from the stored transfer starts a new one in its place, throwing away what was buffered.
     * Only the first copy of each fragment index is kept. Returns the joined bytes once every
     * index has arrived and the byte count matches exactly, and null otherwise.
     */
    private synchronized byte[] accept(PacketSyncPhantomEquipmentStackFragment packet) {
        PendingTransfer pending = pendingTransfers.get(packet.transferId());
        if (pending == null
                || pending.slot != packet.slot()
                || pending.fragmentCount != packet.fragmentCount()
                || pending.totalBytes != packet.totalBytes()) {
            // The PendingTransfer constructor throws IllegalArgumentException for an out-of-range
            // slot, count or size, and that exception leaves this method.
            pending = new PendingTransfer(packet.slot(), packet.fragmentCount(), packet.totalBytes());
            pendingTransfers.put(packet.transferId(), pending);
            trimPending();
        }
        if (pending.fragments[packet.fragmentIndex()] == null) {
            // The data is cloned so the buffered fragment cannot change if the packet's array is
            // changed later.
            pending.fragments[packet.fragmentIndex()] = packet.data().clone();
            pending.receivedBytes += packet.data().length;
            pending.receivedCount++;
            // More bytes than announced drops the transfer at once.
            if (pending.receivedBytes > pending.totalBytes) {
                pendingTransfers.remove(packet.transferId());
                return null;
            }
            trimPending();
            // Trimming may have evicted this very transfer to stay within the byte limit; if so,
            // its fragments are gone and nothing is returned.
            if (pendingTransfers.get(packet.transferId()) != pending) return null;
        }
        if (pending.receivedCount != pending.fragmentCount
                || pending.receivedBytes != pending.totalBytes) {
            return null;
        }
        // Example: totalBytes 10 with two fragments of 6 and 4 bytes: the fragments are copied at
        // offsets 0 and 6, the final offset is 10, and the joined array is returned.
        byte[] joined = new byte[pending.totalBytes];
        int offset = 0;
        for (byte[] fragment : pending.fragments) {
            if (fragment == null || offset + fragment.length > joined.length) {
                pendingTransfers.remove(packet.transferId());
                return null;
            }
            System.arraycopy(fragment, 0, joined, offset, fragment.length);
            offset += fragment.length;
        }
        // A finished transfer is removed whether or not the copy filled the array, so a repeated
        // fragment afterwards starts a new transfer.
        pendingTransfers.remove(packet.transferId());
        return offset == joined.length ? joined : null;
    }

    /**
     * Counts the bytes actually received, not the announced totals, and evicts the least recently
     * accessed transfers until at most eight remain and the buffered bytes are within 12 MiB.
     */
    private void trimPending() {
        int pendingBytes = pendingTransfers.values().stream().mapToInt(
                transfer -> transfer.receivedBytes).sum();
        while (pendingTransfers.size() > MAX_PENDING_TRANSFERS
                || pendingBytes > MAX_PENDING_FRAGMENT_BYTES) {
            Long eldest = pendingTransfers.keySet().iterator().next();
            PendingTransfer removed = pendingTransfers.remove(eldest);
            if (removed != null) {
                pendingBytes -= removed.receivedBytes;
            }
        }
    }

    private static final class PendingTransfer {
        private final int slot;
        private final int fragmentCount;
        private final int totalBytes;
        /**
         * One slot per fragment index, indexed by the fragment's position; a null slot means that
         * fragment has not arrived yet.
         */
        private final byte[][] fragments;
        private int receivedCount;
        private int receivedBytes;

        private PendingTransfer(int slot, int fragmentCount, int totalBytes) {
            // Accepts a slot in [0, TOTAL_SLOT_COUNT), one to eight fragments, and a total from 1
            // up to MAX_FRAGMENTED_STACK_BYTES.
            if (slot < 0 || slot >= PhantomEquipmentConstants.TOTAL_SLOT_COUNT
                    || fragmentCount <= 0
                    || fragmentCount
                    > 8
                    || totalBytes <= 0
                    || totalBytes
                    > PhantomEquipmentNetworkLimits.MAX_FRAGMENTED_STACK_BYTES) {
                throw new IllegalArgumentException(
                        "Invalid Phantom Equipment stack transfer");
            }
            this.slot = slot;
            this.fragmentCount = fragmentCount;
            this.totalBytes = totalBytes;
            this.fragments = new byte[fragmentCount][];
        }
    }

    private static final class AppearanceState {
        /**
         * The last applied revision for this owner; packets with a lower revision are ignored.
         */
        private long revision;
        private boolean sealedRevision;
        /**
         * The sum of the entries' stored wire bytes, refreshed after every update, and read by
         * trimAppearances.
         */
        private long totalWireBytes;
        /**
         * A new owner starts with every worn armor piece rendered until a packet supplies its own
         * mask.
         */
        private int wornArmorRenderMask = PhantomEquipmentVisualSettings.allWornArmorRenderMask();
        /**
         * Keyed by absolute slot number.
         */
        private final Map<Integer, StoredAppearance> entries = new LinkedHashMap<>();

        private AppearanceState(long revision) {
            this.revision = revision;
        }
    }

    private record StoredAppearance(ItemStack stack, int wireBytes) {
        private StoredAppearance {
            // The stack is copied so the cache does not share it with the packet; a null stack
            // becomes EMPTY and a negative byte count becomes zero, so byte sums never go down.
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
            wireBytes = Math.max(0, wireBytes);
        }
    }
}
