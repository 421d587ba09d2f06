/*
 * Admits work only while both the global count and the requesting owner's count stay below their
 * ceilings, and gives a slot back on release. Owner counts live in a map that drops owners at
 * zero.
 */
package net.solvolin.phantomequipment.combat;

import java.util.HashMap;
import java.util.Map;

/**
 * Small admission tracker for bounded work.
 *
 * <p>It imposes both a global ceiling and a per-owner ceiling.</p>
 */
final class PhantomOwnerCapacityTracker<K> {
    private final int globalMaximum;
    private final int ownerMaximum;
    private final Map<K, Integer> ownerCounts = new HashMap<>();
    private int total;

    PhantomOwnerCapacityTracker(int globalMaximum, int ownerMaximum) {
        // Negative ceilings become 0, which makes every tryAcquire fail.
        this.globalMaximum = Math.max(0, globalMaximum);
        this.ownerMaximum = Math.max(0, ownerMaximum);
    }

    boolean tryAcquire(K owner) {
        if (owner == null || total >= globalMaximum) {
            return false;
        }
        int ownerCount = ownerCounts.getOrDefault(owner, 0);
        if (ownerCount >= ownerMaximum) {
            return false;
        }
        ownerCounts.put(owner, ownerCount + 1);
        total++;
        return true;
    }

    boolean release(K owner) {
        if (owner == null) {
            return false;
        }
        int ownerCount = ownerCounts.getOrDefault(owner, 0);
        // Releasing for an owner with no held slots returns false and leaves total unchanged, so
        // extra releases cannot drive counts negative.
        if (ownerCount <= 0) {
            return false;
        }
        if (ownerCount == 1) {
            ownerCounts.remove(owner);
        } else {
            ownerCounts.put(owner, ownerCount - 1);
        }
        total = Math.max(0, total - 1);
        return true;
    }

    int remaining(K owner) {
        if (owner == null) {
            return 0;
        }
        // Reports the smaller of the two headrooms: a global cap of 10 with 7 in use and an owner
        // cap of 2 with 1 held gives 1.
        return Math.max(0, Math.min(
                globalMaximum - total,
                ownerMaximum - ownerCounts.getOrDefault(owner, 0)));
    }

    int total() {
        return total;
    }

    int ownerCount(K owner) {
        return owner == null ? 0 : ownerCounts.getOrDefault(owner, 0);
    }

    void clear() {
        ownerCounts.clear();
        total = 0;
    }
}
