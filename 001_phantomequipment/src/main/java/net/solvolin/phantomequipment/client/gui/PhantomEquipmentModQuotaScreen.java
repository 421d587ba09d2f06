/*
 * Lets the player view and edit per-mod equipment limits for one equipment kind. All edits go to a
 * private copy of the rules, and the caller's callback receives them only when Done is pressed.
 * Search, filter and rule changes all go through rebuildList, which works out the visible mod ids
 * and replaces the list entries. Three child screens (quota value, default limit, mod id) take
 * this screen as parent, write through lambdas into the draft or the manual id set, then reopen
 * it. Reopening re-runs init, which rebuilds every widget from the retained fields. Entries
 * re-read the draft on every frame, so their labels and enabled states follow edits without
 * explicit notification.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.ChatFormatting;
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
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

final class PhantomEquipmentModQuotaScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 520;
    private static final int CONTROL_HEIGHT = 20;
    /**
     * Room for a label line plus a 20px button row that starts 25px below the entry top; 25 + 20 =
     * 45 fits inside 52.
     */
    private static final int ENTRY_HEIGHT = 52;
    /**
     * Control rows are stacked under the title (y 12) and subtitle (y 26): search row at 43,
     * default-limit row at 68 (43 + 20 + 5), list from 95 (68 + 20 + 7).
     */
    private static final int TOP_CONTROLS_Y = 43;
    private static final int DEFAULT_LIMIT_Y = 68;
    private static final int LIST_TOP = 95;
    private final Screen parent;
    private final Consumer<PhantomEquipmentRules> consumer;
    /**
     * Working copy that all child editors mutate. Cancel or Escape drop it, and only applyAndClose
     * hands a copy of it to the consumer.
     */
    private final PhantomEquipmentRules draftRules;
    private final PhantomEquipmentKind kind;
    private final boolean editable;
    /**
     * Mod id to display name, sorted by id. It also holds the pseudo entries "minecraft" and "*"
     * with translated names, so "*" appears when the all-installed filter is on.
     */
    private final Map<String, String> installedMods = new TreeMap<>();
    /**
     * Ids typed into the add dialog. They stay visible under the configured-only filter even
     * before they have a limit, until cleared through the reset button.
     */
    private final Set<String> manuallyAddedModIds = new LinkedHashSet<>();
    private EditBox searchBox;
    private Button filterButton;
    private Button defaultLimitButton;
    private ModQuotaList quotaList;
    /**
     * Starts in configured-only mode, so the initial list shows "minecraft", any explicit "*"
     * limit, and ids that already have configuration.
     */
    private boolean configuredOnly = true;
    /**
     * Kept outside the search box so the query survives re-init when a child screen returns here.
     */
    private String searchText = "";
    private int panelLeft;
    private int panelWidth;

    PhantomEquipmentModQuotaScreen(
        Screen parent,
        PhantomEquipmentRules initialRules,
        PhantomEquipmentKind kind,
        boolean editable,
        Consumer<PhantomEquipmentRules> consumer
    ) {
        // kindName dereferences kind, so the null check must run inside the super argument, before
        // anything else uses it.
        super(Component.translatable("screen.phantom_equipment.config.mod_quota_editor.title", kindName(Objects.requireNonNull(kind, "kind"))));
        this.parent = parent;
        this.consumer = consumer;
        // Copied so edits never touch the caller's rules object until they are applied.
        this.draftRules = initialRules.copy();
        this.kind = kind;
        this.editable = editable;
        loadInstalledMods();
    }

    @Override
    protected void init() {
        // Panel width is clamped to 260..520 with a 12px margin each side. Width 400 gives 376,
        // width 1000 gives 520, and width 200 gives 260, which is wider than the screen.
        this.panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(260, this.width - 24));
        this.panelLeft = this.width / 2 - this.panelWidth / 2;
        // The add button gets a fifth of the panel, between 64 (3 * 20 + 4) and 92. A 376 panel
        // gives 75; a 520 panel gives 104, capped to 92.
        int addButtonWidth = Math.min(92, Math.max(CONTROL_HEIGHT * 3 + 4, this.panelWidth / 5));
        int filterButtonWidth = Math.min(128, Math.max(88, this.panelWidth / 4));
        int gap = 6;
        // The search box takes what is left after both buttons and two 6px gaps, never below 80.
        // For a 520 panel: 520 - 92 - 128 - 12 = 288.
        int searchWidth = Math.max(80, this.panelWidth - addButtonWidth - filterButtonWidth - gap * 2);

        // 搜索框高度固定为 20px，垂直对齐按钮
        this.searchBox = new EditBox(this.font, this.panelLeft, TOP_CONTROLS_Y, searchWidth, CONTROL_HEIGHT,
            Component.translatable("screen.phantom_equipment.config.mod_quota_editor.search"));
        this.searchBox.setHint(Component.translatable("screen.phantom_equipment.config.mod_quota_editor.search"));
        // Restores the query kept from before a child screen opened.
        this.searchBox.setValue(this.searchText);
        // Every keystroke rebuilds the list.
        this.searchBox.setResponder(value -> {
            // Stored first so that a re-init started by a child screen closing sees the latest
            // text.
            this.searchText = value;
            rebuildList();
        });
        addRenderableWidget(this.searchBox);

        // Flips between configured-only and all-installed, relabels the button in place and
        // rebuilds.
        this.filterButton = addRenderableWidget(Button.builder(this.filterMessage(), button -> {
            this.configuredOnly = !this.configuredOnly;
            button.setMessage(this.filterMessage());
            rebuildList();
        }).bounds(this.panelLeft + searchWidth + gap, TOP_CONTROLS_Y, filterButtonWidth, CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.config.mod_quota_editor.filter.tooltip")))
            .build());

        Button addIdButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.phantom_equipment.config.mod_quota_editor.add_id"),
                button -> openModIdEditor())
            .bounds(this.panelLeft + searchWidth + filterButtonWidth + gap * 2, TOP_CONTROLS_Y, addButtonWidth, CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.config.mod_quota_editor.add_id.tooltip")))
            .build());
        // Read-only mode keeps the button visible but inactive.
        addIdButton.active = this.editable;

        // 默认上限按钮高度固定为 20px，垂直对齐
        int defaultLimitWidth = Math.min(300, this.panelWidth);
        this.defaultLimitButton = addRenderableWidget(Button.builder(this.defaultModLimitMessage(), button -> openDefaultModLimitEditor())
            .bounds(this.width / 2 - defaultLimitWidth / 2, DEFAULT_LIMIT_Y, defaultLimitWidth, CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable(this.defaultModLimitKey() + ".tooltip")))
            .build());
        // Applies the enabled state, which depends on both editable and whether a default limit
        // applies to this kind.
        refreshDefaultModLimitButton();

        int footerY = this.height - 28;
        // The list fills the space between its top and the footer, leaving 8px, with at least
        // 40px. Height 240 gives footer 212 and list height 212 - 95 - 8 = 109.
        int listHeight = Math.max(40, footerY - LIST_TOP - 8);
        this.quotaList = addRenderableWidget(new ModQuotaList(this.minecraft, this.panelWidth, listHeight, LIST_TOP));
        // The constructor only takes y, so x is set here to line the list up with the panel.
        this.quotaList.setPosition(this.panelLeft, LIST_TOP);

        // Footer 按钮高度固定为 20px，垂直对齐
        if (this.editable) {
            int footerGap = 8;
            int footerButtonWidth = (this.panelWidth - footerGap) / 2;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                .bounds(this.panelLeft, footerY, footerButtonWidth, CONTROL_HEIGHT)
                .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                .bounds(this.panelLeft + footerButtonWidth + footerGap, footerY, footerButtonWidth, CONTROL_HEIGHT)
                .build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> closeToParent())
                .bounds(this.panelLeft, footerY, this.panelWidth, CONTROL_HEIGHT)
                .build());
        }
        // Runs last because rebuildList does nothing until quotaList has been assigned.
        rebuildList();
    }

    /**
     * 渲染模组配额编辑屏幕。
     *
     * @param graphics 图形上下文
     * @param mouseX 鼠标 X 坐标
     * @param mouseY 鼠标 Y 坐标
     * @param partialTick 部分 tick 时间
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The title and the kind subtitle are drawn after super.render so the text sits on top of
        // the background and widgets.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);
        graphics.drawCenteredString(this.font,
            Component.translatable("screen.phantom_equipment.config.mod_quota_editor.subtitle", kindName(this.kind)),
            this.width / 2, 26, 0xA8A8A8);
    }

    @Override
    public void onClose() {
        // Escape leaves without applying, the same as Cancel.
        closeToParent();
    }

    private void loadInstalledMods() {
        // The pseudo entries are added first. The loop skips "minecraft" and this mod's own id, so
        // vanilla keeps its translated label and the mod never lists itself.
        this.installedMods.put("minecraft", Component.translatable("screen.phantom_equipment.config.mod_quota_editor.minecraft").getString());
        this.installedMods.put("*", Component.translatable("screen.phantom_equipment.config.mod_quota_editor.wildcard").getString());
        for (IModInfo modInfo : ModList.get().getMods()) {
            String modId = normalizeModId(modInfo.getModId());
            if (modId.isBlank() || modId.equals("minecraft") || modId.equals("phantom_equipment")) {
                continue;
            }
            // putIfAbsent keeps the first name when two installed ids normalize to the same key.
            this.installedMods.putIfAbsent(modId, modInfo.getDisplayName());
        }
    }

    /**
     * Works out which ids to show and in what order, then replaces every entry. On the first init
     * the search box's setValue fires the responder before the list exists, which is why the null
     * guard returns early.
     */
    private void rebuildList() {
        if (this.quotaList == null) {
            return;
        }

        String query = this.searchBox == null ? "" : this.searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        // Configured ids combine ids the draft already holds settings for with ids the user added
        // by hand.
        Set<String> configured = new LinkedHashSet<>(this.draftRules.configuredModIds(this.kind));
        configured.addAll(this.manuallyAddedModIds);

        Set<String> candidates = new LinkedHashSet<>();
        // "minecraft" is always listed. "*" is listed only when it has its own explicit limit,
        // unless the all-installed view adds it from installedMods.
        candidates.add("minecraft");
        if (hasExplicitLimit("*")) {
            candidates.add("*");
        }
        if (!this.configuredOnly) {
            candidates.addAll(this.installedMods.keySet());
        }
        candidates.addAll(configured);

        // "minecraft" and "*" bypass the search. The rest sort by pin order, then lower-cased
        // display name, then raw id. Ids "b" named Alpha and "a" named Beta come out as minecraft,
        // *, b, a.
        List<String> filtered = candidates.stream()
            .filter(modId -> modId.equals("minecraft") || modId.equals("*") || matchesSearch(modId, query))
            .sorted(Comparator.comparingInt(PhantomEquipmentModQuotaScreen::pinnedOrder)
                .thenComparing(modId -> displayName(modId).toLowerCase(Locale.ROOT))
                .thenComparing(modId -> modId))
            .toList();

        this.quotaList.replaceModEntries(filtered);
    }

    /**
     * A blank query matches everything. Otherwise the query is matched as a substring of the id or
     * of the lower-cased display name.
     */
    private boolean matchesSearch(String modId, String query) {
        if (query.isBlank()) {
            return true;
        }
        return modId.contains(query) || displayName(modId).toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Ids that are not installed, such as manually added ones, show their raw id as the name.
     */
    private String displayName(String modId) {
        return this.installedMods.getOrDefault(modId, modId);
    }

    private Component filterMessage() {
        return Component.translatable(this.configuredOnly
            ? "screen.phantom_equipment.config.mod_quota_editor.configured_only"
            : "screen.phantom_equipment.config.mod_quota_editor.all_installed");
    }

    /**
     * Opens the add-id dialog. On Done the callback records the id, switches to configured-only so
     * the id is shown, and puts the id in the search box. That setValue fires the responder, which
     * stores the id in searchText before re-init recreates the box.
     */
    private void openModIdEditor() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new ModIdEditorScreen(this, value -> {
                String modId = normalizeModId(value);
                this.manuallyAddedModIds.add(modId);
                this.configuredOnly = true;
                if (this.filterButton != null) {
                    this.filterButton.setMessage(filterMessage());
                }
                if (this.searchBox != null) {
                    this.searchBox.setValue(modId);
                }
            }));
        }
    }

    /**
     * Quota changes are written straight into the draft by the setter and clearer lambdas. They
     * survive going back to this screen but are still thrown away if the main screen is cancelled.
     */
    private void openQuotaEditor(String modId) {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new QuotaValueScreen(
                this,
                modId,
                displayName(modId),
                this.kind,
                this.draftRules.explicitModLimit(modId, this.kind),
                this.draftRules.phantomEquipmentModLimit(modId, this.kind),
                value -> this.draftRules.setModLimit(modId, this.kind, value),
                () -> this.draftRules.clearModLimit(modId, this.kind)
            ));
        }
    }

    /**
     * Repeats the button's enabled conditions, so the editor cannot open in read-only mode or when
     * a default limit does not apply.
     */
    private void openDefaultModLimitEditor() {
        if (this.minecraft == null || !this.editable || !PhantomEquipmentRuleApplicability.defaultModLimitApplies(this.draftRules, this.kind)) {
            return;
        }

        this.minecraft.setScreen(new DefaultModLimitEditorScreen(
            this,
            defaultModLimitKey(),
            this.draftRules.defaultModLimit(this.kind),
            value -> this.draftRules.setDefaultModLimit(this.kind, value)
        ));
    }

    /**
     * Button label built from the kind's setting name and the draft's current default value.
     */
    private Component defaultModLimitMessage() {
        return Component.translatable(
            "screen.phantom_equipment.config.option_value",
            Component.translatable(defaultModLimitKey()),
            this.draftRules.defaultModLimit(this.kind)
        );
    }

    /**
     * Per-kind key such as the armor or weapon default; the button tooltip appends ".tooltip" to
     * it.
     */
    private String defaultModLimitKey() {
        return "screen.phantom_equipment.config." + this.kind.serializedName() + "_default_mod_limit";
    }

    /**
     * The null guard covers calls made before init creates the button.
     */
    private void refreshDefaultModLimitButton() {
        if (this.defaultLimitButton == null) {
            return;
        }
        this.defaultLimitButton.setMessage(defaultModLimitMessage());
        this.defaultLimitButton.active = this.editable && PhantomEquipmentRuleApplicability.defaultModLimitApplies(this.draftRules, this.kind);
    }

    /**
     * Drops the explicit limit and the manual id, so an id with nothing else configured leaves the
     * configured-only view. The rebuild happens here because no screen change will trigger one.
     */
    private void clearModOverrides(String modId) {
        this.draftRules.clearModLimit(modId, this.kind);
        this.manuallyAddedModIds.remove(modId);
        rebuildList();
    }

    private boolean hasExplicitLimit(String modId) {
        return this.draftRules.hasExplicitModLimit(modId, this.kind);
    }

    private void applyAndClose() {
        // The consumer gets its own copy rather than the draft object itself.
        this.consumer.accept(this.draftRules.copy());
        closeToParent();
    }

    private void closeToParent() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private static String normalizeModId(String value) {
        return PhantomEquipmentRules.normalizeModId(value);
    }

    /**
     * Scrolling list of per-mod entries that keeps its scroll offset across rebuilds.
     */
    private final class ModQuotaList extends PhantomEquipmentSelectionList<ModQuotaEntry> {
        private ModQuotaList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ENTRY_HEIGHT);
        }

        @Override
        public int getRowWidth() {
            // Rows are 18px narrower than the list but never under 220, so a 376 list gives
            // 358-wide rows.
            return Math.max(220, this.getWidth() - 18);
        }

        private void replaceModEntries(List<String> modIds) {
            List<ModQuotaEntry> entries = new ArrayList<>(modIds.size());
            for (String modId : modIds) {
                entries.add(new ModQuotaEntry(modId));
            }
            double previousScroll = this.getScrollAmount();
            this.replaceEntries(entries);
            // Every rebuild keeps the current scroll position, clamped to the new list length.
            this.setScrollAmount(previousScroll);
        }
    }

    /**
     * One row per mod id: a label and status line above a quota button and a reset button. Both
     * buttons are re-evaluated against the draft each frame.
     */
    private final class ModQuotaEntry extends ContainerObjectSelectionList.Entry<ModQuotaEntry> {
        private static final int BUTTON_GAP = 4;
        private static final int RESET_WIDTH = 70;
        private final String modId;
        private final List<AbstractWidget> children;
        private final Button quotaButton;
        private final Button resetButton;

        private ModQuotaEntry(String modId) {
            this.modId = modId;
            // Created with an empty message; refreshButtons fills in the text and tooltip.
            this.quotaButton = quotaButton();
            this.resetButton = Button.builder(
                    Component.translatable("screen.phantom_equipment.config.mod_quota_editor.clear_overrides"),
                    button -> clearModOverrides(this.modId))
                .bounds(0, 0, RESET_WIDTH, CONTROL_HEIGHT)
                .build();
            // One fixed list serves as input children, narration targets and the render order.
            this.children = List.of(this.quotaButton, this.resetButton);
            // Sets labels and enabled state before the first frame draws.
            refreshButtons();
        }

        private Button quotaButton() {
            return Button.builder(Component.empty(), button -> openQuotaEditor(this.modId))
                .bounds(0, 0, 80, CONTROL_HEIGHT)
                .build();
        }

        private void refreshButtons() {
            refreshQuotaButton(this.quotaButton);
            // The quota button works only when the screen is editable and a quota can take effect
            // for this id and kind.
            this.quotaButton.active = PhantomEquipmentModQuotaScreen.this.editable
                && PhantomEquipmentRuleApplicability.modQuotaApplies(PhantomEquipmentModQuotaScreen.this.draftRules, this.modId, PhantomEquipmentModQuotaScreen.this.kind);
            // Reset is enabled only when this id has its own explicit limit for the kind.
            this.resetButton.active = PhantomEquipmentModQuotaScreen.this.editable
                && PhantomEquipmentModQuotaScreen.this.hasExplicitLimit(this.modId);
            this.resetButton.setTooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.config.mod_quota_editor.clear_overrides.tooltip", kindName(PhantomEquipmentModQuotaScreen.this.kind))));
        }

        /**
         * Shows the explicit value when present, otherwise the inherited effective value. Armor
         * with no explicit limit and an effective 3 reads as inherited, shown in armor sets; an
         * effective Integer.MAX_VALUE reads as unlimited.
         */
        private void refreshQuotaButton(Button button) {
            PhantomEquipmentKind kind = PhantomEquipmentModQuotaScreen.this.kind;
            OptionalInt explicit = PhantomEquipmentModQuotaScreen.this.draftRules.explicitModLimit(this.modId, kind);
            int effective = PhantomEquipmentModQuotaScreen.this.draftRules.phantomEquipmentModLimit(this.modId, kind);
            Component kindName = kindName(kind);
            Component value;
            if (explicit.isPresent()) {
                value = quotaValue(explicit.getAsInt(), kind);
                button.setMessage(Component.translatable(
                    "screen.phantom_equipment.config.mod_quota_editor.quota.explicit",
                    kindName,
                    value));
            } else {
                value = quotaValue(effective, kind);
                button.setMessage(Component.translatable(
                    "screen.phantom_equipment.config.mod_quota_editor.quota.inherited",
                    kindName,
                    value));
            }
            // The tooltip repeats the shown value and adds a reason from the family-level and
            // per-mod checks.
            Component access = quotaApplicabilityStatus(this.modId, kind);
            button.setTooltip(Tooltip.create(Component.translatable(
                "screen.phantom_equipment.config.mod_quota_editor.quota.tooltip",
                PhantomEquipmentModQuotaScreen.this.displayName(this.modId),
                kindName,
                value,
                access)));
        }

        @Override
        public void renderBack(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Disallowed mods get a translucent red band and "*" gets no band at all, not even on
            // hover. Other rows get a faint grey band only while hovered.
            if (!PhantomEquipmentModQuotaScreen.this.draftRules.isPhantomEquipmentModAllowed(this.modId, PhantomEquipmentModQuotaScreen.this.kind)) {
                if (this.modId.equals("*")) {
                    return;
                }
                graphics.fill(left, top - 1, left + width, top + height + 1, 0x30AA2222);
            } else if (hovered) {
                graphics.fill(left, top - 1, left + width, top + height + 1, 0x20202020);
            }
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Refreshed every frame so that edits from child screens appear without any callback
            // into the entry.
            refreshButtons();

            Component status = accessStatus(this.modId);
            int statusColor = accessStatusColor(this.modId);
            int statusWidth = PhantomEquipmentModQuotaScreen.this.font.width(status);
            // The label gets the row width minus the status text and 16px, at least 30. A 358 row
            // with a 60px status leaves 282.
            int labelWidth = Math.max(30, width - statusWidth - 16);

            // 模组名称单行显示，状态在同一行右侧
            String fullLabel = PhantomEquipmentModQuotaScreen.this.displayName(this.modId) + "  [" + this.modId + "]";
            // Cut to the pixel width with no ellipsis, so long names lose their tail, including
            // the bracketed id.
            String label = PhantomEquipmentModQuotaScreen.this.font.plainSubstrByWidth(fullLabel, labelWidth);
            graphics.drawString(PhantomEquipmentModQuotaScreen.this.font, label, left + 3, top + 4, 0xFFFFFF, false);

            // 状态在右侧同一行
            graphics.drawString(PhantomEquipmentModQuotaScreen.this.font, status, left + width - statusWidth - 3, top + 4, statusColor, false);

            // 按钮行：下方一行，高度固定为 CONTROL_HEIGHT (20px)
            int buttonTop = top + 25;
            // The quota button fills the row except the 70px reset button and two 4px gaps, at
            // least 80. A 358 row gives 280: it spans left+2 to left+282, and reset starts at
            // left+286.
            int quotaWidth = Math.max(80, width - RESET_WIDTH - BUTTON_GAP - BUTTON_GAP);
            this.quotaButton.setPosition(left + 2, buttonTop);
            this.quotaButton.setWidth(quotaWidth);
            this.resetButton.setPosition(left + width - RESET_WIDTH - 2, buttonTop);
            // Entries own these widgets, so they are drawn here rather than by the screen.
            for (AbstractWidget child : this.children) {
                child.render(graphics, mouseX, mouseY, partialTick);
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
     * Status checks run in order: wildcard, not allowed (vanilla or filtered), not installed, then
     * a zero effective limit (blocked) versus allowed. A manually added unknown id stops at the
     * "unknown" branch even if its limit is 0.
     */
    private Component accessStatus(String modId) {
        if (modId.equals("*")) {
            return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.status.wildcard");
        }
        if (!this.draftRules.isPhantomEquipmentModAllowed(modId, this.kind)) {
            return Component.translatable(modId.equals("minecraft")
                ? "screen.phantom_equipment.config.mod_quota_editor.status.vanilla_disabled"
                : "screen.phantom_equipment.config.mod_quota_editor.status.filtered");
        }
        if (!this.installedMods.containsKey(modId) && !modId.equals("minecraft")) {
            return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.status.unknown");
        }
        return Component.translatable(this.draftRules.phantomEquipmentModLimit(modId, this.kind) == 0
            ? "screen.phantom_equipment.config.mod_quota_editor.status.all_blocked"
            : "screen.phantom_equipment.config.mod_quota_editor.status.allowed");
    }

    /**
     * Reports family-wide reasons first: kind disabled, no possible effective items, or every item
     * blocked by a "*" selector. Only then does it fall back to the per-mod status.
     */
    private Component quotaApplicabilityStatus(String modId, PhantomEquipmentKind kind) {
        Component kindTitle = kindName(kind);
        if (!this.draftRules.enabled(kind)) {
            return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.status.family_disabled", kindTitle);
        }
        if (!PhantomEquipmentRuleApplicability.familyCanHaveEffectiveItems(this.draftRules, kind)) {
            return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.status.family_no_capacity", kindTitle);
        }
        if (this.draftRules.blockedItemSelectors().contains("*")) {
            return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.status.all_items_filtered");
        }
        // Only the wildcard row gets the no-allowed-namespace explanation; other ids go straight
        // to accessStatus.
        if (modId.equals("*") && !PhantomEquipmentRuleApplicability.modQuotaApplies(this.draftRules, modId, kind)) {
            return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.status.no_allowed_namespace");
        }
        return accessStatus(modId);
    }

    /**
     * Colours follow the branches of accessStatus: orange for wildcard, unknown and zero-limit
     * rows, red for disallowed rows, green for a non-zero limit.
     */
    private int accessStatusColor(String modId) {
        if (modId.equals("*")) {
            return 0xFFAA00;
        }
        if (!this.draftRules.isPhantomEquipmentModAllowed(modId, this.kind)) {
            return 0xFF5555;
        }
        if (!this.installedMods.containsKey(modId) && !modId.equals("minecraft")) {
            return 0xFFAA00;
        }
        return this.draftRules.phantomEquipmentModLimit(modId, this.kind) != 0 ? 0x55FF55 : 0xFFAA00;
    }

    private static Component kindName(PhantomEquipmentKind kind) {
        return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.kind." + kind.serializedName());
    }

    /**
     * Integer.MAX_VALUE shows as unlimited and 0 as blocked. Armor counts are worded as sets,
     * while other kinds show the bare number.
     */
    private static Component quotaValue(int value, PhantomEquipmentKind kind) {
        if (value == Integer.MAX_VALUE) {
            return Component.translatable("screen.phantom_equipment.config.unlimited_value");
        }
        if (value == 0) {
            return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.quota.blocked");
        }
        return kind == PhantomEquipmentKind.ARMOR
            ? Component.translatable("screen.phantom_equipment.config.mod_quota_editor.quota.armor_sets", value)
            : Component.literal(Integer.toString(value));
    }

    /**
     * Sort key that keeps "minecraft" first and "*" second above every real mod id.
     */
    private static int pinnedOrder(String modId) {
        return switch (modId) {
            case "minecraft" -> 0;
            case "*" -> 1;
            default -> 2;
        };
    }

    /**
     * Dialog that edits one mod's explicit limit in the range 0..4096, or clears it back to
     * inherited. Results go out through the setter and clearer.
     */
    private static final class QuotaValueScreen extends Screen {
        private static final int EDITOR_WIDTH = 320;
        private final Screen parent;
        private final String modId;
        private final String modName;
        private final PhantomEquipmentKind kind;
        private final OptionalInt explicitValue;
        private final int effectiveValue;
        private final Consumer<Integer> setter;
        private final Runnable clearer;
        private EditBox input;
        private Button doneButton;

        private QuotaValueScreen(
            Screen parent,
            String modId,
            String modName,
            PhantomEquipmentKind kind,
            OptionalInt explicitValue,
            int effectiveValue,
            Consumer<Integer> setter,
            Runnable clearer
        ) {
            super(Component.translatable("screen.phantom_equipment.config.mod_quota_editor.quota_editor.title", modName, kindName(kind)));
            this.parent = parent;
            this.modId = modId;
            this.modName = modName;
            this.kind = kind;
            this.explicitValue = explicitValue;
            this.effectiveValue = effectiveValue;
            this.setter = setter;
            this.clearer = clearer;
        }

        @Override
        protected void init() {
            int editorWidth = Math.min(EDITOR_WIDTH, this.width - 40);
            int x = this.width / 2 - editorWidth / 2;
            int y = Math.max(84, this.height / 2 - 22);
            this.input = new EditBox(this.font, x, y, editorWidth, 22, this.title);
            // Only digits can be typed, and empty is allowed so the field can be cleared while
            // editing; isValid rejects empty input.
            this.input.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
            // Length is capped at the digit count of 4096, which is 4. Input like "5000" can still
            // be typed but fails isValid.
            this.input.setMaxLength(Integer.toString(4096).length());
            // Starts from the explicit value, else the inherited one. An unlimited inheritance
            // (Integer.MAX_VALUE) is shown as 1 because it cannot fit the 4-digit field.
            int initialValue = this.explicitValue.orElse(this.effectiveValue == Integer.MAX_VALUE ? 1 : this.effectiveValue);
            this.input.setValue(Integer.toString(initialValue));
            // The responder is attached after the initial setValue, so the first validation comes
            // from the call at the end of init.
            this.input.setResponder(value -> refreshValidation());
            addRenderableWidget(this.input);
            setInitialFocus(this.input);

            int gap = 8;
            // Three equal buttons share the width with two 8px gaps. A 320 editor gives 101 each.
            int buttonWidth = (editorWidth - gap * 2) / 3;
            int buttonY = y + 34;
            this.doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                .bounds(x, buttonY, buttonWidth, 20)
                .build());
            // Sets no value: it removes the explicit limit so the mod inherits again.
            addRenderableWidget(Button.builder(Component.translatable("screen.phantom_equipment.config.mod_quota_editor.quota.inherit_action"), button -> clearAndClose())
                .bounds(x + buttonWidth + gap, buttonY, buttonWidth, 20)
                .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                .bounds(x + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .build());
            refreshValidation();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(this.font, this.title, this.width / 2, 22, 0xFFFFFF);
            graphics.drawCenteredString(this.font, Component.literal(this.modId).withStyle(ChatFormatting.DARK_GRAY), this.width / 2, 36, 0xA8A8A8);
            // The help text wraps to the editor width and is drawn line by line, 10px apart, from
            // y 50.
            List<FormattedCharSequence> helpLines = this.font.split(
                Component.translatable(this.kind == PhantomEquipmentKind.ARMOR
                    ? "screen.phantom_equipment.config.mod_quota_editor.quota_editor.help.armor"
                    : "screen.phantom_equipment.config.mod_quota_editor.quota_editor.help.weapon", 4096),
                Math.min(EDITOR_WIDTH, this.width - 40));
            int helpY = 50;
            for (FormattedCharSequence line : helpLines) {
                graphics.drawCenteredString(this.font, line, this.width / 2, helpY, 0xA8A8A8);
                helpY += 10;
            }
            // Drawn 58px below the input, just under the button row, which ends 54px below it.
            if (!isValid()) {
                graphics.drawCenteredString(this.font,
                    Component.translatable("screen.phantom_equipment.config.invalid_number", 0, 4096),
                    this.width / 2,
                    this.input.getY() + 58,
                    0xFF5555);
            }
        }

        @Override
        public void onClose() {
            closeToParent();
        }

        private void refreshValidation() {
            if (this.doneButton != null) {
                this.doneButton.active = isValid();
            }
        }

        /**
         * Empty or non-numeric text fails to parse and returns false; 0 and 4096 are both
         * accepted.
         */
        private boolean isValid() {
            try {
                int value = Integer.parseInt(this.input.getValue());
                return value >= 0 && value <= 4096;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        private void applyAndClose() {
            // Checked again so the setter only ever receives an in-range number.
            if (!isValid()) {
                return;
            }
            this.setter.accept(Integer.parseInt(this.input.getValue()));
            closeToParent();
        }

        private void clearAndClose() {
            // Clears regardless of what the field holds.
            this.clearer.run();
            closeToParent();
        }

        private void closeToParent() {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }
    }

    /**
     * Dialog for the per-kind default mod limit, range 0..4096. It has the same digit-only input
     * and checks as the quota dialog, but only Done and Cancel.
     */
    private static final class DefaultModLimitEditorScreen extends Screen {
        private static final int EDITOR_WIDTH = 300;
        private final Screen parent;
        private final int initialValue;
        private final IntConsumer setter;
        private EditBox input;
        private Button doneButton;

        private DefaultModLimitEditorScreen(Screen parent, String titleKey, int initialValue, IntConsumer setter) {
            super(Component.translatable(titleKey));
            this.parent = parent;
            this.initialValue = initialValue;
            this.setter = setter;
        }

        @Override
        protected void init() {
            int editorWidth = Math.min(EDITOR_WIDTH, this.width - 40);
            int x = this.width / 2 - editorWidth / 2;
            int y = Math.max(70, this.height / 2 - 24);
            this.input = new EditBox(this.font, x, y, editorWidth, 22, this.title);
            this.input.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
            this.input.setMaxLength(Integer.toString(4096).length());
            this.input.setValue(Integer.toString(this.initialValue));
            this.input.setResponder(value -> refreshValidation());
            addRenderableWidget(this.input);
            setInitialFocus(this.input);

            int gap = 8;
            // Two equal buttons with an 8px gap; a 300 editor gives 146 each.
            int buttonWidth = (editorWidth - gap) / 2;
            this.doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                .bounds(x, y + 34, buttonWidth, 20)
                .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                .bounds(x + buttonWidth + gap, y + 34, buttonWidth, 20)
                .build());
            refreshValidation();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(this.font, this.title, this.width / 2, 24, 0xFFFFFF);
            graphics.drawCenteredString(this.font,
                Component.translatable("screen.phantom_equipment.config.default_mod_limit.input_help",
                    0,
                    4096),
                this.width / 2,
                44,
                0xA8A8A8);
            if (!isValid()) {
                graphics.drawCenteredString(this.font,
                    Component.translatable("screen.phantom_equipment.config.invalid_number",
                        0,
                        4096),
                    this.width / 2,
                    this.input.getY() + 58,
                    0xFF5555);
            }
        }

        @Override
        public void onClose() {
            closeToParent();
        }

        private void refreshValidation() {
            if (this.doneButton != null) {
                this.doneButton.active = isValid();
            }
        }

        private boolean isValid() {
            try {
                int value = Integer.parseInt(this.input.getValue());
                return value >= 0 && value <= 4096;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        private void applyAndClose() {
            if (!isValid()) {
                return;
            }
            this.setter.accept(Integer.parseInt(this.input.getValue()));
            closeToParent();
        }

        private void closeToParent() {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }
    }

    /**
     * Dialog that takes a mod id to track. The normalized value goes to the consumer, which here
     * is the main screen's add callback.
     */
    private static final class ModIdEditorScreen extends Screen {
        private static final int EDITOR_WIDTH = 300;
        private final Screen parent;
        private final Consumer<String> consumer;
        private EditBox input;
        private Button doneButton;

        private ModIdEditorScreen(Screen parent, Consumer<String> consumer) {
            super(Component.translatable("screen.phantom_equipment.config.mod_quota_editor.add_id.title"));
            this.parent = parent;
            this.consumer = consumer;
        }

        @Override
        protected void init() {
            int editorWidth = Math.min(EDITOR_WIDTH, this.width - 40);
            int x = this.width / 2 - editorWidth / 2;
            int y = Math.max(70, this.height / 2 - 24);
            this.input = new EditBox(this.font, x, y, editorWidth, 22, this.title);
            // Ids are capped at 64 characters; the field has no character filter, so bad text is
            // caught by isValid.
            this.input.setMaxLength(64);
            this.input.setResponder(value -> refreshValidation());
            addRenderableWidget(this.input);
            setInitialFocus(this.input);

            int gap = 8;
            int buttonWidth = (editorWidth - gap) / 2;
            this.doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                .bounds(x, y + 34, buttonWidth, 20)
                .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                .bounds(x + buttonWidth + gap, y + 34, buttonWidth, 20)
                .build());
            refreshValidation();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(this.font, this.title, this.width / 2, 24, 0xFFFFFF);
            graphics.drawCenteredString(this.font, Component.translatable("screen.phantom_equipment.config.mod_quota_editor.add_id.help"), this.width / 2, 44, 0xA8A8A8);
            if (!isValid()) {
                graphics.drawCenteredString(this.font,
                    Component.translatable("screen.phantom_equipment.config.mod_quota_editor.add_id.invalid"),
                    this.width / 2,
                    this.input.getY() + 58,
                    0xFF5555);
            }
        }

        @Override
        public void onClose() {
            closeToParent();
        }

        private void refreshValidation() {
            if (this.doneButton != null) {
                this.doneButton.active = isValid();
            }
        }

        /**
         * Checks the normalized text: it must not be blank, must not be the "*" wildcard, and may
         * only use lowercase letters, digits, underscore, dot and dash. So "my_mod" passes, while
         * text with a space or colon fails.
         */
        private boolean isValid() {
            String modId = normalizeModId(this.input.getValue());
            return !modId.isBlank() && !modId.equals("*") && modId.matches("[a-z0-9_.-]+");
        }

        private void applyAndClose() {
            if (!isValid()) {
                return;
            }
            // Sends the normalized form, the same value isValid just checked.
            this.consumer.accept(normalizeModId(this.input.getValue()));
            closeToParent();
        }

        private void closeToParent() {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }
    }
}
