package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

/**
 * Fair due-tick queue with both a global dispatch budget and an owner cap.
 *
 * <p>Each owner keeps its own due-tick priority queue, and owners are served in
 * rotation. After an owner's head action is executed or skipped, the owner is
 * returned to the rotation tail while it still has queued actions.</p>
 */
final class PhantomFairActionScheduler<T> {
    /**
     * Ties on due tick fall back to insertion sequence, so actions due on the same tick leave in
     * the order they were added.
     */
    private static final Comparator<QueuedAction<?>> ACTION_ORDER =
            Comparator.<QueuedAction<?>>comparingLong(action -> action.dueTick())
                    .thenComparingLong(action -> action.sequence());

    private final Map<UUID, PriorityQueue<QueuedAction<T>>> queues = new HashMap<>();
    private final Deque<UUID> ownerRotation = new ArrayDeque<>();
    private long nextSequence;

    void add(UUID owner, long dueTick, T action) {
        if (owner == null || action == null) {
            return;
        }
        PriorityQueue<QueuedAction<T>> queue = queues.get(owner);
        if (queue == null) {
            queue = new PriorityQueue<>((first, second) -> ACTION_ORDER.compare(first, second));
            queues.put(owner, queue);
            ownerRotation.addLast(owner);
        }
        // Negative due ticks clamp to 0. An owner enters the rotation only when its queue is first
        // created.
        queue.add(new QueuedAction<>(Math.max(0L, dueTick), nextSequence++, action));
    }

    /**
     * Returns an immutable list of at most globalBudget actions, with at most perOwnerBudget per
     * owner in this call. With budget 3 and two owners each holding 2 due actions, the order is A,
     * B, A.
     */
    List<T> pollDue(long now, int globalBudget, int perOwnerBudget) {
        if (globalBudget <= 0 || perOwnerBudget <= 0 || ownerRotation.isEmpty()) {
            return List.of();
        }
        List<T> result = new ArrayList<>(Math.min(globalBudget, size()));
        Map<UUID, Integer> ownerCounts = new HashMap<>();
        int stalledOwners = 0;
        while (result.size() < globalBudget && !ownerRotation.isEmpty()) {
            UUID owner = ownerRotation.removeFirst();
            PriorityQueue<QueuedAction<T>> queue = queues.get(owner);
            if (queue == null || queue.isEmpty()) {
                queues.remove(owner);
                // The rotation just shrank, so the stall count is capped to what remains and the
                // stop check below still compares against the right size.
                stalledOwners = Math.min(stalledOwners, ownerRotation.size());
                continue;
            }
            QueuedAction<T> next = queue.peek();
            int ownerCount = ownerCounts.getOrDefault(owner, 0);
            // A head that is not yet due, or whose owner hit its cap, counts as a stall; the owner
            // still moves to the tail.
            boolean eligible = next.dueTick() <= now && ownerCount < perOwnerBudget;
            if (eligible) {
                result.add(queue.remove().action());
                ownerCounts.put(owner, ownerCount + 1);
                stalledOwners = 0;
            } else {
                stalledOwners++;
            }

            if (queue.isEmpty()) {
                queues.remove(owner);
            } else {
                ownerRotation.addLast(owner);
            }

            // After one complete cycle with no eligible owner, the next queued
            // actions remain fixed for this call; avoid spinning for the
            // entire unexecuted global budget.
            if (!ownerRotation.isEmpty() && stalledOwners >= ownerRotation.size()) {
                break;
            }
        }
        return List.copyOf(result);
    }

    boolean hasPending(UUID owner) {
        PriorityQueue<QueuedAction<T>> queue = queues.get(owner);
        return queue != null && !queue.isEmpty();
    }

    int size() {
        int total = 0;
        for (PriorityQueue<QueuedAction<T>> queue : queues.values()) {
            total += queue.size();
        }
        return total;
    }

    /**
     * Drops all queued actions for the owner and every rotation entry for it.
     */
    void removeOwner(UUID owner) {
        if (owner == null) {
            return;
        }
        queues.remove(owner);
        ownerRotation.removeIf(owner::equals);
    }

    void clear() {
        queues.clear();
        ownerRotation.clear();
        // Restarting the sequence leaves no old actions to order against, since both maps are
        // already empty.
        nextSequence = 0L;
    }

    private record QueuedAction<T>(long dueTick, long sequence, T action) {
    }
}
