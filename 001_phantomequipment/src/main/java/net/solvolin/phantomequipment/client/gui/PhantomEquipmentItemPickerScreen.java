/*
 * Lists registry items, optionally limited to one namespace, and lets the user pick one whose id
 * is passed to a consumer as a string. The constructor indexes and sorts the items once; each edit
 * of the search box reruns rebuildList, which filters that index by whitespace-separated terms and
 * feeds up to 200 results into the scrolling list. Items already present as exact ids in the given
 * selectors are shown but cannot be picked. Choosing a row, or pressing Enter in the search box,
 * returns to the parent and then calls the consumer; Cancel and Escape return without calling it.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.solvolin.phantomequipment.config.PhantomEquipmentRuleSelectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** Searchable item selector. */
final class PhantomEquipmentItemPickerScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 560;
    /**
     * Caps the rows built per search; totalMatches still counts every match so the message can
     * show how many were left out.
     */
    private static final int MAX_RENDERED_RESULTS = 200;
    private static final int CONTROL_HEIGHT = 20;
    private static final int ENTRY_HEIGHT = 40;
    private static final int SEARCH_Y = 43;
    private static final int LIST_TOP = 78;

    private final Screen parent;
    private final Consumer<String> consumer;
    private final String namespaceFilter;
    /**
     * Holds normalized ids such as minecraft:stone taken from exact item selectors; tags and
     * wildcards are excluded, so only single items are greyed out.
     */
    private final Set<String> existingExactIds = new LinkedHashSet<>();
    private final List<ItemChoice> allChoices = new ArrayList<>();

    private EditBox searchBox;
    private ItemChoiceList choiceList;
    /**
     * Kept outside the EditBox so the query survives init being run again, for instance after a
     * resize, and is written back with setValue.
     */
    private String searchText = "";
    private int totalMatches;
    private int displayedMatches;
    private int panelLeft;
    private int panelWidth;

    PhantomEquipmentItemPickerScreen(Screen parent, Collection<String> existingSelectors, Consumer<String> consumer) {
        this(parent, existingSelectors, null, consumer);
    }

    PhantomEquipmentItemPickerScreen(Screen parent, Collection<String> existingSelectors, String namespaceFilter,
            Consumer<String> consumer) {
        super(Component.translatable("screen.phantom_equipment.config.item_picker.title"));
        this.parent = Objects.requireNonNull(parent, "parent");
        this.consumer = Objects.requireNonNull(consumer, "consumer");
        // A null filter means all namespaces; otherwise the filter is trimmed and lowercased
        // before it is compared with item namespaces, so " Minecraft " matches minecraft items.
        this.namespaceFilter = namespaceFilter == null ? null
                : namespaceFilter.trim().toLowerCase(Locale.ROOT);
        collectExactIds(existingSelectors);
        // Runs once per screen object, so the index reflects the registry at construction and is
        // not rebuilt by init.
        indexItems();
    }

    @Override
    protected void init() {
        // Width is the screen width less 24, clamped between 260 and 560; a 300-wide screen gives
        // 276 and a panelLeft of 12.
        panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(260, width - 24));
        panelLeft = width / 2 - panelWidth / 2;

        searchBox = new EditBox(font, panelLeft, SEARCH_Y, panelWidth, 22,
                Component.translatable("screen.phantom_equipment.config.item_picker.search"));
        searchBox.setHint(Component.translatable("screen.phantom_equipment.config.item_picker.search"));
        searchBox.setMaxLength(96);
        searchBox.setValue(searchText);
        // Set after setValue, so restoring the saved query does not fire it; the explicit
        // rebuildList at the end of init fills the list instead.
        searchBox.setResponder(value -> {
            searchText = value;
            rebuildList();
        });
        addRenderableWidget(searchBox);

        setInitialFocus(searchBox);

        int footerY = height - 28;
        // The list fills the space from LIST_TOP to 8 above the footer but is never shorter than
        // one entry; a 240-high screen gives 212 - 78 - 8 = 126.
        int listHeight = Math.max(ENTRY_HEIGHT, footerY - LIST_TOP - 8);
        choiceList = addRenderableWidget(new ItemChoiceList(minecraft, panelWidth, listHeight, LIST_TOP));
        choiceList.setPosition(panelLeft, LIST_TOP);

        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                .bounds(panelLeft, footerY, panelWidth, CONTROL_HEIGHT)
                .build());

        // Needed here because init creates a new, empty list on every call.
        rebuildList();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        graphics.drawCenteredString(font, namespaceFilter == null
                ? Component.translatable("screen.phantom_equipment.config.item_picker.subtitle")
                : Component.translatable("screen.phantom_equipment.config.item_picker.subtitle.mod", namespaceFilter),
                width / 2, 22, 0xA8A8A8);
        graphics.drawCenteredString(font, resultMessage(), width / 2, SEARCH_Y + CONTROL_HEIGHT + 4,
                totalMatches == 0 ? 0xFFAA00 : 0x808080);
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter in the focused search box picks the first shown row that is not already added, and
        // always consumes the key, even when nothing qualifies.
        if (searchBox != null && searchBox.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            firstAvailableChoice().ifPresent(this::selectAndClose);
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void indexItems() {
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            // Skips items with no registry key and, when a filter is set, items from other
            // namespaces.
            if (itemId == null || namespaceFilter != null && !namespaceFilter.equals(itemId.getNamespace())) {
                continue;
            }

            ItemStack stack = new ItemStack(item);
            // Items whose default stack is empty, such as air, cannot be rendered or picked and
            // are left out.
            if (stack.isEmpty()) {
                continue;
            }

            Component name = stack.getHoverName();
            allChoices.add(new ItemChoice(itemId, stack, name, searchableText(itemId, name)));
        }

        // Sorts by namespace, then by display name ignoring case, then by path as a tie-break, so
        // results from one namespace stay together.
        allChoices.sort(Comparator.comparing((ItemChoice choice) -> choice.id().getNamespace())
                .thenComparing(choice -> choice.name().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(choice -> choice.id().getPath()));
    }

    private void rebuildList() {
        if (choiceList == null) {
            return;
        }

        // An empty or blank query yields no terms and an empty list rather than every item; the
        // result message then asks for input.
        List<String> terms = searchTerms(searchBox == null ? searchText : searchBox.getValue());
        if (terms.isEmpty()) {
            totalMatches = 0;
            displayedMatches = 0;
            choiceList.replaceItemEntries(List.of());
            return;
        }

        // Scans the whole index to count all matches while keeping only the first 200 in sorted
        // order; 350 matches would show 200 and report 200 of 350.
        List<ItemChoice> visibleChoices = new ArrayList<>(Math.min(MAX_RENDERED_RESULTS, allChoices.size()));
        int matches = 0;
        for (ItemChoice choice : allChoices) {
            if (!matchesAllTerms(choice.searchableText(), terms)) {
                continue;
            }

            matches++;
            if (visibleChoices.size() < MAX_RENDERED_RESULTS) {
                visibleChoices.add(choice);
            }
        }

        totalMatches = matches;
        displayedMatches = visibleChoices.size();
        choiceList.replaceItemEntries(visibleChoices);
    }

    private Optional<ItemChoice> firstAvailableChoice() {
        if (choiceList == null) {
            return Optional.empty();
        }
        // Checks only the rows currently built, so when results are capped, a match beyond the
        // first 200 is never chosen by Enter.
        return choiceList.currentChoices().stream()
                .filter(choice -> !isAlreadyAdded(choice))
                .findFirst();
    }

    private Component resultMessage() {
        if (searchText.isBlank()) {
            return Component.translatable("screen.phantom_equipment.config.item_picker.search_prompt");
        }
        if (totalMatches == 0) {
            return Component.translatable("screen.phantom_equipment.config.item_picker.no_results");
        }
        // Matches beyond the cap switch to the message that shows both counts.
        if (totalMatches > displayedMatches) {
            return Component.translatable("screen.phantom_equipment.config.item_picker.results_limited",
                    displayedMatches, totalMatches);
        }
        return Component.translatable("screen.phantom_equipment.config.item_picker.results", totalMatches);
    }

    private boolean isAlreadyAdded(ItemChoice choice) {
        return existingExactIds.contains(choice.id().toString());
    }

    private void selectAndClose(ItemChoice choice) {
        // Guards both the Enter path and the row buttons, so already-added ids are never sent to
        // the consumer.
        if (isAlreadyAdded(choice)) {
            return;
        }

        String selectedId = choice.id().toString();
        // The parent is shown first, so whatever the consumer does happens with the parent as the
        // current screen.
        closeToParent();
        consumer.accept(selectedId);
    }

    private void closeToParent() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private void collectExactIds(Collection<String> selectors) {
        if (selectors == null) {
            return;
        }

        for (String rawSelector : selectors) {
            String selector = PhantomEquipmentRuleSelectors.normalizeItemSelector(rawSelector);
            // Tag selectors starting with #, wildcard selectors and anything not accepted as an
            // item selector are skipped, so they never mark a single choice as added.
            if (selector.isEmpty() || selector.startsWith("#") || selector.indexOf('*') >= 0
                    || !PhantomEquipmentRuleSelectors.isItemSelector(selector)) {
                continue;
            }

            // Stored in ResourceLocation form so it compares equal to choice.id().toString(); a
            // selector that does not parse is ignored.
            ResourceLocation itemId = ResourceLocation.tryParse(selector);
            if (itemId != null) {
                existingExactIds.add(itemId.toString());
            }
        }
    }

    private static String searchableText(ResourceLocation itemId, Component name) {
        // Joins display name, full id, namespace and path in lower case, so "iron sw" matches Iron
        // Sword through the name while "minecraft:" matches through the id.
        return (name.getString() + " " + itemId + " " + itemId.getNamespace() + " " + itemId.getPath())
                .toLowerCase(Locale.ROOT);
    }

    private static List<String> searchTerms(String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        // Splits on runs of whitespace after trimming, so "  iron   sword " gives the two terms
        // iron and sword with no empty term.
        return query.isEmpty() ? List.of() : List.of(query.split("\\s+"));
    }

    /**
     * Every term must occur somewhere in the text, in any order; matches are plain substrings with
     * no ranking.
     */
    private static boolean matchesAllTerms(String searchableText, List<String> terms) {
        for (String term : terms) {
            if (!searchableText.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private record ItemChoice(ResourceLocation id, ItemStack stack, Component name, String searchableText) {
    }

    private final class ItemChoiceList extends PhantomEquipmentSelectionList<ItemChoiceEntry> {
        /**
         * Mirrors the rows currently shown, in the same order, for firstAvailableChoice.
         */
        private final List<ItemChoice> currentChoices = new ArrayList<>();

        private ItemChoiceList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ENTRY_HEIGHT);
        }

        @Override
        public int getRowWidth() {
            // Rows are 18 narrower than the list but at least 220 wide; a 560 panel gives 542-wide
            // rows.
            return Math.max(220, getWidth() - 18);
        }

        private void replaceItemEntries(List<ItemChoice> choices) {
            currentChoices.clear();
            currentChoices.addAll(choices);

            List<ItemChoiceEntry> entries = new ArrayList<>(choices.size());
            for (ItemChoice choice : choices) {
                entries.add(new ItemChoiceEntry(choice));
            }
            replaceEntries(entries);
            // A new search always starts at the top of the list.
            setScrollAmount(0.0D);
        }

        private List<ItemChoice> currentChoices() {
            return currentChoices;
        }
    }

    private final class ItemChoiceEntry extends ContainerObjectSelectionList.Entry<ItemChoiceEntry> {
        private static final int SELECT_WIDTH = 78;

        private final ItemChoice choice;
        private final Button selectButton;
        private final List<AbstractWidget> children;

        private ItemChoiceEntry(ItemChoice choice) {
            this.choice = choice;
            // The already-added state is fixed when the entry is built; for such items the button
            // shows the already-added label and is inactive.
            boolean alreadyAdded = isAlreadyAdded(choice);
            this.selectButton = Button.builder(Component.translatable(alreadyAdded
                            ? "screen.phantom_equipment.config.item_picker.already_added"
                            : "screen.phantom_equipment.config.item_picker.select"),
                            button -> selectAndClose(this.choice))
                    .bounds(0, 0, SELECT_WIDTH, CONTROL_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(alreadyAdded
                            ? "screen.phantom_equipment.config.item_picker.already_added.tooltip"
                            : "screen.phantom_equipment.config.item_picker.select.tooltip")))
                    .build();
            this.selectButton.active = !alreadyAdded;
            this.children = List.of(selectButton);
        }

        @Override
        public void renderBack(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            int color;
            if (isAlreadyAdded(choice)) {
                color = 0x20225522;
            } else {
                color = hovered ? 0x303A3A3A : 0x20181818;
            }

            // Leaves the bottom 2 pixels of each row unfilled as a gap; already-added rows keep
            // their own fill regardless of hover.
            graphics.fill(left, top, left + width, top + height - 2, color);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.renderItem(choice.stack(), left + 5, top + 10);

            int textLeft = left + 28;
            // Text starts 28 pixels in, beside the icon, and is trimmed to leave room for the
            // button; a 542-wide row leaves 542 - 28 - 78 - 14 = 422 pixels, and never less than
            // 24.
            int textWidth = Math.max(24, width - (textLeft - left) - SELECT_WIDTH - 14);
            graphics.drawString(font, font.plainSubstrByWidth(choice.name().getString(), textWidth), textLeft, top + 5,
                    0xFFFFFF, false);
            graphics.drawString(font, font.plainSubstrByWidth(choice.id().toString(), textWidth), textLeft, top + 21,
                    0x808080, false);

            // The button is repositioned every frame because rows move as the list scrolls.
            selectButton.setPosition(left + width - SELECT_WIDTH - 3, top + 9);
            selectButton.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Exposing the button here lets the list route clicks and narration to it.
            return children;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return children;
        }
    }
}
