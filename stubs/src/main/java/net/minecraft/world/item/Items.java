// Stand-in for Minecraft's vanilla items: only the ones the code names, registered under their vanilla ids.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item TURTLE_HELMET = register("turtle_helmet",
            new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, 2), 0.0F)), ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    /** Worn on the head (vanilla's carved pumpkin block item). */
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", wornOnHead());
    /** Worn on the head, it hides the wearer from zombies. */
    public static final Item ZOMBIE_HEAD = register("zombie_head", wornOnHead());

    private Items() {}

    private static Item wornOnHead() {
        return new Item(new Item.Properties()) {
            @Override
            public EquipmentSlot getEquipmentSlot(ItemStack stack) {
                return EquipmentSlot.HEAD;
            }
        };
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }
}
