/*
 * Keeps each player's client in step with server-side phantom equipment state over two channels. A
 * private channel carries rules, permissions, settings and per-slot storage contents to the owner,
 * and a public channel carries visible armor appearance to players tracking the owner. Both
 * channels work from fingerprints: fingerprint and appearanceFingerprint hash the current state
 * and return the previous instance when nothing differs, so syncIfChanged can detect change by
 * identity and send only changed sections and slots. Fingerprints are cached per player UUID until
 * forget or clearAll drops them. Storage and appearance packets are batched under byte and entry
 * budgets, with fragmenting or full-snapshot fallbacks.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.PhantomEquipmentPacketRateLimiter;
import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomArmorAppearance;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentStackFragment;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder: the private constructor blocks instances, and all shared state lives in the
 * static maps and counters below.
 */
public final class PhantomEquipmentSync {
    /**
     * Number of storage slots mirrored to the owner; slotHashes arrays have this length, and
     * occupied slot numbers index into them directly.
     */
    private static final int SYNC_SLOTS = 960;
    /**
     * Words needed for one bit per synced slot, rounded up: (960 + 63) / 64 = 15 longs.
     */
    private static final int SYNC_ACTIVE_WORDS = (SYNC_SLOTS + 63) / 64;
    /**
     * Number of appearance slots hashed into visibleSlotHashes, counted up from
     * APPEARANCE_START_SLOT.
     */
    private static final int APPEARANCE_SLOTS = 480;
    private static final int APPEARANCE_START_SLOT = 0;
    /**
     * Largest encoded entry that may travel inside one batched packet, and also the fragment size
     * used by sendFragmentedStack.
     */
    private static final int MAX_STACK_PACKET_CONTENT_BYTES = 921536;
    private static final int MAX_STACK_CONTENT_BYTES = 3145728;
    /**
     * Cap on the estimated wire bytes of one storage sync to the owner; both the upfront plan and
     * the running total while sending are checked against it.
     */
    private static final int MAX_PRIVATE_SYNC_WIRE_BYTES = 16777216;
    /**
     * Cap on the estimated wire bytes of one appearance update, shared by entry selection, the fit
     * checks and the sending loop.
     */
    private static final long MAX_PUBLIC_APPEARANCE_WIRE_BYTES = 4194304L;
    /**
     * Storage batches are flushed once they hold this many slots.
     */
    private static final int MAX_SLOTS_PER_PACKET = 64;
    /**
     * Appearance updates hold at most this many entries in total, and no single packet holds more.
     */
    private static final int MAX_APPEARANCE_ENTRIES = 64;
    private static final int SECTION_ADMINISTRATION = PacketSyncPhantomEquipmentState.SECTION_ADMIN_RULES;
    /**
     * Last state fingerprint recorded per player; syncIfChanged diffs against it, and it is
     * replaced only after the matching packets have been sent.
     */
    private static final Map<UUID, StateFingerprint> LAST_STATE_FINGERPRINT = new HashMap<>();
    /**
     * Last appearance fingerprint recorded per player, used the same way as the state map for the
     * public appearance channel.
     */
    private static final Map<UUID, AppearanceFingerprint> LAST_APPEARANCE_FINGERPRINT = new HashMap<>();
    /**
     * Counter shared by all owners; each appearance send takes the next value, starting again at 1
     * after clearAll.
     */
    private static final AtomicLong NEXT_APPEARANCE_REVISION = new AtomicLong();
    /**
     * Each fragmented stack takes a fresh id from this counter, and every fragment of that stack
     * carries the same id.
     */
    private static final AtomicLong NEXT_FRAGMENT_TRANSFER_ID = new AtomicLong();

    private PhantomEquipmentSync() {
    }

    /**
     * Full resync: metadata goes first with the replace flag set, then every non-empty accepted
     * slot, then a full appearance snapshot to trackers. Both fingerprints are stored afterwards,
     * so the next syncIfChanged diffs from this point. The section mask matches what
     * changedSections returns when no previous fingerprint exists.
     */
    public static void syncTo(ServerPlayer player) {
        UUID playerId = player.getUUID();
        StateFingerprint fingerprint = fingerprint(player, null);
        sendMetadata(player, 0x7b | (fingerprint.canViewRules() ? SECTION_ADMINISTRATION : 0), true, fingerprint);
        sendStorageChanges(player, null, fingerprint.slotHashes(), true);
        LAST_STATE_FINGERPRINT.put(playerId, fingerprint);
        AppearanceFingerprint appearanceFingerprint = appearanceFingerprint(player, fingerprint, null);
        syncAppearance(player, null, appearanceFingerprint, true);
        LAST_APPEARANCE_FINGERPRINT.put(playerId, appearanceFingerprint);
    }

    /**
     * Change is detected by identity: fingerprint returns previous itself when every input
     * matches, so any new instance means something differs. With no cached fingerprint, previous
     * is null, and both metadata and storage are sent as full replacements.
     */
    public static void syncIfChanged(ServerPlayer player) {
        UUID playerId = player.getUUID();
        StateFingerprint previous = LAST_STATE_FINGERPRINT.get(playerId);
        StateFingerprint fingerprint = fingerprint(player, previous);
        if (fingerprint != previous) {
            int sections = changedSections(previous, fingerprint);
            if (sections != 0) {
                sendMetadata(player, sections, previous == null, fingerprint);
            }
            // Storage is diffed separately because changedSections never looks at slot hashes, so
            // a slot change alone sets no section bit.
            if (previous == null || !Arrays.equals(previous.slotHashes(), fingerprint.slotHashes())) {
                sendStorageChanges(player, previous == null ? null : previous.slotHashes(),
                        fingerprint.slotHashes(), previous == null);
            }
            LAST_STATE_FINGERPRINT.put(playerId, fingerprint);
        }
        // Appearance is checked on every call, even when the state fingerprint is unchanged,
        // because appearanceFingerprint also reads the visible entries and the render mask
        // straight from the player.
        AppearanceFingerprint previousAppearance = LAST_APPEARANCE_FINGERPRINT.get(playerId);
        AppearanceFingerprint appearanceFingerprint = appearanceFingerprint(player, fingerprint, previousAppearance);
        if (appearanceFingerprint != previousAppearance) {
            syncAppearance(player, previousAppearance, appearanceFingerprint, previousAppearance == null);
            LAST_APPEARANCE_FINGERPRINT.put(playerId, appearanceFingerprint);
        }
    }

