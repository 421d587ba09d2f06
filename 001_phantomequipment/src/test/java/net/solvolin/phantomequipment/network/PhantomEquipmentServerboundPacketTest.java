/*
 * Sends serverbound menu packets from a host client and checks how the server guards them. Opening
 * is rate-limited: refused opens do not count toward the limit, and the limit clears after twenty
 * ticks. Page changes past twenty in a window still apply, but the data update waits for the next
 * tick. Page changes for another container or an unknown kind are dropped, and both codecs reject
 * trailing bytes and oversized payloads. Each test joins its own player; the two helpers put a
 * sword on the second sword page so the menu has two pages.
 */
package net.solvolin.phantomequipment.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.HostClient;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.gui.PhantomEquipmentMenu;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketPhantomEquipmentPageChange;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The serverbound menu packets' guards: rate limits, codecs, and packets for another menu or kind. */
class PhantomEquipmentServerboundPacketTest {
    /**
     * Packets carry the kind as its numeric id, not the enum.
     */
    private static final int SWORD = PhantomEquipmentKind.SWORD.id();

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
    void refusedOpensDoNotCountAndTheOpenLimitLastsTwentyTicks() {
        ServerPlayer player = host.joinPlayer("Knocker");
        HostClient client = host.client(player);
        for (int open = 0; open < 4; open++) {
            client.send(new PacketOpenPhantomEquipment()); // no core and nothing stored: refused
        }
        // With no core and nothing stored, all four opens are refused and the player stays in the
        // inventory menu.
        assertSame(player.inventoryMenu, player.containerMenu);

        storeSwordOnSecondPage(player);
        for (int open = 0; open < 4; open++) {
            client.send(new PacketOpenPhantomEquipment());
        }
        // All four accepted opens go through after the refused ones, so refusals left the limit
        // unused.
        int fourth = assertInstanceOf(PhantomEquipmentMenu.class, player.containerMenu).containerId;
        host.tick(19);
        client.send(new PacketOpenPhantomEquipment());
        // A fifth open 19 ticks later is refused: the container id is unchanged.
        assertEquals(fourth, player.containerMenu.containerId);
        host.tick(1);
        client.send(new PacketOpenPhantomEquipment());
        // One tick more and the same open yields a new menu.
        assertNotEquals(fourth, player.containerMenu.containerId);
    }

    @Test
    void pageChangesOverTwentyInAWindowApplyButAreSentOnlyWithTheNextTick() {
        ServerPlayer player = host.joinPlayer("Flipper");
        HostClient client = host.client(player);
        PhantomEquipmentMenu menu = openWithTwoSwordPages(player);
        for (int change = 1; change <= 20; change++) {
            // The changes alternate between pages 1 and 0; the twentieth, 20 % 2 = 0, leaves page
            // 0.
            client.send(new PacketPhantomEquipmentPageChange(menu.containerId, SWORD, change % 2));
        }
        // Counts packets after the first twenty, so only the sends for the 21st change and later
        // are compared.
        int mark = client.received().size();
        // The 21st change applies and sets page 1, but no update is sent yet.
        client.send(new PacketPhantomEquipmentPageChange(menu.containerId, SWORD, 1));
        // With two pages, page 5 is out of range: it changes nothing and sends nothing.
        client.send(new PacketPhantomEquipmentPageChange(menu.containerId, SWORD, 5)); // out of range: no resend either
        assertEquals(1, menu.getPage(PhantomEquipmentKind.SWORD));
        assertEquals(mark, client.received().size());

        host.tick(1);
        // After the tick, the server sends the page as container data slot 2 plus the kind id.
        assertEquals(new ClientboundContainerSetDataPacket(menu.containerId, 2 + SWORD, 1),
                client.received(ClientboundContainerSetDataPacket.class).getLast());
    }

    @Test
    void pageChangesForAnotherMenuOrAnUnknownKindAreIgnored() {
        ServerPlayer player = host.joinPlayer("Stranger");
        HostClient client = host.client(player);
        PhantomEquipmentMenu menu = openWithTwoSwordPages(player);
        int mark = client.received().size();
        // No open menu has this id, so the change is ignored.
        client.send(new PacketPhantomEquipmentPageChange(menu.containerId + 1, SWORD, 1));
        // COUNT is past the last kind id, so no kind matches.
        client.send(new PacketPhantomEquipmentPageChange(menu.containerId, PhantomEquipmentKind.COUNT, 1));
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            assertEquals(0, menu.getPage(kind));
        }
        assertEquals(mark, client.received().size());
    }

    @Test
    void codecsRejectTrailingBytesAndOversizedPayloads() {
        // The open packet's payload is empty, so even one zero byte counts as trailing.
        RegistryFriendlyByteBuf oneByte = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(new byte[] {0}),
                host.server().registryAccess(), ConnectionType.NEOFORGE);
        assertThrows(IllegalArgumentException.class, () -> PacketOpenPhantomEquipment.STREAM_CODEC.decode(oneByte));
        // Three one-byte varints (container 1, kind 1, page 0) and one byte more.
        assertThrows(IllegalArgumentException.class,
                () -> PacketPhantomEquipmentPageChange.STREAM_CODEC.decode(Unpooled.wrappedBuffer(new byte[] {1, 1, 0, 0})));
        // Sixteen bytes exceed what the page-change codec accepts and are refused.
        assertThrows(IllegalArgumentException.class,
                () -> PacketPhantomEquipmentPageChange.STREAM_CODEC.decode(Unpooled.wrappedBuffer(new byte[16])));
    }

    private static void storeSwordOnSecondPage(ServerPlayer player) {
        // Absolute index start + pageSize is the first slot of page 1, which makes pageCount 2.
        PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.SWORD.start() + PhantomEquipmentKind.SWORD.pageSize(), new ItemStack(sword));
    }

    private static PhantomEquipmentMenu openWithTwoSwordPages(ServerPlayer player) {
        storeSwordOnSecondPage(player);
        host.client(player).send(new PacketOpenPhantomEquipment());
        PhantomEquipmentMenu menu = assertInstanceOf(PhantomEquipmentMenu.class, player.containerMenu);
        // Tests that flip pages rely on exactly two pages, so 1 is the last valid page.
        assertEquals(2, menu.pageCount(PhantomEquipmentKind.SWORD));
        return menu;
    }
}
