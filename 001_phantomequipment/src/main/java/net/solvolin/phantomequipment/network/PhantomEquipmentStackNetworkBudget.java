/*
 * Measures how many bytes each item stack takes when written with the item stream codec into a
 * capped buffer, and decides whether a player's phantom equipment storage stays within the network
 * size limits. Per-stack sizes are kept in a weak, identity-keyed cache, checked against item,
 * count, component patch and registry instance. Per-storage snapshots of accepted and rejected
 * slots and their total wire bytes are kept in a second weak cache, checked against storage
 * revision and a content fingerprint. Single mutations are priced against the snapshot, with a
 * full walk of the storage when other slots are already rejected. Replacement sessions keep a
 * running total across a series of admit and commit calls, so that a valid storage stays valid and
 * an invalid one only moves towards validity.
 */
package net.solvolin.phantomequipment.network;

import io.netty.buffer.Unpooled;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToIntFunction;

import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.connection.ConnectionType;

public final class PhantomEquipmentStackNetworkBudget {
    /**
     * Cap on entries in the per-stack cache; trimToSize evicts the least recently accessed entries
     * beyond it.
     */
    private static final int MAX_CACHE_ENTRIES = 256;
    private static final int MAX_STORAGE_CACHE_ENTRIES = 256;
    /**
     * References to cached stacks are enqueued here once their stack is collected, and
     * purgeStaleEntries drains the queue to drop their entries.
     */
    private static final ReferenceQueue<ItemStack> STALE_STACKS = new ReferenceQueue<>();
    /**
     * The third argument makes this LinkedHashMap access-ordered, so get and put move an entry to
     * the tail and the head entry is the least recently used. Keys compare by referent identity,
     * not by ItemStack equality. Every access synchronizes on the map itself.
     */
    private static final Map<IdentityWeakReference<ItemStack>, CachedDecision> CACHE = new LinkedHashMap<>(
            64,
            0.75F,
            true);
    private static final ReferenceQueue<PhantomEquipmentStorage> STALE_STORAGES = new ReferenceQueue<>();
    /**
     * Same layout as CACHE, keyed by storage identity and holding the last snapshot built for each
     * storage.
     */
    private static final Map<IdentityWeakReference<PhantomEquipmentStorage>, StorageBudgetSnapshot> STORAGE_CACHE = new LinkedHashMap<>(
            64,
            0.75F,
            true);
    /**
     * Read and reset only through the test hooks, so tests can count how often snapshots and
     * sessions are built.
     */
    private static final AtomicLong STORAGE_BUDGET_BUILD_COUNT = new AtomicLong();
    private static final AtomicLong REPLACEMENT_SESSION_BUILD_COUNT = new AtomicLong();

    private PhantomEquipmentStackNetworkBudget() {
    }

