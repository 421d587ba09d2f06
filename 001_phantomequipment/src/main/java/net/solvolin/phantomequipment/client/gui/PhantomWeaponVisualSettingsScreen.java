/*
 * Builds a settings panel for how phantom swords or bows look. It has an effect-mode slider, a
 * default render scale for the whole kind, and per-slot scale overrides and visibility for one
 * page of slots, laid out six to a row. Every control callback edits the working settings object
 * in place and then calls refreshControls, which rebuilds labels, colours and active flags from
 * that object and the target mask. The page and the selected relative slot, combined with the
 * kind's start and page size, give absolute slot numbers. Done publishes the settings to client
 * state and, when connected, to the server; Cancel and Escape only return to the parent screen.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;

import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.CommonInputs;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Layout positions are computed once per init from the screen size, and render draws its text at
 * the positions cached there.
 */
public final class PhantomWeaponVisualSettingsScreen extends PhantomEquipmentSettingsScreen {
    /**
     * Preferred width; init shrinks the panel to the screen width minus 20 on narrow screens.
     */
    private static final int PANEL_WIDTH = 360;

    /**
     * Fixed height: every row sits at a fixed offset from panelTop, and the 20-tall footer at
     * offset 208 ends at 228, inside the 236.
     */
    private static final int PANEL_HEIGHT = 236;

    private static final int CONTENT_PADDING = 12;

    private static final int CONTROL_HEIGHT = 18;

    private static final int CONTROL_GAP = 4;

    /**
     * Gap between the six grid cells; the footer width formula also uses it (4 of these equal 2
     * CONTROL_GAPs).
     */
    private static final int CELL_GAP = 2;

    /**
     * Upper bound only; init clamps the real width to between 56 and this value.
     */
    private static final int INHERIT_BUTTON_WIDTH = 88;

    /**
     * Space kept to the right of each scale slider, where render right-aligns the rounded percent
     * text.
     */
    private static final int PERCENT_LABEL_WIDTH = 40;

    private final Screen parent;

    /**
     * Always SWORD or BOW, because the constructor passes the request through normalizeKind.
     */
    private final PhantomEquipmentKind kind;

    /**
     * Every control writes into this object directly; saveAndClose publishes it.
     */
    private final PhantomEquipmentVisualSettings workingSettings;

    /**
     * Decides which absolute slots can be edited; the constructor requires its kind to equal
     * this.kind.
     */
    private final PhantomEquipmentVisualTargetMask targets;

    /**
     * Clamped to between 1 and MAX_PAGES, so the page arithmetic never divides or clamps against
     * zero pages.
     */
    private final int availablePageCount;

    /**
     * Zero-based page index, kept within 0 and availablePageCount - 1.
     */
    private int page;

    /**
     * Index within the current page, from 0 to pageSize - 1. When the page has no target slot it
     * stays 0 and points at a non-target slot, which leaves the editor controls disabled.
     */
    private int selectedRelativeSlot;

    private int panelLeft;

    private int panelTop;

    private int panelWidth;

    private int contentLeft;

    private int contentWidth;

    private int gridTop;

    private int cellWidth;

    /**
     * Cached by init so render can right-align the default percent text next to its slider.
     */
    private int defaultPercentX;

    /**
     * Cached by init so render can right-align the selected slot's percent text and init can place
     * the inherit button after it.
     */
    private int selectedPercentX;

    private Button previousPageButton;

    private Button nextPageButton;

    private Button inheritButton;

    private Button clearPageButton;

    private Button clearAllButton;

    private Button showAllButton;

    private Button hideAllButton;

    /**
     * Declared as the base slider type because ModeSlider is generic over either the sword trail
     * or the bow mode enum.
     */
    private AbstractSliderButton effectModeButton;

    private ScaleSlider defaultScaleSlider;

    private ScaleSlider selectedScaleSlider;

    private Button resetButton;

    /**
     * Rebuilt by refreshControls, then drawn by render to the left of the selected-slot slider and
     * used as that slider's narration label.
     */
    private Component selectedEditorLabel = Component.empty();

    /**
     * One cell per slot of the page, indexed by relative slot; init clears it because init runs
     * again on resize and rebuildWidgets.
     */
    private final List<Button> slotScaleButtons = new ArrayList<>();

    /**
     * Private; forKind is the way in. The title is built from the normalized kind, so any kind
     * other than BOW gets the sword title.
     */
    private PhantomWeaponVisualSettingsScreen(
        Screen parent,
        PhantomEquipmentKind requestedKind,
        int requestedPage,
        int pageCount,
        PhantomEquipmentVisualTargetMask targets
    ) {
        super(Component.translatable(
            "screen.phantom_equipment.visual_settings.title",
            Component.translatable(pageTitleKey(normalizeKind(requestedKind)))
        ));
        this.parent = parent;
        this.kind = normalizeKind(requestedKind);
        // Absolute slots from the mask are combined with this kind's start and page size, so a
        // mask for another kind is rejected at once.
        if (targets == null || targets.kind() != this.kind) {
            throw new IllegalArgumentException("Weapon visual settings require a matching target mask");
        }
        this.targets = targets;
        // Example: a pageCount of 0 becomes 1, and a requested page 5 with 3 pages becomes page 2.
        this.availablePageCount = Mth.clamp(pageCount, 1, PhantomEquipmentConstants.MAX_PAGES);
        this.page = Mth.clamp(requestedPage, 0, this.availablePageCount - 1);
        this.workingSettings = PhantomEquipmentClientState.visualSettings();
        // Runs before any widget exists; only the selection field is set here, and init later
        // calls refreshControls.
        this.selectFirstTargetOnCurrentPage();
    }

