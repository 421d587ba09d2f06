/*
 * Gates the sandstorm projectile compatibility on the rules and turns a throw direction into a
 * velocity of magnitude 0.1 along that direction. Non-finite or near-zero directions give zero.
 */
package net.solvolin.phantomequipment.compat;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.minecraft.world.phys.Vec3;

/**
 * 把投掷方向换算为一次固定大小的初速度。
 */
public final class CataclysmSandstormCompatibility {
    public static final double ESTIMATED_TRAVEL_SPEED = 0.675D;
    private static final double INITIAL_POWER = 0.1D;
    private static final double MIN_DIRECTION_LENGTH_SQR = 0.000_000_000_001D;

    private CataclysmSandstormCompatibility() {
    }

    /**
     * Null rules count as enabled.
     */
    public static boolean isEnabled(PhantomEquipmentRules rules) {
        return rules == null
                || rules.isModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility.CATACLYSM_SANDSTORM_PROJECTILE);
    }

    public static Vec3 nativePower(Vec3 direction) {
        if (!isFinite(direction)) {
            return Vec3.ZERO;
        }
        double lengthSqr = direction.lengthSqr();
        // Squared lengths at or below 1e-12 are rejected so normalize never works on a vanishing
        // length. Example: (3, 0, 4) normalizes to (0.6, 0, 0.8) and scales to (0.06, 0, 0.08).
        if (!Double.isFinite(lengthSqr) || lengthSqr <= MIN_DIRECTION_LENGTH_SQR) {
            return Vec3.ZERO;
        }
        return direction.normalize().scale(INITIAL_POWER);
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }
}
