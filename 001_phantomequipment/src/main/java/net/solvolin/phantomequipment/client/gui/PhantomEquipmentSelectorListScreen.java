/*
 * Holds an editable draft of item selector strings and shows it as a scrolling list. Each row
 * shows an item icon and name for a registered plain item id, or a marker and a kind label for
 * anything else. In editable mode rows get Remove buttons, and two header buttons open an item
 * picker or a free-text expert editor. Both child screens add to the draft. Done passes the draft
 * to the consumer, while Cancel, Back and Escape return to the parent without it. Returning from a
 * child screen runs init again, which rebuilds the rows from the draft.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class PhantomEquipmentSelectorListScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 540;
    private static final int CONTROL_HEIGHT = 20;
    private static final int ENTRY_HEIGHT = 42;
    private static final int HEADER_BUTTON_Y = 48;
    private static final int LIST_TOP = 76;

    private final Screen parent;
    private final Component subtitle;
    private final boolean editable;
    private final Consumer<List<String>> consumer;
    /**
     * May be null when the shorter constructor is used; it is only passed on to the item picker.
     */
    private final String itemNamespaceFilter;
    /**
     * Insertion-ordered and duplicate-free; holds trimmed, lower-cased selectors, and nothing
     * reaches the consumer until Done.
     */
    private final LinkedHashSet<String> draftSelectors = new LinkedHashSet<>();
    private SelectorList selectorList;
    private int panelLeft;
    private int panelWidth;

    /**
     * Same as the full constructor with no namespace filter.
     */
    PhantomEquipmentSelectorListScreen(Screen parent, Component title, Component subtitle,
                                       List<String> initialSelectors, boolean editable,
                                       Consumer<List<String>> consumer) {
        this(parent, title, subtitle, initialSelectors, editable, consumer, null);
    }

    PhantomEquipmentSelectorListScreen(Screen parent, Component title, Component subtitle,
                                       List<String> initialSelectors, boolean editable,
                                       Consumer<List<String>> consumer, String itemNamespaceFilter) {
        // A null title, parent, subtitle or consumer throws NullPointerException here; a null
        // initialSelectors just leaves the draft empty.
        super(Objects.requireNonNull(title, "title"));
        this.parent = Objects.requireNonNull(parent, "parent");
        this.subtitle = Objects.requireNonNull(subtitle, "subtitle");
        this.editable = editable;
        this.consumer = Objects.requireNonNull(consumer, "consumer");
        this.itemNamespaceFilter = itemNamespaceFilter;
        copySelectors(initialSelectors, draftSelectors);
    }

    @Override
    protected void init() {
        // Panel width is the screen width less 24, kept between 260 and 540: a width of 400 gives
        // 376; a width of 200 gives 260, wider than the screen, so panelLeft becomes -30.
        this.panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(260, this.width - 24));
        this.panelLeft = this.width / 2 - this.panelWidth / 2;

        if (this.editable) {
            int gap = 8;
            // Two equal buttons with an 8px gap: a 376 panel gives 184 each, the second starting
            // at panelLeft + 192.
            int buttonWidth = (this.panelWidth - gap) / 2;
            addRenderableWidget(Button.builder(
                            Component.translatable("screen.phantom_equipment.config.selector_list.add_from_items"),
                            button -> openItemPicker())
                    .bounds(this.panelLeft, 48, buttonWidth, CONTROL_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(
                            "screen.phantom_equipment.config.selector_list.add_from_items.tooltip")))
                    .build());
            addRenderableWidget(Button.builder(
                            Component.translatable("screen.phantom_equipment.config.selector_list.expert"),
                            button -> openExpertEditor())
                    .bounds(this.panelLeft + buttonWidth + gap, 48, buttonWidth, CONTROL_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(
                            "screen.phantom_equipment.config.selector_list.expert.tooltip")))
                    .build());
        }

        // The footer row sits 28px above the bottom edge and is shared by the list height and the
        // empty-list message.
        int footerY = this.height - 28;
        // A height of 240 gives footerY 212 and a list height of 212 - 76 - 8 = 128; the floor of
        // 40 keeps the list usable on very short screens even if it overlaps the footer.
        int listHeight = Math.max(40, footerY - LIST_TOP - 8);
        // init runs on every resize and on return from a child screen, so the list is recreated
        // each time and filled from the draft below.
        this.selectorList = addRenderableWidget(new SelectorList(this.minecraft, this.panelWidth, listHeight, LIST_TOP));
        this.selectorList.setPosition(this.panelLeft, LIST_TOP);

        if (this.editable) {
            int gap = 8;
            int buttonWidth = (this.panelWidth - gap) / 2;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                    .bounds(this.panelLeft, footerY, buttonWidth, CONTROL_HEIGHT)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(this.panelLeft + buttonWidth + gap, footerY, buttonWidth, CONTROL_HEIGHT)
                    .build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> closeToParent())
                    .bounds(this.panelLeft, footerY, this.panelWidth, CONTROL_HEIGHT)
                    .build());
        }
        // Must come after the list is created, since rebuildList does nothing while selectorList
        // is null.
        rebuildList();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the title, subtitle and empty-list message appear on top of
        // them.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 9, 0xFFFFFF);
        graphics.drawCenteredString(this.font, this.subtitle, this.width / 2, 25, 0xA8A8A8);

        if (this.draftSelectors.isEmpty()) {
            int footerY = this.height - 28;
            // Centred between the list top and the footer: with height 240 the text sits at 76 +
            // 136 / 2 - 4 = 140.
            graphics.drawCenteredString(this.font,
                    Component.translatable("screen.phantom_equipment.config.selector_list.empty"),
                    this.width / 2, LIST_TOP + Math.max(0, footerY - LIST_TOP) / 2 - 4, 0xA8A8A8);
        }
    }

    /**
     * Escape discards the draft, the same as Cancel.
     */
    @Override
    public void onClose() {
        closeToParent();
    }

    /**
     * Rows are rebuilt from a copy of the draft in insertion order, so removing one selector
     * recreates every entry.
     */
    private void rebuildList() {
        if (this.selectorList != null) {
            this.selectorList.replaceSelectorEntries(new ArrayList<>(this.draftSelectors));
        }
    }

    private void openItemPicker() {
        if (this.minecraft == null || !this.editable) {
            return;
        }
        // The picker receives the live draft set and this screen as its parent; its callback adds
        // a selector and refreshes the rows at once.
        this.minecraft.setScreen(new PhantomEquipmentItemPickerScreen(this, this.draftSelectors,
                this.itemNamespaceFilter, selector -> {
            this.draftSelectors.add(selector);
            rebuildList();
        }));
    }

    private void openExpertEditor() {
        if (this.minecraft == null || !this.editable) {
            return;
        }
        // The expert screen copies the draft for its duplicate check; its callback only adds to
        // the draft, and the rows catch up when this screen is shown again and init rebuilds them.
        this.minecraft.setScreen(new ExpertSelectorScreen(this, this.draftSelectors,
                selector -> this.draftSelectors.add(selector)));
    }

    private void removeSelector(String selector) {
        this.draftSelectors.remove(selector);
        rebuildList();
    }

    private void applyAndClose() {
        // The consumer receives an immutable snapshot in insertion order, even when nothing was
        // changed.
        this.consumer.accept(List.copyOf(this.draftSelectors));
        closeToParent();
    }

    private void closeToParent() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * The scrolling list of selector rows, each ENTRY_HEIGHT tall.
     */
    private final class SelectorList extends PhantomEquipmentSelectionList<SelectorEntry> {
        private SelectorList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ENTRY_HEIGHT);
        }

        @Override
        public int getRowWidth() {
            // Rows leave 18px of the list width free, but are never narrower than 220: a 376 list
            // gives 358.
            return Math.max(220, this.getWidth() - 18);
        }

        private void replaceSelectorEntries(List<String> selectors) {
            List<SelectorEntry> entries = new ArrayList<>(selectors.size());
            for (String selector : selectors) {
                entries.add(new SelectorEntry(selector));
            }
            replaceEntries(entries);
        }
    }

    /**
     * One row per selector; the exact item is resolved once when the row is built.
     */
    private final class SelectorEntry extends ContainerObjectSelectionList.Entry<SelectorEntry> {
        private static final int REMOVE_WIDTH = 72;
        private final String selector;
        private final ItemStack exactItem;
        private final Button removeButton;
        private final List<AbstractWidget> children;

        private SelectorEntry(String selector) {
            this.selector = selector;
            this.exactItem = exactItem(selector);
            this.removeButton = Button.builder(
                            Component.translatable("screen.phantom_equipment.config.selector_list.remove"),
                            button -> removeSelector(this.selector))
                    .bounds(0, 0, REMOVE_WIDTH, CONTROL_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(
                            "screen.phantom_equipment.config.selector_list.remove.tooltip")))
                    .build();
            // In read-only mode the row has no children, so the Remove button gets no clicks or
            // narration and is not drawn either.
            this.children = editable ? List.of(this.removeButton) : List.of();
        }

        @Override
        public void renderBack(GuiGraphics graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The fill stops 2px short of the row height, leaving a gap between rows; hovered rows
            // use a lighter translucent shade.
            graphics.fill(left, top, left + width, top + height - 2,
                    hovered ? 0x303A3A3A : 0x20181818);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            int textLeft;
            // An icon is drawn for an exact item and a text marker otherwise; both cases start the
            // text 28px in.
            if (!this.exactItem.isEmpty()) {
                graphics.renderItem(this.exactItem, left + 5, top + 10);
                textLeft = left + 28;
            } else {
                Component marker = selectorMarker(this.selector);
                graphics.drawCenteredString(font, marker, left + 13, top + 15, 0xFFAA00);
                textLeft = left + 28;
            }

            int rightPadding = editable ? REMOVE_WIDTH + 12 : 6;
            // Text width is what remains after the icon column and the Remove button space: a 358
            // row in editable mode gives 358 - 28 - 84 = 246, never less than 24.
            int textWidth = Math.max(24, width - (textLeft - left) - rightPadding);
            Component friendlyName = friendlySelectorName(this.selector, this.exactItem);
            // Both lines are cut to textWidth, so long names and selectors cannot run under the
            // Remove button.
            graphics.drawString(font, font.plainSubstrByWidth(friendlyName.getString(), textWidth), textLeft, top + 6,
                    0xFFFFFF, false);
            graphics.drawString(font, font.plainSubstrByWidth(this.selector, textWidth), textLeft, top + 22,
                    0x808080, false);

            if (editable) {
                // The button is placed again every frame because the row's position changes as the
                // list scrolls; clicks then hit where it was last drawn.
                this.removeButton.setPosition(left + width - REMOVE_WIDTH - 3, top + 10);
                this.removeButton.render(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return this.children;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return this.children;
        }
    }

    /**
     * Tags, anything with a wildcard, strings isItemSelector rejects, unparsable ids and ids
     * missing from the item registry all give the EMPTY stack.
     */
    private static ItemStack exactItem(String selector) {
        if (selector == null || selector.startsWith("#") || selector.indexOf('*') >= 0
                || !PhantomEquipmentRuleSelectors.isItemSelector(selector)) {
            return ItemStack.EMPTY;
        }
        ResourceLocation itemId = ResourceLocation.tryParse(selector);
        if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(itemId));
        // A registered item can still give an empty stack, which is mapped to the shared EMPTY
        // constant.
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /**
     * Checked in order: exact item name, a lone "*", a tag, any other wildcard pattern, and
     * finally the unknown label.
     */
    private static Component friendlySelectorName(String selector, ItemStack exactItem) {
        if (!exactItem.isEmpty()) {
            return exactItem.getHoverName();
        }
        if ("*".equals(selector)) {
            return Component.translatable("screen.phantom_equipment.config.selector_list.selector.all");
        }
        if (selector.startsWith("#")) {
            return Component.translatable("screen.phantom_equipment.config.selector_list.selector.tag");
        }
        if (selector.indexOf('*') >= 0) {
            return Component.translatable("screen.phantom_equipment.config.selector_list.selector.pattern");
        }
        return Component.translatable("screen.phantom_equipment.config.selector_list.selector.unknown");
    }

    /**
     * Picks the one-character marker shown in place of an icon; the order matches
     * friendlySelectorName, so "*" gets the wildcard marker.
     */
    private static Component selectorMarker(String selector) {
        if (selector.startsWith("#")) {
            return Component.literal("#");
        }
        if (selector.indexOf('*') >= 0) {
            return Component.literal("*");
        }
        return Component.literal("?");
    }

    /**
     * Free-text entry for a single selector; the input is re-checked on every edit, and Add, or
     * the key shortcut, only works when the status is VALID.
     */
    private static final class ExpertSelectorScreen extends Screen {
        private static final int EDITOR_WIDTH = 360;
        private final Screen parent;
        private final Consumer<String> consumer;
        /**
         * Snapshot of the parent's draft taken at construction, normalized the same way, used only
         * for duplicate detection.
         */
        private final Set<String> existingSelectors = new LinkedHashSet<>();
        private EditBox input;
        private Button addButton;

        private ExpertSelectorScreen(Screen parent, Collection<String> existingSelectors,
                                     Consumer<String> consumer) {
            super(Component.translatable("screen.phantom_equipment.config.selector_list.expert.title"));
            this.parent = parent;
            this.consumer = consumer;
            copySelectors(existingSelectors, this.existingSelectors);
        }

        @Override
        protected void init() {
            // Same sizing rule as the help text width: a 400-wide screen gives min(360, 360) =
            // 360.
            int editorWidth = Math.min(EDITOR_WIDTH, Math.max(220, this.width - 40));
            int x = this.width / 2 - editorWidth / 2;
            // Never higher than y 92, which leaves room for the help lines that start at y 43.
            int inputY = Math.max(92, this.height / 2 - 18);
            this.input = new EditBox(this.font, x, inputY, editorWidth, 22, this.title);
            this.input.setMaxLength(192);
            this.input.setHint(Component.translatable(
                    "screen.phantom_equipment.config.selector_list.expert.hint"));
            // Runs on every change to the text, enabling or disabling Add.
            this.input.setResponder(value -> refreshValidation());
            addRenderableWidget(this.input);
            setInitialFocus(this.input);

            int gap = 8;
            int buttonWidth = (editorWidth - gap) / 2;
            this.addButton = addRenderableWidget(Button.builder(
                            Component.translatable("screen.phantom_equipment.config.selector_list.expert.add"),
                            button -> addAndClose())
                    .bounds(x, inputY + 34, buttonWidth, CONTROL_HEIGHT)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(x + buttonWidth + gap, inputY + 34, buttonWidth, CONTROL_HEIGHT)
                    .build());
            // Sets the first state of Add; responder calls made before addButton exists are
            // ignored by the null check in refreshValidation.
            refreshValidation();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(this.font, this.title, this.width / 2, 24, 0xFFFFFF);
            int helpWidth = Math.min(EDITOR_WIDTH, Math.max(220, this.width - 40));
            int helpY = 43;
            for (FormattedCharSequence line : this.font.split(Component.translatable(
                    "screen.phantom_equipment.config.selector_list.expert.help"), helpWidth)) {
                graphics.drawCenteredString(this.font, line, this.width / 2, helpY, 0xA8A8A8);
                // Each wrapped help line takes 10px, and the examples line follows 2px below the
                // last one.
                helpY += 10;
            }
            graphics.drawCenteredString(this.font,
                    Component.translatable("screen.phantom_equipment.config.selector_list.expert.examples"),
                    this.width / 2, helpY + 2, 0x808080);
            Component status = validationMessage();
            if (status != null) {
                // Drawn 60px below the input, under the buttons, which span 34 to 54px below it.
                graphics.drawCenteredString(this.font, status, this.width / 2, this.input.getY() + 60, 0xFF5555);
            }
        }

        @Override
        public void onClose() {
            closeToParent();
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Only while the input has focus, the key matches one of the two codes and the status
            // is VALID is the text submitted and the key consumed; otherwise default key handling
            // applies.
            if (this.input != null && this.input.isFocused()
                    && (keyCode == 257 || keyCode == 335)
                    && inputStatus() == InputStatus.VALID) {
                addAndClose();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        private void refreshValidation() {
            if (this.addButton != null) {
                this.addButton.active = inputStatus() == InputStatus.VALID;
            }
        }

        /**
         * Statuses are decided on the normalized text in this order: empty, invalid syntax, a
         * registered plain item id, duplicate, then valid. An unregistered plain id not yet in the
         * list is therefore VALID.
         */
        private InputStatus inputStatus() {
            if (this.input == null) {
                return InputStatus.EMPTY;
            }
            String selector = PhantomEquipmentRuleSelectors.normalizeItemSelector(this.input.getValue());
            if (selector.isEmpty()) {
                return InputStatus.EMPTY;
            }
            if (!PhantomEquipmentRuleSelectors.isItemSelector(selector)) {
                return InputStatus.INVALID;
            }
            // Plain ids of registered items are refused here with a hint to use the item picker,
            // so only tags, patterns and unregistered ids are added through this screen.
            if (!selector.startsWith("#") && selector.indexOf('*') < 0) {
                ResourceLocation itemId = ResourceLocation.tryParse(selector);
                if (itemId != null && BuiltInRegistries.ITEM.containsKey(itemId)) {
                    return InputStatus.USE_ITEM_PICKER;
                }
            }
            return this.existingSelectors.contains(selector) ? InputStatus.DUPLICATE : InputStatus.VALID;
        }

        private Component validationMessage() {
            // EMPTY and VALID give null, so render draws no status line for them.
            return switch (inputStatus()) {
                case EMPTY, VALID -> null;
                case INVALID -> Component.translatable(
                        "screen.phantom_equipment.config.selector_list.expert.invalid");
                case DUPLICATE -> Component.translatable(
                        "screen.phantom_equipment.config.selector_list.expert.duplicate");
                case USE_ITEM_PICKER -> Component.translatable(
                        "screen.phantom_equipment.config.selector_list.expert.use_item_picker");
            };
        }

        private void addAndClose() {
            // Checked again so a click on a stale button cannot add invalid text.
            if (inputStatus() != InputStatus.VALID) {
                return;
            }
            // The normalized value is passed on, not the raw text in the box.
            this.consumer.accept(PhantomEquipmentRuleSelectors.normalizeItemSelector(this.input.getValue()));
            closeToParent();
        }

        private void closeToParent() {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }

        private enum InputStatus {
            EMPTY,
            VALID,
            INVALID,
            DUPLICATE,
            USE_ITEM_PICKER
        }
    }

    /**
     * A null source is ignored and null entries skipped. Others are trimmed and lower-cased with
     * Locale.ROOT so the result does not depend on the user's locale. Entries left empty are
     * dropped, and repeats collapse in the target set.
     */
    private static void copySelectors(Collection<String> source, Set<String> target) {
        if (source == null) {
            return;
        }
        for (String rawSelector : source) {
            if (rawSelector == null) {
                continue;
            }
            String selector = rawSelector.trim().toLowerCase(Locale.ROOT);
            if (!selector.isEmpty()) {
                target.add(selector);
            }
        }
    }
}
