// Stand-in for Minecraft's crafting input: the grid size and its stacks.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record CraftingInput(int width, int height, List<ItemStack> items) {
    public ItemStack getItem(int index) {
        return items.get(index);
    }
}
