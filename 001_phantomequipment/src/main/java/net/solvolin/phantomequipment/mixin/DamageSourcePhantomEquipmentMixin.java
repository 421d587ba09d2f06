/*
 * Lets a combat helper substitute the weapon reported by a damage source: after getWeaponItem
 * computes its result, the helper may return another stack, which then becomes the return value.
 */
package net.solvolin.phantomequipment.mixin;

import net.solvolin.phantomequipment.combat.PhantomWeaponCombat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DamageSource.class)
public abstract class DamageSourcePhantomEquipmentMixin {

    @Inject(method = "getWeaponItem", at = @At("RETURN"), cancellable = true)
    private void phantomEquipment$storedProjectileWeapon(CallbackInfoReturnable<ItemStack> cir) {
        DamageSource source = (DamageSource) (Object) this;
        ItemStack visible = PhantomWeaponCombat.visibleDamageSourceWeapon(source, cir.getReturnValue());
        // Compared by identity, so the return value is replaced only when the helper hands back a
        // different stack object.
        if (visible != cir.getReturnValue()) {
            cir.setReturnValue(visible);
        }
    }
}
