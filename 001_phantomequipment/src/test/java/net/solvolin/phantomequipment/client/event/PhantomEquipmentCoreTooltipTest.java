/*
 * Checks the tooltip lines shown for phantom cores under rules set on the server. Setup registers
 * two custom core items outside the mod's tiers. Each test sets the rules and joins a player with
 * a core in the Curios slot, the same core in the first hotbar slot and any other items after it,
 * and opens the inventory screen. Some tests then click through to the Phantom Equipment screen or
 * open the Curios screen. tooltip renders with the mouse over a matching slot and returns the
 * lines of the first tooltip drawn. After each test, leave removes that test's player.
 */
package net.solvolin.phantomequipment.client.event;

import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.ARMOR;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.SWORD;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.ADVANCED_PHANTOM_BOW;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.INTERMEDIATE_PHANTOM_EQUIPMENT;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentCoreItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.inventory.CurioSlot;
import top.theillusivec4.curios.common.network.client.CPacketOpenCurios;

/** A phantom core's tooltip names its family, its capacity and its power under the rules the client has. */
class PhantomEquipmentCoreTooltipTest {
    /**
     * The expected lines for the intermediate armor core under default rules, used by the first
     * two tests.
     */
    static final List<String> INTERMEDIATE_ARMOR_CORE = List.of("Intermediate Phantom Armor Core", "Unlocks phantom armor",
            "Capacity: 3 slots (12 pieces)", "Armor effect: 18%", "Only one core counts at a time");
    @TempDir
    static Path run;
    static GameHost host;
    static Item customArmorCore;
    static Item customSwordCore;
    /**
     * Set by each test and removed after it by leave.
     */
    ServerPlayer player;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        // An armor core at the primary tier with its own scale of 0.75.
        customArmorCore = register("armor_core", new PhantomEquipmentCoreItem(new Item.Properties(), ARMOR, PhantomEquipmentTier.PRIMARY, 0.75));
        // A sword core at the advanced tier with its own scale of 0.5.
        customSwordCore = register("sword_core", new PhantomEquipmentCoreItem(new Item.Properties(), SWORD, PhantomEquipmentTier.ADVANCED, 0.5));
    }

    @AfterEach
    void leave() {
        host.leave(player);
    }

    @Test
    void anArmorCoresTooltipNamesItsFamilyCapacityInSlotsAndPiecesItsEffectAndThatItIsUnique() {
        // An empty edit installs default rules, so rules set by an earlier test do not carry over.
        rules(rules -> { });
        player = join("Reader", INTERMEDIATE_PHANTOM_EQUIPMENT.get());
        openPhantomEquipment();
        assertEquals(INTERMEDIATE_ARMOR_CORE, tooltip(INTERMEDIATE_PHANTOM_EQUIPMENT.get()));
    }

    @Test
    void theInventoryAndTheCuriosScreenWhereTheCoreIsWornShowItsTooltipToo() {
        rules(rules -> { });
        player = join("Wearer", INTERMEDIATE_PHANTOM_EQUIPMENT.get());
        assertEquals(INTERMEDIATE_ARMOR_CORE, tooltip(INTERMEDIATE_PHANTOM_EQUIPMENT.get()));
        host.client(player).send(new CPacketOpenCurios(ItemStack.EMPTY));
        host.tick(1);
        // In the Curios screen, the first Curio slot holding an item is the worn core, and it
        // shows the same lines.
        assertEquals(INTERMEDIATE_ARMOR_CORE, tooltip(slot -> slot instanceof CurioSlot && slot.hasItem()));
    }

    @Test
    void weaponCoresShowTheClientsRulesAndCoresOutsideTheTiersTheirOwnScale() {
        rules(rules -> {
            rules.setCoreSlotCount(SWORD, PhantomEquipmentTier.INTERMEDIATE, 4);
            rules.setIntermediatePhantomSwordScalePercent(12.5);
            // 100/3 appears in the tooltip rounded to two decimals, as "33.33%".
            rules.setAdvancedPhantomBowScalePercent(100.0 / 3);
            rules.setPrimaryPhantomArmorScalePercent(10);
        });
        player = join("Scholar", INTERMEDIATE_PHANTOM_SWORD.get(), ADVANCED_PHANTOM_BOW.get(), customArmorCore, customSwordCore, Items.ARROW);
        openPhantomEquipment();
        // Weapon capacity is given in slots only, while the armor core's line also counts pieces.
        assertEquals(List.of("Intermediate Phantom Sword Core", "Unlocks phantom swords", "Capacity: 4 slots", "Sword damage: 12.5%",
                "Only one core counts at a time"), tooltip(INTERMEDIATE_PHANTOM_SWORD.get()));
        // The advanced bow's capacity of 5 comes from the defaults, because only the sword's count
        // was changed.
        assertEquals(List.of("Advanced Phantom Bow Core", "Unlocks phantom bows", "Capacity: 5 slots", "Bow damage: 33.33%",
                "Only one core counts at a time"), tooltip(ADVANCED_PHANTOM_BOW.get()));
        // A core item that is none of the mod's nine: armor by its own scale, weapons at none.
        assertEquals("Armor effect: 75%", tooltip(customArmorCore).get(3));
        assertEquals("Sword damage: 0%", tooltip(customSwordCore).get(3));
        // A non-core item's tooltip has just one line.
        assertEquals(1, tooltip(Items.ARROW).size());
    }

    /** Wears the first core (in the Curios slot), carries it and the rest in the hotbar, and opens the inventory. */
    private static ServerPlayer join(String name, Item worn, Item... carried) {
        ServerPlayer joined = host.joinPlayer(name);
        // Puts the worn core in the first slot of the phantom_equipment Curios handler.
        CuriosApi.getCuriosInventory(joined).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow().getStacks().setStackInSlot(0, new ItemStack(worn));
        // The worn core is also put in hotbar slot 0, so tooltip(Item) can find a slot holding it.
        joined.getInventory().setItem(0, new ItemStack(worn));
        for (int slot = 0; slot < carried.length; slot++) {
            joined.getInventory().setItem(slot + 1, new ItemStack(carried[slot]));
        }
        // One tick so the client receives the new inventory before the screen opens.
        host.tick(1);
        Minecraft minecraft = host.minecraft();
        minecraft.setScreen(new InventoryScreen(minecraft.player));
        return joined;
    }

    /** Opens the Phantom Equipment screen from the inventory. */
    private static void openPhantomEquipment() {
        AbstractWidget button = host.minecraft().screen.renderables.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals("Phantom Equipment")).findFirst().orElseThrow();
        // Left-clicks one pixel inside the corner of the first widget labelled "Phantom
        // Equipment".
        host.input().click(button.getX() + 1, button.getY() + 1, 0);
    }

    /** The lines of the tooltip drawn while the mouse rests on the hotbar slot holding the item. */
    private static List<String> tooltip(Item item) {
        // Matches only slots backed by the client player's own inventory, so the same item in a
        // Curios slot is not picked.
        return tooltip(s -> s.container == host.minecraft().player.getInventory() && s.getItem().is(item));
    }

    /** The lines of the tooltip drawn while the mouse rests on the open screen's first slot that matches. */
    private static List<String> tooltip(Predicate<Slot> hovered) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) host.minecraft().screen;
        Slot slot = screen.getMenu().slots.stream().filter(hovered).findFirst().orElseThrow();
        // Adding 8 to the slot's position puts the mouse at the centre of the 16-pixel slot;
        // orElseThrow fails if no tooltip is drawn.
        return host.input().render(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8).drawn().stream()
                .filter(GuiGraphics.Tooltip.class::isInstance).map(GuiGraphics.Tooltip.class::cast).findFirst().orElseThrow().lines();
    }

    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        // Replaces the server's rules with a fresh set that holds only this edit.
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    private static Item register(String name, Item item) {
        // Custom cores are registered under the testmod namespace.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", name), item);
        return item;
    }
}
