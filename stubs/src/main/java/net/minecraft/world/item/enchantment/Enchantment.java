// Stand-in for Minecraft's enchantment: the slots it works in and its effect components, run plainly.
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Set;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.apache.commons.lang3.mutable.MutableFloat;

public record Enchantment(Set<EquipmentSlot> slots, DataComponentMap effects) {
    /** The enchantment's name (enchantment.<namespace>.<path>) with its level. */
    public static net.minecraft.network.chat.Component getFullname(net.minecraft.core.Holder<Enchantment> enchantment, int level) {
        net.minecraft.resources.ResourceLocation id = enchantment.unwrapKey().orElseThrow().location();
        return net.minecraft.network.chat.Component.translatable("enchantment." + id.getNamespace() + "." + id.getPath())
                .append(" ").append(net.minecraft.network.chat.Component.translatable("enchantment.level." + level));
    }

    public boolean matchingSlot(EquipmentSlot slot) {
        return slots.contains(slot);
    }

    public void modifyDurabilityChange(ServerLevel level, int enchantmentLevel, ItemStack stack, MutableFloat value) {
        modify(EnchantmentEffectComponents.ITEM_DAMAGE, enchantmentLevel, value);
    }

    public void modifyDurabilityToRepairFromXp(ServerLevel level, int enchantmentLevel, ItemStack stack, MutableFloat value) {
        modify(EnchantmentEffectComponents.REPAIR_WITH_XP, enchantmentLevel, value);
    }

    void modify(net.minecraft.core.component.DataComponentType<ValueEffect> type, int enchantmentLevel, MutableFloat value) {
        ValueEffect effect = effects.get(type);
        if (effect != null) {
            value.setValue(effect.process(enchantmentLevel, value.floatValue()));
        }
    }

    public void runLocationChangedEffects(ServerLevel level, int enchantmentLevel, EnchantedItemInUse item, LivingEntity entity) {
        for (LocationEffect effect : locationEffects()) {
            effect.onChanged(level, enchantmentLevel, item, entity);
        }
    }

    public void stopLocationBasedEffects(int enchantmentLevel, EnchantedItemInUse item, LivingEntity entity) {
        for (LocationEffect effect : locationEffects()) {
            effect.onDeactivated(item, entity, enchantmentLevel);
        }
    }

    /** Runs the effects on the target of an attack made with the enchanted item. */
    public void doPostAttack(ServerLevel level, int enchantmentLevel, EnchantedItemInUse item, Entity target) {
        List<EntityEffect> list = effects.get(EnchantmentEffectComponents.POST_ATTACK);
        for (EntityEffect effect : list == null ? List.<EntityEffect>of() : list) {
            effect.apply(level, enchantmentLevel, item, target);
        }
    }

    private List<LocationEffect> locationEffects() {
        List<LocationEffect> list = effects.get(EnchantmentEffectComponents.LOCATION_CHANGED);
        return list == null ? List.of() : list;
    }

    /** A number effect: the new value from the enchantment level and the value so far. */
    public interface ValueEffect {
        float process(int enchantmentLevel, float value);
    }

    /** An effect on an entity, such as the target of an attack. */
    public interface EntityEffect {
        void apply(ServerLevel level, int enchantmentLevel, EnchantedItemInUse item, Entity target);
    }

    /** An effect that runs while the item is worn in a matching slot, and is stopped when it leaves. */
    public interface LocationEffect {
        void onChanged(ServerLevel level, int enchantmentLevel, EnchantedItemInUse item, LivingEntity entity);

        void onDeactivated(EnchantedItemInUse item, LivingEntity entity, int enchantmentLevel);
    }
}
