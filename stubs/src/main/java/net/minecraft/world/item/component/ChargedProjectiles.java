// Stand-in for Minecraft's charged-projectiles component: the ammo a loaded crossbow holds.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
