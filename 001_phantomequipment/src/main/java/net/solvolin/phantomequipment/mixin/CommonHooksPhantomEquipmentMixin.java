/*
 * Spreads armor hooks across phantom armor providers for players. Armor damage is applied first to
 * the physical slots with virtual slots suppressed, then once more per coherent provider column,
 * limited to requested armor slots that a phantom provider actually serves. The ender mask test
 * inside the anger check is rerun on the head-slot stacks the virtual equipment helper offers.
 * While an enderman gaze replay is active, the anger check answers from the selected helmet alone.
 * Non-player entities take the unmodified path.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Arrays;
import java.util.EnumSet;

import net.solvolin.phantomequipment.armor.PhantomArmorProviderFanout;
import net.solvolin.phantomequipment.armor.PhantomArmorReplayGuard;
import net.solvolin.phantomequipment.armor.PhantomEffectiveEquipmentDomain;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommonHooks.class, remap = false)
public abstract class CommonHooksPhantomEquipmentMixin {

    @Inject(
            method = "shouldSuppressEnderManAnger",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void phantomEquipment$skipRepeatedEnderManAngerEvent(
            EnderMan enderMan,
            Player player,
            ItemStack selectedHelmet,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // During a gaze replay the rest of the hook is skipped and only the selected helmet's own
        // mask test decides the result, so the later part of the check runs just once per gaze
        // check.
        if (PhantomArmorReplayGuard.isSuppressed(PhantomArmorReplayGuard.ENDERMAN_GAZE_REPLAY)) {
            cir.setReturnValue(selectedHelmet.isEnderMask(player, enderMan));
        }
    }

    @WrapMethod(method = "onArmorHurt", remap = false)
    private static void phantomEquipment$hurtEveryArmorProvider(
            DamageSource source,
            EquipmentSlot[] slots,
            float damage,
            LivingEntity armoredEntity,
            Operation<Void> original
    ) {
        // Only players are fanned out; every other entity gets the single vanilla call.
        if (!(armoredEntity instanceof Player player)) {
            original.call(source, slots, damage, armoredEntity);
            return;
        }

        // Damage the physical armor first, then each phantom provider column separately.
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        // Restoring in finally keeps the suppression confined to this call, even when the original
        // damage call throws.
        try {
            original.call(source, slots, damage, armoredEntity);
        } finally {
            PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        }

        // Only humanoid armor slots from the request are kept; for example a request for HEAD and
        // MAINHAND reduces to HEAD, so hand slots are not damaged again per column.
        EnumSet<EquipmentSlot> requestedSlots = EnumSet.noneOf(EquipmentSlot.class);
        for (EquipmentSlot slot : slots) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                requestedSlots.add(slot);
            }
        }

        PhantomArmorProviderFanout.visitPhantomCoherentColumns(
                player,
                PhantomArmorProviderFanout.AccessMode.RECONCILED,
                (column, view) -> {
                    // The array is sized to the column's provider count, the most slots it can
                    // collect; when fewer match, a trimmed copy is passed, e.g. 4 providers with 2
                    // matching slots give a 2-element array.
                    EquipmentSlot[] groupedSlots = new EquipmentSlot[column.providerCount()];
                    int count = 0;
                    for (PhantomEffectiveEquipmentDomain.ProviderDescriptor provider : column.providers()) {
                        EquipmentSlot providerSlot = provider.equipmentSlot();
                        if (requestedSlots.contains(providerSlot) && view.usesPhantomProvider(providerSlot)) {
                            groupedSlots[count++] = providerSlot;
                        }
                    }
                    // Columns with no matching slot are skipped, so the original is never called
                    // with an empty slot array.
                    if (count > 0) {
                        original.call(
                                source,
                                count == groupedSlots.length ? groupedSlots : Arrays.copyOf(groupedSlots, count),
                                damage,
                                armoredEntity
                        );
                    }
                }
        );
    }

    @WrapOperation(
            method = "shouldSuppressEnderManAnger",
            remap = false,
            at = @At(
                    value = "INVOKE",
                    remap = true,
                    target = "Lnet/minecraft/world/item/ItemStack;"
                            + "isEnderMask(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/monster/EnderMan;)Z"))
    private static boolean phantomEquipment$testEveryEnderMask(
            ItemStack selectedHelmet,
            Player player,
            EnderMan enderMan,
            Operation<Boolean> original
    ) {
        // The lambda reruns the vanilla mask test on each candidate stack the helper supplies for
        // the head slot, and the helper's combined answer becomes the result.
        return PhantomEquipmentVirtualEquipment.anyArmorStackMatches(
                player,
                EquipmentSlot.HEAD,
                selectedHelmet,
                candidate -> original.call(candidate, player, enderMan)
        );
    }
}
