// Stand-in for Minecraft's menu slot: one slot of a container, at a position in a menu.
package net.minecraft.world.inventory;

import com.mojang.datafixers.util.Pair;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** The slot's index in its menu, set when the menu adds it. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    /** NeoForge: the slot's index in its container. */
    public int getSlotIndex() {
        return slot;
    }

    /** NeoForge: whether the slot only shows a stack and holds none (a crafting result, say). */
    public boolean isFake() {
        return false;
    }

    /** NeoForge: whether both slots show the same container. */
    public boolean isSameInventory(Slot other) {
        return container == other.container;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack, ItemStack oldStack) {
        set(stack);
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    /** Whether the slot is highlighted under the mouse. */
    public boolean isHighlightable() {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Called after a shift-click took a crafted stack; count is what the move added. */
    public void onQuickCraft(ItemStack moved, ItemStack original) {
        int count = original.getCount() - moved.getCount();
        if (count > 0) {
            onQuickCraft(original, count);
        }
    }

    protected void onQuickCraft(ItemStack stack, int amount) {
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
        return null;
    }
}
