/*
 * Handles a client request to open the Phantom Equipment menu on the server, using a payload with
 * no body. The handler checks permission, then the rate limit, and lifts the cursor stack off the
 * current menu. It then asks the API to open the menu and puts the stack back on whichever menu is
 * active after the attempt. A full resync follows whenever the open failed or a stack was carried,
 * so the client's cursor matches the server.
 */
package net.solvolin.phantomequipment.network.packet;

import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.network.PhantomEquipmentPacketRateLimiter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketOpenPhantomEquipment() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketOpenPhantomEquipment> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "open_phantom_equipment")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PacketOpenPhantomEquipment> STREAM_CODEC = StreamCodec.of(PacketOpenPhantomEquipment::write, PacketOpenPhantomEquipment::read);

    public static void handle(PacketOpenPhantomEquipment packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                // Because of short-circuit evaluation, the rate limiter is consulted only when
                // canOpen passes. Either failure returns before the cursor or menu is touched.
                if (!PhantomEquipmentApi.canOpen(player) || !PhantomEquipmentPacketRateLimiter.allowMenuOpen(player)) return;
                // Carried stack is moved into whichever menu is active after the open attempt
                ItemStack carried = player.containerMenu.getCarried().copy();
                // Clearing the cursor before the open attempt means the opening step sees an empty
                // cursor.
                player.containerMenu.setCarried(ItemStack.EMPTY);
                boolean opened = PhantomEquipmentApi.openMenu(player);
                if (!opened) {
                    player.containerMenu.setCarried(carried);
                    // On failure the stack goes back on the menu and the full state is sent even
                    // when the stack was empty. This undoes the cleared cursor on the client.
                    player.containerMenu.sendAllDataToRemote();
                } else if (!carried.isEmpty()) {
                    // On success, an empty cursor needs no restore. Otherwise the stack lands on
                    // the newly active menu and is sent with its full state.
                    player.containerMenu.setCarried(carried);
                    player.containerMenu.sendAllDataToRemote();
                }
            }
        });
    }

    private static void write(RegistryFriendlyByteBuf buffer, PacketOpenPhantomEquipment packet) { }
    private static PacketOpenPhantomEquipment read(RegistryFriendlyByteBuf buffer) {
        // Any body bytes make decoding fail, since an open request carries no data.
        if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected Phantom Equipment open payload data");
        return new PacketOpenPhantomEquipment();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
