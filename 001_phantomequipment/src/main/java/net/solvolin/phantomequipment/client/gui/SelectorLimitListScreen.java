/*
 * Edits a list of per-item limit exceptions, each kept as a selector mapped to a positive limit,
 * and hands the result back as "selector=limit" strings. The constructor parses the incoming
 * strings into the shared limits map. The add-item picker, the expert selector screen and each
 * row's value button all go through openLimitEditor, which writes into that map, and each row's
 * remove button deletes from it. The LimitList rows are rebuilt from the map's keys, in insertion
 * order, whenever init runs or an existing entry is edited or removed. Only Done calls the
 * consumer; Cancel, Back and Escape return to the parent without it.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import net.solvolin.phantomequipment.config.PhantomEquipmentRuleSelectors;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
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
import net.minecraft.world.item.Items;

final class SelectorLimitListScreen extends Screen {
    private static final int PANEL_WIDTH = 520;
    private static final int CONTROL_HEIGHT = 20;
    private static final int ENTRY_HEIGHT = 42;
    private static final int LIST_TOP = 68;

    private final Screen parent;
    /**
     * Insertion-ordered, so rows and the serialized output keep first-added order; putting an
     * existing selector again updates its limit without moving it.
     */
    private final LinkedHashMap<String, Integer> limits = new LinkedHashMap<>();
    /**
     * When false, the add, expert, value and remove buttons are disabled, and a single Back button
     * replaces Done and Cancel.
     */
    private final boolean editable;
    private final Consumer<List<String>> consumer;

    private LimitList list;
    private int panelLeft;
    private int panelWidth;

    SelectorLimitListScreen(
            Screen parent,
            List<String> initialValues,
            boolean editable,
            Consumer<List<String>> consumer
    ) {
        super(Component.translatable("screen.phantom_equipment.config.guided.limits.exceptions.title"));
        this.parent = parent;
        this.editable = editable;
        this.consumer = consumer;
        // Entries the parser rejects (null) and limits of zero or less are dropped; a repeated
        // selector keeps its first position but takes the later limit.
        for (String raw : initialValues) {
            PhantomEquipmentRuleSelectors.ItemLimitEntry parsed = PhantomEquipmentRuleSelectors.parseItemLimitEntry(raw);
            if (parsed != null && parsed.limit() > 0) {
                limits.put(parsed.selector(), parsed.limit());
            }
        }
    }

    @Override
    protected void init() {
        // The panel is at most 520 wide and leaves 12 pixels on each side of narrow screens; a
        // 400-wide screen gives a 376-wide panel starting at x 12, and each top button gets (376 -
        // 6) / 2 = 185.
        panelWidth = Math.min(PANEL_WIDTH, this.width - 24);
        panelLeft = this.width / 2 - panelWidth / 2;
        int gap = 6;
        int buttonWidth = (panelWidth - gap) / 2;
        Button addItem = Button.builder(
                Component.translatable("screen.phantom_equipment.config.guided.limits.add_item"),
                button -> openItemPicker()
        ).bounds(panelLeft, 40, buttonWidth, CONTROL_HEIGHT).build();
        addItem.active = editable;
        addRenderableWidget(addItem);

        // The second button takes whatever width remains, so an odd panel width is absorbed here:
        // a panel of 377 gives buttons of 185 and 186.
        Button expert = Button.builder(
                Component.translatable("screen.phantom_equipment.config.guided.selector.expert"),
                button -> openExpertSelector()
        ).bounds(panelLeft + buttonWidth + gap, 40, panelWidth - buttonWidth - gap, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.config.guided.selector.expert.tooltip")))
                .build();
        expert.active = editable;
        addRenderableWidget(expert);

        int footerY = height - 28;
        // The list fills the space from its fixed top of 68 to 8 pixels above the footer, but is
        // never shorter than 44; a 240-high screen gives footerY 212 and a list height of 136.
        int listHeight = Math.max(44, footerY - LIST_TOP - 8);
        list = addRenderableWidget(new LimitList(minecraft, panelWidth, listHeight, LIST_TOP));
        list.setPosition(panelLeft, LIST_TOP);

        if (editable) {
            int width = (panelWidth - gap) / 2;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                    .bounds(panelLeft, footerY, width, CONTROL_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(panelLeft + width + gap, footerY, panelWidth - width - gap, CONTROL_HEIGHT).build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> closeToParent())
                    .bounds(panelLeft, footerY, panelWidth, CONTROL_HEIGHT).build());
        }

        // Runs after the list widget exists, so every init, including one after this screen is set
        // again, repopulates the rows from the current map.
        rebuildList();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        graphics.drawCenteredString(
                font,
                Component.translatable("screen.phantom_equipment.config.guided.limits.exceptions.subtitle"),
                width / 2,
                26,
                0xA8A8A8
        );
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    private void rebuildList() {
        // Guards calls made before init has created the list.
        if (list != null) {
            list.replaceLimitEntries(new ArrayList<>(limits.keySet()));
        }
    }

    private void openItemPicker() {
        if (minecraft != null) {
            // The selectors already in the map are passed to the picker; the chosen selector goes
            // straight to the limit editor with a starting value of 1 and adding set to true.
            minecraft.setScreen(new PhantomEquipmentItemPickerScreen(this, limits.keySet(), selector -> openLimitEditor(selector, 1, true)));
        }
    }

    private void openExpertSelector() {
        if (minecraft != null) {
            minecraft.setScreen(new SelectorInputScreen(this, selector -> openLimitEditor(selector, 1, true)));
        }
    }

    /**
     * Opens a number prompt limited to 1..4096 whose result is stored under the selector,
     * replacing any earlier limit. Edits of existing rows (adding false) rebuild the list at once;
     * a newly added selector is not rebuilt here and appears when init next runs for this screen.
     */
    private void openLimitEditor(String selector, int initial, boolean adding) {
        if (minecraft == null) {
            return;
        }
        minecraft.setScreen(new PositiveNumberInputScreen(
                this,
                Component.translatable("screen.phantom_equipment.config.guided.limits.number_for", friendlySelector(selector)),
                Math.max(1, initial),
                1,
                4096,
                value -> {
                    limits.put(selector, value);
                    if (!adding) {
                        rebuildList();
                    }
                }
        ));
    }

    private void applyAndClose() {
        // Each entry becomes selector=limit in map order, so "#minecraft:arrows" mapped to 16
        // becomes "#minecraft:arrows=16"; the consumer receives the list before the screen
        // switches back to the parent.
        List<String> serialized = limits.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .toList();
        consumer.accept(serialized);
        closeToParent();
    }

    private void closeToParent() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Scrollable list of LimitEntry rows, each 42 pixels high.
     */
    private final class LimitList extends PhantomEquipmentSelectionList<LimitEntry> {
        private LimitList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ENTRY_HEIGHT);
        }

        @Override
        public int getRowWidth() {
            // Rows are 18 pixels narrower than the list but never narrower than 220, even when the
            // list itself is narrower than that.
            return Math.max(220, getWidth() - 18);
        }

        /**
         * Creates a fresh entry, with fresh buttons, for each selector and swaps them all in at
         * once.
         */
        private void replaceLimitEntries(Collection<String> selectors) {
            List<LimitEntry> entries = new ArrayList<>(selectors.size());
            for (String selector : selectors) {
                entries.add(new LimitEntry(selector));
            }
            replaceEntries(entries);
        }
    }

    /**
     * One row: an optional item icon, the selector label cut to fit, a value button that reopens
     * the limit editor, and a remove button; both buttons act on the outer limits map.
     */
    private final class LimitEntry extends ContainerObjectSelectionList.Entry<LimitEntry> {
        private final String selector;
        private final Button valueButton;
        private final Button removeButton;
        private final List<AbstractWidget> children;

        private LimitEntry(String selector) {
            this.selector = selector;
            // Passes the stored limit, raised to at least 1, with adding false so the list is
            // rebuilt after the edit.
            valueButton = Button.builder(Component.empty(), button -> openLimitEditor(this.selector, Math.max(1, limits.getOrDefault(this.selector, 1)), false))
                    .bounds(0, 0, 120, CONTROL_HEIGHT).build();
            removeButton = Button.builder(
                    Component.translatable("screen.phantom_equipment.config.guided.remove"),
                    button -> {
                        // Removal changes the map immediately, and the rebuild drops this row from
                        // the list.
                        limits.remove(this.selector);
                        rebuildList();
                    }
            ).bounds(0, 0, 70, CONTROL_HEIGHT).build();
            children = List.of(valueButton, removeButton);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Resolved on every frame; only plain registered item ids produce an icon, which
            // shifts the label 20 pixels to the right.
            ItemStack stack = exactStack(selector);
            int textLeft = left + 3;
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, left + 2, top + 2);
                textLeft += 20;
            }
            // The right-hand 196 pixels hold the controls: the 120-wide value button runs from
            // width - 196 to width - 76, and the 70-wide remove button starts at width - 72. The
            // label gets the rest minus 6 pixels, but at least 24.
            int valueLeft = left + width - 196;
            int textWidth = Math.max(24, valueLeft - textLeft - 6);
            graphics.drawString(
                    font,
                    font.plainSubstrByWidth(friendlySelector(selector).getString(), textWidth),
                    textLeft,
                    top + 6,
                    0xFFFFFF,
                    false
            );
            // Button text, position and active state are refreshed on every frame from the map and
            // the editable flag, because the row's coordinates are only known here.
            int value = Math.max(1, limits.getOrDefault(selector, 1));
            valueButton.setMessage(Component.translatable("screen.phantom_equipment.config.guided.limits.limit_value", value));
            valueButton.active = editable;
            valueButton.setPosition(valueLeft, top + 10);
            valueButton.setWidth(120);
            removeButton.active = editable;
            removeButton.setPosition(left + width - 72, top + 10);
            for (AbstractWidget child : children) {
                child.render(graphics, mouseX, mouseY, partialTick);
            }
        }

        /**
         * The same two buttons serve as both input children and narration children.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return children;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return children;
        }
    }

    /**
     * Free-text prompt for a selector. Done stays disabled until the raw text passes
     * PhantomEquipmentRules.isItemSelector, and the accepted value is normalized before it is
     * passed on.
     */
    private static final class SelectorInputScreen extends Screen {
        private final Screen parent;
        private final Consumer<String> consumer;
        private EditBox input;
        private Button done;

        private SelectorInputScreen(Screen parent, Consumer<String> consumer) {
            super(Component.translatable("screen.phantom_equipment.config.guided.selector.expert"));
            this.parent = parent;
            this.consumer = consumer;
        }

        @Override
        protected void init() {
            int width = Math.min(380, this.width - 40);
            int left = this.width / 2 - width / 2;
            int y = height / 2 - 20;
            input = new EditBox(font, left, y, width, 22, title);
            // The responder is set before done exists, so refresh guards against a null done; the
            // refresh call at the end of init sets Done's initial state.
            input.setResponder(value -> refresh());
            addRenderableWidget(input);
            setInitialFocus(input);
            done = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> apply())
                    .bounds(left, y + 32, (width - 8) / 2, CONTROL_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(left + (width - 8) / 2 + 8, y + 32, (width - 8) / 2, CONTROL_HEIGHT).build());
            refresh();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 28, 0xFFFFFF);
            graphics.drawCenteredString(
                    font,
                    Component.translatable("screen.phantom_equipment.config.guided.selector.expert.help"),
                    width / 2,
                    45,
                    0xA8A8A8
            );
        }

        @Override
        public void onClose() {
            closeToParent();
        }

        private void refresh() {
            if (done != null) {
                done.active = PhantomEquipmentRules.isItemSelector(input.getValue());
            }
        }

        private void apply() {
            // Validity is checked again on the normalized form, so text that passed the raw check
            // but fails after normalizing does nothing.
            String selector = PhantomEquipmentRuleSelectors.normalizeItemSelector(input.getValue());
            if (!PhantomEquipmentRules.isItemSelector(selector)) {
                return;
            }
            // Returns to the parent first and only then calls the consumer, so a screen the
            // consumer opens, such as the limit editor, is not replaced by this close.
            closeToParent();
            consumer.accept(selector);
        }

        private void closeToParent() {
            if (minecraft != null) {
                minecraft.setScreen(parent);
            }
        }
    }

    /**
     * Labels a selector as its item name plus id, as a tag label for selectors starting with #, or
     * as the raw text otherwise.
     */
    private static Component friendlySelector(String selector) {
        ItemStack stack = exactStack(selector);
        if (!stack.isEmpty()) {
            return Component.translatable("screen.phantom_equipment.config.guided.selector.item_label", stack.getHoverName(), selector);
        }
        if (selector.startsWith("#")) {
            return Component.translatable("screen.phantom_equipment.config.guided.selector.tag_label", selector);
        }
        return Component.literal(selector);
    }

    /**
     * Only plain item ids give a stack. Null, tags, anything with a wildcard, unparseable ids, ids
     * missing from the item registry and air all give the empty stack.
     */
    private static ItemStack exactStack(String selector) {
        if (selector == null || selector.startsWith("#") || selector.contains("*")) {
            return ItemStack.EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(selector);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }
}
