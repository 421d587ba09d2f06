/*
 * Checks the public query API against a live game host: which stored items count as effective, and
 * whether a player effectively wears something. One host and five registered armor items are
 * shared by every test. Each test first installs fresh rules, then has a new player wear a core in
 * the Curios core slot, fills storage slots and ticks once. Each query is then asserted by its
 * slot order, its grouping into armor columns and the items it returns. The tests also check that
 * returned stacks are copies and that a core of another family makes nothing stored effective.
 */
package net.solvolin.phantomequipment.armor;

import static net.minecraft.world.entity.EquipmentSlot.CHEST;
import static net.minecraft.world.entity.EquipmentSlot.FEET;
import static net.minecraft.world.entity.EquipmentSlot.HEAD;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.ARMOR;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.SWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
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
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The public API tells other mods which stored gear is effective and whether a player effectively wears something. */
class PhantomEquipmentApiTest {
    /**
     * Static, so the run directory, the host and the registered items live for the whole class;
     * each test therefore resets the world rules itself before it starts.
     */
    @TempDir
    static Path run;
    static GameHost host;
    /**
     * Each item is registered once under its own namespace and path. helmetC is used only in the
     * over-capacity case, and wornHelmet only goes into the vanilla head slot.
     */
    static Item helmetA;
    static Item bootsA;
    static Item helmetB;
    static Item helmetC;
    static Item wornHelmet;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmetA = armor("moda", "helmet", ArmorItem.Type.HELMET);
        bootsA = armor("moda", "boots", ArmorItem.Type.BOOTS);
        helmetB = armor("modb", "helmet", ArmorItem.Type.HELMET);
        helmetC = armor("modc", "helmet", ArmorItem.Type.HELMET);
        wornHelmet = armor("wornmod", "helmet", ArmorItem.Type.HELMET);
    }

    @Test
    void effectiveGearIsListedBySlotAndColumnAsCopiesAndCountsAsWorn() {
        // Installs default rules so that edits made by another test on the shared host don't leak
        // in.
        rules(rules -> { });
        ServerPlayer player = host.joinPlayer("Alex");
        wear(player, PhantomEquipmentItems.INTERMEDIATE_PHANTOM_EQUIPMENT.get());
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        ItemStack dented = new ItemStack(helmetB);
        dented.set(DataComponents.DAMAGE, 5);
        // The slots are filled in the order 1, 19, 0, yet the effective list below comes back as
        // 0, 1, 19, so the result is ordered by slot and not by insertion.
        storage.setStackInSlot(1, dented);
        // Slot 19 is in the fourth row of page 0 at column 1; the assertions below treat that row
        // as FEET and pair it with the helmet in slot 1.
        storage.setStackInSlot(19, new ItemStack(bootsA));
        storage.setStackInSlot(0, new ItemStack(helmetA));
        // One tick lets the worn core and the stored stacks take effect before the queries run.
        host.tick(1);

        assertEquals(ARMOR.mask(), PhantomEquipmentApi.coreMask(player));
        assertEquals(List.of(0, 1, 19), PhantomEquipmentApi.getEffective(player, ARMOR).stream().map(PhantomEquipmentApi.StoredEntry::slot).toList());
        List<ItemStack> heads = PhantomEquipmentApi.getPhantomEquipment(player, HEAD);
        assertEquals(List.of(helmetA, helmetB), items(heads));
        // Changing the returned stack leaves slot 1 still damaged at 5, so getPhantomEquipment
        // hands out copies rather than the stored stacks.
        heads.get(1).remove(DataComponents.DAMAGE);
        assertEquals(5, storage.getStackInSlot(1).get(DataComponents.DAMAGE));

        List<PhantomEquipmentApi.ArmorColumnSnapshot> columns = PhantomEquipmentApi.getEffectiveArmorColumns(player);
        // Column = slot mod 6 within page 0: slot 0 is column 0, while slots 1 and 19 are both
        // column 1. Only non-empty columns are listed.
        assertEquals(List.of(0, 1), columns.stream().map(PhantomEquipmentApi.ArmorColumnSnapshot::armorColumn).toList());
        assertEquals(List.of(1, 19), columns.get(1).entries().stream().map(PhantomEquipmentApi.ArmorEntrySnapshot::absoluteSlot).toList());
        assertEquals(bootsA, columns.get(1).stack(FEET).getItem());

        assertTrue(PhantomEquipmentApi.isEffectivelyWearing(player, FEET, stack -> stack.is(bootsA)));
        assertTrue(PhantomEquipmentApi.isEffectivelyWearing(player, HEAD, stack -> stack.is(helmetB)));
        // No stored chest piece exists and nothing is worn in CHEST, so even a predicate that
        // accepts everything gives false.
        assertFalse(PhantomEquipmentApi.isEffectivelyWearing(player, CHEST, stack -> true));

        List<PhantomArmorProviderId> ids = new ArrayList<>();
        List<Item> found = new ArrayList<>();
        // The visitor is called once per effective stored stack in slot order, and each provider
        // id wraps the absolute storage slot.
        PhantomArmorDiscovery.visitEffectiveProviders(player, (id, stack) -> {
            ids.add(id);
            found.add(stack.getItem());
        });
        assertEquals(List.of(PhantomArmorProviderId.of(0), PhantomArmorProviderId.of(1), PhantomArmorProviderId.of(19)), ids);
        assertEquals(List.of(helmetA, helmetB, bootsA), found);

        // Three copies of the damaged helmet: purified yields a single item with DAMAGE removed
        // and leaves the input pile's damage at 5.
        ItemStack pile = dented.copyWithCount(3);
        ItemStack purified = PhantomEquipmentApi.purified(pile);
        assertEquals(1, purified.getCount());
        assertFalse(purified.has(DataComponents.DAMAGE));
        assertEquals(5, pile.get(DataComponents.DAMAGE));
    }

    @Test
    void withoutAnArmorCoreNothingStoredIsEffectiveAndOnlyWornArmorCounts() {
        rules(rules -> { });
        ServerPlayer player = host.joinPlayer("Coreless");
        // A sword core sets only the SWORD bit, so the armor family is locked for this player.
        wear(player, PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get());
        PhantomEquipmentApi.storage(player).setStackInSlot(0, new ItemStack(helmetA));
        // A helmet in the vanilla head slot still counts for isEffectivelyWearing, even though
        // stored armor does not.
        player.setItemSlot(HEAD, new ItemStack(wornHelmet));
        host.tick(1);

        assertEquals(SWORD.mask(), PhantomEquipmentApi.coreMask(player));
        assertEquals(List.of(), PhantomEquipmentApi.getEffective(player, ARMOR));
        assertEquals(List.of(), PhantomEquipmentApi.getPhantomEquipment(player, HEAD));
        assertEquals(List.of(), PhantomEquipmentApi.getEffectiveArmorColumns(player));
        assertFalse(PhantomEquipmentApi.isEffectivelyWearing(player, HEAD, stack -> stack.is(helmetA)));
        assertTrue(PhantomEquipmentApi.isEffectivelyWearing(player, HEAD, stack -> stack.is(wornHelmet)));
        List<PhantomArmorProviderId> ids = new ArrayList<>();
        PhantomArmorDiscovery.visitEffectiveProviders(player, (id, stack) -> ids.add(id));
        assertEquals(List.of(), ids);
    }

    @Test
    void onlyTheSetsTheCoreAllowsAreEffectiveAndTheyRunPageByPage() {
        // Capacity of 7 sets for an advanced armor core; with 6 columns per 24-slot page, that
        // covers columns 0-5 and column 6, which is slot 24 on page 1.
        rules(rules -> rules.setCoreSlotCount(ARMOR, PhantomEquipmentTier.ADVANCED, 7));
        ServerPlayer player = host.joinPlayer("Collector");
        wear(player, PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get());
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        // Seven sets: page 0 columns 0-5 and page 1 column 0 (slot 24); page 1 column 1 (slot 25) is over capacity.
        storage.setStackInSlot(25, new ItemStack(helmetC));
        storage.setStackInSlot(24, new ItemStack(helmetB));
        storage.setStackInSlot(5, new ItemStack(helmetA));
        storage.setStackInSlot(23, new ItemStack(bootsA));
        host.tick(1);

        // Slot 25 falls in column 7, the eighth set, so it is dropped. Slots 5 and 23 share column
        // 5, and slot 24 is column 6.
        assertEquals(List.of(5, 23, 24), PhantomEquipmentApi.getEffective(player, ARMOR).stream().map(PhantomEquipmentApi.StoredEntry::slot).toList());
        assertEquals(List.of(helmetA, helmetB), items(PhantomEquipmentApi.getPhantomEquipment(player, HEAD)));
        List<PhantomEquipmentApi.ArmorColumnSnapshot> columns = PhantomEquipmentApi.getEffectiveArmorColumns(player);
        // Column numbers run across pages: slot 24 is page 1, column 0, which gives 1 × 6 + 0 = 6.
        assertEquals(List.of(5, 6), columns.stream().map(PhantomEquipmentApi.ArmorColumnSnapshot::armorColumn).toList());
        assertEquals(List.of(5, 23), columns.get(0).entries().stream().map(PhantomEquipmentApi.ArmorEntrySnapshot::absoluteSlot).toList());
        assertFalse(PhantomEquipmentApi.isEffectivelyWearing(player, HEAD, stack -> stack.is(helmetC)));
    }

    /**
     * Builds a bare armor item with an empty material and registers it in the built-in item
     * registry, so storage and item lookups resolve it.
     */
    private static Item armor(String namespace, String path, ArmorItem.Type type) {
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath(namespace, path), item);
        return item;
    }

    /**
     * Replaces the world rules with defaults plus the given edit, applied straight through the
     * saved data rather than over the network.
     */
    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /**
     * Puts the core into slot 0 of the phantom core curio slot; the core takes effect on a later
     * tick.
     */
    private static void wear(ServerPlayer player, Item core) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(core));
    }

    private static List<Item> items(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::getItem).toList();
    }
}
