/*
 * Looks up an item stack's registry id and its namespace, with the vanilla namespace as fallback.
 */
package net.solvolin.phantomequipment.armor;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PhantomEquipmentIdentityResolver {
    public static final String VANILLA_NAMESPACE = "minecraft";

    private PhantomEquipmentIdentityResolver() {
    }

    public static ResourceLocation itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public static String namespace(ItemStack stack) {
        ResourceLocation id = itemId(stack);
        // A missing registry key yields "minecraft" rather than null.
        return id == null ? VANILLA_NAMESPACE : id.getNamespace();
    }
}
