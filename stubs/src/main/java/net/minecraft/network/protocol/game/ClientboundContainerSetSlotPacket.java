// Stand-in for Minecraft's container slot packet: one slot of an open menu (container -1 means the carried stack).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) implements Packet {
    public ClientboundContainerSetSlotPacket {
        item = item.copy();
    }
}