    /**
     * Non-server players and empty stacks always pass. Other stacks pass when encodedSize reports
     * a non-negative length, that is, when they encode within the fragmented-stack byte cap.
     */
    public static boolean isWithinBudget(Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer serverPlayer) || stack == null || stack.isEmpty())
            return true;

        return encodedSize(serverPlayer, stack) >= 0;
    }

    /**
     * For non-server players everything is admitted. Otherwise the slot range is checked before
     * the candidate's emptiness, so an out-of-range slot is refused even for an empty candidate.
     */
    public static boolean canAdmitStorageMutation(
            Player player,
            PhantomEquipmentStorage storage,
            int absoluteSlot,
            ItemStack candidate) {
        if (!(player instanceof ServerPlayer serverPlayer))
            return true;
        if (storage == null || absoluteSlot < 0 || absoluteSlot >= storage.getSlots())
            return false;
        if (candidate == null || candidate.isEmpty())
            return true;

        var budget = storageBudget(serverPlayer, storage);
        return budget.canAdmitReplacement(serverPlayer, storage, absoluteSlot, candidate);
    }

    /**
     * The session is priced against its own running total, which later commit calls update, not
     * against the live storage.
     */
    public static ReplacementBudgetSession beginReplacementSession(
            Player player,
            PhantomEquipmentStorage storage) {
        REPLACEMENT_SESSION_BUILD_COUNT.incrementAndGet();
        return new ReplacementBudgetSession(player, storage);
    }

    /**
     * Test-only: sizes come straight from the array and the given function, with no player,
     * storage or cache involved.
     */
    static ReplacementBudgetSession replacementSessionForTests(
            int[] initialEncodedSizes,
            BitSet initialOccupiedSlots,
            ToIntFunction<ItemStack> encodedSizeFunction) {
        REPLACEMENT_SESSION_BUILD_COUNT.incrementAndGet();
        return new ReplacementBudgetSession(
                initialEncodedSizes,
                initialOccupiedSlots,
                encodedSizeFunction);
    }

    /**
     * Returns the cached snapshot when the storage revision, content fingerprint and registry
     * instance all match. Otherwise it rebuilds, re-encoding only the slots whose content stamp
     * differs from the previous snapshot made under the same registry.
     */
    public static StorageBudgetSnapshot storageBudget(ServerPlayer player, PhantomEquipmentStorage storage) {
        if (player == null || storage == null)
            return StorageBudgetSnapshot.empty();

        long revision = storage.revision();
        // Computed outside the lock by walking every occupied slot, so it catches content changes
        // the revision number alone may not reflect.
        long contentFingerprint = storageContentFingerprint(storage);
        int registryIdentityHash = System.identityHashCode(player.registryAccess());
        StorageBudgetSnapshot previousSnapshot;
        // The lock is dropped before rebuilding so encoding never runs while holding
        // STORAGE_CACHE. Two threads may rebuild the same storage at once; the later put wins.
        synchronized (STORAGE_CACHE) {
            purgeStaleStorageEntries();

            previousSnapshot = STORAGE_CACHE.get(IdentityWeakReference.lookup(storage));
            if (previousSnapshot != null && previousSnapshot.matches(
                    revision,
                    contentFingerprint,
                    registryIdentityHash))
                return previousSnapshot;
        }

        // Encoded sizes depend on the registry access used to encode them, so old sizes are reused
        // only under the same registry instance.
        boolean canReusePreviousEncodings = previousSnapshot != null
                && previousSnapshot.matchesRegistry(registryIdentityHash);
        STORAGE_BUDGET_BUILD_COUNT.incrementAndGet();
        int[] encodedSizes = new int[storage.getSlots()];
        // -1 marks both empty slots and stacks that failed to encode.
        Arrays.fill(encodedSizes, -1);
        long[] contentStamps = new long[storage.getSlots()];
        BitSet acceptedSlots = new BitSet(storage.getSlots());
        BitSet rejectedSlots = new BitSet(storage.getSlots());
        long totalWireBytes = 0;
        boolean aggregateExhausted = false;
        for (int slot = storage.nextOccupiedSlot(0, storage.getSlots()); slot >= 0; slot = storage.nextOccupiedSlot(
                slot + 1,
                storage.getSlots())) {
            var stack = storage.getStackInSlot(slot);
            long contentStamp = stackContentStamp(slot, stack);
            contentStamps[slot] = contentStamp;
            // Empty slots keep stamp 0 in a snapshot and stackContentStamp never returns 0, so a
            // slot that was empty before never reuses a stale size.
            int encodedBytes = canReusePreviousEncodings
                    && previousSnapshot.contentStamp(slot) == contentStamp
                            ? previousSnapshot.encodedSize(slot)
                            : encodedSize(player, stack);
            encodedSizes[slot] = encodedBytes;
            // An unencodable stack is rejected but adds nothing to the total and does not end the
            // aggregate, so later slots can still be accepted.
            if (encodedBytes < 0) {
                rejectedSlots.set(slot);
                continue;
            }

            long entryWireBytes = estimatedWireBytes(encodedBytes);
            // Greedy acceptance in slot order: once one entry overflows, every later encodable
            // stack is rejected too, even one small enough to fit. With a 100-byte limit and
            // entries of 60, 50 and 30, the first is accepted (total 60), 110 overflows, and the
            // 30 is rejected as well.
            if (!aggregateExhausted && totalWireBytes + entryWireBytes
                    <= PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES) {
                acceptedSlots.set(slot);
                totalWireBytes += entryWireBytes;
            } else {
                aggregateExhausted = true;
                rejectedSlots.set(slot);
            }
        }

        // Only accepted entries are added to the total, so it never exceeds
        // MAX_PRIVATE_STORAGE_WIRE_BYTES before the int cast.
        var snapshot = new StorageBudgetSnapshot(
                revision,
                contentFingerprint,
                registryIdentityHash,
                acceptedSlots,
                rejectedSlots,
                encodedSizes,
                contentStamps,
                (int) totalWireBytes);
        synchronized (STORAGE_CACHE) {
            purgeStaleStorageEntries();
            // Removing first makes the new tracked key replace the old key object; a plain put on
            // an equal key would keep the old key and only swap the value.
            IdentityWeakReference<PhantomEquipmentStorage> lookup = IdentityWeakReference.lookup(storage);
            STORAGE_CACHE.remove(lookup);
            STORAGE_CACHE.put(IdentityWeakReference.tracked(storage, STALE_STORAGES), snapshot);
            trimToSize(STORAGE_CACHE, MAX_STORAGE_CACHE_ENTRIES);
        }
        return snapshot;
    }

    /**
     * Returns the encoded length, or -1 when the player or stack is null, or encoding fails or
     * exceeds the fragmented-stack cap. A cache hit needs the same ItemStack instance plus equal
     * item, count, component patch and registry instance, so a stack changed in place misses and
     * is encoded again.
     */
    public static int encodedSize(Player player, ItemStack stack) {
        if (player == null || stack == null)
            return -1;

        DataComponentPatch components = stack.getComponentsPatch();
        synchronized (CACHE) {
            purgeStaleEntries();
            CachedDecision cached = CACHE.get(IdentityWeakReference.lookup(stack));
            if (cached != null && cached.matches(player, stack, components))
                return cached.encodedBytes;
        }

        // Encoding runs outside the lock, so concurrent misses for one stack may both encode; the
        // last cacheDecision wins.
        byte[] encoded = encodeUncached(player, stack);
        int encodedBytes = encoded == null ? -1 : encoded.length;
        cacheDecision(player, stack, components, encodedBytes);
        return encodedBytes;
    }

    /**
     * Always encodes afresh because the caller needs the bytes, not just the size, then refreshes
     * the size cache with the result.
     */
    public static byte[] encode(Player player, ItemStack stack) {
        var encoded = encodeUncached(player, stack);
        if (player != null && stack != null) {
            cacheDecision(
                    player,
                    stack,
                    stack.getComponentsPatch(),
                    encoded == null ? -1 : encoded.length);
        }

        return encoded;
    }

    /**
     * The buffer starts at 256 bytes and can grow only to MAX_FRAGMENTED_STACK_BYTES. Writing past
     * that makes Netty throw, which the catch turns into null, as it does for codec failures and
     * linkage errors. The readableBytes check enforces the same cap. The finally block releases
     * the buffer on every path.
     */
    private static byte[] encodeUncached(Player player, ItemStack stack) {
        if (player == null || stack == null)
            return null;

        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(256, PhantomEquipmentNetworkLimits.MAX_FRAGMENTED_STACK_BYTES),
                player.registryAccess(),
                ConnectionType.NEOFORGE);

        try {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
            if (buffer.readableBytes() > PhantomEquipmentNetworkLimits.MAX_FRAGMENTED_STACK_BYTES)
                return null;

            byte[] encoded = new byte[buffer.readableBytes()];
            buffer.getBytes(buffer.readerIndex(), encoded);
            return encoded;
        } catch (RuntimeException | LinkageError exception) {
            return null;
        } finally {
            buffer.release();
        }
    }

    /**
     * Adds the per-entry overhead to an encoded length, computing in long and clamping at
     * Integer.MAX_VALUE. A negative, failed size maps to Integer.MAX_VALUE, so it can never fit
     * any budget.
     */
    public static int estimatedWireBytes(int encodedStackBytes) {
        if (encodedStackBytes < 0)
            return Integer.MAX_VALUE;

        long estimated = (long) encodedStackBytes + PhantomEquipmentNetworkLimits.STACK_ENTRY_WIRE_OVERHEAD_BYTES;
        return estimated >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) estimated;
    }

    static int cacheSizeForTests() {
        synchronized (CACHE) {
            purgeStaleEntries();
            return CACHE.size();
        }
    }

    static int maximumCacheEntriesForTests() {
        return MAX_CACHE_ENTRIES;
    }

    static long storageContentFingerprintForTests(PhantomEquipmentStorage storage) {
        return storageContentFingerprint(storage);
    }

    public static long storageBudgetBuildCountForTests() {
        return STORAGE_BUDGET_BUILD_COUNT.get();
    }

    public static void resetStorageBudgetBuildCountForTests() {
        STORAGE_BUDGET_BUILD_COUNT.set(0);
        REPLACEMENT_SESSION_BUILD_COUNT.set(0);
        synchronized (STORAGE_CACHE) {
            STORAGE_CACHE.clear();
            purgeStaleStorageEntries();
        }
    }

    public static long replacementSessionBuildCountForTests() {
        return REPLACEMENT_SESSION_BUILD_COUNT.get();
    }

    /**
     * Test-only copy of the acceptance loop in storageBudget over a plain size array: negative
     * sizes are skipped without ending the aggregate, and after the first overflow every later
     * slot is left unaccepted.
     */
    static BitSet acceptedSlotsForEncodedSizesForTests(int[] encodedSizes, int maximumWireBytes) {
        BitSet accepted = new BitSet(encodedSizes.length);
        long total = 0;
        boolean aggregateExhausted = false;
        for (int slot = 0; slot < encodedSizes.length; slot++) {
            int encodedBytes = encodedSizes[slot];
            if (encodedBytes < 0)
                continue;

            long entry = estimatedWireBytes(encodedBytes);
            if (!aggregateExhausted && total + entry <= maximumWireBytes) {
                accepted.set(slot);
                total += entry;
            } else {
                aggregateExhausted = true;
            }
        }

        return accepted;
    }

    /**
     * Replaces any entry for the same stack instance with one registered on STALE_STACKS, then
     * trims the map back to MAX_CACHE_ENTRIES.
     */
    private static void cacheDecision(
            Player player,
            ItemStack stack,
            DataComponentPatch components,
            int encodedBytes) {
        synchronized (CACHE) {
            purgeStaleEntries();
            IdentityWeakReference<ItemStack> lookup = IdentityWeakReference.lookup(stack);
            CACHE.remove(lookup);
            CACHE.put(
                    IdentityWeakReference.tracked(stack, STALE_STACKS),
                    CachedDecision.of(player, stack, components, encodedBytes));
            trimToSize(CACHE, MAX_CACHE_ENTRIES);
        }
    }

    /**
     * Removes from the head of the key set, which in both access-ordered caches is the least
     * recently used entry.
     */
    private static <K, V> void trimToSize(Map<K, V> cache, int maximumSize) {
        while (cache.size() > maximumSize)
            cache.remove(cache.keySet().iterator().next());
    }

    /**
     * Callers hold the CACHE lock. A collected reference's get() returns null, but equals still
     * matches the same reference object and its hash is stored, so remove finds the entry through
     * the enqueued key itself.
     */
    private static void purgeStaleEntries() {
        IdentityWeakReference<?> stale;
        while ((stale = (IdentityWeakReference<?>) STALE_STACKS.poll()) != null)
            CACHE.remove(stale);
    }

    private static void purgeStaleStorageEntries() {
        IdentityWeakReference<?> stale;
        while ((stale = (IdentityWeakReference<?>) STALE_STORAGES.poll()) != null)
            STORAGE_CACHE.remove(stale);
    }

    /**
     * Folds each occupied slot's content stamp in slot order, then the occupied count. An empty
     * storage therefore gets the seed mixed with 0.
     */
    private static long storageContentFingerprint(PhantomEquipmentStorage storage) {
        long fingerprint = 0xcbf29ce484222325L;
        int occupied = 0;
        for (int slot = storage.nextOccupiedSlot(0, storage.getSlots()); slot >= 0; slot = storage.nextOccupiedSlot(
                slot + 1,
                storage.getSlots())) {
            var stack = storage.getStackInSlot(slot);
            fingerprint = mixFingerprint(fingerprint, stackContentStamp(slot, stack));
            occupied++;
        }

        return mixFingerprint(fingerprint, occupied);
    }

    /**
     * Mixes the slot index, stack instance identity, item identity, count and the
     * item-plus-components hash. Because instance identity is included, swapping a stack for an
     * equal copy still changes the stamp and forces a re-encode. Zero is remapped to 1 so a real
     * stamp never equals the 0 stored for empty slots.
     */
    private static long stackContentStamp(int slot, ItemStack stack) {
        long stamp = 0xcbf29ce484222325L;
        stamp = mixFingerprint(stamp, slot);
        stamp = mixFingerprint(stamp, System.identityHashCode(stack));
        stamp = mixFingerprint(stamp, System.identityHashCode(stack.getItem()));
        stamp = mixFingerprint(stamp, stack.getCount());
        stamp = mixFingerprint(stamp, ItemStack.hashItemAndComponents(stack));
        return stamp == 0 ? 1 : stamp;
    }

    // FNV-1a style mixing step
    private static long mixFingerprint(long current, long value) {
        current ^= value;
        current *= 0x100000001b3L;
        return current;
    }

    /**
     * The component patch is held weakly so the cache does not keep patches alive. Once the patch
     * is collected, matches fails and the size is recomputed.
     */
    private record CachedDecision(
            Item item,
            WeakReference<DataComponentPatch> components,
            int count,
            int registryIdentityHash,
            int encodedBytes) {
        private static CachedDecision of(
                Player player,
                ItemStack stack,
                DataComponentPatch components,
                int encodedBytes) {
            return new CachedDecision(
                    stack.getItem(),
                    new WeakReference<>(components),
                    stack.getCount(),
                    System.identityHashCode(player.registryAccess()),
                    encodedBytes);
        }

        /**
         * Item and registry are compared by identity, the component patch by equals.
         */
        private boolean matches(
                Player player,
                ItemStack stack,
                DataComponentPatch currentComponents) {
            DataComponentPatch cachedComponents = this.components.get();
            return item == stack.getItem()
                    && cachedComponents != null
                    && cachedComponents.equals(currentComponents)
                    && count == stack.getCount()
                    && registryIdentityHash == System.identityHashCode(player.registryAccess());
        }
    }

    /**
     * Result of one storage pass: which slots fit, which were rejected, each slot's encoded size
     * and content stamp, and the accepted total.
     */
    public static final class StorageBudgetSnapshot {
        /**
         * Shared result for a null player or storage. It has no slots, so every slot query reports
         * not accepted, a size of -1 or a stamp of 0.
         */
        private static final StorageBudgetSnapshot EMPTY = new StorageBudgetSnapshot(
                0,
                0,
                0,
                new BitSet(),
                new BitSet(),
                new int[0],
                new long[0],
                0);

        private final long storageRevision;
        private final long contentFingerprint;
        private final int registryIdentityHash;
        private final BitSet acceptedSlots;
        private final BitSet rejectedSlots;
        private final int[] encodedSizes;
        private final long[] contentStamps;
        private final int totalWireBytes;

        private StorageBudgetSnapshot(
                long storageRevision,
                long contentFingerprint,
                int registryIdentityHash,
                BitSet acceptedSlots,
                BitSet rejectedSlots,
                int[] encodedSizes,
                long[] contentStamps,
                int totalWireBytes) {
            this.storageRevision = storageRevision;
            this.contentFingerprint = contentFingerprint;
            this.registryIdentityHash = registryIdentityHash;
            // Copies keep the cached snapshot from changing through the arrays and BitSets the
            // builder passed in.
            this.acceptedSlots = (BitSet) acceptedSlots.clone();
            this.rejectedSlots = (BitSet) rejectedSlots.clone();
            this.encodedSizes = encodedSizes.clone();
            this.contentStamps = contentStamps.clone();
            this.totalWireBytes = totalWireBytes;
        }

        private static StorageBudgetSnapshot empty() {
            return EMPTY;
        }

        private boolean matches(
                long revision,
                long fingerprint,
                int currentRegistryIdentityHash) {
            return storageRevision == revision
                    && contentFingerprint == fingerprint
                    && matchesRegistry(currentRegistryIdentityHash);
        }

        private boolean matchesRegistry(int currentRegistryIdentityHash) {
            return registryIdentityHash == currentRegistryIdentityHash;
        }

        public boolean isSlotAccepted(int absoluteSlot) {
            return absoluteSlot >= 0
                    && absoluteSlot < encodedSizes.length
                    && acceptedSlots.get(absoluteSlot);
        }

        /**
         * Also -1 for out-of-range slots, the same as for empty or unencodable ones.
         */
        public int encodedSize(int absoluteSlot) {
            return absoluteSlot >= 0 && absoluteSlot < encodedSizes.length
                    ? encodedSizes[absoluteSlot]
                    : -1;
        }

        /**
         * Out-of-range slots report 0, the same value stored for empty slots.
         */
        private long contentStamp(int absoluteSlot) {
            return absoluteSlot >= 0 && absoluteSlot < contentStamps.length
                    ? contentStamps[absoluteSlot]
                    : 0;
        }

        public int totalWireBytes() {
            return totalWireBytes;
        }

        /**
         * True only if no slot was rejected, whether for failing to encode or for overflowing the
         * aggregate.
         */
        public boolean isFullyAccepted() {
            return rejectedSlots.isEmpty()
                    && totalWireBytes <= PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES;
        }

        /**
         * The snapshot is taken as describing this storage; the storage itself is used only for
         * the range check and the full walk. The fast path prices the change as the cached total,
         * minus the slot's current accepted entry, plus the candidate's entry. For example, a
         * total of 900 with a 100-byte slot replaced by a 150-byte candidate is checked as 950
         * against the limit.
         */
        public boolean canAdmitReplacement(
                ServerPlayer player,
                PhantomEquipmentStorage storage,
                int absoluteSlot,
                ItemStack candidate) {
            if (player == null || storage == null || absoluteSlot < 0
                    || absoluteSlot >= storage.getSlots())
                return false;
            if (candidate == null || candidate.isEmpty())
                return true;

            int candidateBytes = PhantomEquipmentStackNetworkBudget.encodedSize(player, candidate);
            if (candidateBytes < 0)
                return false;

            // Other rejected slots make the cached total unreliable, so re-check the whole storage
            if (hasRejectedSlotOtherThan(absoluteSlot)) {
                return fitsCompleteReplacement(player, storage, absoluteSlot, candidate);
            }

            // When at most this slot was rejected, the cached total covers every other occupied
            // slot exactly. A slot that was not accepted contributes nothing to subtract.
            long previousWireBytes = isSlotAccepted(absoluteSlot)
                    ? estimatedWireBytes(encodedSize(absoluteSlot))
                    : 0;
            long replacementWireBytes = estimatedWireBytes(candidateBytes);
            return totalWireBytes - previousWireBytes + replacementWireBytes
                    <= PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES;
        }

        /**
         * Answers with at most two nextSetBit calls: the first rejected slot, and whether another
         * follows it.
         */
        private boolean hasRejectedSlotOtherThan(int absoluteSlot) {
            int first = rejectedSlots.nextSetBit(0);
            if (first < 0)
                return false;
            if (first != absoluteSlot)
                return true;

            return rejectedSlots.nextSetBit(first + 1) >= 0;
        }
    }

    /**
     * Running budget for a series of edits. admit only tests a change; commit tests it and records
     * it in the session's own sizes and occupancy, leaving the storage untouched. Its state is
     * unsynchronized.
     */
    public static final class ReplacementBudgetSession {
        private final Player player;
        private final PhantomEquipmentStorage storage;
        private final ToIntFunction<ItemStack> encodedSizeFunction;
        private final int[] encodedSizes;
        private final BitSet occupiedSlots;
        private long totalWireBytes;
        private int invalidStackCount;
        private int initialVisitedSlots;
        private int transitionCount;

        /**
         * With a server player, initial sizes come from the cached storage snapshot; for other
         * players each occupied stack is encoded directly. Slots rejected only for overflowing the
         * aggregate still carry their size, so the starting total can exceed the limit. A null
         * player or storage leaves no size function, and admit and commit then accept everything.
         */
        private ReplacementBudgetSession(Player player, PhantomEquipmentStorage storage) {
            this.player = player;
            this.storage = storage;
            this.encodedSizeFunction = player == null
                    ? null
                    : stack -> PhantomEquipmentStackNetworkBudget.encodedSize(player, stack);
            int slots = storage == null ? 0 : storage.getSlots();
            this.encodedSizes = new int[slots];
            Arrays.fill(this.encodedSizes, -1);
            this.occupiedSlots = new BitSet(slots);
            if (player == null || storage == null)
                return;

            var snapshot = player instanceof ServerPlayer serverPlayer
                    ? PhantomEquipmentStackNetworkBudget.storageBudget(serverPlayer, storage)
                    : null;
            for (int slot = storage.nextOccupiedSlot(0, slots); slot >= 0; slot = storage.nextOccupiedSlot(
                    slot + 1,
                    slots)) {
                initialVisitedSlots++;
                occupiedSlots.set(slot);
                int encodedBytes = snapshot == null
                        ? PhantomEquipmentStackNetworkBudget.encodedSize(
                                player,
                                storage.getStackInSlot(slot))
                        : snapshot.encodedSize(slot);
                encodedSizes[slot] = encodedBytes;
                if (encodedBytes < 0) {
                    invalidStackCount++;
                } else {
                    totalWireBytes += PhantomEquipmentStackNetworkBudget.estimatedWireBytes(encodedBytes);
                }
            }
        }

        /**
         * The loop stops at the first set bit past the array, and nextSetBit ascends, so occupied
         * bits beyond the sizes are ignored.
         */
        private ReplacementBudgetSession(
                int[] initialEncodedSizes,
                BitSet initialOccupiedSlots,
                ToIntFunction<ItemStack> encodedSizeFunction) {
            this.player = null;
            this.storage = null;
            this.encodedSizeFunction = Objects.requireNonNull(
                    encodedSizeFunction,
                    "encodedSizeFunction");
            this.encodedSizes = initialEncodedSizes.clone();
            this.occupiedSlots = (BitSet) initialOccupiedSlots.clone();
            for (int slot = occupiedSlots.nextSetBit(0); slot >= 0 && slot < encodedSizes.length;
                    slot = occupiedSlots.nextSetBit(slot + 1)) {
                initialVisitedSlots++;
                int encodedBytes = encodedSizes[slot];
                if (encodedBytes < 0) {
                    invalidStackCount++;
                } else {
                    totalWireBytes += PhantomEquipmentStackNetworkBudget.estimatedWireBytes(encodedBytes);
                }
            }
        }

        /**
         * Builds the resulting state without storing it, though it still encodes the candidate and
         * counts a transition. An out-of-range slot yields null and is refused.
         */
        public boolean admit(int absoluteSlot, ItemStack candidate) {
            if (encodedSizeFunction == null)
                return true;

            var transition = transition(absoluteSlot, candidate);
            return transition != null && transition.accepted;
        }

        /**
         * Writes to the arrays happen only after transition has accepted, which also guarantees
         * the slot is in range. An empty candidate clears the slot's occupancy.
         */
        public boolean commit(int absoluteSlot, ItemStack candidate) {
            if (encodedSizeFunction == null)
                return true;

            var transition = transition(absoluteSlot, candidate);
            if (transition == null || !transition.accepted)
                return false;

            totalWireBytes = transition.totalWireBytes;
            invalidStackCount = transition.invalidStackCount;
            encodedSizes[absoluteSlot] = transition.candidateEncodedBytes;
            if (candidate == null || candidate.isEmpty()) {
                occupiedSlots.clear(absoluteSlot);
                encodedSizes[absoluteSlot] = -1;
            } else {
                occupiedSlots.set(absoluteSlot);
            }

            return true;
        }

        public long totalWireBytes() {
            return totalWireBytes;
        }

        public int invalidStackCount() {
            return invalidStackCount;
        }

        public boolean isFullyValid() {
            return invalidStackCount == 0
                    && totalWireBytes <= PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES;
        }

        int initialVisitedSlotsForTests() {
            return initialVisitedSlots;
        }

        int transitionCountForTests() {
            return transitionCount;
        }

        /**
         * Subtracts the old entry when the slot was occupied and encodable, adds the candidate's
         * entry, and drops the invalid count when the old stack was unencodable. With a total of
         * 950, an old entry of 100, a candidate of 80 and a limit of 1000, the next total is 930;
         * both states are valid, so the change is accepted.
         */
        private Transition transition(int absoluteSlot, ItemStack candidate) {
            transitionCount++;
            if (encodedSizeFunction == null) {
                return new Transition(true, totalWireBytes, invalidStackCount, -1);
            }
            if (absoluteSlot < 0 || absoluteSlot >= encodedSizes.length)
                return null;

            boolean candidateOccupied = candidate != null && !candidate.isEmpty();
            int candidateEncodedBytes = candidateOccupied
                    ? encodedSizeFunction.applyAsInt(candidate)
                    : -1;
            if (candidateOccupied && candidateEncodedBytes < 0) {
                // An unencodable candidate is refused outright, and the result carries the
                // unchanged totals.
                return new Transition(
                        false,
                        totalWireBytes,
                        invalidStackCount,
                        candidateEncodedBytes);
            }

            boolean oldOccupied = occupiedSlots.get(absoluteSlot);
            int oldEncodedBytes = encodedSizes[absoluteSlot];
            boolean oldInvalid = oldOccupied && oldEncodedBytes < 0;
            int nextInvalidStackCount = invalidStackCount - (oldInvalid ? 1 : 0);
            long nextTotalWireBytes = totalWireBytes;
            if (oldOccupied && oldEncodedBytes >= 0) {
                nextTotalWireBytes -= PhantomEquipmentStackNetworkBudget.estimatedWireBytes(oldEncodedBytes);
            }
            if (candidateOccupied) {
                nextTotalWireBytes += PhantomEquipmentStackNetworkBudget.estimatedWireBytes(
                        candidateEncodedBytes);
            }

            boolean accepted = isSafeTransition(
                    totalWireBytes,
                    invalidStackCount,
                    nextTotalWireBytes,
                    nextInvalidStackCount);

            return new Transition(
                    accepted,
                    nextTotalWireBytes,
                    nextInvalidStackCount,
                    candidateEncodedBytes);
        }
    }

    static boolean isSafeTransitionForTests(
            long beforeBytes,
            int beforeInvalid,
            long afterBytes,
            int afterInvalid) {
        return isSafeTransition(beforeBytes, beforeInvalid, afterBytes, afterInvalid);
    }

    // A valid storage must stay valid; an invalid one may only move towards validity
    private static boolean isSafeTransition(
            long beforeBytes,
            int beforeInvalid,
            long afterBytes,
            int afterInvalid) {
        // A negative total or count is refused before the validity comparison.
        if (afterBytes < 0 || afterInvalid < 0)
            return false;

        boolean afterFullyValid = afterInvalid == 0
                && afterBytes <= PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES;
        boolean beforeFullyValid = beforeInvalid == 0
                && beforeBytes <= PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES;
        if (beforeFullyValid)
            return afterFullyValid;
        if (afterFullyValid)
            return true;

        // A storage that stays invalid must not get worse on either measure and must improve on
        // one. An invalid count going from 2 to 1 with bytes unchanged at 1200 passes, and a count
        // staying at 1 with bytes dropping from 1200 to 1100 passes. A count staying at 1 with
        // bytes unchanged fails.
        boolean repairsInvalidStack = afterInvalid < beforeInvalid
                && afterBytes <= beforeBytes;
        boolean shrinksAggregate = afterInvalid <= beforeInvalid
                && afterBytes < beforeBytes;
        return repairsInvalidStack || shrinksAggregate;
    }

    /**
     * The hash is the identity hash captured at construction, so it survives collection. Two
     * references are equal only if they are the same object or share a live referent. Lookup keys
     * have no queue and are used only for a single map call; tracked keys are stored and enqueued
     * when their referent is collected.
     */
    private static final class IdentityWeakReference<T> extends WeakReference<T> {
        private final int identityHash;

        private IdentityWeakReference(T referent, ReferenceQueue<T> queue) {
            super(referent, queue);
            this.identityHash = System.identityHashCode(referent);
        }

        private static <T> IdentityWeakReference<T> lookup(T referent) {
            return new IdentityWeakReference<>(referent, null);
        }

        private static <T> IdentityWeakReference<T> tracked(T referent, ReferenceQueue<T> queue) {
            return new IdentityWeakReference<>(referent, queue);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (!(other instanceof IdentityWeakReference<?> reference))
                return false;

            T referent = get();
            return referent != null && referent == reference.get();
        }
    }

    /**
     * candidateEncodedBytes is -1 for an empty candidate.
     */
    private record Transition(
            boolean accepted,
            long totalWireBytes,
            int invalidStackCount,
            int candidateEncodedBytes) {
    }

    // Walks the occupied slots in order, substituting the candidate at its slot
    private static boolean fitsCompleteReplacement(
            ServerPlayer player,
            PhantomEquipmentStorage storage,
            int absoluteSlot,
            ItemStack candidate) {
        // Adds entries one by one and returns false as soon as a stack fails to encode or the
        // running total passes the limit, whereas storageBudget skips unencodable stacks. The
        // candidate's slot is visited even if it is currently empty.
        long totalWireBytes = 0;
        int occupied = storage.nextOccupiedSlot(0, storage.getSlots());
        boolean candidateVisited = false;
        while (occupied >= 0 || !candidateVisited) {
            ItemStack stack;
            // The candidate takes its turn before the first occupied slot at or after its index,
            // or after all occupied slots, and the stack it replaces is skipped. With slots 2 and
            // 5 occupied and the candidate at 3, the order is slot 2, the candidate, then slot 5.
            if (!candidateVisited && (occupied < 0 || absoluteSlot <= occupied)) {
                stack = candidate;
                candidateVisited = true;
                if (occupied == absoluteSlot)
                    occupied = storage.nextOccupiedSlot(occupied + 1, storage.getSlots());
            } else {
                stack = storage.getStackInSlot(occupied);
                occupied = storage.nextOccupiedSlot(occupied + 1, storage.getSlots());
            }

            // Only stacks read from the storage can be empty here, since canAdmitReplacement
            // returns early for an empty candidate.
            if (stack == null || stack.isEmpty())
                continue;

            int encodedBytes = encodedSize(player, stack);
            if (encodedBytes < 0)
                return false;

            totalWireBytes += estimatedWireBytes(encodedBytes);
            if (totalWireBytes > PhantomEquipmentNetworkLimits.MAX_PRIVATE_STORAGE_WIRE_BYTES)
                return false;
        }

        return true;
    }
}