    /**
     * Sends only metadata, with a fixed section mask plus the administration bit for viewers. It
     * neither sends storage nor updates LAST_STATE_FINGERPRINT, so the next syncIfChanged still
     * diffs against the older cached fingerprint.
     */
    public static void syncConfigurationTo(ServerPlayer player) {
        StateFingerprint current = fingerprint(player, null);
        int sections = 0x43 | (current.canViewRules() ? SECTION_ADMINISTRATION : 0);
        sendMetadata(player, sections, false, current);
    }

    /**
     * Sends the owner's full appearance snapshot to one recipient with a fresh revision, without
     * reading or updating the cached appearance fingerprint.
     */
    public static void syncAppearanceTo(ServerPlayer owner, ServerPlayer recipient) {
        StateFingerprint state = fingerprint(owner, null);
        AppearanceFingerprint current = appearanceFingerprint(owner, state, null);
        long revision = nextAppearanceRevision();
        sendAppearancePackets(owner, recipient, revision, true, current.wornArmorRenderMask(),
                appearanceChanges(owner, null, current, true));
    }

    /**
     * Sends one recipient an empty replacing appearance packet for the owner, carrying the
     * all-worn render mask and no entries.
     */
    public static void clearAppearanceFor(ServerPlayer owner, ServerPlayer recipient) {
        long revision = nextAppearanceRevision();
        PacketDistributor.sendToPlayer(recipient, new PacketSyncPhantomArmorAppearance(owner.getUUID(),
                revision, true, PhantomEquipmentVisualSettings.allWornArmorRenderMask(), List.of()));
    }

    /**
     * Drops every cached entry for one player, so the next syncIfChanged treats them as new and
     * sends full replacements.
     */
    public static void forget(UUID playerId) {
        LAST_STATE_FINGERPRINT.remove(playerId);
        LAST_APPEARANCE_FINGERPRINT.remove(playerId);
        PhantomEquipmentPacketRateLimiter.forget(playerId);
    }

    /**
     * Resets every cache and both counters; the next revision and the next transfer id handed out
     * are both 1 again.
     */
    public static void clearAll() {
        LAST_STATE_FINGERPRINT.clear();
        LAST_APPEARANCE_FINGERPRINT.clear();
        NEXT_APPEARANCE_REVISION.set(0L);
        NEXT_FRAGMENT_TRANSFER_ID.set(0L);
        PhantomEquipmentPacketRateLimiter.clearAll();
    }

    /**
     * Builds the bitmask of metadata sections to resend. A null previous yields the full mask,
     * plus administration for viewers. Otherwise each bit is set from the fields it depends on.
     * For example, gaining view access with unchanged rules still sets the state, effective-rules,
     * administration and lock bits, because what the player may see has changed.
     */
    private static int changedSections(StateFingerprint previous, StateFingerprint current) {
        if (previous == null) {
            return 0x7b | (current.canViewRules() ? SECTION_ADMINISTRATION : 0);
        }
        int sections = 0;
        if (previous.coreMask() != current.coreMask()
                || !Arrays.equals(previous.activeSlotWords(), current.activeSlotWords())
                || previous.canViewRules() != current.canViewRules()
                || previous.canEditWorldRules() != current.canEditWorldRules()
                || previous.canEditGlobalRules() != current.canEditGlobalRules()
                || !previous.hierarchyFingerprint().equals(current.hierarchyFingerprint())) {
            sections |= PacketSyncPhantomEquipmentState.SECTION_STATE;
        }
        if (previous.canViewRules() != current.canViewRules()
                || !previous.rulesFingerprint().equals(current.rulesFingerprint())) {
            sections |= PacketSyncPhantomEquipmentState.SECTION_EFFECTIVE_RULES;
        }
        // Administration data goes only to current viewers, and only when they have just gained
        // view access or the rule hierarchy changed; a player who loses access gets no
        // administration bit.
        if (current.canViewRules() && (!previous.canViewRules()
                || !previous.hierarchyFingerprint().equals(current.hierarchyFingerprint()))) {
            sections |= SECTION_ADMINISTRATION;
        }
        if (previous.canViewRules() != current.canViewRules()
                || !previous.configLockFingerprint().equals(current.configLockFingerprint())) {
            // Lock changes add a fixed combined mask; for non-viewers the lock fingerprint is
            // already built from the public summary.
            sections |= 0x41;
        }
        if (!previous.visualFingerprint().equals(current.visualFingerprint())) {
            sections |= PacketSyncPhantomEquipmentState.SECTION_VISUAL_SETTINGS;
        }
        if (!previous.combatFingerprint().equals(current.combatFingerprint())) {
            sections |= PacketSyncPhantomEquipmentState.SECTION_COMBAT_SETTINGS;
        }
        return sections;
    }

