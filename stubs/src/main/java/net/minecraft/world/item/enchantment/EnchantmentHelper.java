// Stand-in for Minecraft's enchantment helper: visits the enchantments of an item or of all worn equipment, and runs their
// damage, knockback and post-attack effects.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.apache.commons.lang3.mutable.MutableFloat;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static void runIterationOnItem(ItemStack stack, EquipmentSlot slot, LivingEntity entity, EnchantmentInSlotVisitor visitor) {
        if (stack.isEmpty()) {
            return;
        }
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            if (entry.getKey().value().matchingSlot(slot)) {
                visitor.accept(entry.getKey(), entry.getIntValue(), new EnchantedItemInUse(stack, slot, entity));
            }
        }
    }

    public static void runIterationOnEquipment(LivingEntity entity, EnchantmentInSlotVisitor visitor) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            runIterationOnItem(entity.getItemBySlot(slot), slot, entity, visitor);
        }
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    /** The highest level of the enchantment on any of the entity's equipment in a slot the enchantment works in. */
    public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
        int level = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (enchantment.value().matchingSlot(slot)) {
                level = Math.max(level, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
            }
        }
        return level;
    }

    /** A random piece of the entity's equipment that passes the filter and has an enchantment with the effect, in a slot it works in. */
    public static Optional<EnchantedItemInUse> getRandomItemWith(DataComponentType<?> effect, LivingEntity entity, Predicate<ItemStack> filter) {
        List<EnchantedItemInUse> found = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (filter.test(stack)) {
                for (Holder<Enchantment> enchantment : stack.getEnchantments().keySet()) {
                    if (enchantment.value().effects().has(effect) && enchantment.value().matchingSlot(slot)) {
                        found.add(new EnchantedItemInUse(stack, slot, entity));
                        break;
                    }
                }
            }
        }
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(entity.getRandom().nextInt(found.size())));
    }

    /** The durability the XP repairs after the stack's REPAIR_WITH_XP effects. */
    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int durability) {
        return Math.max(0, (int) modifyValue(EnchantmentEffectComponents.REPAIR_WITH_XP, stack, durability));
    }

    public static void stopLocationBasedEffects(ItemStack stack, LivingEntity entity, EquipmentSlot slot) {
        runIterationOnItem(stack, slot, entity, (enchantment, level, item) -> enchantment.value().stopLocationBasedEffects(level, item, entity));
    }

    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Holder<Enchantment> enchantment : stack.getEnchantments().keySet()) {
            if (enchantment.value().effects().has(effect)) {
                return true;
            }
        }
        return false;
    }

    /** The durability loss after the stack's ITEM_DAMAGE effects, rounded. */
    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int damage) {
        MutableFloat value = new MutableFloat(damage);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            entry.getKey().value().modifyDurabilityChange(level, entry.getIntValue(), stack, value);
        }
        return Math.max(0, Math.round(value.floatValue()));
    }

    /** The melee damage after the weapon's DAMAGE effects. */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        // Target and source are ignored, so every DAMAGE effect applies; vanilla tests each
        // effect's conditions against them, as smite does with undead targets.
        return modifyValue(EnchantmentEffectComponents.DAMAGE, weapon, damage);
    }

    /** The knockback after the weapon's KNOCKBACK effects. */
    public static float modifyKnockback(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float knockback) {
        // Target and source are ignored here too, unlike vanilla, which checks each effect's
        // conditions.
        return modifyValue(EnchantmentEffectComponents.KNOCKBACK, weapon, knockback);
    }

    private static float modifyValue(DataComponentType<Enchantment.ValueEffect> type, ItemStack stack, float value) {
        MutableFloat result = new MutableFloat(value);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            entry.getKey().value().modify(type, entry.getIntValue(), result);
        }
        return result.floatValue();
    }

    /** Runs the weapon's post-attack effects on the target it hit. */
    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack weapon) {
        // Only the weapon's effects run, with no slot check and even with no living attacker;
        // vanilla also runs the victim's equipment effects, such as thorns.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : weapon.getEnchantments().entrySet()) {
            entry.getKey().value().doPostAttack(level, entry.getIntValue(), new EnchantedItemInUse(weapon, EquipmentSlot.MAINHAND, attacker), target);
        }
    }

    public interface EnchantmentInSlotVisitor {
        void accept(Holder<Enchantment> enchantment, int level, EnchantedItemInUse item);
    }
}
