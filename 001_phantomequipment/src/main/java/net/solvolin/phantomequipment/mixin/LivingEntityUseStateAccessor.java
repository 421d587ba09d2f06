/*
 * Gives other code direct read and write access to LivingEntity's private useItem and
 * useItemRemaining fields and a call into its setLivingEntityFlag method, so item-use state can be
 * set without going through the vanilla use logic.
 */
package net.solvolin.phantomequipment.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityUseStateAccessor {
    @Accessor("useItem")
    ItemStack phantomEquipment$getUseItemRaw();

    @Accessor("useItem")
    void phantomEquipment$setUseItemRaw(ItemStack stack);

    @Accessor("useItemRemaining")
    int phantomEquipment$getUseItemRemaining();

    @Accessor("useItemRemaining")
    void phantomEquipment$setUseItemRemaining(int remaining);

    @Invoker("setLivingEntityFlag")
    void phantomEquipment$setLivingEntityFlag(int flag, boolean value);
}
