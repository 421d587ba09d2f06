/*
 * Hooks the event post inside an experience orb's player touch so phantom items can be repaired
 * from the same orb. The orb's value is read before the event is posted, the post runs normally,
 * and for server players whose pickup went ahead the durability helper repairs every effective
 * item with that value. Repair failures are logged and swallowed, so the pickup itself continues.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ExperienceOrb.class)
public abstract class ExperienceOrbPhantomEquipmentMixin {

    @WrapOperation(
            method = "playerTouch",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/bus/api/IEventBus;"
                            + "post(Lnet/neoforged/bus/api/Event;)Lnet/neoforged/bus/api/Event;",
                    remap = false
            )
    )
    private Event phantomEquipment$repairEveryEffectiveItemAfterPickupDecision(
            IEventBus eventBus,
            Event postedEvent,
            Operation<Event> original,
            Player touchingPlayer
    ) {
        ExperienceOrb orb = (ExperienceOrb) (Object) this;
        // Taken before the post so later changes to the orb do not change the repair amount;
        // negative values clamp to 0.
        int originalValue = Math.max(0, orb.value);
        Event result = original.call(eventBus, postedEvent);
        // Events other than the XP pickup are ignored; the repair runs when the pickup was not
        // cancelled, or when the orb was removed anyway.
        if (touchingPlayer instanceof ServerPlayer player
                && postedEvent instanceof PlayerXpEvent.PickupXp pickup
                && (!pickup.isCanceled() || orb.isRemoved())) {
            try {
                PhantomDurabilityEnchantments.repairEveryEffectiveItem(player, originalValue);
            } catch (RuntimeException | LinkageError exception) {
                PhantomEquipment.LOGGER.error(
                        "Failed to apply Phantom Equipment XP repair; the original XP pickup will continue.",
                        exception
                );
            }
        }
        return result;
    }
}
