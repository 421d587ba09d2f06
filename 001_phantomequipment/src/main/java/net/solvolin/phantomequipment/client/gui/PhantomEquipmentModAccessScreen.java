/*
 * Edits which mods are allowed or blocked, working on a draft of the equipment rules and showing
 * one row per mod with a three-state button. The constructor turns the stored allowed and blocked
 * ID lists into two wildcard flags, two explicit ID sets and a map of installed mods. Every
 * change, whether from the policy toggle, the search box, a row button or an ID typed into the
 * nested editor, updates those shared fields and then calls rebuildList, which recreates the
 * visible rows. Done writes the sets back as lists, with "*" entries for the wildcards, and passes
 * a copy to the consumer. Cancel, Back and Escape return to the parent screen without calling the
 * consumer.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

final class PhantomEquipmentModAccessScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 560;
    private static final int CONTROL_HEIGHT = 20;
    private static final int ENTRY_HEIGHT = 42;

    private static final int POLICY_Y = 43;
    /**
     * Evaluates to 43 + 20 + 6 = 69, which puts the search row 6 pixels below the policy button.
     */
    private static final int SEARCH_Y = POLICY_Y + CONTROL_HEIGHT + 6;
    private static final int LIST_TOP = 96;
    private static final int ADD_BUTTON_WIDTH = 96;

    private final Screen parent;
    private final PhantomEquipmentRules draftRules;
    private final boolean editable;
    private final Consumer<PhantomEquipmentRules> consumer;
    /**
     * Maps each normalized installed mod ID to its display name. As a TreeMap it keeps keys
     * ordered, and putIfAbsent in loadInstalledMods keeps the first name seen for an ID.
     */
    private final Map<String, String> installedMods = new TreeMap<>();
    /**
     * IDs typed into the editor are kept here so they stay listed after being set back to
     * follow-default, even when no installed mod has that ID.
     */
    private final Set<String> manuallyAddedModIds = new LinkedHashSet<>();
    /**
     * explicitlyAllowed and explicitlyBlocked are kept disjoint: readStoredRules removes blocked
     * IDs from the allowed set, and setState removes an ID from both sets before adding it to one.
     */
    private final Set<String> explicitlyAllowed = new LinkedHashSet<>();
    private final Set<String> explicitlyBlocked = new LinkedHashSet<>();

    private DefaultPolicy defaultPolicy;
    /**
     * True when the stored blocked list held "*". The screen then shows a warning, and the flag
     * makes Done write "*" back to the blocked list.
     */
    private boolean blockedWildcard;
    private EditBox searchBox;
    private ModAccessList accessList;
    /**
     * Survives re-initialisation, so the query is restored when init rebuilds the widgets, for
     * example after a resize or after returning from the ID editor.
     */
    private String searchText = "";
    private int panelLeft;
    private int panelWidth;
    /**
     * Set by rebuildList; render draws the no-results message when it is 0.
     */
    private int visibleEntryCount;

    PhantomEquipmentModAccessScreen(
            Screen parent,
            PhantomEquipmentRules initialRules,
            boolean editable,
            Consumer<PhantomEquipmentRules> consumer
    ) {
        super(Component.translatable("screen.phantom_equipment.config.mod_access_editor.title"));
        this.parent = Objects.requireNonNull(parent, "parent");
        // All edits go to the result of copy() instead of the passed rules, and nothing leaves
        // this screen until applyAndClose.
        this.draftRules = Objects.requireNonNull(initialRules, "initialRules").copy();
        this.editable = editable;
        this.consumer = Objects.requireNonNull(consumer, "consumer");
        // Both loaders run before init, so defaultPolicy and blockedWildcard already hold their
        // values when the policy button and the warning space are laid out.
        readStoredRules();
        loadInstalledMods();
    }

    @Override
    protected void init() {
        // Clamps the panel to 280..560 pixels. A 400-wide screen gives min(560, max(280, 376)) =
        // 376. A 250-wide screen still gets 280, which is wider than the screen.
        panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(280, width - 24));
        panelLeft = width / 2 - panelWidth / 2;

        CycleButton<DefaultPolicy> policyButton = CycleButton.builder(DefaultPolicy::title)
                .withValues(DefaultPolicy.values())
                .withInitialValue(defaultPolicy)
                .create(
                        panelLeft,
                        POLICY_Y,
                        panelWidth,
                        CONTROL_HEIGHT,
                        Component.translatable("screen.phantom_equipment.config.mod_access_editor.default_policy"),
                        (button, value) -> setDefaultPolicy(value)
                );
        policyButton.active = editable;
        policyButton.setTooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.config.mod_access_editor.default_policy.tooltip")));
        addRenderableWidget(policyButton);

        int gap = 6;
        // Leaves room for the add button plus the gap. For a 376-wide panel this is 376 - 96 - 6 =
        // 274.
        int searchWidth = Math.max(100, panelWidth - ADD_BUTTON_WIDTH - gap);
        searchBox = new EditBox(
                font,
                panelLeft,
                SEARCH_Y,
                searchWidth,
                CONTROL_HEIGHT,
                Component.translatable("screen.phantom_equipment.config.mod_access_editor.search")
        );
        searchBox.setHint(Component.translatable("screen.phantom_equipment.config.mod_access_editor.search"));
        // setValue runs before the responder is attached, so restoring the text does not trigger a
        // rebuild here.
        searchBox.setValue(searchText);
        // Every keystroke stores the text and refilters the list.
        searchBox.setResponder(value -> {
            searchText = value;
            rebuildList();
        });
        addRenderableWidget(searchBox);

        Button addIdButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.phantom_equipment.config.mod_access_editor.add_id"),
                        button -> openModIdEditor()
                )
                .bounds(panelLeft + searchWidth + gap, SEARCH_Y, ADD_BUTTON_WIDTH, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.config.mod_access_editor.add_id.tooltip")))
                .build());
        addIdButton.active = editable;

        int footerY = height - 28;
        // Reserves a line for the block-all warning that render draws at height - 40. With height
        // 240 the footer sits at 212 and the list gets max(40, 212 - 96 - 8 - 14) = 94 pixels.
        int warningHeight = blockedWildcard ? 14 : 0;
        int listHeight = Math.max(40, footerY - LIST_TOP - 8 - warningHeight);
        accessList = addRenderableWidget(new ModAccessList(Objects.requireNonNull(minecraft), panelWidth, listHeight, LIST_TOP));
        accessList.setPosition(panelLeft, LIST_TOP);

        if (editable) {
            int footerGap = 8;
            int footerButtonWidth = (panelWidth - footerGap) / 2;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                    .bounds(panelLeft, footerY, footerButtonWidth, CONTROL_HEIGHT)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(panelLeft + footerButtonWidth + footerGap, footerY, footerButtonWidth, CONTROL_HEIGHT)
                    .build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> closeToParent())
                    .bounds(panelLeft, footerY, panelWidth, CONTROL_HEIGHT)
                    .build());
        }

        // Earlier rebuildList calls, such as the one from setDefaultPolicy during button creation,
        // return early because accessList is still null. This call fills the list once every
        // widget exists.
        rebuildList();
        setInitialFocus(searchBox);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        graphics.drawCenteredString(
                font,
                Component.translatable("screen.phantom_equipment.config.mod_access_editor.subtitle"),
                width / 2,
                26,
                0xA8A8A8
        );

        if (visibleEntryCount == 0) {
            graphics.drawCenteredString(
                    font,
                    Component.translatable("screen.phantom_equipment.config.mod_access_editor.no_results"),
                    width / 2,
                    LIST_TOP + 14,
                    0xA8A8A8
            );
        }
        if (blockedWildcard) {
            graphics.drawCenteredString(
                    font,
                    Component.translatable("screen.phantom_equipment.config.mod_access_editor.global_block_all"),
                    width / 2,
                    height - 40,
                    0xFFAA00
            );
        }
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    /**
     * Splits each stored list into a wildcard flag and explicit IDs, skipping blank entries. For
     * example, allowed ["*", "a"] with blocked ["a"] gives explicitlyAllowed {} and
     * explicitlyBlocked {a}, with policy ALLOW_ALL. If blocked also contained "*", the policy
     * would be ONLY_SELECTED.
     */
    private void readStoredRules() {
        boolean allowedWildcard = false;
        for (String rawModId : draftRules.allowedModIds()) {
            String modId = normalizeModId(rawModId);
            if (modId.equals("*")) {
                allowedWildcard = true;
            } else if (!modId.isBlank()) {
                explicitlyAllowed.add(modId);
            }
        }
        for (String rawModId : draftRules.blockedModIds()) {
            String modId = normalizeModId(rawModId);
            if (modId.equals("*")) {
                blockedWildcard = true;
            } else if (!modId.isBlank()) {
                explicitlyBlocked.add(modId);
            }
        }
        // An ID listed in both stored lists is treated as blocked.
        explicitlyAllowed.removeAll(explicitlyBlocked);
        defaultPolicy = allowedWildcard && !blockedWildcard ? DefaultPolicy.ALLOW_ALL : DefaultPolicy.ONLY_SELECTED;
    }

    private void loadInstalledMods() {
        for (IModInfo modInfo : ModList.get().getMods()) {
            String modId = normalizeModId(modInfo.getModId());
            // Reserved IDs and "*" never get a row, because they fail isEditableModId.
            if (isEditableModId(modId)) {
                installedMods.putIfAbsent(modId, modInfo.getDisplayName());
            }
        }
    }

    private void setDefaultPolicy(DefaultPolicy value) {
        defaultPolicy = value;
        // Switching to ALLOW_ALL clears the block-all wildcard, so the warning disappears and Done
        // writes "*" into the allowed list instead of the blocked one. Switching back to
        // ONLY_SELECTED does not restore the wildcard.
        if (value == DefaultPolicy.ALLOW_ALL) {
            blockedWildcard = false;
        }
        rebuildList();
    }

    private void rebuildList() {
        if (accessList == null) {
            return;
        }

        // Only the query is trimmed and lower-cased; the mod ID it is matched against is used as
        // stored.
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        // The candidates are the union of installed mods, both explicit sets and manually added
        // IDs. A LinkedHashSet collapses duplicates, so each ID gets one row.
        Set<String> candidates = new LinkedHashSet<>(installedMods.keySet());
        candidates.addAll(explicitlyAllowed);
        candidates.addAll(explicitlyBlocked);
        candidates.addAll(manuallyAddedModIds);

        // Rows sort by lower-cased display name, then by ID. Uninstalled mods all share the same
        // placeholder name, so they end up ordered by ID among themselves.
        List<String> filtered = candidates.stream()
                .filter(PhantomEquipmentModAccessScreen::isEditableModId)
                .filter(modId -> matchesSearch(modId, query))
                .sorted(Comparator.comparing((String modId) -> displayName(modId).toLowerCase(Locale.ROOT))
                        .thenComparing(modId -> modId))
                .toList();
        visibleEntryCount = filtered.size();
        accessList.replaceModEntries(filtered);
    }

    private boolean matchesSearch(String modId, String query) {
        if (query.isBlank()) {
            return true;
        }
        return modId.contains(query) || displayName(modId).toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Any ID that is not in installedMods shows the translated uninstalled-mod placeholder as its
     * name.
     */
    private String displayName(String modId) {
        return installedMods.getOrDefault(
                modId,
                Component.translatable("screen.phantom_equipment.config.mod_access_editor.uninstalled_mod").getString()
        );
    }

    /**
     * Since the two sets are disjoint, the order of these checks only matters defensively. An ID
     * in neither set follows the default policy.
     */
    private ModState stateFor(String modId) {
        if (explicitlyBlocked.contains(modId)) {
            return ModState.BLOCK;
        }
        if (explicitlyAllowed.contains(modId)) {
            return ModState.ALLOW;
        }
        return ModState.FOLLOW_DEFAULT;
    }

    private void cycleState(String modId) {
        // Each click advances FOLLOW_DEFAULT → ALLOW → BLOCK → FOLLOW_DEFAULT.
        setState(modId, stateFor(modId).next());
    }

    private void setState(String modId, ModState state) {
        // Removing the ID from both sets first keeps them disjoint whatever the new state is.
        explicitlyAllowed.remove(modId);
        explicitlyBlocked.remove(modId);
        switch (state) {
            case ALLOW -> {
                explicitlyAllowed.add(modId);
                // Allowing any single mod drops the block-all wildcard, so Done no longer writes
                // "*" to the blocked list.
                blockedWildcard = false;
            }
            case BLOCK -> explicitlyBlocked.add(modId);
            case FOLLOW_DEFAULT -> {
            }
        }
        rebuildList();
    }

    private void openModIdEditor() {
        if (minecraft == null || !editable) {
            return;
        }
        // The callback runs before the editor switches back to this screen.
        minecraft.setScreen(new ModIdEditorScreen(this, modId -> {
            manuallyAddedModIds.add(modId);
            // A new ID gets the opposite of the default: under ALLOW_ALL it is blocked, under
            // ONLY_SELECTED it is allowed.
            setState(modId, defaultPolicy == DefaultPolicy.ALLOW_ALL ? ModState.BLOCK : ModState.ALLOW);
            if (searchBox != null) {
                // Setting the search text fires the responder, which stores searchText and
                // rebuilds the list filtered to the new ID.
                searchBox.setValue(modId);
            }
        }));
    }

    private void applyAndClose() {
        List<String> allowed = new ArrayList<>();
        // Example: ALLOW_ALL with allowed {a} and blocked {b} writes allowed ["*", "a"] and
        // blocked ["b"]. ONLY_SELECTED with the block-all flag set writes allowed ["a"] and
        // blocked ["*", "b"].
        if (defaultPolicy == DefaultPolicy.ALLOW_ALL && !blockedWildcard) {
            allowed.add("*");
        }
        allowed.addAll(explicitlyAllowed);

        List<String> blocked = new ArrayList<>();
        if (blockedWildcard) {
            blocked.add("*");
        }
        blocked.addAll(explicitlyBlocked);

        draftRules.setAllowedModIds(allowed);
        draftRules.setBlockedModIds(blocked);
        // The consumer receives a copy, so later edits to draftRules are not written to the object
        // it holds.
        consumer.accept(draftRules.copy());
        closeToParent();
    }

    private void closeToParent() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private static String normalizeModId(String value) {
        return PhantomEquipmentRules.normalizeModId(value);
    }

    /**
     * Rejects blank IDs, the wildcard, and the two reserved IDs "minecraft" and
     * "phantom_equipment". Both the row list and the ID editor use this check.
     */
    private static boolean isEditableModId(String modId) {
        return !modId.isBlank()
                && !modId.equals("*")
                && !modId.equals("minecraft")
                && !modId.equals("phantom_equipment");
    }

    private enum DefaultPolicy {
        ALLOW_ALL("allow_all"),
        ONLY_SELECTED("only_selected");

        /**
         * Suffix appended to the default_policy translation key to build this policy's label.
         */
        private final String key;

        DefaultPolicy(String key) {
            this.key = key;
        }

        private Component title() {
            return Component.translatable("screen.phantom_equipment.config.mod_access_editor.default_policy." + key);
        }
    }

    private enum ModState {
        FOLLOW_DEFAULT("follow_default"),
        ALLOW("allow"),
        BLOCK("block");

        private final String key;

        ModState(String key) {
            this.key = key;
        }

        private ModState next() {
            return switch (this) {
                case FOLLOW_DEFAULT -> ALLOW;
                case ALLOW -> BLOCK;
                case BLOCK -> FOLLOW_DEFAULT;
            };
        }

        /**
         * The follow-default label passes the current policy title as a translation argument, so
         * the row shows which default it follows.
         */
        private Component title(DefaultPolicy policy) {
            if (this == FOLLOW_DEFAULT) {
                return Component.translatable(
                        "screen.phantom_equipment.config.mod_access_editor.state.follow_default",
                        policy.title()
                );
            }
            return Component.translatable("screen.phantom_equipment.config.mod_access_editor.state." + key);
        }

        private Component tooltip() {
            return Component.translatable("screen.phantom_equipment.config.mod_access_editor.state." + key + ".tooltip");
        }
    }

    /**
     * Scrolling list of rows whose entries are recreated by every rebuildList call.
     */
    private final class ModAccessList extends PhantomEquipmentSelectionList<ModAccessEntry> {
        private ModAccessList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ENTRY_HEIGHT);
        }

        @Override
        public int getRowWidth() {
            // Rows are at least 230 pixels wide, even when the list is narrower.
            return Math.max(230, getWidth() - 18);
        }

        private void replaceModEntries(List<String> modIds) {
            List<ModAccessEntry> entries = new ArrayList<>(modIds.size());
            for (String modId : modIds) {
                entries.add(new ModAccessEntry(modId));
            }
            double previousScroll = getScrollAmount();
            replaceEntries(entries);
            // Every rebuild keeps the current scroll position, clamped to the new list length.
            setScrollAmount(previousScroll);
        }
    }

    /**
     * One row per mod ID, holding a single state button. The row reads its current state from the
     * outer screen's sets on every frame.
     */
    private final class ModAccessEntry extends ContainerObjectSelectionList.Entry<ModAccessEntry> {
        private static final int STATE_BUTTON_WIDTH = 132;

        private final String modId;
        private final Button stateButton;
        private final List<AbstractWidget> children;

        private ModAccessEntry(String modId) {
            this.modId = modId;
            // A click cycles the state, and the resulting rebuildList replaces this entry with a
            // new one.
            this.stateButton = Button.builder(Component.empty(), button -> cycleState(this.modId))
                    .bounds(0, 0, STATE_BUTTON_WIDTH, CONTROL_HEIGHT)
                    .build();
            // Listing the button as the child routes mouse input and narration to it.
            this.children = List.of(stateButton);
            refreshButton();
        }

        private void refreshButton() {
            // Called on every render, so labels follow policy changes without rebuilding the rows.
            ModState state = stateFor(modId);
            stateButton.setMessage(state.title(defaultPolicy));
            stateButton.setTooltip(Tooltip.create(state.tooltip()));
            stateButton.active = editable;
        }

        @Override
        public void renderBack(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Allowed rows get a faint green tint and blocked rows a faint red one. Follow-default
            // rows are tinted only while hovered; otherwise color 0 skips the fill.
            int color = switch (stateFor(modId)) {
                case ALLOW -> 0x2022AA44;
                case BLOCK -> 0x30AA2222;
                case FOLLOW_DEFAULT -> hovered ? 0x20202020 : 0;
            };
            if (color != 0) {
                graphics.fill(left, top - 1, left + width, top + height + 1, color);
            }
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            refreshButton();
            // The label width leaves room for the button and its margins. A 358-wide row gives 358
            // - 132 - 16 = 210 pixels for the name and ID.
            int labelWidth = Math.max(40, width - STATE_BUTTON_WIDTH - 16);
            String name = font.plainSubstrByWidth(displayName(modId), labelWidth);
            String id = font.plainSubstrByWidth(modId, labelWidth);
            graphics.drawString(font, name, left + 4, top + 7, 0xFFFFFF, false);
            graphics.drawString(font, id, left + 4, top + 22, 0xA8A8A8, false);
            // The button is repositioned every frame because the row's top moves as the list
            // scrolls.
            stateButton.setPosition(left + width - STATE_BUTTON_WIDTH - 3, top + 10);
            stateButton.render(graphics, mouseX, mouseY, partialTick);
        }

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
     * Prompts for one mod ID, validates it on each keystroke, and passes the normalized value to
     * the consumer only when it is valid.
     */
    private static final class ModIdEditorScreen extends Screen {
        private static final int EDITOR_WIDTH = 320;
        private final Screen parent;
        private final Consumer<String> consumer;
        private EditBox input;
        private Button doneButton;

        private ModIdEditorScreen(Screen parent, Consumer<String> consumer) {
            super(Component.translatable("screen.phantom_equipment.config.mod_access_editor.add_id.title"));
            this.parent = parent;
            this.consumer = consumer;
        }

        @Override
        protected void init() {
            // Narrows to the screen width minus a 40-pixel margin when the screen is smaller than
            // 360.
            int editorWidth = Math.min(EDITOR_WIDTH, width - 40);
            int x = width / 2 - editorWidth / 2;
            // Keeps the input at y 72 or lower, below the help text drawn at y 44.
            int y = Math.max(72, height / 2 - 24);
            input = new EditBox(font, x, y, editorWidth, 22, title);
            input.setMaxLength(64);
            input.setResponder(value -> refreshValidation());
            addRenderableWidget(input);
            setInitialFocus(input);

            int gap = 8;
            int buttonWidth = (editorWidth - gap) / 2;
            doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                    .bounds(x, y + 34, buttonWidth, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(x + buttonWidth + gap, y + 34, buttonWidth, 20)
                    .build());
            // Runs once doneButton exists, so Done starts disabled while the input is empty. Calls
            // made earlier by the responder skip the update because doneButton is still null.
            refreshValidation();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 24, 0xFFFFFF);
            graphics.drawCenteredString(
                    font,
                    Component.translatable("screen.phantom_equipment.config.mod_access_editor.add_id.help"),
                    width / 2,
                    44,
                    0xA8A8A8
            );
            // The error line at input y + 58 sits just below the buttons, which span y + 34 to y +
            // 54.
            if (!isValid()) {
                graphics.drawCenteredString(
                        font,
                        validationError(),
                        width / 2,
                        input.getY() + 58,
                        0xFF5555
                );
            }
        }

        @Override
        public void onClose() {
            closeToParent();
        }

        private void refreshValidation() {
            if (doneButton != null) {
                doneButton.active = isValid();
            }
        }

        private boolean isValid() {
            String modId = normalizeModId(input.getValue());
            // An empty input fails because the pattern requires at least one character.
            return isEditableModId(modId) && modId.matches("[a-z0-9_.-]+");
        }

        private Component validationError() {
            String modId = normalizeModId(input.getValue());
            // Reserved IDs get their own message; every other rejected value, including blank,
            // gets the generic invalid message.
            if (modId.equals("minecraft") || modId.equals("phantom_equipment") || modId.equals("*")) {
                return Component.translatable("screen.phantom_equipment.config.mod_access_editor.add_id.reserved");
            }
            return Component.translatable("screen.phantom_equipment.config.mod_access_editor.add_id.invalid");
        }

        private void applyAndClose() {
            // Repeats the validity check, so nothing reaches the consumer unless the input passes
            // isValid, even though Done is normally disabled while it fails.
            if (!isValid()) {
                return;
            }
            consumer.accept(normalizeModId(input.getValue()));
            closeToParent();
        }

        private void closeToParent() {
            if (minecraft != null) {
                minecraft.setScreen(parent);
            }
        }
    }
}