    /**
     * Builds one state packet. View permission is read again from a fresh command source rather
     * than taken from the fingerprint. The administration bit is cleared unless the player can
     * view, which makes every admin payload null for everyone else. Non-viewers receive the public
     * runtime snapshot of rules, the public lock summary, zero revisions and a false
     * world-override flag.
     */
    private static void sendMetadata(ServerPlayer player, int sections, boolean replaceStorage,
                                     StateFingerprint fingerprint) {
        PhantomEquipmentRules globalRules = PhantomEquipmentConfig.externalRulesView();
        PhantomEquipmentRulesSavedData worldData = PhantomEquipmentRulesSavedData.get(player.getServer());
        boolean canView = PhantomEquipmentConfig.canViewConfig(player.createCommandSourceStack());
        boolean sendAdmin = canView
                && (sections & SECTION_ADMINISTRATION) != 0;
        if (!sendAdmin) {
            sections &= ~SECTION_ADMINISTRATION;
        }
        PhantomEquipmentRules effectiveRules = PhantomEquipmentConfig.effectiveRulesView(player);
        PhantomEquipmentRules synchronizedRules = canView ? effectiveRules : effectiveRules.publicRuntimeSnapshot();
        PhantomEquipmentConfigLockState configLockState = PhantomEquipmentPolicy.state();
        PhantomEquipmentConfigLockState synchronizedLockState = canView ? configLockState : configLockState.publicSummary();
        // The world-rules field carries the effective rules when a world override exists and the
        // global rules otherwise. The storage list is always empty here, because slots travel in
        // separate storage packets.
        PacketDistributor.sendToPlayer(player, new PacketSyncPhantomEquipmentState(sections,
                fingerprint.coreMask(), fingerprint.activeSlotWords(), synchronizedRules,
                sendAdmin ? globalRules : null,
                sendAdmin ? (worldData.hasWorldOverride() ? effectiveRules : globalRules) : null,
                sendAdmin ? PhantomEquipmentConfig.managementSettings() : null,
                player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).copy(),
                player.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS).copy(),
                canView && worldData.hasWorldOverride(), canView ? worldData.worldRevision() : 0L,
                canView ? PhantomEquipmentConfig.globalRevision() : 0L, canView,
                PhantomEquipmentConfig.canEditWorldConfig(player.createCommandSourceStack()),
                PhantomEquipmentConfig.canEditGlobalConfig(player.createCommandSourceStack()),
                synchronizedLockState,
                replaceStorage, List.of()));
    }

    /**
     * Sends slot contents in three stages: plan the estimated wire size, fall back or refuse when
     * it is over budget, then encode and send in batches. A slot the storage budget rejected has
     * hash 0, so full mode never sends it, and incremental mode sends it as EMPTY when it changes
     * from accepted to rejected.
     */
    private static void sendStorageChanges(ServerPlayer player, long[] previousHashes,
                                           long[] currentHashes, boolean fullReplacement) {
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        long plannedWireBytes = plannedStorageWireBytes(player, storage, previousHashes,
                currentHashes, fullReplacement);
        // An incremental diff over budget becomes a full replacement: an empty storage packet
        // flagged as replacement goes out first, and the plan is redone over all non-empty slots.
        if (plannedWireBytes
                > MAX_PRIVATE_SYNC_WIRE_BYTES
                && !fullReplacement) {
            PacketDistributor.sendToPlayer(player, PacketSyncPhantomEquipmentState.storage(true,
                    List.of()));
            previousHashes = null;
            fullReplacement = true;
            plannedWireBytes = plannedStorageWireBytes(player, storage, null,
                    currentHashes, true);
        }
        // Still over budget, so nothing more is sent and the refusal is logged.
        if (plannedWireBytes
                > MAX_PRIVATE_SYNC_WIRE_BYTES) {
            PhantomEquipment.LOGGER.error(
                    "Refused Phantom Equipment private storage sync for {}: {} estimated wire bytes exceeds the {} byte aggregate limit",
                    player.getScoreboardName(), plannedWireBytes,
                    MAX_PRIVATE_SYNC_WIRE_BYTES);
            if (!fullReplacement) {
                PacketDistributor.sendToPlayer(player, PacketSyncPhantomEquipmentState.storage(true,
                        List.of()));
            }
            return;
        }

        List<PacketSyncPhantomEquipmentState.SlotStack> batch = new ArrayList<>();
        int batchBytes = 0;
        long sentWireBytes = 0L;
        for (int slot = 0; slot < SYNC_SLOTS; slot++) {
            long previous = previousHashes == null ? 0L : previousHashes[slot];
            long current = currentHashes[slot];
            // Worked case: in incremental mode, previous 7 and current 7 is skipped, while
            // previous 7 and current 0 is sent as EMPTY. In full mode, current 0 is skipped
            // whatever previous holds.
            if (!fullReplacement && previous == current || fullReplacement && current == 0L) {
                continue;
            }
            // Hash 0 means empty or budget-rejected, so the slot is sent as EMPTY without reading
            // storage.
            ItemStack stack = current == 0L ? ItemStack.EMPTY : storage.getStackInSlot(slot).copy();
            byte[] encoded = PhantomEquipmentStackNetworkBudget.encode(player, stack);
            // When encode returns null, the slot is still sent, as EMPTY; if even EMPTY cannot be
            // encoded, the slot is skipped.
            if (encoded == null) {
                PhantomEquipment.LOGGER.error(
                        "Quarantined Phantom Equipment slot {}: its component data exceeds the {} byte sync budget",
                        slot, MAX_STACK_CONTENT_BYTES);
                stack = ItemStack.EMPTY;
                encoded = PhantomEquipmentStackNetworkBudget.encode(player, ItemStack.EMPTY);
                if (encoded == null) {
                    continue;
                }
            }
            // For the batch byte limit, an entry counts a fixed 5 bytes on top of the encoded
            // stack; entryWireBytes is the separate estimate checked against the aggregate budget.
            int entryBytes = 5 + encoded.length;
            long entryWireBytes = PhantomEquipmentStackNetworkBudget.estimatedWireBytes(encoded.length);
            // Guards against actual encoding diverging from the plan: whatever is queued is
            // flushed and the sync stops, leaving the later slots unsent.
            if (sentWireBytes + entryWireBytes
                    > MAX_PRIVATE_SYNC_WIRE_BYTES) {
                PhantomEquipment.LOGGER.error(
                        "Stopped Phantom Equipment private storage sync for {} at slot {} because the actual aggregate wire budget changed during encoding",
                        player.getScoreboardName(), slot);
                flushStorageBatch(player, batch);
                return;
            }
            sentWireBytes += entryWireBytes;
            // A stack too large for one packet is sent in fragments. The pending batch is flushed
            // first so lower slots go out before it, and batchBytes starts again from zero.
            if (entryBytes > MAX_STACK_PACKET_CONTENT_BYTES) {
                flushStorageBatch(player, batch);
                batchBytes = 0;
                sendFragmentedStack(player, slot, encoded);
                continue;
            }
            // A batch closes at 64 entries, or when the next entry would push it past the content
            // limit. With 400,000-byte entries, the third entry would make 1,200,000 > 921,536, so
            // it starts a new batch after two. An empty batch always accepts one entry, which the
            // fragment check above keeps within the limit.
            if (!batch.isEmpty() && (batch.size()
                    >= MAX_SLOTS_PER_PACKET
                    || batchBytes + entryBytes > MAX_STACK_PACKET_CONTENT_BYTES)) {
                flushStorageBatch(player, batch);
                batchBytes = 0;
            }
            batch.add(new PacketSyncPhantomEquipmentState.SlotStack(slot, stack));
            batchBytes += entryBytes;
        }
        // Sends whatever remains; flushStorageBatch does nothing when the batch is empty.
        flushStorageBatch(player, batch);
    }

    /**
     * Estimates the wire bytes sendStorageChanges will produce without encoding, using the same
     * skip rule and the same EMPTY fallback. A negative size marks a stack that cannot be
     * measured. If even EMPTY is negative, the method returns Long.MAX_VALUE so callers see it as
     * over budget. It returns as soon as the running total passes the limit, so the result is
     * exact only when it fits.
     */
    private static long plannedStorageWireBytes(ServerPlayer player, PhantomEquipmentStorage storage,
                                                long[] previousHashes, long[] currentHashes,
                                                boolean fullReplacement) {
        long total = 0L;
        for (int slot = 0; slot < SYNC_SLOTS; slot++) {
            long previous = previousHashes == null ? 0L : previousHashes[slot];
            long current = currentHashes[slot];
            if (!fullReplacement && previous == current || fullReplacement && current == 0L) {
                continue;
            }
            ItemStack stack = current == 0L ? ItemStack.EMPTY : storage.getStackInSlot(slot);
            int encodedBytes = PhantomEquipmentStackNetworkBudget.encodedSize(player, stack);
            if (encodedBytes < 0) {
                encodedBytes = PhantomEquipmentStackNetworkBudget.encodedSize(player, ItemStack.EMPTY);
            }
            if (encodedBytes < 0) {
                return Long.MAX_VALUE;
            }
            total += PhantomEquipmentStackNetworkBudget.estimatedWireBytes(encodedBytes);
            if (total > MAX_PRIVATE_SYNC_WIRE_BYTES) {
                return total;
            }
        }
        return total;
    }

    /**
     * Sends the batch as a non-replacing storage packet built from List.copyOf, then clears the
     * list so the caller can keep filling it.
     */
    private static void flushStorageBatch(
            ServerPlayer player,
            List<PacketSyncPhantomEquipmentState.SlotStack> batch
    ) {
        if (batch.isEmpty()) {
            return;
        }
        PacketDistributor.sendToPlayer(player,
                PacketSyncPhantomEquipmentState.storage(false, List.copyOf(batch)));
        batch.clear();
    }

    /**
     * Splits one encoded stack into ceiling(length / content limit) fragments, each tagged with
     * one shared transfer id, the slot, its index, the count and the total length. For 2,000,000
     * bytes: (2,000,000 + 921,535) / 921,536 = 3 fragments, of 921,536, 921,536 and 156,928 bytes.
     */
    private static void sendFragmentedStack(ServerPlayer player, int slot, byte[] encoded) {
        int maximumData = MAX_STACK_PACKET_CONTENT_BYTES;
        int fragmentCount = (encoded.length + maximumData - 1) / maximumData;
        long transferId = NEXT_FRAGMENT_TRANSFER_ID.incrementAndGet();
        for (int index = 0; index < fragmentCount; index++) {
            int offset = index * maximumData;
            // The last fragment takes whatever is left, so it may be shorter than the others.
            int length = Math.min(maximumData, encoded.length - offset);
            byte[] fragment = Arrays.copyOfRange(encoded, offset, offset + length);
            PacketDistributor.sendToPlayer(player, new PacketSyncPhantomEquipmentStackFragment(
                    transferId, slot, index, fragmentCount, encoded.length, fragment));
        }
    }

    /**
     * Sends an appearance update to every player tracking the owner. One revision is taken here
     * and shared by every packet of this update, including a rebuilt snapshot.
     */
    private static void syncAppearance(ServerPlayer player, AppearanceFingerprint previous,
                                       AppearanceFingerprint current, boolean replace) {
        long revision = nextAppearanceRevision();
        List<PacketSyncPhantomArmorAppearance.AppearanceStack> changes =
                appearanceChanges(player, previous, current, replace);
        if (!replace && !fitsPublicAppearanceUpdate(player, changes)) {
            // The differential update exceeds the public budget; send a complete snapshot instead.
            replace = true;
            changes = appearanceChanges(player, null, current, true);
        }
        sendAppearancePackets(player, null, revision, replace, current.wornArmorRenderMask(), changes);
    }

    /**
     * Lists the appearance entries to send by comparing per-slot hashes. Current stacks come from
     * the budget-filtered public entries, keyed by absolute slot; a non-zero slot missing from
     * that map falls back to EMPTY. Incremental mode returns every slot whose hash changed, with
     * cleared slots as EMPTY. Replace mode returns only the slots whose hash is non-zero.
     */
    private static List<PacketSyncPhantomArmorAppearance.AppearanceStack>
            appearanceChanges(ServerPlayer player, AppearanceFingerprint previous,
                              AppearanceFingerprint current, boolean replace) {
        Map<Integer, ItemStack> currentStacks = new HashMap<>();
        for (PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry entry
                : publicAppearanceEntries(player)) {
            currentStacks.put(entry.absoluteSlot(), entry.stack().copy());
        }
        List<PacketSyncPhantomArmorAppearance.AppearanceStack> changes = new ArrayList<>();
        for (int local = 0; local < APPEARANCE_SLOTS; local++) {
            long before = previous == null ? 0L : previous.visibleSlotHashes()[local];
            long after = current.visibleSlotHashes()[local];
            if (!replace && before == after || replace && after == 0L) {
                continue;
            }
            int absoluteSlot = APPEARANCE_START_SLOT + local;
            changes.add(new PacketSyncPhantomArmorAppearance.AppearanceStack(absoluteSlot,
                    after == 0L ? ItemStack.EMPTY
                            : currentStacks.getOrDefault(absoluteSlot, ItemStack.EMPTY)));
        }
        return changes;
    }

    /**
     * Encodes appearance entries and batches them into packets for one recipient or for all
     * trackers. Every packet in one call carries the same revision and render mask, and only the
     * first carries the replace flag. Entries that cannot be encoded, or that exceed the
     * per-packet limit, are sent as EMPTY in their slot.
     */
    private static void sendAppearancePackets(ServerPlayer owner, ServerPlayer recipient,
                                              long revision, boolean replace, int wornArmorRenderMask,
                                              List<PacketSyncPhantomArmorAppearance.AppearanceStack> changes) {
        // An update that fails the public budget is sent as a replacing snapshot of the current
        // public entries instead.
        if (!replace && !fitsPublicAppearanceUpdate(owner, changes)) {
            replace = true;
            changes = publicAppearanceSnapshot(owner);
        }
        // An empty list still produces one packet, so the revision and the render mask reach the
        // recipients.
        if (changes.isEmpty()) {
            sendAppearancePacket(owner, recipient, new PacketSyncPhantomArmorAppearance(
                    owner.getUUID(), revision, replace, wornArmorRenderMask, List.of()));
            return;
        }
        List<PacketSyncPhantomArmorAppearance.AppearanceStack> batch = new ArrayList<>();
        int batchBytes = 0;
        long totalWireBytes = 0L;
        int totalEntries = 0;
        boolean first = true;
        boolean sentAny = false;
        for (PacketSyncPhantomArmorAppearance.AppearanceStack entry : changes) {
            byte[] encoded = PhantomEquipmentStackNetworkBudget.encode(owner, entry.stack());
            if (encoded == null) {
                // Keep the slot but send it as empty.
                entry = new PacketSyncPhantomArmorAppearance.AppearanceStack(
                        entry.absoluteSlot(), ItemStack.EMPTY);
                encoded = PhantomEquipmentStackNetworkBudget.encode(owner, ItemStack.EMPTY);
            }
            if (encoded == null) {
                continue;
            }
            int entryBytes = 5 + encoded.length;
            // fitPublicAppearanceEntry clears the slot, and the EMPTY encoding then sets the size
            // used for batching and for the budget.
            if (entryBytes > MAX_STACK_PACKET_CONTENT_BYTES) {
                PhantomEquipment.LOGGER.error(
                        "Cleared oversized public Phantom Armor appearance in slot {}",
                        entry.absoluteSlot());
                entry = fitPublicAppearanceEntry(entry, entryBytes);
                encoded = PhantomEquipmentStackNetworkBudget.encode(owner, ItemStack.EMPTY);
                if (encoded == null) {
                    continue;
                }
                entryBytes = 5 + encoded.length;
            }
            long entryWireBytes = PhantomEquipmentStackNetworkBudget.estimatedWireBytes(encoded.length);
            // Once 64 entries are accepted, or the wire total would pass the public limit, all
            // remaining entries are dropped rather than skipped one by one.
            if (totalEntries >= MAX_APPEARANCE_ENTRIES
                    || totalWireBytes + entryWireBytes
                    > MAX_PUBLIC_APPEARANCE_WIRE_BYTES) {
                PhantomEquipment.LOGGER.error(
                        "Stopped Phantom Armor appearance sync for {} at slot {} because the public aggregate wire budget changed during encoding",
                        owner.getScoreboardName(), entry.absoluteSlot());
                break;
            }
            totalEntries++;
            totalWireBytes += entryWireBytes;
            // Same batch rule as storage: the batch closes at the entry cap, or when this entry
            // would pass the content limit. Only the first flushed packet keeps the replace flag.
            if (!batch.isEmpty()
                    && (batch.size() >= MAX_APPEARANCE_ENTRIES
                    || batchBytes + entryBytes > MAX_STACK_PACKET_CONTENT_BYTES)) {
                sendAppearancePacket(owner, recipient, new PacketSyncPhantomArmorAppearance(
                        owner.getUUID(), revision, replace && first, wornArmorRenderMask, List.copyOf(batch)));
                sentAny = true;
                first = false;
                batch.clear();
                batchBytes = 0;
            }
            batch.add(entry);
            batchBytes += entryBytes;
        }
        // When no packet has been sent yet, a replacement falls through to one empty replacing
        // packet, so a replacement always yields at least one packet.
        if (!batch.isEmpty()) {
            sendAppearancePacket(owner, recipient, new PacketSyncPhantomArmorAppearance(
                    owner.getUUID(), revision, replace && first, wornArmorRenderMask, List.copyOf(batch)));
        } else if (replace && !sentAny) {
            sendAppearancePacket(owner, recipient, new PacketSyncPhantomArmorAppearance(
                    owner.getUUID(), revision, true, wornArmorRenderMask, List.of()));
        }
    }

    /**
     * Predicts whether a list fits the public caps. It checks the count first, then sums estimated
     * bytes, counting unencodable or oversized stacks at the EMPTY size, which is how
     * sendAppearancePackets sends them. It returns false as soon as the running total passes the
     * limit, and also when even EMPTY cannot be measured.
     */
    private static boolean fitsPublicAppearanceUpdate(
            ServerPlayer player,
            List<PacketSyncPhantomArmorAppearance.AppearanceStack> entries) {
        if (!fitsPublicAppearanceBudget(entries.size(), 0L)) {
            return false;
        }
        long totalWireBytes = 0L;
        for (PacketSyncPhantomArmorAppearance.AppearanceStack entry : entries) {
            int encodedBytes = PhantomEquipmentStackNetworkBudget.encodedSize(player, entry.stack());
            if (encodedBytes < 0 || encodedBytes > MAX_STACK_PACKET_CONTENT_BYTES) {
                encodedBytes = PhantomEquipmentStackNetworkBudget.encodedSize(player, ItemStack.EMPTY);
            }
            if (encodedBytes < 0) {
                return false;
            }
            totalWireBytes += PhantomEquipmentStackNetworkBudget.estimatedWireBytes(encodedBytes);
            if (totalWireBytes > MAX_PUBLIC_APPEARANCE_WIRE_BYTES) {
                return false;
            }
        }
        return fitsPublicAppearanceBudget(entries.size(), totalWireBytes);
    }

    /**
     * Returns the visible armor entries that fit the public caps. Sorting by absolute slot makes
     * the selection repeatable and gives lower slots priority. Sizes are measured once and passed
     * to selectPublicAppearanceEntryIndexes, whose indexes refer to the sorted list.
     */
    private static List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry>
            publicAppearanceEntries(ServerPlayer player) {
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> candidates =
                new ArrayList<>(PhantomEquipmentVirtualEquipment.visiblePhantomArmorForSync(player));
        candidates.sort(Comparator.comparingInt(
                PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry::absoluteSlot));
        int[] encodedSizes = new int[candidates.size()];
        for (int index = 0; index < candidates.size(); index++) {
            encodedSizes[index] = PhantomEquipmentStackNetworkBudget.encodedSize(
                    player, candidates.get(index).stack());
        }

        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> accepted = new ArrayList<>();
        for (int index : selectPublicAppearanceEntryIndexes(encodedSizes)) {
            accepted.add(candidates.get(index));
        }
        return List.copyOf(accepted);
    }

    /**
     * Chooses entry indexes in order. Entries with a negative size, or larger than the per-packet
     * limit, are skipped and not counted. The first entry that would exceed 64 accepted entries or
     * the wire budget ends the scan, so later smaller entries are never tried. Example: sizes [-1,
     * 100, 2,000,000, 100] accept indexes 1 and 3. Null or empty input gives an empty list.
     */
    static List<Integer> selectPublicAppearanceEntryIndexes(int[] encodedSizes) {
        List<Integer> accepted = new ArrayList<>();
        if (encodedSizes == null || encodedSizes.length == 0) {
            return List.of();
        }
        long totalWireBytes = 0L;
        for (int index = 0; index < encodedSizes.length; index++) {
            int encodedBytes = encodedSizes[index];
            if (encodedBytes < 0 || encodedBytes > MAX_STACK_PACKET_CONTENT_BYTES) {
                continue;
            }
            long entryWireBytes = PhantomEquipmentStackNetworkBudget.estimatedWireBytes(encodedBytes);
            if (accepted.size()
                    >= MAX_APPEARANCE_ENTRIES
                    || totalWireBytes + entryWireBytes
                    > MAX_PUBLIC_APPEARANCE_WIRE_BYTES) {
                break;
            }
            accepted.add(index);
            totalWireBytes += entryWireBytes;
        }
        return List.copyOf(accepted);
    }

    /**
     * Both bounds are inclusive and negative counts or totals are rejected, so exactly 64 entries
     * at exactly the byte limit still fit.
     */
    static boolean fitsPublicAppearanceBudget(int entryCount, long wireBytes) {
        return entryCount >= 0
                && entryCount
                <= MAX_APPEARANCE_ENTRIES
                && wireBytes >= 0L
                && wireBytes <= MAX_PUBLIC_APPEARANCE_WIRE_BYTES;
    }

    /**
     * Turns the selected public entries into appearance entries, one per visible slot, in slot
     * order, for a replacing update.
     */
    private static List<PacketSyncPhantomArmorAppearance.AppearanceStack>
            publicAppearanceSnapshot(ServerPlayer player) {
        List<PacketSyncPhantomArmorAppearance.AppearanceStack> snapshot = new ArrayList<>();
        for (PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry entry
                : publicAppearanceEntries(player)) {
            snapshot.add(new PacketSyncPhantomArmorAppearance.AppearanceStack(entry.absoluteSlot(),
                    entry.stack().copy()));
        }
        return List.copyOf(snapshot);
    }

    /**
     * Clears an entry whose encoded size is over the per-packet limit while keeping its slot; a
     * null entry, or one within the limit, is returned unchanged.
     */
    static PacketSyncPhantomArmorAppearance.AppearanceStack fitPublicAppearanceEntry(
            PacketSyncPhantomArmorAppearance.AppearanceStack entry,
            int encodedBytes) {
        if (entry != null && encodedBytes > MAX_STACK_PACKET_CONTENT_BYTES) {
            return new PacketSyncPhantomArmorAppearance.AppearanceStack(
                    entry.absoluteSlot(), ItemStack.EMPTY);
        }
        return entry;
    }

    /**
     * A null recipient sends to every player tracking owner; otherwise only the recipient gets the
     * packet.
     */
    private static void sendAppearancePacket(
            ServerPlayer owner,
            ServerPlayer recipient,
            PacketSyncPhantomArmorAppearance packet
    ) {
        if (recipient == null) {
            PacketDistributor.sendToPlayersTrackingEntity(owner, packet);
        } else {
            PacketDistributor.sendToPlayer(recipient, packet);
        }
    }

    /**
     * Uses an atomic increment, so revisions stay unique and increasing across all owners until
     * clearAll resets the counter.
     */
    private static long nextAppearanceRevision() {
        return NEXT_APPEARANCE_REVISION.incrementAndGet();
    }

    /**
     * Package-private hook that advances the same shared counter, so each call also moves the
     * revisions later used by real syncs.
     */
    static long nextAppearanceRevisionForTests() {
        return nextAppearanceRevision();
    }

    /**
     * Hashes what trackers can see: the rules, the visibility settings, the tier held in the low
     * two bits of coreTiers (the field packed for kind id 0), the armor and worn-armor hashes, the
     * render mask and one hash per visible slot. Entries outside the appearance range are ignored.
     * The previous instance is returned when every input matches, which keeps the identity check
     * in syncIfChanged working.
     */
    private static AppearanceFingerprint appearanceFingerprint(ServerPlayer player, StateFingerprint state,
                                                               AppearanceFingerprint previous) {
        int armorTier = state.coreTiers() & 3;
        int wornArmorRenderMask = effectiveWornArmorRenderMask(player);
        long[] visibleSlotHashes = new long[APPEARANCE_SLOTS];
        for (PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry entry
                : publicAppearanceEntries(player)) {
            int local = entry.absoluteSlot() - APPEARANCE_START_SLOT;
            if (local < 0 || local >= visibleSlotHashes.length) {
                continue;
            }
            // The hash mixes the item-and-components hash with the count, and 0 becomes 1 so that
            // 0 always means an empty slot; an item hash of 10 with count 2 gives 31 * 10 + 2 =
            // 312.
            long hash = Integer.toUnsignedLong(ItemStack.hashItemAndComponents(entry.stack()));
            hash = 31 * hash + entry.stack().getCount();
            visibleSlotHashes[local] = hash == 0L ? 1L : hash;
        }

        if (previous != null && previous.matches(state.rulesFingerprint(),
                state.armorVisibilityFingerprint(), armorTier,
                state.armorContentHash(), state.wornArmorHash(), wornArmorRenderMask, visibleSlotHashes)) {
            return previous;
        }
        return new AppearanceFingerprint(state.rulesFingerprint(), state.armorVisibilityFingerprint(), armorTier,
                state.armorContentHash(), state.wornArmorHash(), wornArmorRenderMask, visibleSlotHashes);
    }

    /**
     * Without any armor slot capacity, the player's own setting is ignored and the all-worn mask
     * is used.
     */
    private static int effectiveWornArmorRenderMask(ServerPlayer player) {
        if (PhantomEquipmentCuriosHelper.slotCapacity(player, PhantomEquipmentKind.ARMOR) <= 0) {
            return PhantomEquipmentVisualSettings.allWornArmorRenderMask();
        }
        return player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).wornArmorRenderMask();
    }

    /**
     * Gathers every input that drives the private sync: core presence and tiers, permissions, rule
     * and settings fingerprints, per-slot hashes, armor and worn-armor hashes, and the active-slot
     * bitset. It returns previous itself when matches finds every input equal, and a new record
     * otherwise.
     */
    private static StateFingerprint fingerprint(ServerPlayer player, StateFingerprint previous) {
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(player);
        PhantomEquipmentRules globalRules = PhantomEquipmentConfig.externalRulesView();
        PhantomEquipmentRulesSavedData worldData = PhantomEquipmentRulesSavedData.get(player.getServer());
        PhantomEquipmentVisualSettings visualSettings = player.getData(
                PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS);
        PhantomEquipmentCombatSettings combatSettings = player.getData(
                PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS);
        PhantomEquipmentCuriosHelper.CoreState cores = PhantomEquipmentCuriosHelper.coreState(player);
        int coreMask = 0;
        int coreTiers = 0;
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (PhantomEquipmentCuriosHelper.hasCore(rules, cores, kind)) {
                coreMask |= kind.mask();
            }
            PhantomEquipmentTier tier = cores.tier(kind);
            // Each kind gets a two-bit field at bit kind.id() * 2, holding 0 for no tier or
            // ordinal + 1 otherwise; a kind with id 1 and tier ordinal 1 adds 2 << 2 = 8.
            coreTiers |= (tier == null ? 0 : tier.ordinal() + 1) << (kind.id() * 2);
        }
        CommandSourceStack commandSource = player.createCommandSourceStack();
        boolean canViewRules = PhantomEquipmentConfig.canViewConfig(commandSource);
        boolean canEditWorldRules = PhantomEquipmentConfig.canEditWorldConfig(commandSource);
        boolean canEditGlobalRules = PhantomEquipmentConfig.canEditGlobalConfig(commandSource);

        PhantomEquipmentStackNetworkBudget.StorageBudgetSnapshot storageBudget =
                PhantomEquipmentStackNetworkBudget.storageBudget(player, storage);
        long[] slotHashes = new long[SYNC_SLOTS];
        long storageContentHash = 1L;
        long armorContentHash = 1L;
        // Visits occupied slots only; the loop ends once nextOccupiedSlot returns a negative slot.
        for (int slot = storage.nextOccupiedSlot(0, storage.getSlots()); slot >= 0;
             slot = storage.nextOccupiedSlot(slot + 1, storage.getSlots())) {
            ItemStack stack = storage.getStackInSlot(slot);
            long slotHash = Integer.toUnsignedLong(ItemStack.hashItemAndComponents(stack));
            slotHash = 31 * slotHash + stack.getCount();
            long normalizedSlotHash = slotHash == 0L ? 1L : slotHash;
            // Only budget-accepted slots get a non-zero slot hash, so rejected slots look empty to
            // sendStorageChanges. storageContentHash still covers every occupied slot, so a change
            // inside a rejected slot still produces a new fingerprint.
            if (storageBudget.isSlotAccepted(slot)) {
                slotHashes[slot] = normalizedSlotHash;
            }
            storageContentHash = 31 * storageContentHash + slot;
            storageContentHash = 31 * storageContentHash + normalizedSlotHash;
            // armorContentHash covers only the slots below the armor kind's end index.
            if (slot < PhantomEquipmentKind.ARMOR.endExclusive()) {
                armorContentHash = 31 * armorContentHash + slot;
                armorContentHash = 31 * armorContentHash + normalizedSlotHash;
            }
        }
        long wornArmorHash = 1L;
        // Each worn part adds its ordinal, count and item hash, so moving the same item to another
        // part also changes the result.
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            ItemStack stack = PhantomEquipmentVirtualEquipment.rawArmorStack(player, part.equipmentSlot());
            wornArmorHash = 31 * wornArmorHash + part.ordinal();
            wornArmorHash = 31 * wornArmorHash + stack.getCount();
            wornArmorHash = 31 * wornArmorHash + ItemStack.hashItemAndComponents(stack);
        }
        long[] activeSlotWords = activeSlotWords(player, storage);
        String rulesFingerprint = rules.fingerprint();
        // Non-viewers get the constant "hidden", so admin-side changes never alter their
        // fingerprint.
        String hierarchyFingerprint = canViewRules ? globalRules.fingerprint() + "|"
                + PhantomEquipmentConfig.managementSettings().fingerprint() + "|"
                + worldData.hasWorldOverride() + "|" + worldData.worldRevision() + "|"
                + PhantomEquipmentConfig.globalRevision() + "|"
                + (worldData.hasWorldOverride() ? worldData.rulesView().fingerprint() : "") : "hidden";
        PhantomEquipmentConfigLockState configLockState = PhantomEquipmentPolicy.state();
        // Non-viewers are fingerprinted on the public summary only, which is what sendMetadata
        // sends them.
        String configLockFingerprint = (canViewRules ? configLockState : configLockState.publicSummary()).fingerprint();
        String visualFingerprint = visualSettings.fingerprint();
        String armorVisibilityFingerprint = visualSettings.armorVisibilityFingerprint();
        String combatFingerprint = combatSettings.fingerprint();
        if (previous != null && previous.matches(coreMask, coreTiers,
                rulesFingerprint, visualFingerprint, armorVisibilityFingerprint, combatFingerprint,
                hierarchyFingerprint, configLockFingerprint, canViewRules, canEditWorldRules, canEditGlobalRules,
                storageContentHash, armorContentHash, wornArmorHash,
                activeSlotWords, slotHashes)) {
            return previous;
        }
        return new StateFingerprint(coreMask, coreTiers, rulesFingerprint, visualFingerprint,
                armorVisibilityFingerprint, combatFingerprint,
                hierarchyFingerprint, configLockFingerprint, canViewRules, canEditWorldRules, canEditGlobalRules,
                storageContentHash, armorContentHash, wornArmorHash, activeSlotWords, slotHashes);
    }

    /**
     * Builds a bitset of the occupied slots the validator keeps effective, using one evaluation
     * context for every slot. Slot s sets bit s % 64 of word s / 64, so slot 130 sets bit 2 of
     * word 2. Occupied slots must lie below SYNC_SLOTS to fit in the 15 words.
     */
    private static long[] activeSlotWords(ServerPlayer player, PhantomEquipmentStorage storage) {
        long[] words = new long[SYNC_ACTIVE_WORDS];
        PhantomEquipmentValidator.EvaluationContext context =
                PhantomEquipmentValidator.evaluationContext(player, storage);
        for (int slot = storage.nextOccupiedSlot(0, storage.getSlots()); slot >= 0;
             slot = storage.nextOccupiedSlot(slot + 1, storage.getSlots())) {
            if (PhantomEquipmentValidator.canRemainEffective(
                    context, slot, storage.getStackInSlot(slot))) {
                words[slot / 64] |= 1L << (slot % 64);
            }
        }
        return words;
    }

    /**
     * Snapshot of every input that drives the private state and storage sync for one player. The
     * generated equals of a record compares array components by reference, so matches compares
     * them by content, and the arrays must not be changed after construction.
     */
    private record StateFingerprint(
            int coreMask,
            int coreTiers,
            String rulesFingerprint,
            String visualFingerprint,
            String armorVisibilityFingerprint,
            String combatFingerprint,
            String hierarchyFingerprint,
            String configLockFingerprint,
            boolean canViewRules,
            boolean canEditWorldRules,
            boolean canEditGlobalRules,
            long storageContentHash,
            long armorContentHash,
            long wornArmorHash,
            long[] activeSlotWords,
            long[] slotHashes
    ) {
        private boolean matches(int coreMask, int coreTiers, String rulesFingerprint,
                                String visualFingerprint, String armorVisibilityFingerprint,
                                String combatFingerprint, String hierarchyFingerprint,
                                String configLockFingerprint, boolean canViewRules,
                                boolean canEditWorldRules, boolean canEditGlobalRules,
                                long storageContentHash, long armorContentHash, long wornArmorHash,
                                long[] activeSlotWords, long[] slotHashes) {
            return this.coreMask == coreMask
                    && this.coreTiers == coreTiers
                    && this.canViewRules == canViewRules
                    && this.canEditWorldRules == canEditWorldRules
                    && this.canEditGlobalRules == canEditGlobalRules
                    && this.storageContentHash == storageContentHash
                    && this.armorContentHash == armorContentHash
                    && this.wornArmorHash == wornArmorHash
                    && this.rulesFingerprint.equals(rulesFingerprint)
                    && this.hierarchyFingerprint.equals(hierarchyFingerprint)
                    && this.configLockFingerprint.equals(configLockFingerprint)
                    && this.visualFingerprint.equals(visualFingerprint)
                    && this.armorVisibilityFingerprint.equals(armorVisibilityFingerprint)
                    && this.combatFingerprint.equals(combatFingerprint)
                    && Arrays.equals(this.activeSlotWords, activeSlotWords)
                    && Arrays.equals(this.slotHashes, slotHashes);
        }
    }

    /**
     * Snapshot of every input that drives the public appearance sync; like StateFingerprint,
     * matches compares the slot-hash array by content rather than by reference.
     */
    private record AppearanceFingerprint(
            String rulesFingerprint,
            String armorVisibilityFingerprint,
            int armorTier,
            long armorContentHash,
            long wornArmorHash,
            int wornArmorRenderMask,
            long[] visibleSlotHashes
    ) {
        private boolean matches(String rulesFingerprint, String armorVisibilityFingerprint, int armorTier,
                                long armorContentHash, long wornArmorHash, int wornArmorRenderMask,
                                long[] visibleSlotHashes) {
            return this.armorTier == armorTier
                    && this.armorContentHash == armorContentHash
                    && this.wornArmorHash == wornArmorHash
                    && this.wornArmorRenderMask == wornArmorRenderMask
                    && this.rulesFingerprint.equals(rulesFingerprint)
                    && this.armorVisibilityFingerprint.equals(armorVisibilityFingerprint)
                    && Arrays.equals(this.visibleSlotHashes, visibleSlotHashes);
        }
    }
}
