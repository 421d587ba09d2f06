/*
 * Checks that pieces in the phantom store fire LivingEquipmentChangeEvent on the NeoForge bus when
 * they become active or inactive, and that the PHANTOM_ARMOR_LIFECYCLE attachment tracks which
 * storage slots are announced. One GameHost and two registered armor items are shared by all
 * tests. One bus listener collects every change event into the static events list, so each test
 * clears that list before it returns. A piece becomes active when a core item is placed in slot 0
 * of the Curios slot CURIO_SLOT_ID. It becomes inactive when its storage slot is emptied or
 * changed, or when a rule change alters how the piece is seen.
 */
package net.solvolin.phantomequipment.armor;

import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** A stored piece that becomes active or inactive is announced to other mods as an equipment change. */
class PhantomArmorAnnouncementTest {
    /**
     * First storage slot, used for the helmet in these tests.
     */
    private static final int HEAD = 0;
    /**
     * First column of the feet row: the row index times PAGE_COLUMNS, so for row r the slot is r ×
     * PAGE_COLUMNS, and FEET + 1 is the next column of the same row.
     */
    private static final int FEET = PhantomEquipmentPart.FEET.row() * PhantomEquipmentConstants.PAGE_COLUMNS;

    @TempDir
    static Path run;
    static GameHost host;
    static Item helmet;
    static Item boots;
    /**
     * Filled by the listener registered in start, for every player on the host, and shared by all
     * tests in this class.
     */
    static final List<LivingEquipmentChangeEvent> events = new ArrayList<>();

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = armor("helmet", ArmorItem.Type.HELMET);
        boots = armor("boots", ArmorItem.Type.BOOTS);
        // Registered once for the class, so it keeps collecting events for the whole run.
        NeoForge.EVENT_BUS.addListener(LivingEquipmentChangeEvent.class, events::add);
    }

    @Test
    void storedPiecesAreAnnouncedWhenTheyBecomeActiveAndInactiveAndTheLifecycleRecordsThem() {
        ServerPlayer player = host.joinPlayer("Wearer");
        PhantomEquipmentApi.storage(player).setStackInSlot(HEAD, new ItemStack(helmet));
        PhantomEquipmentApi.storage(player).setStackInSlot(FEET, new ItemStack(boots));
        // With pieces stored but no core worn, nothing is active, so a tick must announce nothing.
        host.tick(1);
        assertEquals(List.of(), events);

        // Putting on the primary core activates both stored pieces on the next tick: feet is
        // announced before head, each coming from an empty stack.
        wear(player, PRIMARY_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        assertEquals(List.of(EquipmentSlot.FEET, EquipmentSlot.HEAD), events.stream().map(LivingEquipmentChangeEvent::getSlot).toList());
        assertTrue(events.stream().allMatch(event -> event.getEntity() == player && event.getFrom().isEmpty()));
        assertSame(boots, events.get(0).getTo().getItem());
        assertSame(helmet, events.get(1).getTo().getItem());
        // The announced map is keyed by storage slot index, not by equipment slot.
        assertEquals(Set.of(HEAD, FEET), lifecycle(player).announced().keySet());

        events.clear();
        // Twenty quiet ticks must not announce the active pieces again.
        host.tick(20);
        assertEquals(List.of(), events);
        // Emptying the feet slot yields one event, from the boots to empty, and removes FEET from
        // the announced keys while HEAD stays.
        PhantomEquipmentApi.storage(player).setStackInSlot(FEET, ItemStack.EMPTY);
        host.tick(1);
        assertEquals(1, events.size());
        assertEquals(EquipmentSlot.FEET, events.getFirst().getSlot());
        assertSame(boots, events.getFirst().getFrom().getItem());
        assertTrue(events.getFirst().getTo().isEmpty());
        assertEquals(Set.of(HEAD), lifecycle(player).announced().keySet());
        events.clear();
    }

    @Test
    void aHelmetMovedToAnotherColumnIsTakenOffBeforeItIsPutOnAgain() {
        ServerPlayer player = host.joinPlayer("Mover");
        PhantomEquipmentApi.storage(player).setStackInSlot(HEAD + 1, new ItemStack(helmet));
        PhantomEquipmentApi.storage(player).setStackInSlot(FEET + 1, new ItemStack(boots));
        // The pieces sit in column 1, and this test wears the intermediate core.
        wear(player, INTERMEDIATE_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        events.clear();

        // The helmet moves from column 1 to column 0 within one tick: the old slot's piece is
        // taken off first, then the new slot's piece is put on, giving two events in that order.
        PhantomEquipmentApi.storage(player).setStackInSlot(HEAD + 1, ItemStack.EMPTY);
        PhantomEquipmentApi.storage(player).setStackInSlot(HEAD, new ItemStack(helmet));
        host.tick(1);
        // A mod that keeps what was put on last in each slot ends with the helmet on.
        assertEquals(2, events.size());
        assertTrue(events.getFirst().getTo().isEmpty());
        assertSame(helmet, events.getLast().getTo().getItem());
        assertTrue(events.getLast().getFrom().isEmpty());
        // The announcement follows the helmet to its new slot; the boots stay announced at FEET +
        // 1.
        assertEquals(Set.of(HEAD, FEET + 1), lifecycle(player).announced().keySet());
        events.clear();
    }

    @Test
    void switchingFullStackEnhancementsOffStopsTheLocationEffectsOfTheFullView() {
        List<EnchantedItemInUse> stopped = new ArrayList<>();
        // Registers a frost_walker enchantment for feet whose location effect records each
        // deactivation in stopped; onChanged does nothing.
        Holder<Enchantment> frostWalker = host.server().registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT).register(
                ResourceLocation.withDefaultNamespace("frost_walker"), new Enchantment(Set.of(EquipmentSlot.FEET), DataComponentMap.builder()
                        .set(EnchantmentEffectComponents.LOCATION_CHANGED, List.of(new Enchantment.LocationEffect() {
                            public void onChanged(ServerLevel level, int enchantmentLevel, EnchantedItemInUse item, LivingEntity entity) {
                            }

                            public void onDeactivated(EnchantedItemInUse item, LivingEntity entity, int enchantmentLevel) {
                                stopped.add(item);
                            }
                        })).build()));
        // Full-stack enhancements are on before the player joins, so the stored boots are first
        // seen with their enchantment.
        rules(true);
        ServerPlayer player = host.joinPlayer("Skater");
        ItemStack enchanted = new ItemStack(boots);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(frostWalker, 2);
        enchanted.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        PhantomEquipmentApi.storage(player).setStackInSlot(FEET, enchanted);
        wear(player, PRIMARY_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        assertEquals(List.of(), stopped);

        // The piece stays, but its old view goes: the effects that view had are stopped.
        rules(false);
        host.tick(1);
        // Switching the rule off deactivates the location effect once, for the boots, owned by
        // this player.
        assertEquals(1, stopped.size());
        assertSame(boots, stopped.getFirst().itemStack().getItem());
        assertEquals(player, stopped.getFirst().owner());
        // The replacement view announced last carries no enchantments.
        assertTrue(events.getLast().getTo().getEnchantments().isEmpty());
        host.tick(20);
        // Twenty more ticks must not deactivate the effect a second time.
        assertEquals(1, stopped.size());
        events.clear();
    }

    /**
     * Builds fresh rules with only this flag set and replaces the world's rules through the saved
     * data; every other setting takes PhantomEquipmentRules' defaults.
     */
    private static void rules(boolean fullStackEnhancements) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setUseFullStackEnhancementsArmor(fullStackEnhancements);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    private static PhantomArmorLifecycleState lifecycle(ServerPlayer player) {
        // Asserting presence first means the read below checks state the mod created, not a
        // default that getData could attach on its own.
        assertTrue(player.hasData(PhantomEquipmentAttachments.PHANTOM_ARMOR_LIFECYCLE));
        return player.getData(PhantomEquipmentAttachments.PHANTOM_ARMOR_LIFECYCLE);
    }

    private static Item armor(String name, ArmorItem.Type type) {
        // A material with defense 3 for the given type and no toughness; the item is registered
        // under the testmod namespace.
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(type, 3), 0.0F)), type, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", name), item);
        return item;
    }

    private static void wear(ServerPlayer player, Item core) {
        // Puts the core into slot 0 of the player's Curios slot; orElseThrow fails the test if the
        // player has no Curios inventory or no such slot.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(core));
    }
}
