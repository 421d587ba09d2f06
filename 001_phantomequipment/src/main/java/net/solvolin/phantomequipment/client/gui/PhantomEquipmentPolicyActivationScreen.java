/*
 * Asks the user to type a fixed confirmation word, then runs the supplied activation callback and
 * switches to a result view that has only a back button. init builds one of two layouts depending
 * on the completed flag. The first is input, confirm and cancel; the second is a single back
 * button. activate sets that flag and calls rebuildWidgets, so init runs again in the result
 * layout. render rebuilds the wrapped text every frame and stores the line count, visible count
 * and clamped offset in fields. The mouse, wheel and key handlers and the shared scrollbar helper
 * read those fields. Every close path returns to the parent screen.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * One-way lock activation screen.
 *
 * <p>This screen must not expose configuration editors or an unlock action.</p>
 */
public final class PhantomEquipmentPolicyActivationScreen extends Screen {
    /**
     * The typed input must equal this text exactly for confirm to become active; its length also
     * caps the input, and it is inserted into the instruction text.
     */
    private static final String CONFIRMATION_TEXT = "LOCK";
    private static final int CONTENT_WIDTH = 420;
    private static final int LINE_HEIGHT = 11;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int MINIMUM_THUMB_HEIGHT = 10;

    private final Screen parent;
    /**
     * Only a Boolean.TRUE result counts as success, so a false or null result shows the failure
     * message.
     */
    private final Supplier<Boolean> activation;
    private final PhantomEquipmentScrollbar scrollbar = new PhantomEquipmentScrollbar();
    private EditBox confirmationInput;
    private Button confirmButton;
    /**
     * Set by activate; it makes init choose the result layout and makes any later activate call
     * return early, so the callback runs at most once.
     */
    private boolean completed;
    private boolean activationSucceeded;
    /**
     * Lower edge of the text panel, set by init from the input or button position and read by
     * render and scrollbarMetrics().
     */
    private int textBottom;
    /**
     * Index of the first drawn line; textLineCount and visibleTextLines below are rewritten by
     * each renderTextPanel call, so input handlers work with values from the last frame.
     */
    private int textScroll;
    private int textLineCount;
    private int visibleTextLines;

    public PhantomEquipmentPolicyActivationScreen(Screen parent, Supplier<Boolean> activation) {
        super(Component.translatable("screen.phantom_equipment.config.external_lock.activation.title"));
        this.parent = parent;
        // A null activation becomes a supplier returning false, so activate can call get directly
        // and reports failure.
        this.activation = activation == null ? () -> false : activation;
    }

