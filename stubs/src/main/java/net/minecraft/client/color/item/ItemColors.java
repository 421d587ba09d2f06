// Stand-in for Minecraft's item colors: the tint of a stack's layer (white: no tint).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public class ItemColors {
    public int getColor(ItemStack stack, int tintIndex) {
        return -1;
    }
}
