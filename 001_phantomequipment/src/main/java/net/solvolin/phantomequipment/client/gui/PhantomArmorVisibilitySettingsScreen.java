/*
 * Edits per-slot armor visibility for the slots in an armor target mask, one page of the armor
 * slot range at a time. Each page is shown as a grid with six columns and one row per equipment
 * part. The constructor captures the parent screen, the target mask and the visual settings read
 * from the client state. init() builds all widgets, and each click handler changes the working
 * settings and then calls refreshButtons(), which recomputes every label, tooltip and enabled
 * state from those settings and the current page. Row, column and bulk toggles go through
 * setTargetsVisible, so only slots in the mask are changed; Done stores the settings in the client
 * state and sends them to the server when connected.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PhantomArmorVisibilitySettingsScreen extends PhantomEquipmentSettingsScreen {
    /**
     * These are upper bounds and base offsets: init() narrows the panel on screens under 370
     * pixels wide, and PANEL_HEIGHT is also what settingsPanelHeight reports to the base class.
     */
    private static final int PANEL_WIDTH = 350;
    private static final int PANEL_HEIGHT = 224;
    private static final int CONTENT_PADDING = 12;
    private static final int CONTROL_HEIGHT = 18;
    private static final int CONTROL_GAP = 4;
    private static final int CELL_GAP = 2;

    /**
     * Restored by every close path: Done, Cancel and escape all end in closeToParent.
     */
    private final Screen parent;
    /**
     * Read from the client state once at construction; every toggle writes into this object, and
     * saveAndClose passes it back to the client state.
     */
    private final PhantomEquipmentVisualSettings workingSettings;
    /**
     * Limits edits: cells for slots outside this mask are drawn disabled, and no handler changes
     * them.
     */
    private final PhantomEquipmentVisualTargetMask targets;
    /**
     * Clamped to 1..MAX_PAGES so that pages 0..availablePageCount-1 always exist; page stays in
     * that range because both the constructor and changePage clamp it.
     */
    private final int availablePageCount;
    private int page;

    /**
     * Layout values are recomputed on every init() call, so a resize rebuilds all positions from
     * the new screen size.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int contentLeft;
    private int contentWidth;
    private int matrixLeft;
    private int rowButtonWidth;
    private int cellWidth;

    private Button previousPageButton;
    private Button nextPageButton;
    private Button pageShowAllButton;
    private Button pageHideAllButton;
    private Button allShowAllButton;
    private Button allHideAllButton;
    private Button resetButton;
    /**
     * refreshButtons reads these lists by part.row() and by part.row()*6+column, so it relies on
     * PhantomEquipmentPart.all() yielding parts in ascending row order from 0 so that insertion
     * order matches those indexes.
     */
    private final List<Button> rowButtons = new ArrayList<>();
    private final List<Button> columnButtons = new ArrayList<>();
    private final List<Button> slotButtons = new ArrayList<>();

    /**
     * A missing or non-armor mask is rejected, but page numbers are clamped rather than rejected:
     * pageCount 0 with initialPage 5 gives one page and opens page 0.
     */
    private PhantomArmorVisibilitySettingsScreen(final Screen parent,
                                                 final int initialPage,
                                                 final int pageCount,
                                                 final PhantomEquipmentVisualTargetMask targets) {
        super(Component.translatable("screen.phantom_equipment.armor_visibility.title"));
        this.parent = parent;
        if (targets == null || targets.kind() != PhantomEquipmentKind.ARMOR) {
            throw new IllegalArgumentException("Armor visibility requires an armor target mask");
        }
        this.targets = targets;
        this.availablePageCount = Mth.clamp(pageCount, 1, PhantomEquipmentConstants.MAX_PAGES);
        this.page = Mth.clamp(initialPage, 0, availablePageCount - 1);
        this.workingSettings = PhantomEquipmentClientState.visualSettings();
    }

    public static PhantomArmorVisibilitySettingsScreen forPage(final Screen parent,
                                                               final int page,
                                                               final int pageCount,
                                                               final PhantomEquipmentVisualTargetMask targets) {
        return new PhantomArmorVisibilitySettingsScreen(parent, page, pageCount, targets);
    }

    @Override
    protected void init() {
        super.init();
        // init() runs again on resize, and without clearing, the index lookups in refreshButtons
        // would keep returning the buttons from the earlier layout.
        rowButtons.clear();
        columnButtons.clear();
        slotButtons.clear();

        // Width 400 gives panelWidth min(350, 380) = 350, panelLeft 25 and contentWidth 326; the
        // top is kept at least 5 pixels from the screen edge.
        panelWidth = Math.min(PANEL_WIDTH, Math.max(1, this.width - 20));
        panelLeft = (this.width - panelWidth) / 2;
        panelTop = Math.max(5, (this.height - PANEL_HEIGHT) / 2);
        contentLeft = panelLeft + CONTENT_PADDING;
        contentWidth = panelWidth - CONTENT_PADDING * 2;

        int navigationY = this.panelTop + 39;
        previousPageButton = this.addRenderableWidget(Button.builder(Component.literal("<"),
                        button -> changePage(-1))
                .bounds(this.width / 2 - 72, navigationY, 24, CONTROL_HEIGHT)
                .build());
        nextPageButton = this.addRenderableWidget(Button.builder(Component.literal(">"),
                        button -> changePage(1))
                .bounds(this.width / 2 + 48, navigationY, 24, CONTROL_HEIGHT)
                .build());

        // The row label width is a quarter of the content, held between 68 and 88: with
        // contentWidth 326 it is 326/4 = 81.
        rowButtonWidth = Math.min(88, Math.max(68, contentWidth / 4));
        matrixLeft = contentLeft + rowButtonWidth + CONTROL_GAP;
        // Five CELL_GAPs separate the six cells, and the remaining width is split evenly:
        // (326-81-4-10)/6 = 38. Cells are never narrower than 24, even if that overflows the
        // panel.
        cellWidth = Math.max(24, (contentWidth - rowButtonWidth - CONTROL_GAP - CELL_GAP * 5) / 6);

        int columnY = this.panelTop + 61;
        for (int column = 0; column < 6; column++) {
            int targetColumn = column;
            Button button = Button.builder(Component.empty(), ignored -> toggleColumn(targetColumn))
                    .bounds(slotX(column), columnY, cellWidth, CONTROL_HEIGHT)
                    .build();
            columnButtons.add(this.addRenderableWidget(button));
        }

        int rowStartY = this.panelTop + 82;
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            PhantomEquipmentPart targetPart = part;
            // Rows step by 20 while controls are 18 high, leaving a 2 pixel gap; a part's row
            // number alone decides its vertical position.
            int buttonY = rowStartY + part.row() * 20;
            Button rowButton = Button.builder(Component.empty(), ignored -> toggleRow(targetPart))
                    .bounds(contentLeft, buttonY, rowButtonWidth, CONTROL_HEIGHT)
                    .build();
            rowButtons.add(this.addRenderableWidget(rowButton));

            for (int column = 0; column < 6; column++) {
                int targetColumn = column;
                Button button = Button.builder(Component.empty(), ignored -> toggleSlot(targetPart, targetColumn))
                        .bounds(slotX(column), buttonY, cellWidth, CONTROL_HEIGHT)
                        .build();
                slotButtons.add(this.addRenderableWidget(button));
            }
        }

        int bulkY = this.panelTop + 164;
        // Four buttons share the width minus three 4-pixel gaps: (326-12)/4 = 78. The last button
        // takes 326-3*82 = 80, so the rounding remainder still ends flush with the content edge.
        int bulkWidth = (contentWidth - 12) / 4;
        pageShowAllButton = addBulkButton("screen.phantom_equipment.armor_visibility.page.show_all",
                contentLeft, bulkY, bulkWidth,
                () -> setPageTargetsVisible(true));
        pageHideAllButton = addBulkButton("screen.phantom_equipment.armor_visibility.page.hide_all",
                contentLeft + bulkWidth + 4, bulkY, bulkWidth,
                () -> setPageTargetsVisible(false));
        allShowAllButton = addBulkButton("screen.phantom_equipment.armor_visibility.all.show_all",
                contentLeft + (bulkWidth + 4) * 2, bulkY, bulkWidth,
                () -> setAllTargetsVisible(true));
        allHideAllButton = addBulkButton("screen.phantom_equipment.armor_visibility.all.hide_all",
                contentLeft + (bulkWidth + 4) * 3, bulkY, contentWidth - (bulkWidth + 4) * 3,
                () -> setAllTargetsVisible(false));

        int actionY = this.panelTop + 192;
        // Same scheme for three buttons: (326-8)/3 = 106 each, with the last taking whatever
        // remains.
        int actionWidth = (contentWidth - 8) / 3;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(contentLeft, actionY, actionWidth, 20)
                .build());
        resetButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.phantom_equipment.armor_visibility.reset"),
                        button -> resetDefaults())
                .bounds(contentLeft + actionWidth + 4, actionY, actionWidth, 20)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.phantom_equipment.armor_visibility.reset.tooltip")))
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                .bounds(contentLeft + (actionWidth + 4) * 2, actionY,
                        contentWidth - (actionWidth + 4) * 2, 20)
                .build());

        // All grid labels are empty until this first refresh fills them from the settings.
        refreshButtons();
    }

    @Override
    protected int settingsPanelLeft() {
        return panelLeft;
    }

    @Override
    protected int settingsPanelTop() {
        return panelTop;
    }

    @Override
    protected int settingsPanelWidth() {
        return panelWidth;
    }

    @Override
    protected int settingsPanelHeight() {
        return PANEL_HEIGHT;
    }

    @Override
    public void render(final GuiGraphics guiGraphics,
                       final int mouseX,
                       final int mouseY,
                       final float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        drawPanelTitle(guiGraphics, title, panelTop + 10);
        drawPanelSubtitle(guiGraphics,
                Component.translatable("screen.phantom_equipment.armor_visibility.subtitle"),
                panelTop + 24);
        // The page is shown 1-based: internal page 0 of 3 reads as page 1 of 3.
        drawPanelTextCentered(guiGraphics,
                Component.translatable("screen.phantom_equipment.armor_visibility.page",
                        page + 1,
                        availablePageCount),
                this.width / 2,
                panelTop + 44,
                -12566464);
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    private void changePage(final int requestedOffset) {
        // Integer.signum limits any offset to a single step, and the clamp pins the first and last
        // pages. For example, page 0 with offset -1 stays 0 and returns without refreshing.
        int nextPage = Mth.clamp(page + Integer.signum(requestedOffset), 0, availablePageCount - 1);
        if (nextPage == page) {
            return;
        }
        page = nextPage;
        refreshButtons();
    }

    private void toggleSlot(final PhantomEquipmentPart part, final int column) {
        // armorIndex maps the cell on the current page to an absolute slot number; cells outside
        // the mask do nothing, matching their disabled buttons.
        int absoluteSlot = PhantomEquipmentConstants.armorIndex(page, part, column);
        if (!targets.isTarget(absoluteSlot)) {
            return;
        }
        workingSettings.setArmorSlotVisible(absoluteSlot, !workingSettings.isArmorSlotVisible(absoluteSlot));
        refreshButtons();
    }

    private void toggleRow(final PhantomEquipmentPart part) {
        // Hides the row when all its target slots are visible and otherwise shows them, so a mixed
        // row becomes fully visible; the column toggle below uses the same rule.
        setTargetsVisible(absoluteSlot -> isInCurrentRow(absoluteSlot, part), !allVisibleInRow(part));
        refreshButtons();
    }

    private void toggleColumn(final int column) {
        setTargetsVisible(absoluteSlot -> isInCurrentColumn(absoluteSlot, column),
                !allVisibleInColumn(column));
        refreshButtons();
    }

    /**
     * Wraps the action so that every bulk button refreshes labels and enabled states after it
     * runs.
     */
    private Button addBulkButton(final String translationKey,
                                 final int x,
                                 final int y,
                                 final int width,
                                 final Runnable action) {
        return this.addRenderableWidget(Button.builder(
                        Component.translatable(translationKey),
                        ignored -> {
                            action.run();
                            refreshButtons();
                        })
                .bounds(x, y, width, CONTROL_HEIGHT)
                .build());
    }

    /**
     * Resetting means showing every target slot on all pages, the same as the all-pages show
     * button; slots outside the mask are left as they are.
     */
    private void resetDefaults() {
        setAllTargetsVisible(true);
        refreshButtons();
    }

    private void setPageTargetsVisible(final boolean visible) {
        setTargetsVisible(this::isOnCurrentPage, visible);
    }

    private void setAllTargetsVisible(final boolean visible) {
        setTargetsVisible(absoluteSlot -> true, visible);
    }

    /**
     * Iterates the mask rather than the grid, so the selector only ever sees target slots,
     * including those on other pages when the selector accepts them.
     */
    private void setTargetsVisible(final IntPredicate selector, final boolean visible) {
        targets.forEach(absoluteSlot -> {
            if (selector.test(absoluteSlot)) {
                workingSettings.setArmorSlotVisible(absoluteSlot, visible);
            }
        });
    }

    private void saveAndClose() {
        // The client state is updated first, so it holds the edits even when no packet can be
        // sent. The packet goes out only with both a player and a connection present, and carries
        // the result of workingSettings.copy().
        PhantomEquipmentClientState.replaceVisualSettings(workingSettings);
        Minecraft currentMinecraft = Minecraft.getInstance();
        if (currentMinecraft.player != null && currentMinecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new PacketUpdatePhantomVisualSettings(workingSettings.copy()));
        }
        closeToParent();
    }

    private void closeToParent() {
        // The screen's minecraft field is only set once the screen has been initialised, so this
        // check makes a close on an unshown screen do nothing.
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    private void refreshButtons() {
        // Skips all work if called before init() has created the widgets, since every lookup below
        // needs them.
        if (previousPageButton == null || nextPageButton == null) {
            return;
        }
        previousPageButton.active = page > 0;
        nextPageButton.active = page + 1 < availablePageCount;

        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            boolean allVisible = allVisibleInRow(part);
            boolean anyVisible = anyVisibleInRow(part);
            Button rowButton = rowButtons.get(part.row());
            rowButton.active = hasTargetInRow(part);
            rowButton.setMessage(Component.translatable(
                    "screen.phantom_equipment.armor_visibility.row",
                    partName(part),
                    stateName(allVisible, anyVisible)));
            // The tooltip names what the next click will do: hide when the row is fully visible,
            // show otherwise, which matches toggleRow.
            rowButton.setTooltip(Tooltip.create(Component.translatable(allVisible
                            ? "screen.phantom_equipment.armor_visibility.row.hide"
                            : "screen.phantom_equipment.armor_visibility.row.show",
                    partName(part))));
        }

        for (int column = 0; column < 6; column++) {
            boolean allVisible = allVisibleInColumn(column);
            boolean anyVisible = anyVisibleInColumn(column);
            Button columnButton = columnButtons.get(column);
            columnButton.active = hasTargetInColumn(column);
            columnButton.setMessage(Component.translatable(
                    "screen.phantom_equipment.armor_visibility.column",
                    column + 1,
                    stateName(allVisible, anyVisible)));
            columnButton.setTooltip(Tooltip.create(Component.translatable(allVisible
                            ? "screen.phantom_equipment.armor_visibility.column_action.hide"
                            : "screen.phantom_equipment.armor_visibility.column_action.show",
                    column + 1)));
        }

        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            for (int column = 0; column < 6; column++) {
                // This matches the insertion order in init(): the six cells of row r start at r*6,
                // so row 2, column 1 is button 13.
                int controlIndex = part.row() * 6 + column;
                int absoluteSlot = PhantomEquipmentConstants.armorIndex(page, part, column);
                boolean visible = workingSettings.isArmorSlotVisible(absoluteSlot);
                boolean target = targets.isTarget(absoluteSlot);
                Button slotButton = slotButtons.get(controlIndex);
                // Non-target cells are disabled and drawn dark gray, but still show their stored ✓
                // or × state.
                slotButton.active = target;
                slotButton.setMessage(Component.literal(visible ? "✓" : "×")
                        .withStyle(target ? (visible ? ChatFormatting.GREEN : ChatFormatting.RED)
                                : ChatFormatting.DARK_GRAY));
                slotButton.setTooltip(Tooltip.create(Component.translatable(visible
                        ? "screen.phantom_equipment.visibility.armor.hide"
                        : "screen.phantom_equipment.visibility.armor.show")));
            }
        }

        // Each bulk button is enabled only when it would change at least one target slot.
        pageShowAllButton.active = hasHiddenTargetOnCurrentPage();
        pageHideAllButton.active = hasVisibleTargetOnCurrentPage();
        allShowAllButton.active = hasAnyHiddenTarget();
        allHideAllButton.active = hasAnyVisibleTarget();
        // Reset has the same effect as showing all targets, so it shares that button's condition.
        resetButton.active = hasAnyHiddenTarget();
    }

    private boolean hasTargetInRow(final PhantomEquipmentPart part) {
        return targets.anyMatch(slot -> isInCurrentRow(slot, part));
    }

    private boolean allVisibleInRow(final PhantomEquipmentPart part) {
        return allVisibleMatching(slot -> isInCurrentRow(slot, part));
    }

    private boolean anyVisibleInRow(final PhantomEquipmentPart part) {
        return anyVisibleMatching(slot -> isInCurrentRow(slot, part));
    }

    private boolean hasTargetInColumn(final int column) {
        return targets.anyMatch(slot -> isInCurrentColumn(slot, column));
    }

    private boolean allVisibleInColumn(final int column) {
        return allVisibleMatching(slot -> isInCurrentColumn(slot, column));
    }

    private boolean anyVisibleInColumn(final int column) {
        return anyVisibleMatching(slot -> isInCurrentColumn(slot, column));
    }

    private boolean hasHiddenTargetOnCurrentPage() {
        return targets.anyMatch(slot -> isOnCurrentPage(slot) && !workingSettings.isArmorSlotVisible(slot));
    }

    private boolean hasVisibleTargetOnCurrentPage() {
        return anyVisibleMatching(this::isOnCurrentPage);
    }

    private boolean hasAnyHiddenTarget() {
        return targets.anyMatch(slot -> !workingSettings.isArmorSlotVisible(slot));
    }

    private boolean hasAnyVisibleTarget() {
        return anyVisibleMatching(absoluteSlot -> true);
    }

    /**
     * An empty selection counts as not all visible, because at least one matching target is
     * required. Otherwise the result is true when no matching target is hidden; a row with no
     * targets therefore reads off, and toggleRow chooses show.
     */
    private boolean allVisibleMatching(final IntPredicate selector) {
        boolean hasTarget = targets.anyMatch(selector);
        return hasTarget && !targets.anyMatch(slot -> selector.test(slot)
                && !workingSettings.isArmorSlotVisible(slot));
    }

    private boolean anyVisibleMatching(final IntPredicate selector) {
        return targets.anyMatch(slot -> selector.test(slot) && workingSettings.isArmorSlotVisible(slot));
    }

    private boolean isInCurrentRow(final int absoluteSlot, final PhantomEquipmentPart part) {
        if (!isOnCurrentPage(absoluteSlot) || part == null) {
            return false;
        }
        // Subtracting the armor start and taking the remainder by page size gives the position
        // within the page. For example, local position 13 lies in row 13/6 = 2 and column 13%6 =
        // 1.
        int pageLocalSlot = (absoluteSlot - PhantomEquipmentKind.ARMOR.start())
                % PhantomEquipmentKind.ARMOR.pageSize();
        return pageLocalSlot / 6 == part.row();
    }

    private boolean isInCurrentColumn(final int absoluteSlot, final int column) {
        // Column values outside 0..5 match nothing, so a bad column selects no slots instead of
        // wrapping into another column.
        if (!isOnCurrentPage(absoluteSlot) || column < 0 || column >= 6) {
            return false;
        }
        int pageLocalSlot = (absoluteSlot - PhantomEquipmentKind.ARMOR.start())
                % PhantomEquipmentKind.ARMOR.pageSize();
        return pageLocalSlot % 6 == column;
    }

    private boolean isOnCurrentPage(final int absoluteSlot) {
        int localSlot = absoluteSlot - PhantomEquipmentKind.ARMOR.start();
        // The non-negative check is needed because integer division rounds toward zero: a slot
        // just below the armor start would otherwise give -1/pageSize = 0 and count as page 0.
        return localSlot >= 0 && localSlot / PhantomEquipmentKind.ARMOR.pageSize() == page;
    }

    private int slotX(final int column) {
        // Cells step by cellWidth plus CELL_GAP; with cells 38 wide, column 5 starts 5*40 = 200
        // pixels right of matrixLeft.
        return matrixLeft + column * (cellWidth + CELL_GAP);
    }

    private static Component partName(final PhantomEquipmentPart part) {
        return Component.translatable("screen.phantom_equipment.armor_visibility.part."
                + part.name().toLowerCase(Locale.ROOT));
    }

    private static Component stateName(final boolean allVisible, final boolean anyVisible) {
        // All visible gives on, some visible gives mixed, and none gives off.
        String state = allVisible ? "on" : anyVisible ? "mixed" : "off";
        return Component.translatable("screen.phantom_equipment.armor_visibility.state." + state);
    }
}
