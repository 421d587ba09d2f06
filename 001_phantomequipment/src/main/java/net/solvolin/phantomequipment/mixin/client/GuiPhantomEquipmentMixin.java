/*
 * Two hooks in Gui's renderCameraOverlays extend the first-person helmet overlays to phantom
 * equipment on the local player. The wrap makes each item check in that method ask
 * PhantomHelmetOverlayCompat whether any visible head matches. The tail injection then draws the
 * phantom helmets' overlays once vanilla has drawn its own.
 */
package net.solvolin.phantomequipment.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.solvolin.phantomequipment.client.compat.PhantomHelmetOverlayCompat;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The helmet overlays of first person: the pumpkin check looks at every visible head, worn or
 * phantom, and the visible phantom helmets draw their own overlays after the worn one.
 */
@Mixin(Gui.class)
public abstract class GuiPhantomEquipmentMixin {
    /**
     * The target has no ordinal, so every ItemStack.is(Item) call inside renderCameraOverlays is
     * wrapped, not only one.
     */
    @WrapOperation(method = "renderCameraOverlays", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/world/item/Item;)Z"))
    private boolean phantomEquipment$anyVisibleHeadIs(ItemStack head, Item item, Operation<Boolean> original) {
        // The wrapped head argument is not consulted directly; original runs as the predicate on
        // each stack the helper treats as a visible head.
        return PhantomHelmetOverlayCompat.anyVisibleHeadMatches(Minecraft.getInstance().player, stack -> original.call(stack, item));
    }

    /**
     * At TAIL the phantom overlays are drawn over whatever the method has already drawn.
     */
    @Inject(method = "renderCameraOverlays", at = @At("TAIL"))
    private void phantomEquipment$renderPhantomHelmetOverlays(GuiGraphics graphics, DeltaTracker deltaTracker, CallbackInfo callback) {
        PhantomHelmetOverlayCompat.renderPhantomHelmetOverlays(Minecraft.getInstance().player, graphics, deltaTracker);
    }
}
