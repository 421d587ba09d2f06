// Stand-in for Minecraft's equipable items (armor and the like).
package net.minecraft.world.item;

public interface Equipable {
    static Equipable get(ItemStack stack) {
        return stack.getItem() instanceof Equipable equipable ? equipable : null;
    }
}
