/*
 * Lets attribute queries return a projected view instead of the instance's own data. Each query
 * method is intercepted at its start, and when the projection helper gives a non-null answer, that
 * answer replaces the vanilla result. A null answer means no projection applies, and the normal
 * method body runs. Value, modifier set, single modifier and presence checks all go through the
 * same helper, so they agree with one another.
 */
package net.solvolin.phantomequipment.mixin;

import java.util.Set;

import net.solvolin.phantomequipment.combat.PhantomWeaponAttributeProjection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AttributeInstance.class)
public abstract class AttributeInstancePhantomEquipmentMixin {

    /**
     * A null projected value falls through to the vanilla computation; any non-null value is
     * returned as is, without reading the instance's own base value or modifiers.
     */
    @Inject(method = "getValue", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$projectStoredMainHandValue(CallbackInfoReturnable<Double> cir) {
        Double projected = PhantomWeaponAttributeProjection.projectedValue((AttributeInstance) (Object) this);
        if (projected != null) {
            cir.setReturnValue(projected);
        }
    }

    @Inject(method = "getModifiers()Ljava/util/Set;", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$projectStoredMainHandModifiers(CallbackInfoReturnable<Set<AttributeModifier>> cir) {
        Set<AttributeModifier> projected =
                PhantomWeaponAttributeProjection.projectedModifiers((AttributeInstance) (Object) this);
        if (projected != null) {
            cir.setReturnValue(projected);
        }
    }

    @Inject(
            method = "getModifier(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void phantomEquipment$projectStoredMainHandModifier(
            ResourceLocation id,
            CallbackInfoReturnable<AttributeModifier> cir
    ) {
        // Presence is asked first, so a projection that reports the id absent yields null, the way
        // a missing id is reported, without consulting the instance's real modifiers.
        Boolean projected = PhantomWeaponAttributeProjection.projectedHasModifier(
                (AttributeInstance) (Object) this,
                id
        );
        if (projected != null) {
            cir.setReturnValue(projected
                    ? PhantomWeaponAttributeProjection.projectedModifier((AttributeInstance) (Object) this, id)
                    : null);
        }
    }

    /**
     * Uses the same presence answer as the single-modifier lookup above, so hasModifier and
     * getModifier give matching answers while a projection applies.
     */
    @Inject(method = "hasModifier(Lnet/minecraft/resources/ResourceLocation;)Z", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$projectStoredMainHandHasModifier(
            ResourceLocation id,
            CallbackInfoReturnable<Boolean> cir
    ) {
        Boolean projected = PhantomWeaponAttributeProjection.projectedHasModifier(
                (AttributeInstance) (Object) this,
                id
        );
        if (projected != null) {
            cir.setReturnValue(projected);
        }
    }
}
