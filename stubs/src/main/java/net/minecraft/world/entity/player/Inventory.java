// Stand-in for Minecraft's player inventory: 36 main slots (0-8 hotbar), 4 armor slots (36-39, feet first) and the offhand (40).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Maps slots 0 to 40 across the three lists. A negative slot reads as empty and writes nowhere
 * here, where Minecraft's inventory would index the main list with it and throw.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return 41;
    }

    private NonNullList<ItemStack> compartment(int slot) {
        int index = slot;
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) {
                return list;
            }
            index -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public boolean isEmpty() {
        return compartments.stream().flatMap(List::stream).allMatch(ItemStack::isEmpty);
    }

    /** The armor in one of the four armor slots (0 feet to 3 head). */
    public ItemStack getArmor(int slot) {
        return armor.get(slot);
    }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot);
        return list == null ? ItemStack.EMPTY : ContainerHelper.removeItem(list, indexIn(slot), amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot);
        return list == null ? ItemStack.EMPTY : ContainerHelper.takeItem(list, indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
        }
    }

    /** Merges into matching stacks, then fills free main slots; whatever is left stays in the stack. */
    public boolean add(ItemStack stack) {
        // Merges only into main slots, in slot order, and splits any overflow into new stacks.
        // Minecraft's add first tries the selected slot and then the offhand, and puts a damaged
        // stack whole into a single free slot.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
                ItemStack present = items.get(slot);
                if (pass == 0 && !present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                    int moved = Math.min(stack.getCount(), Math.min(present.getMaxStackSize(), getMaxStackSize()) - present.getCount());
                    if (moved > 0) {
                        present.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && present.isEmpty()) {
                    items.set(slot, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                }
            }
        }
        return stack.isEmpty();
    }

    /** Adds the stack, dropping what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack)) {
            player.drop(stack, false);
        }
    }

    public boolean contains(ItemStack stack) {
        return contains(present -> !present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack));
    }

    public boolean contains(TagKey<Item> tag) {
        return contains(present -> !present.isEmpty() && present.is(tag));
    }

    /** Whether any stack in the main, armor or offhand slots passes the test. */
    public boolean contains(Predicate<ItemStack> predicate) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack present : list) {
                if (predicate.test(present)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Ticks every stack like vanilla's inventory tick (armor and offhand too). */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int slot = 0; slot < list.size(); slot++) {
                list.get(slot).inventoryTick(player.level(), player, slot, list == items && slot == selected);
            }
        }
    }

    /**
     * Does nothing here, unlike Minecraft's inventory, which counts each change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        compartments.forEach(list -> list.replaceAll(stack -> ItemStack.EMPTY));
    }
}
