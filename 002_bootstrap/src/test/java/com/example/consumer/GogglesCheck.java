package com.example.consumer;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

/** Another mod's armor check, read the way such mods read it. */
public final class GogglesCheck {
    public static boolean wears(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.HEAD).is(Items.TURTLE_HELMET);
    }
}
