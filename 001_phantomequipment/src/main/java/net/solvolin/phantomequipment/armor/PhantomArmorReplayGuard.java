/*
 * Keeps a per-thread stack of frames, each pairing a token with a context, for as long as a
 * supplied operation runs. withContext pushes a frame, runs the operation and pops the frame in a
 * finally block, dropping the thread-local once the stack empties; suppress does the same with a
 * placeholder context. isSuppressed and context search the calling thread's frames from newest to
 * oldest and match tokens by reference, so nested code sees outer frames. EnderManGazeCache is a
 * mutable holder for a view vector and a line-of-sight flag.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

/**
 * Scoped, re-entrant, per-thread suppression and context frames, matched by token identity.
 */
public final class PhantomArmorReplayGuard {
    /**
     * Tokens match by identity, so only these exact instances select their frames.
     */
    public static final Object ENDERMAN_GAZE_CAPTURE = new Object();
    public static final Object ENDERMAN_GAZE_REPLAY = new Object();

    /**
     * Placeholder context for suppress frames, needed because withContext rejects a null context.
     */
    private static final Object PRESENT = new Object();
    /**
     * Null whenever the thread has no open frame.
     */
    private static final ThreadLocal<Deque<Frame>> ACTIVE = new ThreadLocal<>();

    private PhantomArmorReplayGuard() { }

    public static <T> T suppress(Object token, Supplier<T> operation) {
        return withContext(token, PRESENT, operation);
    }

    public static <C, T> T withContext(Object token, C context, Supplier<T> operation) {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(operation, "operation");
        Deque<Frame> active = ACTIVE.get();
        if (active == null) {
            active = new ArrayDeque<>();
            ACTIVE.set(active);
        }
        // ArrayDeque.push adds at the head and iteration starts there, so lookups visit the newest
        // frame first.
        active.push(new Frame(token, context));
        try {
            return operation.get();
        } finally {
            // Pops even when the operation throws, and removes the empty deque so no per-thread
            // state remains.
            active.pop();
            if (active.isEmpty()) ACTIVE.remove();
        }
    }

    public static boolean isSuppressed(Object token) {
        Objects.requireNonNull(token, "token");
        Deque<Frame> active = ACTIVE.get();
        if (active == null) return false;
        for (Frame frame : active) {
            if (frame.token() == token) return true;
        }
        return false;
    }

    /**
     * Skips frames whose token matches but whose context has another type. For example, with
     * withContext(T, cache) enclosing suppress(T), context(T, EnderManGazeCache.class) passes over
     * the placeholder and returns the cache.
     */
    public static <C> C context(Object token, Class<C> contextType) {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(contextType, "contextType");
        Deque<Frame> active = ACTIVE.get();
        if (active == null) return null;
        for (Frame frame : active) {
            if (frame.token() == token && contextType.isInstance(frame.context())) {
                return contextType.cast(frame.context());
            }
        }
        return null;
    }

    /** Captured enderman gaze values for replay. */
    public static final class EnderManGazeCache {
        private Vec3 viewVector;
        /**
         * A boxed Boolean, so null means no value has been captured yet.
         */
        private Boolean lineOfSight;

        public Vec3 viewVector() { return viewVector; }

        public void captureViewVector(Vec3 value) { this.viewVector = value; }

        public Boolean lineOfSight() { return lineOfSight; }

        public void captureLineOfSight(boolean value) { this.lineOfSight = value; }
    }

    private record Frame(Object token, Object context) { }
}
