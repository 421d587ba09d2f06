/*
 * While the projectile criterion guard is active, a simple criterion trigger iterates an ArrayList
 * copy of its listener set instead of the live set. Listeners added or removed during a projectile
 * impact then do not alter the loop already in progress. Outside the guard the original iterator
 * is returned.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Supplier;

import net.solvolin.phantomequipment.combat.ProjectileCriterionIterationGuard;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SimpleCriterionTrigger.class)
public abstract class SimpleCriterionTriggerPhantomEquipmentMixin {

	@WrapOperation(
			method = "trigger",
			at = @At(
					value = "INVOKE",
					target = "Ljava/util/Set;iterator()Ljava/util/Iterator;"
			)
	)
	private <T> Iterator<T> phantomEquipment$iterateStableListeners(
			Set<T> listeners,
			Operation<Iterator<T>> original
	) {
		return phantomEquipment$listenerIterator(
				listeners,
				ProjectileCriterionIterationGuard.isActive(),
				() -> original.call(listeners)
		);
	}

	@Unique
	private static <T> Iterator<T> phantomEquipment$listenerIterator(
			Set<T> listeners,
			boolean snapshotRequired,
			Supplier<Iterator<T>> original
	) {
		if (!snapshotRequired) {
			return original.get();
		}
		// The copy is taken when trigger asks for its iterator, so listener changes made
		// afterwards are not seen by this pass.
		return new ArrayList<>(listeners).iterator();
	}
}
