/*
 * Stops a container screen from treating a slot as hovered while the pointer is over the
 * worn-armor visibility button, so the slot under the button does not count as hovered.
 */
package net.solvolin.phantomequipment.mixin.client;

import net.solvolin.phantomequipment.client.event.PhantomEquipmentClientEvents;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenPhantomEquipmentMixin {
    /**
     * Runs at the head of isHovering with the slot rectangle and mouse position. Setting the
     * return value to false cancels the vanilla check, and when the helper returns false the
     * vanilla test runs unchanged.
     */
    @Inject(method = "isHovering(IIIIDD)Z", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$suppressWornArmorSlotHover(
            int x,
            int y,
            int width,
            int height,
            double mouseX,
            double mouseY,
            CallbackInfoReturnable<Boolean> callback
    ) {
        if (PhantomEquipmentClientEvents.isWornArmorVisibilityButtonHovered(
                (AbstractContainerScreen<?>) (Object) this,
                x,
                y,
                width,
                height,
                mouseX,
                mouseY
        )) {
            callback.setReturnValue(false);
        }
    }
}
