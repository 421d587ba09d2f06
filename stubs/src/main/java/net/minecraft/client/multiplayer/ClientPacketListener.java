// Stand-in for Minecraft's client side of the connection: hands what the client sends to the in-process link the host
// gave it.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Consumer<Object> serverbound;

    public ClientPacketListener(Consumer<Object> serverbound) {
        this.serverbound = serverbound;
    }

    public void send(Packet packet) {
        serverbound.accept(packet);
    }

    public void send(CustomPacketPayload payload) {
        serverbound.accept(payload);
    }
}
