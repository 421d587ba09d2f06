// Stand-in for Minecraft's crafting container: a grid of stacks that recipes read.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();

    List<ItemStack> getItems();

    default CraftingInput asCraftInput() {
        return new CraftingInput(getWidth(), getHeight(), getItems());
    }

    default void fillStackedContents(StackedContents contents) {
        getItems().forEach(contents::accountStack);
    }
}
