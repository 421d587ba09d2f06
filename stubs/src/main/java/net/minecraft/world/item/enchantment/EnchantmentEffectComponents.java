// Stand-in for Minecraft's enchantment effect components: only the ones the code names (not saved).
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;

public final class EnchantmentEffectComponents {
    /**
     * Each value effect here is one effect with no conditions; vanilla holds a list of conditional
     * effects.
     */
    public static final DataComponentType<Enchantment.ValueEffect> ITEM_DAMAGE = register("item_damage");
    public static final DataComponentType<Enchantment.ValueEffect> REPAIR_WITH_XP = register("repair_with_xp");
    public static final DataComponentType<List<Enchantment.LocationEffect>> LOCATION_CHANGED = register("location_changed");
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE = register("prevent_armor_change");
    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP = register("prevent_equipment_drop");
    public static final DataComponentType<Enchantment.ValueEffect> DAMAGE = register("damage");
    public static final DataComponentType<Enchantment.ValueEffect> KNOCKBACK = register("knockback");
    public static final DataComponentType<List<Enchantment.EntityEffect>> POST_ATTACK = register("post_attack");

    private EnchantmentEffectComponents() {}

    // Vanilla keeps these in their own registry; one registry for all component types is enough here.
    private static <T> DataComponentType<T> register(String name) {
        DataComponentType<T> type = new DataComponentType<>(null);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace("enchantment_effect/" + name), type);
        return type;
    }
}
