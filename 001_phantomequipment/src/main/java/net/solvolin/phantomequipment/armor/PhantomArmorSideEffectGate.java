/*
 * Deduplicates item side effects when several providers replay the same logical action during one
 * physical inventory pass on one thread. A thread-local stack of provider frames records the
 * active batch and provider ordinal. claimLogicalOccurrence reads the top frame and asks its Batch
 * whether this occurrence of the action is still unclaimed. Scopes returned by the enter methods
 * must be closed, in reverse order of entry, so their frames leave the stack. With no open frame,
 * or after a batch exceeds a cap, claims return true.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Claims logically identical item side-effect occurrences once inside one physical inventory batch.
 *
 * <p>This deliberately retains no player, item, or inventory reference. A {@code true}
 * {@link #claimLogicalOccurrence(long, long)} return follows the caller's normal path; a {@code false}
 * result means another provider already claimed the same occurrence and the caller must skip it.</p>
 */
public final class PhantomArmorSideEffectGate {
    /**
     * enterProvider rejects any ordinal below this one.
     */
    static final int PHYSICAL_PROVIDER_ORDINAL = -1;
    /**
     * These caps bound per-batch memory. Crossing any of them, or a counter reaching
     * Integer.MAX_VALUE, disables the batch so that it fails open.
     */
    static final int MAX_ACTION_KEYS_PER_BATCH = 1024;
    static final int MAX_PROVIDER_COUNTERS_PER_BATCH = 8192;
    static final int MAX_PROVIDERS_PER_BATCH = 256;
    /**
     * Per-thread stack of frames with the newest on top; it is removed once it empties.
     */
    private static final ThreadLocal<Deque<ProviderFrame>> ACTIVE = new ThreadLocal<>();
    private PhantomArmorSideEffectGate() {}

    public static boolean claimLogicalOccurrence(long callsiteFingerprint, long actionFingerprint) {
        ProviderFrame frame = currentFrame();
        // Outside any provider scope there is nothing to deduplicate against, so the caller
        // proceeds.
        if (frame == null) return true;
        return frame.batch().claim(frame.providerOrdinal(), new ActionKey(callsiteFingerprint, actionFingerprint));
    }

    public static boolean hasActiveProviderScope() {
        return currentFrame() != null;
    }

    /** Joins the current batch if one is active, otherwise starts a new one. */
    public static Scope enterPhysicalInventoryLifecycle() {
        ProviderFrame current = currentFrame();
        // Nested lifecycles share the outer batch, so their claims deduplicate against it.
        Batch batch = current == null ? newBatch() : current.batch();
        return enterProvider(batch, PHYSICAL_PROVIDER_ORDINAL);
    }

    static Batch newBatch() {
        return new Batch(Thread.currentThread());
    }

    /**
     * Chooses a batch the same way enterPhysicalInventoryLifecycle does, but pushes no frame.
     */
    static Batch currentBatchOrNew() {
        ProviderFrame current = currentFrame();
        return current == null ? newBatch() : current.batch();
    }

    static Scope enterProvider(Batch batch, int providerOrdinal) {
        // A batch from another thread, or an ordinal below -1, yields a scope that pushes no frame
        // and whose close does nothing.
        if (batch == null || providerOrdinal < PHYSICAL_PROVIDER_ORDINAL || !batch.isOwnedByCurrentThread())
            return Scope.noop();
        Deque<ProviderFrame> frames = ACTIVE.get();
        if (frames == null) {
            frames = new ArrayDeque<>();
            ACTIVE.set(frames);
        } else {
            // Drops frames that were already closed out of order, so the new frame sits on live
            // ones.
            pruneClosedFrames(frames);
        }
        ProviderFrame frame = new ProviderFrame(batch, providerOrdinal, Thread.currentThread());
        frames.push(frame);
        return new Scope(frame);
    }

    /** Test hook: reports whether a provider scope is still active. */
    static boolean hasActiveScopeForTests() {
        return hasActiveProviderScope();
    }

    private static ProviderFrame currentFrame() {
        Deque<ProviderFrame> frames = ACTIVE.get();
        if (frames == null) return null;
        pruneClosedFrames(frames);
        // Removing the emptied deque makes hasActiveProviderScope report false.
        if (frames.isEmpty()) {
            ACTIVE.remove();
            return null;
        }
        return frames.peek();
    }

    /**
     * Pops only from the top, so a closed frame under an open one stays until every frame above it
     * closes.
     */
    private static void pruneClosedFrames(Deque<ProviderFrame> frames) {
        while (!frames.isEmpty() && frames.peek().closed()) frames.pop();
    }

    /**
     * Closing only marks the frame. Frames pop when they reach the top of the stack, so scopes
     * should close in reverse order of entry.
     */
    public static final class Scope implements AutoCloseable {
        private final ProviderFrame frame;

