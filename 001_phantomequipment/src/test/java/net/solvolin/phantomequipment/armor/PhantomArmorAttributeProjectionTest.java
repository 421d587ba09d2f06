/*
 * Checks that stored armor changes the wearer's attributes through modifiers with ids
 * phantom_equipment_armor_<slot>_<n>. Only armor and toughness are scaled by the worn core, and
 * the stack's own attribute modifiers take part only when full-stack enhancements are on. One host
 * and one registered chestplate are shared: armor 8, toughness 2. The core goes into the Curios
 * slot. The mod reapplies stripped modifiers on every tenth tick, applies core changes at once,
 * and removes the modifiers when the player leaves. The last test moves a worn chestplate into the
 * store through the menu and back.
 */
package net.solvolin.phantomequipment.armor;

import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.HostClient;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Stored armor acts on the player's attributes through transient modifiers, armor and toughness scaled by the core. */
class PhantomArmorAttributeProjectionTest {
    /**
     * First column of the chest row, used both as the storage slot and as the menu slot of the
     * store.
     */
    private static final int CHEST = PhantomEquipmentPart.CHEST.row() * PhantomEquipmentConstants.PAGE_COLUMNS;

    @TempDir
    static Path run;
    static GameHost host;
    static Item chestplate;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        // Material with defense 8 and toughness 2 for a chestplate; with the primary core these
        // become 0.8 and 0.2, a factor of 0.1.
        chestplate = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.CHESTPLATE, 8), 2.0F)), ArmorItem.Type.CHESTPLATE, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "chestplate"), chestplate);
    }

    @Test
    void aStoredChestplateWithAnArmorCoreAddsScaledArmorUntilItOrTheCoreIsGone() {
        ServerPlayer player = host.joinPlayer("Wearer");
        PhantomEquipmentApi.storage(player).setStackInSlot(CHEST, new ItemStack(chestplate));
        wear(player, PRIMARY_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        assertEquals(0.8, player.getAttributeValue(Attributes.ARMOR), 1e-9);
        assertEquals(0.2, projected(player, Attributes.ARMOR_TOUGHNESS, 1).amount(), 1e-6);
        // Ordinal 0 is the armor modifier and ordinal 1 the toughness modifier; both are added
        // values.
        assertEquals(AttributeModifier.Operation.ADD_VALUE, projected(player, Attributes.ARMOR, 0).operation());

        // Wearing AIR puts an empty stack in the core slot, which removes both projected modifiers
        // on the next tick.
        wear(player, Items.AIR);
        host.tick(1);
        assertEquals(0.0, player.getAttributeValue(Attributes.ARMOR));
        assertNull(projected(player, Attributes.ARMOR_TOUGHNESS, 1));

        wear(player, PRIMARY_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        assertEquals(0.8, player.getAttributeValue(Attributes.ARMOR), 1e-9);
        // Emptying the chest slot with the core still worn also removes the projection.
        PhantomEquipmentApi.storage(player).setStackInSlot(CHEST, ItemStack.EMPTY);
        host.tick(1);
        assertEquals(0.0, player.getAttributeValue(Attributes.ARMOR));
        assertNull(projected(player, Attributes.ARMOR, 0));
    }

    @Test
    void aStrippedProjectionComesBackAtTheNextTenTickCheckAndACoreChangeAppliesAtOnceUntilThePlayerLeaves() {
        ServerPlayer player = host.joinPlayer("Tampered");
        PhantomEquipmentApi.storage(player).setStackInSlot(CHEST, new ItemStack(chestplate));
        wear(player, PRIMARY_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        // Another mod strips the modifier: nothing notices until the tick count reaches a multiple of ten.
        player.getAttribute(Attributes.ARMOR).removeModifier(projected(player, Attributes.ARMOR, 0).id());
        // Ticks to one before a multiple of ten. For example, if tickCount % 10 is 3, six ticks
        // bring it to 9, armor is still 0, and the next tick reaches the check and restores 0.8.
        host.tick(9 - player.tickCount % 10);
        assertEquals(0.0, player.getAttributeValue(Attributes.ARMOR));
        host.tick(1);
        assertEquals(0.8, player.getAttributeValue(Attributes.ARMOR), 1e-9);

        // A better core changes no stored piece, yet its scale applies on the next tick, off the ten-tick boundary.
        wear(player, ADVANCED_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        assertEquals(2.0, player.getAttributeValue(Attributes.ARMOR), 1e-9);

        host.leave(player);
        // Leaving removes the modifiers from the old player object.
        assertEquals(0.0, player.getAttributeValue(Attributes.ARMOR));
        ServerPlayer back = host.joinPlayer("Tampered");
        host.tick(1);
        // The rejoined player object gets the advanced projection back after one tick, so both the
        // store and the core survived the leave.
        assertEquals(2.0, back.getAttributeValue(Attributes.ARMOR), 1e-9);
    }

    @Test
    void onlyArmorAndToughnessAreScaledAndTheStacksOwnModifiersCountOnlyWithFullStackEnhancements() {
        ServerPlayer player = host.joinPlayer("Tuned");
        ItemStack tuned = new ItemStack(chestplate);
        // The stack's own modifiers replace the material's: armor 10 in place of 8, plus a 10%
        // movement speed bonus on the base.
        tuned.set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(
                new ItemAttributeModifiers.Entry(Attributes.ARMOR, new AttributeModifier(ResourceLocation.withDefaultNamespace("armor.chestplate"), 10, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.CHEST),
                new ItemAttributeModifiers.Entry(Attributes.MOVEMENT_SPEED, new AttributeModifier(ResourceLocation.fromNamespaceAndPath("testmod", "swift"), 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE), EquipmentSlot.CHEST))));
        PhantomEquipmentApi.storage(player).setStackInSlot(CHEST, tuned);
        wear(player, PRIMARY_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        assertEquals(0.8, player.getAttributeValue(Attributes.ARMOR), 1e-9);
        // Without full-stack enhancements only the material's armor counts (8 × 0.1) and the speed
        // modifier is ignored, leaving the base 0.7.
        assertEquals(0.7, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setUseFullStackEnhancementsArmor(true);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
        host.tick(1);
        // With full-stack enhancements the stack's 10 armor is scaled to 1.0, but speed is not
        // scaled: 0.7 × (1 + 0.1) = 0.77.
        assertEquals(1.0, player.getAttributeValue(Attributes.ARMOR), 1e-9);
        assertEquals(0.77, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // The speed modifier takes ordinal 1 on the same slot's id prefix and keeps its own amount
        // and operation.
        assertEquals(new AttributeModifier(PhantomEquipmentConstants.id("phantom_equipment_armor_" + CHEST + "_1"), 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                projected(player, Attributes.MOVEMENT_SPEED, 1));
        // Removes the world's rule override, so the other tests run on the default rules.
        PhantomEquipmentRulesSavedData.get(host.server()).clearWorldOverride();
    }

    @Test
    void aWornChestplateMovedIntoTheStoreByClicksTradesItsArmorForTheScaledProjectionAndBack() {
        ServerPlayer player = host.joinPlayer("Mover");
        wear(player, PRIMARY_PHANTOM_EQUIPMENT.get());
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chestplate));
        host.tick(1);
        // Worn in the real chest slot, the chestplate gives its full 8 armor.
        assertEquals(8.0, player.getAttributeValue(Attributes.ARMOR), 1e-9);

        // Menu slots: the stored armor from 0 as the store's slots, the worn chest at 54.
        HostClient client = host.client(player);
        client.send(new PacketOpenPhantomEquipment());
        // A PICKUP click on 54 lifts the worn chestplate onto the cursor; a click on CHEST drops
        // it into the store, where its armor falls to the scaled 0.8.
        client.click(54, 0, ClickType.PICKUP);
        client.click(CHEST, 0, ClickType.PICKUP);
        host.tick(1);
        assertEquals(0.8, player.getAttributeValue(Attributes.ARMOR), 1e-9);

        // The reverse clicks put it back on and restore the full 8.
        client.click(CHEST, 0, ClickType.PICKUP);
        client.click(54, 0, ClickType.PICKUP);
        host.tick(1);
        assertEquals(8.0, player.getAttributeValue(Attributes.ARMOR), 1e-9);
    }

    /**
     * Returns null when no modifier with that id is on the attribute, which the tests use to show
     * a projection is gone.
     */
    private static AttributeModifier projected(ServerPlayer player, Holder<Attribute> attribute, int ordinal) {
        return player.getAttribute(attribute).getModifier(PhantomEquipmentConstants.id("phantom_equipment_armor_" + CHEST + "_" + ordinal));
    }

    private static void wear(ServerPlayer player, Item core) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(core));
    }
}
