package com.example.consumer;

import java.util.List;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Items;

/** Another mod's armor checks, read the way such mods read them: a label left null before the read. */
public final class VisorLabel {
    public static String label(LivingEntity entity) {
        String label = null;
        if (entity.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof ArmorItem) {
            return label;
        }
        return "bare";
    }

    public static void note(LivingEntity entity, List<String> notes) {
        String label = null;
        if (entity.getItemBySlot(EquipmentSlot.HEAD).is(Items.TURTLE_HELMET)) {
            notes.add(label);
        }
    }
}
