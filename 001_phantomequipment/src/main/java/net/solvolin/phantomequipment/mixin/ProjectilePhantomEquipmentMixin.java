/*
 * Wraps a projectile's hit-or-deflect step on the server so phantom weapon state is active for the
 * length of the vanilla impact. Setup runs in order: criterion iteration guard, provenance scope,
 * then the phantom hit begins. The nested finally blocks undo these in reverse, even when a step
 * throws. A runtime or linkage failure goes to the combat helper, which either swallows it and
 * reports no deflection or lets it propagate.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.solvolin.phantomequipment.combat.PhantomProjectileProvenance;
import net.solvolin.phantomequipment.combat.PhantomWeaponCombat;
import net.solvolin.phantomequipment.combat.ProjectileCriterionIterationGuard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Projectile.class)
public abstract class ProjectilePhantomEquipmentMixin {

	@WrapMethod(method = "hitTargetOrDeflectSelf")
	private ProjectileDeflection phantomEquipment$wrapHit(
			HitResult result,
			Operation<ProjectileDeflection> original
	) {
		Projectile projectile = (Projectile) (Object) this;
		if (projectile.level().isClientSide()) {
			return original.call(result);
		}

		// Block hits and non-living entities give a null target, which is still passed to the
		// begin and end hooks.
		Entity entity = result instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
		LivingEntity hitTarget = entity instanceof LivingEntity living ? living : null;

		try {
			// Guard exit sits in the innermost finally, so it is balanced even if provenance setup
			// or hit begin throws.
			ProjectileCriterionIterationGuard.enter();
			PhantomProjectileProvenance.Scope provenanceScope = null;
			// Active stays false if beginning the hit throws or returns false, so the end hook
			// only runs for a hit that actually began.
			boolean active = false;
			try {
				provenanceScope = PhantomProjectileProvenance.beginProjectileImpact(projectile);
				active = PhantomWeaponCombat.beginPhantomProjectileHit(projectile, hitTarget);
				return original.call(result);
			} finally {
				// Unwind in reverse order: hit state, provenance scope, then the iteration guard.
				try {
					if (active) {
						PhantomWeaponCombat.endPhantomProjectileHit(projectile, hitTarget);
					}
				} finally {
					try {
						if (provenanceScope != null) {
							provenanceScope.close();
						}
					} finally {
						ProjectileCriterionIterationGuard.exit();
					}
				}
			}
		} catch (RuntimeException e) {
			if (PhantomWeaponCombat.failClosedPhantomProjectileHit(projectile, "collision", e)) {
				return ProjectileDeflection.NONE;
			}
			throw e;
		} catch (LinkageError e) {
			if (PhantomWeaponCombat.failClosedPhantomProjectileHit(projectile, "collision", e)) {
				return ProjectileDeflection.NONE;
			}
			throw e;
		}
	}
}
