// Stand-in for NeoForge's event posted when an enderman would turn on a player who looks at it; cancelling it keeps the enderman calm.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class EnderManAngerEvent extends Event implements ICancellableEvent {
    private final EnderMan enderMan;
    private final Player player;

    public EnderManAngerEvent(EnderMan enderMan, Player player) {
        this.enderMan = enderMan;
        this.player = player;
    }

    public EnderMan getEntity() {
        return enderMan;
    }

    public Player getPlayer() {
        return player;
    }
}
