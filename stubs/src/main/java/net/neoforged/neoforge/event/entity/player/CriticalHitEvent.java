// Stand-in for NeoForge's event posted to decide whether a player's hit is critical, by what multiplier, and whether it may still sweep.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final boolean criticalHit;
    private final float damageMultiplier;
    private final boolean disableSweep;

    /** A vanilla critical hit does not sweep. */
    public CriticalHitEvent(Player player, float damageMultiplier, boolean vanillaCritical) {
        super(player);
        this.damageMultiplier = damageMultiplier;
        this.criticalHit = vanillaCritical;
        this.disableSweep = vanillaCritical;
    }

    public boolean isCriticalHit() {
        return criticalHit;
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public boolean disableSweep() {
        return disableSweep;
    }
}
