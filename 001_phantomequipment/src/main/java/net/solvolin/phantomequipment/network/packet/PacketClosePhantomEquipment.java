/*
 * Handles a client request to close the Phantom Equipment menu on the server, using a payload with
 * no body. The handler acts only for a server player whose open menu is a PhantomEquipmentMenu, so
 * a late or stray close for another menu does nothing. It lifts the cursor stack off before
 * closing and puts it back on the menu that is active afterwards, then broadcasts the change.
 */
package net.solvolin.phantomequipment.network.packet;

import net.solvolin.phantomequipment.gui.PhantomEquipmentMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketClosePhantomEquipment() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketClosePhantomEquipment> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "close_phantom_equipment")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PacketClosePhantomEquipment> STREAM_CODEC = StreamCodec.of(PacketClosePhantomEquipment::write, PacketClosePhantomEquipment::read);

    public static void handle(PacketClosePhantomEquipment packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player && player.containerMenu instanceof PhantomEquipmentMenu) {
                // Keep the carried stack across the close so it moves to the player's own menu
                ItemStack carried = player.containerMenu.getCarried().copy();
                // Clearing the cursor first means the close step sees nothing carried, so the
                // stack is not handled by the menu's own close logic.
                player.containerMenu.setCarried(ItemStack.EMPTY);
                // After this call the player's active menu is their inventory menu, which is where
                // the stack is restored.
                player.doCloseContainer();
                if (!carried.isEmpty()) {
                    player.containerMenu.setCarried(carried);
                    // broadcastChanges sends the restored cursor to the client. An empty stack
                    // skips this because nothing was moved.
                    player.containerMenu.broadcastChanges();
                }
            }
        });
    }

    private static void write(RegistryFriendlyByteBuf buffer, PacketClosePhantomEquipment packet) { }
    private static PacketClosePhantomEquipment read(RegistryFriendlyByteBuf buffer) {
        // Any body bytes make decoding fail, since a close carries no data.
        if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected Phantom Equipment close payload data");
        return new PacketClosePhantomEquipment();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
