/*
 * Builds a player's initial pairing data from physical armor only. Armor-slot reads for players
 * run with virtual slots suppressed, so the equipment sent at pairing excludes phantom pieces.
 * Hand slots and non-player entities are read unchanged.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerEntity.class)
public abstract class ServerEntityPhantomEquipmentMixin {

	@WrapOperation(
			method = "sendPairingData",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/LivingEntity;getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;"
			)
	)
	private ItemStack phantomEquipment$sendOnlyPhysicalInitialEquipment(
			LivingEntity entity,
			EquipmentSlot slot,
			Operation<ItemStack> original
	) {
		if (entity instanceof Player && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
			// Restoring in finally keeps a throwing read from leaving virtual slots suppressed for
			// every later lookup.
			PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
			try {
				return original.call(entity, slot);
			} finally {
				PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
			}
		}
		return original.call(entity, slot);
	}
}
