/*
 * Checks how the vanilla equipment getters see stored armor when a core is worn. getItemBySlot,
 * getArmorSlots and the inventory's armor list show the stored armor in context. getItemBySlot
 * shows a stored helmet while the head slot is empty. getArmorSlots appends stored pieces after
 * the four vanilla armor entries, and while each entry is visited the inventory's armor list shows
 * that piece as worn. Without a core, getArmorSlots returns the plain armor list. Both tests use
 * the advanced core, and the two helmets and the chestplate are registered once.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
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

/** The vanilla equipment getters and the inventory's armor list show stored armor in context. */
class PhantomArmorContextualViewTest {
    @TempDir
    static Path run;
    static GameHost host;
    /**
     * visor is a second helmet in another namespace, used as a real worn helmet that overrides the
     * stored one.
     */
    static Item helmet, chestplate, visor;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = item("testmod:helmet", ArmorItem.Type.HELMET);
        chestplate = item("testmod:chestplate", ArmorItem.Type.CHESTPLATE);
        visor = item("othermod:visor", ArmorItem.Type.HELMET);
    }

    @Test
    void theGettersSeeTheStoredHelmetWhileTheHeadSlotIsEmpty() {
        ServerPlayer player = host.joinPlayer("Viewer");
        wearCore(player);
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        storage.setStackInSlot(0, new ItemStack(helmet));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chestplate));
        host.tick(1);

        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        assertSame(helmet, head.getItem());
        // The getter hands back a stack holding the stored item, but not the storage's own
        // instance.
        assertNotSame(storage.getStackInSlot(0), head);
        // The four vanilla entries come first in armor index order (feet, legs, chest, head), then
        // the stored helmet as a fifth entry.
        assertEquals(List.of(Items.AIR, Items.AIR, chestplate, Items.AIR, helmet), items(player.getArmorSlots()));
        assertInstanceOf(PhantomArmorInventoryView.class, player.getInventory().armor);
        // Each piece is visited in its own context, where the armor list shows it worn.
        List<Item> wornWhileVisited = new ArrayList<>();
        // Records what the head entry of the armor list shows at each step; only while the fifth,
        // stored entry is visited does it show the helmet.
        player.getArmorSlots().forEach(stack -> wornWhileVisited.add(player.getInventory().armor.get(EquipmentSlot.HEAD.getIndex()).getItem()));
        assertEquals(List.of(Items.AIR, Items.AIR, Items.AIR, Items.AIR, helmet), wornWhileVisited);
        // Once the iteration is over, the head entry is back to empty.
        assertSame(Items.AIR, player.getInventory().armor.get(EquipmentSlot.HEAD.getIndex()).getItem());

        // A real helmet wins over the stored one; both are iterated.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(visor));
        assertSame(visor, player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        // The worn visor fills the vanilla head entry, and the stored helmet is still iterated
        // after it.
        assertEquals(List.of(Items.AIR, Items.AIR, chestplate, visor, helmet), items(player.getArmorSlots()));
        host.leave(player);
    }

    @Test
    void withoutACoreOrOnceTakenOutTheStoredHelmetIsNotSeen() {
        ServerPlayer player = host.joinPlayer("Coreless");
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        storage.setStackInSlot(0, new ItemStack(helmet));
        host.tick(1);
        assertSame(Items.AIR, player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        // With no core, getArmorSlots is exactly the inventory's armor list object.
        assertSame(player.getInventory().armor, player.getArmorSlots());

        wearCore(player);
        host.tick(1);
        Iterable<ItemStack> armor = player.getArmorSlots();
        // Draining the iterable here does not use it up; it is iterated again below.
        assertEquals(5, items(armor).size());
        // An iteration begun before the helmet left the store no longer hands it out.
        storage.setStackInSlot(0, ItemStack.EMPTY);
        List<ItemStack> visited = new ArrayList<>();
        armor.forEach(visited::add);
        // Iterating the same iterable again after the helmet left the store gives only the four
        // empty vanilla entries.
        assertEquals(4, visited.size());
        assertTrue(visited.stream().allMatch(ItemStack::isEmpty));
        host.leave(player);
    }

    private static List<Item> items(Iterable<ItemStack> stacks) {
        return StreamSupport.stream(stacks.spliterator(), false).map(ItemStack::getItem).toList();
    }

    private static void wearCore(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
    }

    private static Item item(String id, ArmorItem.Type type) {
        // A material with no defense values; only the armor type matters to these tests.
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
