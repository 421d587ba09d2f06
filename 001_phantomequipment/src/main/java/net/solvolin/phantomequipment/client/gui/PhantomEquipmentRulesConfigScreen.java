/*
 * Builds a scrolling settings screen that edits phantom equipment rules for a global target or a
 * world target, opened from the mod settings menu, from world creation, or inside a running world.
 * The constructor takes a snapshot of the starting rules, management settings, fingerprints and
 * revisions. init then rebuilds every widget for the current page as rows of cells, and updateRows
 * shows, enables and places only the rows inside the scroll window. Edits write straight into the
 * draft that workingRules points at, and the sub-editor screens hand back whole rule objects
 * through replaceWorkingRules. On save, each draft's fingerprint is compared with its snapshot,
 * and the changes are written to config, passed to the world-creation consumer, or sent to the
 * server before the screen returns to its parent.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.gui.PhantomEquipmentScreen;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomEquipmentRules;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PhantomEquipmentRulesConfigScreen extends Screen {
    /**
     * Upper bound for the panel width; init shrinks the panel on narrow windows but never below
     * 220 pixels.
     */
    private static final int PANEL_WIDTH = 460;
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_GAP = 3;
    private static final int SCROLLBAR_WIDTH = 6;
    private static final int SCROLLBAR_GAP = 6;
    /**
     * Horizontal gap between cells on one row, and between a slider and its number box inside a
     * cell.
     */
    private static final int COMPOUND_ROW_GAP = 5;
    /**
     * Widest the exact-number box may be; layoutCell may narrow it to a third of the cell, but no
     * narrower than 30.
     */
    private static final int INTEGER_INPUT_WIDTH = 52;
    private static final int TARGET_TOP = 35;
    /**
     * The header bands stack downward: the target buttons sit at 35, the page tabs at 35 + 22 + 4
     * = 61, and the scrolling content begins at 61 + 22 + 8 = 91.
     */
    private static final int TAB_TOP = TARGET_TOP + ROW_HEIGHT + 4;
    private static final int CONTENT_TOP = TAB_TOP + ROW_HEIGHT + 8;
    private static final int FOOTER_HEIGHT = 20;

    private final Screen parent;
    /**
     * Runs at most once, from closeToParent, on every exit path, whether the user saves or
     * cancels.
     */
    private final Runnable closeCallback;
    /**
     * Selects the screen title, where the rules and lock state are read from, and how saveAndClose
     * delivers the result.
     */
    private final ScreenContext context;
    private final PhantomEquipmentConfigLockState lockState;
    /**
     * Receives the world result when saving from world creation; every other context gets a no-op,
     * and the constructor replaces a null consumer with one too.
     */
    private final Consumer<CreateWorldSelection> createWorldSelectionConsumer;
    /**
     * Recomputed by refreshTargetState, because the pages offered depend on the target, the
     * context and the create-world mode in the management settings.
     */
    private List<PhantomEquipmentConfigPagePlan.Page> visiblePages;

    /**
     * False while a policy activation is pending, and inside a world when the client state denies
     * edit rights for the current target; when false, most widgets turn inactive and Done becomes
     * a plain back button.
     */
    private boolean editable;
    private PhantomEquipmentConfig.ConfigTarget target;
    private PhantomEquipmentRules globalDraft;
    private PhantomEquipmentRules worldDraft;
    /**
     * An alias of globalDraft or worldDraft, never a separate copy, so every setter mutates the
     * draft for the current target directly; any code that replaces a draft object must also
     * reassign this field.
     */
    private PhantomEquipmentRules workingRules;
    /**
     * Treated as an immutable value: every change builds a new settings object through
     * setManagement or resetManagement.
     */
    private PhantomEquipmentConfig.ManagementSettings workingManagement;

    /**
     * Snapshots taken at construction; discardCurrentTargetChanges restores from copies of them,
     * so later edits never touch these baselines.
     */
    private final PhantomEquipmentRules initialGlobalRules;
    private final PhantomEquipmentRules initialWorldRules;
    private final PhantomEquipmentConfig.ManagementSettings initialManagement;
    /**
     * The fingerprint strings are the sole test for whether a target changed, in
     * isCurrentTargetDirty, hasDraftWorldOverride and saveAndClose.
     */
    private final String initialGlobalFingerprint;
    private final String initialWorldFingerprint;
    private final String initialManagementFingerprint;
    private final boolean initialWorldOverride;
    /**
     * Set by restoreGlobalInheritance and cleared by discarding world changes; only then may a
     * save clear an existing world override.
     */
    private boolean clearWorldOverrideRequested;
    /**
     * Fingerprint of the world draft right after the restore; while the draft still matches it,
     * the draft is not treated as an override.
     */
    private String restoredWorldFingerprint;
    /**
     * Revisions captured when the screen opened; every update packet carries them. Outside a
     * world, the world revision is 0.
     */
    private final long initialWorldRevision;
    private final long initialGlobalRevision;
    /**
     * One entry per visual row. Each entry's rowIndex equals its position here, which is what
     * scrolling indexes by.
     */
    private final List<ConfigEntry> entries = new ArrayList<>();
    /**
     * Every exact-number box on the page; while editing, an empty box keeps Done inactive.
     */
    private final List<EditBox> exactNumberFields = new ArrayList<>();

    private PhantomEquipmentConfigPagePlan.Page page = PhantomEquipmentConfigPagePlan.Page.ARMOR;
    /**
     * Index of the first entry shown; init and setFirstVisibleRow clamp it to 0 through
     * entries.size() - visibleRowCount.
     */
    private int firstVisibleRow;
    private int visibleRowCount;
    private int contentLeft;
    private int contentRight;
    private int contentBottom;
    private int scrollbarX;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb top to the pointer at grab time, kept so dragging moves the thumb
     * without making it jump.
     */
    private double scrollbarGrabOffset;
    /**
     * Guards closeCallback so it runs only once even if closeToParent is reached again.
     */
    private boolean closeCallbackInvoked;
    private Button doneButton;
    private Button policyActivationButton;
    /**
     * Set once a full policy lock has been activated, or found already pending at construction; it
     * makes the screen read-only for the rest of its life.
     */
    private boolean policyActivationPending;

    /**
     * Opens the global target on the overview page with no world draft and no-op callbacks; the
     * constructor then seeds the world draft from a copy of the global rules.
     */
    public static PhantomEquipmentRulesConfigScreen forModSettings(Screen parent) {
        return new PhantomEquipmentRulesConfigScreen(
                parent,
                () -> {},
                ScreenContext.MOD_SETTINGS,
                PhantomEquipmentConfig.ConfigTarget.GLOBAL,
                PhantomEquipmentConfigPagePlan.Page.OVERVIEW,
                null,
                false,
                ignored -> {}
        );
    }

    /**
     * Opens the world target for a world still being created; the supplied draft is used only when
     * hasWorldOverride is true, and the result reaches selectionConsumer on save.
     */
    public static PhantomEquipmentRulesConfigScreen forCreateWorld(
            Screen parent,
            Runnable closeCallback,
            PhantomEquipmentRules worldDraft,
            boolean hasWorldOverride,
            Consumer<CreateWorldSelection> selectionConsumer
    ) {
        return new PhantomEquipmentRulesConfigScreen(
                parent,
                closeCallback,
                ScreenContext.CREATE_WORLD,
                PhantomEquipmentConfig.ConfigTarget.WORLD,
                PhantomEquipmentConfigPagePlan.Page.OVERVIEW,
                worldDraft,
                hasWorldOverride,
                selectionConsumer
        );
    }

    private PhantomEquipmentRulesConfigScreen(
            Screen parent,
            Runnable closeCallback,
            ScreenContext context,
            PhantomEquipmentConfig.ConfigTarget initialTarget,
            PhantomEquipmentConfigPagePlan.Page initialPage,
            PhantomEquipmentRules suppliedWorldDraft,
            boolean suppliedWorldOverride,
            Consumer<CreateWorldSelection> selectionConsumer
    ) {
        super(context.title());
        this.parent = parent;
        this.closeCallback = closeCallback;
        this.context = context;
        // Substitutes a no-op so saveAndClose can call accept without a null check.
        this.createWorldSelectionConsumer = selectionConsumer == null ? selection -> {} : selectionConsumer;

        // Inside a world the lock state comes from what the client was told; elsewhere it comes
        // from the local policy.
        lockState = context == ScreenContext.IN_WORLD
                ? PhantomEquipmentClientState.configLockState()
                : PhantomEquipmentPolicy.state();
        // A pending restart change counts only from mod settings with no lock active yet; when it
        // holds, refreshTargetState makes the screen read-only.
        policyActivationPending = context == ScreenContext.MOD_SETTINGS
                && !lockState.hasAnyLock()
                && PhantomEquipmentPolicy.hasPendingRestartChange();
        // Inside a world, every starting value comes from the client-side state; otherwise the
        // rules come from the local config, and revision tracking applies to the global side only.
        if (context == ScreenContext.IN_WORLD) {
            globalDraft = PhantomEquipmentClientState.globalRules();
            worldDraft = PhantomEquipmentClientState.worldRules();
            workingManagement = PhantomEquipmentClientState.managementSettings();
            initialWorldOverride = PhantomEquipmentClientState.hasWorldOverride();
            initialWorldRevision = PhantomEquipmentClientState.worldRevision();
            initialGlobalRevision = PhantomEquipmentClientState.globalRevision();
        } else {
            globalDraft = PhantomEquipmentConfig.externalRules();
            // The supplied world draft is used unless it is null or this is world creation without
            // an override; in either of those cases the world draft starts as a copy of the global
            // rules, so the world target initially mirrors the global one.
            worldDraft = suppliedWorldDraft != null
                    && (context != ScreenContext.CREATE_WORLD || suppliedWorldOverride)
                    ? suppliedWorldDraft.copy() : globalDraft.copy();
            workingManagement = PhantomEquipmentConfig.managementSettings();
            initialWorldOverride = suppliedWorldOverride;
            initialWorldRevision = 0;
            initialGlobalRevision = PhantomEquipmentConfig.globalRevision();
        }
        // Baselines are captured after both drafts are settled, so a freshly seeded world draft
        // compares equal to its own fingerprint and does not count as dirty.
        initialGlobalRules = globalDraft.copy();
        initialWorldRules = worldDraft.copy();
        initialManagement = workingManagement;
        initialGlobalFingerprint = globalDraft.fingerprint();
        initialWorldFingerprint = worldDraft.fingerprint();
        initialManagementFingerprint = workingManagement.fingerprint();
        // A null target falls back to GLOBAL.
        target = initialTarget == null ? PhantomEquipmentConfig.ConfigTarget.GLOBAL : initialTarget;
        // Must run before choosing the page, because it fills visiblePages.
        refreshTargetState();
        // A requested page that this context and target cannot show is replaced by the first
        // visible page.
        page = initialPage != null && visiblePages.contains(initialPage)
                ? initialPage : visiblePages.getFirst();
    }

    /**
     * Opens inside a world on the requested target, starting at the overview page.
     */
    public static PhantomEquipmentRulesConfigScreen forInWorld(Screen parent, PhantomEquipmentConfig.ConfigTarget initialTarget) {
        return new PhantomEquipmentRulesConfigScreen(
                parent,
                () -> {},
                ScreenContext.IN_WORLD,
                initialTarget,
                PhantomEquipmentConfigPagePlan.Page.OVERVIEW,
                null,
                false,
                selection -> {}
        );
    }

    /**
     * Opens the world target directly on the page that PhantomEquipmentConfigPagePlan maps the
     * given kind to; if that page is not visible, the constructor falls back to the first one.
     */
    public static PhantomEquipmentRulesConfigScreen forKind(Screen parent, PhantomEquipmentKind kind) {
        var initialPage = PhantomEquipmentConfigPagePlan.pageFor(kind);
        return new PhantomEquipmentRulesConfigScreen(
                parent,
                () -> {},
                ScreenContext.IN_WORLD,
                PhantomEquipmentConfig.ConfigTarget.WORLD,
                initialPage,
                null,
                false,
                selection -> {}
        );
    }

    /**
     * Converts the context, target and create-world mode into the three flags that the page plan
     * takes.
     */
    private static List<PhantomEquipmentConfigPagePlan.Page> pagesFor(
            ScreenContext context,
            PhantomEquipmentConfig.ConfigTarget target,
            PhantomEquipmentConfig.CreateWorldConfigMode createWorldMode
    ) {
        return PhantomEquipmentConfigPagePlan.pagesFor(
                target == PhantomEquipmentConfig.ConfigTarget.GLOBAL,
                context == ScreenContext.CREATE_WORLD,
                createWorldMode.showsAdvancedRules()
        );
    }

    /**
     * Re-points workingRules at the draft for the current target and recomputes edit rights and
     * visible pages; it must run after any change to target or to policyActivationPending.
     */
    private void refreshTargetState() {
        workingRules = target == PhantomEquipmentConfig.ConfigTarget.GLOBAL ? globalDraft : worldDraft;
        // Outside a world, editing is allowed unless an activation is pending; inside a world, the
        // client state's permission check for the current target decides.
        editable = !policyActivationPending && (context != ScreenContext.IN_WORLD
                || (target == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                ? PhantomEquipmentClientState.canEditGlobalRules()
                : PhantomEquipmentClientState.canEditWorldRules()));
        visiblePages = pagesFor(context, target, workingManagement.createWorldConfigMode());
    }

    /**
     * Runs on first display and again on every rebuildWidgets, so it starts by discarding the
     * entries, number fields and button references from the previous build.
     */
    @Override
    protected void init() {
        super.init();
        entries.clear();
        exactNumberFields.clear();
        doneButton = null;
        policyActivationButton = null;
        draggingScrollbar = false;

        // Worked example: a window width of 854 gives 854 - 52 = 802, capped to 460; a width of
        // 300 gives 248. The floor of 220 applies below a width of 272.
        var panelWidth = Math.min(PANEL_WIDTH, Math.max(220, width - 40 - SCROLLBAR_WIDTH - SCROLLBAR_GAP));
        // Centres the panel together with its scrollbar: at a width of 854, left = 427 - 472 / 2 =
        // 191, right = 651, and the scrollbar starts at 657.
        contentLeft = width / 2 - (panelWidth + SCROLLBAR_GAP + SCROLLBAR_WIDTH) / 2;
        contentRight = contentLeft + panelWidth;
        scrollbarX = contentRight + SCROLLBAR_GAP;
        addTargetButtons(panelWidth);
        var tabGap = 4;
        // Tabs share the panel width after 4-pixel gaps; with 4 pages and a 460 panel, each tab is
        // (460 - 12) / 4 = 112 wide.
        var tabWidth = (panelWidth - tabGap * (visiblePages.size() - 1)) / visiblePages.size();
        for (var index = 0; index < visiblePages.size(); index++) {
            var candidate = visiblePages.get(index);
            var x = contentLeft + index * (tabWidth + tabGap);
            // The last tab stretches to contentRight so integer division leaves no ragged edge.
            var width = index == visiblePages.size() - 1 ? contentRight - x : tabWidth;
            Component pageTitle = Component.translatable(candidate.titleKey());
            if (isPageLocked(candidate)) {
                pageTitle = Component.translatable("screen.phantom_equipment.config.external_lock.page_tab", pageTitle);
            }
            var tab = Button.builder(pageTitle, ignored -> switchPage(candidate))
                    .bounds(x, TAB_TOP, width, ROW_HEIGHT)
                    .tooltip(Tooltip.create(isPageLocked(candidate)
                            ? Component.translatable("screen.phantom_equipment.config.external_lock.page_tooltip",
                            Component.translatable(candidate.subtitleKey()))
                            : Component.translatable(candidate.subtitleKey())))
                    .build();
            // The tab for the current page is inactive, so it both marks the current page and
            // cannot be clicked again.
            tab.active = page != candidate;
            addRenderableWidget(tab);
        }

        // When any lock exists, the details entry is added first, so it is always row 0 above the
        // page's own rows.
        if (lockState.hasAnyLock()) {
            addExternalLockDetailsEntry(panelWidth);
        }

        switch (page) {
            case OVERVIEW -> addOverviewEntries(panelWidth);
            case MANAGEMENT -> addManagementEntries(panelWidth);
            case ARMOR -> addFamilyEntries(panelWidth, PhantomEquipmentKind.ARMOR);
            case SWORD -> addFamilyEntries(panelWidth, PhantomEquipmentKind.SWORD);
            case BOW -> addFamilyEntries(panelWidth, PhantomEquipmentKind.BOW);
            case ADVANCED -> addAdvancedEntries(panelWidth);
        }

        // Rows must be built before this point, because the visible count and the scroll clamp
        // both depend on entries.size().
        var footerY = height - 28;
        contentBottom = footerY - 10;
        var availableHeight = Math.max(ROW_HEIGHT, contentBottom - CONTENT_TOP);
        // Counts whole rows of 22 plus a 3-pixel gap that fit, including one trailing gap. At a
        // height of 240: contentBottom = 202, available = 111, and (111 + 3) / 25 = 4 rows, capped
        // to the number of entries.
        visibleRowCount = Mth.clamp((availableHeight + ROW_GAP) / (ROW_HEIGHT + ROW_GAP),
                1, Math.max(1, entries.size()));
        // Re-clamps after a rebuild; addActivation sets Integer.MAX_VALUE before rebuilding, and
        // this clamp turns that into the last scroll position.
        firstVisibleRow = Mth.clamp(firstVisibleRow, 0, getMaxFirstVisibleRow());

        var buttonGap = 8;
        // The world target adds a fourth footer button for restoring inheritance. Worked example
        // with a 460 panel: (460 - 24) / 4 = 109 pixels per button.
        var footerButtonCount = target == PhantomEquipmentConfig.ConfigTarget.WORLD ? 4 : 3;
        var footerButtonWidth = (panelWidth - buttonGap * (footerButtonCount - 1)) / footerButtonCount;
        var footerX = contentLeft;
        // When read-only, the first footer button is a back button that closes without saving;
        // otherwise it saves to the current target.
        var done = Button.builder(editable
                        ? Component.translatable(target == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                        ? "screen.phantom_equipment.config.save_global"
                        : "screen.phantom_equipment.config.save_world")
                        : Component.translatable("gui.back"),
                        ignored -> {
                            if (editable) {
                                saveAndClose();
                            } else {
                                closeWithoutSaving();
                            }
                        })
                .bounds(footerX, footerY, footerButtonWidth, FOOTER_HEIGHT)
                .build();
        if (editable) {
            done.setTooltip(Tooltip.create(Component.translatable(target == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                    ? "screen.phantom_equipment.config.save_global.tooltip"
                    : "screen.phantom_equipment.config.save_world.tooltip")));
        }
        doneButton = addRenderableWidget(done);
        footerX += footerButtonWidth + buttonGap;

        var resetButton = Button.builder(Component.translatable("screen.phantom_equipment.config.reset_page"),
                        ignored -> resetCurrentPage())
                .bounds(footerX, footerY, footerButtonWidth, FOOTER_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(target == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                        ? "screen.phantom_equipment.config.reset_page.tooltip.global"
                        : "screen.phantom_equipment.config.reset_page.tooltip.world")))
                .build();
        // Disabled on read-only screens and locked pages, matching the guard inside
        // resetCurrentPage.
        resetButton.active = editable && !isPageLocked(page);
        addRenderableWidget(resetButton);
        footerX += footerButtonWidth + buttonGap;

        if (target == PhantomEquipmentConfig.ConfigTarget.WORLD) {
            var inheritButton = Button.builder(
                            Component.translatable("screen.phantom_equipment.config.restore_global_inheritance"),
                            ignored -> restoreGlobalInheritance())
                    .bounds(footerX, footerY, footerButtonWidth, FOOTER_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(lockState.hasAnyLock()
                            ? "screen.phantom_equipment.config.external_lock.inheritance_tooltip"
                            : "screen.phantom_equipment.config.restore_global_inheritance.tooltip")))
                    .build();
            // Restoring inheritance is refused while any external lock exists, not just a lock on
            // this page.
            inheritButton.active = editable && !lockState.hasAnyLock();
            addRenderableWidget(inheritButton);
            footerX += footerButtonWidth + buttonGap;
        }
        // Cancel takes whatever width remains up to contentRight, absorbing rounding from the
        // equal-width buttons.
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                        ignored -> closeWithoutSaving())
                .bounds(footerX, footerY, contentRight - footerX, FOOTER_HEIGHT)
                .build());

        // Widgets were created at a placeholder position and width; updateRows sets their
        // visibility, activity and real bounds.
        updateRows();
        refreshDoneButton();
    }

    /**
     * In mod settings only the global target exists, so a single inactive full-width label
     * replaces the pair of selector buttons.
     */
    private void addTargetButtons(int panelWidth) {
        if (context == ScreenContext.MOD_SETTINGS) {
            var global = Button.builder(targetTitle(PhantomEquipmentConfig.ConfigTarget.GLOBAL), ignored -> {})
                    .bounds(contentLeft, TARGET_TOP, panelWidth, ROW_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(
                            "screen.phantom_equipment.config.target.global.tooltip")))
                    .build();
            global.active = false;
            addRenderableWidget(global);
            return;
        }
        var gap = 6;
        // Splits the panel into two halves with a 6-pixel gap; the second button runs to
        // contentRight to absorb an odd pixel.
        var width = (panelWidth - gap) / 2;
        for (var candidate : PhantomEquipmentConfig.ConfigTarget.values()) {
            var x = candidate == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                    ? contentLeft : contentLeft + width + gap;
            var buttonWidth = candidate == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                    ? width : contentRight - x;
            var button = Button.builder(targetTitle(candidate), ignored -> requestSwitchTarget(candidate))
                    .bounds(x, TARGET_TOP, buttonWidth, ROW_HEIGHT)
                    .tooltip(Tooltip.create(targetTooltip(candidate)))
                    .build();
            button.active = target != candidate;
            addRenderableWidget(button);
        }
    }

    /**
     * Switching away from a target with unsaved edits first asks for confirmation; confirming
     * discards that target's edits, while declining keeps them and stays on the current target.
     */
    private void requestSwitchTarget(PhantomEquipmentConfig.ConfigTarget newTarget) {
        if (newTarget == null || newTarget == target) {
            return;
        }
        if (editable && isCurrentTargetDirty() && minecraft != null) {
            minecraft.setScreen(new ConfirmScreen(
                    confirmed -> {
                        if (confirmed) {
                            discardCurrentTargetChanges();
                            // Passes false for rebuild because the setScreen(this) call below
                            // re-initialises this screen anyway.
                            changeTarget(newTarget, false);
                        }
                        // Runs for both answers, so the confirm screen always returns here.
                        minecraft.setScreen(this);
                    },
                    Component.translatable("screen.phantom_equipment.config.switch_target.confirm.title"),
                    Component.translatable("screen.phantom_equipment.config.switch_target.confirm.message")
            ));
            return;
        }
        changeTarget(newTarget, true);
    }

    /**
     * Resets scrolling and, if the current page does not exist for the new target, falls back to
     * the first visible page.
     */
    private void changeTarget(PhantomEquipmentConfig.ConfigTarget newTarget, boolean rebuild) {
        target = newTarget;
        refreshTargetState();
        if (!visiblePages.contains(page)) {
            page = visiblePages.getFirst();
        }
        firstVisibleRow = 0;
        if (rebuild) {
            rebuildWidgets();
        }
    }

    /**
     * For the global target, management settings count as part of the change; for the world
     * target, a pending override clear counts even when the rules fingerprint is unchanged.
     */
    private boolean isCurrentTargetDirty() {
        if (target == PhantomEquipmentConfig.ConfigTarget.GLOBAL) {
            return !initialGlobalFingerprint.equals(globalDraft.fingerprint())
                    || !initialManagementFingerprint.equals(workingManagement.fingerprint());
        }
        return clearWorldOverrideRequested || !initialWorldFingerprint.equals(worldDraft.fingerprint());
    }

    /**
     * Restores fresh copies of the snapshots so the snapshots stay untouched; it leaves
     * workingRules pointing at the old object, so changeTarget must run afterwards to re-point it.
     */
    private void discardCurrentTargetChanges() {
        if (target == PhantomEquipmentConfig.ConfigTarget.GLOBAL) {
            globalDraft = initialGlobalRules.copy();
            workingManagement = initialManagement;
        } else {
            worldDraft = initialWorldRules.copy();
            clearWorldOverrideRequested = false;
            restoredWorldFingerprint = null;
        }
    }

    /**
     * The page plan chooses the row kinds from the family and from whether it currently requires a
     * core, so the core and direct rows change whenever the activation setting flips.
     */
    private void addFamilyEntries(int width, PhantomEquipmentKind kind) {
        var coreRequired = workingRules.requiresCore(kind);
        for (var row : PhantomEquipmentConfigPagePlan.familyRows(kind, coreRequired)) {
            switch (row) {
                case MASTER -> addFamilyMaster(width, kind);
                case OCCUPANCY -> addOccupancy(width, kind);
                case DURABILITY -> addDurability(width, kind);
                case IMPACT_FEEDBACK -> addImpactFeedback(width, kind);
                case ACTIVATION -> addActivation(width, kind);
                case PRIMARY_CORE -> addCoreTier(width, kind, PhantomEquipmentTier.PRIMARY,
                        "screen.phantom_equipment.config.primary_core_slots");
                case INTERMEDIATE_CORE -> addCoreTier(width, kind, PhantomEquipmentTier.INTERMEDIATE,
                        "screen.phantom_equipment.config.intermediate_core_slots");
                case ADVANCED_CORE -> addCoreTier(width, kind, PhantomEquipmentTier.ADVANCED,
                        "screen.phantom_equipment.config.advanced_core_slots");
                case DIRECT -> addDirectBranch(width, kind);
                case BRANCH_OPTIONS -> addBranchOptions(width, kind);
                case SWORD_OPTIONS -> addSwordOptions(width);
                case SWORD_TIMING -> addSwordTiming(width);
                case BOW_OPTIONS -> addBowOptions(width);
                case QUOTA_POLICY -> addQuotaPolicy(width, kind);
                case QUOTA_DETAILS -> addQuotaDetails(width, kind);
            }
        }
    }

    /**
     * The master toggle is added as a row that is always enabled, so it stays usable while the
     * family is off; switching it re-evaluates every row's enabled state through updateRows.
     */
    private void addFamilyMaster(int width, PhantomEquipmentKind kind) {
        var key = switch (kind) {
            case ARMOR -> "screen.phantom_equipment.config.armor_enabled";
            case SWORD -> "screen.phantom_equipment.config.sword_enabled";
            case BOW -> "screen.phantom_equipment.config.bow_enabled";
        };
        addBooleanEntry(width, key, workingRules.enabled(kind),
                value -> {
                    switch (kind) {
                        case ARMOR -> workingRules.setArmorEnabled(value);
                        case SWORD -> workingRules.setSwordEnabled(value);
                        case BOW -> workingRules.setBowEnabled(value);
                    }
                    updateRows();
                },
                () -> true,
                key + ".tooltip");
    }

    /**
     * Each family has its own counting flag; its availability is evaluated live through
     * PhantomEquipmentRuleApplicability whenever updateRows runs.
     */
    private void addOccupancy(int width, PhantomEquipmentKind kind) {
        ConfigCell occupancy = switch (kind) {
            case ARMOR -> booleanCell("screen.phantom_equipment.config.count_worn_armor",
                    workingRules.countWornArmorTowardLimit(), workingRules::setCountWornArmorTowardLimit,
                    () -> PhantomEquipmentRuleApplicability.wornArmorCountingApplies(workingRules),
                    "screen.phantom_equipment.config.count_worn_armor.tooltip");
            case SWORD -> booleanCell("screen.phantom_equipment.config.count_held_sword",
                    workingRules.countHeldSwordTowardLimit(), workingRules::setCountHeldSwordTowardLimit,
                    () -> PhantomEquipmentRuleApplicability.heldWeaponCountingApplies(workingRules, kind),
                    "screen.phantom_equipment.config.count_held_sword.tooltip");
            case BOW -> booleanCell("screen.phantom_equipment.config.count_held_bow",
                    workingRules.countHeldBowTowardLimit(), workingRules::setCountHeldBowTowardLimit,
                    () -> PhantomEquipmentRuleApplicability.heldWeaponCountingApplies(workingRules, kind),
                    "screen.phantom_equipment.config.count_held_bow.tooltip");
        };
        addFamilyRow(width, kind, occupancy);
    }

    private void addDurability(int width, PhantomEquipmentKind kind) {
        // Builds the key from the family's serialized name, for example the config prefix plus
        // sword_durability_mode for SWORD.
        var durabilityKey = "screen.phantom_equipment.config." + kind.serializedName() + "_durability_mode";
        var durability = switch (kind) {
            case ARMOR -> workingRules.armorDurabilityMode();
            case SWORD -> workingRules.swordDurabilityMode();
            case BOW -> workingRules.bowDurabilityMode();
        };
        var durabilityMode = durabilityCell(
                durabilityKey,
                kind,
                durability,
                value -> {
                    switch (kind) {
                        case ARMOR -> workingRules.setArmorDurabilityMode(value);
                        case SWORD -> workingRules.setSwordDurabilityMode(value);
                        case BOW -> workingRules.setBowDurabilityMode(value);
                    }
                    updateRows();
                },
                () -> PhantomEquipmentRuleApplicability.familyCanHaveEffectiveItems(workingRules, kind),
                "screen.phantom_equipment.config.durability_mode.tooltip." + kind.serializedName()
        );
        // Armor inherits durability enchantments from worn armor, while swords and bows use the
        // main-hand variant keyed by their serialized name.
        var durabilityInheritance = kind == PhantomEquipmentKind.ARMOR
                ? booleanCell(
                "screen.phantom_equipment.config.inherit_worn_armor_durability_enchantments",
                workingRules.inheritWornArmorDurabilityEnchantments(),
                workingRules::setInheritWornArmorDurabilityEnchantments,
                () -> PhantomEquipmentRuleApplicability.durabilityEnchantmentInheritanceApplies(workingRules, kind),
                "screen.phantom_equipment.config.inherit_worn_armor_durability_enchantments.tooltip"
        )
                : booleanCell(
                "screen.phantom_equipment.config." + kind.serializedName() + "_inherit_main_hand_durability_enchantments",
                workingRules.inheritMainHandDurabilityEnchantments(kind),
                value -> workingRules.setInheritMainHandDurabilityEnchantments(kind, value),
                () -> PhantomEquipmentRuleApplicability.durabilityEnchantmentInheritanceApplies(workingRules, kind),
                "screen.phantom_equipment.config." + kind.serializedName()
                        + "_inherit_main_hand_durability_enchantments.tooltip"
        );
        addFamilyRow(width, kind, durabilityMode, durabilityInheritance);
    }

    /**
     * Armor has no impact feedback option, so this adds no row for it.
     */
    private void addImpactFeedback(int width, PhantomEquipmentKind kind) {
        if (kind == PhantomEquipmentKind.ARMOR) {
            return;
        }
        var key = "screen.phantom_equipment.config." + kind.serializedName() + "_impact_feedback";
        var enabled = kind == PhantomEquipmentKind.SWORD
                ? workingRules.allowPhantomSwordImpactFeedback()
                : workingRules.allowPhantomBowImpactFeedback();
        addFamilyRow(width, kind, booleanCell(key, enabled,
                value -> {
                    if (kind == PhantomEquipmentKind.SWORD) {
                        workingRules.setAllowPhantomSwordImpactFeedback(value);
                    } else {
                        workingRules.setAllowPhantomBowImpactFeedback(value);
                    }
                },
                () -> PhantomEquipmentRuleApplicability.familyCanHaveEffectiveItems(workingRules, kind),
                key + ".tooltip"));
    }

    private void addActivation(int width, PhantomEquipmentKind kind) {
        var key = switch (kind) {
            case ARMOR -> "screen.phantom_equipment.config.slot_access";
            case SWORD -> "screen.phantom_equipment.config.sword_slot_access";
            case BOW -> "screen.phantom_equipment.config.bow_slot_access";
        };
        addFamilyRow(width, kind, coreModeCell(key, workingRules.requiresCore(kind),
                value -> {
                    switch (kind) {
                        case ARMOR -> workingRules.setRequirePhantomArmorCore(value);
                        case SWORD -> workingRules.setRequirePhantomSwordCore(value);
                        case BOW -> workingRules.setRequirePhantomBowCore(value);
                    }
                    // Switching between core-required and direct access changes which rows exist,
                    // so the page is rebuilt and scrolled to the end, where the rows that changed
                    // appear.
                    firstVisibleRow = Integer.MAX_VALUE;
                    rebuildWidgets();
                },
                () -> true,
                key + ".tooltip"));
    }

    private void addCoreTier(
            int width,
            PhantomEquipmentKind kind,
            PhantomEquipmentTier tier,
            String capacityKey
    ) {
        // Pairs the slot-count slider, 0 up to the rules' per-family maximum, with that tier's
        // scale percentage on one row.
        addFamilyRow(width, kind, integerSliderCell(capacityKey,
                        workingRules.coreSlotCount(kind, tier), 0,
                        PhantomEquipmentRules.maxCoreSlotCount(kind),
                        value -> workingRules.setCoreSlotCount(kind, tier, value),
                        Component.translatable(capacityKey + ".tooltip", kindTitle(kind)),
                        () -> PhantomEquipmentRuleApplicability.coreCapacityApplies(workingRules, kind)),
                scalePercentCell(scaleKey(kind, tier),
                        scalePercent(kind, tier),
                        value -> setScalePercent(kind, tier, value),
                        () -> PhantomEquipmentRuleApplicability.coreTierEffectsApply(workingRules, kind, tier),
                        scaleTooltipKey(kind, scaleKey(kind, tier))));
    }

    private void addDirectBranch(int width, PhantomEquipmentKind kind) {
        var capacityKey = directCapacityKey(kind);
        // The direct-branch row pairs the coreless slot cap with the coreless scale, each gated by
        // its own applicability check.
        addFamilyRow(width, kind, integerSliderCell(capacityKey,
                        directCapacityValue(kind), 0, directCapacityMaximum(kind),
                        value -> setDirectCapacity(kind, value),
                        Component.translatable(capacityKey + ".tooltip"),
                        () -> PhantomEquipmentRuleApplicability.directCapacityApplies(workingRules, kind)),
                scalePercentCell(directScaleKey(kind), directScalePercent(kind),
                        value -> setDirectScalePercent(kind, value),
                        () -> PhantomEquipmentRuleApplicability.directEffectsApply(workingRules, kind),
                        scaleTooltipKey(kind, directScaleKey(kind))));
    }

    private void addBranchOptions(int width, PhantomEquipmentKind kind) {
        var fullEnhancementsKey = fullEnhancementsKey(kind);
        var fullEnhancements = booleanCell(fullEnhancementsKey,
                workingRules.usesFullStackEnhancements(kind),
                value -> workingRules.setUseFullStackEnhancements(kind, value),
                () -> PhantomEquipmentRuleApplicability.storedEnhancementToggleApplies(workingRules, kind),
                fullEnhancementsKey + ".tooltip"
        );
        // Armor has no main-hand inheritance toggle, so its branch-options row holds one cell
        // instead of two.
        if (kind == PhantomEquipmentKind.ARMOR) {
            addFamilyRow(width, kind, fullEnhancements);
        } else {
            addFamilyRow(width, kind, fullEnhancements, mainHandInheritanceCell(kind));
        }
    }

    private void addSwordOptions(int width) {
        var kind = PhantomEquipmentKind.SWORD;
        addFamilyRow(width, kind, booleanCell(
                "screen.phantom_equipment.config.sword_allow_any_item",
                workingRules.allowAnyItemInPhantomSwordSlots(),
                workingRules::setAllowAnyItemInPhantomSwordSlots,
                () -> PhantomEquipmentRuleApplicability.familyCanHaveEffectiveItems(workingRules, kind),
                "screen.phantom_equipment.config.sword_allow_any_item.tooltip"
        ));
    }

    /**
     * Attack strength is a one-decimal percentage, while both intervals are whole ticks (0 to 40
     * and 0 to 10) rounded from the slider's double value.
     */
    private void addSwordTiming(int width) {
        var kind = PhantomEquipmentKind.SWORD;
        addFamilyRow(width,
                kind,
                percentCell(
                        "screen.phantom_equipment.config.sword_minimum_strength",
                        workingRules.phantomSwordMinimumAttackStrengthPercent(),
                        workingRules::setPhantomSwordMinimumAttackStrengthPercent,
                        () -> PhantomEquipmentRuleApplicability.familyCanHaveEffectiveItems(workingRules, kind),
                        "screen.phantom_equipment.config.sword_minimum_strength.tooltip"
                ),
                rangeCell(
                        "screen.phantom_equipment.config.sword_trigger_interval", 0.0D, 40.0D,
                        workingRules.phantomSwordMinimumTriggerIntervalTicks(), 0,
                        value -> workingRules.setPhantomSwordMinimumTriggerIntervalTicks((int) Math.round(value)),
                        () -> PhantomEquipmentRuleApplicability.familyCanHaveEffectiveItems(workingRules, kind),
                        "screen.phantom_equipment.config.sword_trigger_interval.tooltip"
                ),
                rangeCell(
                        "screen.phantom_equipment.config.sword_shot_interval", 0.0D, 10.0D,
                        workingRules.phantomSwordShotIntervalTicks(), 0,
                        value -> workingRules.setPhantomSwordShotIntervalTicks((int) Math.round(value)),
                        () -> PhantomEquipmentRuleApplicability.multipleEffectiveSlotsPossible(workingRules, kind),
                        "screen.phantom_equipment.config.sword_shot_interval.tooltip"
                )
        );
    }

    private void addBowOptions(int width) {
        var kind = PhantomEquipmentKind.BOW;
        addFamilyRow(width,
                kind,
                percentCell(
                        "screen.phantom_equipment.config.bow_minimum_charge",
                        workingRules.phantomBowMinimumChargePercent(),
                        workingRules::setPhantomBowMinimumChargePercent,
                        () -> PhantomEquipmentRuleApplicability.familyCanHaveEffectiveItems(workingRules, kind),
                        "screen.phantom_equipment.config.bow_minimum_charge.tooltip"
                ),
                rangeCell(
                        "screen.phantom_equipment.config.bow_trigger_interval", 0.0D, 40.0D,
                        workingRules.phantomBowMinimumTriggerIntervalTicks(), 0,
                        value -> workingRules.setPhantomBowMinimumTriggerIntervalTicks((int) Math.round(value)),
                        () -> PhantomEquipmentRuleApplicability.familyCanHaveEffectiveItems(workingRules, kind),
                        "screen.phantom_equipment.config.bow_trigger_interval.tooltip"
                ),
                rangeCell(
                        "screen.phantom_equipment.config.bow_shot_interval", 0.0D, 10.0D,
                        workingRules.phantomBowShotIntervalTicks(), 0,
                        value -> workingRules.setPhantomBowShotIntervalTicks((int) Math.round(value)),
                        () -> PhantomEquipmentRuleApplicability.multipleEffectiveSlotsPossible(workingRules, kind),
                        "screen.phantom_equipment.config.bow_shot_interval.tooltip"
                )
        );
    }

    private ConfigCell mainHandInheritanceCell(PhantomEquipmentKind kind) {
        var key = "screen.phantom_equipment.config." + kind.serializedName()
                + "_inherit_main_hand_enchantments";
        return booleanCell(key, workingRules.inheritMainHandEnchantments(kind),
                value -> workingRules.setInheritMainHandEnchantments(kind, value),
                () -> PhantomEquipmentRuleApplicability.weaponEnchantmentInheritanceApplies(workingRules, kind),
                key + ".tooltip");
    }

    /**
     * Puts the vanilla-equipment toggle beside the duplicate policy cycle for the family.
     */
    private void addQuotaPolicy(int width, PhantomEquipmentKind kind) {
        var vanillaKey = "screen.phantom_equipment.config.allow_vanilla_" + kind.serializedName();
        addFamilyRow(width, kind,
                booleanCell(vanillaKey, workingRules.allowVanillaEquipment(kind),
                        value -> workingRules.setAllowVanillaEquipment(kind, value),
                        () -> PhantomEquipmentRuleApplicability.vanillaEquipmentToggleApplies(workingRules, kind),
                        vanillaKey + ".tooltip"),
                duplicatePolicyCell(kind));
    }

    /**
     * Armor gets an extra duplicate-items toggle ahead of the per-mod quota button, so its row has
     * two cells where other families have one.
     */
    private void addQuotaDetails(int width, PhantomEquipmentKind kind) {
        var cells = new ArrayList<ConfigCell>();
        if (kind == PhantomEquipmentKind.ARMOR) {
            cells.add(booleanCell(
                    "screen.phantom_equipment.config.allow_duplicate_armor_items",
                    workingRules.allowDuplicateArmorItems(),
                    value -> {
                        workingRules.setAllowDuplicateArmorItems(value);
                        updateRows();
                    },
                    () -> PhantomEquipmentRuleApplicability.duplicateArmorItemsApply(workingRules),
                    "screen.phantom_equipment.config.allow_duplicate_armor_items.tooltip"
            ));
        }
        cells.add(modQuotaEditorCell(kind));
        addFamilyRow(width, kind, cells.toArray(ConfigCell[]::new));
    }

    /**
     * The overview page has only the keep-on-death toggle.
     */
    private void addOverviewEntries(int width) {
        addBooleanEntry(width, "screen.phantom_equipment.config.keep_on_death",
                workingRules.keepPhantomEquipmentOnDeath(),
                this::setKeepOnDeath,
                () -> true,
                "screen.phantom_equipment.config.keep_on_death.tooltip");
    }

    /**
     * Each cycle button rebuilds the whole settings value through setManagement, passing the
     * current values for the fields it does not change.
     */
    private void addManagementEntries(int width) {
        var createWorldMode = CycleButton.builder(PhantomEquipmentRulesConfigScreen::createWorldModeTitle)
                .withValues(PhantomEquipmentConfig.CreateWorldConfigMode.values())
                .withInitialValue(workingManagement.createWorldConfigMode())
                .create(
                        0,
                        0,
                        width,
                        ROW_HEIGHT,
                        Component.translatable("screen.phantom_equipment.config.create_world_mode"),
                        (button, value) -> setManagement(
                                workingManagement.editMode(),
                                workingManagement.worldEditPermissionLevel(),
                                workingManagement.globalEditPermissionLevel(),
                                value
                        )
                );
        addEntry(createWorldMode, "screen.phantom_equipment.config.create_world_mode.tooltip", () -> true);

        var editMode = CycleButton.builder(PhantomEquipmentRulesConfigScreen::editModeTitle)
                .withValues(PhantomEquipmentConfig.ConfigEditMode.values())
                .withInitialValue(workingManagement.editMode())
                .create(
                        0,
                        0,
                        width,
                        ROW_HEIGHT,
                        Component.translatable("screen.phantom_equipment.config.edit_mode"),
                        (button, value) -> {
                            setManagement(
                                    value,
                                    workingManagement.worldEditPermissionLevel(),
                                    workingManagement.globalEditPermissionLevel(),
                                    workingManagement.createWorldConfigMode()
                            );
                            // A change of edit mode rebuilds the page, unlike the other management
                            // options here.
                            rebuildWidgets();
                        }
                );
        addEntry(editMode, "screen.phantom_equipment.config.edit_mode.tooltip", () -> true);

        // Permission levels cycle through 2, 3 and 4 only.
        var worldPermissionLevel = CycleButton.builder(PhantomEquipmentRulesConfigScreen::permissionLevelTitle)
                .withValues(2, 3, 4)
                .withInitialValue(workingManagement.worldEditPermissionLevel())
                .create(
                        0,
                        0,
                        width,
                        ROW_HEIGHT,
                        Component.translatable("screen.phantom_equipment.config.world_permission_level"),
                        (button, value) -> setManagement(
                                workingManagement.editMode(),
                                value,
                                workingManagement.globalEditPermissionLevel(),
                                workingManagement.createWorldConfigMode()
                        )
                );
        // The permission-level rows are usable only when the edit mode is OPERATOR or EVERYONE.
        addEntry(worldPermissionLevel, "screen.phantom_equipment.config.world_permission_level.tooltip",
                () -> workingManagement.editMode() == PhantomEquipmentConfig.ConfigEditMode.OPERATOR
                        || workingManagement.editMode() == PhantomEquipmentConfig.ConfigEditMode.EVERYONE);

        var globalPermissionLevel = CycleButton.builder(PhantomEquipmentRulesConfigScreen::permissionLevelTitle)
                .withValues(2, 3, 4)
                .withInitialValue(workingManagement.globalEditPermissionLevel())
                .create(
                        0,
                        0,
                        width,
                        ROW_HEIGHT,
                        Component.translatable("screen.phantom_equipment.config.global_permission_level"),
                        (button, value) -> setManagement(
                                workingManagement.editMode(),
                                workingManagement.worldEditPermissionLevel(),
                                value,
                                workingManagement.createWorldConfigMode()
                        )
                );
        addEntry(globalPermissionLevel, "screen.phantom_equipment.config.global_permission_level.tooltip",
                () -> workingManagement.editMode() == PhantomEquipmentConfig.ConfigEditMode.OPERATOR
                        || workingManagement.editMode() == PhantomEquipmentConfig.ConfigEditMode.EVERYONE);

        // The policy activation entry exists only when editing the global target from mod
        // settings; it is clickable only with no lock, no pending activation and no unsaved global
        // or management edits.
        if (context == ScreenContext.MOD_SETTINGS
                && target == PhantomEquipmentConfig.ConfigTarget.GLOBAL) {
            policyActivationButton = Button.builder(
                            Component.translatable(policyActivationPending
                                    ? "screen.phantom_equipment.config.external_lock.activation.pending"
                                    : "screen.phantom_equipment.config.external_lock.activation.entry"),
                            ignored -> openPolicyActivationScreen())
                    .bounds(0, 0, width, ROW_HEIGHT)
                    .build();
            addEntry(policyActivationButton, "screen.phantom_equipment.config."
                            + (policyActivationPending
                            ? "external_lock.activation.pending.tooltip"
                            : "external_lock.activation.entry.tooltip"),
                    () -> !lockState.hasAnyLock()
                            && !policyActivationPending
                            && !isCurrentTargetDirty());
        }
    }

    /**
     * Each advanced topic is a button showing a live summary that opens a separate editor; the
     * true flag keeps these buttons clickable on read-only screens, so the rules can still be
     * viewed.
     */
    private void addAdvancedEntries(int width) {
        var modAccess = Button.builder(guidedModAccessSummary(), ignored -> openModAccessEditor())
                .bounds(0, 0, width, ROW_HEIGHT)
                .build();
        addEntry(modAccess, "screen.phantom_equipment.config.guided.mod_access.tooltip", () -> true, true);

        var itemAccess = Button.builder(guidedItemAccessSummary(), ignored -> openItemAccessEditor())
                .bounds(0, 0, width, ROW_HEIGHT)
                .build();
        addEntry(itemAccess, "screen.phantom_equipment.config.guided.item_access.tooltip", () -> true, true);

        var itemLimits = Button.builder(guidedItemLimitSummary(), ignored -> openItemLimitEditor())
                .bounds(0, 0, width, ROW_HEIGHT)
                .build();
        addEntry(itemLimits, "screen.phantom_equipment.config.guided.item_limits.tooltip", () -> true, true);

        var specificCompatibility = Button.builder(guidedSpecificCompatibilitySummary(),
                        ignored -> openSpecificCompatibilityEditor())
                .bounds(0, 0, width, ROW_HEIGHT)
                .build();
        addEntry(specificCompatibility,
                "screen.phantom_equipment.config.guided.specific_compatibility.tooltip",
                () -> true, true);
    }

    private void addListEditorEntry(
            int width,
            String titleKey,
            String helpKey,
            List<String> values,
            Predicate<String> validator,
            Consumer<List<String>> consumer,
            String tooltipKey,
            BooleanSupplier enabled
    ) {
        var button = Button.builder(listSummary(titleKey, values),
                        ignored -> openListEditor(titleKey, helpKey, values, validator, consumer))
                .bounds(0, 0, width, ROW_HEIGHT)
                .build();
        addEntry(button, tooltipKey, enabled);
    }

    /**
     * Builds a cell with a slider and an exact-number box that stay in sync. The syncing flag
     * lives in a one-element array because the lambdas need shared mutable state; it stops one
     * widget's update from echoing back into the other.
     */
    private ConfigCell integerSliderCell(
            String labelKey,
            int currentValue,
            int minimum,
            int maximum,
            IntConsumer consumer,
            Component tooltip,
            BooleanSupplier enabled
    ) {
        var label = Component.translatable(labelKey);
        var syncing = new boolean[]{false};
        var exactInput = new EditBox(font, 0, 0, INTEGER_INPUT_WIDTH, ROW_HEIGHT,
                Component.translatable("screen.phantom_equipment.config.precise_capacity_input", label));
        // The length cap is the wider of the two bounds' digit counts; for 0 to 240, that is 3
        // characters.
        exactInput.setMaxLength(Math.max(Integer.toString(minimum).length(), Integer.toString(maximum).length()));
        exactInput.setFilter(value -> isValidCapacityInput(value, minimum, maximum));
        exactInput.setValue(Integer.toString(currentValue));

        // Created with a placeholder width of 1 and a zero position; layoutCell assigns the real
        // geometry.
        var slider = new IntegerRangeSlider(0, 0, 1, ROW_HEIGHT,
                label, minimum, maximum, currentValue, value -> {
            // The slider always pushes its value into the rules, then mirrors it into the text box
            // unless the text box itself caused this change.
            consumer.accept(value);
            if (!syncing[0]) {
                syncing[0] = true;
                exactInput.setValue(Integer.toString(value));
                exactInput.setTextColor(0xFFFFFF);
                syncing[0] = false;
                refreshDoneButton();
                updateRows();
            }
        });
        // An empty box leaves the rules unchanged and only marks the box and re-checks Done, so
        // the user can clear the box and type a new number.
        exactInput.setResponder(value -> {
            if (syncing[0]) {
                return;
            }
            if (value.isEmpty()) {
                exactInput.setTextColor(0xFF5555);
                refreshDoneButton();
                return;
            }
            // Safe to parse: the filter only accepts empty text, or digits within the bounds, and
            // the empty case returned above.
            var parsed = Integer.parseInt(value);
            syncing[0] = true;
            // Moves the slider without notifying it, then calls the consumer directly so the value
            // reaches the rules exactly once.
            slider.setCurrentValue(parsed, false);
            consumer.accept(parsed);
            exactInput.setTextColor(0xFFFFFF);
            syncing[0] = false;
            refreshDoneButton();
            updateRows();
        });
        slider.setTooltip(Tooltip.create(tooltip));
        exactInput.setTooltip(Tooltip.create(tooltip));

        addRenderableWidget(slider);
        addRenderableWidget(exactInput);
        exactNumberFields.add(exactInput);
        // Both widgets share the row's enabled supplier, and neither stays clickable on read-only
        // screens.
        return new ConfigCell(List.of(slider, exactInput), List.of(enabled, enabled),
                List.of(false, false), CellLayout.SLIDER_AND_NUMBER);
    }

    /**
     * Acts as an input filter, so a keystroke that would produce an invalid value is rejected
     * outright. Empty text is allowed so the box can be cleared; only digits are accepted, so a
     * minus sign cannot be typed. For 0 to 240, typing 250 is refused.
     */
    private static boolean isValidCapacityInput(String value, int minimum, int maximum) {
        if (value.isEmpty()) {
            return true;
        }
        if (!value.chars().allMatch(Character::isDigit)) {
            return false;
        }
        try {
            var parsed = Integer.parseInt(value);
            return parsed >= minimum && parsed <= maximum;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * The choices come from PhantomEquipmentRuleApplicability for the family; a change rebuilds
     * the page because the mod quota button's summary and tooltip depend on the policy.
     */
    private ConfigCell duplicatePolicyCell(PhantomEquipmentKind kind) {
        var values = PhantomEquipmentRuleApplicability.duplicatePolicyValues(kind);
        var key = "screen.phantom_equipment.config." + kind.serializedName() + "_duplicate_policy";
        var button = CycleButton.builder(PhantomEquipmentRulesConfigScreen::duplicatePolicyTitle)
                .withValues(values)
                .withInitialValue(workingRules.duplicatePolicy(kind))
                .create(
                        0,
                        0,
                        1,
                        ROW_HEIGHT,
                        Component.translatable(key),
                        (ignored, value) -> {
                            workingRules.setDuplicatePolicy(kind, value);
                            rebuildWidgets();
                        }
                );
        return simpleCell(button,
                Component.translatable(key + ".tooltip"),
                () -> PhantomEquipmentRuleApplicability.duplicatePolicyApplies(workingRules, kind),
                false);
    }

    /**
     * The quota button's label and tooltip differ depending on whether the family uses
     * PER_MOD_LIMIT; it stays clickable on read-only screens so limits can be viewed.
     */
    private ConfigCell modQuotaEditorCell(PhantomEquipmentKind kind) {
        var perModLimit = workingRules.duplicatePolicy(kind) == PhantomEquipmentRules.DuplicatePolicy.PER_MOD_LIMIT;
        var tooltipKey = "screen.phantom_equipment.config." + (perModLimit
                ? "mod_quota_editor.tooltip" : "mod_quota_editor.inactive_tooltip");
        var button = Button.builder(modQuotaEditorSummary(kind), ignored -> openModQuotaEditor(kind))
                .bounds(0, 0, 1, ROW_HEIGHT)
                .build();
        var tooltip = perModLimit
                ? Component.translatable(tooltipKey, kindTitle(kind))
                : Component.translatable(tooltipKey);
        return simpleCell(button, tooltip,
                () -> PhantomEquipmentRuleApplicability.modQuotaEditorApplies(workingRules, kind),
                true);
    }

    private ConfigCell booleanCell(
            String labelKey,
            boolean currentValue,
            Consumer<Boolean> setter,
            BooleanSupplier enabled,
            String tooltipKey
    ) {
        // Each toggle writes through its setter and then refreshes every row, since other rows'
        // applicability checks may depend on the new value.
        var button = CycleButton.onOffBuilder(currentValue)
                .create(
                        0,
                        0,
                        1,
                        ROW_HEIGHT,
                        Component.translatable(labelKey),
                        (ignored, value) -> {
                            setter.accept(value);
                            updateRows();
                        }
                );
        return simpleCell(button, Component.translatable(tooltipKey), enabled, false);
    }

    private ConfigCell durabilityCell(
            String labelKey,
            PhantomEquipmentKind kind,
            PhantomEquipmentRules.DurabilityMode current,
            Consumer<PhantomEquipmentRules.DurabilityMode> setter,
            BooleanSupplier enabled,
            String tooltipKey
    ) {
        // The current mode is normalised for the family first, so the initial value is one of the
        // values offered.
        var button = CycleButton.builder(PhantomEquipmentRulesConfigScreen::durabilityModeTitle)
                .withValues(PhantomEquipmentRules.supportedDurabilityModes(kind))
                .withInitialValue(PhantomEquipmentRules.normalizeDurabilityMode(kind, current))
                .create(
                        0,
                        0,
                        1,
                        ROW_HEIGHT,
                        Component.translatable(labelKey),
                        (ignored, value) -> {
                            setter.accept(value);
                            updateRows();
                        }
                );
        return simpleCell(button, Component.translatable(tooltipKey), enabled, false);
    }

    private ConfigCell coreModeCell(
            String labelKey,
            boolean requiresCore,
            Consumer<Boolean> setter,
            BooleanSupplier enabled,
            String tooltipKey
    ) {
        // Presents the requires-core boolean as a two-value cycle, translating in both directions
        // through SlotAccessMode.
        var button = CycleButton.builder(SlotAccessMode::title)
                .withValues(SlotAccessMode.values())
                .withInitialValue(SlotAccessMode.fromRequiresCore(requiresCore))
                .create(
                        0,
                        0,
                        1,
                        ROW_HEIGHT,
                        Component.translatable(labelKey),
                        (ignored, value) -> setter.accept(value.requiresCore())
                );
        return simpleCell(button, Component.translatable(tooltipKey), enabled, false);
    }

    private ConfigCell percentCell(
            String labelKey,
            double currentValue,
            DoubleConsumer setter,
            BooleanSupplier enabled,
            String tooltipKey
    ) {
        // A 0 to 100 slider with one decimal place, labelled with a percent sign.
        var slider = new RangeSlider(0, 0, 1, ROW_HEIGHT,
                Component.translatable(labelKey), 0.0D, 100.0D,
                currentValue, 1, value -> {
            setter.accept(value);
            updateRows();
        }).showPercentSuffix();
        return simpleCell(slider, Component.translatable(tooltipKey), enabled, false);
    }

    /**
     * Works like integerSliderCell, but with one-decimal percentages parsed and formatted by
     * PhantomEquipmentDecimalInput; the 5-character cap fits a value such as 100.0.
     */
    private ConfigCell scalePercentCell(
            String labelKey,
            double currentValue,
            DoubleConsumer setter,
            BooleanSupplier enabled,
            String tooltipKey
    ) {
        var label = Component.translatable(labelKey);
        var tooltip = Component.translatable(tooltipKey);
        var syncing = new boolean[]{false};
        var exactInput = new EditBox(font, 0, 0, INTEGER_INPUT_WIDTH, ROW_HEIGHT,
                Component.translatable("screen.phantom_equipment.config.precise_percentage_input", label));
        exactInput.setMaxLength(5);
        exactInput.setFilter(value -> PhantomEquipmentDecimalInput.isValid(value, 0.0D, 100.0D, 1));
        exactInput.setValue(PhantomEquipmentDecimalInput.format(currentValue, 1));

        var slider = new RangeSlider(0, 0, 1, ROW_HEIGHT,
                label, 0.0D, 100.0D, currentValue, 1, value -> {
            setter.accept(value);
            if (!syncing[0]) {
                syncing[0] = true;
                exactInput.setValue(PhantomEquipmentDecimalInput.format(value, 1));
                exactInput.setTextColor(0xFFFFFF);
                syncing[0] = false;
                refreshDoneButton();
                updateRows();
            }
        }).showPercentSuffix();
        exactInput.setResponder(value -> {
            if (syncing[0]) {
                return;
            }
            if (value.isEmpty()) {
                exactInput.setTextColor(0xFF5555);
                refreshDoneButton();
                return;
            }
            // Passes the slider's quantised value to the setter instead of the raw parse, so the
            // stored value always matches the slider's step.
            var parsed = PhantomEquipmentDecimalInput.parse(value);
            syncing[0] = true;
            slider.setCurrentValue(parsed, false);
            setter.accept(slider.currentValue());
            exactInput.setTextColor(0xFFFFFF);
            syncing[0] = false;
            refreshDoneButton();
            updateRows();
        });
        slider.setTooltip(Tooltip.create(tooltip));
        exactInput.setTooltip(Tooltip.create(tooltip));

        addRenderableWidget(slider);
        addRenderableWidget(exactInput);
        exactNumberFields.add(exactInput);
        return new ConfigCell(List.of(slider, exactInput), List.of(enabled, enabled),
                List.of(false, false), CellLayout.SLIDER_AND_NUMBER);
    }

    /**
     * A general slider cell; with 0 decimals its label shows whole numbers, and the callers round
     * the value to int themselves.
     */
    private ConfigCell rangeCell(
            String labelKey,
            double minimum,
            double maximum,
            double currentValue,
            int decimals,
            DoubleConsumer setter,
            BooleanSupplier enabled,
            String tooltipKey
    ) {
        var slider = new RangeSlider(0, 0, 1, ROW_HEIGHT,
                Component.translatable(labelKey), minimum, maximum,
                currentValue, decimals, value -> {
            setter.accept(value);
            updateRows();
        });
        return simpleCell(slider, Component.translatable(tooltipKey), enabled, false);
    }

    /**
     * Armor scale keys carry no family prefix, for example the config prefix plus primary_scale,
     * while swords and bows add sword_ or bow_.
     */
    private static String scaleKey(PhantomEquipmentKind kind, PhantomEquipmentTier tier) {
        var tierName = tier.serializedName();
        return switch (kind) {
            case ARMOR -> "screen.phantom_equipment.config." + tierName + "_scale";
            case SWORD -> "screen.phantom_equipment.config.sword_" + tierName + "_scale";
            case BOW -> "screen.phantom_equipment.config.bow_" + tierName + "_scale";
        };
    }

    /**
     * Armor has a tooltip per tier; swords and bows share one scale tooltip across all tiers.
     */
    private static String scaleTooltipKey(PhantomEquipmentKind kind, String labelKey) {
        return switch (kind) {
            case ARMOR -> labelKey + ".tooltip";
            case SWORD -> "screen.phantom_equipment.config.sword_scale.tooltip";
            case BOW -> "screen.phantom_equipment.config.bow_scale.tooltip";
        };
    }

    /**
     * Reads the tier scale for the family from the matching workingRules getter; setScalePercent
     * below is its write-side mirror.
     */
    private double scalePercent(PhantomEquipmentKind kind, PhantomEquipmentTier tier) {
        return switch (kind) {
            case ARMOR -> switch (tier) {
                case PRIMARY -> workingRules.primaryPhantomArmorScalePercent();
                case INTERMEDIATE -> workingRules.intermediatePhantomArmorScalePercent();
                case ADVANCED -> workingRules.advancedPhantomArmorScalePercent();
            };
            case SWORD -> switch (tier) {
                case PRIMARY -> workingRules.primaryPhantomSwordScalePercent();
                case INTERMEDIATE -> workingRules.intermediatePhantomSwordScalePercent();
                case ADVANCED -> workingRules.advancedPhantomSwordScalePercent();
            };
            case BOW -> switch (tier) {
                case PRIMARY -> workingRules.primaryPhantomBowScalePercent();
                case INTERMEDIATE -> workingRules.intermediatePhantomBowScalePercent();
                case ADVANCED -> workingRules.advancedPhantomBowScalePercent();
            };
        };
    }

    private void setScalePercent(PhantomEquipmentKind kind, PhantomEquipmentTier tier, double value) {
        switch (kind) {
            case ARMOR -> {
                switch (tier) {
                    case PRIMARY -> workingRules.setPrimaryPhantomArmorScalePercent(value);
                    case INTERMEDIATE -> workingRules.setIntermediatePhantomArmorScalePercent(value);
                    case ADVANCED -> workingRules.setAdvancedPhantomArmorScalePercent(value);
                }
            }
            case SWORD -> {
                switch (tier) {
                    case PRIMARY -> workingRules.setPrimaryPhantomSwordScalePercent(value);
                    case INTERMEDIATE -> workingRules.setIntermediatePhantomSwordScalePercent(value);
                    case ADVANCED -> workingRules.setAdvancedPhantomSwordScalePercent(value);
                }
            }
            case BOW -> {
                switch (tier) {
                    case PRIMARY -> workingRules.setPrimaryPhantomBowScalePercent(value);
                    case INTERMEDIATE -> workingRules.setIntermediatePhantomBowScalePercent(value);
                    case ADVANCED -> workingRules.setAdvancedPhantomBowScalePercent(value);
                }
            }
        }
    }

    private static String directCapacityKey(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> "screen.phantom_equipment.config.max_armor_slots_per_part";
            case SWORD -> "screen.phantom_equipment.config.max_sword_slots";
            case BOW -> "screen.phantom_equipment.config.max_bow_slots";
        };
    }

    private int directCapacityValue(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> workingRules.maxArmorSlotsPerPart();
            case SWORD -> workingRules.maxSwordSlots();
            case BOW -> workingRules.maxBowSlots();
        };
    }

    /**
     * Upper slider bound for the direct slot count: 120 per part for armor, 240 for swords and
     * bows.
     */
    private static int directCapacityMaximum(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> 120;
            case SWORD -> 240;
            case BOW -> 240;
        };
    }

    private void setDirectCapacity(PhantomEquipmentKind kind, int value) {
        switch (kind) {
            case ARMOR -> workingRules.setMaxArmorSlotsPerPart(value);
            case SWORD -> workingRules.setMaxSwordSlots(value);
            case BOW -> workingRules.setMaxBowSlots(value);
        }
    }

    private static String directScaleKey(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> "screen.phantom_equipment.config.direct_scale";
            case SWORD -> "screen.phantom_equipment.config.sword_coreless_scale";
            case BOW -> "screen.phantom_equipment.config.bow_coreless_scale";
        };
    }

    private double directScalePercent(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> workingRules.corelessPhantomArmorScalePercent();
            case SWORD -> workingRules.corelessPhantomSwordScalePercent();
            case BOW -> workingRules.corelessPhantomBowScalePercent();
        };
    }

    private void setDirectScalePercent(PhantomEquipmentKind kind, double value) {
        switch (kind) {
            case ARMOR -> workingRules.setCorelessPhantomArmorScalePercent(value);
            case SWORD -> workingRules.setCorelessPhantomSwordScalePercent(value);
            case BOW -> workingRules.setCorelessPhantomBowScalePercent(value);
        }
    }

    private static String fullEnhancementsKey(PhantomEquipmentKind kind) {
        return "screen.phantom_equipment.config.full_enhancements_" + kind.serializedName();
    }

    /**
     * The enabled supplier makes every cell in the row follow the family master toggle. Below a
     * width of 300, multi-cell rows split one cell per row; below 420, three cells become two plus
     * one; otherwise all cells share one row. With the 460 panel, everything stays on one row.
     */
    private void addFamilyRow(int width, PhantomEquipmentKind kind, ConfigCell... cells) {
        BooleanSupplier enabled = () -> workingRules.enabled(kind);
        if (width < 300 && cells.length > 1) {
            for (var cell : cells) {
                addConfigRow(enabled, cell);
            }
        } else if (width < 420 && cells.length == 3) {
            addConfigRow(enabled, cells[0], cells[1]);
            addConfigRow(enabled, cells[2]);
        } else {
            addConfigRow(enabled, cells);
        }
    }

    private void addConfigRow(BooleanSupplier enabled, ConfigCell... cells) {
        // The row index is the entry count before adding, so it matches the entry's list position.
        entries.add(new ConfigEntry(List.of(cells), entries.size(), enabled));
    }

    /**
     * Registers the widget as renderable and wraps it as a single full-width cell.
     */
    private ConfigCell simpleCell(
            AbstractWidget widget,
            Component tooltip,
            BooleanSupplier enabled,
            boolean navigableWhenReadOnly
    ) {
        widget.setTooltip(Tooltip.create(tooltip));
        addRenderableWidget(widget);
        return new ConfigCell(List.of(widget), List.of(enabled), List.of(navigableWhenReadOnly),
                CellLayout.FULL_WIDTH);
    }

    private static Component kindTitle(PhantomEquipmentKind kind) {
        // A null kind falls back to the armor title.
        var resolved = kind == null ? PhantomEquipmentKind.ARMOR : kind;
        return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.kind."
                + resolved.serializedName());
    }

    /**
     * The row is always enabled; only the cell's own supplier decides whether the toggle can be
     * used.
     */
    private void addBooleanEntry(
            int width,
            String labelKey,
            boolean currentValue,
            Consumer<Boolean> setter,
            BooleanSupplier enabled,
            String tooltipKey
    ) {
        addConfigRow(() -> true, booleanCell(labelKey, currentValue, setter, enabled, tooltipKey));
    }

    private void addEntry(AbstractWidget widget, String tooltipKey, BooleanSupplier enabled) {
        addEntry(widget, tooltipKey, enabled, false);
    }

    private void addEntry(
            AbstractWidget widget,
            String tooltipKey,
            BooleanSupplier enabled,
            boolean navigableWhenReadOnly
    ) {
        addConfigRow(() -> true, simpleCell(widget,
                Component.translatable(tooltipKey), enabled, navigableWhenReadOnly));
    }

    /**
     * Selecting the current page does nothing; any other page starts scrolled to the top.
     */
    private void switchPage(PhantomEquipmentConfigPagePlan.Page page) {
        if (this.page == page) {
            return;
        }
        this.page = page;
        firstVisibleRow = 0;
        rebuildWidgets();
    }

    /**
     * Maps each page to the lock group of the same name; a null page never counts as locked.
     */
    private boolean isPageLocked(PhantomEquipmentConfigPagePlan.Page page) {
        if (page == null) {
            return false;
        }
        var group = switch (page) {
            case OVERVIEW -> PhantomEquipmentConfigLockState.Group.OVERVIEW;
            case MANAGEMENT -> PhantomEquipmentConfigLockState.Group.MANAGEMENT;
            case ARMOR -> PhantomEquipmentConfigLockState.Group.ARMOR;
            case SWORD -> PhantomEquipmentConfigLockState.Group.SWORD;
            case BOW -> PhantomEquipmentConfigLockState.Group.BOW;
            case ADVANCED -> PhantomEquipmentConfigLockState.Group.ADVANCED;
        };
        return lockState.isLocked(group);
    }

    /**
     * On the global target, pages reset to fresh default rules; on the world target, they reset to
     * the current global draft, so a reset world page matches global. The management page always
     * resets to the default management settings.
     */
    private void resetCurrentPage() {
        if (!editable || isPageLocked(page)) {
            return;
        }
        var defaults = target == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                ? new PhantomEquipmentRules() : globalDraft;
        switch (page) {
            case OVERVIEW -> resetOverview(defaults);
            case MANAGEMENT -> resetManagement();
            case ARMOR -> PhantomEquipmentFamilyRuleReset.reset(
                    workingRules, defaults, PhantomEquipmentKind.ARMOR);
            case SWORD -> PhantomEquipmentFamilyRuleReset.reset(
                    workingRules, defaults, PhantomEquipmentKind.SWORD);
            case BOW -> PhantomEquipmentFamilyRuleReset.reset(
                    workingRules, defaults, PhantomEquipmentKind.BOW);
            case ADVANCED -> resetAdvanced(defaults);
        }
        firstVisibleRow = 0;
        rebuildWidgets();
    }

    /**
     * Replaces the world draft with a copy of the global draft and records its fingerprint. Until
     * the user edits further, hasDraftWorldOverride reports no override, and saving clears the
     * world override on the server.
     */
    private void restoreGlobalInheritance() {
        if (target != PhantomEquipmentConfig.ConfigTarget.WORLD
                || !editable
                || lockState.hasAnyLock()) {
            return;
        }
        worldDraft = globalDraft.copy();
        // workingRules must follow the replaced draft, or later edits would go to the discarded
        // object.
        workingRules = worldDraft;
        clearWorldOverrideRequested = true;
        restoredWorldFingerprint = worldDraft.fingerprint();
        firstVisibleRow = 0;
        rebuildWidgets();
    }

    private void resetOverview(PhantomEquipmentRules defaults) {
        workingRules.setKeepPhantomEquipmentOnDeath(defaults.keepPhantomEquipmentOnDeath());
    }

    private void resetManagement() {
        var defaults = PhantomEquipmentConfig.ManagementSettings.defaults();
        workingManagement = new PhantomEquipmentConfig.ManagementSettings(
                defaults.editMode(), defaults.worldEditPermissionLevel(),
                defaults.globalEditPermissionLevel(), defaults.createWorldConfigMode());
    }

    private void resetAdvanced(PhantomEquipmentRules defaults) {
        PhantomEquipmentGuidedRules.copySharedAdvancedRules(workingRules, defaults);
    }

    /**
     * When read-only, the button only goes back and stays active. When editable, it is blocked
     * while any exact-number box is empty, so a half-typed value cannot be saved.
     */
    private void refreshDoneButton() {
        if (doneButton == null) {
            return;
        }
        doneButton.active = !editable || exactNumberFields.stream()
                .noneMatch(field -> field.getValue().isEmpty());
    }

    /**
     * Decides which writes are needed before writing anything. clearWorldOverride requires an
     * override that existed at start, a requested restore, and a draft still equal to the restored
     * rules. replaceWorldOverride requires a draft that counts as an override and that is new or
     * differs from the starting world rules.
     */
    private void saveAndClose() {
        var globalChanged = !initialGlobalFingerprint.equals(globalDraft.fingerprint())
                || !initialManagementFingerprint.equals(workingManagement.fingerprint());
        var worldFingerprint = worldDraft.fingerprint();
        var draftHasWorldOverride = hasDraftWorldOverride();
        var clearWorldOverride = initialWorldOverride
                && clearWorldOverrideRequested
                && !draftHasWorldOverride;
        var replaceWorldOverride = draftHasWorldOverride
                && (!initialWorldOverride || !initialWorldFingerprint.equals(worldFingerprint));
        // The finally block returns to the parent even if a write or a send throws.
        try {
            switch (context) {
                case MOD_SETTINGS -> {
                    if (globalChanged) {
                        PhantomEquipmentConfig.writeConfiguration(globalDraft, workingManagement);
                    }
                }
                case CREATE_WORLD -> {
                    // From world creation, the global target is written to config, while the world
                    // target goes only to the consumer; with no override, the consumer receives
                    // the current config's rules.
                    if (target == PhantomEquipmentConfig.ConfigTarget.GLOBAL && globalChanged) {
                        PhantomEquipmentConfig.writeConfiguration(globalDraft, workingManagement);
                    }
                    if (target == PhantomEquipmentConfig.ConfigTarget.WORLD) {
                        createWorldSelectionConsumer.accept(new CreateWorldSelection(
                                draftHasWorldOverride,
                                draftHasWorldOverride ? worldDraft.copy() : PhantomEquipmentConfig.externalRules()
                        ));
                    }
                }
                case IN_WORLD -> {
                    var targetChanged = false;
                    if (target == PhantomEquipmentConfig.ConfigTarget.WORLD) {
                        // Only one world update packet is sent per save: a clear takes priority
                        // over a replace.
                        if (clearWorldOverride) {
                            PacketDistributor.sendToServer(updatePacket(
                                    PhantomEquipmentConfig.ConfigTarget.WORLD, worldDraft, true));
                            targetChanged = true;
                        } else if (replaceWorldOverride) {
                            PacketDistributor.sendToServer(updatePacket(
                                    PhantomEquipmentConfig.ConfigTarget.WORLD, worldDraft, false));
                            targetChanged = true;
                        }
                    } else if (globalChanged) {
                        PacketDistributor.sendToServer(updatePacket(
                                PhantomEquipmentConfig.ConfigTarget.GLOBAL, globalDraft, false));
                        targetChanged = true;
                    }
                    // When returning to the equipment screen after a change, this asks the server
                    // to reopen it.
                    if (targetChanged && parent instanceof PhantomEquipmentScreen) {
                        PacketDistributor.sendToServer(new PacketOpenPhantomEquipment());
                    }
                }
            }
        } finally {
            closeToParent();
        }
    }

    /**
     * Sends a copy of the rules together with the current management settings and the override
     * flag and revisions captured when the screen opened.
     */
    private PacketUpdatePhantomEquipmentRules updatePacket(
            PhantomEquipmentConfig.ConfigTarget updateTarget,
            PhantomEquipmentRules rules,
            boolean clearWorldOverride
    ) {
        return new PacketUpdatePhantomEquipmentRules(
                updateTarget,
                rules.copy(),
                workingManagement,
                clearWorldOverride,
                initialWorldOverride,
                initialWorldRevision,
                initialGlobalRevision
        );
    }

    private void closeWithoutSaving() {
        closeToParent();
    }

    /**
     * Fires the close callback only once, then shows the parent screen; cancel, Escape and save
     * all end here.
     */
    private void closeToParent() {
        if (!closeCallbackInvoked) {
            closeCallbackInvoked = true;
            closeCallback.run();
        }
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void onClose() {
        closeWithoutSaving();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderContentFrame(guiGraphics);
    }

    /**
     * Draws the scrollbar and header text over the widgets; the scope line is wrapped in a pending
     * or locked message when either applies, and its color depends on lock state first, then on
     * the target.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderScrollbar(guiGraphics);
        guiGraphics.drawCenteredString(font, title, width / 2, 6, 0xFFFFFF);
        var scope = scopeStatus();
        if (policyActivationPending) {
            scope = Component.translatable(
                    "screen.phantom_equipment.config.external_lock.activation.scope_pending", scope);
        } else if (isPageLocked(page)) {
            scope = Component.translatable("screen.phantom_equipment.config.external_lock.scope_status", scope);
        }
        guiGraphics.drawCenteredString(font, scope, width / 2, 19,
                policyActivationPending || isPageLocked(page)
                        ? 0xFFAA00
                        : target == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                        ? 0x55FFFF : 0xFFD966);
    }

    /**
     * Chooses the scope text from the target, the context and whether the world draft currently
     * counts as an override.
     */
    private Component scopeStatus() {
        if (target == PhantomEquipmentConfig.ConfigTarget.GLOBAL) {
            if (context == ScreenContext.IN_WORLD) {
                return Component.translatable(hasDraftWorldOverride()
                        ? "screen.phantom_equipment.config.scope.global.current_world_override"
                        : "screen.phantom_equipment.config.scope.global.current_world_inherits");
            }
            return Component.translatable("screen.phantom_equipment.config.scope.global");
        }
        var override = hasDraftWorldOverride();
        if (context == ScreenContext.CREATE_WORLD) {
            return Component.translatable(override
                    ? "screen.phantom_equipment.config.scope.new_world.override"
                    : "screen.phantom_equipment.config.scope.new_world.inherits");
        }
        return Component.translatable(override
                ? "screen.phantom_equipment.config.scope.current_world.override"
                : "screen.phantom_equipment.config.scope.current_world.inherits");
    }
    /**
     * A world draft still equal to the rules just restored from global is not an override.
     * Otherwise it is one if the world had an override at start, or if its fingerprint moved away
     * from the starting world rules.
     */
    private boolean hasDraftWorldOverride() {
        var restoredUnchanged = clearWorldOverrideRequested
                && restoredWorldFingerprint != null
                && restoredWorldFingerprint.equals(worldDraft.fingerprint());
        if (restoredUnchanged) {
            return false;
        }
        return initialWorldOverride
                || !initialWorldFingerprint.equals(worldDraft.fingerprint());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOverScrollbar(mouseX, mouseY)) {
            var thumbTop = getScrollbarThumbTop();
            var thumbHeight = getScrollbarThumbHeight();
            if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
                scrollbarGrabOffset = mouseY - thumbTop;
            } else {
                scrollbarGrabOffset = thumbHeight / 2.0D;
                updateScrollFromThumbTop(mouseY - scrollbarGrabOffset);
            }
            draggingScrollbar = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging continues even when the pointer leaves the track, because only the grab flag is
        // checked.
        if (button == 0 && draggingScrollbar) {
            updateScrollFromThumbTop(mouseY - scrollbarGrabOffset);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingScrollbar = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0.0D && (isMouseOverContent(mouseX, mouseY)
                || isMouseOverScrollbar(mouseX, mouseY))) {
            var delta = scrollY > 0.0D ? -1 : 1;
            if (setFirstVisibleRow(firstVisibleRow + delta)) {
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Walks every entry: rows outside the window become invisible and inactive. A visible widget
     * is active only when the row supplier, the cell supplier and the edit rights all allow it, or
     * when the cell is navigable while read-only.
     */
    private void updateRows() {
        var rowStep = ROW_HEIGHT + ROW_GAP;
        for (var entry : entries) {
            var relativeRow = entry.rowIndex() - firstVisibleRow;
            var visible = relativeRow >= 0 && relativeRow < visibleRowCount;
            var rowActive = visible && entry.enabled().getAsBoolean();
            for (var cell : entry.cells()) {
                for (var index = 0; index < cell.widgets().size(); index++) {
                    var widget = cell.widgets().get(index);
                    widget.visible = visible;
                    widget.active = rowActive
                            && cell.widgetEnabled().get(index).getAsBoolean()
                            && (editable && !isPageLocked(page)
                            || cell.navigableWhenReadOnly().get(index));
                }
            }
            if (visible) {
                // Rows outside the window keep their old bounds; only visible rows are placed, at
                // 91 + relativeRow * 25.
                layoutEntry(entry, CONTENT_TOP + relativeRow * rowStep);
            }
        }
    }

    /**
     * Splits the panel across the row's cells. Worked example: a 460 width with 3 cells leaves 450
     * after two 5-pixel gaps, so the cells are 150 wide at offsets 0, 155 and 310, and the last
     * cell runs to the right edge.
     */
    private void layoutEntry(ConfigEntry entry, int y) {
        var totalWidth = contentRight - contentLeft;
        var count = entry.cells().size();
        var available = totalWidth - COMPOUND_ROW_GAP * Math.max(0, count - 1);
        var segmentWidth = Math.max(1, available / Math.max(1, count));
        var x = contentLeft;
        for (var index = 0; index < count; index++) {
            var width = index == count - 1 ? contentRight - x : segmentWidth;
            layoutCell(entry.cells().get(index), x, y, width);
            x += width + COMPOUND_ROW_GAP;
        }
    }

    private void layoutCell(ConfigCell cell, int x, int y, int width) {
        switch (cell.layout()) {
            case FULL_WIDTH -> {
                var widget = cell.widgets().getFirst();
                widget.setX(x);
                widget.setY(y);
                widget.setWidth(width);
            }
            case SLIDER_AND_NUMBER -> {
                var slider = cell.widgets().get(0);
                var number = cell.widgets().get(1);
                // Worked example: a 150-pixel cell gives the box min(52, max(30, 50)) = 50 pixels
                // and the slider 150 - 5 - 50 = 95.
                var inputWidth = Math.min(INTEGER_INPUT_WIDTH, Math.max(30, width / 3));
                var sliderWidth = Math.max(1, width - COMPOUND_ROW_GAP - inputWidth);
                slider.setX(x);
                slider.setY(y);
                slider.setWidth(sliderWidth);
                number.setX(x + sliderWidth + COMPOUND_ROW_GAP);
                number.setY(y);
                number.setWidth(inputWidth);
            }
        }
    }

    /**
     * Returns false when clamping leaves the row unchanged, so mouseScrolled can pass the event to
     * the superclass.
     */
    private boolean setFirstVisibleRow(int row) {
        var clamped = Mth.clamp(row, 0, getMaxFirstVisibleRow());
        if (clamped == firstVisibleRow) {
            return false;
        }
        firstVisibleRow = clamped;
        updateRows();
        return true;
    }

    private int getMaxFirstVisibleRow() {
        return Math.max(0, entries.size() - visibleRowCount);
    }

    private void renderContentFrame(GuiGraphics guiGraphics) {
        var border = 0xFF505050;
        guiGraphics.fill(contentLeft - 3, CONTENT_TOP - 3, contentRight + 3, CONTENT_TOP - 2, border);
        guiGraphics.fill(contentLeft - 3, contentBottom + 2, contentRight + 3, contentBottom + 3, border);
    }

    /**
     * No track or thumb is drawn when all rows fit.
     */
    private void renderScrollbar(GuiGraphics guiGraphics) {
        if (getMaxFirstVisibleRow() <= 0) {
            return;
        }
        guiGraphics.fill(scrollbarX, CONTENT_TOP, scrollbarX + SCROLLBAR_WIDTH,
                contentBottom, 0x80202020);
        var thumbTop = getScrollbarThumbTop();
        guiGraphics.fill(scrollbarX, thumbTop, scrollbarX + SCROLLBAR_WIDTH,
                thumbTop + getScrollbarThumbHeight(), 0xFFC0C0C0);
    }

    /**
     * The thumb is proportional to the visible share of rows, but at least 18 pixels. Worked
     * example: a 111-pixel track with 4 of 10 rows gives 111 * 4 / 10 = 44.
     */
    private int getScrollbarThumbHeight() {
        var trackHeight = Math.max(1, contentBottom - CONTENT_TOP);
        return Mth.clamp(trackHeight * visibleRowCount / Math.max(1, entries.size()),
                ROW_HEIGHT - 4, trackHeight);
    }

    /**
     * Spreads the first visible row across the thumb's travel. Continuing the example: a travel of
     * 67, a maximum first row of 6 and a first row of 3 give a top of 91 + 34 = 125.
     */
    private int getScrollbarThumbTop() {
        var trackHeight = Math.max(1, contentBottom - CONTENT_TOP);
        var travel = Math.max(0, trackHeight - getScrollbarThumbHeight());
        if (travel == 0 || getMaxFirstVisibleRow() == 0) {
            return CONTENT_TOP;
        }
        return CONTENT_TOP + Math.round((float) travel * firstVisibleRow / getMaxFirstVisibleRow());
    }

    /**
     * The inverse of getScrollbarThumbTop: it turns a thumb position into a fraction of the travel
     * and rounds that to a row; the travel floor of 1 avoids dividing by zero.
     */
    private void updateScrollFromThumbTop(double thumbTop) {
        var trackHeight = Math.max(1, contentBottom - CONTENT_TOP);
        var travel = Math.max(1, trackHeight - getScrollbarThumbHeight());
        var fraction = Mth.clamp((thumbTop - CONTENT_TOP) / travel, 0.0D, 1.0D);
        setFirstVisibleRow((int) Math.round(fraction * getMaxFirstVisibleRow()));
    }

    private boolean isMouseOverContent(double mouseX, double mouseY) {
        return mouseX >= contentLeft && mouseX < contentRight
                && mouseY >= CONTENT_TOP && mouseY < contentBottom;
    }

    private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
        return getMaxFirstVisibleRow() > 0
                && mouseX >= scrollbarX && mouseX < scrollbarX + SCROLLBAR_WIDTH
                && mouseY >= CONTENT_TOP && mouseY < contentBottom;
    }

    private void setManagement(
            PhantomEquipmentConfig.ConfigEditMode editMode,
            int worldPermissionLevel,
            int globalPermissionLevel,
            PhantomEquipmentConfig.CreateWorldConfigMode createWorldConfigMode
    ) {
        // Rebuilds the settings from all four fields, then refreshes rows, because the permission
        // rows' enabled state depends on the edit mode.
        workingManagement = new PhantomEquipmentConfig.ManagementSettings(
                editMode,
                worldPermissionLevel,
                globalPermissionLevel,
                createWorldConfigMode
        );
        updateRows();
    }

    private void setKeepOnDeath(boolean enabled) {
        workingRules.setKeepPhantomEquipmentOnDeath(enabled);
    }

    private Component defaultItemLimitMessage() {
        var value = workingRules.defaultItemLimit() == 0
                ? Component.translatable("screen.phantom_equipment.config.unlimited_value")
                : Component.literal(Integer.toString(workingRules.defaultItemLimit()));
        return Component.translatable("screen.phantom_equipment.config.option_value",
                Component.translatable("screen.phantom_equipment.config.default_item_limit"), value);
    }

    private Component guidedModAccessSummary() {
        var summary = PhantomEquipmentGuidedRules.summarize(workingRules);
        if (summary.modAdmission() == PhantomEquipmentGuidedRules.ModAdmission.ALL_THIRD_PARTY) {
            return Component.translatable("screen.phantom_equipment.config.guided.mod_access.summary.all",
                    summary.blockedMods());
        }
        return Component.translatable("screen.phantom_equipment.config.guided.mod_access.summary.selected",
                summary.explicitlyAllowedMods(), summary.blockedMods());
    }

    private Component guidedItemAccessSummary() {
        var summary = PhantomEquipmentGuidedRules.summarize(workingRules);
        if (summary.allItemsBlocked()) {
            return Component.translatable("screen.phantom_equipment.config.guided.item_access.summary.blocked_all");
        }
        if (summary.itemFilterMode() == PhantomEquipmentRules.ItemFilterMode.ALLOW_ALL) {
            return Component.translatable("screen.phantom_equipment.config.guided.item_access.summary.all",
                    summary.blockedItemSelectors(), summary.perModItemRules());
        }
        return Component.translatable("screen.phantom_equipment.config.guided.item_access.summary.selected",
                summary.allowedItemSelectors(), summary.blockedItemSelectors(), summary.perModItemRules());
    }

    private Component guidedItemLimitSummary() {
        var summary = PhantomEquipmentGuidedRules.summarize(workingRules);
        if (!summary.quantityLimitsEnabled()) {
            // With limits on, a default limit of 0 gets the exceptions-only summary; otherwise the
            // summary shows the default and the selector count.
            return Component.translatable("screen.phantom_equipment.config.guided.item_limits.summary.off");
        }
        if (summary.defaultItemLimit() == 0) {
            return Component.translatable("screen.phantom_equipment.config.guided.item_limits.summary.exceptions",
                    summary.selectorItemLimits());
        }
        return Component.translatable("screen.phantom_equipment.config.guided.item_limits.summary.default",
                summary.defaultItemLimit(), summary.selectorItemLimits());
    }

    /**
     * Counts how many compatibility features are enabled out of the full list the compatibility
     * screen offers.
     */
    private Component guidedSpecificCompatibilitySummary() {
        var enabled = 0;
        for (var feature : PhantomEquipmentSpecificCompatibilityScreen.features()) {
            if (workingRules.isModSpecificCompatibilityEnabled(feature)) {
                enabled++;
            }
        }
        return Component.translatable(
                "screen.phantom_equipment.config.guided.specific_compatibility.summary",
                enabled,
                PhantomEquipmentSpecificCompatibilityScreen.features().size());
    }

    private void openModAccessEditor() {
        if (minecraft != null) {
            minecraft.setScreen(new PhantomEquipmentModAccessScreen(
                    this, workingRules, editable && !isPageLocked(page), this::replaceWorkingRules));
        }
    }
    /**
     * Repeats every precondition of the entry's enabled check before opening, including a fresh
     * check of the policy's pending restart change.
     */
    private void openPolicyActivationScreen() {
        if (minecraft == null
                || context != ScreenContext.MOD_SETTINGS
                || target != PhantomEquipmentConfig.ConfigTarget.GLOBAL
                || lockState.hasAnyLock()
                || policyActivationPending
                || PhantomEquipmentPolicy.hasPendingRestartChange()
                || isCurrentTargetDirty()) {
            return;
        }
        minecraft.setScreen(new PhantomEquipmentPolicyActivationScreen(this, () -> {
            // The activation screen runs this callback; only a successful activation makes this
            // screen read-only.
            var activated = PhantomEquipmentPolicy.activateFullLock("", "");
            if (activated) {
                markPolicyActivationPending();
            }
            return activated;
        }));
    }

    /**
     * Setting the pending flag and refreshing target state turns editable off; the rebuild then
     * redraws every widget as read-only.
     */
    private void markPolicyActivationPending() {
        policyActivationPending = true;
        refreshTargetState();
        rebuildWidgets();
    }

    private void addExternalLockDetailsEntry(int width) {
        var details = Button.builder(
                        Component.translatable("screen.phantom_equipment.config.external_lock.details"),
                        ignored -> openExternalLockDetails())
                .bounds(0, 0, width, ROW_HEIGHT)
                .build();
        addEntry(details,
                "screen.phantom_equipment.config.external_lock.details.tooltip",
                () -> true,
                true);
    }

    private void openExternalLockDetails() {
        if (minecraft == null) {
            return;
        }
        // A world counts as remote when this client has no integrated server.
        var remoteServer = context == ScreenContext.IN_WORLD
                && minecraft.getSingleplayerServer() == null;
        minecraft.setScreen(new PhantomEquipmentPolicyNoticeScreen(this, lockState, remoteServer));
    }

    private void openItemAccessEditor() {
        if (minecraft != null) {
            minecraft.setScreen(new PhantomEquipmentItemAccessScreen(
                    this, workingRules, editable && !isPageLocked(page), this::replaceWorkingRules
            ));
        }
    }

    private void openItemLimitEditor() {
        if (minecraft != null) {
            minecraft.setScreen(new PhantomEquipmentItemLimitScreen(
                    this, workingRules, editable && !isPageLocked(page), this::replaceWorkingRules
            ));
        }
    }

    private void openSpecificCompatibilityEditor() {
        if (minecraft != null) {
            minecraft.setScreen(new PhantomEquipmentSpecificCompatibilityScreen(
                    this, workingRules, editable && !isPageLocked(page), this::replaceWorkingRules
            ));
        }
    }

    /**
     * Counts the mod ids with quotas for the family, plus one when the wildcard id has an explicit
     * limit; the wording changes when the family uses PER_MOD_LIMIT.
     */
    private Component modQuotaEditorSummary(PhantomEquipmentKind kind) {
        var configured = workingRules.configuredModIds(kind).size();
        if (workingRules.hasExplicitModLimit("*", kind)) {
            configured++;
        }
        if (workingRules.duplicatePolicy(kind) == PhantomEquipmentRules.DuplicatePolicy.PER_MOD_LIMIT) {
            return Component.translatable(
                    "screen.phantom_equipment.config.mod_quota_editor.required_summary",
                    kindTitle(kind), configured);
        }
        return Component.translatable("screen.phantom_equipment.config.mod_quota_editor.summary",
                kindTitle(kind), configured);
    }

    private void openModQuotaEditor(PhantomEquipmentKind kind) {
        if (minecraft != null) {
            minecraft.setScreen(new PhantomEquipmentModQuotaScreen(
                    this, workingRules, kind, editable && !isPageLocked(page), this::replaceWorkingRules));
        }
    }

    /**
     * The callback that sub-editors use to return rules. It is ignored on read-only screens or
     * locked pages, and a null result becomes fresh default rules. The matching draft is updated
     * too, so saving sees the change.
     */
    private void replaceWorkingRules(PhantomEquipmentRules updated) {
        if (!editable || isPageLocked(page)) {
            return;
        }
        var replacement = updated == null ? new PhantomEquipmentRules() : updated;
        workingRules = replacement;
        if (target == PhantomEquipmentConfig.ConfigTarget.GLOBAL) {
            globalDraft = replacement;
        } else {
            worldDraft = replacement;
        }
    }

    /**
     * Empty lists show a distinct message, a single value is shown inline, and longer lists show
     * only their count.
     */
    private static Component listSummary(String labelKey, List<String> values) {
        if (values.isEmpty()) {
            return Component.translatable("screen.phantom_equipment.config.list_summary.empty",
                    Component.translatable(labelKey));
        }
        if (values.size() == 1) {
            return Component.translatable("screen.phantom_equipment.config.list_summary.single",
                    Component.translatable(labelKey), values.getFirst());
        }
        return Component.translatable("screen.phantom_equipment.config.list_summary.count",
                Component.translatable(labelKey), values.size());
    }

    /**
     * Opens the text list editor only when the page can be edited.
     */
    private void openListEditor(
            String titleKey,
            String helpKey,
            List<String> initialValues,
            Predicate<String> validator,
            Consumer<List<String>> consumer
    ) {
        if (minecraft != null && editable && !isPageLocked(page)) {
            minecraft.setScreen(new ListEditorScreen(
                    this, titleKey, helpKey, initialValues, validator, consumer));
        }
    }

    private void openNumberEditor(
            String titleKey,
            String helpKey,
            int initialValue,
            int minimum,
            int maximum,
            IntConsumer consumer
    ) {
        if (minecraft != null && editable && !isPageLocked(page)) {
            minecraft.setScreen(new NumberEditorScreen(
                    this, titleKey, helpKey, initialValue, minimum, maximum, consumer));
        }
    }

    private static Component duplicatePolicyTitle(PhantomEquipmentRules.DuplicatePolicy policy) {
        return Component.translatable("screen.phantom_equipment.config.duplicate_policy." + policy.serializedName());
    }

    private static Component itemFilterModeTitle(PhantomEquipmentRules.ItemFilterMode mode) {
        return Component.translatable("screen.phantom_equipment.config.item_filter_mode." + mode.serializedName());
    }

    private static Component createWorldModeTitle(PhantomEquipmentConfig.CreateWorldConfigMode mode) {
        return Component.translatable("screen.phantom_equipment.config.create_world_mode." + mode.serializedName());
    }

    private Component targetTitle(PhantomEquipmentConfig.ConfigTarget target) {
        var suffix = target == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                ? "global" : context == ScreenContext.CREATE_WORLD ? "new_world" : "current_world";
        return Component.translatable("screen.phantom_equipment.config.target." + suffix);
    }

    private Component targetTooltip(PhantomEquipmentConfig.ConfigTarget target) {
        var suffix = target == PhantomEquipmentConfig.ConfigTarget.GLOBAL
                ? "global" : context == ScreenContext.CREATE_WORLD ? "new_world" : "current_world";
        return Component.translatable("screen.phantom_equipment.config.target." + suffix + ".tooltip");
    }

    private static Component editModeTitle(PhantomEquipmentConfig.ConfigEditMode editMode) {
        return Component.translatable("screen.phantom_equipment.config.edit_mode." + editMode.serializedName());
    }

    /**
     * A null level shows as level 2, and any level is clamped into 2 through 4 before it picks the
     * key.
     */
    private static Component permissionLevelTitle(Integer level) {
        var normalized = Mth.clamp(level == null ? 2 : level.intValue(), 2, 4);
        return Component.translatable("screen.phantom_equipment.config.permission_role." + normalized);
    }

    private static Component durabilityModeTitle(PhantomEquipmentRules.DurabilityMode mode) {
        return Component.translatable("screen.phantom_equipment.config.durability_mode." + mode.serializedName());
    }

    private static boolean isValidModIdEntry(String value) {
        var normalized = PhantomEquipmentRules.normalizeModId(value);
        return normalized.equals("*") || normalized.matches("[a-z0-9_.-]+");
    }

    /**
     * The three places this screen can be opened from, each with its own title key.
     */
    private enum ScreenContext {
        MOD_SETTINGS("screen.phantom_equipment.config.title.global"),
        CREATE_WORLD("screen.phantom_equipment.config.title.create_world"),
        IN_WORLD("screen.phantom_equipment.config.title.in_world");

        private final String titleKey;

        ScreenContext(String titleKey) {
            this.titleKey = titleKey;
        }

        private Component title() {
            return Component.translatable(titleKey);
        }
    }

    /**
     * Shows the requires-core boolean as a named two-way choice for the cycle button.
     */
    private enum SlotAccessMode {
        CORE_REQUIRED(true, "screen.phantom_equipment.config.slot_access.core_required"),
        DIRECT(false, "screen.phantom_equipment.config.slot_access.direct");

        private final boolean requiresCore;
        private final String titleKey;

        SlotAccessMode(boolean requiresCore, String titleKey) {
            this.requiresCore = requiresCore;
            this.titleKey = titleKey;
        }

        private boolean requiresCore() {
            return requiresCore;
        }

        private Component title() {
            return Component.translatable(titleKey);
        }

        private static SlotAccessMode fromRequiresCore(boolean requiresCore) {
            return requiresCore ? CORE_REQUIRED : DIRECT;
        }
    }

    public record CreateWorldSelection(boolean hasWorldOverride, PhantomEquipmentRules rules) {
        /**
         * Replaces null rules with fresh defaults and stores the result of copy(), not the
         * caller's reference.
         */
        public CreateWorldSelection {
            rules = (rules == null ? new PhantomEquipmentRules() : rules).copy();
        }
    }

    /**
     * One visual row; enabled is the row-level condition, for example the family master toggle.
     */
    private record ConfigEntry(List<ConfigCell> cells, int rowIndex, BooleanSupplier enabled) {}

    /**
     * The three lists run in parallel, one element per widget: a FULL_WIDTH cell holds one widget,
     * and a SLIDER_AND_NUMBER cell holds the slider, then the number box.
     */
    private record ConfigCell(List<AbstractWidget> widgets,
                              List<BooleanSupplier> widgetEnabled,
                              List<Boolean> navigableWhenReadOnly,
                              CellLayout layout) {}

    private enum CellLayout {
        FULL_WIDTH,
        SLIDER_AND_NUMBER
    }

    /**
     * A slider over whole numbers: the base class's value field is a 0-to-1 position, and
     * currentValue maps it back by rounding. With 0 to 240, a position of 0.5 gives 120.
     */
    private static final class IntegerRangeSlider extends AbstractSliderButton {
        private final Component label;
        private final int minimum;
        private final int maximum;
        private final IntConsumer consumer;
        /**
         * The last value reported to the consumer, so a drag that stays on the same integer does
         * not report again.
         */
        private int lastValue;

        private IntegerRangeSlider(
                int x,
                int y,
                int width,
                int height,
                Component label,
                int minimum,
                int maximum,
                int currentValue,
                IntConsumer consumer
        ) {
            super(x, y, width, height, Component.empty(), normalize(currentValue, minimum, maximum));
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
            this.consumer = consumer;
            // Seeds the last value with the clamped start, so the first drag step reports only a
            // real change.
            this.lastValue = Mth.clamp(currentValue, minimum, maximum);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.phantom_equipment.config.option_value",
                    label, Integer.valueOf(currentValue())));
        }

        /**
         * Snaps the position to the exact spot of the rounded integer, then notifies only when the
         * integer changed.
         */
        @Override
        protected void applyValue() {
            var next = currentValue();
            value = normalize(next, minimum, maximum);
            if (next != lastValue) {
                lastValue = next;
                consumer.accept(next);
            }
            updateMessage();
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Four key codes step the value down by one, up by one, to the minimum and to the
            // maximum; other keys fall through to the base slider.
            if (keyCode == 263) {
                setCurrentValue(currentValue() - 1, true);
                return true;
            }
            if (keyCode == 262) {
                setCurrentValue(currentValue() + 1, true);
                return true;
            }
            if (keyCode == 268) {
                setCurrentValue(minimum, true);
                return true;
            }
            if (keyCode == 269) {
                setCurrentValue(maximum, true);
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        /**
         * Sets the value from code; with notify false, as used by the number box, the consumer is
         * not called, but the last value is still updated.
         */
        private void setCurrentValue(int value, boolean notify) {
            var clamped = Mth.clamp(value, minimum, maximum);
            var changed = clamped != lastValue;
            this.value = normalize(clamped, minimum, maximum);
            lastValue = clamped;
            updateMessage();
            if (notify && changed) {
                consumer.accept(clamped);
            }
        }

        private int currentValue() {
            // A range with no width always reports the minimum, and normalize returns 0 for it,
            // which avoids dividing by zero.
            if (maximum <= minimum) {
                return minimum;
            }
            return Mth.clamp((int) Math.round(minimum + value * (maximum - minimum)), minimum, maximum);
        }

        private static double normalize(int value, int minimum, int maximum) {
            if (maximum <= minimum) {
                return 0.0D;
            }
            return Mth.clamp((double) (value - minimum) / (maximum - minimum), 0.0D, 1.0D);
        }
    }

    /**
     * A slider over doubles whose reported value is quantised to the given number of decimal
     * places.
     */
    private static final class RangeSlider extends AbstractSliderButton {
        private final Component label;
        private final double minimum;
        private final double maximum;
        private final int decimals;
        private final DoubleConsumer consumer;
        private boolean percentSuffix;

        private RangeSlider(
                int x,
                int y,
                int width,
                int height,
                Component label,
                double minimum,
                double maximum,
                double currentValue,
                int decimals,
                DoubleConsumer consumer
        ) {
            super(x, y, width, height, Component.empty(), normalize(currentValue, minimum, maximum));
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
            this.decimals = decimals;
            this.consumer = consumer;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            var currentValue = currentValue();
            // Formats with Locale.ROOT so the decimal separator does not depend on the user's
            // locale; with 1 decimal, 12.5 shows as 12.5, or 12.5% when the suffix is on.
            var valueText = decimals <= 0
                    ? Long.toString(Math.round(currentValue))
                    : String.format(Locale.ROOT, "%." + decimals + "f", Double.valueOf(currentValue));
            if (percentSuffix) {
                valueText += "%";
            }
            setMessage(Component.translatable("screen.phantom_equipment.config.option_value",
                    label, valueText));
        }

        private RangeSlider showPercentSuffix() {
            this.percentSuffix = true;
            updateMessage();
            return this;
        }

        /**
         * Reports the quantised value on every move, even if it equals the previous one.
         */
        @Override
        protected void applyValue() {
            consumer.accept(currentValue());
        }

        /**
         * Used by the number box with notifyConsumer false; when notifying, it reports only if the
         * quantised value actually changed.
         */
        private void setCurrentValue(double currentValue, boolean notifyConsumer) {
            var previousValue = currentValue();
            this.value = normalize(currentValue, minimum, maximum);
            updateMessage();
            var normalizedValue = currentValue();
            if (notifyConsumer && Double.compare(previousValue, normalizedValue) != 0) {
                consumer.accept(normalizedValue);
            }
        }

        private double currentValue() {
            var raw = minimum + value * (maximum - minimum);
            return PhantomEquipmentDecimalInput.quantize(raw, decimals);
        }

        private static double normalize(double value, double minimum, double maximum) {
            if (maximum <= minimum) {
                return 0.0D;
            }
            return Mth.clamp((value - minimum) / (maximum - minimum), 0.0D, 1.0D);
        }
    }

    /**
     * A plain text editor for a comma- or semicolon-separated list; Done is blocked while any
     * entry fails the validator, and the parsed list is handed to the consumer.
     */
    private static final class ListEditorScreen extends Screen {
        private static final int EDITOR_WIDTH = 420;

        private final Screen parent;
        private final String helpKey;
        private final Predicate<String> validator;
        private final Consumer<List<String>> consumer;
        private final String initialText;
        private EditBox input;
        private Button doneButton;
        private String invalidEntry = "";

        private ListEditorScreen(
                Screen parent,
                String titleKey,
                String helpKey,
                List<String> initialValues,
                Predicate<String> validator,
                Consumer<List<String>> consumer
        ) {
            super(Component.translatable(titleKey));
            this.parent = parent;
            this.helpKey = helpKey;
            this.validator = validator;
            this.consumer = consumer;
            // The starting values are joined with commas for editing as a single line.
            this.initialText = String.join(", ", initialValues);
        }

        @Override
        protected void init() {
            var editorWidth = Math.min(EDITOR_WIDTH, width - 40);
            var x = width / 2 - editorWidth / 2;
            var y = Math.max(70, height / 2 - 24);
            input = new EditBox(font, x, y, editorWidth, ROW_HEIGHT, title);
            input.setMaxLength(4096);
            input.setValue(initialText);
            input.setResponder(value -> refreshValidation());
            addRenderableWidget(input);
            setInitialFocus(input);

            var buttonWidth = (editorWidth - 16) / 3;
            var buttonY = y + 34;
            doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                            button -> applyAndClose())
                    .bounds(x, buttonY, buttonWidth, FOOTER_HEIGHT)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("screen.phantom_equipment.config.clear"),
                            button -> input.setValue(""))
                    .bounds(x + buttonWidth + 8, buttonY, buttonWidth, FOOTER_HEIGHT)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(x + (buttonWidth + 8) * 2, buttonY, buttonWidth, FOOTER_HEIGHT)
                    .build());
            // Runs once after Done exists, since the responder above can fire before the button is
            // created.
            refreshValidation();
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super.render(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.drawCenteredString(font, title, width / 2, 24, 0xFFFFFF);
            var helpLines = font.split(Component.translatable(helpKey), Math.min(EDITOR_WIDTH, width - 40));
            var helpY = 40;
            for (var line : helpLines) {
                guiGraphics.drawCenteredString(font, line, width / 2, helpY, 0xA8A8A8);
                // Help lines are spaced 10 pixels apart.
                helpY += ROW_HEIGHT - 12;
            }
            if (!invalidEntry.isBlank()) {
                guiGraphics.drawCenteredString(font,
                        Component.translatable("screen.phantom_equipment.config.invalid_entry", invalidEntry),
                        width / 2, input.getY() + 58, 0xFF5555);
            }
        }

        @Override
        public void onClose() {
            closeToParent();
        }

        /**
         * Stores the first failing entry for display, where an empty string means all entries
         * passed, and enables Done only when none failed.
         */
        private void refreshValidation() {
            invalidEntry = firstInvalidEntry(parseEntries(input.getValue()));
            if (doneButton != null) {
                doneButton.active = invalidEntry.isBlank();
            }
        }

        private String firstInvalidEntry(List<String> entries) {
            for (var entry : entries) {
                if (!validator.test(entry)) {
                    return entry;
                }
            }
            return "";
        }

        /**
         * Parses and validates the text again rather than trusting the button state, so an invalid
         * list never reaches the consumer.
         */
        private void applyAndClose() {
            var entries = parseEntries(input.getValue());
            if (!firstInvalidEntry(entries).isBlank()) {
                return;
            }
            consumer.accept(entries);
            closeToParent();
        }

        private void closeToParent() {
            if (minecraft != null) {
                minecraft.setScreen(parent);
            }
        }

        /**
         * Splits on runs of commas and semicolons, trims and lowercases each piece, drops blanks,
         * and removes duplicates while keeping first-seen order: "A, b;;a , c" becomes [a, b, c].
         */
        private static List<String> parseEntries(String text) {
            var entries = new LinkedHashSet<String>();
            for (var raw : text.split("[,;]+")) {
                var normalized = raw.trim().toLowerCase(Locale.ROOT);
                if (!normalized.isBlank()) {
                    entries.add(normalized);
                }
            }
            return List.copyOf(entries);
        }
    }

    /**
     * An editor for a single integer between minimum and maximum; the filter allows digits only,
     * and Done is active only for an in-range value.
     */
    private static final class NumberEditorScreen extends Screen {
        private static final int EDITOR_WIDTH = 300;

        private final Screen parent;
        private final String helpKey;
        private final int initialValue;
        private final int minimum;
        private final int maximum;
        private final IntConsumer consumer;
        private EditBox input;
        private Button doneButton;

        private NumberEditorScreen(
                Screen parent,
                String titleKey,
                String helpKey,
                int initialValue,
                int minimum,
                int maximum,
                IntConsumer consumer
        ) {
            super(Component.translatable(titleKey));
            this.parent = parent;
            this.helpKey = helpKey;
            this.initialValue = initialValue;
            this.minimum = minimum;
            this.maximum = maximum;
            this.consumer = consumer;
        }

        @Override
        protected void init() {
            var editorWidth = Math.min(EDITOR_WIDTH, width - 40);
            var x = width / 2 - editorWidth / 2;
            var y = Math.max(70, height / 2 - 24);
            input = new EditBox(font, x, y, editorWidth, ROW_HEIGHT, title);
            // Digits-only typing means a negative number can never be entered.
            input.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
            input.setValue(Integer.toString(initialValue));
            input.setResponder(value -> refreshValidation());
            addRenderableWidget(input);
            setInitialFocus(input);

            var buttonWidth = (editorWidth - 8) / 2;
            doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                            button -> applyAndClose())
                    .bounds(x, y + 34, buttonWidth, FOOTER_HEIGHT)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(x + buttonWidth + 8, y + 34, buttonWidth, FOOTER_HEIGHT)
                    .build());
            refreshValidation();
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super.render(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.drawCenteredString(font, title, width / 2, 24, 0xFFFFFF);
            guiGraphics.drawCenteredString(font,
                    Component.translatable(helpKey, minimum, maximum),
                    width / 2, 44, 0xA8A8A8);
            if (!isValid()) {
                guiGraphics.drawCenteredString(font,
                        Component.translatable("screen.phantom_equipment.config.invalid_number", minimum, maximum),
                        width / 2, input.getY() + 58, 0xFF5555);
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

        /**
         * Empty or overflowing text fails to parse and counts as invalid, as does a number outside
         * the bounds.
         */
        private boolean isValid() {
            try {
                var value = Integer.parseInt(input.getValue());
                return value >= minimum && value <= maximum;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        private void applyAndClose() {
            if (!isValid()) {
                return;
            }
            consumer.accept(Integer.parseInt(input.getValue()));
            closeToParent();
        }

        private void closeToParent() {
            if (minecraft != null) {
                minecraft.setScreen(parent);
            }
        }
    }
}
