/*
 * Lets code call into projectile entities around launch: ask whether native launch applies for an
 * owner, redirect a tracking target, and prepare a launch vector.
 */
package net.solvolin.phantomequipment.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Narrow projectile-entity bridge used around native launch initialization. */
public interface PhantomProjectileLaunchBridge {
    default boolean phantomEquipment$isNativeLaunchEnabled(LivingEntity owner) {
        return true;
    }

    void phantomEquipment$redirectTrackingTarget(LivingEntity target);

    double phantomEquipment$prepareNativeLaunch(Vec3 launchVector);
}
