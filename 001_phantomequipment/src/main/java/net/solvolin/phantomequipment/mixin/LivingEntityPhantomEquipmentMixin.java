/*
 * Extends LivingEntity so player equipment checks see phantom armor and hand items, while vanilla
 * equipment-change collection sees only physical slots. Each player check that tests one selected
 * stack (elytra flight, camouflage helmet, freeze-immune armor) is handed to
 * PhantomEquipmentVirtualEquipment with a callback to the vanilla test, so candidate stacks are
 * judged the vanilla way. PhantomEquipmentValidator gates armor slot access. PhantomWeaponCombat
 * hooks bracket hurt and may restore the last-damage fields. Hand getters and setters defer to the
 * bow firing session before the weapon combat view. Each entity also stores an effective equipment
 * domain through the carrier interface.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.armor.PhantomEffectiveEquipmentDomain;
import net.solvolin.phantomequipment.armor.PhantomEffectiveEquipmentDomainCarrier;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.combat.PhantomBowFiringSession;
import net.solvolin.phantomequipment.combat.PhantomWeaponCombat;
import net.solvolin.phantomequipment.combat.ProjectileCriterionIterationGuard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rebuilds vanilla living-entity equipment behavior over the combined view
 * while keeping physical synchronization physical-only.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityPhantomEquipmentMixin implements PhantomEffectiveEquipmentDomainCarrier {
    /**
     * Together with the next two shadows, read by the hurt wrapper before damage and overwritten
     * when afterLivingHurt returns restored values.
     */
    @Shadow
    protected float lastHurt;

    @Shadow
    private DamageSource lastDamageSource;

    @Shadow
    private long lastDamageStamp;

    /**
     * Volatile, so a domain set on one thread is visible to reads on another; it is null until the
     * setter is first called.
     */
    @Unique
    private volatile PhantomEffectiveEquipmentDomain phantomEquipment$effectiveEquipmentDomain;

    @Override
    public PhantomEffectiveEquipmentDomain phantomEquipment$getEffectiveEquipmentDomain() {
        return phantomEquipment$effectiveEquipmentDomain;
    }

    @Override
    public void phantomEquipment$setEffectiveEquipmentDomain(PhantomEffectiveEquipmentDomain domain) {
        phantomEquipment$effectiveEquipmentDomain = domain;
    }

    @WrapOperation(
            method = "updateFallFlying",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;canElytraFly(Lnet/minecraft/world/entity/LivingEntity;)Z"
            )
    )
    private boolean phantomEquipment$canContinueFallFlying(
            ItemStack selectedChest,
            LivingEntity entity,
            Operation<Boolean> original
    ) {
        // Instead of testing only the chest slot, the helper receives a callback that runs vanilla
        // canElytraFly, with the same entity, on whichever candidate it tests.
        return PhantomEquipmentVirtualEquipment.prepareAnyElytraFlight(
                entity,
                selectedChest,
                candidate -> original.call(candidate, entity)
        );
    }

    @WrapOperation(
            method = "updateFallFlying",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;elytraFlightTick(Lnet/minecraft/world/entity/LivingEntity;I)Z"
            )
    )
    private boolean phantomEquipment$tickFallFlying(
            ItemStack selectedChest,
            LivingEntity entity,
            int flightTicks,
            Operation<Boolean> original
    ) {
        // Paired with the canElytraFly wrapper in the same updateFallFlying call; the callback
        // forwards the original flightTicks, so a candidate ticks exactly as the selected chest
        // would.
        return PhantomEquipmentVirtualEquipment.tickPreparedElytraFlight(
                entity,
                selectedChest,
                flightTicks,
                candidate -> original.call(candidate, entity, flightTicks)
        );
    }

    @WrapOperation(
            method = "getVisibilityPercent",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/world/item/Item;)Z"
            )
    )
    private boolean phantomEquipment$testEveryCamouflageHelmet(
            ItemStack selectedHelmet,
            Item item,
            Operation<Boolean> original
    ) {
        // Only players have phantom armor here; for them the helmet test passes if any head-slot
        // candidate satisfies vanilla is(Item), while other entities keep the single vanilla
        // check.
        if ((Object) this instanceof Player player) {
            return PhantomEquipmentVirtualEquipment.anyArmorStackMatches(
                    player,
                    EquipmentSlot.HEAD,
                    selectedHelmet,
                    candidate -> original.call(candidate, item)
            );
        }
        return original.call(selectedHelmet, item);
    }

    /**
     * Ordinals 0 to 3 are the four is(TagKey) calls in canFreeze in order, tied here to head,
     * chest, legs and feet; the ordinal-to-slot pairing relies on that call order.
     */
    @WrapOperation(
            method = "canFreeze",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/tags/TagKey;)Z",
                    ordinal = 0
            )
    )
    private boolean phantomEquipment$testEveryFreezeImmuneHelmet(
            ItemStack selected,
            TagKey<Item> tag,
            Operation<Boolean> original
    ) {
        return phantomEquipment$testEveryFreezeImmuneArmor(EquipmentSlot.HEAD, selected, tag, original);
    }

    @WrapOperation(
            method = "canFreeze",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/tags/TagKey;)Z",
                    ordinal = 1
            )
    )
    private boolean phantomEquipment$testEveryFreezeImmuneChestplate(
            ItemStack selected,
            TagKey<Item> tag,
            Operation<Boolean> original
    ) {
        return phantomEquipment$testEveryFreezeImmuneArmor(EquipmentSlot.CHEST, selected, tag, original);
    }

    @WrapOperation(
            method = "canFreeze",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/tags/TagKey;)Z",
                    ordinal = 2
            )
    )
    private boolean phantomEquipment$testEveryFreezeImmuneLeggings(
            ItemStack selected,
            TagKey<Item> tag,
            Operation<Boolean> original
    ) {
        return phantomEquipment$testEveryFreezeImmuneArmor(EquipmentSlot.LEGS, selected, tag, original);
    }

    @WrapOperation(
            method = "canFreeze",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/tags/TagKey;)Z",
                    ordinal = 3
            )
    )
    private boolean phantomEquipment$testEveryFreezeImmuneBoots(
            ItemStack selected,
            TagKey<Item> tag,
            Operation<Boolean> original
    ) {
        return phantomEquipment$testEveryFreezeImmuneArmor(EquipmentSlot.FEET, selected, tag, original);
    }

    /**
     * Shared by the four canFreeze wrappers: a player passes when any candidate for the slot
     * carries the tag, while a non-player tests only the stack vanilla selected.
     */
    private boolean phantomEquipment$testEveryFreezeImmuneArmor(
            EquipmentSlot slot,
            ItemStack selected,
            TagKey<Item> tag,
            Operation<Boolean> original
    ) {
        if ((Object) this instanceof Player player) {
            return PhantomEquipmentVirtualEquipment.anyArmorStackMatches(
                    player,
                    slot,
                    selected,
                    candidate -> original.call(candidate, tag)
            );
        }
        return original.call(selected, tag);
    }

    @WrapOperation(
            method = "createEquipmentSlotAccess",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/SlotAccess;forEquipmentSlot(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;Ljava/util/function/Predicate;)Lnet/minecraft/world/entity/SlotAccess;"
            )
    )
    private static SlotAccess phantomEquipment$guardFilteredEquipmentSlotAccess(
            LivingEntity entity,
            EquipmentSlot slot,
            Predicate<ItemStack> stackFilter,
            Operation<SlotAccess> original
    ) {
        // Short-circuiting runs vanilla's filter first and the validator only for players; for
        // example, a stack the vanilla filter rejects is refused without calling
        // mayEquipPhysicalArmor.
        Predicate<ItemStack> guardedFilter = candidate -> stackFilter.test(candidate)
                && (!(entity instanceof Player player)
                || PhantomEquipmentValidator.mayEquipPhysicalArmor(player, slot, candidate));
        return original.call(entity, slot, guardedFilter);
    }

    @WrapOperation(
            method = "createEquipmentSlotAccess",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/SlotAccess;forEquipmentSlot(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/entity/SlotAccess;"
            )
    )
    private static SlotAccess phantomEquipment$guardUnfilteredEquipmentSlotAccess(
            LivingEntity entity,
            EquipmentSlot slot,
            Operation<SlotAccess> original
    ) {
        SlotAccess delegate = original.call(entity, slot);
        // Non-players and non-armor slots such as the hands keep the vanilla access unchanged.
        if (!(entity instanceof Player player) || slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
            return delegate;
        }
        // Reads pass through; a write reaches the vanilla access only when the validator allows
        // the stack, otherwise set returns false and the slot is left alone.
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return delegate.get();
            }

            @Override
            public boolean set(ItemStack stack) {
                return PhantomEquipmentValidator.mayEquipPhysicalArmor(player, slot, stack) && delegate.set(stack);
            }
        };
    }

    @WrapMethod(method = "collectEquipmentChanges")
    private Map<EquipmentSlot, ItemStack> phantomEquipment$collectPhysicalEquipmentChanges(
            Operation<Map<EquipmentSlot, ItemStack>> original
    ) {
        // Non-players have no virtual slots, so vanilla collection runs without the suppress and
        // restore bracket.
        if (!((Object) this instanceof Player)) {
            return original.call();
        }
        // Virtual slots are hidden only while vanilla diffs equipment, so synced changes stay
        // physical; restore sits in finally so an exception cannot leave them hidden.
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        try {
            return original.call();
        } finally {
            PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        }
    }

    /**
     * At RETURN, after vanilla has handled physical changes, phantom armor changes are detected
     * separately for players.
     */
    @Inject(method = "detectEquipmentUpdates", at = @At("RETURN"))
    private void phantomEquipment$detectPhantomArmorChanges(CallbackInfo ci) {
        if ((Object) this instanceof Player player) {
            PhantomEquipmentVirtualEquipment.detectPhantomArmorChanges(player);
        }
    }

    @WrapMethod(method = "getArmorCoverPercentage")
    private float phantomEquipment$getCombinedArmorCoverPercentage(Operation<Float> original) {
        if ((Object) this instanceof Player player) {
            // The vanilla cover computation runs inside the coverage view, so its armor iteration
            // sees what the view provides.
            return PhantomEquipmentVirtualEquipment.withArmorCoverageView(player, original::call);
        }
        return original.call();
    }

    @WrapMethod(method = "hurt")
    private boolean phantomEquipment$wrapHurt(DamageSource source, float amount,
                                              Operation<Boolean> original) {
        // Projectile hits are recognized through the direct entity, so an arrow counts while a
        // melee hit by the shooter does not.
        LivingEntity target = (LivingEntity) (Object) this;
        Projectile directProjectile = source.getDirectEntity() instanceof Projectile projectile
                ? projectile
                : null;
        try {
            boolean projectileDamage = directProjectile != null;
            if (projectileDamage) {
                // The criterion guard is entered only for projectile damage, and its exit sits in
                // the innermost finally, so the guard is released even when afterLivingHurt
                // throws.
                ProjectileCriterionIterationGuard.enter();
            }
            boolean hurtContextStarted = false;
            try {
                // Both hooks run before vanilla hurt; beforeLivingHurt gets lastHurt,
                // lastDamageSource and lastDamageStamp as they stand before the damage.
                PhantomWeaponCombat.onLivingHurtAttempt(target, source);
                PhantomWeaponCombat.beforeLivingHurt(
                        target,
                        source,
                        lastHurt,
                        lastDamageSource,
                        lastDamageStamp
                );
                // Set only after both pre-hooks succeed, so afterLivingHurt never runs for a hurt
                // whose context was not started.
                hurtContextStarted = true;
                return original.call(source, amount);
            } finally {
                try {
                    if (hurtContextStarted) {
                        PhantomWeaponCombat.RestoredDamageState state =
                                PhantomWeaponCombat.afterLivingHurt(target);
                        // A null state keeps whatever vanilla hurt wrote; a non-null one
                        // overwrites all three fields, for example putting lastHurt back from a
                        // new 6.0 to the earlier 2.0.
                        if (state != null) {
                            lastHurt = state.lastHurt();
                            lastDamageSource = state.lastDamageSource();
                            lastDamageStamp = state.lastDamageStamp();
                        }
                    }
                } finally {
                    if (projectileDamage) {
                        ProjectileCriterionIterationGuard.exit();
                    }
                }
            }
        } catch (RuntimeException | LinkageError exception) {
            if (directProjectile != null
                    && PhantomWeaponCombat.failClosedPhantomProjectileHit(
                    directProjectile,
                    "living-hurt",
                    exception
            )) {
                return false;
            }
            throw exception;
        }
    }

    @Inject(method = "getMainHandItem", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$getMainHandItem(CallbackInfoReturnable<ItemStack> cir) {
        // The bow firing session outranks the weapon combat view, and with neither active the
        // vanilla getter runs; EMPTY is the fallback each helper receives.
        if ((Object) this instanceof Player player) {
            if (PhantomBowFiringSession.hasActiveSession(player)) {
                cir.setReturnValue(PhantomBowFiringSession.visibleHand(
                        player,
                        InteractionHand.MAIN_HAND,
                        ItemStack.EMPTY
                ));
            } else if (PhantomWeaponCombat.hasVisibleMainHand(player)) {
                cir.setReturnValue(PhantomWeaponCombat.visibleMainHand(player, ItemStack.EMPTY));
            }
        }
    }

    @Inject(method = "getItemInHand", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$getItemInHand(InteractionHand hand, CallbackInfoReturnable<ItemStack> cir) {
        // An active bow session answers for both hands, while the weapon combat view replaces only
        // the main hand; an off-hand read with no session falls through to vanilla.
        if ((Object) this instanceof Player player && PhantomBowFiringSession.hasActiveSession(player)) {
            cir.setReturnValue(PhantomBowFiringSession.visibleHand(player, hand, ItemStack.EMPTY));
        } else if (hand == InteractionHand.MAIN_HAND && (Object) this instanceof Player player
                && PhantomWeaponCombat.hasVisibleMainHand(player)) {
            cir.setReturnValue(PhantomWeaponCombat.visibleMainHand(player, ItemStack.EMPTY));
        }
    }

    @Inject(method = "setItemInHand", at = @At("HEAD"), cancellable = true)
    private void phantomEquipment$redirectVirtualHandWrite(InteractionHand hand, ItemStack replacement,
                                                           CallbackInfo ci) {
        // Short-circuit order: when the bow session redirects the write,
        // suppressContextualHandWrite is not consulted; either one returning true cancels the
        // vanilla write.
        if ((Object) this instanceof Player player
                && (PhantomBowFiringSession.redirectHandWrite(player, hand, replacement)
                || PhantomWeaponCombat.suppressContextualHandWrite(player, hand))) {
            ci.cancel();
        }
    }

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"))
    private void phantomEquipment$dropAllDeathLootHead(ServerLevel level, DamageSource source, CallbackInfo ci) {
        // Marks the start of death loot dropping for PhantomWeaponCombat, paired with endLootDrops
        // at RETURN.
        PhantomWeaponCombat.beginLootDrops((LivingEntity) (Object) this);
    }

    @Inject(method = "dropAllDeathLoot", at = @At("RETURN"))
    private void phantomEquipment$dropAllDeathLootReturn(ServerLevel level, DamageSource source, CallbackInfo ci) {
        // A RETURN injection runs only on a normal return, so endLootDrops is reached when
        // dropAllDeathLoot completes without throwing.
        PhantomWeaponCombat.endLootDrops();
    }
}
