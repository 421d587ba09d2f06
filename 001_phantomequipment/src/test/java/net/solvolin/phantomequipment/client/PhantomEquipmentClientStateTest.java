/*
 * Tests that PhantomEquipmentClientState, the client's static mirror of phantom equipment, follows
 * the sync packets. These are state packets carrying flags, rules and storage slots, stack
 * transfers split into pieces, and armor appearance packets for other players ordered by revision.
 * start() registers a sword and a helmet and installs server rules, and everyoneLeaves() removes
 * all players after each test so the mirror starts empty. One test lets the mod sync itself from
 * server-side changes; the others send packets directly with PacketDistributor to reach edge
 * cases. Stacks are compared by their encoded bytes, because ItemStack does not implement value
 * equality.
 */
package net.solvolin.phantomequipment.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomArmorAppearance;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentStackFragment;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState.SlotStack;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The client's copy of its player's phantom equipment state, and of other players' phantom armor, follows the sync packets. */
class PhantomEquipmentClientStateTest {
    /**
     * Absolute storage index of the first sword slot; SWORD + n is the sword kind's slot n.
     */
    private static final int SWORD = PhantomEquipmentKind.SWORD.start();

    @TempDir
    static Path run;
    static GameHost host;
    static Item sword;
    static Item helmet;

