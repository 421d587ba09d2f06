/*
 * An 8x8 toggle placed on a worn armor slot that hides or shows that armor piece in the local
 * player's visual settings. refreshState recomputes its state from the anchor supplier, the
 * availability check and the client visual settings. It runs at construction, before each render,
 * on every click and mouse-over test, and before and after each press. A press flips the part's
 * visibility in the client settings, stores them back and sends them to the server. The icon comes
 * from the Curios inventory texture, and the button never reports keyboard focus.
 */
package net.solvolin.phantomequipment.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.client.compat.Curios95ClientAdapter;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WornArmorVisibilityButton extends ImageButton {
    public static final int SIZE = 8;

    private static final ResourceLocation CURIOS_INVENTORY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("curios", "textures/gui/curios/inventory.png");
    /**
     * Horizontal texture offsets of the two 8x8 icons in the top row of that texture, used for the
     * visible and hidden states.
     */
    private static final int CURIOS_RENDER_VISIBLE_U = 75;
    private static final int CURIOS_RENDER_HIDDEN_U = 83;
    private static final Component HIDE_LABEL =
            Component.translatable("screen.phantom_equipment.visibility.worn_armor.hide");
    private static final Component SHOW_LABEL =
            Component.translatable("screen.phantom_equipment.visibility.worn_armor.show");
    private static final Tooltip HIDE_TOOLTIP = Tooltip.create(HIDE_LABEL);
    private static final Tooltip SHOW_TOOLTIP = Tooltip.create(SHOW_LABEL);

    private final PhantomEquipmentPart part;
    private final BooleanSupplier available;
    private final Supplier<WornArmorSlotLayout.SlotAnchor> anchor;
    /**
     * Whether the button currently takes part in rendering and input; only refreshState changes
     * it.
     */
    private boolean shown;
    /**
     * Cached visibility of the part, which picks both the icon and the Hide or Show label.
     */
    private boolean renderEnabled = true;

    public WornArmorVisibilityButton(
            PhantomEquipmentPart part,
            BooleanSupplier available,
            Supplier<WornArmorSlotLayout.SlotAnchor> anchor
    ) {
        super(
                0,
                0,
                SIZE,
                SIZE,
                Curios95ClientAdapter.renderButtonSprites(),
                button -> {
                },
                Component.empty()
        );
        this.part = Objects.requireNonNull(part, "part");
        this.available = Objects.requireNonNull(available, "available");
        this.anchor = Objects.requireNonNull(anchor, "anchor");
        refreshState();
    }

    public void refreshState() {
        WornArmorSlotLayout.SlotAnchor currentAnchor = anchor.get();
        // With no anchor the button keeps its last position, but the check below leaves it not
        // shown.
        if (currentAnchor != null) {
            setPosition(currentAnchor.x(), currentAnchor.y());
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Being shown needs a local player, a resolved anchor and a true answer from the
        // availability supplier; the visibility lookup is skipped when any of these fails.
        boolean shown = minecraft.player != null && currentAnchor != null && available.getAsBoolean();
        boolean enabled = shown && PhantomEquipmentClientState.visualSettingsView()
                .isWornArmorPartVisible(part);
        this.shown = shown;
        // visible stays true so the widget keeps getting render calls, in which refreshState can
        // show it again; hiding is done through shown in renderWidget and the input overrides
        // instead.
        this.visible = true;
        this.active = shown;
        this.renderEnabled = enabled;
        if (!shown) {
            setMessage(Component.empty());
            setTooltip(null);
            return;
        }

        // The label names what a press would do: Hide while the part is rendered, Show while it is
        // hidden.
        Component label = renderEnabled ? HIDE_LABEL : SHOW_LABEL;
        setMessage(label);
        setTooltip(renderEnabled ? HIDE_TOOLTIP : SHOW_TOOLTIP);
    }

    public PhantomEquipmentPart part() {
        return part;
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public void onPress() {
        // State is recomputed first, so a press on a button whose slot has vanished or become
        // unavailable does nothing.
        refreshState();
        if (!active) {
            return;
        }

        // The toggle is made on the settings object from visualSettings, which is then installed
        // with replaceVisualSettings and sent to the server; the final refresh updates icon and
        // label to the new value.
        PhantomEquipmentVisualSettings settings = PhantomEquipmentClientState.visualSettings();
        settings.setWornArmorPartVisible(part, !settings.isWornArmorPartVisible(part));
        PhantomEquipmentClientState.replaceVisualSettings(settings);
        PacketDistributor.sendToServer(new PacketUpdatePhantomVisualSettings(settings));
        refreshState();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        refreshState();
        // When the button is not shown, clicks are not consumed and pass on to other widgets.
        return shown && super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        refreshState();
        return shown && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean isHovered() {
        // Uses the state from the most recent refresh rather than refreshing again.
        return shown && super.isHovered();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        refreshState();
        if (!shown) {
            return;
        }

        int sourceU = renderEnabled ? CURIOS_RENDER_VISIBLE_U : CURIOS_RENDER_HIDDEN_U;
        // Depth testing is switched off for the icon, and the finally block turns it back on even
        // if the blit throws.
        RenderSystem.disableDepthTest();
        try {
            guiGraphics.blit(
                    CURIOS_INVENTORY_TEXTURE,
                    getX(),
                    getY(),
                    sourceU,
                    0.0F,
                    this.width,
                    this.height,
                    256,
                    256
            );
        } finally {
            RenderSystem.enableDepthTest();
        }
    }

    @Override
    public void setFocused(boolean focused) {
        // Every focus request is turned into false, and isFocused below always answers false, so
        // the button never holds focus.
        super.setFocused(false);
    }

    @Override
    public boolean isFocused() {
        return false;
    }
}
