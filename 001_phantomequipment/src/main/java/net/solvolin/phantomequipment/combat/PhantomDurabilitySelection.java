/*
 * Picks one durability-repair candidate at random through a caller-supplied bounded random
 * function, and offers a pool that collects candidates until its single take.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/** Shared pick-one selection rules for durability repair. */
final class PhantomDurabilitySelection {
    private PhantomDurabilitySelection() {
    }

    static <T> T randomOne(List<? extends T> candidates,
                           IntUnaryOperator boundedRandom) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.getFirst();
        }
        int rawIndex = boundedRandom.applyAsInt(candidates.size());
        // The supplied function may return any int; floorMod folds it into range, so for size 3 a
        // raw value of -1 becomes index 2.
        int index = Math.floorMod(rawIndex, candidates.size());
        return candidates.get(index);
    }

    /** Single-use trigger pool; after one take it ignores further candidates. */
    static final class TriggerPool<T> {
        private final ArrayList<T> candidates = new ArrayList<>();
        private boolean finished;

        void remember(T candidate) {
            if (!finished && candidate != null) {
                candidates.add(candidate);
            }
        }

        T takeRandomOne(IntUnaryOperator boundedRandom) {
            if (finished) {
                return null;
            }
            // Finishing before selecting means an empty pool still counts as used: later remember
            // calls are ignored and later takes return null.
            finished = true;
            return randomOne(candidates, boundedRandom);
        }
    }
}