    /**
     * Same arguments as the private constructor, which normalizes the kind and checks that the
     * mask matches.
     */
    public static PhantomWeaponVisualSettingsScreen forKind(
        Screen parent,
        PhantomEquipmentKind kind,
        int page,
        int pageCount,
        PhantomEquipmentVisualTargetMask targets
    ) {
        return new PhantomWeaponVisualSettingsScreen(parent, kind, page, pageCount, targets);
    }

    /**
     * Recreates every widget from workingSettings and the fields. Anything that must outlive a
     * resize or rebuildWidgets therefore has to live in fields, not in widgets.
     */
    @Override
    protected void init() {
        super.init();
        this.slotScaleButtons.clear();
        // Example: on a 300-wide window the panel is 280 wide, starts at x 10, and the content is
        // 256 wide.
        this.panelWidth = Math.min(PANEL_WIDTH, Math.max(1, this.width - 20));
        this.panelLeft = (this.width - this.panelWidth) / 2;
        this.panelTop = Math.max(2, (this.height - PANEL_HEIGHT) / 2);
        this.contentLeft = this.panelLeft + CONTENT_PADDING;
        this.contentWidth = Math.max(1, this.panelWidth - CONTENT_PADDING * 2);

        int effectY = this.panelTop + 42;
        // Sword gets the trail modes from swordValues() and bow gets every BowVisualMode; each
        // slider is wired to the matching getter, setter and title function of the working
        // settings.
        if (this.kind == PhantomEquipmentKind.SWORD) {
            this.effectModeButton = new ModeSlider<>(
                this.contentLeft,
                effectY,
                this.contentWidth,
                CONTROL_HEIGHT,
                Component.translatable("screen.phantom_equipment.config.sword_trail_mode"),
                PhantomEquipmentRules.SwordTrailMode.swordValues(),
                this.workingSettings.swordTrailMode(),
                this.workingSettings::setSwordTrailMode,
                PhantomWeaponVisualSettingsScreen::swordTrailModeTitle
            );
        } else {
            this.effectModeButton = new ModeSlider<>(
                this.contentLeft,
                effectY,
                this.contentWidth,
                CONTROL_HEIGHT,
                Component.translatable("screen.phantom_equipment.visual_settings.bow_effect_mode"),
                PhantomEquipmentRules.BowVisualMode.values(),
                this.workingSettings.bowVisualMode(),
                this.workingSettings::setBowVisualMode,
                PhantomWeaponVisualSettingsScreen::bowVisualModeTitle
            );
        }
        this.effectModeButton.setTooltip(Tooltip.create(Component.translatable(
            this.kind == PhantomEquipmentKind.SWORD
                ? "screen.phantom_equipment.config.sword_trail_mode.tooltip"
                : "screen.phantom_equipment.visual_settings.bow_effect_mode.tooltip"
        )));
        this.addRenderableWidget(this.effectModeButton);

        String defaultScaleKey = this.defaultScaleLabelKey();
        // The label column is half the content width, clamped to 90..156. With 336 of content the
        // label takes 156 and the slider 336 - 156 - 40 - 8 = 132.
        int defaultLabelWidth = Math.min(156, Math.max(90, this.contentWidth / 2));
        int defaultSliderX = this.contentLeft + defaultLabelWidth + CONTROL_GAP;
        int defaultSliderWidth = Math.max(
            1,
            this.contentWidth - defaultLabelWidth - PERCENT_LABEL_WIDTH - CONTROL_GAP * 2
        );
        this.defaultPercentX = defaultSliderX + defaultSliderWidth + CONTROL_GAP;
        this.defaultScaleSlider = new ScaleSlider(
            defaultSliderX,
            this.panelTop + 64,
            defaultSliderWidth,
            CONTROL_HEIGHT,
            Component.translatable(defaultScaleKey),
            this.workingSettings.weaponDefaultRenderScalePercent(this.kind),
            this::setDefaultScale
        );
        this.defaultScaleSlider.setTooltip(Tooltip.create(Component.translatable(defaultScaleKey + ".tooltip")));
        this.addRenderableWidget(this.defaultScaleSlider);

        int pageControlsY = this.panelTop + 86;
        // The arrows are 24 wide at centre - 72 and centre + 48, which leaves a 96-wide gap around
        // the screen centre for the page text that render draws at +91.
        int previousPageX = this.width / 2 - 72;
        int nextPageX = this.width / 2 + 48;
        this.previousPageButton = this.addRenderableWidget(Button.builder(
                Component.literal("<"),
                button -> this.changePage(-1)
            )
            .bounds(previousPageX, pageControlsY, 24, CONTROL_HEIGHT)
            .build());
        this.nextPageButton = this.addRenderableWidget(Button.builder(
                Component.literal(">"),
                button -> this.changePage(1)
            )
            .bounds(nextPageX, pageControlsY, 24, CONTROL_HEIGHT)
            .build());

        Component kindTitle = Component.translatable(pageTitleKey(this.kind));
        // Show-all fills from the content's left edge to just left of the previous arrow; hide-all
        // fills from just right of the next arrow to the content's right edge.
        int showAllWidth = Math.max(1, previousPageX - CONTROL_GAP - this.contentLeft);
        this.showAllButton = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.phantom_equipment.visual_settings.visibility.show_all"),
                button -> this.setAllSlotsVisible(true)
            )
            .bounds(this.contentLeft, pageControlsY, showAllWidth, CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable(
                "screen.phantom_equipment.visual_settings.visibility.show_all.tooltip",
                kindTitle
            )))
            .build());
        int hideAllX = nextPageX + 24 + CONTROL_GAP;
        this.hideAllButton = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.phantom_equipment.visual_settings.visibility.hide_all"),
                button -> this.setAllSlotsVisible(false)
            )
            .bounds(hideAllX, pageControlsY, Math.max(1, this.contentLeft + this.contentWidth - hideAllX), CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable(
                "screen.phantom_equipment.visual_settings.visibility.hide_all.tooltip",
                kindTitle
            )))
            .build());

        this.gridTop = this.panelTop + 108;
        // Six columns with five gaps. Example: 336 of content gives (336 - 10) / 6 = 54 per cell.
        this.cellWidth = Math.max(1, (this.contentWidth - CELL_GAP * 5) / 6);
        // One cell per slot of a page, in rows of six spaced 20 apart; labels stay empty until
        // refreshControls fills them.
        for (int relativeSlot = 0; relativeSlot < this.kind.pageSize(); relativeSlot++) {
            // Copied so the click lambda captures this cell's own index.
            int targetRelativeSlot = relativeSlot;
            int row = relativeSlot / 6;
            int column = relativeSlot % 6;
            Button cell = Button.builder(Component.empty(), button -> this.selectSlot(targetRelativeSlot))
                .bounds(this.slotX(column), this.gridTop + row * 20, this.cellWidth, CONTROL_HEIGHT)
                .build();
            this.slotScaleButtons.add(this.addRenderableWidget(cell));
        }

        int selectedY = this.panelTop + 151;
        // With 336 of content: the inherit button is min(88, max(56, 112)) = 88, the label
        // min(142, max(72, 124)) = 124, and the slider 336 - 124 - 40 - 88 - 12 = 72.
        int inheritWidth = Math.min(INHERIT_BUTTON_WIDTH, Math.max(56, this.contentWidth / 3));
        int selectedLabelWidth = Math.min(
            142,
            Math.max(72, (this.contentWidth - inheritWidth) / 2)
        );
        int sliderWidth = Math.max(
            1,
            this.contentWidth - selectedLabelWidth - PERCENT_LABEL_WIDTH - inheritWidth - CONTROL_GAP * 3
        );
        int selectedSliderX = this.contentLeft + selectedLabelWidth + CONTROL_GAP;
        this.selectedPercentX = selectedSliderX + sliderWidth + CONTROL_GAP;
        // Starts with an empty label; refreshControls sets the slot editor label once all widgets
        // exist.
        this.selectedScaleSlider = this.addRenderableWidget(new ScaleSlider(
            selectedSliderX,
            selectedY,
            sliderWidth,
            CONTROL_HEIGHT,
            Component.empty(),
            this.selectedScale(),
            this::setSelectedScale
        ));
        this.inheritButton = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.phantom_equipment.visual_settings.inherit_default"),
                button -> this.clearSelectedOverride()
            )
            .bounds(this.selectedPercentX + PERCENT_LABEL_WIDTH + CONTROL_GAP, selectedY, inheritWidth, CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.visual_settings.inherit_default.tooltip")))
            .build());

        int bulkY = this.panelTop + 173;
        // Two halves split by one gap; the right button takes the remainder, so an odd width still
        // reaches the right edge.
        int bulkWidth = (this.contentWidth - CONTROL_GAP) / 2;
        this.clearPageButton = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.phantom_equipment.visual_settings.page_inherit_default"),
                button -> this.clearPageOverrides()
            )
            .bounds(this.contentLeft, bulkY, bulkWidth, CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.visual_settings.page_inherit_default.tooltip")))
            .build());
        this.clearAllButton = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.phantom_equipment.visual_settings.all_inherit_default"),
                button -> this.clearAllOverrides()
            )
            .bounds(this.contentLeft + bulkWidth + CONTROL_GAP, bulkY, this.contentWidth - bulkWidth - CONTROL_GAP, CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.visual_settings.all_inherit_default.tooltip")))
            .build());

        int footerY = this.panelTop + 208;
        // Three buttons separated by two CONTROL_GAPs. Example: 336 of content gives 109-wide Done
        // and Reset, and Cancel starts at offset 226 and takes the remaining 110.
        int footerWidth = (this.contentWidth - CELL_GAP * 4) / 3;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.saveAndClose())
            .bounds(this.contentLeft, footerY, footerWidth, 20)
            .build());
        this.resetButton = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.phantom_equipment.visual_settings.reset_all"),
                button -> this.resetCurrentKind()
            )
            .bounds(this.contentLeft + footerWidth + CONTROL_GAP, footerY, footerWidth, 20)
            .tooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.visual_settings.reset_all.tooltip")))
            .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.closeToParent())
            .bounds(this.contentLeft + (footerWidth + CONTROL_GAP) * 2, footerY, this.contentWidth - (footerWidth + CONTROL_GAP) * 2, 20)
            .build());
        // Runs last so the null guard in refreshControls passes and every label and active flag
        // matches workingSettings.
        this.refreshControls();
    }

    /**
     * These four overrides report the bounds computed in init to the base class.
     */
    @Override
    protected int settingsPanelLeft() {
        return this.panelLeft;
    }

    @Override
    protected int settingsPanelTop() {
        return this.panelTop;
    }

    @Override
    protected int settingsPanelWidth() {
        return this.panelWidth;
    }

    @Override
    protected int settingsPanelHeight() {
        return PANEL_HEIGHT;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The base render goes first so the text drawn below lands on top of the panel and
        // widgets.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.drawPanelTitle(guiGraphics, this.title, this.panelTop + 8);
        this.drawCenteredWrappedNoShadow(
            guiGraphics,
            Component.translatable("screen.phantom_equipment.visual_settings.subtitle"),
            this.panelTop + 20,
            2,
            0xFF555555
        );

        // Drawn at +69, five below the slider's top at +64, to sit level with the 18-tall row.
        guiGraphics.drawString(
            this.font,
            Component.translatable(this.defaultScaleLabelKey()),
            this.contentLeft,
            this.panelTop + 69,
            0xFF404040,
            false
        );
        // Reads the stored value rather than the slider position, so the text shows what was
        // actually saved for the kind.
        this.drawRightAlignedNoShadow(
            guiGraphics,
            formatPercent(this.workingSettings.weaponDefaultRenderScalePercent(this.kind)) + "%",
            this.defaultPercentX,
            PERCENT_LABEL_WIDTH,
            this.panelTop + 69,
            0xFF404040
        );
        // Shown one-based: page 0 of 3 reads as 1 and 3.
        this.drawPanelTextCentered(
            guiGraphics,
            Component.translatable(
                "screen.phantom_equipment.visual_settings.page",
                this.page + 1,
                this.availablePageCount
            ),
            this.width / 2,
            this.panelTop + 91,
            0xFF404040
        );
        guiGraphics.drawString(
            this.font,
            this.selectedEditorLabel,
            this.contentLeft,
            this.panelTop + 156,
            0xFF404040,
            false
        );
        this.drawRightAlignedNoShadow(
            guiGraphics,
            formatPercent(this.selectedScale()) + "%",
            this.selectedPercentX,
            PERCENT_LABEL_WIDTH,
            this.panelTop + 156,
            0xFF404040
        );
    }

    /**
     * Escape takes the same path as Cancel, so workingSettings is not published to client state or
     * the server.
     */
    @Override
    public void onClose() {
        this.closeToParent();
    }

    private void changePage(int direction) {
        // signum turns any positive or negative request into a single step. Example: page 0 with
        // direction -1 clamps back to 0, hits the early return, and keeps the selection.
        int requested = Mth.clamp(this.page + Integer.signum(direction), 0, this.availablePageCount - 1);
        if (requested == this.page) {
            return;
        }
        this.page = requested;
        this.selectFirstTargetOnCurrentPage();
        this.refreshControls();
    }

    private void selectSlot(int relativeSlot) {
        // Clicks on non-target slots are ignored; refreshControls also disables those cells.
        int candidate = Mth.clamp(relativeSlot, 0, this.kind.pageSize() - 1);
        if (!this.targets.isTarget(this.absoluteSlot(candidate))) {
            return;
        }
        this.selectedRelativeSlot = candidate;
        this.refreshControls();
    }

    /**
     * Called by the slider during drags; the refresh relabels every grid cell that inherits this
     * default.
     */
    private void setDefaultScale(double value) {
        this.workingSettings.setWeaponDefaultRenderScalePercent(this.kind, value);
        this.refreshControls();
    }

    private void setSelectedScale(double value) {
        // Guards the fallback selection of slot 0 on a page that has no targets.
        if (!this.hasSelectedTarget()) {
            return;
        }
        this.workingSettings.setWeaponSlotRenderScalePercent(this.kind, this.selectedAbsoluteSlot(), value);
        this.refreshControls();
    }

    private void clearSelectedOverride() {
        if (!this.hasSelectedTarget()) {
            return;
        }
        this.workingSettings.clearWeaponSlotRenderScaleOverride(this.kind, this.selectedAbsoluteSlot());
        this.refreshControls();
    }

    /**
     * Walks only target slots, so a non-target slot on this page keeps any override it has.
     */
    private void clearPageOverrides() {
        this.targets.forEach(absoluteSlot -> {
            if (this.isOnCurrentPage(absoluteSlot)) {
                this.workingSettings.clearWeaponSlotRenderScaleOverride(this.kind, absoluteSlot);
            }
        });
        this.refreshControls();
    }

    /**
     * Covers the mask's target slots on every page, not only the visible one.
     */
    private void clearAllOverrides() {
        this.targets.forEach(absoluteSlot -> this.workingSettings.clearWeaponSlotRenderScaleOverride(
            this.kind,
            absoluteSlot
        ));
        this.refreshControls();
    }

    /**
     * Changes visibility for every target slot of the kind, on all pages.
     */
    private void setAllSlotsVisible(boolean visible) {
        this.targets.forEach(absoluteSlot -> this.workingSettings.setSlotVisible(
            this.kind,
            absoluteSlot,
            visible
        ));
        this.refreshControls();
    }

    private void resetCurrentKind() {
        // Does nothing when the mask is empty, matching the reset button being disabled then.
        if (!this.targets.hasAny()) {
            return;
        }
        // The defaults set here (GORGEOUS or SPECTRAL at 100 percent, no overrides) are the same
        // ones isAtAppearanceDefaults checks; slot visibility is left as it is.
        if (this.kind == PhantomEquipmentKind.SWORD) {
            this.workingSettings.setSwordTrailMode(
                PhantomEquipmentRules.SwordTrailMode.GORGEOUS
            );
        } else {
            this.workingSettings.setBowVisualMode(
                PhantomEquipmentRules.BowVisualMode.SPECTRAL
            );
        }
        this.workingSettings.setWeaponDefaultRenderScalePercent(this.kind, 100.0D);
        this.clearAllOverrides();
        // The mode and default-scale sliders keep their own positions, which refreshControls never
        // updates, so they are rebuilt from workingSettings.
        this.rebuildWidgets();
    }

    private void saveAndClose() {
        // Client state is updated first, so the local view uses the edits even when nothing is
        // sent.
        PhantomEquipmentClientState.replaceVisualSettings(this.workingSettings);
        Minecraft minecraft = Minecraft.getInstance();
        // The packet is sent only when both a player and a connection exist.
        if (minecraft.player != null && minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(
                new PacketUpdatePhantomVisualSettings(this.workingSettings.copy())
            );
        }
        this.closeToParent();
    }

    private void closeToParent() {
        // minecraft is only set once the screen has been initialised.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private void refreshControls() {
        // Widget fields stay null until init has run, so calls made before that are ignored.
        if (this.previousPageButton == null
            || this.nextPageButton == null
            || this.selectedScaleSlider == null
        ) {
            return;
        }
        this.previousPageButton.active = this.page > 0;
        this.nextPageButton.active = this.page + 1 < this.availablePageCount;
        // With an empty mask, the effect and default-scale controls are disabled as well as every
        // cell.
        boolean hasTargets = this.targets.hasAny();
        this.effectModeButton.active = hasTargets;
        this.defaultScaleSlider.active = hasTargets;
        for (int relativeSlot = 0; relativeSlot < this.slotScaleButtons.size(); relativeSlot++) {
            int absoluteSlot = this.absoluteSlot(relativeSlot);
            // Example with start 10 and page size 12: page 1, relative slot 2 gives absolute 24,
            // family slot 15 and page slot 3.
            int familySlot = absoluteSlot - this.kind.start() + 1;
            int pageSlot = relativeSlot + 1;
            boolean overridden = this.workingSettings.hasWeaponSlotRenderScaleOverride(this.kind, absoluteSlot);
            String percent = formatPercent(this.workingSettings.weaponRenderScalePercent(this.kind, absoluteSlot));
            String labelKey = overridden
                ? "screen.phantom_equipment.visual_settings.slot.override"
                : "screen.phantom_equipment.visual_settings.slot.inherited";
            boolean target = this.targets.isTarget(absoluteSlot);
            // Priority: a non-target cell is dark gray, then the selected cell is yellow, then an
            // overridden cell is aqua, and the rest are gray.
            ChatFormatting color = !target
                ? ChatFormatting.DARK_GRAY
                : relativeSlot == this.selectedRelativeSlot
                    ? ChatFormatting.YELLOW
                    : overridden ? ChatFormatting.AQUA : ChatFormatting.GRAY;
            Button button = this.slotScaleButtons.get(relativeSlot);
            button.active = target;
            // The cell shows the page-relative number, while its tooltip shows the number within
            // the whole kind.
            button.setMessage(Component.translatable(labelKey, pageSlot, percent).withStyle(color));
            button.setTooltip(Tooltip.create(Component.translatable(
                labelKey + ".tooltip",
                familySlot,
                percent
            )));
        }

        int selectedFamilySlot = this.selectedAbsoluteSlot() - this.kind.start() + 1;
        boolean selectedOverridden = this.workingSettings.hasWeaponSlotRenderScaleOverride(
            this.kind,
            this.selectedAbsoluteSlot()
        );
        Component state = Component.translatable(selectedOverridden
            ? "screen.phantom_equipment.visual_settings.state.override"
            : "screen.phantom_equipment.visual_settings.state.inherited");
        this.selectedEditorLabel = Component.translatable(
            "screen.phantom_equipment.visual_settings.slot_editor",
            selectedFamilySlot,
            state
        );
        this.selectedScaleSlider.setLabel(this.selectedEditorLabel);
        // setCurrentValue does not call applyValue, so moving the slider here does not write back
        // through setSelectedScale.
        this.selectedScaleSlider.setCurrentValue(this.selectedScale());
        this.selectedScaleSlider.setTooltip(Tooltip.create(
            Component.translatable("screen.phantom_equipment.visual_settings.slot_editor.tooltip")
        ));
        boolean selectedTarget = this.hasSelectedTarget();
        this.selectedScaleSlider.active = selectedTarget;
        // Inherit makes sense only when the selected target actually has an override to clear.
        this.inheritButton.active = selectedTarget && selectedOverridden;
        this.clearPageButton.active = this.hasOverrideOnCurrentPage();
        this.clearAllButton.active = this.hasAnyOverride();
        // Show-all is enabled while any target is hidden; hide-all while any target is visible.
        this.showAllButton.active = hasTargets && !this.allTargetSlotsVisible();
        this.hideAllButton.active = this.hasAnyVisibleSlot();
        // Reset stays disabled once mode, default scale and overrides already match the values
        // resetCurrentKind writes.
        this.resetButton.active = hasTargets && !this.isAtAppearanceDefaults();
    }

    /**
     * Decides whether the clear-page button is active; only target slots are considered.
     */
    private boolean hasOverrideOnCurrentPage() {
        return this.targets.anyMatch(absoluteSlot ->
            this.isOnCurrentPage(absoluteSlot)
                && this.workingSettings.hasWeaponSlotRenderScaleOverride(this.kind, absoluteSlot)
        );
    }

    /**
     * Used both to enable the clear-all button and in the defaults check.
     */
    private boolean hasAnyOverride() {
        return this.targets.anyMatch(absoluteSlot ->
            this.workingSettings.hasWeaponSlotRenderScaleOverride(this.kind, absoluteSlot)
        );
    }

    private boolean hasAnyVisibleSlot() {
        return this.targets.anyMatch(absoluteSlot ->
            this.workingSettings.isSlotVisible(this.kind, absoluteSlot)
        );
    }

    private boolean allTargetSlotsVisible() {
        return this.targets.allMatch(absoluteSlot ->
            this.workingSettings.isSlotVisible(this.kind, absoluteSlot)
        );
    }

    /**
     * False when the fallback slot 0 is not a target, which disables the slider and the inherit
     * button.
     */
    private boolean hasSelectedTarget() {
        return this.targets.isTarget(this.selectedAbsoluteSlot());
    }

    /**
     * The scale is compared with a 0.0001 tolerance because it is a double; for example 100.00001
     * still counts as the default.
     */
    private boolean isAtAppearanceDefaults() {
        boolean defaultMode = this.kind == PhantomEquipmentKind.SWORD
            ? this.workingSettings.swordTrailMode() == PhantomEquipmentRules.SwordTrailMode.GORGEOUS
            : this.workingSettings.bowVisualMode() == PhantomEquipmentRules.BowVisualMode.SPECTRAL;
        return defaultMode
            && Math.abs(this.workingSettings.weaponDefaultRenderScalePercent(this.kind) - 100.0D) < 0.0001D
            && !this.hasAnyOverride();
    }

    private void selectFirstTargetOnCurrentPage() {
        // A negative result means no target on this page, and slot 0 is then selected. Example:
        // start 10, page size 12 and first target 37 give (37 - 10) % 12 = 3.
        int first = this.targets.firstMatch(this::isOnCurrentPage);
        this.selectedRelativeSlot = first < 0
            ? 0
            : (first - this.kind.start()) % this.kind.pageSize();
    }

    /**
     * Slots below the kind's start are rejected. Example: start 10, page size 12 and page 1 accept
     * local slots 12 to 23.
     */
    private boolean isOnCurrentPage(int absoluteSlot) {
        int localSlot = absoluteSlot - this.kind.start();
        return localSlot >= 0 && localSlot / this.kind.pageSize() == this.page;
    }

    /**
     * Goes through weaponRenderScalePercent, so a slot without an override reports the kind's
     * default.
     */
    private double selectedScale() {
        return this.workingSettings.weaponRenderScalePercent(
            this.kind,
            this.selectedAbsoluteSlot()
        );
    }

    private int selectedAbsoluteSlot() {
        return this.absoluteSlot(this.selectedRelativeSlot);
    }

    /**
     * Inverse of the page math in isOnCurrentPage: start plus whole pages plus the offset within
     * the page.
     */
    private int absoluteSlot(int relativeSlot) {
        return this.kind.start() + this.page * this.kind.pageSize() + relativeSlot;
    }

    private int slotX(int column) {
        return this.contentLeft + column * (this.cellWidth + CELL_GAP);
    }

    private String defaultScaleLabelKey() {
        return this.kind == PhantomEquipmentKind.BOW
            ? "screen.phantom_equipment.config.bow_render_scale"
            : "screen.phantom_equipment.config.sword_render_scale";
    }

    private void drawRightAlignedNoShadow(
        GuiGraphics guiGraphics,
        String text,
        int x,
        int width,
        int y,
        int color
    ) {
        // The right edge of the text lands at x + width.
        guiGraphics.drawString(this.font, text, x + width - this.font.width(text), y, color, false);
    }

    /**
     * Wraps to the content width (at least 20), centres each line on the screen, steps 9 pixels
     * per line and drops lines past maximumLines.
     */
    private void drawCenteredWrappedNoShadow(
        GuiGraphics guiGraphics,
        Component text,
        int y,
        int maximumLines,
        int color
    ) {
        List<FormattedCharSequence> lines = this.font.split(
            text,
            Math.max(20, this.contentWidth)
        );
        for (int index = 0; index < Math.min(maximumLines, lines.size()); index++) {
            FormattedCharSequence line = lines.get(index);
            guiGraphics.drawString(
                this.font,
                line,
                (this.width - this.font.width(line)) / 2,
                y + index * 9,
                color,
                false
            );
        }
    }

    private static String formatPercent(double value) {
        // Rounds half up to a whole number, so 99.5 shows as "100".
        return Long.toString(Math.round(value));
    }

    private static PhantomEquipmentKind normalizeKind(PhantomEquipmentKind kind) {
        // Any kind other than BOW, including null, becomes SWORD.
        return kind == PhantomEquipmentKind.BOW
            ? PhantomEquipmentKind.BOW
            : PhantomEquipmentKind.SWORD;
    }

    private static String pageTitleKey(PhantomEquipmentKind kind) {
        return kind == PhantomEquipmentKind.BOW
            ? "screen.phantom_equipment.config.page.bow"
            : "screen.phantom_equipment.config.page.sword";
    }

    private static Component swordTrailModeTitle(
        PhantomEquipmentRules.SwordTrailMode mode
    ) {
        return Component.translatable(
            "screen.phantom_equipment.config.sword_trail_mode." + mode.serializedName()
        );
    }

    private static Component bowVisualModeTitle(PhantomEquipmentRules.BowVisualMode mode) {
        return Component.translatable(
            "screen.phantom_equipment.visual_settings.bow_effect_mode." + mode.serializedName()
        );
    }

    /**
     * Maps a discrete array of modes onto the slider's 0..1 range, with index i of n at i / (n -
     * 1). Clicks, drags, keys and value changes all go through setIndex, which snaps the value and
     * notifies the consumer only when the mode changes.
     */
    private static final class ModeSlider<T> extends AbstractSliderButton {
        private final Component title;

        private final T[] modes;

        private final Consumer<T> consumer;

        private final Function<T, Component> modeTitle;

        private T currentMode;

        private boolean keyboardAdjusting;

        private ModeSlider(
            int x,
            int y,
            int width,
            int height,
            Component title,
            T[] modes,
            T initialMode,
            Consumer<T> consumer,
            Function<T, Component> modeTitle
        ) {
            // The super call needs the value first; valueForMode returns 0 for null or short
            // arrays, so the empty check can follow it.
            super(x, y, width, height, Component.empty(), valueForMode(initialMode, modes));
            if (modes == null || modes.length == 0) {
                throw new IllegalArgumentException("A visual mode slider needs at least one tier");
            }
            this.title = title == null ? Component.empty() : title;
            // Cloned so later changes to the caller's array do not change the slider.
            this.modes = modes.clone();
            this.consumer = consumer;
            this.modeTitle = Objects.requireNonNull(modeTitle, "modeTitle");
            // The round trip snaps the value; an initial mode missing from the array resolves to
            // the first mode.
            this.currentMode = modeForValue(this.value, this.modes);
            this.value = valueForMode(this.currentMode, this.modes);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(this.title.copy()
                .append(Component.literal(": "))
                .append(this.modeTitle.apply(this.currentMode)));
        }

        @Override
        protected void applyValue() {
            this.setIndex(this.indexForValue(this.value), true);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            this.setIndex(this.indexForMouse(mouseX), true);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
            this.setIndex(this.indexForMouse(mouseX), true);
        }

        /**
         * Enter or space toggles keyboard adjusting, but only when the base class handles the key;
         * while adjusting, left and right move exactly one mode.
         */
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (CommonInputs.selected(keyCode)) {
                boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
                if (handled) {
                    this.keyboardAdjusting = !this.keyboardAdjusting;
                }
                return handled;
            }
            // 263 and 262 are the left and right arrow keys
            if (this.keyboardAdjusting && keyCode == 263) {
                this.setIndex(this.currentIndex() - 1, true);
                return true;
            }
            if (this.keyboardAdjusting && keyCode == 262) {
                this.setIndex(this.currentIndex() + 1, true);
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            if (!focused) {
                this.keyboardAdjusting = false;
            }
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
            int markerBottom = this.getY() + this.getHeight() - 2;
            int selectedIndex = this.currentIndex();
            for (int index = 0; index < this.modes.length; index++) {
                double fraction = this.modes.length == 1
                    ? 0.5D
                    : (double) index / (this.modes.length - 1);
                int markerCenterX = this.getX() + 4
                    + Mth.floor((this.getWidth() - 8) * fraction);
                boolean selected = index == selectedIndex;
                int markerTop = markerBottom - (selected ? 4 : 2);
                int color = selected ? 0xFFFFFFFF : 0xAA707070;
                guiGraphics.fill(markerCenterX - 1, markerTop, markerCenterX + 1, markerBottom, color);
            }
        }

        /**
         * Clamps the index, so arrows at either end stay put. For a single mode the value is 0
         * while its tick is drawn at the centre.
         */
        private void setIndex(int requestedIndex, boolean notify) {
            int index = Mth.clamp(requestedIndex, 0, this.modes.length - 1);
            T nextMode = this.modes[index];
            boolean changed = !Objects.equals(nextMode, this.currentMode);
            this.currentMode = nextMode;
            this.value = this.modes.length == 1
                ? 0.0D
                : (double) index / (this.modes.length - 1);
            this.updateMessage();
            if (notify && changed && this.consumer != null) {
                this.consumer.accept(nextMode);
            }
        }

        /**
         * Searches with equals, so it depends on currentMode coming from modes; otherwise it falls
         * back to 0.
         */
        private int currentIndex() {
            for (int index = 0; index < this.modes.length; index++) {
                if (Objects.equals(this.modes[index], this.currentMode)) {
                    return index;
                }
            }
            return 0;
        }

        /**
         * Uses the same 4-pixel inset as the ticks. Example: x 0, width 108 and mouse 54 give 50 /
         * 100 = 0.5, and with 3 modes round(1.0) selects index 1.
         */
        private int indexForMouse(double mouseX) {
            double trackWidth = Math.max(1.0D, this.getWidth() - 8.0D);
            double normalized = Mth.clamp(
                (mouseX - (this.getX() + 4.0D)) / trackWidth,
                0.0D,
                1.0D
            );
            return this.indexForValue(normalized);
        }

        private int indexForValue(double normalized) {
            return Mth.clamp(
                (int) Math.round(normalized * (this.modes.length - 1)),
                0,
                this.modes.length - 1
            );
        }

        /**
         * Returns 0 when modes is null, has one entry, or lacks the mode. Example: index 2 of 5
         * gives 0.5.
         */
        private static <T> double valueForMode(T mode, T[] modes) {
            if (modes == null || modes.length <= 1) {
                return 0.0D;
            }
            for (int index = 0; index < modes.length; index++) {
                if (Objects.equals(modes[index], mode)) {
                    return (double) index / (modes.length - 1);
                }
            }
            return 0.0D;
        }

        /**
         * Rounds to the nearest index and clamps it. Example: 0.4 with 3 modes gives round(0.8) =
         * 1.
         */
        private static <T> T modeForValue(double normalized, T[] modes) {
            if (modes == null || modes.length == 0) {
                throw new IllegalArgumentException("A visual mode slider needs at least one tier");
            }
            int index = Mth.clamp(
                (int) Math.round(normalized * (modes.length - 1)),
                0,
                modes.length - 1
            );
            return modes[index];
        }
    }

    /**
     * Maps 25..200 percent onto the slider's 0..1 range. Its own message stays empty because the
     * screen draws the label and percent text, and narration rebuilds them.
     */
    private static final class ScaleSlider extends AbstractSliderButton {
        private static final double MINIMUM = 25.0D;

        private static final double MAXIMUM = 200.0D;

        private Component label;

        private final DoubleConsumer consumer;

        private ScaleSlider(
            int x,
            int y,
            int width,
            int height,
            Component label,
            double currentValue,
            DoubleConsumer consumer
        ) {
            super(x, y, width, height, Component.empty(), normalize(currentValue));
            this.label = label;
            this.consumer = consumer;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.empty());
        }

        @Override
        protected MutableComponent createNarrationMessage() {
            return Component.translatable("gui.narrate.slider", Component.translatable(
                "screen.phantom_equipment.config.option_value",
                this.label,
                formatPercent(this.currentValue()) + "%"
            ));
        }

        @Override
        protected void applyValue() {
            this.consumer.accept(this.currentValue());
            this.updateMessage();
        }

        private void setLabel(Component label) {
            this.label = label == null ? Component.empty() : label;
            this.updateMessage();
        }

        /**
         * Moves the knob without calling the consumer, so the screen can sync the slider without
         * recursion.
         */
        private void setCurrentValue(double currentValue) {
            this.value = normalize(currentValue);
            this.updateMessage();
        }

        /**
         * Example: value 0.5 gives 25 + 87.5 = 112.5, which rounds to 113.
         */
        private double currentValue() {
            return Math.round(MINIMUM + this.value * (MAXIMUM - MINIMUM));
        }

        /**
         * Example: 100 gives 75 / 175 ≈ 0.4286; 300 clamps to 1 and 10 clamps to 0.
         */
        private static double normalize(double value) {
            return Mth.clamp((value - MINIMUM) / (MAXIMUM - MINIMUM), 0.0D, 1.0D);
        }
    }
}