        private Scope(ProviderFrame frame) {
            this.frame = frame;
        }

        private static Scope noop() { return new Scope(null); }

        @Override
        public void close() {
            if (frame != null && !frame.close()) {
                // A false return means this call closed the frame. Only the owning thread may
                // prune its own thread-local stack.
                if (frame.ownerThread() != Thread.currentThread()) return;
                Deque<ProviderFrame> frames = ACTIVE.get();
                if (frames == null) return;
                pruneClosedFrames(frames);
                if (frames.isEmpty()) ACTIVE.remove();
            }
        }
    }


    static final class Batch {
        private final Thread ownerThread;
        private Map<ActionKey, Integer> claimedOccurrences;
        private Map<Integer, Map<ActionKey, Integer>> providerOccurrences;
        private int providerCounterCount;
        private boolean disabled;

        private Batch(Thread ownerThread) {
            this.ownerThread = ownerThread;
        }

        private boolean isOwnedByCurrentThread() {
            return ownerThread == Thread.currentThread();
        }

        private boolean claim(int providerOrdinal, ActionKey key) {
            // A disabled batch, or a claim made from another thread, lets the caller through.
            if (disabled || !isOwnedByCurrentThread()) return true;
            if (claimedOccurrences == null) {
                claimedOccurrences = new HashMap<>();
                providerOccurrences = new HashMap<>();
            }

            // Each provider counts its own repeats of a key, while claimedOccurrences keeps the
            // highest count any provider has reached.
            Map<ActionKey, Integer> occurrences = providerOccurrences.get(providerOrdinal);
            if (occurrences == null) {
                if (providerOccurrences.size() >= MAX_PROVIDERS_PER_BATCH) return disableAndFailOpen();
                occurrences = new HashMap<>();
                providerOccurrences.put(providerOrdinal, occurrences);
            }

            Integer previousCount = occurrences.get(key);
            if (previousCount == null) {
                // A key already claimed through another provider is exempt from the action-key cap;
                // every new per-provider counter still counts toward the counter cap.
                if (!claimedOccurrences.containsKey(key) && claimedOccurrences.size() >= MAX_ACTION_KEYS_PER_BATCH)
                    return disableAndFailOpen();
                if (providerCounterCount >= MAX_PROVIDER_COUNTERS_PER_BATCH) return disableAndFailOpen();
                providerCounterCount++;
                occurrences.put(key, 1);
                return claimOccurrence(key, 0, 1);
            }
            // Incrementing would overflow, so the batch gives up deduplication instead.
            if (previousCount == Integer.MAX_VALUE) return disableAndFailOpen();
            int nextCount = previousCount + 1;
            occurrences.put(key, nextCount);
            return claimOccurrence(key, previousCount, nextCount);
        }

        /**
         * The occurrence is this provider's zero-based repeat index. Example: provider A claims a
         * key at index 0 with claimed 0, gets true, and claimed becomes 1. Provider B's first call
         * has index 0 < 1 and gets false. B's second call has index 1, gets true, and claimed
         * becomes 2.
         */
        private boolean claimOccurrence(ActionKey key, int occurrence, int nextCount) {
            int claimedCount = claimedOccurrences.getOrDefault(key, 0);
            if (occurrence < claimedCount) return false;
            claimedOccurrences.put(key, nextCount);
            return true;
        }

        /**
         * Clears all counters and returns true, so this claim and every later claim in the batch
         * run unfiltered.
         */
        private boolean disableAndFailOpen() {
            disabled = true;
            providerCounterCount = 0;
            if (claimedOccurrences != null) claimedOccurrences.clear();
            if (providerOccurrences != null) providerOccurrences.clear();
            return true;
        }
    }

    private record ActionKey(long callsiteFingerprint, long actionFingerprint) {}

    private static final class ProviderFrame {
        private final Batch batch;
        private final int providerOrdinal;
        private final Thread ownerThread;
        /**
         * Volatile because close may run on a non-owner thread while pruning reads the flag on the
         * owner thread.
         */
        private volatile boolean closed;

        private ProviderFrame(Batch batch, int providerOrdinal, Thread ownerThread) {
            this.batch = batch;
            this.providerOrdinal = providerOrdinal;
            this.ownerThread = ownerThread;
        }

        private Batch batch() { return batch; }
        private int providerOrdinal() { return providerOrdinal; }
        private Thread ownerThread() { return ownerThread; }

        private boolean closed() { return closed; }

        /**
         * Returns whether the frame was already closed, so a repeated close is a no-op.
         */
        private boolean close() {
            if (closed) return true;
            closed = true;
            return false;
        }
    }
}
