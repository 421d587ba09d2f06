/*
 * Renders the Phantom Equipment screen on the test client and reads the tooltip drawn over a
 * stored item. Each test first replaces the world's rules through rules, then joins a player with
 * cores and a stored item through join, opens the screen by its inventory button through
 * openScreen, and hovers a slot through tooltip, which returns the drawn lines. The test items are
 * registered once in start under the testmod namespace; untranslated keys such as
 * item.testmod.sword appear in the lines as they stand. The joined player is kept in a field so
 * that the @AfterEach method removes it from the host.
 */
package net.solvolin.phantomequipment.gui;

import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.BOW;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.SWORD;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.INTERMEDIATE_PHANTOM_BOW;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.INTERMEDIATE_PHANTOM_EQUIPMENT;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Hovering a stored phantom item shows whether it acts, and if it does, what it adds. */
class PhantomEquipmentEffectTooltipTest {
    /**
     * The chest part's row times the armor kind's column count gives the absolute storage index of
     * the first slot in the chest row.
     */
    private static final int CHEST = PhantomEquipmentPart.CHEST.row() * PhantomEquipmentKind.ARMOR.columns();

    @TempDir
    static Path run;
    static GameHost host;
    static Item sword;
    static Item bow;
    static Item chestplate;
    /**
     * An instance field, set by each test, so that leave can remove whichever player the test
     * joined.
     */
    ServerPlayer player;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        // The sword's only modifier is +7 main-hand attack damage; added to the base 1, this gives
        // the 8 damage in the expected formula line.
        sword = register("sword", new SwordItem(new Item.Properties().component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(
                new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE, modifier("blade", 7.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND))))));
        bow = register("bow", new BowItem(new Item.Properties()));
        chestplate = register("chestplate", new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.CHESTPLATE, 8), 2.0F)),
                ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    }

    @AfterEach
    void leave() {
        // Removing the player after each test means the next test's join starts from a newly
        // joined player.
        host.leave(player);
    }

    @Test
    void aStoredSwordShowsItActsWithItsDamageAndFormulaItsEnhancementsAndItsRenderScale() {
        // An empty edit still replaces whatever an earlier test set, because rules always starts
        // from a new PhantomEquipmentRules.
        rules(rules -> { });
        // Only the intermediate sword core is worn, so the core scale in the formula is that
        // core's 18%: 8 times 0.18 gives the 1.44 damage line.
        player = join("Duelist", SWORD.start(), new ItemStack(sword));
        PhantomEquipmentScreen screen = openScreen();
        assertEquals(List.of("item.testmod.sword", "", "Active", "Damage: 1.44",
                // 8 damage (1 + 7) at the intermediate core's 18%, the sword's attack speed over the empty hand's
                "8 damage x 18% core scale (attack speed 4, main hand 4)",
                "Full enhancements sword: " + Component.translatable("options.off").getString(),
                "Main-hand combat enchantments: none", "Main-hand durability enchantments: none", "Render scale: 100%"),
                tooltip(screen, SWORD.start()));
    }

    @Test
    void anInactiveSlotGivesTheServersVerdictABowItsScaleAndSlotRenderScaleAndArmorItsScaledAttributesCappedAtEight() {
        // With full enhancements the armor's own modifiers count, not only its item's.
        rules(rules -> rules.setUseFullStackEnhancementsArmor(true));
        // The stack carries ten modifiers of its own: armor 8, movement +0.15 as a base
        // multiplier, attack damage -1.5, and seven toughness entries of 1.0 each.
        ItemStack armor = new ItemStack(chestplate);
        List<ItemAttributeModifiers.Entry> entries = new ArrayList<>();
        entries.add(new ItemAttributeModifiers.Entry(Attributes.ARMOR, modifier("plate", 8.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.CHEST));
        entries.add(new ItemAttributeModifiers.Entry(Attributes.MOVEMENT_SPEED, modifier("haste", 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE), EquipmentSlot.CHEST));
        entries.add(new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE, modifier("weight", -1.5, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.CHEST));
        for (int extra = 0; extra < 7; extra++) {
            entries.add(new ItemAttributeModifiers.Entry(Attributes.ARMOR_TOUGHNESS, modifier("layer" + extra, 1.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.CHEST));
        }
        armor.set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(entries));
        // The fourth sword slot is used, with the equipment and bow cores filling Curios stacks 1
        // and 2 after the sword core in stack 0.
        player = join("Keeper", SWORD.start() + 3, new ItemStack(sword), INTERMEDIATE_PHANTOM_EQUIPMENT.get(), INTERMEDIATE_PHANTOM_BOW.get());
        PhantomEquipmentApi.storage(player).setStackInSlot(BOW.start() + 1, new ItemStack(bow));
        PhantomEquipmentApi.storage(player).setStackInSlot(CHEST, armor);
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        // The bow slot's render scale is set to 150% on the client and sent to the server; the
        // tick lets the server apply it before the screen opens.
        settings.setWeaponSlotRenderScalePercent(BOW, BOW.start() + 1, 150);
        host.client(player).send(new PacketUpdatePhantomVisualSettings(settings));
        host.tick(1);
        PhantomEquipmentScreen screen = openScreen();

        // Three sword slots: the fourth is outside the capacity, and the client shows the server's verdict.
        assertEquals(List.of("item.testmod.sword", "", "Inactive", "The server reports this slot as inactive"), tooltip(screen, SWORD.start() + 3));
        List<String> bowLines = tooltip(screen, BOW.start() + 1);
        // Index 3 follows the name, the blank line and the status line; a bow's damage line gives
        // only the core scale and no number.
        assertEquals("Damage: 18% (core scale)", bowLines.get(3));
        assertEquals("Render scale: 150%", bowLines.getLast());
        List<String> armorLines = tooltip(screen, CHEST);
        // Only armor and toughness are scaled (18%); a multiplier reads as a percentage.
        assertEquals(List.of("+1.44 attribute.name.generic.armor", "+15% attribute.name.generic.movement_speed",
                "-1.50 attribute.name.generic.attack_damage", "+0.18 attribute.name.generic.armor_toughness"), armorLines.subList(3, 7));
        // Three header lines plus eight attribute lines plus one overflow line make 12, so eight
        // of the ten modifiers are listed and the other two are counted in the last line.
        assertEquals(3 + 8 + 1, armorLines.size());
        assertEquals("...and 2 more", armorLines.getLast());
    }

    @Test
    void mainHandEnchantmentsAreSortedWrappedAndCappedWithOneEntryKeptForDurabilityOnes() {
        rules(rules -> rules.setSwordDurabilityMode(PhantomEquipmentRules.DurabilityMode.PER_TRIGGER));
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // The nine plain enchantments are inserted from i down to a, so the expected a-to-f order
        // shows the tooltip sorts them by name; their empty effect maps put them among the combat
        // enchantments.
        for (String name : List.of("i", "h", "g", "f", "e", "d", "c", "b", "a")) {
            enchantments.set(enchantment(name, DataComponentMap.EMPTY), 2);
        }
        // The item-damage effect on unbreaking and the repair-with-XP effect on mending put both
        // among the durability enchantments, where one is listed by name and the other is counted.
        enchantments.set(enchantment("unbreaking", DataComponentMap.builder().set(EnchantmentEffectComponents.ITEM_DAMAGE, (level, damage) -> damage).build()), 3);
        enchantments.set(enchantment("mending", DataComponentMap.builder().set(EnchantmentEffectComponents.REPAIR_WITH_XP, (level, xp) -> xp).build()), 1);
        ItemStack held = new ItemStack(sword);
        held.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        player = join("Smith", SWORD.start(), new ItemStack(sword));
        // The enchanted sword is held in hotbar slot 0 while the stored sword stays plain, so the
        // main-hand sections read from the held stack.
        player.getInventory().setItem(0, held);
        host.tick(1);
        PhantomEquipmentScreen screen = openScreen();

        // Names of 35 characters or more never fit beside the title in 320 px: each takes its own indented line.
        List<String> lines = tooltip(screen, SWORD.start());
        List<String> expected = new ArrayList<>(List.of("Main-hand combat enchantments:"));
        for (String name : List.of("a", "b", "c", "d", "e", "f")) {
            expected.add("  enchantment.t." + name + " enchantment.level.2");
        }
        // The overflow count joins the last name while it fits, and takes a line of its own when not.
        expected.addAll(List.of("  enchantment.t.g enchantment.level.2, ...and 2 more", "Main-hand durability enchantments:", "  enchantment.t.mending enchantment.level.1", "  ...and 1 more"));
        // Dropping the first six lines (name, blank, status, damage, formula and full
        // enhancements) and the final render scale line leaves only the two enchantment sections.
        // Combat shows seven of nine names with h and i counted, and durability lists mending and
        // counts unbreaking.
        assertEquals(expected, lines.subList(6, lines.size() - 1));
    }

    /** The lines of the tooltip drawn while the mouse rests on the lower left of the phantom slot. */
    private static List<String> tooltip(PhantomEquipmentScreen screen, int absoluteSlot) {
        // Only active phantom slots are matched, so the slot found is one the screen currently
        // shows at that absolute index.
        PhantomEquipmentSlot slot = screen.getMenu().slots.stream().filter(PhantomEquipmentSlot.class::isInstance).map(PhantomEquipmentSlot.class::cast)
                .filter(s -> s.isActive() && s.absoluteIndex() == absoluteSlot).findFirst().orElseThrow();
        // The point is 2 px right of and 12 px below the slot's top left, inside the 16 px slot
        // near its lower left; the first tooltip among the drawn elements supplies the lines.
        return host.input().render(screen.getGuiLeft() + slot.x + 2, screen.getGuiTop() + slot.y + 12).drawn().stream()
                .filter(GuiGraphics.Tooltip.class::isInstance).map(GuiGraphics.Tooltip.class::cast).findFirst().orElseThrow().lines();
    }

    private static ServerPlayer join(String name, int slot, ItemStack stored, Item... moreCores) {
        ServerPlayer joined = host.joinPlayer(name);
        // Stack 0 always gets the intermediate sword core; extra cores fill stacks 1, 2 and so on
        // in argument order.
        var cores = CuriosApi.getCuriosInventory(joined).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow().getStacks();
        cores.setStackInSlot(0, new ItemStack(INTERMEDIATE_PHANTOM_SWORD.get()));
        for (int core = 0; core < moreCores.length; core++) {
            cores.setStackInSlot(core + 1, new ItemStack(moreCores[core]));
        }
        PhantomEquipmentApi.storage(joined).setStackInSlot(slot, stored);
        // One tick lets the server process the new cores and stored item before the test
        // continues.
        host.tick(1);
        return joined;
    }

    /** The player opens the inventory and clicks its Phantom Equipment button. */
    private static PhantomEquipmentScreen openScreen() {
        Minecraft minecraft = host.minecraft();
        // The client player's vanilla inventory screen is opened first, because the Phantom
        // Equipment button is found among its renderables by label.
        minecraft.setScreen(new InventoryScreen(minecraft.player));
        AbstractWidget button = minecraft.screen.renderables.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals("Phantom Equipment")).findFirst().orElseThrow();
        // The click lands 1 px inside the button's top-left corner with mouse button 0.
        host.input().click(button.getX() + 1, button.getY() + 1, 0);
        return assertInstanceOf(PhantomEquipmentScreen.class, minecraft.screen);
    }

    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        // The edited rules replace those in the server's saved data, which the server then uses
        // for every later step of the test.
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    private static Holder<Enchantment> enchantment(String name, DataComponentMap effects) {
        // Enchantments are registered in the server's registry under namespace "t" and apply to
        // the main hand only, so their names render as enchantment.t.<name> keys.
        return host.server().registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT).register(
                ResourceLocation.fromNamespaceAndPath("t", name), new Enchantment(Set.of(EquipmentSlot.MAINHAND), effects));
    }

    private static AttributeModifier modifier(String name, double amount, AttributeModifier.Operation operation) {
        return new AttributeModifier(ResourceLocation.fromNamespaceAndPath("testmod", name), amount, operation);
    }

    private static Item register(String name, Item item) {
        // The testmod namespace gives the item.testmod.<name> description keys that the expected
        // tooltips contain.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", name), item);
        return item;
    }
}
