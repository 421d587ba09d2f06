// Stand-in for Minecraft's recipe ingredient counter: how many of each item are at hand.
package net.minecraft.world.entity.player;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class StackedContents {
    private final Map<Item, Integer> contents = new IdentityHashMap<>();

    public void accountStack(ItemStack stack) {
        if (!stack.isEmpty()) {
            contents.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
    }

}
