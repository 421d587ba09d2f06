/*
 * Edits the item-limit part of a rules object on a private draft: a default limit that can be
 * switched on, edited or disabled, plus an exception list edited on a child screen. Each button
 * changes draftRules and then calls rebuildWidgets, which re-runs init so labels and active states
 * follow the draft. Done hands a copy of the draft to the consumer and returns to the parent;
 * Cancel, Back and Escape return without calling it. In read-only mode only the exception list and
 * Back stay usable.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Guided item-limit page with a default limit and a separate exception list. */
final class PhantomEquipmentItemLimitScreen extends Screen {
    private static final int PANEL_WIDTH = 460;
    private static final int CONTROL_HEIGHT = 22;
    private static final int GAP = 7;

    private final Screen parent;
    /**
     * Starts as an empty rules object when initialRules is null, otherwise as initialRules.copy(),
     * and reaches the consumer only from applyAndClose.
     */
    private final PhantomEquipmentRules draftRules;
    private final boolean editable;
    private final Consumer<PhantomEquipmentRules> consumer;

    PhantomEquipmentItemLimitScreen(Screen parent, PhantomEquipmentRules initialRules, boolean editable,
            Consumer<PhantomEquipmentRules> consumer) {
        super(Component.translatable("screen.phantom_equipment.config.guided.limits.title"));
        this.parent = parent;
        this.draftRules = initialRules == null ? new PhantomEquipmentRules() : initialRules.copy();
        this.editable = editable;
        this.consumer = consumer;
    }

    @Override
    protected void init() {
        // The panel is at most 460 wide and keeps 16 pixels clear on each side of narrow screens;
        // a 400-wide screen gives a 368 panel starting at x 16.
        int panelWidth = Math.min(PANEL_WIDTH, width - 32);
        int left = width / 2 - panelWidth / 2;
        int y = 64;
        // Any exception entry beginning with "*=" makes the default button inactive and switches
        // its tooltip to the overridden text.
        boolean hasCatchAll = draftRules.itemLimits().stream().anyMatch(value -> value.startsWith("*="));

        // When the default is off (zero or less), a click turns it on at 1 without opening the
        // editor; when it is on, the click opens the 1 to 4096 number editor, whose result goes
        // into the draft through setDefaultItemLimit.
        Button defaultLimit = Button.builder(defaultLimitMessage(), button -> {
            if (draftRules.defaultItemLimit() <= 0) {
                draftRules.setDefaultItemLimit(1);
                rebuildWidgets();
            } else {
                openNumberEditor(draftRules.defaultItemLimit(), draftRules::setDefaultItemLimit);
            }
        }).bounds(left, y, panelWidth, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(hasCatchAll
                        ? "screen.phantom_equipment.config.guided.limits.default.overridden"
                        : "screen.phantom_equipment.config.guided.limits.default.tooltip")))
                .build();
        defaultLimit.active = editable && !hasCatchAll;
        addRenderableWidget(defaultLimit);
        y += CONTROL_HEIGHT + GAP;

        Button disableDefault = Button.builder(
                Component.translatable("screen.phantom_equipment.config.guided.limits.default.disable"), button -> {
                    draftRules.setDefaultItemLimit(0);
                    rebuildWidgets();
                }).bounds(left, y, panelWidth, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.phantom_equipment.config.guided.limits.default.disable.tooltip")))
                .build();
        // Disabling is offered only while a default of 1 or more is set.
        disableDefault.active = editable && draftRules.defaultItemLimit() > 0;
        addRenderableWidget(disableDefault);
        y += CONTROL_HEIGHT + GAP;

        Button exceptions = Button.builder(Component.translatable(
                "screen.phantom_equipment.config.guided.limits.exceptions.summary", draftRules.itemLimits().size()),
                button -> openExceptions())
                .bounds(left, y, panelWidth, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.phantom_equipment.config.guided.limits.exceptions.tooltip")))
                .build();
        // Stays clickable in read-only mode so the list can still be viewed; editable is passed on
        // to that screen.
        exceptions.active = true;
        addRenderableWidget(exceptions);
        y += CONTROL_HEIGHT + GAP;

        Button clearAll = Button.builder(Component.translatable(
                "screen.phantom_equipment.config.guided.limits.clear_all"), button -> {
                    draftRules.setDefaultItemLimit(0);
                    draftRules.setItemLimits(List.of());
                    rebuildWidgets();
                }).bounds(left, y, panelWidth, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.phantom_equipment.config.guided.limits.clear_all.tooltip")))
                .build();
        // Clear all zeroes the default and empties the exception list, and is active only if one
        // of them is set.
        clearAll.active = editable && (draftRules.defaultItemLimit() > 0 || !draftRules.itemLimits().isEmpty());
        addRenderableWidget(clearAll);

        int footerY = height - 28;
        if (editable) {
            // Done and Cancel split the panel with a GAP between them; with a 460 panel Done is
            // 226 wide and Cancel is 227 wide at left + 233, the odd pixel going to Cancel.
            int width = (panelWidth - GAP) / 2;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                    .bounds(left, footerY, width, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(left + width + GAP, footerY, panelWidth - width - GAP, 20).build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> closeToParent())
                    .bounds(left, footerY, panelWidth, 20).build());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 14, 0xFFFFFF);
        graphics.drawCenteredString(font,
                Component.translatable("screen.phantom_equipment.config.guided.limits.subtitle"),
                width / 2, 31, 0xA8A8A8);
        // The third header line reports whether the draft counts worn armor toward the limit; this
        // screen shows that setting but has no control for it.
        graphics.drawCenteredString(font, Component.translatable(
                draftRules.countWornArmorTowardLimit()
                        ? "screen.phantom_equipment.config.guided.limits.worn_counted"
                        : "screen.phantom_equipment.config.guided.limits.worn_not_counted"),
                width / 2, 45, 0xFFCC55);
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    private Component defaultLimitMessage() {
        // Zero and negative values both read as off, matching the checks in init.
        if (draftRules.defaultItemLimit() <= 0) {
            return Component.translatable("screen.phantom_equipment.config.guided.limits.default.off");
        }
        return Component.translatable("screen.phantom_equipment.config.guided.limits.default.on",
                draftRules.defaultItemLimit());
    }

    private void openNumberEditor(int initialValue, IntConsumer consumer) {
        if (minecraft != null) {
            // This screen is passed as the parent; when it is shown again, setScreen re-runs init
            // and the label reflects whatever the setter stored.
            minecraft.setScreen(new PositiveNumberInputScreen(this,
                    Component.translatable("screen.phantom_equipment.config.guided.limits.number.title"),
                    initialValue,
                    1,
                    4096,
                    consumer));
        }
    }

    private void openExceptions() {
        if (minecraft != null) {
            // The current list and draftRules::setItemLimits are passed, so exception edits land
            // in the draft and only count once Done is pressed here.
            minecraft.setScreen(new SelectorLimitListScreen(this, draftRules.itemLimits(), editable,
                    draftRules::setItemLimits));
        }
    }

    private void applyAndClose() {
        // The consumer is called before the screen switches, so the parent is shown after the new
        // rules have been delivered.
        consumer.accept(draftRules.copy());
        closeToParent();
    }

    private void closeToParent() {
        // Does nothing if minecraft has not been set on this screen.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
