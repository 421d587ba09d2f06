/*
 * The tests check quota and duplicate rules through PhantomEquipmentValidator against one shared
 * host, player and item set. These are built once in a static setup with advanced armor and sword
 * cores. Each test first replaces the world rules with defaults plus its own edit. Each reasons()
 * call clears storage before writing the slots under test. Tests that put an item in a worn or
 * held slot empty that slot again at the end, so later tests do not see it.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentValidator.EffectivenessReason.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator.EffectivenessReason;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Fault tests for the quotas: per-mod and per-item limits, the duplicate policies, worn and held items, and the network budget. */
class PhantomEquipmentLimitRulesTest {
    @TempDir
    static Path run;
    static GameHost host;
    static ServerPlayer player;
    static Item blade, edge, knife, other, helmet, visor, chestplate;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        blade = item("testmod:blade", new SwordItem(new Item.Properties()));
        edge = item("testmod:edge", new SwordItem(new Item.Properties()));
        knife = item("testmod:knife", new SwordItem(new Item.Properties()));
        other = item("othermod:sword", new SwordItem(new Item.Properties()));
        helmet = item("testmod:helmet", armor(ArmorItem.Type.HELMET));
        visor = item("testmod:visor", armor(ArmorItem.Type.HELMET));
        chestplate = item("testmod:chestplate", armor(ArmorItem.Type.CHESTPLATE));
        player = host.joinPlayer("Steve");
        var cores = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow().getStacks();
        // The advanced armor core is used here, where the admission test used a primary one; the
        // tests below rely on storage slots 1 and 7.
        cores.setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
        cores.setStackInSlot(1, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get()));
        host.tick(1);
    }

    @Test
    void modLimitsTakeTheMostSpecificEntry() {
        rules(rules -> {
            rules.setDuplicatePolicyName(PhantomEquipmentKind.SWORD, "per_mod_limit");
            // Under per_mod_limit, the sword-specific testmod@sword=2 beats testmod=3 and the
            // wildcard *@sword=4. So blade and edge are active and knife, the third testmod sword,
            // hits the quota. The two othermod swords stay under the wildcard's 4.
            rules.setModLimits(List.of("testmod=3", "testmod@sword=2", "*@sword=4"));
        });
        assertEquals(List.of(ACTIVE, ACTIVE, QUOTA_LIMIT, ACTIVE, ACTIVE), reasons(Map.of(480, blade, 481, edge, 482, knife, 483, other, 484, other)));
        // Placing counts every other stored entry of the mod, whatever its slot.
        assertFalse(mayPlace(481, knife));
        assertTrue(mayPlace(481, other));
    }

    @Test
    void itemLimitsPreferExactIdsAndFallBackToTheDefault() {
        rules(rules -> {
            rules.setDuplicatePolicyName(PhantomEquipmentKind.SWORD, "unlimited");
            // The exact testmod:blade=1 wins over testmod:*=3, so the second blade hits the quota
            // while edge is active. The othermod sword matches neither entry, so it falls to the
            // default of 1 and its second copy is refused.
            rules.setItemLimits(List.of("testmod:*=3", "testmod:blade=1"));
            rules.setDefaultItemLimit(1);
        });
        assertEquals(List.of(ACTIVE, QUOTA_LIMIT, ACTIVE, ACTIVE, QUOTA_LIMIT), reasons(Map.of(480, blade, 481, blade, 482, edge, 483, other, 484, other)));
    }

    @Test
    void armorDuplicatesCountPerPartAndWornPiecesCount() {
        // Default armor policy: one piece of a mod per part (a set), the worn piece included.
        rules(rules -> { });
        // With default armor rules, the visor is a second testmod helmet and hits the quota, while
        // the chestplate at 7 is a different part and stays active.
        assertEquals(List.of(ACTIVE, QUOTA_LIMIT, ACTIVE), reasons(Map.of(0, helmet, 1, visor, 7, chestplate)));
        // A worn testmod helmet fills that part's place, so the stored helmet at 0, active a
        // moment ago, now reports QUOTA_LIMIT.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(visor));
        assertEquals(List.of(QUOTA_LIMIT, ACTIVE), reasons(Map.of(0, helmet, 7, chestplate)));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);

        // Unlimited per mod, but the same item only once.
        rules(rules -> rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, "unlimited"));
        // Under unlimited, two different testmod helmets are both active, but the second copy of
        // the same helmet is refused.
        assertEquals(List.of(ACTIVE, QUOTA_LIMIT, ACTIVE), reasons(Map.of(0, helmet, 1, helmet, 2, visor)));
    }

    @Test
    void aHeldSwordTakesItsModsPlaceButDoesNotStopPlacing() {
        rules(rules -> { });
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(edge));
        // Holding edge uses up testmod's single default sword place, so the stored blade reports
        // HELD_WEAPON_CONFLICT, while the othermod sword is unaffected.
        assertEquals(List.of(HELD_WEAPON_CONFLICT, ACTIVE), reasons(Map.of(480, blade, 481, other)));
        // The held item counts against effectiveness, yet mayPlace still admits the blade into
        // storage.
        assertTrue(mayPlace(480, blade));
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    @Test
    void aStackOverThreeMebibytesEncodedIsRefusedAndQuarantined() {
        rules(rules -> { });
        ItemStack huge = new ItemStack(blade);
        // 16,000 attribute modifiers with ids over 100 characters long make the stack's encoded
        // form exceed the limit that the test name sets at three mebibytes.
        huge.set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(IntStream.range(0, 16_000)
                .mapToObj(i -> new ItemAttributeModifiers.Entry(Attributes.ARMOR, new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("testmod", "x".repeat(100) + i), i, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlot.MAINHAND)).toList()));
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        storage.clear();
        assertFalse(PhantomEquipmentValidator.mayPlace(player, storage, PhantomEquipmentKind.SWORD, 480, true, huge));
        // The normal blade is accepted at the same slot, so the refusal above comes from the
        // stack's size and not from the slot or the item.
        assertTrue(mayPlace(480, blade));
        storage.setStackInSlot(480, huge);
        storage.setStackInSlot(481, new ItemStack(other));
        // Stored directly, the oversized stack is reported NETWORK_QUARANTINED, while the ordinary
        // sword beside it stays ACTIVE.
        assertEquals(NETWORK_QUARANTINED, PhantomEquipmentValidator.evaluateEffectiveness(player, storage, 480, huge).reason());
        assertEquals(ACTIVE, PhantomEquipmentValidator.evaluateEffectiveness(player, storage, 481, storage.getStackInSlot(481)).reason());
    }

    /** Replaces the world's rules with the default rules plus the edit, as an operator's world edit does. */
    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        // Fresh default rules are used each time, so an edit from an earlier test never carries
        // over.
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /** Stores the items (only them) at their slots and returns the effectiveness reasons in slot order. */
    private static List<EffectivenessReason> reasons(Map<Integer, Item> items) {
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        // Clearing first makes the given items the only stored entries, and quota counts depend on
        // that.
        storage.clear();
        items.forEach((slot, item) -> storage.setStackInSlot(slot, new ItemStack(item)));
        List<EffectivenessReason> reasons = new ArrayList<>();
        // Map.of has no defined iteration order, so slots are sorted to match the expected lists.
        items.keySet().stream().sorted().forEach(slot ->
                reasons.add(PhantomEquipmentValidator.evaluateEffectiveness(player, storage, slot, storage.getStackInSlot(slot)).reason()));
        return reasons;
    }

    private static boolean mayPlace(int slot, Item item) {
        // kindForSlot picks the kind from the slot index, and a core is always assumed, so only
        // the quota and item rules decide.
        return PhantomEquipmentValidator.mayPlace(player, PhantomEquipmentApi.storage(player), PhantomEquipmentValidator.kindForSlot(slot), slot, true,
                new ItemStack(item));
    }

    private static Item armor(ArmorItem.Type type) {
        return new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
    }

    private static Item item(String id, Item item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
