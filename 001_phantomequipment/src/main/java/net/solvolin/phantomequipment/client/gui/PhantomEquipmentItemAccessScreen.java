/*
 * Lets the user edit the shared item-filter rules on a private copy of a rule set: the default
 * filter mode, the allowed and blocked selector lists, the per-mod item rules, and a reset of the
 * blocked list to its default. Sub-screens opened from here write their results straight into that
 * copy through callbacks, then return to this screen. Done hands a further copy to the consumer
 * and returns to the parent. Cancel, Back and closing the screen return without calling it. When
 * not editable, only the list buttons and Back stay usable.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.function.Consumer;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Guided Mode workspace for the shared item-filter rules. */
final class PhantomEquipmentItemAccessScreen extends Screen {
    private static final int PANEL_WIDTH = 460;
    private static final int CONTROL_HEIGHT = 22;
    private static final int GAP = 6;

    private final Screen parent;
    private final PhantomEquipmentRules draftRules;
    private final boolean editable;
    private final Consumer<PhantomEquipmentRules> consumer;

    PhantomEquipmentItemAccessScreen(
            Screen parent,
            PhantomEquipmentRules initialRules,
            boolean editable,
            Consumer<PhantomEquipmentRules> consumer) {
        super(Component.translatable("screen.phantom_equipment.config.guided.items.title"));
        this.parent = parent;
        // A null start gets a fresh rule set. Otherwise edits go into a copy, so the caller's
        // rules change only through the consumer.
        this.draftRules = initialRules == null ? new PhantomEquipmentRules() : initialRules.copy();
        this.editable = editable;
        this.consumer = consumer;
    }

