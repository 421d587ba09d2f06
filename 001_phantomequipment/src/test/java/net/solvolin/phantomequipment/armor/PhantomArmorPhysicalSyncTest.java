/*
 * Checks that stored armor shows through the wearer's own getItemBySlot but never reaches the
 * equipment packets other players receive. The first test follows one watcher's packets through
 * joining, added pieces and removals. It checks that only changes to really worn armor are sent,
 * each as its own packet. The second test drives PhantomEquipmentVirtualEquipment directly. It
 * shows that suppressing virtual slots is counted, nested calls need as many restores, and an
 * extra restore is ignored. sent turns the watcher's received packets for one entity into
 * slot-to-item maps in arrival order.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.datafixers.util.Pair;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The vanilla equipment packets other players get carry only the armor really worn. */
class PhantomArmorPhysicalSyncTest {
    @TempDir
    static Path run;
    static GameHost host;
    static Item helmet, chestplate, leggings, boots;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = item("testmod:helmet", ArmorItem.Type.HELMET);
        chestplate = item("testmod:chestplate", ArmorItem.Type.CHESTPLATE);
        leggings = item("testmod:leggings", ArmorItem.Type.LEGGINGS);
        boots = item("testmod:boots", ArmorItem.Type.BOOTS);
    }

    @Test
    void aWatcherIsSentOnlyTheWornArmorWhenItStartsWatchingAndOnEachChange() {
        ServerPlayer wearer = host.joinPlayer("Wearer");
        CuriosApi.getCuriosInventory(wearer).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(wearer);
        storage.setStackInSlot(0, new ItemStack(helmet));
        wearer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chestplate));
        host.tick(2);
        // On the server the stored helmet fills the empty head slot, although it is never sent to
        // watchers.
        assertSame(helmet, wearer.getItemBySlot(EquipmentSlot.HEAD).getItem());

        ServerPlayer watcher = host.joinPlayer("Watcher");
        host.tick(1);
        // The watcher's first packet lists only the worn chestplate, with no head entry at all.
        assertEquals(List.of(Map.of(EquipmentSlot.CHEST, chestplate)), sent(watcher, wearer));

        storage.setStackInSlot(18, new ItemStack(boots));
        wearer.setItemSlot(EquipmentSlot.LEGS, new ItemStack(leggings));
        host.tick(2);
        assertSame(boots, wearer.getItemBySlot(EquipmentSlot.FEET).getItem());
        // Adding stored boots and worn leggings brings a single new packet for the leggings alone.
        assertEquals(List.of(Map.of(EquipmentSlot.CHEST, chestplate), Map.of(EquipmentSlot.LEGS, leggings)), sent(watcher, wearer));

        // The stored pieces leave (and come back) unseen; the real chestplate leaving is sent.
        storage.setStackInSlot(0, ItemStack.EMPTY);
        wearer.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        host.tick(1);
        storage.setStackInSlot(0, new ItemStack(helmet));
        host.tick(1);
        // Taking off the chestplate is sent as the chest slot changing to air, while the stored
        // helmet leaving and returning sends nothing, for three packets in all.
        assertEquals(Map.of(EquipmentSlot.CHEST, Items.AIR), sent(watcher, wearer).getLast());
        assertEquals(3, sent(watcher, wearer).size());
    }

    @Test
    void suppressionNestsAndAnUnmatchedRestoreDoesNotUndoTheNextSuppression() {
        ServerPlayer player = host.joinPlayer("Nester");
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
        PhantomEquipmentApi.storage(player).setStackInSlot(0, new ItemStack(helmet));
        host.tick(1);

        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        // After two suppressions one restore leaves the count above zero, so the head slot still
        // reads empty.
        PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        assertSame(Items.AIR, player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        assertSame(helmet, player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        // A restore with nothing suppressed must not push the count below zero, or the next
        // suppression would be cancelled out.
        PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        // The suppression right after the unmatched restore takes effect, which is what the extra
        // restore must not undo.
        assertSame(Items.AIR, player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        assertSame(helmet, player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        host.leave(player);
    }

    /** The equipment packets the watcher got about the player, each as slot to item. */
    private static List<Map<EquipmentSlot, Item>> sent(ServerPlayer watcher, ServerPlayer player) {
        // Packets are matched on the wearer's entity id, since a watcher also receives packets
        // about other entities.
        return host.client(watcher).received(ClientboundSetEquipmentPacket.class).stream().filter(packet -> packet.entity() == player.getId())
                .map(packet -> packet.slots().stream().collect(Collectors.toMap(Pair::getFirst, slot -> slot.getSecond().getItem())))
                .toList();
    }

    private static Item item(String id, ArmorItem.Type type) {
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
