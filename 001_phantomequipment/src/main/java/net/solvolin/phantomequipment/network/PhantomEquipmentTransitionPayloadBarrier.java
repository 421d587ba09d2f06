/*
 * Holds back custom payloads per thread. begin pushes a TransitionBatch for an owner onto a
 * thread-local stack, and enterSyntheticEvent pushes a scope only when the top batch belongs to
 * the same owner and still accepts. While the top scope is active, deferIfActive stores payload
 * groups in that batch instead of letting them go out. When the batch is released, whether
 * explicitly, on a limit overflow, after a bookkeeping failure, on a misnested scope close or on
 * close, forward sends the held groups in order. During that send SEND_BYPASS_DEPTH makes
 * deferIfActive decline, so forwarded payloads are not held again. Closing a batch also removes it
 * and deactivates its scopes.
 */
package net.solvolin.phantomequipment.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Re-entrant, thread-local scope that holds back custom payloads sent during synthetic events.
 *
 * <p>While a synthetic event scope is active, the sender hook hands its custom payloads to this
 * barrier, which retains them until {@link TransitionBatch#releaseAfterAuthoritativeSync()} or bounded
 * fail-open/closure, then forwards them in their original order through an internal bypass.</p>
 */
public final class PhantomEquipmentTransitionPayloadBarrier {
    /**
     * These caps count groups and total payloads (primary plus extras); only the public begin uses
     * them.
     */
    private static final int MAX_DEFERRED_SEND_GROUPS = 128;
    private static final int MAX_DEFERRED_PAYLOADS = 512;
    /**
     * Only the top batch can receive new scopes, so a nested begin shadows the outer batch.
     */
    private static final ThreadLocal<Deque<TransitionBatch>> ACTIVE_BATCHES = new ThreadLocal<>();
    /**
     * deferIfActive consults only the top scope.
     */
    private static final ThreadLocal<Deque<SyntheticEventScope>> ACTIVE_EVENT_SCOPES = new ThreadLocal<>();
    /**
     * Greater than zero while forward runs on this thread; it is removed rather than set to zero
     * when the outermost forward ends.
     */
    private static final ThreadLocal<Integer> SEND_BYPASS_DEPTH = new ThreadLocal<>();

    private PhantomEquipmentTransitionPayloadBarrier() {
    }

    /**
     * The release sender re-sends to the same player with the held array uncopied. Because the
     * bypass is set during forwarding, deferIfActive returns false for these sends.
     */
    public static TransitionBatch begin(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        return begin(player, MAX_DEFERRED_SEND_GROUPS, MAX_DEFERRED_PAYLOADS,
                group -> PacketDistributor.sendToPlayer(player, group.primaryPayload(),
                        group.additionalPayloadsForSend()));
    }

    static TransitionBatch begin(
            Object owner,
            int maxDeferredSendGroups,
            int maxDeferredPayloads,
            DeferredPayloadSender sender
    ) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(sender, "sender");
        // Zero limits are allowed: with a group limit of 0, the first defer fails open and returns
        // false.
        if (maxDeferredSendGroups < 0 || maxDeferredPayloads < 0) {
            throw new IllegalArgumentException("Transition payload limits cannot be negative");
        }
        TransitionBatch batch = new TransitionBatch(
                owner, maxDeferredSendGroups, maxDeferredPayloads, sender);
        Deque<TransitionBatch> batches = ACTIVE_BATCHES.get();
        if (batches == null) {
            batches = new ArrayDeque<>();
            ACTIVE_BATCHES.set(batches);
        }
        batches.push(batch);
        return batch;
    }

    public static SyntheticEventScope enterSyntheticEvent(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        return enterSyntheticEvent((Object) player);
    }

    /**
     * Owner is compared by identity. When there is no batch, a batch for another owner, or a batch
     * that no longer accepts, this returns NOOP, whose close does nothing.
     */
    static SyntheticEventScope enterSyntheticEvent(Object owner) {
        Deque<TransitionBatch> batches = ACTIVE_BATCHES.get();
        TransitionBatch batch = batches == null ? null : batches.peek();
        if (batch == null || batch.owner != owner || !batch.accepting) return SyntheticEventScope.NOOP;
        SyntheticEventScope scope = new SyntheticEventScope(batch);
        Deque<SyntheticEventScope> scopes = ACTIVE_EVENT_SCOPES.get();
        if (scopes == null) {
            scopes = new ArrayDeque<>();
            ACTIVE_EVENT_SCOPES.set(scopes);
        }
        scopes.push(scope);
        return scope;
    }

    public static boolean deferIfActive(
            ServerPlayer player,
            CustomPacketPayload payload,
            CustomPacketPayload[] additionalPayloads
    ) {
        return deferIfActive((Object) player, payload, additionalPayloads);
    }

    /**
     * Returns true only when the group was taken into the batch, in which case the caller must not
     * send it itself. Null input, a null extra, sends made during forwarding, and a top scope that
     * is inactive or belongs to another owner all return false.
     */
    static boolean deferIfActive(
            Object owner,
            CustomPacketPayload payload,
            CustomPacketPayload[] additionalPayloads
    ) {
        if (owner == null || payload == null || additionalPayloads == null || isBypassingSends()) return false;
        for (CustomPacketPayload additional : additionalPayloads) {
            if (additional == null) return false;
        }
        Deque<SyntheticEventScope> scopes = ACTIVE_EVENT_SCOPES.get();
        SyntheticEventScope scope = scopes == null ? null : scopes.peek();
        if (scope == null || !scope.active || scope.batch.owner != owner) return false;
        try {
            // The group clones the extras array, so later changes by the caller do not alter what
            // is held.
            return scope.batch.defer(new DeferredPayloadGroup(payload, additionalPayloads));
        } catch (RuntimeException | LinkageError exception) {
            // Returning false lets the caller send this group itself; failing open releases
            // whatever the batch was already holding.
            scope.batch.failOpen();
            PhantomEquipment.LOGGER.warn(
                    "Disabling the synthetic equipment payload barrier after a deferred-send bookkeeping failure.",
                    exception
            );
            return false;
        }
    }

    private static boolean isBypassingSends() {
        Integer depth = SEND_BYPASS_DEPTH.get();
        return depth != null && depth > 0;
    }

    /**
     * Sends groups in list order, and one rejected group does not stop the rest. The bypass depth
     * is restored in finally, so a nested forward returns to the outer depth: a depth of null
     * becomes 1 during the send and is removed afterwards.
     */
    private static void forward(TransitionBatch batch, List<DeferredPayloadGroup> groups) {
        if (groups.isEmpty()) return;
        Integer previousDepth = SEND_BYPASS_DEPTH.get();
        SEND_BYPASS_DEPTH.set(previousDepth == null ? 1 : previousDepth + 1);
        int failures = 0;
        Throwable firstFailure = null;
        try {
            for (DeferredPayloadGroup group : groups) {
                try {
                    batch.sender.send(group);
                } catch (RuntimeException | LinkageError exception) {
                    ++failures;
                    if (firstFailure == null) {
                        firstFailure = exception;
                    }
                }
            }
        } finally {
            if (previousDepth == null) {
                SEND_BYPASS_DEPTH.remove();
            } else {
                SEND_BYPASS_DEPTH.set(previousDepth);
            }
        }
        if (failures > 0) {
            PhantomEquipment.LOGGER.warn(
                    "The original sender rejected {} deferred custom-payload group(s) while the transition barrier was releasing them.",
                    failures,
                    firstFailure
            );
        }
    }

    /**
     * Removes the batch even when it is not on top. Every scope bound to it is deactivated and
     * dropped, so a later deferIfActive cannot reach a released batch.
     */
    private static void removeBatch(TransitionBatch batch) {
        Deque<TransitionBatch> batches = ACTIVE_BATCHES.get();
        if (batches != null) {
            if (batches.peek() == batch) batches.pop();
            else batches.removeFirstOccurrence(batch);
            if (batches.isEmpty()) ACTIVE_BATCHES.remove();
        }
        Deque<SyntheticEventScope> scopes = ACTIVE_EVENT_SCOPES.get();
        if (scopes != null) {
            for (SyntheticEventScope scope : scopes) {
                if (scope.batch == batch) scope.active = false;
            }
            scopes.removeIf(scope -> scope.batch == batch);
            if (scopes.isEmpty()) ACTIVE_EVENT_SCOPES.remove();
        }
    }

    @FunctionalInterface
    interface DeferredPayloadSender {
        void send(DeferredPayloadGroup group);
    }

    static final class DeferredPayloadGroup {
        private final CustomPacketPayload primaryPayload;
        private final CustomPacketPayload[] additionalPayloads;

        private DeferredPayloadGroup(
                CustomPacketPayload primaryPayload,
                CustomPacketPayload[] additionalPayloads
        ) {
            this.primaryPayload = primaryPayload;
            this.additionalPayloads = additionalPayloads.clone();
        }

        CustomPacketPayload primaryPayload() {
            return primaryPayload;
        }

        /**
         * Callers get a copy of the array; additionalPayloadsForSend hands over the internal array
         * for the release sender only.
         */
        CustomPacketPayload[] additionalPayloads() {
            return additionalPayloads.clone();
        }

        private CustomPacketPayload[] additionalPayloadsForSend() {
            return additionalPayloads;
        }

        /**
         * For example, a primary payload with two extras counts as 3.
         */
        private int payloadCount() {
            return 1 + additionalPayloads.length;
        }
    }

    public static final class TransitionBatch implements AutoCloseable {
        private final Object owner;
        private final int maxDeferredSendGroups;
        private final int maxDeferredPayloads;
        private final DeferredPayloadSender sender;
        /**
         * Groups are kept in arrival order, which is the order in which they are forwarded.
         */
        private final Deque<DeferredPayloadGroup> deferred = new ArrayDeque<>();
        /**
         * The running payload total across held groups; it is reset to 0 on release.
         */
        private int deferredPayloadCount;
        private boolean accepting = true;
        private boolean released;
        private boolean closed;

        private TransitionBatch(
                Object owner,
                int maxDeferredSendGroups,
                int maxDeferredPayloads,
                DeferredPayloadSender sender
        ) {
            this.owner = owner;
            this.maxDeferredSendGroups = maxDeferredSendGroups;
            this.maxDeferredPayloads = maxDeferredPayloads;
            this.sender = sender;
        }

        /**
         * long arithmetic keeps the sum from overflowing. Example: with 510 payloads held, a
         * 3-payload group gives 513, which exceeds 512. failOpen then forwards the 510 held
         * payloads and returns false, so the caller sends this group after them and order is kept.
         */
        private boolean defer(DeferredPayloadGroup group) {
            if (!accepting || released || closed) return false;
            long nextPayloadCount = (long) deferredPayloadCount + group.payloadCount();
            if (deferred.size() >= maxDeferredSendGroups || nextPayloadCount > maxDeferredPayloads) {
                failOpen();
                return false;
            }
            deferred.addLast(group);
            deferredPayloadCount = (int) nextPayloadCount;
            return true;
        }

        /**
         * Call this only after the transition's authoritative menu/player synchronization has begun.
         * Held payloads are forwarded in their original order through the send bypass.
         */
        public void releaseAfterAuthoritativeSync() {
            // After release, later sends made inside this batch's scopes are no longer held and go
            // out directly.
            releaseNow();
        }

        /**
         * Shares releaseNow with the explicit release; the separate name only marks the cause.
         */
        private void failOpen() {
            releaseNow();
        }

        /**
         * Runs only once. The flags are set and the queue is snapshotted and cleared before
         * forwarding, so a sender that re-enters defer or a release finds the batch already
         * released.
         */
        private void releaseNow() {
            if (released) return;
            accepting = false;
            released = true;
            List<DeferredPayloadGroup> pending = new ArrayList<>(deferred);
            deferred.clear();
            deferredPayloadCount = 0;
            forward(this, pending);
        }

        @Override
        public void close() {
            // The finally block removes the batch from the thread's stacks even if releaseNow
            // throws something that forward does not catch.
            if (closed) return;
            try {
                releaseNow();
            } finally {
                closed = true;
                removeBatch(this);
            }
        }
    }

    public static final class SyntheticEventScope implements AutoCloseable {
        /**
         * NOOP has a null batch and is inactive, so its close returns before touching the batch.
         */
        private static final SyntheticEventScope NOOP = new SyntheticEventScope(null, false);

        private final TransitionBatch batch;
        private boolean active;

        private SyntheticEventScope(TransitionBatch batch) {
            this(batch, true);
        }

        private SyntheticEventScope(TransitionBatch batch, boolean active) {
            this.batch = batch;
            this.active = active;
        }

        @Override
        public void close() {
            if (!active) return;
            active = false;
            Deque<SyntheticEventScope> scopes = ACTIVE_EVENT_SCOPES.get();
            // Without a scope stack on this thread the scope cannot be found, so the batch is
            // released rather than left holding payloads.
            if (scopes == null) {
                batch.failOpen();
                return;
            }
            // This is the normal case: scopes are closed last-in, first-out.
            if (scopes.peek() == this) {
                scopes.pop();
            } else {
                // A malformed nesting order would otherwise let later payloads inherit this scope.
                scopes.removeFirstOccurrence(this);
                batch.failOpen();
            }
            if (scopes.isEmpty()) ACTIVE_EVENT_SCOPES.remove();
        }
    }
}
