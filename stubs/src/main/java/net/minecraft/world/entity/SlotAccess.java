// Stand-in for Minecraft's slot access: reads and writes one slot, here a living entity's equipment slot.
package net.minecraft.world.entity;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    /** Puts the stack in the slot; false if the slot refuses it. */
    boolean set(ItemStack stack);

    /** The entity's slot, taking only the stacks the filter accepts. */
    static SlotAccess forEquipmentSlot(LivingEntity entity, EquipmentSlot slot, Predicate<ItemStack> filter) {
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return entity.getItemBySlot(slot);
            }

            @Override
            public boolean set(ItemStack stack) {
                if (!filter.test(stack)) {
                    return false;
                }
                entity.setItemSlot(slot, stack);
                return true;
            }
        };
    }

    static SlotAccess forEquipmentSlot(LivingEntity entity, EquipmentSlot slot) {
        return forEquipmentSlot(entity, slot, stack -> true);
    }
}
