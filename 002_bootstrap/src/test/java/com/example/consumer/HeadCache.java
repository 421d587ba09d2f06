package com.example.consumer;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Reads equipment in a shape no lift plan covers: the stack escapes into a field. */
public final class HeadCache {
    public static ItemStack last;

    public static void remember(LivingEntity entity) {
        last = entity.getItemBySlot(EquipmentSlot.HEAD);
    }
}
