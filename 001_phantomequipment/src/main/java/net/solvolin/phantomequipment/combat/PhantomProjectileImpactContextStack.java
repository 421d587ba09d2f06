/*
 * Keeps a per-thread stack of frames, one per projectile impact being processed, each holding a
 * marker and flags recording which setup steps that impact performed so later code can see which
 * steps happened. Callers push a frame, mark steps on it as they go, and pop the same frame at the
 * end; pop rejects any other frame as out of order.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Thread-local stack of projectile impact frames.
 *
 * <p>Each frame carries a marker and records which context steps were taken
 * during its impact. Frames must be closed in LIFO order.</p>
 */
final class PhantomProjectileImpactContextStack<M> {
    private final ThreadLocal<Deque<Frame<M>>> frames = new ThreadLocal<>();

    Frame<M> push(M marker) {
        Deque<Frame<M>> stack = frames.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            frames.set(stack);
        }
        Frame<M> frame = new Frame<>(marker);
        stack.push(frame);
        return frame;
    }

    Frame<M> current() {
        Deque<Frame<M>> stack = frames.get();
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    Frame<M> pop(Frame<M> expected) {
        Deque<Frame<M>> stack = frames.get();
        // Unlike the equivalent-attack stack, popping with nothing open returns null instead of
        // throwing, after dropping any empty deque from the thread.
        if (stack == null || stack.isEmpty()) {
            frames.remove();
            return null;
        }
        // Identity check: a mismatched frame throws and leaves the stack unchanged.
        if (stack.peek() != expected) {
            throw new IllegalStateException(
                    "Phantom projectile impact contexts must close in LIFO order");
        }
        Frame<M> removed = stack.pop();
        if (stack.isEmpty()) {
            frames.remove();
        }
        return removed;
    }

    int depth() {
        Deque<Frame<M>> stack = frames.get();
        return stack == null ? 0 : stack.size();
    }

    static final class Frame<M> {
        private final M marker;
        /**
         * The mark flags only ever go from false to true; nothing on a frame clears them.
         */
        private boolean phantomEffectEntered;
        private boolean targetMotionPushed;
        private boolean weaponContextPushed;
        /**
         * Typed as Object; markEquivalentAttackContext refuses null, so null here means no context
         * was recorded for this impact.
         */
        private Object equivalentAttackContext;
        /**
         * Set once cleanup has begun, letting code that meets this frame again tell that its
         * teardown is already under way.
         */
        private boolean cleanupStarted;

        private Frame(M marker) {
            this.marker = marker;
        }

        M marker() {
            return marker;
        }

        void markPhantomEffectEntered() {
            this.phantomEffectEntered = true;
        }

        boolean phantomEffectEntered() {
            return phantomEffectEntered;
        }

        void markTargetMotionPushed() {
            this.targetMotionPushed = true;
        }

        boolean targetMotionPushed() {
            return targetMotionPushed;
        }

        void markWeaponContextPushed() {
            this.weaponContextPushed = true;
        }

        boolean weaponContextPushed() {
            return weaponContextPushed;
        }

        void markEquivalentAttackContext(Object context) {
            if (context == null) {
                throw new IllegalArgumentException("An equivalent attack context is required");
            }
            this.equivalentAttackContext = context;
        }

        Object equivalentAttackContext() {
            return equivalentAttackContext;
        }

        boolean cleanupStarted() {
            return cleanupStarted;
        }

        void markCleanupStarted() {
            this.cleanupStarted = true;
        }
    }
}
