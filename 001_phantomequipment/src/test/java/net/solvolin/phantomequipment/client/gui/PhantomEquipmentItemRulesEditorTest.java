/*
 * Drives the rules editor's Advanced page from the mods list with no world, and reads what Save
 * writes from the common config file. Test items are registered before the host starts. Each test
 * resets the file to the default rules, opens a row of the Advanced page through `openAdvanced`,
 * then clicks, types and presses keys. Widgets are found by label or tooltip through `widget`,
 * which looks inside list rows as well. The early tests check saved values through `saved`. The
 * later tests check which entries the text boxes accept, the item picker's results, and when Done,
 * Add or Restore are enabled.
 */
package net.solvolin.phantomequipment.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.FileConfig;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The rules editor, opened from the mods list's Config with no world, edits the item rules on its Advanced
 * page (item access with its allowed and blocked lists, per-mod item rules, item limits, the item picker and the expert
 * selector entry) and Save writes them to the config file; then the rules these rest on (selector syntax, limits 1..4096,
 * the picker's namespace filter and result cap, the safety list).
 */
class PhantomEquipmentItemRulesEditorTest {
    /**
     * Translation-key prefix shared by the editor's widgets.
     */
    private static final String KEY = "screen.phantom_equipment.config.";
    @TempDir
    static Path run;
    static GameHost host;

    @BeforeAll
    static void start() {
        // These names let search terms match some items and not others. The blade items also
        // differ by mod.
        for (String id : List.of("testmod:blade", "testmod:long_blade", "testmod:edge", "othermod:blade", "othermod:shard")) {
            BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), new Item(new Item.Properties()));
        }
        // Inclusive bounds give 201 bulk items, one more than the picker shows.
        for (int i = 0; i <= 200; i++) {
            BuiltInRegistries.ITEM.register(ResourceLocation.parse("bulkmod:item_" + i), new Item(new Item.Properties()));
        }
        host = GameHost.start(run);
    }

    /** Each test starts from the default rules in the config file. */
    @BeforeEach
    void defaultRules() {
        // Writes the default rules into the config file, so no test sees another test's saved
        // edits.
        PhantomEquipmentConfig.writeConfiguration(new PhantomEquipmentRules(), PhantomEquipmentConfig.managementSettings());
    }

    @Test
    void itemAccessSavesTheDefaultPolicyAndTheAllowedAndBlockedLists() {
        openAdvanced("guided.item_access.tooltip");
        click(KEY + "guided.items.default_policy.tooltip"); // allow_all -> allow_listed
        click(KEY + "guided.items.allowed.tooltip");
        click(KEY + "selector_list.add_from_items");
        // Typing "edge" narrows the picker to testmod:edge, which the select button then takes.
        type("edge");
        click(KEY + "item_picker.select");
        click("gui.done");
        click(KEY + "guided.items.blocked.tooltip");
        click(KEY + "selector_list.remove"); // the first of the safety list
        click("gui.done");
        click("gui.done");
        click(KEY + "save_global");
        assertEquals("allow_listed", saved("itemFilterMode"));
        assertEquals(List.of("testmod:edge"), saved("allowedItemSelectors"));
        // Of the safety list, the first entry was removed and these two remain.
        assertEquals(List.of("cataclysm:laser_gatling", "irons_spellbooks:autoloader_crossbow"), saved("blockedItemSelectors"));
    }

    /** The picker limited to the mod's items. */
    @Test
    void perModRulesSaveAllOfOneModAndItemsChosenForAnother() {
        openAdvanced("guided.item_access.tooltip");
        click(KEY + "guided.items.per_mod.tooltip");
        click(KEY + "guided.mod_items.mode.inherit"); // minecraft, pinned first: inherit -> allow all
        click(KEY + "guided.mod_items.add_mod");
        // The mod name is typed in mixed case. It is saved as "othermod".
        type("OtherMod");
        click("gui.done");
        // The choose button is found with the count 0, because no items are chosen for the new mod
        // yet.
        click(KEY + "guided.mod_items.choose.count", 0);
        click(KEY + "selector_list.add_from_items");
        // testmod:blade also contains "blade", but the picker offers only othermod's items, so
        // Enter takes othermod:blade.
        type("blade");
        host.input().pressKey(GLFW.GLFW_KEY_ENTER);
        click("gui.done");
        click("gui.done");
        click("gui.done");
        click(KEY + "save_global");
        // Each entry reads mod=selection, with "*" for a mod whose items are all allowed.
        assertEquals(List.of("minecraft=*", "othermod=othermod:blade"), saved("modItemRules"));
    }

    @Test
    void itemLimitsSaveTheDefaultAndExceptionsFromThePickerAndAnExpertSelector() {
        openAdvanced("guided.item_limits.tooltip");
        click(KEY + "guided.limits.default.off"); // on at 1
        click(KEY + "guided.limits.default.on", 1); // the number prompt
        retype("64");
        click("gui.done");
        click(KEY + "guided.limits.exceptions.tooltip");
        click(KEY + "guided.limits.add_item");
        type("edge");
        // Enter takes testmod:edge from the picker and opens its number prompt, where 16 is typed.
        host.input().pressKey(GLFW.GLFW_KEY_ENTER);
        retype("16");
        click("gui.done");
        click(KEY + "guided.selector.expert");
        // The expert tag is typed in mixed case. It is saved as "#testmod:cursed" with the limit 3
        // typed after Done.
        type("#TestMod:Cursed");
        click("gui.done");
        retype("3");
        click("gui.done");
        click("gui.done");
        click("gui.done");
        click(KEY + "save_global");
        // Cast to `int`, because `saved` is generic and the value read back is compared with 64.
        assertEquals(64, (int) saved("defaultItemLimit"));
        assertEquals(List.of("testmod:edge=16", "#testmod:cursed=3"), saved("itemLimits"));
    }

    /** Picks testmod:blade, then testmod:long_blade (othermod:blade lacks a term). */
    @Test
    void thePickerFindsItemsMatchingAllSearchTermsAndEnterTakesTheFirstNotYetChosen() {
        openAdvanced("guided.item_access.tooltip");
        click(KEY + "guided.items.allowed.tooltip");
        // Both terms must match. The first Enter takes testmod:blade, and the second skips it as
        // already chosen and takes testmod:long_blade.
        for (int pick = 0; pick < 2; pick++) {
            click(KEY + "selector_list.add_from_items");
            type("blade testmod");
            host.input().pressKey(GLFW.GLFW_KEY_ENTER);
        }
        click("gui.done");
        click("gui.done");
        click(KEY + "save_global");
        assertEquals(List.of("testmod:blade", "testmod:long_blade"), saved("allowedItemSelectors"));
    }

    @Test
    void anExpertSelectorIsAddedAndAMalformedOneRefused() {
        openAdvanced("guided.item_access.tooltip");
        click(KEY + "guided.items.allowed.tooltip");
        click(KEY + "selector_list.expert");
        // Surrounding spaces are trimmed and the case lowered, giving "testmod:*_blade".
        type(" TestMod:*_Blade ");
        click(KEY + "selector_list.expert.add");
        click(KEY + "selector_list.expert");
        type("testmod:bad selector");
        click(KEY + "selector_list.expert.add");
        // The entry with a space is refused. Enter adds nothing, and the invalid message is shown.
        host.input().pressKey(GLFW.GLFW_KEY_ENTER);
        assertTrue(texts().contains(Component.translatable(KEY + "selector_list.expert.invalid").getString()));
        click("gui.cancel");
        click("gui.done");
        click("gui.done");
        click(KEY + "save_global");
        assertEquals(List.of("testmod:*_blade"), saved("allowedItemSelectors"));
    }

    @Test
    void expertEntriesTakeTagsPatternsAndUnknownIdsButNoMalformedTakenOrRegisteredOnes() {
        openAdvanced("guided.item_access.tooltip");
        click(KEY + "guided.items.allowed.tooltip");
        click(KEY + "selector_list.expert");
        type("#testmod:cursed");
        click(KEY + "selector_list.expert.add");
        click(KEY + "selector_list.expert");
        String invalid = "expert.invalid";
        // Pairs of an entry and the message key it should bring up. A null key means the entry is
        // accepted. The first case is a duplicate of the tag added above, once trimmed and
        // lowercased. A registered id points to the picker. Unknown ids and patterns are accepted.
        String[][] cases = {{" #TestMod:Cursed ", "expert.duplicate"}, {"testmod:edge", "expert.use_item_picker"},
                {"#testmod:*", invalid}, {"testmod:a:b", invalid}, {":edge", invalid}, {"testmod:", invalid}, {"test mod:edge", invalid},
                {"unknownmod:edge", null}, {"*", null}, {"othermod:*_blade", null}, {"testmod:tools/*", null}};
        for (String[] entry : cases) {
            retype(entry[0]);
            // For an accepted entry the status is null. `texts().contains(null)` is then false,
            // which matches `status != null` being false.
            String status = entry[1] == null ? null : Component.translatable(KEY + "selector_list." + entry[1]).getString();
            // Add is enabled exactly when the entry is accepted.
            assertEquals(entry[1] == null, widget(KEY + "selector_list.expert.add").active, entry[0]);
            assertEquals(status != null, texts().contains(status), entry[0]);
        }
        // The limit list's expert entry takes registered ids too, with the same syntax.
        click("gui.cancel");
        click("gui.cancel");
        click("gui.cancel");
        click(KEY + "guided.item_limits.tooltip");
        click(KEY + "guided.limits.exceptions.tooltip");
        click(KEY + "guided.selector.expert");
        // Unlike the item-access list, the limit list accepts the registered "testmod:edge". The
        // two malformed entries still keep Done disabled.
        for (String[] entry : new String[][] {{"testmod:edge", "true"}, {"#testmod:*", "false"}, {"testmod:a:b", "false"}}) {
            retype(entry[0]);
            assertEquals(Boolean.parseBoolean(entry[1]), widget("gui.done").active, entry[0]);
        }
    }

    @Test
    void limitsTakeWholeNumbersFrom1To4096AndACatchAllExceptionLocksTheDefault() {
        openAdvanced("guided.item_limits.tooltip");
        click(KEY + "guided.limits.default.off");
        click(KEY + "guided.limits.default.on", 1);
        // Zero, one over 4096, an empty box and a number too long to fit all keep Done disabled.
        for (String value : List.of("0", "4097", "", "99999999999")) {
            retype(value);
            assertFalse(widget("gui.done").active, value);
        }
        // The letter is refused as it is typed, so "40a96" becomes "4096", the highest limit
        // accepted.
        retype("40a96");
        assertEquals("4096", ((EditBox) host.minecraft().screen.getFocused()).getValue());
        click("gui.done");
        click(KEY + "guided.limits.exceptions.tooltip");
        click(KEY + "guided.selector.expert");
        // A "*" exception matches every item. The next Done takes its number prompt as it stands,
        // which is saved as "*=1" below.
        type("*");
        click("gui.done");
        click("gui.done");
        click("gui.done");
        // With a catch-all exception, the default limit button (showing 4096) is disabled.
        assertFalse(widget(KEY + "guided.limits.default.on", 4096).active);
        click("gui.done");
        click(KEY + "save_global");
        assertEquals(4096, (int) saved("defaultItemLimit"));
        assertEquals(List.of("*=1"), saved("itemLimits"));
    }

    @Test
    void aModsPickerOffersOnlyThatModsItemsAtMost200AndNoneForABlankSearch() {
        openAdvanced("guided.item_access.tooltip");
        click(KEY + "guided.items.per_mod.tooltip");
        click(KEY + "guided.mod_items.add_mod");
        type("bulkmod");
        click("gui.done");
        click(KEY + "guided.mod_items.choose.count", 0);
        click(KEY + "selector_list.add_from_items");
        // With a blank search the picker offers no items.
        assertEquals(0, count(KEY + "item_picker.select"));
        type("blade");
        // None of bulkmod's items contain "blade", so the no-results message shows.
        assertTrue(texts().contains(Component.translatable(KEY + "item_picker.no_results").getString()));
        retype("item");
        // All 201 bulk items match "item". The message reports 200 of 201 and exactly 200 select
        // buttons are shown.
        assertTrue(texts().contains(Component.translatable(KEY + "item_picker.results_limited", 200, 201).getString()));
        assertEquals(200, count(KEY + "item_picker.select"));
    }

    @Test
    void restoringTheSafetyListIsOfferedOnlyWhileTheBlockedListDiffers() {
        openAdvanced("guided.item_access.tooltip");
        // The blocked list starts equal to the safety list, so Restore is disabled.
        assertFalse(widget(KEY + "guided.items.restore_safety").active);
        click(KEY + "guided.items.blocked.tooltip");
        click(KEY + "selector_list.remove");
        click("gui.done");
        click(KEY + "guided.items.restore_safety");
        assertFalse(widget(KEY + "guided.items.restore_safety").active);
        // After Restore the blocked summary must show 3 again, the size of the full safety list.
        widget(KEY + "guided.items.blocked.summary", 3);
    }

    /** Opens the mods list with no world, the mod's Config (the rules editor), its Advanced page and the row with the tooltip. */
    private static void openAdvanced(String rowTooltip) {
        // The mods list is opened without a world, so Config edits the global rules.
        host.minecraft().setScreen(new ModListScreen(null));
        click("Phantom Equipment");
        click("fml.menu.mods.config");
        click(KEY + "page.advanced");
        click(KEY + rowTooltip);
    }

    /** Clicks the widget of the open screen (or of a row of its lists) whose text or tooltip is the key's translation. */
    private static void click(String key, Object... args) {
        AbstractWidget widget = widget(key, args);
        // Clicks 2 pixels inside the top-left corner, which is within the widget's bounds.
        host.input().click(widget.getX() + 2, widget.getY() + 2, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    /** The first shown widget with the text (a key that is not one reads as itself), after a frame has laid out the rows. */
    private static AbstractWidget widget(String key, Object... args) {
        String text = Component.translatable(key, args).getString();
        // A frame is drawn before the search, so that list rows have their current widgets and
        // positions.
        host.input().render(0, 0);
        return widgets(host.minecraft().screen.children()).filter(widget -> shows(widget, text)).findFirst()
                .orElseThrow(() -> new AssertionError(text + " is not on " + host.minecraft().screen.getClass().getSimpleName()));
    }

    private static long count(String key) {
        String text = Component.translatable(key).getString();
        host.input().render(0, 0);
        // Matches in the same way as `widget` but counts every shown widget.
        return widgets(host.minecraft().screen.children()).filter(widget -> shows(widget, text)).count();
    }

    private static boolean shows(AbstractWidget widget, String text) {
        // A hidden widget never matches. Otherwise the label or the tooltip text must equal the
        // given text.
        return widget.visible && (text.equals(widget.getMessage().getString())
                || widget.getTooltip() != null && text.equals(widget.getTooltip().getMessage().getString()));
    }

    private static Stream<AbstractWidget> widgets(List<? extends GuiEventListener> children) {
        // Lists are opened row by row, so widgets inside rows are found as well as the screen's
        // own widgets.
        return children.stream().flatMap(child -> child instanceof ContainerObjectSelectionList<?> list
                ? widgets(list.children().stream().<GuiEventListener>flatMap(row -> row.children().stream()).toList())
                : child instanceof AbstractWidget widget ? Stream.of(widget) : Stream.empty());
    }

    private static List<String> texts() {
        // Collects every text drawn in one new frame, including status messages that are not
        // widgets.
        return host.input().render(0, 0).drawn().stream().filter(GuiGraphics.Text.class::isInstance)
                .map(drawn -> ((GuiGraphics.Text) drawn).text()).toList();
    }

    private static void type(String text) {
        // Each character is sent as typed input to the focused box.
        text.chars().forEach(c -> host.input().typeChar((char) c));
    }

    /** Empties the focused text box with Backspace and types the text. */
    private static void retype(String text) {
        EditBox box = (EditBox) host.minecraft().screen.getFocused();
        // Backspace is pressed until the box reports empty, so each press goes through the box's
        // input handling.
        while (!box.getValue().isEmpty()) {
            host.input().pressKey(GLFW.GLFW_KEY_BACKSPACE);
        }
        type(text);
    }

    private static <T> T saved(String key) {
        // The file is read afresh at each call, so only what Save last wrote is seen.
        try (FileConfig config = FileConfig.of(run.resolve("config/phantom_equipment-common.toml"))) {
            config.load();
            return config.get("phantomEquipment." + key);
        }
    }
}
