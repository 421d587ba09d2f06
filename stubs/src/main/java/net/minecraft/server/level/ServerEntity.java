// Stand-in for Minecraft's server-side entry of a tracked entity: what a player who starts seeing the entity is sent:
// the entity itself, then the items a living entity wears and holds.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ServerEntity {
    private final Entity entity;

    public ServerEntity(Entity entity) {
        this.entity = entity;
    }

    public void sendPairingData(ServerPlayer player, Consumer<Packet> sender) {
        sender.accept(new ClientboundAddEntityPacket(entity));
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = living.getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    slots.add(Pair.of(slot, stack.copy()));
                }
            }
            if (!slots.isEmpty()) {
                sender.accept(new ClientboundSetEquipmentPacket(entity.getId(), slots));
            }
        }
    }
}
