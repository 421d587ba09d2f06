/*
 * Checks the appearance packets that a watching player's client gets about another player's
 * phantom armor. The owner's visual settings go from the owner's client to the server. A watcher
 * then gets a full replacement packet when tracking starts, and another full one, empty, when
 * tracking stops. After that, single-slot deltas arrive with rising revisions. The worn-part
 * render mask drops hidden parts only while the owner has armor capacity, and at most 64 visible
 * stored pieces are sent, taken from the lowest slots up.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomArmorAppearance;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Players who track a player see its visible phantom armor and which worn parts it hides. */
class PhantomEquipmentAppearanceTest {
    /**
     * A mask with every worn part rendered; HEAD_BIT is the bit at the head part's row, which is
     * cleared when that part is hidden.
     */
    private static final int ALL_WORN = PhantomEquipmentVisualSettings.allWornArmorRenderMask();
    private static final int HEAD_BIT = 1 << PhantomEquipmentPart.HEAD.row();

    @TempDir
    static Path run;
    /**
     * One host is shared by all tests in the class, so each test joins players under its own
     * names.
     */
    static GameHost host;
    static Item helmet;
    static Item cap;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        // Two distinct helmet items, so the assertions can tell which stored slot a packet refers
        // to.
        helmet = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "helmet"), helmet);
        cap = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("capmod", "cap"), cap);
    }

    @Test
    void aNewWatcherGetsTheVisiblePiecesAndHiddenWornPartsAndStoppingClearsThem() {
        ServerPlayer owner = host.joinPlayer("Owner");
        wearArmorCore(owner);
        PhantomEquipmentApi.storage(owner).setStackInSlot(0, new ItemStack(helmet));
        PhantomEquipmentApi.storage(owner).setStackInSlot(1, new ItemStack(cap));
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        // Hides stored slot 1 (the cap) and the worn head part. The cap must then be absent from
        // what watchers see.
        settings.setArmorSlotVisible(1, false);
        settings.setWornArmorPartVisible(PhantomEquipmentPart.HEAD, false);
        // The settings reach the server as the owner's client packet, the same path a real client
        // change takes.
        host.client(owner).send(new PacketUpdatePhantomVisualSettings(settings));
        host.tick(1);

        ServerPlayer watcher = host.joinPlayer("Watcher");
        host.tick(1);
        // getLast is the newest packet about the owner; a new watcher's first one must be a full
        // replace.
        PacketSyncPhantomArmorAppearance seen = appearanceOf(watcher, owner).getLast();
        assertTrue(seen.replace());
        assertEquals(ALL_WORN & ~HEAD_BIT, seen.wornArmorRenderMask());
        assertEquals(List.of(0), seen.stacks().stream().map(PacketSyncPhantomArmorAppearance.AppearanceStack::absoluteSlot).toList());
        assertSame(helmet, seen.stacks().getFirst().stack().getItem());

        // Moving the watcher far away ends tracking, which must send a replace with a higher
        // revision, a full worn mask and no stacks.
        watcher.setPos(100000, 64, 0);
        host.tick(1);
        PacketSyncPhantomArmorAppearance cleared = appearanceOf(watcher, owner).getLast();
        assertTrue(cleared.replace() && cleared.revision() > seen.revision());
        assertEquals(ALL_WORN, cleared.wornArmorRenderMask());
        assertEquals(List.of(), cleared.stacks());
        // Removes both players so they don't stay tracked in the shared host's later tests.
        host.leave(watcher);
        host.leave(owner);
    }

    @Test
    void changesReachWatchersAsDeltasAndAHiddenWornPartNeedsArmorCapacity() {
        ServerPlayer owner = host.joinPlayer("Changer");
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        settings.setWornArmorPartVisible(PhantomEquipmentPart.HEAD, false);
        // The head is hidden before any core is worn, so the first mask shows that hiding has no
        // effect without armor capacity.
        host.client(owner).send(new PacketUpdatePhantomVisualSettings(settings));
        ServerPlayer watcher = host.joinPlayer("Onlooker");
        host.tick(1);
        // Without an armor core (no armor capacity) every worn part still renders.
        assertEquals(ALL_WORN, appearanceOf(watcher, owner).getLast().wornArmorRenderMask());

        wearArmorCore(owner);
        PhantomEquipmentApi.storage(owner).setStackInSlot(0, new ItemStack(helmet));
        // Twenty ticks give the core and the stored helmet time to reach the watcher as an update.
        host.tick(20);
        PacketSyncPhantomArmorAppearance added = appearanceOf(watcher, owner).getLast();
        assertEquals(ALL_WORN & ~HEAD_BIT, added.wornArmorRenderMask());
        assertEquals(List.of(0), added.stacks().stream().map(PacketSyncPhantomArmorAppearance.AppearanceStack::absoluteSlot).toList());

        PhantomEquipmentApi.storage(owner).setStackInSlot(2, new ItemStack(cap));
        host.tick(20);
        PacketSyncPhantomArmorAppearance delta = appearanceOf(watcher, owner).getLast();
        // Adding one stored piece sends a non-replace delta that holds only slot 2, with a
        // revision above the earlier packet's.
        assertTrue(!delta.replace() && delta.revision() > added.revision());
        assertEquals(List.of(2), delta.stacks().stream().map(PacketSyncPhantomArmorAppearance.AppearanceStack::absoluteSlot).toList());

        PhantomEquipmentApi.storage(owner).setStackInSlot(0, ItemStack.EMPTY);
        host.tick(20);
        PacketSyncPhantomArmorAppearance removed = appearanceOf(watcher, owner).getLast();
        assertEquals(List.of(0), removed.stacks().stream().map(PacketSyncPhantomArmorAppearance.AppearanceStack::absoluteSlot).toList());
        // Clearing slot 0 is sent as a delta entry for slot 0 carrying an empty stack.
        assertTrue(!removed.replace() && removed.stacks().getFirst().stack().isEmpty());
    }

    @Test
    void atMostTheLowest64VisiblePiecesAreShown() {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // Unlimited duplicates, duplicate armor items allowed and 120 sets, so all 65 helmets
        // below are effective and only the 64-piece cap limits what is sent.
        rules.setDuplicatePolicy(PhantomEquipmentKind.ARMOR, PhantomEquipmentRules.DuplicatePolicy.UNLIMITED);
        rules.setAllowDuplicateArmorItems(true);
        rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.ADVANCED, 120);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
        try {
            ServerPlayer owner = host.joinPlayer("Collector");
            wearArmorCore(owner);
            // The helmet row of each 24-slot page, highest slots first.
            List<Integer> helmetSlots = IntStream.range(0, 480).filter(slot -> slot % 24 < 6).limit(65).boxed().toList();
            // Filling from the highest slot down checks that the sent set is picked by slot and
            // not by insertion order.
            helmetSlots.reversed().forEach(slot -> PhantomEquipmentApi.storage(owner).setStackInSlot(slot, new ItemStack(helmet)));
            host.tick(1);

            ServerPlayer watcher = host.joinPlayer("Counter");
            host.tick(1);
            List<PacketSyncPhantomArmorAppearance> seen = appearanceOf(watcher, owner);
            assertTrue(seen.getFirst().replace());
            // The pieces may arrive over several packets, so their slots are flattened in order.
            // The 65 slots end at page 10 (240-244); the first 64 end at slot 243, so slot 244
            // must be missing.
            assertEquals(helmetSlots.subList(0, 64), seen.stream().flatMap(packet -> packet.stacks().stream())
                    .map(PacketSyncPhantomArmorAppearance.AppearanceStack::absoluteSlot).toList());
        } finally {
            // Restores default rules even if an assertion fails, since the host is shared with the
            // other tests.
            PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(new PhantomEquipmentRules());
        }
    }

    /**
     * Puts an advanced armor core into slot 0 of the phantom core curio slot.
     */
    private static void wearArmorCore(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
    }

    /** The appearance packets about the owner that the watcher's client got. */
    private static List<PacketSyncPhantomArmorAppearance> appearanceOf(ServerPlayer watcher, ServerPlayer owner) {
        // The watcher's client can also get appearance packets about other players, so only those
        // whose player id is the owner's UUID are kept, in arrival order.
        return host.client(watcher).received(PacketSyncPhantomArmorAppearance.class).stream()
                .filter(packet -> packet.playerId().equals(owner.getUUID())).toList();
    }
}
