/*
 * Checks the packets the host records for each player's client. The first state packet after
 * log-in carries a section bitmask: the admin gets 0x7f with global rules, while the owner gets
 * 0x7b with no global rules and a storage replacement. After that, a store write sends only the
 * storage section, and a core change sends only the state section. Other tests check that a stack
 * too large for one packet is split into fragments whose joined bytes equal its stream-codec
 * encoding. A last test checks that leaving resets the limit on opening the store. Players, the
 * host and the registered sword are shared across tests.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.HostClient;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.solvolin.phantomequipment.gui.PhantomEquipmentMenu;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentStackFragment;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The owner's client gets the whole state on log-in, then only what changed; large stacks go in fragments. */
class PhantomEquipmentSyncTest {
    /**
     * The second slot of the sword range is used so the synced slot number is not simply the
     * range's start.
     */
    private static final int SLOT = PhantomEquipmentKind.SWORD.start() + 1;

    @TempDir
    static Path run;
    static GameHost host;
    static Item sword;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        sword = new SwordItem(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("steelmod", "steel_sword"), sword);
    }

    @Test
    void logInSendsEverySectionAndTheStoreThenChangesSendOnlyWhatChanged() {
        // The admin joins with level 4, and its first state packet holds all seven section bits,
        // 0x7f, along with the global rules.
        PacketSyncPhantomEquipmentState adminFirst = host.client(host.joinPlayer("Admin", 4)).received(PacketSyncPhantomEquipmentState.class).getFirst();
        assertEquals(0x7f, adminFirst.sections());
        assertNotNull(adminFirst.globalRules());

        ServerPlayer player = host.joinPlayer("Owner");
        HostClient client = host.client(player);
        PacketSyncPhantomEquipmentState first = client.received(PacketSyncPhantomEquipmentState.class).getFirst();
        // 0x7b is 0x7f without bit 0x04, and for this player the global rules are null.
        assertEquals(0x7b, first.sections());
        assertNull(first.globalRules());
        // The log-in packet replaces the client's whole store rather than merging into it.
        assertTrue(first.replaceStorage());

        PhantomEquipmentApi.storage(player).setStackInSlot(SLOT, new ItemStack(sword));
        // The mark is taken before ticking, so single() sees only the packets that this change
        // caused.
        int mark = client.received().size();
        // The store is synced during ticks, so writing the slot alone sends nothing until the host
        // ticks.
        host.tick(20);
        PacketSyncPhantomEquipmentState stored = single(client, mark);
        assertEquals(PacketSyncPhantomEquipmentState.SECTION_STORAGE, stored.sections());
        // Only the slot that changed is sent, and not the whole store.
        assertEquals(List.of(SLOT), stored.stacks().stream().map(PacketSyncPhantomEquipmentState.SlotStack::slot).toList());
        assertSame(sword, stored.stacks().getFirst().stack().getItem());

        mark = client.received().size();
        // Putting an intermediate phantom sword core into curio slot 0 sends the state section,
        // with flags equal to the sword kind's mask.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get()));
        host.tick(1);
        PacketSyncPhantomEquipmentState core = single(client, mark);
        assertEquals(PacketSyncPhantomEquipmentState.SECTION_STATE, core.sections());
        assertEquals(PhantomEquipmentKind.SWORD.mask(), core.flags());

        // The next log-in gets every section and the whole store again.
        host.leave(player);
        // After the rejoin, the first packet again has 0x7b, and the second one carries the stored
        // slot.
        HostClient again = host.client(host.joinPlayer("Owner"));
        List<PacketSyncPhantomEquipmentState> resent = again.received(PacketSyncPhantomEquipmentState.class);
        assertEquals(0x7b, resent.getFirst().sections());
        assertEquals(List.of(SLOT), resent.get(1).stacks().stream().map(PacketSyncPhantomEquipmentState.SlotStack::slot).toList());
    }

    @Test
    void aStackOverOnePacketGoesInFragmentsThatJoinIntoItsWireForm() {
        ServerPlayer player = host.joinPlayer("Hoarder");
        ItemStack heavy = new ItemStack(sword);
        // Thirty thousand charged arrows make the encoded stack larger than one packet.
        heavy.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(Collections.nCopies(30000, new ItemStack(Items.ARROW))));
        PhantomEquipmentApi.storage(player).setStackInSlot(SLOT, heavy);
        host.tick(20);

        List<PacketSyncPhantomEquipmentStackFragment> fragments = host.client(player).received(PacketSyncPhantomEquipmentStackFragment.class);
        // The split must use at least two fragments and no more than eight.
        assertTrue(fragments.size() > 1 && fragments.size() <= 8);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int index = 0; index < fragments.size(); index++) {
            PacketSyncPhantomEquipmentStackFragment fragment = fragments.get(index);
            // Every fragment repeats the first one's transfer id, slot, fragment count and total
            // bytes, and its index equals its place in the received order.
            assertEquals(List.of(fragments.getFirst().transferId(), SLOT, index, fragments.size(), fragments.getFirst().totalBytes()),
                    List.of(fragment.transferId(), fragment.slot(), fragment.fragmentIndex(), fragment.fragmentCount(), fragment.totalBytes()));
            joined.writeBytes(fragment.data());
        }
        // The sword is encoded here the way the wire does it, with the optional item stream codec
        // on a registry buffer for a NeoForge connection, as the reference for the joined
        // fragments.
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess(), ConnectionType.NEOFORGE);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(wire, heavy);
        assertEquals(fragments.getFirst().totalBytes(), joined.size());
        assertArrayEquals(ByteBufUtil.getBytes(wire), joined.toByteArray());
    }

    @Test
    void loggingOutForgetsTheOpenLimitWithinItsWindow() {
        ServerPlayer player = host.joinPlayer("Knocker");
        PhantomEquipmentApi.storage(player).setStackInSlot(SLOT, new ItemStack(sword));
        // Four opens in a row are accepted. The fifth open within the window is ignored, so the
        // fourth menu's container id is still the current one.
        for (int open = 0; open < 4; open++) {
            host.client(player).send(new PacketOpenPhantomEquipment());
        }
        int fourth = player.containerMenu.containerId;
        host.client(player).send(new PacketOpenPhantomEquipment());
        assertEquals(fourth, player.containerMenu.containerId);

        // Leaving clears the count, so the same name can open the store again at once after
        // rejoining.
        host.leave(player);
        ServerPlayer back = host.joinPlayer("Knocker");
        host.client(back).send(new PacketOpenPhantomEquipment());
        assertInstanceOf(PhantomEquipmentMenu.class, back.containerMenu);
    }

    /** The one state packet the owner got since the mark (the appearance of players it tracks may come too). */
    private static PacketSyncPhantomEquipmentState single(HostClient client, int mark) {
        // Packets from before the mark are skipped, and only state packets are kept from the rest.
        List<PacketSyncPhantomEquipmentState> sent = client.received().subList(mark, client.received().size()).stream()
                .filter(PacketSyncPhantomEquipmentState.class::isInstance).map(PacketSyncPhantomEquipmentState.class::cast).toList();
        // If this fails, the message lists the packets that were found.
        assertEquals(1, sent.size(), sent::toString);
        return sent.getFirst();
    }
}
