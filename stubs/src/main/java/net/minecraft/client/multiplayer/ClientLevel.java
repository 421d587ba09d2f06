// Stand-in for Minecraft's client level: the client's copy of the level it is in, with its own clock.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, long gameTime) {
        super(true, dimension, registryAccess);
        this.gameTime = gameTime;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** The level's clock moves on with each client tick. */
    public void tickTime() {
        gameTime++;
    }

    public Entity getEntity(int id) {
        for (Entity entity : getEntities()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }
}
