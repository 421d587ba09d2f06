/*
 * Shows a scrollable list of per-mod compatibility toggles that edit a private draft of the rules,
 * and passes a fresh copy of that draft to the consumer only when Done is pressed. The constructor
 * copies the incoming rules, or starts from a new rule set, so toggling never touches the caller's
 * object. Cancel, Back and Escape all return to the parent screen without calling the consumer.
 * init builds a CompatibilityList with one CompatibilityEntry per feature, and each entry owns a
 * toggle bound to draftRules. Every row rereads the draft on each render, so button labels always
 * match the current values.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.List;
import java.util.function.Consumer;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class PhantomEquipmentSpecificCompatibilityScreen extends Screen {
    private static final int PANEL_WIDTH = 540;
    private static final int CONTROL_HEIGHT = 22;
    private static final int ENTRY_HEIGHT = 44;
    private static final int LIST_TOP = 64;
    private static final int GAP = 7;

    /**
     * Fixed display order of the rows; features() returns this same immutable list, so callers see
     * the identical set and order.
     */
    private static final List<PhantomModSpecificCompatibility> FEATURES = List.of(
            PhantomModSpecificCompatibility.CATACLYSM_SANDSTORM_PROJECTILE,
            PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_INVENTORY_BUTTON,
            PhantomModSpecificCompatibility.CURIOS_95_PRIVATE_CLIENT_UI,
            PhantomModSpecificCompatibility.APOTHEOSIS_ENHANCEMENT_COMPONENTS,
            PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_ENHANCEMENT_COMPONENTS,
            PhantomModSpecificCompatibility.CATACLYSM_INCINERATOR_RENDER_PROFILE,
            PhantomModSpecificCompatibility.IRONS_SPELLBOOKS_UPGRADE_ORB_ATTRIBUTES,
            PhantomModSpecificCompatibility.SLASHBLADE_SWORD_ADMISSION_GUARD
    );

    private final Screen parent;
    private final PhantomEquipmentRules draftRules;
    private final boolean editable;
    private final Consumer<PhantomEquipmentRules> consumer;

    PhantomEquipmentSpecificCompatibilityScreen(
            Screen parent,
            PhantomEquipmentRules initialRules,
            boolean editable,
            Consumer<PhantomEquipmentRules> consumer
    ) {
        super(Component.translatable("screen.phantom_equipment.config.guided.specific_compatibility.title"));
        this.parent = parent;
        // Copying isolates the draft: toggles change only this instance, so leaving by Cancel
        // leaves the caller's rules as they were.
        this.draftRules = initialRules == null ? new PhantomEquipmentRules() : initialRules.copy();
        this.editable = editable;
        // A no-op consumer replaces null, so applyAndClose can call accept without a check.
        this.consumer = consumer == null ? ignored -> {
        } : consumer;
    }

    static List<PhantomModSpecificCompatibility> features() {
        return FEATURES;
    }

    @Override
    protected void init() {
        // Keeps a 12px margin on each side of narrow windows; for example, width 400 gives
        // panelWidth 376 and panelLeft 12, while any width above 564 keeps the 540 cap.
        int panelWidth = Math.min(PANEL_WIDTH, this.width - 24);
        int panelLeft = this.width / 2 - panelWidth / 2;
        int footerY = this.height - 28;
        // The list runs from LIST_TOP to 8px above the footer, but is never shorter than one
        // entry; for example, height 240 gives footerY 212 and listHeight 140.
        int listHeight = Math.max(ENTRY_HEIGHT, footerY - LIST_TOP - 8);
        CompatibilityList list = addRenderableWidget(new CompatibilityList(
                this.minecraft,
                panelWidth,
                listHeight,
                LIST_TOP
        ));
        // The list constructor only receives the top edge, so the horizontal placement at
        // panelLeft is set here.
        list.setPosition(panelLeft, LIST_TOP);

        if (this.editable) {
            // Done and Cancel split the panel with GAP between them, and Cancel takes the
            // remainder so odd widths still fill it: panelWidth 376 gives Done 184 and Cancel 185,
            // starting 191px in.
            int width = (panelWidth - GAP) / 2;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                    .bounds(panelLeft, footerY, width, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                    .bounds(panelLeft + width + GAP, footerY, panelWidth - width - GAP, 20)
                    .build());
        } else {
            // In read-only mode the only way out is a full-width Back button, so the draft can
            // never be applied.
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> closeToParent())
                    .bounds(panelLeft, footerY, panelWidth, 20)
                    .build());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets draw first, then the title, subtitle and warning at y 12, 28 and 44, all above
        // the list that starts at LIST_TOP 64.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);
        // The subtitle is cut to the window width minus 24, with a floor of 80px, so it stays on
        // one line; the warning below uses the same rule.
        graphics.drawCenteredString(
                this.font,
                this.font.plainSubstrByWidth(
                        Component.translatable("screen.phantom_equipment.config.guided.specific_compatibility.subtitle").getString(),
                        Math.max(80, this.width - 24)
                ),
                this.width / 2,
                28,
                0xA8A8A8
        );
        graphics.drawCenteredString(
                this.font,
                this.font.plainSubstrByWidth(
                        Component.translatable("screen.phantom_equipment.config.guided.specific_compatibility.warning").getString(),
                        Math.max(80, this.width - 24)
                ),
                this.width / 2,
                44,
                0xFFCC55
        );
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    private void applyAndClose() {
        // A second copy is handed over, so the receiver never shares the object that the rows
        // mutate.
        this.consumer.accept(this.draftRules.copy());
        closeToParent();
    }

    private void closeToParent() {
        // The switch is skipped when the screen holds no client reference.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * All feature labels share one key prefix followed by the feature id; tooltips append
     * ".tooltip" to this key.
     */
    private static String featureKey(PhantomModSpecificCompatibility feature) {
        return "screen.phantom_equipment.config.guided.specific_compatibility.feature." + feature.id();
    }

    /**
     * One row per FEATURES entry, each ENTRY_HEIGHT tall.
     */
    private final class CompatibilityList extends PhantomEquipmentSelectionList<CompatibilityEntry> {
        private CompatibilityList(Minecraft minecraft, int width, int height, int top) {
            super(minecraft, width, height, top, ENTRY_HEIGHT);
            for (PhantomModSpecificCompatibility feature : FEATURES) {
                this.addEntry(new CompatibilityEntry(feature));
            }
        }

        @Override
        public int getRowWidth() {
            // Rows fill the list width minus 16px, and are never narrower than 120px.
            return Math.max(120, this.getWidth() - 16);
        }
    }

    private final class CompatibilityEntry extends ContainerObjectSelectionList.Entry<CompatibilityEntry> {
        private final PhantomModSpecificCompatibility feature;
        private final Button toggle;
        private final List<AbstractWidget> children;

        private CompatibilityEntry(PhantomModSpecificCompatibility feature) {
            this.feature = feature;
            // A click flips this feature's flag in draftRules and relabels the button at once.
            this.toggle = Button.builder(stateLabel(), button -> {
                        PhantomEquipmentSpecificCompatibilityScreen.this.draftRules.setModSpecificCompatibilityEnabled(
                                this.feature,
                                !PhantomEquipmentSpecificCompatibilityScreen.this.draftRules.isModSpecificCompatibilityEnabled(this.feature)
                        );
                        refreshButton();
                    })
                    .bounds(0, 0, 92, CONTROL_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(featureKey(feature) + ".tooltip")))
                    .build();
            // The single-element list serves as both the event children and the narration list, so
            // the toggle both receives clicks and is announced.
            this.children = List.of(this.toggle);
        }

        @Override
        public void renderBack(
                GuiGraphics graphics,
                int index,
                int top,
                int left,
                int width,
                int height,
                int mouseX,
                int mouseY,
                boolean hovered,
                float partialTick
        ) {
            // Hovered rows get a faint translucent fill that reaches 1px above and below the row.
            if (hovered) {
                graphics.fill(left, top - 1, left + width, top + height + 1, 0x20202020);
            }
        }

        @Override
        public void render(
                GuiGraphics graphics,
                int index,
                int top,
                int left,
                int width,
                int height,
                int mouseX,
                int mouseY,
                boolean hovered,
                float partialTick
        ) {
            // The button takes a quarter of the row width, clamped to 78..100, and the text gets
            // the rest minus 14px, with a floor of 30; for example, width 508 gives buttonWidth
            // 100 and textWidth 394.
            int buttonWidth = Math.min(100, Math.max(78, width / 4));
            int textWidth = Math.max(30, width - buttonWidth - 14);
            graphics.drawString(
                    PhantomEquipmentSpecificCompatibilityScreen.this.font,
                    PhantomEquipmentSpecificCompatibilityScreen.this.font.plainSubstrByWidth(
                            Component.translatable(featureKey(this.feature)).getString(),
                            textWidth
                    ),
                    left + 4,
                    top + 15,
                    0xFFFFFF,
                    false
            );
            // Relabelling on every frame keeps the label in step with draftRules even if the value
            // changed elsewhere.
            refreshButton();
            // When the screen is not editable, the toggle is still shown but stays inactive.
            this.toggle.active = PhantomEquipmentSpecificCompatibilityScreen.this.editable;
            this.toggle.setWidth(buttonWidth);
            // The button is right-aligned 4px from the row edge and sits 10px below the row top.
            this.toggle.setPosition(left + width - buttonWidth - 4, top + 10);
            this.toggle.render(graphics, mouseX, mouseY, partialTick);
        }

        /**
         * The label key ends in "enabled" or "disabled", chosen from the current draft value.
         */
        private Component stateLabel() {
            boolean enabled = PhantomEquipmentSpecificCompatibilityScreen.this.draftRules.isModSpecificCompatibilityEnabled(
                    this.feature
            );
            return Component.translatable(
                    "screen.phantom_equipment.config.guided.specific_compatibility.state."
                            + (enabled ? "enabled" : "disabled")
            );
        }

        private void refreshButton() {
            this.toggle.setMessage(stateLabel());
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
}
