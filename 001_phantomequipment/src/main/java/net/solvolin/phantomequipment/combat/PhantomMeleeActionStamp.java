package net.solvolin.phantomequipment.combat;

/**
 * Melee action identity: game time plus attack strength ticker.
 */
record PhantomMeleeActionStamp(long gameTime, int attackStrengthTicker) {
    /**
     * Both the game time and the ticker must match; null never matches.
     */
    boolean sameAction(PhantomMeleeActionStamp other) {
        return other != null
                && gameTime == other.gameTime
                && attackStrengthTicker == other.attackStrengthTicker;
    }
}
