// Stand-in for Minecraft's server player: its connection, permission level, open menu and its syncing to the client, its
// item use (game mode), what a respawned player takes over, and its move to another dimension.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private int containerCounter;

    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
            for (int i = 0; i < data.length; i++) {
                sendDataChange(menu, i, data[i]);
            }
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(-1, menu.incrementStateId(), -1, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, int permissionLevel) {
        super(level, uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** Starts syncing the inventory menu; called once the connection is set. */
    public void initInventoryMenu() {
        inventoryMenu.setSynchronizer(synchronizer);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissionLevel);
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    /**
     * Takes over from the player this one replaces: the inventory when everything is kept or the keepInventory rule is on,
     * and the attachments (all of them when everything is kept, else those copied on death); then posts the clone event.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // Only the inventory carries over here, whereas Minecraft's also always copies the ender
        // chest and copies experience, health and food as the case needs.
        if (keepEverything || level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
                getInventory().setItem(slot, that.getInventory().getItem(slot));
            }
        }
        CompoundTag attachments = that.serializeAttachments(registryAccess());
        if (attachments != null) {
            if (!keepEverything) {
                attachments.getAllKeys().removeIf(key -> !NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key)).copyOnDeath());
            }
            deserializeAttachments(registryAccess(), attachments);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    /** Moves the player, at its position, out of its level into the destination, then posts the dimension change event. */
    public void changeDimension(ServerLevel destination) {
        // Unlike Minecraft's, which takes a transition with the target position and resends the
        // level to the client, this keeps the position and sends no packet.
        serverLevel().removeForTransfer(this);
        setLevel(destination);
        destination.addFreshEntity(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }

    /** NeoForge's openMenu: builds the menu, sends the open packet with the extra data for the client's menu, and syncs it. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        // NeoForge's version also posts the container open event once the menu is set, and the
        // close methods below skip the close event it posts.
        if (containerMenu != inventoryMenu) {
            if (provider.shouldTriggerClientSideContainerClosingOnOpen()) {
                closeContainer();
            } else {
                doCloseContainer();
            }
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess(), ConnectionType.NEOFORGE);
        try {
            extraDataWriter.accept(extraData);
            byte[] bytes = new byte[extraData.readableBytes()];
            extraData.readBytes(bytes);
            connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), bytes));
        } finally {
            extraData.release();
        }
        menu.setSynchronizer(synchronizer);
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    public void doCloseContainer() {
        // Minecraft's also transfers the closed menu's state to the inventory menu here.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        connection.send(new ClientboundSoundPacket(sound, source, volume, pitch));
    }

    public void sendSystemMessage(Component message) {
        connection.send(new ClientboundSystemChatPacket(message));
    }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
    }
}
