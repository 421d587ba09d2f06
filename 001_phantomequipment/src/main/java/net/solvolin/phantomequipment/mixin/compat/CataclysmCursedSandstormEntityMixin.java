/*
 * Adapts a Cataclysm cursed sandstorm projectile to the mod's phantom projectile launch bridge and
 * guards how it hits things. The bridge methods decide whether a native launch is allowed for an
 * owner, point the sandstorm's homing at a new target, and set its power vector. The onHit wrapper
 * runs Cataclysm's own impact inside a provenance scope and a phantom hit begin/end pair. When the
 * compatibility setting is off for the owner, phantom projectiles fail closed instead of hitting.
 */
package net.solvolin.phantomequipment.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.UUID;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.combat.PhantomProjectileLaunchBridge;
import net.solvolin.phantomequipment.combat.PhantomProjectileProvenance;
import net.solvolin.phantomequipment.combat.PhantomWeaponCombat;
import net.solvolin.phantomequipment.compat.CataclysmSandstormCompatibility;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "com.github.L_Ender.cataclysm.entity.projectile.Cursed_Sandstorm_Entity", remap = false)
public abstract class CataclysmCursedSandstormEntityMixin implements PhantomProjectileLaunchBridge {
    /**
     * Power components on the target class; prepareNativeLaunch overwrites all three together.
     */
    @Shadow(remap = false)
    public double xPower;

    @Shadow(remap = false)
    public double yPower;

    @Shadow(remap = false)
    public double zPower;

    /**
     * Accessor setters for the target class's homing fields, used only by redirectTrackingTarget.
     */
    @Accessor(value = "finalTarget", remap = false)
    public abstract void phantomEquipment$setCataclysmFinalTarget(Entity target);

    @Accessor(value = "targetId", remap = false)
    public abstract void phantomEquipment$setCataclysmTargetId(UUID uuid);

    @Override
    public boolean phantomEquipment$isNativeLaunchEnabled(LivingEntity owner) {
        // A null owner counts as enabled, so ownerless launches never consult the config.
        return owner == null || CataclysmSandstormCompatibility
                .isEnabled(PhantomEquipmentConfig.effectiveRulesView(owner));
    }

    @Override
    public void phantomEquipment$redirectTrackingTarget(LivingEntity target) {
        phantomEquipment$setCataclysmFinalTarget(target);
        // The entity and its UUID are set together so they always agree; a null target clears
        // both.
        phantomEquipment$setCataclysmTargetId(target == null ? null : target.getUUID());
    }

    @Override
    public double phantomEquipment$prepareNativeLaunch(Vec3 direction) {
        // Direction reaches the sandstorm only through the power fields. Velocity is zeroed so any
        // earlier motion does not add to the launch.
        Vec3 power = CataclysmSandstormCompatibility.nativePower(direction);
        xPower = power.x;
        yPower = power.y;
        zPower = power.z;
        ((Projectile) (Object) this).setDeltaMovement(Vec3.ZERO);
        return 0.675;
    }

    @WrapMethod(method = "onHit", remap = false)
    private void phantomEquipment$wrapDirectSandstormHit(HitResult result, Operation<Void> original) {
        Projectile projectile = (Projectile) (Object) this;
        // On the client the original hit runs untouched; all phantom bookkeeping is server-side.
        if (projectile.level().isClientSide()) {
            original.call(result);
            return;
        }
        // With the adapter disabled for a living owner, phantom projectiles are discarded through
        // the fail-closed path and the original hit never runs. Non-phantom sandstorms still hit
        // normally.
        if (projectile.getOwner() instanceof LivingEntity owner && !CataclysmSandstormCompatibility
                .isEnabled(PhantomEquipmentConfig.effectiveRulesView(owner))) {
            if (PhantomWeaponCombat.isPhantomProjectile(projectile)) {
                PhantomWeaponCombat.failClosedPhantomProjectileHit(projectile, "cataclysm-adapter-disabled",
                        new IllegalStateException("Cataclysm sandstorm adapter disabled in flight"));
                return;
            }
            original.call(result);
            return;
        }
        // Block hits and hits on non-living entities both give a null hit target, and that null is
        // what begin and end receive.
        Entity hitEntity = result instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
        LivingEntity hitTarget = hitEntity instanceof LivingEntity living ? living : null;
        try {
            try (PhantomProjectileProvenance.Scope provenanceScope =
                    PhantomProjectileProvenance.beginProjectileImpact(projectile)) {
                // active stays false if begin throws or returns false, so end runs only after a
                // begin that reported an active hit, even when the original call throws.
                boolean active = false;
                try {
                    active = PhantomWeaponCombat.beginPhantomProjectileHit(projectile, hitTarget);
                    original.call(result);
                } finally {
                    if (active) {
                        PhantomWeaponCombat.endPhantomProjectileHit(projectile, hitTarget);
                    }
                }
            }
        } catch (RuntimeException | LinkageError exception) {
            if (!PhantomWeaponCombat.failClosedPhantomProjectileHit(projectile, "cataclysm-onHit", exception)) {
                throw exception;
            }
        }
    }
}
