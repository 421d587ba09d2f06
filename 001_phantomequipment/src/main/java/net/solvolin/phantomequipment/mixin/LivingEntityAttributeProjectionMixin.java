/*
 * Lets PhantomWeaponAttributeProjection override the final result of
 * LivingEntity.getAttributeValue for any attribute.
 */
package net.solvolin.phantomequipment.mixin;

import net.solvolin.phantomequipment.combat.PhantomWeaponAttributeProjection;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityAttributeProjectionMixin {
    @Inject(method = "getAttributeValue", at = @At("RETURN"), cancellable = true)
    private void phantomEquipment$projectStoredMainHandAttribute(
            Holder<Attribute> attribute,
            CallbackInfoReturnable<Double> cir
    ) {
        // Runs at RETURN, so vanilla always computes its value first; a null projection keeps that
        // value and any non-null one replaces it, for example a projected 7.0 overriding a vanilla
        // 1.0.
        Double projected = PhantomWeaponAttributeProjection.projectedValue(
                (LivingEntity) (Object) this,
                attribute
        );
        if (projected != null) {
            cir.setReturnValue(projected);
        }
    }
}
