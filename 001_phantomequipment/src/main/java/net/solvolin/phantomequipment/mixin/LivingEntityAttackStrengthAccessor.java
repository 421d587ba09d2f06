/*
 * Exposes LivingEntity's private attackStrengthTicker field for reading and writing through
 * generated accessor methods, so other code can inspect or reset it.
 */
package net.solvolin.phantomequipment.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAttackStrengthAccessor {
    @Accessor("attackStrengthTicker")
    int phantomEquipment$getAttackStrengthTicker();

    @Accessor("attackStrengthTicker")
    void phantomEquipment$setAttackStrengthTicker(int value);
}
