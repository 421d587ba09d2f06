// Stand-in for Minecraft's list of entries with widgets: rows of itemHeight from the top of its area (y to y + height),
// scrolled by the wheel or setScrollAmount (read back by getScrollAmount); each visible row is drawn with its position,
// and a click goes to the row under the mouse, which hands it to its widgets.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E focusedEntry;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return children;
    }

    protected void replaceEntries(Collection<E> entries) {
        children.clear();
        focusedEntry = null;
        entries.forEach(this::addEntry);
    }

    protected int addEntry(E entry) {
        entry.list = this;
        children.add(entry);
        return children.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    private int getMaxScroll() {
        return Math.max(0, children.size() * itemHeight + 4 - (height - 4));
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Math.max(0, Math.min(getMaxScroll(), scrollAmount));
    }

    private E getEntryAtPosition(double mouseX, double mouseY) {
        int left = getRowLeft() - 2;
        if (mouseX < left || mouseX >= left + getRowWidth() || mouseY < getY() || mouseY >= getY() + height) {
            return null;
        }
        int index = (int) Math.floor((mouseY - getY() - 4 + scrollAmount) / itemHeight);
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    /**
     * This stub draws only the rows that reach into the list's area, clipped to it, with no
     * background, separators or scrollbar, unlike Minecraft's selection list, which also draws a
     * scrollbar when the rows overflow the area.
     */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        for (int index = 0; index < children.size(); index++) {
            int top = getRowTop(index);
            if (top + itemHeight >= getY() && top <= getY() + height) {
                E entry = children.get(index);
                boolean isHovered = entry == hovered;
                entry.renderBack(guiGraphics, index, top, getRowLeft(), getRowWidth(), itemHeight - 4, mouseX, mouseY, isHovered, partialTick);
                entry.render(guiGraphics, index, top, getRowLeft(), getRowWidth(), itemHeight - 4, mouseX, mouseY, isHovered, partialTick);
            }
        }
        guiGraphics.disableScissor();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= getX() && mouseX < getX() + width && mouseY >= getY() && mouseY < getY() + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            setFocusedEntry(entry);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return focusedEntry != null && focusedEntry.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * This stub hands a drag only to the focused row, so the list can be scrolled by the wheel or
     * setScrollAmount alone, unlike Minecraft's list, which also scrolls when its scrollbar is
     * dragged.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focusedEntry != null && focusedEntry.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return focusedEntry != null && focusedEntry.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return focusedEntry != null && focusedEntry.charTyped(codePoint, modifiers);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) {
            setFocusedEntry(null);
        }
    }

    private void setFocusedEntry(E entry) {
        if (focusedEntry != null && focusedEntry != entry) {
            focusedEntry.setFocused(null);
        }
        focusedEntry = entry;
    }

    /** A row: its widgets (children) get the input, and it draws itself where the list puts it. */
    public abstract static class Entry<E extends Entry<E>> implements ContainerEventHandler {
        ContainerObjectSelectionList<E> list;
        private GuiEventListener focused;
        private boolean dragging;

        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX,
                int mouseY, boolean hovering, float partialTick);

        public void renderBack(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX,
                int mouseY, boolean hovering, float partialTick) {
        }

        public abstract List<? extends NarratableEntry> narratables();

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && list.getEntryAtPosition(mouseX, mouseY) == this;
        }

        @Override
        public GuiEventListener getFocused() {
            return focused;
        }

        @Override
        public void setFocused(GuiEventListener listener) {
            if (focused != null && focused != listener) {
                focused.setFocused(false);
            }
            if (listener != null) {
                listener.setFocused(true);
            }
            focused = listener;
        }

        @Override
        public boolean isDragging() {
            return dragging;
        }

        @Override
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }
    }
}
