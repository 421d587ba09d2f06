/*
 * Checks that a chestplate kept in phantom storage reaches the game as an effect view. The view is
 * read from the last collected LivingEquipmentChangeEvent and compared with the stored stack.
 * start registers the test chestplate, three enchantments, two unit component types under the
 * apotheosis namespace, and two bus listeners. Every equipment change event is appended to the
 * shared events list. Each test replaces the saved rules, stores a stack, wears a core and ticks,
 * then clears the list so the next test's getLast sees only its own events.
 */
package net.solvolin.phantomequipment.armor;

import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Stored armor acts through an effect view that hides enchantments and mod enhancements unless the armor
 * family's full-stack option is on, and never shows durability enchantments.
 */
class PhantomArmorEffectViewTest {
    /**
     * Storage slot in the first column of the chest row on the first page, the slot the chestplate
     * is put into.
     */
    private static final int CHEST = PhantomEquipmentPart.CHEST.row() * PhantomEquipmentConstants.PAGE_COLUMNS;

    @TempDir
    static Path run;
    static GameHost host;
    static Item chestplate;
    static Holder<Enchantment> protection;
    static Holder<Enchantment> unbreaking;
    static Holder<Enchantment> mending;
    static DataComponentType<Unit> affixes;
    static DataComponentType<Unit> durabilityBonus;
    /**
     * Shared by all tests and filled by the listener added in start; it holds events for every
     * entity, so tests read only the latest entry and clear it when done.
     */
    static final List<LivingEquipmentChangeEvent> events = new ArrayList<>();

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        chestplate = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.CHESTPLATE, 8), 2.0F)), ArmorItem.Type.CHESTPLATE, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "chestplate"), chestplate);
        protection = enchantment("protection", DataComponentMap.EMPTY);
        // Unbreaking gets an item-damage effect and mending an XP-repair effect, while protection
        // has none; the assertions below expect the first two hidden from every view and
        // protection shown.
        unbreaking = enchantment("unbreaking", DataComponentMap.builder().set(EnchantmentEffectComponents.ITEM_DAMAGE, (level, damage) -> damage / (level + 1)).build());
        mending = enchantment("mending", DataComponentMap.builder().set(EnchantmentEffectComponents.REPAIR_WITH_XP, (level, xp) -> xp * 2).build());
        // Both component types carry no codec and only mark a stack; affixes should count as an
        // enhancement, and durabilityBonus should never appear in a view.
        affixes = new DataComponentType<>(null);
        durabilityBonus = new DataComponentType<>(null);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.parse("apotheosis:affixes"), affixes);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.parse("apotheosis:durability_bonus"), durabilityBonus);
        NeoForge.EVENT_BUS.addListener(LivingEquipmentChangeEvent.class, events::add);
        // A set-bonus mod that grants Unbreaking to every chestplate it is asked about.
        NeoForge.EVENT_BUS.addListener(GetEnchantmentLevelEvent.class, event -> {
            if (event.getStack().is(chestplate)) {
                // upgrade keeps the higher of the current and given level, so the stored stack's
                // Unbreaking III still reads 3, while the view must read 0 despite this listener.
                event.getEnchantments().upgrade(unbreaking, 1);
            }
        });
    }

    @Test
    void enchantmentsAndModEnhancementsShowOnlyWithFullStackEnhancementsAndDurabilityEnchantmentsNever() {
        // An empty edit keeps the default rules, under which the armor full-stack option is off.
        rules(rules -> { });
        ServerPlayer player = host.joinPlayer("Enchanter");
        ItemStack stored = enhancedChestplate();
        // A copy is stored so that stored stays untouched as the reference for the final
        // comparison.
        PhantomEquipmentApi.storage(player).setStackInSlot(CHEST, stored.copy());
        wear(player);
        // One tick lets the worn core announce the stored chestplate through a change event.
        host.tick(1);
        ItemStack base = events.getLast().getTo();
        assertTrue(base.is(chestplate));
        assertTrue(base.getEnchantments().isEmpty());
        assertFalse(base.has(affixes));

        // Switching the option announces the piece again, now with its full stack.
        rules(rules -> rules.setUseFullStackEnhancementsArmor(true));
        host.tick(1);
        LivingEquipmentChangeEvent switched = events.getLast();
        // The new announcement goes from the earlier base view to the full view, so a listener
        // sees the swap as one change.
        assertTrue(ItemStack.matches(base, switched.getFrom()));
        ItemStack full = switched.getTo();
        // Of the three stored enchantments only protection remains; unbreaking and mending are
        // dropped even with full-stack enhancements on.
        assertEquals(Set.of(protection), full.getEnchantments().keySet());
        assertTrue(full.has(affixes));
        assertFalse(full.has(durabilityBonus));
        assertEquals(0, full.getEnchantmentLevel(unbreaking));
        assertEquals(4, full.getEnchantmentLevel(protection));
        assertEquals(3, stored.getEnchantmentLevel(unbreaking));
        // The store keeps the whole stack.
        assertTrue(ItemStack.matches(stored, PhantomEquipmentApi.storage(player).getStackInSlot(CHEST)));
        events.clear();
    }

    @Test
    void aComponentWhoseCompatFeatureIsOffIsNoEnhancementAndAListenersChangeToTheViewReachesTheStoreOnce() {
        // With the apotheosis compatibility feature off, affixes is no longer treated as an
        // enhancement, so it passes through the view even though full-stack enhancements stay at
        // their default.
        rules(rules -> rules.setModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility.APOTHEOSIS_ENHANCEMENT_COMPONENTS, false));
        ServerPlayer player = host.joinPlayer("Tinkerer");
        ItemStack stored = enhancedChestplate();
        PhantomEquipmentApi.storage(player).setStackInSlot(CHEST, stored.copy());
        // A mod wears armor down as it is put on: the change reaches the store, the hidden enchantments stay, and no new announcement follows.
        Consumer<LivingEquipmentChangeEvent> wearDown = event -> {
            // The listener is never removed, so the player check keeps it off other tests'
            // players, and the DAMAGE check makes it act only on the first view it sees.
            if (event.getEntity() == player && !event.getTo().isEmpty() && !event.getTo().has(DataComponents.DAMAGE)) {
                event.getTo().set(DataComponents.DAMAGE, 5);
            }
        };
        NeoForge.EVENT_BUS.addListener(LivingEquipmentChangeEvent.class, wearDown);
        wear(player);
        host.tick(1);
        assertTrue(events.getLast().getTo().has(affixes));

        ItemStack after = PhantomEquipmentApi.storage(player).getStackInSlot(CHEST);
        assertEquals(5, after.get(DataComponents.DAMAGE));
        // The write-back merges only the damage; the stored unbreaking and mending, hidden from
        // the view, are still on the stack.
        assertEquals(stored.getEnchantments(), after.getEnchantments());
        int announced = events.size();
        host.tick(20);
        // Twenty ticks with no new event show that writing the change into the store does not
        // trigger a fresh announcement.
        assertEquals(announced, events.size());
        events.clear();
    }

    /** An effect's change to an unenchanted piece, whose item holds the empty enchantment list as every item does, comes back as that change alone. */
    @Test
    void theFullViewsChangeToAnUnenchantedPieceLeavesItsDefaultEnchantmentList() {
        // The item's default components already hold the empty enchantment list, so a stack of it
        // has ENCHANTMENTS without setting it.
        Item plain = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.CHESTPLATE,
                new Item.Properties().component(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        ItemStack original = new ItemStack(plain);
        // The second argument selects the full view, as the test name states, so the empty default
        // list is a case the view must not rewrite.
        ItemStack worn = PhantomArmorEffectView.copy(original, true);
        worn.set(DataComponents.DAMAGE, 5);
        ItemStack expected = original.copy();
        expected.set(DataComponents.DAMAGE, 5);
        // The reconciled result must equal the original plus the damage alone, with the
        // enchantment component left at the item default.
        assertTrue(ItemStack.matches(expected, PhantomArmorEffectView.reconcileLifecycle(original, worn, true)));
    }

    private static ItemStack enhancedChestplate() {
        ItemStack stack = new ItemStack(chestplate);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(protection, 4);
        enchantments.set(unbreaking, 3);
        enchantments.set(mending, 1);
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        stack.set(affixes, Unit.INSTANCE);
        stack.set(durabilityBonus, Unit.INSTANCE);
        return stack;
    }

    /**
     * Registers into the running server's enchantment registry under the default namespace, usable
     * in the four armor slots.
     */
    private static Holder<Enchantment> enchantment(String name, DataComponentMap effects) {
        return host.server().registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT).register(
                ResourceLocation.withDefaultNamespace(name), new Enchantment(Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET), effects));
    }

    /**
     * Starts from a fresh default rules object each time, so settings from an earlier test never
     * carry over; the edit is applied before the rules replace the saved ones.
     */
    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /**
     * Puts a primary core into the first slot of the phantom curio, which is what makes the stored
     * armor effective.
     */
    private static void wear(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PRIMARY_PHANTOM_EQUIPMENT.get()));
    }
}
