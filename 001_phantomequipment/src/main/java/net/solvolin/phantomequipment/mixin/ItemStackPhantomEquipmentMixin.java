/*
 * Wraps three ItemStack methods. use and releaseUsing run inside a PhantomProjectileProvenance
 * scope opened for the acting player or entity and this stack, so projectiles spawned meanwhile
 * can be tied to it. hurtAndBreak is offered first to PhantomDurabilityEnchantments, which
 * receives a callback to the vanilla damage.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.combat.PhantomProjectileProvenance;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Records the acting stack as projectile source while it is used or released,
 * and routes durability damage through the active armor durability mode.
 */
@Mixin(ItemStack.class)
public abstract class ItemStackPhantomEquipmentMixin {

    @WrapMethod(method = "use")
    private InteractionResultHolder<ItemStack> phantomEquipment$captureProjectileSourceDuringUse(
            Level level,
            Player player,
            InteractionHand hand,
            Operation<InteractionResultHolder<ItemStack>> original
    ) {
        // The scope opens before the vanilla call and is closed in finally, so provenance is
        // dropped when the call ends, even if use throws.
        PhantomProjectileProvenance.Scope scope =
                PhantomProjectileProvenance.beginItemAction(player, (ItemStack) (Object) this);
        try {
            return original.call(level, player, hand);
        } finally {
            scope.close();
        }
    }

    @WrapMethod(method = "releaseUsing")
    private void phantomEquipment$captureProjectileSourceDuringRelease(
            Level level,
            LivingEntity entity,
            int timeLeft,
            Operation<Void> original
    ) {
        // Same pattern as use, but any LivingEntity can release an item, so the release variant of
        // the scope is opened.
        PhantomProjectileProvenance.Scope scope =
                PhantomProjectileProvenance.beginItemReleaseAction(entity, (ItemStack) (Object) this);
        try {
            original.call(level, entity, timeLeft);
        } finally {
            scope.close();
        }
    }

    @WrapMethod(method = "hurtAndBreak(ILnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Ljava/util/function/Consumer;)V")
    private void phantomEquipment$applyArmorDurabilityModeOnce(
            int amount,
            ServerLevel level,
            LivingEntity owner,
            Consumer<Item> onBreak,
            Operation<Void> original
    ) {
        ItemStack stack = (ItemStack) (Object) this;
        // A true result means the durability helper handled the damage, possibly by running the
        // supplied vanilla callback; on false, the vanilla damage is applied here directly.
        if (!PhantomDurabilityEnchantments.runActiveArmorDurabilityAction(
                stack,
                level,
                () -> original.call(amount, level, owner, onBreak)
        )) {
            original.call(amount, level, owner, onBreak);
        }
    }
}