    @Override
    protected void init() {
        super.init();

        // Clamped to 120..420; for a 300-wide window this gives 260, so each button is (260 - 8) /
        // 2 = 126 with an 8 px gap.
        int contentWidth = Math.max(120, Math.min(CONTENT_WIDTH, this.width - 40));
        int buttonWidth = (contentWidth - 8) / 2;
        int buttonY = this.height - 30;
        if (this.completed) {
            this.textBottom = buttonY - 8;
            // Clearing these references makes refreshConfirmationState and activate do nothing
            // once the result layout is shown.
            this.confirmationInput = null;
            this.confirmButton = null;
            this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> this.closeToParent())
                    .bounds(this.width / 2 - Math.min(200, contentWidth) / 2, buttonY, Math.min(200, contentWidth), 20)
                    .build());
            return;
        }

        int inputWidth = Math.min(220, contentWidth);
        // The input sits 34 px above the buttons but never above y = 74. For height 240, buttonY
        // is 210, inputY is 176 and textBottom is 168.
        int inputY = Math.max(74, buttonY - 34);
        this.textBottom = inputY - 8;
        this.confirmationInput = new EditBox(this.font, this.width / 2 - inputWidth / 2, inputY, inputWidth, 22,
                Component.translatable("screen.phantom_equipment.config.external_lock.activation.input"));
        this.confirmationInput.setMaxLength(CONFIRMATION_TEXT.length());
        // The confirm button is re-evaluated on every edit of the input.
        this.confirmationInput.setResponder(value -> this.refreshConfirmationState());
        this.addRenderableWidget(this.confirmationInput);
        this.setInitialFocus(this.confirmationInput);

        this.confirmButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.phantom_equipment.config.external_lock.activation.confirm"),
                        button -> this.activate())
                .bounds(this.width / 2 - contentWidth / 2, buttonY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.closeToParent())
                .bounds(this.width / 2 - contentWidth / 2 + buttonWidth + 8, buttonY, buttonWidth, 20)
                .build());
        // The input starts empty, so confirm starts inactive.
        this.refreshConfirmationState();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int contentWidth = Math.max(40, Math.min(CONTENT_WIDTH, this.width - 40));
        int y = 24;
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, y, 0xFFFFFF);
        // The text panel starts at y = 52, the same top scrollbarMetrics() uses for hit testing.
        y += 28;

        List<TextLine> lines = new ArrayList<>();
        if (this.completed) {
            this.appendWrapped(lines, Component.translatable(this.activationSucceeded
                            ? "screen.phantom_equipment.config.external_lock.activation.success"
                            : "screen.phantom_equipment.config.external_lock.activation.failure",
                    "config/phantom_equipment-policy.toml"), contentWidth, this.activationSucceeded ? 0x55FF55 : 0xFF5555);
        } else {
            this.appendWrapped(lines, Component.translatable(
                    "screen.phantom_equipment.config.external_lock.activation.warning"), contentWidth, 0xFFAA00);
            appendBlank(lines);
            this.appendWrapped(lines, Component.translatable(
                    "screen.phantom_equipment.config.external_lock.activation.no_ingame_unlock"), contentWidth, 0xFF5555);
            appendBlank(lines);
            this.appendWrapped(lines, Component.translatable(
                    "screen.phantom_equipment.config.external_lock.activation.confirmation",
                    CONFIRMATION_TEXT), contentWidth, 0xD0D0D0);
        }
        this.renderTextPanel(guiGraphics, lines, y, this.textBottom, contentWidth);
    }

    @Override
    public void onClose() {
        this.closeToParent();
    }

    private void refreshConfirmationState() {
        if (this.confirmButton != null && this.confirmationInput != null) {
            // Case-sensitive exact match, so "lock" or "LOCK " leaves the button inactive.
            this.confirmButton.active = CONFIRMATION_TEXT.equals(this.confirmationInput.getValue());
        }
    }

    private void activate() {
        // Repeats the completed and input checks, so the callback can only run with matching text
        // and only once.
        if (this.completed || this.confirmationInput == null || !CONFIRMATION_TEXT.equals(this.confirmationInput.getValue())) {
            return;
        }
        try {
            // An exception is logged and treated as failure, so the screen still reaches the
            // result view.
            this.activationSucceeded = Boolean.TRUE.equals(this.activation.get());
        } catch (RuntimeException exception) {
            PhantomEquipment.LOGGER.error("Failed to activate the Phantom Equipment external configuration lock.", exception);
            this.activationSucceeded = false;
        }
        this.completed = true;
        // The result text differs from the warning text, so scrolling restarts at the top;
        // rebuildWidgets then re-runs init, which now takes the completed branch.
        this.textScroll = 0;
        this.rebuildWidgets();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scrollbar gets the first chance at the event and writes a new offset back through
        // the lambda; otherwise the click goes to the widgets.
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
        // Wheel up (positive) moves three lines toward the top; if the offset cannot change, the
        // event falls through to the default handling.
        if (scrollY != 0.0D && this.scrollText(scrollY > 0.0D ? -3 : 3)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        int step = switch (keyCode) {
            // While the input has focus, a step of 0 leaves the arrow keys to the edit box via
            // super.
            case GLFW.GLFW_KEY_DOWN -> this.getFocused() == this.confirmationInput ? 0 : 1;
            case GLFW.GLFW_KEY_UP -> this.getFocused() == this.confirmationInput ? 0 : -1;
            // Paging moves one line less than a full view so one line stays visible as context,
            // e.g. 9 visible lines page by 8.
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
        // The font wraps the component to the given width, and every wrapped line keeps the
        // paragraph's color.
        for (FormattedCharSequence line : this.font.split(text, width)) {
            destination.add(new TextLine(line, color));
        }
    }

    private static void appendBlank(List<TextLine> destination) {
        destination.add(new TextLine(Component.empty().getVisualOrderText(), 0xFFFFFF));
    }

    private void renderTextPanel(GuiGraphics guiGraphics, List<TextLine> lines, int top, int bottom, int width) {
        // At least one line height is used even when bottom is at or above top, so at least one
        // line is shown.
        int availableHeight = Math.max(LINE_HEIGHT, bottom - top);
        this.visibleTextLines = Math.max(1, availableHeight / LINE_HEIGHT);
        this.textLineCount = lines.size();
        // The offset is clamped because window size or text can change between frames, e.g. 20
        // lines with 9 visible allows offsets 0..11.
        this.textScroll = Mth.clamp(this.textScroll, 0, Math.max(0, this.textLineCount - this.visibleTextLines));

        int left = this.width / 2 - width / 2;
        // Clips drawing to the text column; the height is forced to at least 1 px.
        guiGraphics.enableScissor(left, top, this.width / 2 + width / 2, Math.max(top + 1, bottom));
        int drawY = top;
        int end = Math.min(lines.size(), this.textScroll + this.visibleTextLines);
        for (int index = this.textScroll; index < end; index++) {
            TextLine line = lines.get(index);
            guiGraphics.drawCenteredString(this.font, line.text(), this.width / 2, drawY, line.color());
            drawY += LINE_HEIGHT;
        }
        guiGraphics.disableScissor();
        // Drawn after the scissor is removed, because the bar lies 5 px right of the clipped
        // column.
        this.renderScrollbar(guiGraphics, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphics guiGraphics, int top, int bottom, int width) {
        PhantomEquipmentScrollbar.Metrics metrics = this.scrollbarMetrics(top, bottom, width);
        if (!metrics.visible()) {
            return;
        }

        guiGraphics.fill(metrics.x(), metrics.top(), metrics.x() + metrics.width(), metrics.bottom(), 0x60303030);
        guiGraphics.fill(metrics.x(), metrics.thumbTop(), metrics.x() + metrics.width(), metrics.thumbBottom(),
                this.scrollbar.isDragging() ? 0xFFE0E0E0 : 0xFFC0C0C0);
    }

    private PhantomEquipmentScrollbar.Metrics scrollbarMetrics() {
        int contentWidth = Math.max(40, Math.min(CONTENT_WIDTH, this.width - 40));
        // Rebuilds the same geometry render used (top 52, textBottom, same width), so clicks are
        // tested against what was drawn.
        return this.scrollbarMetrics(52, this.textBottom, contentWidth);
    }

    private PhantomEquipmentScrollbar.Metrics scrollbarMetrics(int top, int bottom, int width) {
        return PhantomEquipmentScrollbar.forLineScroll(this.width / 2 + width / 2 + 5, SCROLLBAR_WIDTH, top,
                bottom, this.visibleTextLines, this.textLineCount, this.textScroll, MINIMUM_THUMB_HEIGHT);
    }

    private boolean scrollText(int amount) {
        // Returns whether the offset changed, so callers can pass unused input on to the default
        // handling.
        int maxScroll = Math.max(0, this.textLineCount - this.visibleTextLines);
        int updated = Mth.clamp(this.textScroll + amount, 0, maxScroll);
        if (updated == this.textScroll) {
            return false;
        }
        this.textScroll = updated;
        return true;
    }

    private void closeToParent() {
        // Returns to the parent only when the screen is attached to a client.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private record TextLine(FormattedCharSequence text, int color) {
    }
}
