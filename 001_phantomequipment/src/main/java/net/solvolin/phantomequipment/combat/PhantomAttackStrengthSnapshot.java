/*
 * Holds one attack-strength sample: the ticker value, the scale at zero and half a tick of
 * adjustment, and the cooldown length in ticks. Invalid input collapses to a marker state with
 * ticker -1, which isValid reports and scale answers with 0. The scale method returns the stored
 * values for adjustments of exactly 0 and 0.5 and otherwise divides the adjusted ticker by the
 * delay. The withAttackSpeed method rebuilds the sample for another attack speed.
 */
package net.solvolin.phantomequipment.combat;

/**
 * Vanilla-compatible attack-strength sample captured before executing a phantom
 * action. Later projections reconstruct the same values Minecraft exposes from
 * {@code getAttackStrengthScale}.
 */
record PhantomAttackStrengthSnapshot(
        int attackStrengthTicker,
        float scaleAtZeroTicks,
        float scaleAtHalfTick,
        float attackStrengthDelayTicks
) {
    /**
     * Any negative ticker, non-finite value or non-positive delay resets every field, so a partly
     * valid sample is never kept.
     */
    PhantomAttackStrengthSnapshot {
        if (attackStrengthTicker < 0
                || !Float.isFinite(scaleAtZeroTicks)
                || !Float.isFinite(scaleAtHalfTick)
                || !Float.isFinite(attackStrengthDelayTicks)
                || attackStrengthDelayTicks <= 0.0f) {
            attackStrengthTicker = -1;
            scaleAtZeroTicks = 0.0f;
            scaleAtHalfTick = 0.0f;
            attackStrengthDelayTicks = 0.0f;
        }
        scaleAtZeroTicks = clampScale(scaleAtZeroTicks);
        scaleAtHalfTick = clampScale(scaleAtHalfTick);
    }

    boolean isValid() {
        return attackStrengthTicker >= 0;
    }

    float scale(float adjustTicks) {
        if (!isValid() || !Float.isFinite(adjustTicks)) {
            return 0.0f;
        }
        if (adjustTicks == 0.0f) {
            return scaleAtZeroTicks;
        }
        // Float.compare matches only exactly 0.5, so the stored half-tick value is used just for
        // that input.
        if (Float.compare(adjustTicks, 0.5f) == 0) {
            return scaleAtHalfTick;
        }
        // Ticker 6, adjustment 1 and delay 12.5 give 7 / 12.5 = 0.56; results above 1 clamp to 1.
        return clampScale((attackStrengthTicker + adjustTicks) / attackStrengthDelayTicks);
    }

    /**
     * Reprojects this captured swing sample onto another action's attack-speed
     * cooldown.
     */
    PhantomAttackStrengthSnapshot withAttackSpeed(double attackSpeed) {
        if (!isValid() || !Double.isFinite(attackSpeed) || attackSpeed <= 0.0) {
            return this;
        }

        // Cooldown ticks are 20 divided by attacks per second: speed 1.6 gives 12.5, so ticker 10
        // yields 0.8 at zero ticks and 0.84 at half a tick.
        double projectedDelay = 20.0 / attackSpeed;
        if (!Double.isFinite(projectedDelay)
                || projectedDelay <= 0.0
                || projectedDelay > Float.MAX_VALUE) {
            return this;
        }

        float delay = (float) projectedDelay;
        return new PhantomAttackStrengthSnapshot(
                attackStrengthTicker,
                clampScale(attackStrengthTicker / delay),
                clampScale((attackStrengthTicker + 0.5f) / delay),
                delay
        );
    }

    private static float clampScale(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }
}
