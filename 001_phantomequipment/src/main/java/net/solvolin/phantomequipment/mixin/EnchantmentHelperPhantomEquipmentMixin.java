/*
 * Adjusts enchantment queries so phantom items count alongside physical equipment for players. A
 * durability change may take a scoped result from the durability helper or skip enchantment
 * processing entirely. Equipment iteration and enchantment levels add phantom providers after the
 * physical pass, and mending's random item choice sees only physical equipment. Iteration and
 * level queries fall back to vanilla for non-players or while armor projection is already active.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.armor.PhantomArmorProviderFanout;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.combat.PhantomBowFiringSession;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentHelper.class)
public abstract class EnchantmentHelperPhantomEquipmentMixin {

    @Inject(
            method = "processDurabilityChange(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;I)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void phantomEquipment$useExactDurabilityEnchantments(
            ServerLevel level,
            ItemStack stack,
            int damage,
            CallbackInfoReturnable<Integer> cir
    ) {
        // A non-null scoped result is final and skips everything else, including the suppression
        // checks below.
        Integer scoped = PhantomDurabilityEnchantments.processScopedDurabilityChange(level, stack, damage);
        if (scoped != null) {
            cir.setReturnValue(scoped);
            return;
        }

        // When the durability helper or the bow firing session suppresses enchantments for this
        // stack, the incoming damage is returned unchanged, e.g. 3 in gives 3 out, so no
        // enchantment alters it.
        if (PhantomDurabilityEnchantments.suppressesDurabilityEnchantments(stack)
                || PhantomBowFiringSession.suppressesDurabilityEnchantments(stack)) {
            cir.setReturnValue(damage);
        }
    }

    @WrapMethod(method = "runIterationOnEquipment")
    private static void phantomEquipment$iterateEveryArmorProvider(
            LivingEntity entity,
            EnchantmentHelper.EnchantmentInSlotVisitor visitor,
            Operation<Void> original
    ) {
        // While projection is active the single original call is used instead of the two-pass
        // fan-out.
        if (!(entity instanceof Player player)
                || PhantomEquipmentVirtualEquipment.isArmorProjectionActive(player)) {
            original.call(entity, visitor);
            return;
        }

        // The first pass visits only physical equipment; the fan-out then runs the visitor on each
        // phantom provider's working stack together with its slot.
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        try {
            original.call(entity, visitor);
        } finally {
            PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        }

        PhantomArmorProviderFanout.visitPhantomProviders(
                player,
                PhantomArmorProviderFanout.AccessMode.RECONCILED,
                (slot, working) -> EnchantmentHelper.runIterationOnItem(working, slot, entity, visitor)
        );
    }

    @WrapMethod(method = "getRandomItemWith")
    private static Optional<EnchantedItemInUse> phantomEquipment$repairOnlyPhysicalEquipment(
            DataComponentType<?> componentType,
            LivingEntity entity,
            Predicate<ItemStack> filter,
            Operation<Optional<EnchantedItemInUse>> original
    ) {
        // Only the XP repair component is restricted; other component lookups and non-player
        // entities use the vanilla selection unchanged.
        if (componentType != EnchantmentEffectComponents.REPAIR_WITH_XP || !(entity instanceof Player)) {
            return original.call(componentType, entity, filter);
        }

        // Mending selection only sees the physical equipment; phantom items are repaired separately.
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        // Restoring in finally keeps the suppression confined to this selection, even when the
        // original throws.
        try {
            return original.call(componentType, entity, filter);
        } finally {
            PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        }
    }

    @Inject(
            method = "getEnchantmentLevel(Lnet/minecraft/core/Holder;Lnet/minecraft/world/entity/LivingEntity;)I",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void phantomEquipment$getHighestLevelAcrossEveryArmorProvider(
            Holder<Enchantment> enchantment,
            LivingEntity entity,
            CallbackInfoReturnable<Integer> cir
    ) {
        if (!(entity instanceof Player player)
                || PhantomEquipmentVirtualEquipment.isArmorProjectionActive(player)) {
            return;
        }

        // The level starts at the vanilla result and can only rise: with vanilla 2, a phantom
        // stack at 3 returns 3, while a phantom stack at 1 leaves 2.
        int originalLevel = cir.getReturnValue();
        // A one-element array, because the lambda cannot assign a local variable.
        int[] highestLevel = {originalLevel};
        PhantomEquipmentVirtualEquipment.visitReadOnlyEffectivePhantomArmor(
                player,
                (ignoredSlot, ignoredArmorSlot, stack) -> highestLevel[0] = Math.max(
                        highestLevel[0],
                        EnchantmentHelper.getItemEnchantmentLevel(enchantment, stack)
                )
        );
        // The return value is overwritten only when a phantom stack raised the level.
        if (highestLevel[0] != originalLevel) {
            cir.setReturnValue(highestLevel[0]);
        }
    }
}
