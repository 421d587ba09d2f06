// Stand-in host: the client end of one player's in-process connection. It keeps the client's copy of the player,
// applies the vanilla menu packets to the client's menus, hands each payload's decoded copy to its clientbound
// handler, records everything it received, and sends payloads and slot clicks to the server.
package net.neoforged.fml.testhost;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostClient.class);

    private final ServerPlayer serverPlayer;
    private final LocalPlayer player;
    private final List<Object> received = new ArrayList<>();

    HostClient(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        ClientLevel level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.registryAccess());
        this.player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getScoreboardName());
    }

    /** The client's own copy of the player. */
    public LocalPlayer player() {
        return player;
    }

    /** Everything the server sent this client, in order: decoded payload copies and vanilla packets. */
    public List<Object> received() {
        return List.copyOf(received);
    }

    public <T> List<T> received(Class<T> type) {
        return received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Sends a payload to the server, which handles its decoded copy as this player's. */
    public void send(CustomPacketPayload payload) {
        NetworkRegistry.deliver(payload, PacketFlow.SERVERBOUND, serverPlayer.registryAccess(), context(serverPlayer, PacketFlow.SERVERBOUND));
    }

    /** Clicks a slot of the client's open menu; the server applies the click to its menu of that id and syncs it. */
    public void click(int slotId, int button, ClickType clickType) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu.containerId == player.containerMenu.containerId) {
            menu.clicked(slotId, button, clickType, serverPlayer);
            menu.broadcastChanges();
        }
    }

    void receive(Object message) {
        if (message instanceof CustomPacketPayload payload) {
            received.add(NetworkRegistry.deliver(payload, PacketFlow.CLIENTBOUND, player.registryAccess(), context(player, PacketFlow.CLIENTBOUND)));
            return;
        }
        received.add(message);
        AbstractContainerMenu menu = player.containerMenu;
        switch (message) {
            case ClientboundOpenScreenPacket open -> {
                RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData()),
                        player.registryAccess(), ConnectionType.NEOFORGE);
                player.containerMenu = open.type().create(open.containerId(), player.getInventory(), extraData);
            }
            case ClientboundContainerSetContentPacket content when content.containerId() == menu.containerId -> {
                for (int slot = 0; slot < content.items().size(); slot++) {
                    menu.setItem(slot, content.stateId(), content.items().get(slot).copy());
                }
                menu.setCarried(content.carried().copy());
            }
            case ClientboundContainerSetSlotPacket slot when slot.containerId() == -1 -> menu.setCarried(slot.item().copy());
            case ClientboundContainerSetSlotPacket slot when slot.containerId() == menu.containerId ->
                    menu.setItem(slot.slot(), slot.stateId(), slot.item().copy());
            case ClientboundContainerSetDataPacket data when data.containerId() == menu.containerId -> menu.setData(data.id(), data.value());
            case ClientboundContainerClosePacket close -> player.containerMenu = player.inventoryMenu;
            default -> { }
        }
    }

    /** Work is run at once: the host runs server and client on the caller's thread. */
    private static IPayloadContext context(Player player, PacketFlow flow) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public PacketFlow flow() {
                return flow;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                try {
                    task.run();
                    return CompletableFuture.completedFuture(null);
                } catch (RuntimeException e) {
                    LOGGER.error("Failed to process a synchronized task of a {} payload", flow, e);
                    return CompletableFuture.failedFuture(e);
                }
            }
        };
    }
}
