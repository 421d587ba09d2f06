// Stand-in for Curios' open packet: the client asks to switch to the Curios menu; the server opens it and moves the
// stack the player carries onto it.
package top.theillusivec4.curios.common.network.client;

import java.util.OptionalInt;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

public record CPacketOpenCurios(ItemStack carried) implements CustomPacketPayload {
    public static final Type<CPacketOpenCurios> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("curios", "open_curios"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CPacketOpenCurios> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, packet.carried()),
            buffer -> new CPacketOpenCurios(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));

    public static void handle(CPacketOpenCurios packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ItemStack carried = player.containerMenu.getCarried();
                player.containerMenu.setCarried(ItemStack.EMPTY);
                OptionalInt opened = player.openMenu(new MenuProvider() {
                    @Override
                    public Component getDisplayName() {
                        return Component.translatable("container.crafting");
                    }

                    @Override
                    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player menuPlayer) {
                        return new CuriosContainer(containerId, inventory);
                    }
                }, buffer -> {});
                player.containerMenu.setCarried(carried);
                if (opened.isPresent() && !carried.isEmpty()) {
                    player.containerMenu.broadcastChanges();
                }
            }
        });
    }

    @Override
    public Type<CPacketOpenCurios> type() {
        return TYPE;
    }
}
