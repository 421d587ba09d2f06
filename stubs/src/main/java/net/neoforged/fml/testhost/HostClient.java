// Stand-in host: the client end of one player's in-process connection. It keeps the client's copy of the player and its
// level (with the player, under its server id, and a copy of each entity the server says it sees: added, moved, given
// equipment, removed), applies the vanilla menu packets to the client's menus, records everything it received, and
// sends payloads, slot clicks and menu closes to the server; its copy of the player's curios follows the server's, as
// Curios syncs them. The client that the game's Minecraft runs (the first player to join while it has none) also hands
// each payload's decoded copy to its clientbound handler and shows the screen registered for a menu the server opens;
// the other players' clients run elsewhere, so they only record.
package net.neoforged.fml.testhost;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import top.theillusivec4.curios.api.CuriosInventory;

public final class HostClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostClient.class);

    private final ServerPlayer serverPlayer;
    private final ClientPacketListener connection;
    private final ClientLevel level;
    private final LocalPlayer player;
    private final List<Object> received = new ArrayList<>();

    HostClient(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        this.connection = new ClientPacketListener(this::serverbound);
        this.level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.registryAccess(), serverPlayer.level().getGameTime());
        this.player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getScoreboardName(), connection);
        player.setId(serverPlayer.getId());
        level.addFreshEntity(player);
    }

    /** The client's own copy of the player. */
    public LocalPlayer player() {
        return player;
    }

    /** Whether the game's Minecraft runs this client. */
    public boolean isLocal() {
        return Minecraft.getInstance().player == player;
    }

    /** Makes this the client the game's Minecraft runs. */
    void attach(Minecraft minecraft) {
        minecraft.setLevel(player, level, new MultiPlayerGameMode(connection), serverPlayer.getServer());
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
        connection.send(payload);
    }

    /** Clicks a slot of the client's open menu; the server applies the click to its menu of that id and syncs it. */
    public void click(int slotId, int button, ClickType clickType) {
        connection.send(new ServerboundContainerClickPacket(player.containerMenu.containerId, slotId, button, clickType));
    }

    /** Curios' sync: the client's copy of the player's curios is read from the server's saved form. */
    void syncCurios() {
        player.setData(CuriosInventory.TYPE, copy(CuriosInventory.TYPE.serializer(), serverPlayer.getData(CuriosInventory.TYPE)));
    }

    private <S extends Tag> CuriosInventory copy(IAttachmentSerializer<S, CuriosInventory> serializer, CuriosInventory curios) {
        return serializer.read(player, serializer.write(curios, player.registryAccess()), player.registryAccess());
    }

    /** What the server does with what this client sends. */
    private void serverbound(Object message) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        switch (message) {
            case CustomPacketPayload payload -> NetworkRegistry.deliver(payload, PacketFlow.SERVERBOUND, serverPlayer.registryAccess(),
                    context(serverPlayer, PacketFlow.SERVERBOUND));
            case ServerboundContainerClickPacket click when click.containerId() == menu.containerId -> {
                menu.clicked(click.slotNum(), click.buttonNum(), click.clickType(), serverPlayer);
                menu.broadcastChanges();
            }
            case ServerboundContainerClosePacket close when close.containerId() == menu.containerId -> serverPlayer.doCloseContainer();
            default -> { }
        }
    }

    void receive(Object message) {
        if (message instanceof CustomPacketPayload payload) {
            received.add(isLocal()
                    ? NetworkRegistry.deliver(payload, PacketFlow.CLIENTBOUND, player.registryAccess(), context(player, PacketFlow.CLIENTBOUND))
                    : NetworkRegistry.decode(payload, PacketFlow.CLIENTBOUND, player.registryAccess()));
            return;
        }
        received.add(message);
        AbstractContainerMenu menu = player.containerMenu;
        switch (message) {
            case ClientboundOpenScreenPacket open -> {
                RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData()),
                        player.registryAccess(), ConnectionType.NEOFORGE);
                player.containerMenu = open.type().create(open.containerId(), player.getInventory(), extraData);
                Screen screen = isLocal() ? MenuScreens.create(open.type(), player.containerMenu, player.getInventory(), open.title()) : null;
                if (screen != null) {
                    Minecraft.getInstance().setScreen(screen);
                }
            }
            case ClientboundContainerSetContentPacket content when menu(player, content.containerId()) != null -> {
                AbstractContainerMenu target = menu(player, content.containerId());
                for (int slot = 0; slot < content.items().size(); slot++) {
                    target.setItem(slot, content.stateId(), content.items().get(slot).copy());
                }
                target.setCarried(content.carried().copy());
            }
            case ClientboundContainerSetSlotPacket slot when slot.containerId() == -1 -> menu.setCarried(slot.item().copy());
            case ClientboundContainerSetSlotPacket slot when menu(player, slot.containerId()) != null ->
                    menu(player, slot.containerId()).setItem(slot.slot(), slot.stateId(), slot.item().copy());
            case ClientboundContainerSetDataPacket data when data.containerId() == menu.containerId -> menu.setData(data.id(), data.value());
            case ClientboundAddEntityPacket add -> {
                Entity copy = add.type() == EntityType.PLAYER
                        ? new RemotePlayer(level, add.uuid(), serverPlayer.getServer().getPlayerList().getPlayer(add.uuid()).getScoreboardName())
                        : add.type().create(level);
                if (copy != null) {
                    copy.setId(add.id());
                    copy.setUUID(add.uuid());
                    copy.setPos(add.x(), add.y(), add.z());
                    level.addFreshEntity(copy);
                }
            }
            case ClientboundTeleportEntityPacket teleport when level.getEntity(teleport.id()) != null ->
                    level.getEntity(teleport.id()).setPos(teleport.x(), teleport.y(), teleport.z());
            case ClientboundSetEquipmentPacket equipment when level.getEntity(equipment.entity()) instanceof LivingEntity living ->
                    equipment.slots().forEach(slot -> living.setItemSlot(slot.getFirst(), slot.getSecond().copy()));
            case ClientboundRemoveEntitiesPacket remove -> remove.entityIds().stream().map(level::getEntity).filter(e -> e != null).forEach(Entity::discard);
            case ClientboundContainerClosePacket close -> {
                player.clientSideCloseContainer();
                if (isLocal()) {
                    Minecraft.getInstance().setScreen(null);
                }
            }
            default -> { }
        }
    }

    /** The client's menu a container packet is for: id 0 is always the player's inventory, as in the game's client. */
    private static AbstractContainerMenu menu(Player player, int containerId) {
        return containerId == 0 ? player.inventoryMenu : containerId == player.containerMenu.containerId ? player.containerMenu : null;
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