    @Override
    protected void init() {
        // The panel is at most 460 wide and keeps 16 pixels free at each side, so a 400-wide
        // screen gives a 368-wide panel starting at x 16. Rows start at 54, below the title at 16
        // and the subtitle at 32, and step down by 28.
        int panelWidth = Math.min(PANEL_WIDTH, width - 32);
        int left = width / 2 - panelWidth / 2;
        int y = 54;

        CycleButton<PhantomEquipmentRules.ItemFilterMode> defaultPolicy = CycleButton.<PhantomEquipmentRules.ItemFilterMode>builder(
                        PhantomEquipmentItemAccessScreen::itemFilterModeTitle)
                .withValues(PhantomEquipmentRules.ItemFilterMode.values())
                .withInitialValue(draftRules.itemFilterMode())
                .create(left, y, panelWidth, CONTROL_HEIGHT,
                        Component.translatable("screen.phantom_equipment.config.guided.items.default_policy"),
                        (button, value) -> {
                            draftRules.setItemFilterMode(value);
                            // Rebuilding runs init again so that every button reflects the new
                            // draft.
                            rebuildWidgets();
                        });
        // In read-only mode the button shows the current mode but cannot be cycled.
        defaultPolicy.active = editable;
        defaultPolicy.setTooltip(Tooltip.create(Component.translatable(
                "screen.phantom_equipment.config.guided.items.default_policy.tooltip")));
        addRenderableWidget(defaultPolicy);
        y += CONTROL_HEIGHT + GAP;

        Button allowed = Button.builder(
                        Component.translatable(
                                "screen.phantom_equipment.config.guided.items.allowed.summary",
                                draftRules.allowedItemSelectors().size()),
                        button -> openAllowedItems())
                .bounds(left, y, panelWidth, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.phantom_equipment.config.guided.items.allowed.tooltip")))
                .build();
        // The list buttons stay active in read-only mode so the lists can still be viewed. The
        // sub-screen receives editable and decides whether edits are allowed.
        allowed.active = true;
        addRenderableWidget(allowed);
        y += CONTROL_HEIGHT + GAP;

        Button blocked = Button.builder(
                        Component.translatable(
                                "screen.phantom_equipment.config.guided.items.blocked.summary",
                                draftRules.blockedItemSelectors().size()),
                        button -> openBlockedItems())
                .bounds(left, y, panelWidth, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.phantom_equipment.config.guided.items.blocked.tooltip")))
                .build();
        blocked.active = true;
        addRenderableWidget(blocked);
        y += CONTROL_HEIGHT + GAP;

        Button perMod = Button.builder(
                        Component.translatable(
                                "screen.phantom_equipment.config.guided.items.per_mod.summary",
                                draftRules.modItemRules().size()),
                        button -> openPerModRules())
                .bounds(left, y, panelWidth, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.phantom_equipment.config.guided.items.per_mod.tooltip")))
                .build();
        perMod.active = true;
        addRenderableWidget(perMod);
        y += CONTROL_HEIGHT + GAP;

        Button restoreSafety = Button.builder(
                        Component.translatable("screen.phantom_equipment.config.guided.items.restore_safety"),
                        button -> {
                            // Only the blocked list is replaced; the allowed selectors and per-mod
                            // rules keep their draft values.
                            draftRules.setBlockedItemSelectors(PhantomEquipmentRules.DEFAULT_BLOCKED_ITEM_SELECTORS);
                            rebuildWidgets();
                        })
                .bounds(left, y, panelWidth, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.phantom_equipment.config.guided.items.restore_safety.tooltip")))
                .build();
        // Enabled only when editing and when the blocked list differs from the default, so the
        // button greys out once the list is restored.
        restoreSafety.active = editable
                && !draftRules.blockedItemSelectors().equals(PhantomEquipmentRules.DEFAULT_BLOCKED_ITEM_SELECTORS);
        addRenderableWidget(restoreSafety);

        int footerY = height - 28;
        if (editable) {
            // The two footer buttons split the panel around one gap, and any odd pixel goes to
            // Cancel: a 367-wide panel gives Done 180 and Cancel 181.
            int buttonWidth = (panelWidth - GAP) / 2;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                    .bounds(left, footerY, buttonWidth, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(left + buttonWidth + GAP, footerY, panelWidth - buttonWidth - GAP, 20)
                    .build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> closeToParent())
                    .bounds(left, footerY, panelWidth, 20)
                    .build());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, then the title and subtitle text over them.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF);
        graphics.drawCenteredString(font,
                Component.translatable("screen.phantom_equipment.config.guided.items.subtitle"),
                width / 2,
                32,
                0xA8A8A8);
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    /**
     * Opens the allowed-selector list with this screen as its parent. The method reference stores
     * the edited list in the draft, and the count label is rebuilt when this screen is shown
     * again.
     */
    private void openAllowedItems() {
        if (minecraft == null) {
            return;
        }
        minecraft.setScreen(new PhantomEquipmentSelectorListScreen(
                this,
                Component.translatable("screen.phantom_equipment.config.guided.items.allowed.title"),
                Component.translatable("screen.phantom_equipment.config.guided.items.allowed.subtitle"),
                draftRules.allowedItemSelectors(),
                editable,
                draftRules::setAllowedItemSelectors));
    }

    /**
     * Same flow as openAllowedItems, for the blocked selectors.
     */
    private void openBlockedItems() {
        if (minecraft == null) {
            return;
        }
        minecraft.setScreen(new PhantomEquipmentSelectorListScreen(
                this,
                Component.translatable("screen.phantom_equipment.config.guided.items.blocked.title"),
                Component.translatable("screen.phantom_equipment.config.guided.items.blocked.subtitle"),
                draftRules.blockedItemSelectors(),
                editable,
                draftRules::setBlockedItemSelectors));
    }

    /**
     * The sub-screen receives the draft itself. Its callback takes only the mod item rules from
     * the returned set and ignores that set's other fields.
     */
    private void openPerModRules() {
        if (minecraft == null) {
            return;
        }
        minecraft.setScreen(new PhantomEquipmentModItemRulesScreen(
                this,
                draftRules,
                editable,
                updated -> draftRules.setModItemRules(updated.modItemRules())));
    }

    private void applyAndClose() {
        // Passes a copy, which keeps the consumer's rules separate from this screen's draft.
        consumer.accept(draftRules.copy());
        closeToParent();
    }

    private void closeToParent() {
        // Without a Minecraft client instance nothing happens and the screen stays open.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Each mode's label key ends in its serialized name.
     */
    private static Component itemFilterModeTitle(PhantomEquipmentRules.ItemFilterMode mode) {
        return Component.translatable("screen.phantom_equipment.config.item_filter_mode."
                + mode.serializedName());
    }
}
