/*
 * Makes the player inventory expose phantom equipment alongside physical items. The constructor
 * swaps the armor list for a PhantomArmorInventoryView built over the vanilla list. Tick runs
 * vanilla ticking and then phantom armor ticking inside one side-effect gate scope. getSelected
 * passes through the bow firing session and then the weapon combat view. The three contains
 * overloads answer true early when the bow session reports a matching virtual stack, tag or
 * predicate.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Predicate;

import net.solvolin.phantomequipment.armor.PhantomArmorInventoryView;
import net.solvolin.phantomequipment.armor.PhantomArmorSideEffectGate;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.combat.PhantomBowFiringSession;
import net.solvolin.phantomequipment.combat.PhantomWeaponCombat;
import net.minecraft.core.NonNullList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wraps the player's armor list in the combined physical-plus-phantom view,
 * ticks phantom armor after the physical inventory, and lets virtual stacks
 * show up in selection and contains checks.
 */
@Mixin(Inventory.class)
public abstract class InventoryPhantomEquipmentMixin {

    /**
     * Ordinal 1 picks the second NonNullList.withSize call in the Inventory constructor, which the
     * class comment treats as the armor list; the view is built from this inventory and that
     * vanilla list.
     */
    @ModifyExpressionValue(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/core/NonNullList;withSize(ILjava/lang/Object;)Lnet/minecraft/core/NonNullList;",
                    ordinal = 1
            )
    )
    private NonNullList<ItemStack> phantomEquipment$wrapArmorList(NonNullList<ItemStack> original) {
        // Returns an existing view as it is, so the list is never wrapped twice.
        if (original instanceof PhantomArmorInventoryView) {
            return original;
        }
        return new PhantomArmorInventoryView((Inventory) (Object) this, original);
    }

    @WrapMethod(method = "tick")
    private void phantomEquipment$tickPhysicalThenPhantomArmor(Operation<Void> original) {
        Inventory inventory = (Inventory) (Object) this;
        // Without a player there is no phantom armor to tick, so vanilla ticking runs outside the
        // gate.
        if (inventory.player == null) {
            original.call();
            return;
        }
        // The try-with-resources closes the gate scope even if vanilla or phantom ticking throws;
        // phantom ticking runs after vanilla ticking, still inside the scope.
        try (PhantomArmorSideEffectGate.Scope ignored = PhantomArmorSideEffectGate.enterPhysicalInventoryLifecycle()) {
            original.call();
            PhantomEquipmentVirtualEquipment.tickPhantomArmorItems(inventory.player);
        }
    }

    @Inject(method = "getSelected", at = @At("RETURN"), cancellable = true)
    private void phantomEquipment$getSelected(CallbackInfoReturnable<ItemStack> cir) {
        // The bow session's choice comes first and the weapon combat view may then replace it; for
        // example, vanilla stack A may become bow-session stack B, which visibleMainHand then
        // receives as its fallback.
        ItemStack visible = PhantomBowFiringSession.visibleSelected((Inventory) (Object) this, cir.getReturnValue());
        Inventory inventory = (Inventory) (Object) this;
        if (inventory.player != null) {
            visible = PhantomWeaponCombat.visibleMainHand(inventory.player, visible);
        }
        // Identity comparison: the return value is replaced only when a helper handed back a
        // different object.
        if (visible != cir.getReturnValue()) {
            cir.setReturnValue(visible);
        }
    }

    /**
     * Only a positive virtual match short-circuits; otherwise the vanilla search runs unchanged.
     */
    @Inject(method = "contains(Lnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$containsStack(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (PhantomBowFiringSession.containsVirtualStack((Inventory) (Object) this, stack)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "contains(Lnet/minecraft/tags/TagKey;)Z", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$containsTag(TagKey<Item> tag, CallbackInfoReturnable<Boolean> cir) {
        if (PhantomBowFiringSession.containsVirtualTag((Inventory) (Object) this, tag)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "contains(Ljava/util/function/Predicate;)Z", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$containsPredicate(Predicate<ItemStack> predicate, CallbackInfoReturnable<Boolean> cir) {
        if (PhantomBowFiringSession.containsVirtualPredicate((Inventory) (Object) this, predicate)) {
            cir.setReturnValue(true);
        }
    }
}
