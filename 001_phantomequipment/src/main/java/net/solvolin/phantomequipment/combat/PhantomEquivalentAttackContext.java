/*
 * Tracks, per thread, a stack of attack frames naming an attacker, its source weapon, a positive
 * damage scale and optionally an origin projectile. Callers push a frame, keep the returned
 * object, and hand that same object to pop afterwards. While a frame is on top, matches and scale
 * treat damage caused by its attacker, directly or through a projectile it owns, as belonging to
 * it and multiply the amount by the frame's scale.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

/**
 * Thread-local stack of equivalent-attack frames.
 *
 * <p>A damage source matches the current frame when it comes from the frame's
 * attacker, directly or through a projectile it owns; matching damage can be
 * rescaled by the frame's core scale. Frames must be closed in LIFO order.</p>
 */
final class PhantomEquivalentAttackContext {
    private static final ThreadLocal<Deque<Frame>> FRAMES = new ThreadLocal<>();

    private PhantomEquivalentAttackContext() {
    }

    static Frame push(Entity attacker, ItemStack sourceWeapon, double coreScale) {
        return push(attacker, sourceWeapon, coreScale, null);
    }

    static Frame pushProjectile(Entity attacker, ItemStack sourceWeapon,
            double coreScale, Projectile originProjectile) {
        Objects.requireNonNull(originProjectile, "originProjectile");
        // The plain push leaves the origin null; this entry point insists on one so the frame
        // records which projectile it belongs to.
        return push(attacker, sourceWeapon, coreScale, originProjectile);
    }

    private static Frame push(Entity attacker, ItemStack sourceWeapon,
            double coreScale, Projectile originProjectile) {
        Objects.requireNonNull(attacker, "attacker");
        Objects.requireNonNull(sourceWeapon, "sourceWeapon");
        // Zero, negative, NaN and infinite scales are refused here so every stored frame carries a
        // usable positive factor.
        if (!Double.isFinite(coreScale) || coreScale <= 0.0) {
            throw new IllegalArgumentException("coreScale must be finite and positive");
        }

        Deque<Frame> stack = FRAMES.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            FRAMES.set(stack);
        }
        Frame frame = new Frame(attacker, sourceWeapon, coreScale, originProjectile);
        stack.push(frame);
        return frame;
    }

    static Frame current() {
        Deque<Frame> stack = FRAMES.get();
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    static Frame pop(Frame expected) {
        Deque<Frame> stack = FRAMES.get();
        // A pop with nothing open is refused with an exception, after also dropping any empty
        // deque from the thread.
        if (stack == null || stack.isEmpty()) {
            FRAMES.remove();
            throw new IllegalStateException("No Phantom equivalent attack context is active");
        }
        // Frames are compared by identity, so only the exact object returned by push can close the
        // top frame; the stack is left untouched when the check fails.
        if (stack.peek() != expected) {
            throw new IllegalStateException("Phantom equivalent attack contexts must close in LIFO order");
        }
        Frame removed = stack.pop();
        if (stack.isEmpty()) {
            FRAMES.remove();
        }
        return removed;
    }

    static boolean matches(DamageSource source) {
        Frame frame = current();
        return frame != null && frame.matches(source);
    }

    static boolean currentOwnsProjectile(Projectile projectile) {
        Frame frame = current();
        // Reference comparison: a melee frame's null origin matches only a null projectile.
        return frame != null && frame.originProjectile == projectile;
    }

    static float scale(DamageSource source, float amount) {
        Frame frame = current();
        if (frame == null || !frame.matches(source)) {
            return amount;
        }
        return scaleAmount(amount, frame.coreScale);
    }

    static float scaleAmount(float amount, double coreScale) {
        // Unlike push, this does not throw on a bad scale; it yields 0. The product is computed in
        // double and then clamped: amount 4 with scale 1.5 gives 6.0F, while a negative or NaN
        // result gives 0.
        if (!Double.isFinite(coreScale) || coreScale <= 0.0) {
            return 0.0F;
        }
        return saturatingPositiveFloat(amount * coreScale);
    }

    static int depth() {
        Deque<Frame> stack = FRAMES.get();
        return stack == null ? 0 : stack.size();
    }

    private static float saturatingPositiveFloat(double value) {
        if (Double.isNaN(value) || value <= 0.0) {
            return 0.0F;
        }
        // Values beyond the float range clamp to Float.MAX_VALUE instead of casting to infinity.
        if (value >= Float.MAX_VALUE) {
            return Float.MAX_VALUE;
        }
        return (float) value;
    }

    static final class Frame {
        private final Entity attacker;
        private final ItemStack sourceWeapon;
        private final double coreScale;
        private final Projectile originProjectile;

        private Frame(Entity attacker, ItemStack sourceWeapon, double coreScale,
                Projectile originProjectile) {
            this.attacker = attacker;
            this.sourceWeapon = sourceWeapon;
            this.coreScale = coreScale;
            this.originProjectile = originProjectile;
        }

        Entity attacker() {
            return attacker;
        }

        ItemStack sourceWeapon() {
            return sourceWeapon;
        }

        double coreScale() {
            return coreScale;
        }

        Projectile originProjectile() {
            return originProjectile;
        }

        private boolean matches(DamageSource source) {
            if (source == null) {
                return false;
            }
            // Either the causing entity or the direct entity may be the attacker; for a projectile
            // the direct entity's owner is also checked, so an arrow shot by the attacker matches
            // even when getEntity reports someone else.
            if (source.getEntity() == attacker) {
                return true;
            }
            Entity direct = source.getDirectEntity();
            return direct == attacker || (direct instanceof Projectile projectile
                    && projectile.getOwner() == attacker);
        }
    }
}
