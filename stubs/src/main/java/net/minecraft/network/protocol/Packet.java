// Stand-in for Minecraft's packet: the vanilla messages the server sends a player's client.
package net.minecraft.network.protocol;

public interface Packet {
}
