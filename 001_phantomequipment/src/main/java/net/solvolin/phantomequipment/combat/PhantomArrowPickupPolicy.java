package net.solvolin.phantomequipment.combat;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Keeps phantom bow projectiles from being picked up as normal world items.
 * Only projectiles marked by this policy carry the tag, so other arrows keep
 * their original pickup behavior.
 */
public final class PhantomArrowPickupPolicy {
    private static final String PHANTOM_BOW_ARROW_TAG = "phantom_equipment:phantom_bow_arrow";

    private PhantomArrowPickupPolicy() {
    }

    /**
     * Marks a captured arrow entity and disallows its pickup.
     */
    static void markCapturedProjectile(Projectile projectile) {
        // Other projectiles have no pickup mode, so they are left untouched.
        if (!(projectile instanceof AbstractArrow arrow)) {
            return;
        }

        // The tag lives in persistent data so that protects can still recognise the arrow later,
        // not just at capture time.
        arrow.getPersistentData().putBoolean(PHANTOM_BOW_ARROW_TAG, true);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    /**
     * Returns true on the server for phantom projectiles and for arrows marked
     * by this policy.
     */
    public static boolean protects(AbstractArrow arrow) {
        // Always false on the client, so pickup protection is decided only on the server.
        return arrow != null
                && !arrow.level().isClientSide()
                && (PhantomWeaponCombat.isPhantomProjectile(arrow)
                || arrow.getPersistentData().getBoolean(PHANTOM_BOW_ARROW_TAG));
    }
}
