package net.solvolin.phantomequipment.combat;

import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * Immutable charge view resolved from a vanilla ranged item. Values outside
 * the unit interval are treated as unknown.
 */
record PhantomBowChargeSnapshot(double power) {
    static final PhantomBowChargeSnapshot UNKNOWN = new PhantomBowChargeSnapshot(Double.NaN);
    static final PhantomBowChargeSnapshot FULL = new PhantomBowChargeSnapshot(1.0D);

    /**
     * Any power outside [0, 1], including NaN, is stored as NaN, so known() is false.
     */
    PhantomBowChargeSnapshot {
        if (!isUnitInterval(power)) {
            power = Double.NaN;
        }
    }

    /**
     * Converts elapsed bow-hold ticks through the bow's own power formula.
     */
    static PhantomBowChargeSnapshot fromBowChargeTicks(int chargeTicks) {
        // A negative hold time is reported as unknown rather than passed to the bow formula.
        if (chargeTicks < 0) {
            return UNKNOWN;
        }
        return new PhantomBowChargeSnapshot(BowItem.getPowerForTime(chargeTicks));
    }

    static PhantomBowChargeSnapshot fromUse(ItemStack weapon) {
        if (weapon == null || weapon.isEmpty()) {
            return UNKNOWN;
        }
        // A failure while inspecting the item is reported as unknown instead of propagating to the
        // caller.
        try {
            // Charged crossbows count as full charge; other ranged items report unknown.
            return weapon.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(weapon) ? FULL : UNKNOWN;
        } catch (RuntimeException | LinkageError ignored) {
            return UNKNOWN;
        }
    }

    boolean known() {
        return isUnitInterval(power);
    }

    boolean meetsMinimumPercent(double minimumPercent) {
        // The threshold is clamped to 0 to 100; NaN or infinite means full charge is required. The
        // 1e-9 slack lets a power computed as 0.4999999999 still pass a 50% threshold. Unknown
        // charge never passes.
        double safeMinimum = Double.isFinite(minimumPercent)
                ? Math.max(0.0D, Math.min(100.0D, minimumPercent))
                : 100.0D;
        return known() && power + 1.0e-9D >= safeMinimum / 100.0D;
    }

    /**
     * Unknown charge or a non-positive core gives 0. Otherwise the core scales linearly, so core
     * 2.0 at power 0.5 gives 1.0.
     */
    double scaleCore(double coreScale) {
        if (!known() || !Double.isFinite(coreScale) || coreScale <= 0.0D) {
            return 0.0D;
        }
        return coreScale * power;
    }

    private static boolean isUnitInterval(double value) {
        return Double.isFinite(value) && value >= 0.0D && value <= 1.0D;
    }
}