    /** The server's rules give an intermediate sword core 4 slots instead of 3. */
    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        sword = new SwordItem(new Item.Properties());
        // Registered so the stack codec can write and read it by id.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("steelmod", "steel_sword"), sword);
        helmet = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "helmet"), helmet);
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // The test reads this 4 back from the client's rulesView, which shows that the server's
        // rules reached the client.
        rules.setCoreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.INTERMEDIATE, 4);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    @AfterEach
    void everyoneLeaves() {
        // A copy is needed because host.leave removes players from the list while it is being
        // walked.
        List.copyOf(host.server().getPlayerList().getPlayers()).forEach(host::leave);
    }

    @Test
    void theClientMirrorsItsCoresRulesAndStoreAndAnotherPlayersArmorUntilItLeaves() {
        ServerPlayer alex = host.joinPlayer("Alex");
        wear(alex, 0, PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get());
        // Alex wears an armor core in curio slot 0 and an intermediate sword core in slot 1, so
        // the flags are expected to hold both kinds' masks.
        wear(alex, 1, PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get());
        ItemStack heavy = new ItemStack(sword);
        // 30,000 charged arrows make the encoded stack large enough to be sent in more than one
        // fragment packet, which is checked below.
        heavy.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(Collections.nCopies(30000, new ItemStack(Items.ARROW))));
        PhantomEquipmentApi.storage(alex).setStackInSlot(SWORD, new ItemStack(sword));
        PhantomEquipmentApi.storage(alex).setStackInSlot(SWORD + 1, heavy);
        ServerPlayer bob = host.joinPlayer("Bob");
        wear(bob, 0, PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get());
        PhantomEquipmentApi.storage(bob).setStackInSlot(0, new ItemStack(helmet));
        PhantomEquipmentVisualSettings bareHead = new PhantomEquipmentVisualSettings();
        bareHead.setWornArmorPartVisible(PhantomEquipmentPart.HEAD, false);
        host.client(bob).send(new PacketUpdatePhantomVisualSettings(bareHead));
        host.tick(20);

        // The flags are the OR of the masks of the kinds whose core Alex wears.
        assertEquals(PhantomEquipmentKind.ARMOR.mask() | PhantomEquipmentKind.SWORD.mask(), PhantomEquipmentClientState.flags());
        assertEquals(4, PhantomEquipmentClientState.rulesView().coreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.INTERMEDIATE));
        // The default rules give this client no permission to view the rules.
        assertFalse(PhantomEquipmentClientState.canViewRules());
        assertSame(sword, PhantomEquipmentClientState.storage().getStackInSlot(SWORD).getItem());
        assertTrue(host.client(alex).received(PacketSyncPhantomEquipmentStackFragment.class).size() > 1);
        // The heavy stack must come back byte for byte after being rebuilt from its fragments.
        assertArrayEquals(wire(heavy), wire(stored(SWORD + 1)));
        // The mirror's storage is the same object as the local player's storage attachment, not a
        // copy.
        assertSame(PhantomEquipmentClientState.storage(), host.minecraft().player.getData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE));
        // Bob's helmet in slot 0 reaches this client; hiding his worn head makes HEAD invisible
        // while CHEST stays visible.
        assertEquals(List.of(0), armorSlotsOf(bob));
        assertSame(helmet, PhantomEquipmentClientState.armorAppearanceView(bob).getFirst().stack().getItem());
        assertEquals(List.of(false, true), List.of(PhantomEquipmentClientState.isWornArmorSlotVisible(bob, EquipmentSlot.HEAD),
                PhantomEquipmentClientState.isWornArmorSlotVisible(bob, EquipmentSlot.CHEST)));

        host.leave(alex);
        // The host's client is Alex's, so his leaving clears the flags, the stored stacks and
        // Bob's appearance.
        assertEquals(0, PhantomEquipmentClientState.flags());
        assertTrue(PhantomEquipmentClientState.storage().getStackInSlot(SWORD).isEmpty());
        assertFalse(PhantomEquipmentClientState.hasArmorAppearance(bob));
    }

    @Test
    void aStackIsStoredOnlyFromEveryPieceOfOneTransferAndOnlyIfNoByteIsLeftOver() {
        ServerPlayer cleo = host.joinPlayer("Cleo");
        ItemStack loaded = new ItemStack(sword);
        loaded.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(Collections.nCopies(10, new ItemStack(Items.ARROW))));
        byte[] wire = wire(loaded);

        // Pieces may come in any order; the stack waits for the last.
        send(cleo, 1, SWORD, 2, wire.length, wire);
        send(cleo, 1, SWORD, 0, wire.length, wire);
        // Pieces 2 and 0 of transfer 1 have arrived and piece 1 has not, so nothing is stored yet.
        assertTrue(stored(SWORD).isEmpty());
        send(cleo, 1, SWORD, 1, wire.length, wire);
        assertArrayEquals(wire, wire(stored(SWORD)));

        // A piece announcing another size starts the transfer anew; a repeated piece counts once.
        send(cleo, 2, SWORD + 1, 0, wire.length, wire);
        // This piece announces one byte more than the others, so transfer 2 restarts, and its
        // pieces 0 and 2 never complete a transfer.
        send(cleo, 2, SWORD + 1, 1, wire.length + 1, wire);
        send(cleo, 2, SWORD + 1, 2, wire.length, wire);
        send(cleo, 3, SWORD + 2, 0, wire.length, wire);
        // The repeated piece 0 counts once, so after 0, 0 and 1 the third transfer still lacks
        // piece 2 and its slot stays empty.
        send(cleo, 3, SWORD + 2, 0, wire.length, wire);
        send(cleo, 3, SWORD + 2, 1, wire.length, wire);
        assertEquals(List.of(true, true), List.of(stored(SWORD + 1).isEmpty(), stored(SWORD + 2).isEmpty()));
        send(cleo, 3, SWORD + 2, 2, wire.length, wire);
        assertArrayEquals(wire, wire(stored(SWORD + 2)));

        // A whole transfer of a stack with a byte over stores nothing.
        byte[] over = Arrays.copyOf(wire, wire.length + 1);
        for (int piece = 0; piece < 3; piece++) {
            send(cleo, 4, SWORD + 3, piece, over.length, over);
        }
        assertTrue(stored(SWORD + 3).isEmpty());
    }

    @Test
    void aSyncChangesOnlyTheSectionsItCarriesAndWithoutViewPermissionForgetsTheAdminRules() {
        ServerPlayer dan = host.joinPlayer("Dan");
        PhantomEquipmentRules global = new PhantomEquipmentRules();
        global.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.PRIMARY, 7);
        // A full state with the armor flag, global rules giving 7 primary armor slots, and a
        // helmet in slot 0; the remaining arguments stay null or false.
        PacketDistributor.sendToPlayer(dan, new PacketSyncPhantomEquipmentState(PhantomEquipmentKind.ARMOR.mask(), null, global, null, null,
                null, null, false, 0, 0, true, false, false, List.of(new SlotStack(0, new ItemStack(helmet)))));
        // A storage-only sync adds slot 1 without touching the flags or the rules read below.
        PacketDistributor.sendToPlayer(dan, PacketSyncPhantomEquipmentState.storage(false, List.of(new SlotStack(1, new ItemStack(helmet)))));
        assertEquals(List.of(PhantomEquipmentKind.ARMOR.mask(), 7), List.of(PhantomEquipmentClientState.flags(),
                PhantomEquipmentClientState.globalRulesView().coreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.PRIMARY)));

        // Carries only SECTION_STATE with flags 0; the test expects the flags cleared and the
        // global rules back at their default of 1 primary armor slot, since this sync grants no
        // rule view.
        PacketDistributor.sendToPlayer(dan, new PacketSyncPhantomEquipmentState(PacketSyncPhantomEquipmentState.SECTION_STATE, 0, null,
                null, null, null, null, null, null, false, 0, 0, false, false, false, false, List.of()));
        assertEquals(List.of(0, 1), List.of(PhantomEquipmentClientState.flags(),
                PhantomEquipmentClientState.globalRulesView().coreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.PRIMARY)));
        // Both stored helmets survive because the storage section was not part of that sync.
        assertEquals(List.of(false, false), List.of(stored(0).isEmpty(), stored(1).isEmpty()));
    }

    @Test
    void anOlderArmorAppearanceOrAnAdditionToAClearedRevisionIsIgnored() {
        ServerPlayer eve = host.joinPlayer("Eve");
        ServerPlayer finn = host.joinPlayer("Finn");
        // Revision 1000 replaces with slot 0 and the older 999 is ignored; 1001 replaces with
        // nothing, and an addition at 1001 is then ignored, while one at 1002 adds slot 2.
        appearance(eve, finn, 1000, true, 0);
        appearance(eve, finn, 999, true, 1);
        assertEquals(List.of(0), armorSlotsOf(finn));
        appearance(eve, finn, 1001, true);
        appearance(eve, finn, 1001, false, 2);
        assertEquals(List.of(), armorSlotsOf(finn));
        appearance(eve, finn, 1002, false, 2);
        assertEquals(List.of(2), armorSlotsOf(finn));
    }

    /**
     * Puts a core into the given slot of the mod's curio slot type, so one player can wear several
     * cores.
     */
    private static void wear(ServerPlayer player, int curioSlot, Item core) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(curioSlot, new ItemStack(core));
    }

    /** The server sends the client one of three pieces of a stack's wire bytes. */
    private static void send(ServerPlayer player, long transfer, int slot, int piece, int totalBytes, byte[] wire) {
        // Always three pieces; piece p covers bytes [len*p/3, len*(p+1)/3), e.g. 10 bytes split
        // 0–3, 3–6 and 6–10. totalBytes is sent as given, even when it differs from len.
        PacketDistributor.sendToPlayer(player, new PacketSyncPhantomEquipmentStackFragment(transfer, slot, piece, 3, totalBytes,
                Arrays.copyOfRange(wire, wire.length * piece / 3, wire.length * (piece + 1) / 3)));
    }

    /** The server sends the viewer a helmet in each of the owner's slots. */
    private static void appearance(ServerPlayer viewer, ServerPlayer owner, long revision, boolean replace, int... slots) {
        // Each listed slot gets a new helmet; replace and revision are passed unchanged so the
        // tests can order or combine updates.
        PacketDistributor.sendToPlayer(viewer, new PacketSyncPhantomArmorAppearance(owner.getUUID(), revision, replace,
                Arrays.stream(slots).mapToObj(slot -> new PacketSyncPhantomArmorAppearance.AppearanceStack(slot, new ItemStack(helmet))).toList()));
    }

    /** The stack's bytes on the wire. */
    private static byte[] wire(ItemStack stack) {
        // Uses the server's registry access so the bytes match what the server encodes for the
        // client.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), host.server().registryAccess(), ConnectionType.NEOFORGE);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        // Copies the readable bytes without moving the buffer's reader index.
        return ByteBufUtil.getBytes(buffer);
    }

    private static ItemStack stored(int slot) {
        return PhantomEquipmentClientState.storage().getStackInSlot(slot);
    }

    private static List<Integer> armorSlotsOf(ServerPlayer owner) {
        // Lists the owner's appearance entries by absolute storage slot, in the order the mirror
        // holds them.
        return PhantomEquipmentClientState.armorAppearanceView(owner).stream()
                .map(PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry::absoluteSlot).toList();
    }
}
