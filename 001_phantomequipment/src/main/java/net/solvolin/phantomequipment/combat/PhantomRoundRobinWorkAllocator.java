/*
 * Hands out a global work budget one unit at a time to active owners, taking them from a rotation
 * that persists between calls, each capped per owner. The next call resumes where the last one
 * stopped: with owners A and B and a global budget of 1, A gets the unit and the next call starts
 * with B. clear resets the rotation.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Allocates a global work budget across owners in round-robin order, capped per owner, so
 * earlier owners cannot starve later ones.
 */
final class PhantomRoundRobinWorkAllocator<K> {
    private final Deque<K> rotation = new ArrayDeque<>();
    private final Set<K> known = new HashSet<>();

    Map<K, Integer> allocate(
        Collection<K> activeOwners,
        int globalBudget,
        int perOwnerBudget
    ) {
        // Drops owners that are no longer active, then appends new non-null owners at the tail in
        // input order. An owner listed twice is added only once.
        Set<K> active = new HashSet<>(activeOwners);
        rotation.removeIf(candidate -> !active.contains(candidate));
        known.retainAll(active);
        for (K owner : activeOwners) {
            if (owner != null && known.add(owner)) {
                rotation.addLast(owner);
            }
        }
        if (globalBudget <= 0 || perOwnerBudget <= 0 || rotation.isEmpty()) {
            return Map.of();
        }

        Map<K, Integer> result = new LinkedHashMap<>();
        int stalledOwners = 0;
        // Example: owners A and B, global budget 5, per-owner budget 2. The allocations go A1, B1,
        // A2, B2; then both owners stall and the loop stops with A=2 and B=2, leaving one unit
        // unused.
        for (int allocated = 0; allocated < globalBudget && !rotation.isEmpty(); ) {
            K owner = rotation.removeFirst();
            int ownerBudget = result.getOrDefault(owner, 0);
            if (ownerBudget < perOwnerBudget) {
                result.put(owner, ownerBudget + 1);
                allocated++;
                stalledOwners = 0;
            } else {
                stalledOwners++;
            }
            rotation.addLast(owner);
            // A full lap with no allocation means every owner is capped, so the loop ends before
            // the budget is spent.
            if (stalledOwners >= rotation.size()) {
                break; // every active owner is at its per-owner cap
            }
        }
        return Map.copyOf(result);
    }

    void clear() {
        rotation.clear();
        known.clear();
    }
}
