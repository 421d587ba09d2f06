/*
 * Shows a read-only, scrollable explanation of the configuration lock state with a single back
 * button. render chooses a status line: a configuration error takes precedence, then full lock,
 * otherwise partial lock. It adds the managed-by and notice paragraphs only when they are
 * non-blank, then adds local or remote wording about the policy file and a restart note. Each
 * frame renderTextPanel stores the line count and visible line count and clamps the scroll offset.
 * The wheel, arrow keys, page keys and scrollbar helper then move that offset within the stored
 * range.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * Read-only notice shown when the policy file locks part or all configuration.
 */
public final class PhantomEquipmentPolicyNoticeScreen extends Screen {
    private static final int CONTENT_WIDTH = 420;
    private static final int LINE_HEIGHT = 11;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int MINIMUM_THUMB_HEIGHT = 10;

    private final Screen parent;
    /**
     * Replaced by unlocked() when null, so render can read it without checks.
     */
    private final PhantomEquipmentConfigLockState state;
    /**
     * Picks the remote wording for the unlock-file paragraph; the two-argument constructor passes
     * false.
     */
    private final boolean remoteServer;
    private final PhantomEquipmentScrollbar scrollbar = new PhantomEquipmentScrollbar();
    private int textScroll;
    private int textLineCount;
    private int visibleTextLines;

    public PhantomEquipmentPolicyNoticeScreen(Screen parent, PhantomEquipmentConfigLockState state) {
        this(parent, state, false);
    }

    public PhantomEquipmentPolicyNoticeScreen(Screen parent, PhantomEquipmentConfigLockState state, boolean remoteServer) {
        super(Component.translatable("screen.phantom_equipment.config.external_lock.notice.title"));
        this.parent = parent;
        this.state = state == null ? PhantomEquipmentConfigLockState.unlocked() : state;
        this.remoteServer = remoteServer;
    }

    @Override
    protected void init() {
        super.init();

        // Clamped to 80..200, e.g. a 150-wide window gives 110.
        int buttonWidth = Math.min(200, Math.max(80, this.width - 40));
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> this.closeToParent())
                .bounds(this.width / 2 - buttonWidth / 2, this.height - 30, buttonWidth, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int contentWidth = Math.max(40, Math.min(CONTENT_WIDTH, this.width - 40));
        int y = 24;
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, y, 0xFFFFFF);
        // The panel starts at y = 50, matching the top used by scrollbarMetrics().
        y += 26;

        List<TextLine> lines = new ArrayList<>();
        // The error flag is checked before the lock level, and it also selects red instead of
        // orange for the status color.
        Component status = Component.translatable(this.state.configurationError()
                ? "screen.phantom_equipment.config.external_lock.notice.configuration_error"
                : this.state.isFullyLocked()
                ? "screen.phantom_equipment.config.external_lock.notice.locked"
                : "screen.phantom_equipment.config.external_lock.notice.partially_locked");
        this.appendWrapped(lines, status, contentWidth, this.state.configurationError() ? 0xFF5555 : 0xFFAA00);

        // Each optional paragraph brings its own leading blank line, so a blank value adds no
        // empty gap.
        if (!this.state.managedBy().isBlank()) {
            appendBlank(lines);
            this.appendWrapped(lines, Component.translatable(
                    "screen.phantom_equipment.config.external_lock.notice.managed_by",
                    this.state.managedBy()), contentWidth, 0xFFFFFF);
        }
        if (!this.state.notice().isBlank()) {
            appendBlank(lines);
            this.appendWrapped(lines, Component.translatable(
                    "screen.phantom_equipment.config.external_lock.notice.message",
                    this.state.notice()), contentWidth, 0xD0D0D0);
        }

