package net.solvolin.phantomequipment.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

/**
 * The scrolling list of rows the rules editor's sub-screens build their entries in. Written from its callers: they
 * construct it with (minecraft, width, height, top, itemHeight) and use the list's own replaceEntries, addEntry,
 * getScrollAmount, setScrollAmount, getRowWidth and getWidth.
 */
abstract class PhantomEquipmentSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends ContainerObjectSelectionList<E> {
    protected PhantomEquipmentSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }
}
