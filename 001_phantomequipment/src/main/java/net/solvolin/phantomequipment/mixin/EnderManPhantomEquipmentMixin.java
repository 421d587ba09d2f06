/*
 * Makes an enderman's gaze check consider projected helmets for players with effective phantom
 * armor. The whole check runs once per coherent column, and the fan-out helper combines the
 * per-column answers. The physical baseline column runs under a capture context and the other
 * columns under a replay context, all sharing one gaze cache. Inside the check, the view vector
 * and line-of-sight calls return a value already stored in the replay cache; otherwise they
 * compute it and store it in whichever cache is active, so later columns reuse the baseline's
 * results.
 */
package net.solvolin.phantomequipment.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.solvolin.phantomequipment.armor.PhantomArmorProviderFanout;
import net.solvolin.phantomequipment.armor.PhantomArmorReplayGuard;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EnderMan.class)
public abstract class EnderManPhantomEquipmentMixin {

    @WrapMethod(method = "isLookingAtMe")
    private boolean phantomEquipment$testEveryProjectedHelmet(
            Player player,
            Operation<Boolean> original
    ) {
        // Without effective phantom armor the vanilla check runs once, with no capture or replay
        // context.
        if (!PhantomEquipmentVirtualEquipment.hasEffectivePhantomArmor(player)) {
            return original.call(player);
        }

        // The physical baseline captures view vector and line of sight; other columns replay them.
        PhantomArmorReplayGuard.EnderManGazeCache gazeCache =
                new PhantomArmorReplayGuard.EnderManGazeCache();
        return PhantomArmorProviderFanout.allCoherentColumnsMatch(player, view -> view.isPhysicalBaseline()
                ? PhantomArmorReplayGuard.withContext(
                PhantomArmorReplayGuard.ENDERMAN_GAZE_CAPTURE,
                gazeCache,
                () -> original.call(player)
        )
                : PhantomArmorReplayGuard.withContext(
                PhantomArmorReplayGuard.ENDERMAN_GAZE_REPLAY,
                gazeCache,
                () -> original.call(player)
        ));
    }

    @WrapOperation(
            method = "isLookingAtMe",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;getViewVector(F)Lnet/minecraft/world/phys/Vec3;"
            )
    )
    private Vec3 phantomEquipment$reuseCanonicalViewVector(
            Player player,
            float partialTick,
            Operation<Vec3> original
    ) {
        // A replay with a stored vector returns it without calling the original, and nothing is
        // captured.
        PhantomArmorReplayGuard.EnderManGazeCache replay = replayCache();
        if (replay != null && replay.viewVector() != null) {
            return replay.viewVector();
        }

        Vec3 result = original.call(player, partialTick);
        // The capture context takes precedence; a replay context that had no stored vector yet
        // records the fresh one, so later replay columns can reuse it.
        PhantomArmorReplayGuard.EnderManGazeCache capture = captureCache();
        if (capture != null) {
            capture.captureViewVector(result);
        } else if (replay != null) {
            replay.captureViewVector(result);
        }
        return result;
    }

    @WrapOperation(
            method = "isLookingAtMe",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;hasLineOfSight(Lnet/minecraft/world/entity/Entity;)Z"
            )
    )
    private boolean phantomEquipment$reuseCanonicalLineOfSight(
            Player player,
            Entity target,
            Operation<Boolean> original
    ) {
        // Same order as the view vector: a stored replay value first, otherwise compute and record
        // in the capture cache, or in the replay cache if it was still empty.
        PhantomArmorReplayGuard.EnderManGazeCache replay = replayCache();
        if (replay != null && replay.lineOfSight() != null) {
            return replay.lineOfSight();
        }

        boolean result = original.call(player, target);
        PhantomArmorReplayGuard.EnderManGazeCache capture = captureCache();
        if (capture != null) {
            capture.captureLineOfSight(result);
        } else if (replay != null) {
            replay.captureLineOfSight(result);
        }
        return result;
    }

    /**
     * Returns the cache bound to the capture context; the callers treat null as no capture in
     * progress.
     */
    private static PhantomArmorReplayGuard.EnderManGazeCache captureCache() {
        return PhantomArmorReplayGuard.context(
                PhantomArmorReplayGuard.ENDERMAN_GAZE_CAPTURE,
                PhantomArmorReplayGuard.EnderManGazeCache.class
        );
    }

    /**
     * Returns the cache bound to the replay context; the callers treat null as no replay in
     * progress.
     */
    private static PhantomArmorReplayGuard.EnderManGazeCache replayCache() {
        return PhantomArmorReplayGuard.context(
                PhantomArmorReplayGuard.ENDERMAN_GAZE_REPLAY,
                PhantomArmorReplayGuard.EnderManGazeCache.class
        );
    }

}
