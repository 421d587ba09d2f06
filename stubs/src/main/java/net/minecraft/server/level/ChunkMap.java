// Stand-in for Minecraft's chunk map, for its entity tracking: which players see each entity (those within the entity
// type's tracking range). A new watcher is sent the entity's pairing data, the watchers are sent where it moved each tick
// it moved, and a watcher who no longer sees it is told to remove it; the start and stop tracking events are posted as
// that changes or the entity leaves the level.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    private final ServerLevel level;
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();
    private final Map<Entity, Vec3> sentPositions = new HashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        return List.copyOf(seenBy.getOrDefault(entity, Set.of()));
    }

    /** Brings every entity's watchers up to date; watchers that left the level stop tracking. */
    void tick() {
        List<Entity> entities = level.getEntities();
        List<ServerPlayer> players = level.players();
        // Watchers of an entity that left the level stop tracking it.
        for (Entity gone : List.copyOf(seenBy.keySet())) {
            if (!entities.contains(gone)) {
                sentPositions.remove(gone);
                seenBy.remove(gone).forEach(player -> stopTracking(player, gone));
            }
        }
        for (Entity entity : entities) {
            Set<ServerPlayer> watchers = seenBy.computeIfAbsent(entity, e -> new LinkedHashSet<>());
            double range = entity.getType().clientTrackingRange() * 16.0;
            for (ServerPlayer player : List.copyOf(watchers)) {
                if (!players.contains(player) || horizontalDistanceSqr(player, entity) > range * range) {
                    watchers.remove(player);
                    stopTracking(player, entity);
                }
            }
            for (ServerPlayer player : players) {
                if (player != entity && horizontalDistanceSqr(player, entity) <= range * range && watchers.add(player)) {
                    new ServerEntity(entity).sendPairingData(player, player.connection::send);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
                }
            }
            Vec3 sent = sentPositions.put(entity, entity.position());
            if (sent != null && !sent.equals(entity.position())) {
                watchers.forEach(player -> player.connection.send(new ClientboundTeleportEntityPacket(entity)));
            }
        }
    }

    private static void stopTracking(ServerPlayer player, Entity entity) {
        player.connection.send(new ClientboundRemoveEntitiesPacket(List.of(entity.getId())));
        NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
    }

    private static double horizontalDistanceSqr(Entity a, Entity b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }
}
