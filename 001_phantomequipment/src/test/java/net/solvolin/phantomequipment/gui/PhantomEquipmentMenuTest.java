/*
 * Drives the Phantom Equipment menu the way a client would: HostClient sends serverbound packets
 * and slot clicks, and records the clientbound packets it receives, which the tests inspect. The
 * start method registers a sword, an ingot and a nugget under steelmod, and adds one crafting
 * recipe, so that the menu's crafting grid can be tried. Each test joins its own player and opens
 * the menu with PacketOpenPhantomEquipment before paging, clicking or closing. Many checks compare
 * the server menu with the client's copy to show both sides stay in step.
 */
package net.solvolin.phantomequipment.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.HostClient;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketClosePhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketPhantomEquipmentPageChange;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The Phantom Equipment menu opened, paged and used through the serverbound packets and slot clicks. */
class PhantomEquipmentMenuTest {
    @TempDir
    static Path run;
    static GameHost host;
    static Item sword;
    static Item ingot;
    static Item nugget;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        sword = register("steel_sword", new SwordItem(new Item.Properties()));
        ingot = register("steel_ingot", new Item(new Item.Properties()));
        nugget = register("steel_nugget", new Item(new Item.Properties()));
        // The recipe matches when the non-empty grid items are exactly one ingot, in any position,
        // and assembles nine nuggets.
        host.server().getRecipeManager().addRecipe(RecipeType.CRAFTING, new RecipeHolder<>(id("steel_nuggets"), new CraftingRecipe() {
            @Override
            public boolean matches(CraftingInput input, Level level) {
                return input.items().stream().filter(stack -> !stack.isEmpty()).map(ItemStack::getItem).toList().equals(List.of(ingot));
            }

            @Override
            public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
                return new ItemStack(nugget, 9);
            }
        }));
    }

    @Test
    void openAndCloseKeepTheCarriedStackAndAFifthOpenInAWindowIsDropped() {
        ServerPlayer player = host.joinPlayer("Opener");
        HostClient client = host.client(player);
        wearCore(player, PhantomEquipmentItems.INTERMEDIATE_PHANTOM_EQUIPMENT.get());
        // Inventory slot 9 is the first main-inventory slot; picking the five ingots up on the
        // inventory menu gives the player a carried stack before the menu opens.
        player.getInventory().setItem(9, new ItemStack(ingot, 5));
        client.click(9, 0, ClickType.PICKUP);

        client.send(new PacketOpenPhantomEquipment());
        PhantomEquipmentMenu menu = assertInstanceOf(PhantomEquipmentMenu.class, player.containerMenu);
        // The extra data of the last open-screen packet is read as varints until no bytes remain,
        // giving the list compared below.
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.wrappedBuffer(client.received(ClientboundOpenScreenPacket.class).getLast().extraData()));
        List<Integer> values = new ArrayList<>();
        while (data.isReadable()) {
            values.add(data.readVarInt());
        }
        // core mask, stored mask, max slots, layout rows and page counts (armor, sword, bow), panel columns
        assertEquals(List.of(1, 0, 12, 0, 0, 4, 1, 1, 1, 1, 1, menu.panelColumns()), values);
        PhantomEquipmentMenu clientMenu = assertInstanceOf(PhantomEquipmentMenu.class, client.player().containerMenu);
        assertEquals(12, clientMenu.maxSlots(PhantomEquipmentKind.ARMOR));
        // The five carried ingots move into the new menu on both the server and the client.
        assertEquals(5, menu.getCarried().getCount());
        assertEquals(5, clientMenu.getCarried().getCount());

        client.send(new PacketClosePhantomEquipment());
        // Closing returns the player to the inventory menu, still carrying the ingot stack.
        assertSame(player.inventoryMenu, player.containerMenu);
        assertSame(ingot, player.inventoryMenu.getCarried().getItem());

        // With the first open, these make four opens in quick succession; the fifth leaves the
        // container id unchanged, so it was dropped.
        for (int open = 2; open <= 4; open++) {
            client.send(new PacketOpenPhantomEquipment());
        }
        int fourth = player.containerMenu.containerId;
        client.send(new PacketOpenPhantomEquipment());
        assertEquals(fourth, player.containerMenu.containerId);
    }

    @Test
    void aPageChangeMovesTheMenuAndAnOutOfRangePageGetsTheServersPageBack() {
        ServerPlayer player = host.joinPlayer("Pager");
        HostClient client = host.client(player);
        // A sword stored on the second sword page gives that kind two pages.
        PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.SWORD.start() + PhantomEquipmentKind.SWORD.pageSize(), new ItemStack(sword));
        client.send(new PacketOpenPhantomEquipment());
        PhantomEquipmentMenu menu = assertInstanceOf(PhantomEquipmentMenu.class, player.containerMenu);
        int swordId = PhantomEquipmentKind.SWORD.id();

        client.send(new PacketPhantomEquipmentPageChange(menu.containerId, swordId, 1));
        assertEquals(1, menu.getPage(PhantomEquipmentKind.SWORD));
        // The server answers with a data update whose index is 2 plus the kind's id and whose
        // value is the new page; the client menu then reports page 1 too.
        assertEquals(new ClientboundContainerSetDataPacket(menu.containerId, 2 + swordId, 1), client.received(ClientboundContainerSetDataPacket.class).getLast());
        assertEquals(1, ((PhantomEquipmentMenu) client.player().containerMenu).getPage(PhantomEquipmentKind.SWORD));

        // Marking the received count limits the check below to the packets that the out-of-range
        // request causes.
        int mark = client.received().size();
        client.send(new PacketPhantomEquipmentPageChange(menu.containerId, swordId, 2));
        assertEquals(1, menu.getPage(PhantomEquipmentKind.SWORD));
        // Page 2 is refused: the menu stays on page 1 and the only reply resends page 1.
        assertEquals(List.of(new ClientboundContainerSetDataPacket(menu.containerId, 2 + swordId, 1)), client.received().subList(mark, client.received().size()));
    }

    @Test
    void storeTakeShiftClickAndCraftInTheMenu() {
        ServerPlayer player = host.joinPlayer("Keeper");
        HostClient client = host.client(player);
        wearCore(player, PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get());
        player.getInventory().setItem(0, new ItemStack(sword));
        player.getInventory().setItem(9, new ItemStack(ingot));
        client.send(new PacketOpenPhantomEquipment());
        PhantomEquipmentMenu menu = assertInstanceOf(PhantomEquipmentMenu.class, player.containerMenu);
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        int first = PhantomEquipmentKind.SWORD.start();
        // Packets received before the shift-click are skipped when the sound and sync checks run.
        int mark = client.received().size();

        // Menu slots: armor 0-23, swords 24-35, bows 36-47, crafting result 48, grid 49-52, main inventory 57-83, hotbar 84-92.
        client.click(84, 0, ClickType.QUICK_MOVE);
        assertSame(sword, storage.getStackInSlot(first).getItem());
        assertTrue(player.getInventory().getItem(0).isEmpty());
        List<Object> sent = client.received().subList(mark, client.received().size());
        assertTrue(sent.stream().anyMatch(packet -> packet instanceof ClientboundSoundPacket sound && sound.sound() == SoundEvents.ARMOR_EQUIP_GENERIC.value()));
        assertTrue(sent.stream().anyMatch(PacketSyncPhantomEquipmentState.class::isInstance));
        // Menu slot 24 is the first sword slot, and the client's copy of it shows the sword.
        assertSame(sword, client.player().containerMenu.getSlot(24).getItem().getItem());

        // Picking up from slot 24 empties the store's first sword slot; placing into slot 25 puts
        // the sword in the second one and leaves the cursor empty.
        client.click(24, 0, ClickType.PICKUP);
        assertTrue(storage.getStackInSlot(first).isEmpty());
        assertSame(sword, menu.getCarried().getItem());
        client.click(25, 0, ClickType.PICKUP);
        assertSame(sword, storage.getStackInSlot(first + 1).getItem());
        assertTrue(menu.getCarried().isEmpty());

        // Menu slot 57 is inventory slot 9, which holds the ingot; placing it on grid slot 49
        // makes the result slot 48 show nine nuggets.
        client.click(57, 0, ClickType.PICKUP);
        client.click(49, 0, ClickType.PICKUP);
        assertEquals(9, menu.getSlot(48).getItem().getCount());
        assertSame(nugget, client.player().containerMenu.getSlot(48).getItem().getItem());
        // The shift-click crafts the result: the test expects nine nuggets in inventory slot 8, an
        // empty grid and an empty result slot.
        client.click(48, 0, ClickType.QUICK_MOVE);
        assertEquals(9, player.getInventory().getItem(8).getCount());
        assertTrue(menu.getCraftSlots().isEmpty());
        assertFalse(menu.getSlot(48).hasItem());
    }

    private static void wearCore(ServerPlayer player, Item core) {
        // The core goes into Curios stack 0 of the phantom_equipment handler, and the tick lets
        // the server process it before the menu is used.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(core));
        host.tick(1);
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.ITEM.register(id(name), item);
        return item;
    }

    private static ResourceLocation id(String name) {
        // All test items and the recipe id share the steelmod namespace.
        return ResourceLocation.fromNamespaceAndPath("steelmod", name);
    }
}
