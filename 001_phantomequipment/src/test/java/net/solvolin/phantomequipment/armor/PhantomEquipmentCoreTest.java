/*
 * Checks how cores in the Curios core slot type unlock their family. That covers the capacity and
 * scale of each tier, and the flags sent to the client in the state sync packet. It also covers
 * which items the core slots accept and how the number of core slots follows the world rules.
 * Tests share one host and reset the rules first. Cores are placed straight into the slot handler,
 * or clicked in through the real Curios menu to test acceptance. Some results appear within the
 * same tick, others only after a twenty-tick check that moves cores and hands refused ones back to
 * the inventory.
 */
package net.solvolin.phantomequipment.armor;

import static net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper.*;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.*;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.HostClient;
import net.neoforged.neoforge.common.NeoForge;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomEquipmentRules;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.inventory.CurioSlot;
import top.theillusivec4.curios.common.network.client.CPacketOpenCurios;

/** Cores worn in the Curios slot unlock their family, and the core slot type follows the rules. */
class PhantomEquipmentCoreTest {
    /**
     * Static host shared by all tests, so each one installs rules and joins a player with its own
     * name first.
     */
    @TempDir
    static Path run;
    static GameHost host;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
    }

    @Test
    void aWornCoreUnlocksItsFamilyWithItsTiersCapacityAndPowerAndTheClientIsTold() {
        // Default rules, which this test's expected values assume.
        rules(rules -> { });
        ServerPlayer player = host.joinPlayer("Wearer");
        HostClient client = host.client(player);
        wear(player, INTERMEDIATE_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        // The client's latest state packet carries the same family bit mask that coreMask reports
        // on the server.
        assertEquals(ARMOR.mask(), client.received(PacketSyncPhantomEquipmentState.class).getLast().flags());
        assertEquals(ARMOR.mask(), coreMask(player));
        // Under default rules, the intermediate armor core gives 12 stored sets and an armor scale
        // of 0.18.
        assertEquals(12, slotCapacity(player, ARMOR));
        assertEquals(0.18, armorScale(player), 1e-9);

        // A second armor core and a non-core item are refused by the menu. The sword core is
        // accepted and stays in a core slot until the wear call below overwrites slots 0-2.
        assertFalse(canEquip(player, ADVANCED_PHANTOM_EQUIPMENT.get()));
        assertFalse(canEquip(player, Items.ARROW));
        assertTrue(canEquip(player, PRIMARY_PHANTOM_SWORD.get()));
        wear(player, INTERMEDIATE_PHANTOM_EQUIPMENT.get(), PRIMARY_PHANTOM_SWORD.get(), ADVANCED_PHANTOM_BOW.get());
        host.tick(1);
        // Flags combine as a bitwise OR of each worn family's mask. Each core's tier sets that
        // family's own capacity and weapon scale.
        assertEquals(ARMOR.mask() | SWORD.mask() | BOW.mask(), client.received(PacketSyncPhantomEquipmentState.class).getLast().flags());
        assertEquals(1, slotCapacity(player, SWORD));
        assertEquals(0.10, weaponScale(player, SWORD), 1e-9);
        assertEquals(5, slotCapacity(player, BOW));
        assertEquals(0.25, weaponScale(player, BOW), 1e-9);
    }

    @Test
    void theCoreSlotsFollowTheFamiliesThatNeedACoreAndKeepOneCoreEachFromSlotZero() {
        rules(rules -> { });
        // Joined with permission level 2 so the rules edit below is made as an operator. Default
        // rules give three empty core slots and no slot modifier.
        ServerPlayer op = host.joinPlayer("Op", 2);
        assertEquals(List.of(Items.AIR, Items.AIR, Items.AIR), worn(op));
        assertEquals(List.of(), modifiers(op));

        // An arrow, an intermediate sword core and a second sword core. After the check, only the
        // first sword core stays, moved to slot 0, and the other two items go to the main
        // inventory.
        wear(op, Items.ARROW, INTERMEDIATE_PHANTOM_SWORD.get(), ADVANCED_PHANTOM_SWORD.get());
        host.tick(20);
        assertEquals(List.of(INTERMEDIATE_PHANTOM_SWORD.get(), Items.AIR, Items.AIR), worn(op));
        assertEquals(List.of(Items.ARROW, ADVANCED_PHANTOM_SWORD.get()), inventory(op));

        // Bows need no core any more: one slot less, and the armor core in the slot taken away moves up first.
        slots(op).setStackInSlot(2, new ItemStack(PRIMARY_PHANTOM_EQUIPMENT.get()));
        // Turning off the bow core requirement adds a -1 slot modifier. The armor core in slot 2
        // must move up to slot 1 before that slot goes, so nothing new lands in the inventory,
        // which keeps its 2 items.
        edit(op, rules -> rules.setRequirePhantomBowCore(false));
        assertEquals(List.of(new AttributeModifier(PhantomEquipmentConstants.id("dynamic_required_core_slots"), -1, AttributeModifier.Operation.ADD_VALUE)), modifiers(op));
        assertEquals(List.of(INTERMEDIATE_PHANTOM_SWORD.get(), PRIMARY_PHANTOM_EQUIPMENT.get()), worn(op));
        assertEquals(2, inventory(op).size());

        // Sending default rules removes the modifier and brings back the third slot, empty.
        edit(op, rules -> { });
        assertEquals(List.of(), modifiers(op));
        assertEquals(List.of(INTERMEDIATE_PHANTOM_SWORD.get(), PRIMARY_PHANTOM_EQUIPMENT.get(), Items.AIR), worn(op));
    }

    @Test
    void aCoreChangeReportedByCuriosIsSeenWithinTheTickItHappens() {
        rules(rules -> { });
        ServerPlayer player = host.joinPlayer("Swapper");
        assertEquals(0, coreMask(player));
        ItemStack core = new ItemStack(PRIMARY_PHANTOM_BOW.get());
        slots(player).setStackInSlot(0, core);
        // The change event is posted by hand with no tick after it, so the new mask and the client
        // packet must follow from the event alone.
        NeoForge.EVENT_BUS.post(new CurioChangeEvent(player, PhantomEquipmentConstants.CURIO_SLOT_ID, 0, ItemStack.EMPTY, core.copy()));
        assertEquals(BOW.mask(), coreMask(player));
        assertEquals(BOW.mask(), host.client(player).received(PacketSyncPhantomEquipmentState.class).getLast().flags());
    }

    @Test
    void aCoreTheRulesDoNotNeedIsRefusedUnlocksNothingAndIsHandedBack() {
        rules(rules -> {
            // Primary sword cores count for 0 sets and bows are off, which leaves two core slots:
            // one for armor and one for sword.
            rules.setCoreSlotCount(SWORD, PhantomEquipmentTier.PRIMARY, 0);
            rules.setBowEnabled(false);
        });
        ServerPlayer player = host.joinPlayer("Picky");
        assertEquals(List.of(Items.AIR, Items.AIR), worn(player));
        assertFalse(canEquip(player, PRIMARY_PHANTOM_SWORD.get()));
        assertTrue(canEquip(player, INTERMEDIATE_PHANTOM_SWORD.get()));
        assertFalse(canEquip(player, INTERMEDIATE_PHANTOM_BOW.get()));

        // The first sword core found is the primary one, whose tier no longer counts.
        wear(player, PRIMARY_PHANTOM_SWORD.get(), INTERMEDIATE_PHANTOM_SWORD.get());
        // The slots are set directly, bypassing the menu's refusal. The primary core sits first,
        // so after one tick it is the one counted and gives no mask and no capacity.
        host.tick(1);
        assertEquals(0, coreMask(player));
        assertEquals(0, slotCapacity(player, SWORD));
        host.tick(19);
        // By tick 20 the refused primary core is handed back to the inventory and the intermediate
        // core has moved to slot 0. The mask follows one tick later.
        assertEquals(List.of(INTERMEDIATE_PHANTOM_SWORD.get(), Items.AIR), worn(player));
        assertEquals(List.of(PRIMARY_PHANTOM_SWORD.get()), inventory(player));
        host.tick(1);
        assertEquals(SWORD.mask(), coreMask(player));
    }

    @Test
    void withoutACoreRequirementTheCorelessValuesApplyAndTheCloneHandsTheCoreBack() {
        rules(rules -> { });
        ServerPlayer player = host.joinPlayer("Traveller");
        // The core is worn under default rules, then the rules are swapped with no tick in
        // between.
        wear(player, ADVANCED_PHANTOM_EQUIPMENT.get());
        rules(rules -> {
            rules.setRequirePhantomArmorCore(false);
            rules.setRequirePhantomSwordCore(false);
            rules.setRequirePhantomBowCore(false);
            rules.setSwordEnabled(false);
            rules.setCorelessPhantomArmorScalePercent(40);
        });
        // Back from the End the clone keeps its curios, but no family needs a core slot now.
        ServerPlayer back = host.server().getPlayerList().respawn(player, true);
        // After the respawn clone, no family needs a core, so there are no core slots and the worn
        // core sits in the inventory. Armor and bow are unlocked coreless, while sword stays off
        // because it is disabled. Capacity is 20 for armor and 0 for sword. The armor scale takes
        // the coreless 40 percent, which is 0.40.
        assertEquals(List.of(), worn(back));
        assertEquals(List.of(ADVANCED_PHANTOM_EQUIPMENT.get()), inventory(back));
        assertEquals(ARMOR.mask() | BOW.mask(), coreMask(back));
        assertEquals(20, slotCapacity(back, ARMOR));
        assertEquals(0, slotCapacity(back, SWORD));
        assertEquals(0.40, armorScale(back), 1e-9);
        assertEquals(0.25, weaponScale(back, BOW), 1e-9);
    }

    /**
     * Replaces the world rules with defaults plus the edit, directly through the saved data.
     */
    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /** An operator's in-game edit of the world rules, which refreshes the online players. */
    private static void edit(ServerPlayer op, Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        PhantomEquipmentRulesSavedData data = PhantomEquipmentRulesSavedData.get(host.server());
        // Sent as the operator's client packet, targeting the world rules. It carries the current
        // world override flag and both revision numbers, read just before sending.
        host.client(op).send(new PacketUpdatePhantomEquipmentRules(PhantomEquipmentConfig.ConfigTarget.WORLD, rules, null,
                false, data.hasWorldOverride(), data.worldRevision(), PhantomEquipmentConfig.globalRevision()));
    }

    /**
     * The stack handler of the phantom core curio slot type; its slot count changes with the
     * rules.
     */
    private static IDynamicStackHandler slots(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow().getStacks();
    }

    /**
     * Fills core slots from 0 in argument order. It fails if more items are given than slots
     * exist.
     */
    private static void wear(ServerPlayer player, Item... items) {
        for (int slot = 0; slot < items.length; slot++) {
            slots(player).setStackInSlot(slot, new ItemStack(items[slot]));
        }
    }

    /**
     * Lists every core slot, with empty ones as AIR, so the list length equals the current slot
     * count.
     */
    private static List<Item> worn(ServerPlayer player) {
        IDynamicStackHandler slots = slots(player);
        return IntStream.range(0, slots.getSlots()).mapToObj(slot -> slots.getStackInSlot(slot).getItem()).toList();
    }

    /**
     * Non-empty main-inventory items in slot order, used to see which items were handed back.
     */
    private static List<Item> inventory(ServerPlayer player) {
        return player.getInventory().items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::getItem).toList();
    }

    /**
     * An immutable copy of the Curios modifiers on the core slot type; an empty list means the
     * slot count is unchanged.
     */
    private static List<AttributeModifier> modifiers(ServerPlayer player) {
        return List.copyOf(CuriosApi.getCuriosInventory(player).orElseThrow().getModifiers().get(PhantomEquipmentConstants.CURIO_SLOT_ID));
    }

    /** Clicks the item into the first free core slot of the Curios menu; refused, it stays on the cursor, then cleared. */
    private static boolean canEquip(ServerPlayer player, Item item) {
        // Opens the Curios menu through its own client packet, so the click below runs through the
        // real slot checks.
        host.client(player).send(new CPacketOpenCurios(ItemStack.EMPTY));
        AbstractContainerMenu menu = player.containerMenu;
        Slot free = menu.slots.stream().filter(slot -> slot instanceof CurioSlot curio && !curio.hasItem()
                && curio.getIdentifier().equals(PhantomEquipmentConstants.CURIO_SLOT_ID)).findFirst().orElseThrow();
        menu.setCarried(new ItemStack(item));
        host.client(player).click(free.index, 0, ClickType.PICKUP);
        // An empty cursor after the click means the slot took the item. An accepted item stays in
        // that core slot, and the cursor is cleared in either case.
        boolean placed = menu.getCarried().isEmpty();
        menu.setCarried(ItemStack.EMPTY);
        return placed;
    }
}
