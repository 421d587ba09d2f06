/*
 * Stops item-handler insertion into a player's armor slots when the validator refuses the stack,
 * so automated transfers cannot equip armor it rejects. Before insertItem runs, the slot index is
 * matched against the humanoid armor equipment slots. When a slot matches and the validator
 * refuses the stack for the wrapper's player, the whole stack is returned as the remainder and
 * vanilla insertion is skipped.
 */
package net.solvolin.phantomequipment.mixin;

import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.wrapper.PlayerArmorInvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerArmorInvWrapper.class, remap = false)
public abstract class PlayerArmorInvWrapperPhantomEquipmentMixin {

	@Shadow
	public abstract Inventory getInventoryPlayer();

	@Inject(method = "insertItem", at = @At("HEAD"), cancellable = true)
	private void phantomEquipment$rejectAutomatedPhysicalArmorOverQuota(
			int slot,
			ItemStack stack,
			boolean simulate,
			CallbackInfoReturnable<ItemStack> cir
	) {
		// Indices that match no humanoid armor slot leave target null, so those insertions proceed
		// unchanged.
		EquipmentSlot target = null;
		for (EquipmentSlot candidate : EquipmentSlot.values()) {
			if (candidate.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && candidate.getIndex() == slot) {
				target = candidate;
				break;
			}
		}
		if (target != null
				&& !PhantomEquipmentValidator.mayEquipPhysicalArmor(getInventoryPlayer().player, target, stack)) {
			// Returning the untouched stack reports that nothing was inserted, in simulate mode as
			// well as in real insertion.
			cir.setReturnValue(stack);
		}
	}
}
