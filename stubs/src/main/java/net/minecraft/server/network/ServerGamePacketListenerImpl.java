// Stand-in for Minecraft's server side of a player's connection: hands what the server sends to the in-process link the host gave it.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final Consumer<Object> clientbound;

    public ServerGamePacketListenerImpl(ServerPlayer player, Consumer<Object> clientbound) {
        this.player = player;
        this.clientbound = clientbound;
    }

    public void send(Packet packet) {
        clientbound.accept(packet);
    }

    public void send(CustomPacketPayload payload) {
        clientbound.accept(payload);
    }
}
