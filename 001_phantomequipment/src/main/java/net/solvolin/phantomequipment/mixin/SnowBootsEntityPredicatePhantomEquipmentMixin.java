/*
 * Lets any feet-slot armor stack supplied by the virtual equipment helper satisfy the
 * powdered-snow boots predicate for players, not just the selected boots. Each candidate is tested
 * with the original canWalkOnPowderedSnow call against the same wearer.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.advancements.critereon.SnowBootsEntityPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SnowBootsEntityPredicate.class, remap = false)
public abstract class SnowBootsEntityPredicatePhantomEquipmentMixin {

	@WrapOperation(
			method = "matches",
			remap = false,
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/item/ItemStack;canWalkOnPowderedSnow(Lnet/minecraft/world/entity/LivingEntity;)Z",
					remap = true
			)
	)
	private boolean phantomEquipment$matchEveryBootProvider(
			ItemStack selected,
			LivingEntity wearer,
			Operation<Boolean> original
	) {
		if (wearer instanceof Player player) {
			return PhantomEquipmentVirtualEquipment.anyArmorStackMatches(
					player,
					EquipmentSlot.FEET,
					selected,
					candidate -> original.call(candidate, wearer)
			);
		}
		// Non-player wearers keep the vanilla check on the single selected stack.
		return original.call(selected, wearer);
	}
}
