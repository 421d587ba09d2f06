/*
 * Small stateless helpers that decide how much sword work runs per call. They cover a round-robin
 * slot scan with a resumable cursor, a time-based subdivision count, a one-shot settlement gate, a
 * clamped time fraction within a tick, and a bounded nearest-first selection. Callers carry the
 * cursor and the times between calls.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.IntPredicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

final class PhantomSwordWorkPlanner {

    private PhantomSwordWorkPlanner() {
    }

    static IndexPlan plan(int slotCount, int cursor, int maximum, IntPredicate hasWork) {
        if (slotCount <= 0 || maximum <= 0 || hasWork == null) {
            return new IndexPlan(List.of(), 0);
        }
        // floorMod keeps a negative or oversized cursor in range. Example: with 5 slots, cursor 7,
        // maximum 2 and work at 3, 4 and 0, the scan starts at 2, takes 3 and 4, stops, and
        // returns 0 as the next cursor.
        int index = Math.floorMod(cursor, slotCount);
        List<Integer> indices = new ArrayList<>(Math.min(slotCount, maximum));
        // The loop makes at most one full pass, so each slot is tested at most once per call.
        for (int inspected = 0; inspected < slotCount && indices.size() < maximum; inspected++) {
            if (hasWork.test(index)) {
                indices.add(index);
            }
            index = (index + 1) % slotCount;
        }
        return new IndexPlan(List.copyOf(indices), index);
    }

    static int subdivisionCount(
            double elapsed,
            int subdivisionsPerSecond,
            int maximumPerInvocation
    ) {
        if (!Double.isFinite(elapsed) || elapsed <= 1.0E-6D
                || subdivisionsPerSecond <= 0 || maximumPerInvocation <= 0) {
            return 0;
        }
        double requested = elapsed * subdivisionsPerSecond;
        // Rounds up and raises the result to at least 1: 0.5 s at 4 per second gives 2, and 0.6 s
        // gives 3 (from 2.4). The result is then capped by maximumPerInvocation.
        return Math.min(maximumPerInvocation, Math.max(1, (int) Math.ceil(requested)));
    }

    static int singleSettlementWork(
            boolean settlementAlreadyAttempted,
            double nextSettlementTime,
            double currentWorldTime,
            int executableWork
    ) {
        // Returns 1 only when nothing has been tried yet, there is work, and a finite settlement
        // time has been reached; otherwise it returns 0.
        return !settlementAlreadyAttempted
                && executableWork > 0
                && Double.isFinite(nextSettlementTime)
                && Double.isFinite(currentWorldTime)
                && nextSettlementTime <= currentWorldTime
                ? 1
                : 0;
    }

    static double boundedEndpointFraction(
            double occurrenceWorldTime,
            double previousWorldTime,
            double currentWorldTime
    ) {
        if (!Double.isFinite(occurrenceWorldTime)
                || !Double.isFinite(previousWorldTime)
                || !Double.isFinite(currentWorldTime)) {
            return 0.0D;
        }
        // When time has not advanced the ratio is undefined, so the occurrence counts as the end
        // only if it is not before the current time.
        if (currentWorldTime <= previousWorldTime + 1.0E-9D) {
            return occurrenceWorldTime >= currentWorldTime ? 1.0D : 0.0D;
        }
        // Example: previous 10, current 12 and occurrence 11.5 give 0.75. Times outside the window
        // clamp to 0 or 1.
        double ratio = (occurrenceWorldTime - previousWorldTime)
                / (currentWorldTime - previousWorldTime);
        return Math.max(0.0D, Math.min(1.0D, ratio));
    }

    static <T> List<T> nearest(
            List<T> candidates,
            int maximum,
            ToDoubleFunction<? super T> distanceSquared,
            ToIntFunction<? super T> stableId
    ) {
        if (candidates == null || candidates.isEmpty() || maximum <= 0
                || distanceSquared == null || stableId == null) {
            return List.of();
        }
        // Invalid distances sort last; ties are broken by the stable id.
        Comparator<T> nearestFirst = Comparator
                .<T>comparingDouble(candidate -> {
                    double distance = distanceSquared.applyAsDouble(candidate);
                    return Double.isFinite(distance) && distance >= 0.0D
                            ? distance
                            : Double.POSITIVE_INFINITY;
                })
                .thenComparingInt(stableId);
        List<T> selected;
        if (candidates.size() <= maximum) {
            selected = new ArrayList<>(candidates);
        } else {
            // The reversed comparator makes the head the farthest candidate kept, so each new
            // candidate only needs comparing with peek. This keeps maximum items without sorting
            // the whole list.
            PriorityQueue<T> farthestRetained = new PriorityQueue<>(maximum, nearestFirst.reversed());
            for (T candidate : candidates) {
                if (farthestRetained.size() < maximum) {
                    farthestRetained.add(candidate);
                } else if (nearestFirst.compare(candidate, farthestRetained.peek()) < 0) {
                    farthestRetained.poll();
                    farthestRetained.add(candidate);
                }
            }
            selected = new ArrayList<>(farthestRetained);
        }
        // Heap iteration order is not sorted, so the result is sorted nearest first before being
        // returned as an unmodifiable list.
        selected.sort(nearestFirst);
        return List.copyOf(selected);
    }

    /**
     * nextCursor is where the following call should resume scanning.
     */
    record IndexPlan(List<Integer> indices, int nextCursor) {
    }
}
