/*
 * Keeps arrows that the pickup policy protects from being collected by players. After every owner
 * change the arrow's pickup mode is forced back to disallowed, and a player touching such an arrow
 * has the vanilla touch handling skipped. Both hooks ask the same policy check, so the stored
 * pickup mode and the touch outcome agree.
 */
package net.solvolin.phantomequipment.mixin;

import net.solvolin.phantomequipment.combat.PhantomArrowPickupPolicy;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class AbstractArrowPhantomEquipmentMixin {

    /**
     * Runs after setOwner has finished, so whatever pickup mode the owner change left behind is
     * overwritten for a protected arrow.
     */
    @Inject(method = "setOwner", at = @At("RETURN"))
    private void phantomEquipment$keepPhantomArrowUnpickupableAfterOwnerChange(
            Entity owner,
            CallbackInfo callback
    ) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (PhantomArrowPickupPolicy.protects(arrow)) {
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
    }

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$denyPhantomArrowPickup(
            Player player,
            CallbackInfo callback
    ) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (PhantomArrowPickupPolicy.protects(arrow)) {
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            // Cancelling at the head skips the whole vanilla touch body, so this touch neither
            // collects nor discards the arrow.
            callback.cancel();
        }
    }
}
