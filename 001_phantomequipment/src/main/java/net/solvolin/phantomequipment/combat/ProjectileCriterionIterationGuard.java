package net.solvolin.phantomequipment.combat;

/**
 * Per-thread nesting depth of projectile hits.
 *
 * <p>While a hit is in progress on a thread, criterion triggers fired on that thread iterate over
 * a copy of their listeners. Hits can nest (a hit that hurts an entity enters again), so the
 * guard counts entries and stays active until the outermost one exits.</p>
 */
public final class ProjectileCriterionIterationGuard {
    private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<>();

    private ProjectileCriterionIterationGuard() {
    }

    public static void enter() {
        Integer depth = DEPTH.get();
        DEPTH.set(depth == null ? 1 : depth + 1);
    }

    /**
     * An exit without a matching enter leaves the guard inactive instead of throwing.
     */
    public static void exit() {
        Integer depth = DEPTH.get();
        if (depth == null || depth <= 1) {
            DEPTH.remove();
        } else {
            DEPTH.set(depth - 1);
        }
    }

    public static boolean isActive() {
        return DEPTH.get() != null;
    }
}
