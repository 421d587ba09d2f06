/*
 * Asks for a whole number within [minimum, maximum], passes it to the consumer on Done, and then
 * returns to the parent screen. The input filter admits only digits, and the responder
 * re-validates after every edit so that Done is active only while parsed yields a value. Cancel
 * and Escape return to the parent without calling the consumer.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class PositiveNumberInputScreen extends Screen {
    private final Screen parent;
    private final int initial;
    private final int minimum;
    private final int maximum;
    private final IntConsumer consumer;
    private EditBox input;
    private Button done;

    PositiveNumberInputScreen(
            Screen parent,
            Component title,
            int initial,
            int minimum,
            int maximum,
            IntConsumer consumer
    ) {
        super(title);
        this.parent = parent;
        this.initial = initial;
        this.minimum = minimum;
        this.maximum = maximum;
        this.consumer = consumer;
    }

    @Override
    protected void init() {
        int width = Math.min(300, this.width - 40);
        int left = this.width / 2 - width / 2;
        int y = this.height / 2 - 20;
        this.input = new EditBox(this.font, left, y, width, 22, this.title);
        // Only digits or empty text get through, so a minus sign cannot be typed.
        this.input.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
        this.input.setValue(Integer.toString(this.initial));
        // Each edit re-runs validation and updates whether Done is active.
        this.input.setResponder(value -> refresh());
        addRenderableWidget(this.input);
        setInitialFocus(this.input);
        this.done = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> apply())
                .bounds(left, y + 32, (width - 8) / 2, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                .bounds(left + (width - 8) / 2 + 8, y + 32, (width - 8) / 2, 20)
                .build());
        // done did not exist yet when the initial value was set, so this call sets Done's state
        // for the starting text.
        refresh();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 28, 0xFFFFFF);
        // The help line receives the minimum and maximum as translation arguments.
        graphics.drawCenteredString(
                this.font,
                Component.translatable(
                        "screen.phantom_equipment.config.guided.limits.number.help",
                        this.minimum,
                        this.maximum
                ),
                this.width / 2,
                45,
                0xA8A8A8
        );
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    private void refresh() {
        if (this.done != null) {
            this.done.active = parsed() != null;
        }
    }

    private Integer parsed() {
        // Empty text counts as invalid, which keeps Done inactive.
        if (this.input == null || this.input.getValue().isEmpty()) {
            return null;
        }
        try {
            // Digit strings too large for an int, such as "3000000000", throw an exception and are
            // treated as invalid.
            int value = Integer.parseInt(this.input.getValue());
            return value >= this.minimum && value <= this.maximum ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void apply() {
        Integer value = parsed();
        // Rechecking here means an invalid or out-of-range value is never passed to the consumer.
        if (value == null) {
            return;
        }
        this.consumer.accept(value);
        closeToParent();
    }

    private void closeToParent() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }
}
