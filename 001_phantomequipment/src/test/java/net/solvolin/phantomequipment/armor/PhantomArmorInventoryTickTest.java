/*
 * Checks that stored armor whose item overrides inventoryTick gets ticked as worn armor during the
 * player's inventory tick. TickingArmor records each server-side call with a pre-repair copy of
 * the stack and then repairs the stack by one. Starting every piece at damage 40 lets the
 * remaining damage tell how many ticks it got. Tests cover a normal tick, one last tick after the
 * core is removed, and a cap of 128 pieces per tick taken in turn. Each test sets its rules, joins
 * a player with an advanced core and leaves at the end.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Stored armor whose item overrides inventoryTick ticks as if worn when the player's inventory ticks. */
class PhantomArmorInventoryTickTest {
    @TempDir
    static Path run;
    static GameHost host;
    static TickingArmor helmet, charm, chestplate;
    static TickingArmor[] parts;

    /** Self-mending armor: each inventory tick repairs it by 1 and is noted. */
    static final class TickingArmor extends ArmorItem {
        /**
         * Calls are appended over the whole run and never cleared, so each test relies on its own
         * item instance.
         */
        final List<Call> calls = new ArrayList<>();

        TickingArmor(ArmorItem.Type type) {
            super(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties().durability(50));
        }

        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
            // The copy is taken before the repair below, so a recorded stack shows the damage at
            // the start of that tick. seenWorn is true only when the player's slot returns this
            // very stack instance.
            if (!level.isClientSide()) calls.add(new Call(stack.copy(), entity, slotId, entity instanceof Player player && player.getItemBySlot(getEquipmentSlot()) == stack));
            // Runs on both sides, but only server-side changes matter for the stored stack checked
            // afterwards.
            stack.setDamageValue(stack.getDamageValue() - 1);
        }
    }

    record Call(ItemStack stack, Entity entity, int slotId, boolean seenWorn) {
    }

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = item("helmet", ArmorItem.Type.HELMET);
        // A helmet-type piece kept in the main inventory shows that ordinary inventory ticking is
        // unchanged.
        charm = item("charm", ArmorItem.Type.HELMET);
        chestplate = item("chestplate", ArmorItem.Type.CHESTPLATE);
        // One item per armor type, used to fill many full sets in the capacity test.
        parts = new TickingArmor[] {item("mail_helmet", ArmorItem.Type.HELMET), item("mail_chestplate", ArmorItem.Type.CHESTPLATE),
                item("mail_leggings", ArmorItem.Type.LEGGINGS), item("mail_boots", ArmorItem.Type.BOOTS)};
    }

    @Test
    void aStoredHelmetTicksWithItsStoredStackAsIfWornAndItsChangesAreStored() {
        rules(rules -> { });
        ServerPlayer player = host.joinPlayer("Ticker");
        wearCore(player);
        // A piece in the main inventory ticks as before.
        player.getInventory().items.set(5, damaged(charm));
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        storage.setStackInSlot(0, damaged(helmet));

        host.tick(3);

        // Three ticks give three calls for both the inventory charm and the stored helmet.
        assertEquals(3, charm.calls.size());
        assertEquals(3, helmet.calls.size());
        for (int i = 0; i < 3; i++) {
            Call call = helmet.calls.get(i);
            assertSame(player, call.entity());
            // 39 is the vanilla inventory index of the head armor slot (armor slots are 36 to 39,
            // feet first).
            assertEquals(39, call.slotId());
            assertTrue(call.seenWorn());
            // Damage read 40, 39, 38 at the start of the three ticks, one repair per tick.
            assertEquals(40 - i, call.stack().getDamageValue());
        }
        // 40 minus three repairs gives 37, showing the ticked stack's changes were written to
        // storage.
        assertEquals(37, storage.getStackInSlot(0).getDamageValue());
        host.leave(player);
    }

    @Test
    void aPieceThatStopsBeingEffectiveTicksOnceMoreToCleanUpAndNotAsWorn() {
        rules(rules -> { });
        ServerPlayer player = host.joinPlayer("Quitter");
        wearCore(player);
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        storage.setStackInSlot(7, damaged(chestplate));
        host.tick(2);
        assertEquals(2, chestplate.calls.size());

        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, ItemStack.EMPTY);
        // Three ticks after the core is gone bring only one more call, 3 in all.
        host.tick(3);
        assertEquals(3, chestplate.calls.size());
        // The extra call is the cleanup tick, during which the piece is no longer visible through
        // the head or chest slot.
        assertFalse(chestplate.calls.getLast().seenWorn());
        // The cleanup tick still repairs, so the stored stack shows 40 minus 3 = 37.
        assertEquals(37, storage.getStackInSlot(7).getDamageValue());
        host.leave(player);
    }

    @Test
    void atMost128PiecesTickPerTickTakenInTurn() {
        rules(rules -> {
            // Forty core slots is enough room for all 33 sets, so only the tick cap limits how
            // many pieces tick.
            rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.ADVANCED, 40);
            rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, "unlimited");
            rules.setAllowDuplicateArmorItems(true);
        });
        ServerPlayer player = host.joinPlayer("Hoarder");
        wearCore(player);
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        // 33 full sets: set s sits in column s % 6 of page s / 6, one row a part.
        List<Integer> slots = IntStream.range(0, 33 * 4).map(i -> i / 4 / 6 * 24 + i % 4 * 6 + i / 4 % 6).boxed().toList();
        // slot % 24 / 6 recovers the row, so slot 25 gets a helmet and slot 7 a chestplate.
        slots.forEach(slot -> storage.setStackInSlot(slot, damaged(parts[slot % 24 / 6])));

        host.tick(1);
        // 132 pieces and a cap of 128 leave 4 untouched after one tick, so the sorted counts start
        // 0, 0, 0, 0, 1.
        assertEquals(List.of(0, 0, 0, 0, 1), ticks(storage, slots).subList(0, 5));
        assertEquals(128, ticks(storage, slots).stream().mapToInt(Integer::intValue).sum());
        host.tick(1);
        assertEquals(256, ticks(storage, slots).stream().mapToInt(Integer::intValue).sum());
        // After 256 ticks in all, the fewest is 1, so the four skipped at first were reached on
        // the second tick.
        assertEquals(1, ticks(storage, slots).getFirst());
        host.leave(player);
    }

    /** How often each stored piece ticked, fewest first. */
    private static List<Integer> ticks(PhantomEquipmentStorage storage, List<Integer> slots) {
        // Each tick repairs one point from damage 40, so 40 minus the current damage is the tick
        // count; sorting puts the least-ticked first.
        return slots.stream().map(slot -> 40 - storage.getStackInSlot(slot).getDamageValue()).sorted().toList();
    }

    private static ItemStack damaged(Item item) {
        ItemStack stack = new ItemStack(item);
        stack.setDamageValue(40);
        return stack;
    }

    private static void wearCore(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
    }

    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    private static TickingArmor item(String name, ArmorItem.Type type) {
        TickingArmor item = new TickingArmor(type);
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", name), item);
        return item;
    }
}
