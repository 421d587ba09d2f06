/*
 * Small rules for which players see a sword visual, how projectile markers are published and
 * rendered, and which sword effects a cancel covers.
 */
package net.solvolin.phantomequipment.combat;

import java.util.UUID;

public final class PhantomVisualDeliveryPolicy {

    private PhantomVisualDeliveryPolicy() {
    }

    static boolean shouldReplaySwordVisual(
            UUID trackingPlayer,
            UUID attacker,
            UUID target
    ) {
        // Only the attacker or the target gets the replay, and a null tracking player gets
        // nothing.
        return trackingPlayer != null
                && (trackingPlayer.equals(attacker) || trackingPlayer.equals(target));
    }

    static ProjectileMarkerPolicy primaryProjectileMarker(boolean renderedTravel) {
        return new ProjectileMarkerPolicy(true, renderedTravel);
    }

    static ProjectileMarkerPolicy inheritedProjectileMarker(
            ProjectileMarkerPolicy primary
    ) {
        // A primary that publishes without rendering passes that on. Any other primary, or null,
        // gives an unpublished marker with rendering on.
        if (primary != null && primary.publish() && !primary.renderEnabled()) {
            return new ProjectileMarkerPolicy(true, false);
        }
        return new ProjectileMarkerPolicy(false, true);
    }

    public static boolean shouldCancelSwordVisual(
            int effectAttackerEntityId,
            long effectSequenceId,
            int canceledAttackerEntityId,
            long throughSequenceId
    ) {
        // Covers this attacker's effects with sequences from 0 through throughSequenceId
        // inclusive; negative sequences never match.
        return effectAttackerEntityId == canceledAttackerEntityId
                && effectSequenceId >= 0L
                && effectSequenceId <= throughSequenceId;
    }

    record ProjectileMarkerPolicy(boolean publish, boolean renderEnabled) {
    }
}
