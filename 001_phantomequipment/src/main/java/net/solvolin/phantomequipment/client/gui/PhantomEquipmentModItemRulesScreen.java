/*
 * Shows a searchable list of mod ids, each with a button for its item rule, and edits a draft
 * PhantomEquipmentRules. Candidates come from installed mods, ids typed into the nested
 * ModIdInputScreen, and mod ids already named in the draft's rules. The mode button toggles a mod
 * between no rule and an allow-everything rule. The items button opens
 * PhantomEquipmentSelectorListScreen, whose result writes or clears that mod's rule. Done hands a
 * copy of the draft to the consumer; Cancel, Back and Escape return to the parent without calling
 * it.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.solvolin.phantomequipment.config.PhantomEquipmentRuleSelectors;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

final class PhantomEquipmentModItemRulesScreen extends Screen {
    private static final int PANEL_WIDTH = 520;
    private static final int CONTROL_HEIGHT = 20;
    private static final int ENTRY_HEIGHT = 52;
    private static final int LIST_TOP = 72;

    private final Screen parent;
    /**
     * Working rules that the mode and item callbacks change in place: initialRules.copy(), or a
     * fresh instance when initialRules is null; the consumer sees them only through applyAndClose.
     */
    private final PhantomEquipmentRules draftRules;
    private final boolean editable;
    private final Consumer<PhantomEquipmentRules> consumer;
    /**
     * Mod id to display name, in insertion order; displayName also uses it as its lookup table.
     */
    private final Map<String, String> installedMods = new LinkedHashMap<>();
    /**
     * Ids typed in the add-mod screen, kept so they stay listed even when no installed mod or rule
     * names them.
     */
    private final Set<String> manuallyAdded = new LinkedHashSet<>();

    private EditBox search;
    private ModRuleList ruleList;
    private int panelLeft;
    private int panelWidth;

    PhantomEquipmentModItemRulesScreen(Screen parent, PhantomEquipmentRules initialRules, boolean editable,
                                       Consumer<PhantomEquipmentRules> consumer) {
        super(Component.translatable("screen.phantom_equipment.config.guided.mod_items.title"));
        this.parent = parent;
        this.draftRules = initialRules == null ? new PhantomEquipmentRules() : initialRules.copy();
        this.editable = editable;
        this.consumer = consumer;
        loadInstalledMods();
    }

    @Override
    protected void init() {
        // Caps the panel at 520 and otherwise leaves a 12 px margin on each side; for a width of
        // 400 this gives panelWidth 376 and panelLeft 200 - 188 = 12.
        this.panelWidth = Math.min(PANEL_WIDTH, this.width - 24);
        this.panelLeft = this.width / 2 - this.panelWidth / 2;
        // With panelWidth 376, addWidth is min(96, 94) = 94 and searchWidth is 376 - 94 - 6 = 276.
        int addWidth = Math.min(96, this.panelWidth / 4);
        int gap = 6;
        int searchWidth = this.panelWidth - addWidth - gap;
        // init runs again on resize and each time this screen is shown again, so the typed query
        // is carried over from the old box.
        String previousQuery = this.search == null ? "" : this.search.getValue();
        this.search = new EditBox(this.font, this.panelLeft, 44, searchWidth, CONTROL_HEIGHT,
                Component.translatable("screen.phantom_equipment.config.guided.search"));
        this.search.setHint(Component.translatable("screen.phantom_equipment.config.guided.search"));
        this.search.setValue(previousQuery);
        // The responder is attached after setValue, so restoring the query does not rebuild; the
        // rebuild at the end of init does that once the new list exists.
        this.search.setResponder(value -> rebuildList());
        addRenderableWidget(this.search);

        Button addMod = Button.builder(Component.translatable("screen.phantom_equipment.config.guided.mod_items.add_mod"), button -> openModIdInput())
                .bounds(this.panelLeft + searchWidth + gap, 44, addWidth, CONTROL_HEIGHT)
                .build();
        addMod.active = this.editable;
        addRenderableWidget(addMod);

        int footerY = this.height - 28;
        // The list runs from y 72 to 8 px above the footer, with at least 44 px; for a height of
        // 240, footerY is 212 and the list gets 212 - 72 - 8 = 132.
        int listHeight = Math.max(44, footerY - LIST_TOP - 8);
        this.ruleList = addRenderableWidget(new ModRuleList(this.minecraft, this.panelWidth, listHeight, LIST_TOP));
        this.ruleList.setPosition(this.panelLeft, LIST_TOP);
        if (this.editable) {
            int gapFooter = 8;
            // Cancel takes whatever remains after Done and the gap, so an odd width is still
            // filled; 376 gives 184 for Done and 184 for Cancel.
            int width = (this.panelWidth - gapFooter) / 2;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                    .bounds(this.panelLeft, footerY, width, CONTROL_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(this.panelLeft + width + gapFooter, footerY, this.panelWidth - width - gapFooter, CONTROL_HEIGHT).build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> closeToParent())
                    .bounds(this.panelLeft, footerY, this.panelWidth, CONTROL_HEIGHT).build());
        }

        // Must come after ruleList is created, because rebuildList returns early while it is null.
        rebuildList();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);
        graphics.drawCenteredString(this.font, Component.translatable("screen.phantom_equipment.config.guided.mod_items.subtitle"),
                this.width / 2, 27, 0xA8A8A8);
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    private void loadInstalledMods() {
        // Inserted first so vanilla keeps this translated label; putIfAbsent stops a later
        // mod-list entry with the same id from replacing it.
        this.installedMods.put("minecraft", Component.translatable("screen.phantom_equipment.config.mod_quota_editor.minecraft").getString());
        for (IModInfo modInfo : ModList.get().getMods()) {
            String id = PhantomEquipmentRules.normalizeModId(modInfo.getModId());
            // Blank ids and this mod's own id are left out of the list.
            if (!id.isBlank() && !"phantom_equipment".equals(id)) {
                this.installedMods.putIfAbsent(id, modInfo.getDisplayName());
            }
        }
    }

    private void rebuildList() {
        if (this.ruleList == null) {
            return;
        }
        // The query is trimmed and lowercased; mod ids are matched against it as they are, and
        // display names are lowercased first.
        String query = this.search == null ? "" : this.search.getValue().trim().toLowerCase(Locale.ROOT);
        // The set merges the three sources and drops duplicates, so a mod that is installed and
        // also has a rule appears once.
        Set<String> candidates = new LinkedHashSet<>(this.installedMods.keySet());
        candidates.addAll(this.manuallyAdded);
        for (String raw : this.draftRules.modItemRules()) {
            PhantomEquipmentRuleSelectors.ModItemRule parsed = PhantomEquipmentRuleSelectors.parseModItemRule(raw);
            // Rules that fail to parse add no candidate.
            if (parsed != null) {
                candidates.add(parsed.modId());
            }
        }

        // A blank query keeps every candidate. The sort puts pinnedOrder first, then the
        // lowercased display name, then the id as a tiebreak; for example "create", "*" and
        // "minecraft" come out as minecraft, *, create.
        List<String> filtered = candidates.stream()
                .filter(id -> query.isBlank() || id.contains(query) || displayName(id).toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.<String>comparingInt(PhantomEquipmentModItemRulesScreen::pinnedOrder)
                        .thenComparing(id -> displayName(id).toLowerCase(Locale.ROOT))
                        .thenComparing(id -> id))
                .toList();
        this.ruleList.replaceModEntries(filtered);
    }

    private String displayName(String modId) {
        if ("*".equals(modId)) {
            return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.wildcard").getString();
        }
        // Ids that are not installed show their raw id as the name.
        return this.installedMods.getOrDefault(modId, modId);
    }

    /**
     * Only the first parsed rule for modId counts. A deny-all rule shows as INHERIT, the same as
     * having no rule. Selectors of exactly ["*"] show as ALLOW_ALL, and any other selectors show
     * as SELECTED_ITEMS.
     */
    private RuleView rule(String modId) {
        for (String raw : this.draftRules.modItemRules()) {
            PhantomEquipmentRuleSelectors.ModItemRule parsed = PhantomEquipmentRuleSelectors.parseModItemRule(raw);
            if (parsed != null && parsed.modId().equals(modId)) {
                if (parsed.denyAll()) {
                    return new RuleView(RuleMode.INHERIT, List.of());
                }
                if (parsed.selectors().equals(List.of("*"))) {
                    return new RuleView(RuleMode.ALLOW_ALL, List.of("*"));
                }
                return new RuleView(RuleMode.SELECTED_ITEMS, parsed.selectors());
            }
        }
        return new RuleView(RuleMode.INHERIT, List.of());
    }

    private void cycleMode(String modId) {
        // INHERIT goes to ALLOW_ALL, and both other modes go back to INHERIT, which clears the
        // rule and drops any chosen items. SELECTED_ITEMS is only set through openItemSelection,
        // so the empty default branch is never reached.
        RuleMode next = switch (rule(modId).mode()) {
            case INHERIT -> RuleMode.ALLOW_ALL;
            case ALLOW_ALL, SELECTED_ITEMS -> RuleMode.INHERIT;
        };
        switch (next) {
            case INHERIT -> this.draftRules.clearModItemRule(modId);
            case ALLOW_ALL -> this.draftRules.setModItemRule(modId, "*");
            default -> {
            }
        }
        rebuildList();
    }

    private void openItemSelection(String modId) {
        if (this.minecraft == null) {
            return;
        }
        // Existing selectors are passed only in SELECTED_ITEMS mode, so a mod set to allow all
        // opens with nothing selected.
        List<String> initial = rule(modId).mode() == RuleMode.SELECTED_ITEMS ? rule(modId).selectors() : List.of();
        this.minecraft.setScreen(new PhantomEquipmentSelectorListScreen(
                this,
                Component.translatable("screen.phantom_equipment.config.guided.mod_items.select.title", displayName(modId)),
                Component.translatable("screen.phantom_equipment.config.guided.mod_items.select.subtitle", modId),
                initial,
                this.editable,
                selectors -> {
                    // An empty result clears the rule; otherwise the selectors are joined with
                    // "|", so ["a", "b"] is stored as "a|b". Entries read rule() while rendering,
                    // so they show the change with no extra rebuild.
                    if (selectors.isEmpty()) {
                        this.draftRules.clearModItemRule(modId);
                    } else {
                        this.draftRules.setModItemRule(modId, String.join("|", selectors));
                    }
                },
                modId
        ));
    }

    private void openModIdInput() {
        if (this.minecraft == null) {
            return;
        }
        // Setting the search to the new id fires its responder, and init later restores that text,
        // so the list comes back filtered to the added mod.
        this.minecraft.setScreen(new ModIdInputScreen(this, modId -> {
            this.manuallyAdded.add(modId);
            if (this.search != null) {
                this.search.setValue(modId);
            }
        }));
    }

    private void applyAndClose() {
        // Gives the consumer a copy rather than the draft instance this screen keeps editing.
        this.consumer.accept(this.draftRules.copy());
        closeToParent();
    }

    private void closeToParent() {
        // Shared by Done, Cancel, Back and Escape; nothing happens while minecraft is null.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    // Vanilla first, then the wildcard entry, then everything else.
    private static int pinnedOrder(String modId) {
        return switch (modId) {
            case "minecraft" -> 0;
            case "*" -> 1;
            default -> 2;
        };
    }

    /**
     * Each name, lowercased, becomes the suffix of the mode button's translation key.
     */
    private enum RuleMode {
        INHERIT,
        ALLOW_ALL,
        SELECTED_ITEMS
    }

    private record RuleView(RuleMode mode, List<String> selectors) {
    }

    private final class ModRuleList extends PhantomEquipmentSelectionList<ModRuleEntry> {
        private ModRuleList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ENTRY_HEIGHT);
        }

        @Override
        public int getRowWidth() {
            // Rows are never narrower than 220, even when the list is.
            return Math.max(220, this.getWidth() - 18);
        }

        /**
         * Each rebuild creates fresh entries, so no button state is carried over from the previous
         * list.
         */
        private void replaceModEntries(List<String> modIds) {
            List<ModRuleEntry> entries = new ArrayList<>(modIds.size());
            for (String modId : modIds) {
                entries.add(new ModRuleEntry(modId));
            }
            replaceEntries(entries);
        }
    }

    private final class ModRuleEntry extends ContainerObjectSelectionList.Entry<ModRuleEntry> {
        private final String modId;
        private final Button modeButton;
        private final Button itemsButton;
        private final List<AbstractWidget> children;

        private ModRuleEntry(String modId) {
            this.modId = modId;
            // Both buttons are built at 0,0, and render moves them every frame; the callbacks
            // capture this row's modId.
            this.modeButton = Button.builder(Component.empty(), button -> cycleMode(this.modId))
                    .bounds(0, 0, 170, CONTROL_HEIGHT)
                    .build();
            this.itemsButton = Button.builder(Component.translatable("screen.phantom_equipment.config.guided.mod_items.choose"), button -> openItemSelection(this.modId))
                    .bounds(0, 0, 120, CONTROL_HEIGHT)
                    .build();
            this.children = List.of(this.modeButton, this.itemsButton);
        }

        @Override
        public void renderBack(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            if (hovered) {
                graphics.fill(left, top - 1, left + width, top + height + 1, 0x20202020);
            }
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Recomputed every frame by scanning the draft, so labels follow edits made by either
            // callback.
            RuleView view = rule(this.modId);
            String fullLabel = displayName(this.modId) + "  [" + this.modId + "]";
            // The label is cut to the row width minus 8, with at least 40 px, so long names don't
            // overrun the row.
            graphics.drawString(font, font.plainSubstrByWidth(fullLabel, Math.max(40, width - 8)), left + 3, top + 4, 0xFFFFFF, false);

            this.modeButton.setMessage(Component.translatable(
                    "screen.phantom_equipment.config.guided.mod_items.mode." + view.mode().name().toLowerCase(Locale.ROOT)
            ));
            this.modeButton.active = editable;
            this.modeButton.setPosition(left + 2, top + 26);
            // The mode button takes two thirds of the row, with at least 100 px. For a row width
            // of 358 it gets 350 * 2 / 3 = 233, and the items button gets max(80, 358 - 233 - 8) =
            // 117, placed 239 px from the left edge.
            this.modeButton.setWidth(Math.max(100, (width - 8) * 2 / 3));

            this.itemsButton.setMessage(Component.translatable(
                    "screen.phantom_equipment.config.guided.mod_items.choose.count",
                    view.mode() == RuleMode.SELECTED_ITEMS ? view.selectors().size() : 0
            ));
            // The wildcard row never offers item selection, whatever editable is; other rows stay
            // clickable in read-only mode because the selection screen gets the editable flag
            // itself.
            this.itemsButton.active = !"*".equals(this.modId);
            int itemsWidth = Math.max(80, width - this.modeButton.getWidth() - 8);
            this.itemsButton.setPosition(left + this.modeButton.getWidth() + 6, top + 26);
            this.itemsButton.setWidth(itemsWidth);

            for (AbstractWidget child : this.children) {
                child.render(graphics, mouseX, mouseY, partialTick);
            }
        }

        /**
         * The same two buttons serve as click targets and as narration entries.
         */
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
     * A static nested class with no link to the outer screen's state; it reports back only through
     * its consumer.
     */
    private static final class ModIdInputScreen extends Screen {
        private final Screen parent;
        private final Consumer<String> consumer;
        private EditBox input;
        private Button done;

        private ModIdInputScreen(Screen parent, Consumer<String> consumer) {
            super(Component.translatable("screen.phantom_equipment.config.guided.mod_items.add_mod"));
            this.parent = parent;
            this.consumer = consumer;
        }

        @Override
        protected void init() {
            // The box is up to 320 wide and centred; a screen 300 wide gives width 260 and left
            // 20, and each button gets (260 - 8) / 2 = 126.
            int width = Math.min(320, this.width - 40);
            int left = this.width / 2 - width / 2;
            int y = this.height / 2 - 24;
            this.input = new EditBox(this.font, left, y, width, 22, this.title);
            this.input.setResponder(value -> refresh());
            addRenderableWidget(this.input);
            // The text box gets focus first, so typing can start at once.
            setInitialFocus(this.input);
            this.done = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> apply())
                    .bounds(left, y + 32, (width - 8) / 2, CONTROL_HEIGHT)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(left + (width - 8) / 2 + 8, y + 32, (width - 8) / 2, CONTROL_HEIGHT)
                    .build());
            // Runs once done exists; responder calls made before then are ignored by refresh's
            // null check.
            refresh();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(this.font, this.title, this.width / 2, 28, 0xFFFFFF);
            graphics.drawCenteredString(this.font, Component.translatable("screen.phantom_equipment.config.guided.mod_items.add_mod.help")
                    .withStyle(ChatFormatting.GRAY), this.width / 2, 45, 0xA8A8A8);
        }

        @Override
        public void onClose() {
            closeToParent();
        }

        private void refresh() {
            if (this.done != null) {
                String value = PhantomEquipmentRules.normalizeModId(this.input.getValue());
                // "*" is refused even though isModIdOrWildcard accepts it.
                this.done.active = PhantomEquipmentRuleSelectors.isModIdOrWildcard(value) && !"*".equals(value);
            }
        }

        private void apply() {
            String value = PhantomEquipmentRules.normalizeModId(this.input.getValue());
            // apply checks the value again, so it never forwards input that fails the same test as
            // refresh.
            if (PhantomEquipmentRuleSelectors.isModIdOrWildcard(value) && !"*".equals(value)) {
                // The consumer runs before closing, so the outer search box already holds the new
                // id when the parent's init reads it.
                this.consumer.accept(value);
                closeToParent();
            }
        }

        private void closeToParent() {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }
    }
}
