// Stand-in for Minecraft's player skin: here only its model kinds, by which the client keeps a player renderer each.
package net.minecraft.client.resources;

public final class PlayerSkin {
    private PlayerSkin() {}

    public enum Model {
        SLIM,
        WIDE
    }
}