        appendBlank(lines);
        this.appendWrapped(lines, Component.translatable(
                this.remoteServer
                        ? "screen.phantom_equipment.config.external_lock.notice.unlock_file.remote"
                        : "screen.phantom_equipment.config.external_lock.notice.unlock_file",
                "config/phantom_equipment-policy.toml"), contentWidth, 0xA8A8A8);
        appendBlank(lines);
        this.appendWrapped(lines, Component.translatable(
                "screen.phantom_equipment.config.external_lock.notice.restart_required"), contentWidth, 0xA8A8A8);
        // The panel ends 42 px above the bottom, clear of the back button at height - 30.
        this.renderTextPanel(guiGraphics, lines, y, this.height - 42, contentWidth);
    }

    @Override
    public void onClose() {
        this.closeToParent();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.scrollbar.mouseClicked(mouseX, mouseY, button, this.scrollbarMetrics(),
                value -> this.textScroll = value)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.scrollbar.mouseDragged(mouseY, button, this.scrollbarMetrics(),
                value -> this.textScroll = value)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.scrollbar.mouseReleased(button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0.0D && this.scrollText(scrollY > 0.0D ? -3 : 3)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        int step = switch (keyCode) {
            // This screen has no text input, so the arrow keys always scroll.
            case GLFW.GLFW_KEY_DOWN -> 1;
            case GLFW.GLFW_KEY_UP -> -1;
            // Pages by one line less than the view, e.g. 10 visible lines move 9.
            case GLFW.GLFW_KEY_PAGE_DOWN -> Math.max(1, this.visibleTextLines - 1);
            case GLFW.GLFW_KEY_PAGE_UP -> -Math.max(1, this.visibleTextLines - 1);
            default -> 0;
        };
        if (step != 0 && this.scrollText(step)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void appendWrapped(List<TextLine> destination, Component text, int width, int color) {
        // Every wrapped line keeps the paragraph's color.
        for (FormattedCharSequence line : this.font.split(text, width)) {
            destination.add(new TextLine(line, color));
        }
    }

    private static void appendBlank(List<TextLine> destination) {
        // Spacer line between paragraphs.
        destination.add(new TextLine(Component.empty().getVisualOrderText(), 0xFFFFFF));
    }

    private void renderTextPanel(GuiGraphics guiGraphics, List<TextLine> lines, int top, int bottom, int width) {
        int availableHeight = Math.max(LINE_HEIGHT, bottom - top);
        // At least one visible line, even when the panel height is under one line.
        this.visibleTextLines = Math.max(1, availableHeight / LINE_HEIGHT);
        this.textLineCount = lines.size();
        // Clamped every frame; for example, 25 lines with 10 visible allows offsets 0..15.
        this.textScroll = Mth.clamp(this.textScroll, 0, Math.max(0, this.textLineCount - this.visibleTextLines));

        int left = this.width / 2 - width / 2;
        // Clips text to the column; the scrollbar is drawn after clipping ends because it sits
        // outside.
        guiGraphics.enableScissor(left, top, this.width / 2 + width / 2, Math.max(top + 1, bottom));
        int drawY = top;
        int end = Math.min(lines.size(), this.textScroll + this.visibleTextLines);
        for (int index = this.textScroll; index < end; index++) {
            TextLine line = lines.get(index);
            guiGraphics.drawCenteredString(this.font, line.text(), this.width / 2, drawY, line.color());
            drawY += LINE_HEIGHT;
        }
        guiGraphics.disableScissor();
        this.renderScrollbar(guiGraphics, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphics guiGraphics, int top, int bottom, int width) {
        PhantomEquipmentScrollbar.Metrics metrics = this.scrollbarMetrics(top, bottom, width);
        // forLineScroll decides visibility; nothing is drawn when it reports not visible.
        if (!metrics.visible()) {
            return;
        }

        guiGraphics.fill(metrics.x(), metrics.top(), metrics.x() + metrics.width(), metrics.bottom(), 0x60303030);
        guiGraphics.fill(metrics.x(), metrics.thumbTop(), metrics.x() + metrics.width(), metrics.thumbBottom(),
                this.scrollbar.isDragging() ? 0xFFE0E0E0 : 0xFFC0C0C0);
    }

    private PhantomEquipmentScrollbar.Metrics scrollbarMetrics() {
        int contentWidth = Math.max(40, Math.min(CONTENT_WIDTH, this.width - 40));
        // Same top, bottom and width as render, so scrollbar hit tests line up with the drawn bar.
        return this.scrollbarMetrics(50, this.height - 42, contentWidth);
    }

    private PhantomEquipmentScrollbar.Metrics scrollbarMetrics(int top, int bottom, int width) {
        return PhantomEquipmentScrollbar.forLineScroll(this.width / 2 + width / 2 + 5, SCROLLBAR_WIDTH, top,
                bottom, this.visibleTextLines, this.textLineCount, this.textScroll, MINIMUM_THUMB_HEIGHT);
    }

    private boolean scrollText(int amount) {
        int maxScroll = Math.max(0, this.textLineCount - this.visibleTextLines);
        // Returns false when clamping leaves the offset unchanged, letting the event reach the
        // default handler.
        int updated = Mth.clamp(this.textScroll + amount, 0, maxScroll);
        if (updated == this.textScroll) {
            return false;
        }
        this.textScroll = updated;
        return true;
    }

    private void closeToParent() {
        // Navigation happens only when a client is attached.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private record TextLine(FormattedCharSequence text, int color) {
    }
}
