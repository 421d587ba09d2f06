// Stand-in for NeoForge's event posted to decide whether a player's hit sweeps; cancelling prevents the sweep.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class SweepAttackEvent extends PlayerEvent implements ICancellableEvent {
    private final boolean sweeping;

    public SweepAttackEvent(Player player, boolean vanillaSweep) {
        super(player);
        this.sweeping = vanillaSweep;
    }

    public boolean isSweeping() {
        return sweeping && !isCanceled();
    }
}
