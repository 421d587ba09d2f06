/*
 * Hooks player combat, damage, movement checks and equipment queries so that phantom equipment
 * takes part alongside physical gear. Melee hurt calls first notify the combat helper, and damage
 * to server players runs inside a worn-armor durability snapshot. Turtle-helmet and elytra checks
 * are handed to the virtual equipment helper with the vanilla test as a predicate. Attack-strength
 * values can be overridden. Slot lookups pass through three layers in a fixed order: bow firing
 * session, then main-hand weapon, then virtual equipment.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.combat.PhantomBowFiringSession;
import net.solvolin.phantomequipment.combat.PhantomWeaponCombat;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerPhantomEquipmentMixin {

	@WrapOperation(
			method = "attack",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
			)
	)
	private boolean phantomEquipment$releaseChargedPhantomSwordAttack(
			Entity target,
			DamageSource source,
			float amount,
			Operation<Boolean> original
	) {
		// The release hook fires only for server players hitting a living entity, and the vanilla
		// hurt call still runs afterwards in every case with the same source and amount.
		Player player = (Player) (Object) this;
		if (player instanceof ServerPlayer attacker && target instanceof LivingEntity livingTarget) {
			PhantomWeaponCombat.onPlayerAttackReleased(attacker, livingTarget);
		}
		return original.call(target, source, amount);
	}

	@WrapMethod(method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V")
	private void phantomEquipment$snapshotWornArmorForDamage(
			DamageSource source,
			float amount,
			Operation<Void> original
	) {
		Player player = (Player) (Object) this;
		// Client-side players take the unwrapped path, so the durability snapshot only surrounds
		// server damage.
		if (!(player instanceof ServerPlayer)) {
			original.call(source, amount);
			return;
		}
		PhantomEquipmentVirtualEquipment.runWithWornArmorDurabilitySnapshot(player, () -> original.call(source, amount));
	}

	@WrapOperation(
			method = "turtleHelmetTick",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/world/item/Item;)Z"
			)
	)
	private boolean phantomEquipment$testEveryTurtleHelmet(
			ItemStack selectedHelmet,
			Item item,
			Operation<Boolean> original
	) {
		Player player = (Player) (Object) this;
		// The helper gets the helmet vanilla selected plus a predicate that reruns the original
		// item check on any candidate, so phantom head armor can satisfy the turtle helmet test.
		return PhantomEquipmentVirtualEquipment.anyArmorStackMatches(
				player,
				EquipmentSlot.HEAD,
				selectedHelmet,
				candidate -> original.call(candidate, item)
		);
	}

	@WrapOperation(
			method = "tryToStartFallFlying",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/item/ItemStack;canElytraFly(Lnet/minecraft/world/entity/LivingEntity;)Z"
			)
	)
	private boolean phantomEquipment$canStartFallFlying(
			ItemStack selectedChest,
			LivingEntity entity,
			Operation<Boolean> original
	) {
		// Same pattern as the helmet check: the vanilla elytra test becomes a predicate the helper
		// can apply to candidate chest stacks for the same entity.
		return PhantomEquipmentVirtualEquipment.canAnyElytraFly(
				entity,
				selectedChest,
				candidate -> original.call(candidate, entity)
		);
	}

	@Inject(method = "getAttackStrengthScale", at = @At("RETURN"), cancellable = true)
	private void phantomEquipment$getAttackStrengthScale(float adjustTicks, CallbackInfoReturnable<Float> cir) {
		// A null result means no override, so the vanilla return value stands.
		Float contextual = PhantomWeaponCombat.contextualAttackStrengthScale((Player) (Object) this, adjustTicks);
		if (contextual != null) {
			cir.setReturnValue(contextual);
		}
	}

	@Inject(method = "getCurrentItemAttackStrengthDelay", at = @At("RETURN"), cancellable = true)
	private void phantomEquipment$getCurrentItemAttackStrengthDelay(CallbackInfoReturnable<Float> cir) {
		Float contextual = PhantomWeaponCombat.contextualAttackStrengthDelay((Player) (Object) this);
		if (contextual != null) {
			cir.setReturnValue(contextual);
		}
	}

	@Inject(method = "getItemBySlot", at = @At("RETURN"), cancellable = true)
	private void phantomEquipment$getItemBySlot(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> cir) {
		// Each layer receives the previous layer's result, so the virtual-equipment view sees any
		// bow-session or weapon substitution; reordering these calls changes which substitution
		// wins.
		ItemStack original = cir.getReturnValue();
		original = PhantomBowFiringSession.visibleItemBySlot((Player) (Object) this, slot, original);
		if (slot == EquipmentSlot.MAINHAND) {
			original = PhantomWeaponCombat.visibleMainHand((Player) (Object) this, original);
		}
		ItemStack visible = PhantomEquipmentVirtualEquipment.visibleItemBySlot((Player) (Object) this, slot, original);
		// Comparison is by reference, so the return value is replaced only when some layer
		// produced a different stack object.
		if (visible != cir.getReturnValue()) {
			cir.setReturnValue(visible);
		}
	}

	@Inject(method = "getProjectile", at = @At("RETURN"), cancellable = true)
	private void phantomEquipment$getProjectile(ItemStack weapon, CallbackInfoReturnable<ItemStack> cir) {
		// The bow firing session may swap the projectile vanilla found for this weapon; a
		// different reference marks a swap.
		ItemStack isolated = PhantomBowFiringSession.isolateProjectile(
				(Player) (Object) this,
				weapon,
				cir.getReturnValue()
		);
		if (isolated != cir.getReturnValue()) {
			cir.setReturnValue(isolated);
		}
	}

	@Inject(method = "getArmorSlots", at = @At("RETURN"), cancellable = true)
	private void phantomEquipment$getArmorSlots(CallbackInfoReturnable<Iterable<ItemStack>> cir) {
		Iterable<ItemStack> original = cir.getReturnValue();
		// The helper can return a different iterable for armor slots; the original is kept when it
		// returns the same one.
		Iterable<ItemStack> visible = PhantomEquipmentVirtualEquipment.visibleArmorSlots((Player) (Object) this, original);
		if (visible != original) {
			cir.setReturnValue(visible);
		}
	}
}
