/*
 * Aiming helpers for phantom bow shots: an aim anchor on a target's body, a fallback chain for a
 * usable shot direction, and selection of one candidate through a caller-supplied index function.
 * The launch-window helpers estimate when a projectile was spawned from its age. TargetPool keeps
 * up to 256 targets by UUID in insertion order; live updates move an anchor until a death location
 * freezes it. It then lists candidates in the requested dimension within a squared distance,
 * marking frozen ones as not live-trackable.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class PhantomBowTargeting {
    private static final double MIN_DIRECTION_LENGTH_SQR = 1.0e-10D;
    private static final Vec3 SAFE_FORWARD = new Vec3(0.0D, 0.0D, 1.0D);
    /**
     * New targets are refused once the pool holds this many; existing ones can still be replaced.
     */
    private static final int MAX_REMEMBERED_TARGETS = 256;

    private PhantomBowTargeting() {
    }

    /** Aim point at 55% of the bounding-box height above the position. */
    static Vec3 aimAnchor(Vec3 position, double boundingBoxHeight) {
        // Returns null on non-finite input; a negative height is treated as 0, and a height of 1.8
        // puts the anchor 0.99 above the position.
        if (!isFinite(position) || !Double.isFinite(boundingBoxHeight)) {
            return null;
        }
        return position.add(0.0D, Math.max(0.0D, boundingBoxHeight) * 0.55D, 0.0D);
    }

    /**
     * Tries the vector from origin to aim point, then the captured direction, then the player's
     * look, and finally +Z; a vector counts as usable only if finite and longer than 1e-5.
     */
    static Vec3 safeDirection(
            Vec3 origin,
            Vec3 aimPoint,
            Vec3 capturedDirection,
            Vec3 playerLook
    ) {
        if (isFinite(origin) && isFinite(aimPoint)) {
            Vec3 towardAim = aimPoint.subtract(origin);
            if (isUsableDirection(towardAim)) {
                return towardAim;
            }
        }
        if (isUsableDirection(capturedDirection)) {
            return capturedDirection;
        }
        if (isUsableDirection(playerLook)) {
            return playerLook;
        }
        return SAFE_FORWARD;
    }

    /**
     * Only finite points are counted and indexed, and nextIndex receives that count. floorMod maps
     * any returned value into range: with 3 finite points, -1 selects the third. nextIndex is not
     * called when only one point is finite or it is null.
     */
    static Vec3 chooseAim(
            List<Vec3> candidates,
            IntUnaryOperator nextIndex
    ) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        int finiteCount = 0;
        for (Vec3 candidate : candidates) {
            if (isFinite(candidate)) {
                finiteCount++;
            }
        }
        if (finiteCount == 0) {
            return null;
        }

        int selectedIndex = finiteCount == 1 || nextIndex == null
                ? 0
                : Math.floorMod(nextIndex.applyAsInt(finiteCount), finiteCount);
        for (Vec3 candidate : candidates) {
            if (!isFinite(candidate)) {
                continue;
            }
            if (selectedIndex-- == 0) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Same selection as chooseAim, but a candidate also needs a non-null target id to be counted.
     */
    static AimCandidate chooseAimCandidate(
            List<AimCandidate> candidates,
            IntUnaryOperator nextIndex
    ) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        int finiteCount = 0;
        for (AimCandidate candidate : candidates) {
            if (candidate != null && candidate.targetId() != null && isFinite(candidate.aimPoint())) {
                finiteCount++;
            }
        }
        if (finiteCount == 0) {
            return null;
        }
        int selectedIndex = finiteCount == 1 || nextIndex == null
                ? 0
                : Math.floorMod(nextIndex.applyAsInt(finiteCount), finiteCount);
        for (AimCandidate candidate : candidates) {
            if (candidate == null
                    || candidate.targetId() == null
                    || !isFinite(candidate.aimPoint())) {
                continue;
            }
            if (selectedIndex-- == 0) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A negative age counts as 0, so the estimate is never later than the impact tick.
     */
    static long estimatedSpawnTick(long impactTick, int projectileAgeTicks) {
        return impactTick - Math.max(0, projectileAgeTicks);
    }

    /**
     * Shares the window when the estimated spawn tick is within one tick either way: reference
     * 100, impact 110 and age 9 give 101, which matches.
     */
    static boolean sharesLaunchWindow(
            long referenceSpawnTick,
            long impactTick,
            int projectileAgeTicks
    ) {
        long candidateSpawnTick = estimatedSpawnTick(impactTick, projectileAgeTicks);
        return Math.abs(candidateSpawnTick - referenceSpawnTick) <= 1L;
    }

    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private static boolean isUsableDirection(Vec3 value) {
        return isFinite(value) && value.lengthSqr() > MIN_DIRECTION_LENGTH_SQR;
    }

    /**
     * Bounded memory of target anchors keyed by target id. Once a death
     * location is frozen, it is no longer replaced by live updates.
     */
    static final class TargetPool {
        /**
         * Insertion order is the iteration order for candidates; replacing an existing key keeps
         * its position.
         */
        private final Map<UUID, Snapshot> targets = new LinkedHashMap<>();
        /**
         * A view over the map's values, so it reflects later changes without copying.
         */
        private final Collection<Snapshot> snapshotsView = Collections.unmodifiableCollection(targets.values());

        /**
         * Returns whether the snapshot was stored. Passing dead as true stores a frozen entry,
         * which later calls to remember or updateLive cannot replace.
         */
        boolean remember(
                UUID targetId,
                ResourceKey<Level> dimension,
                Vec3 anchor,
                boolean dead
        ) {
            if (targetId == null || dimension == null || !isFinite(anchor)) {
                return false;
            }
            Snapshot current = targets.get(targetId);
            if (current != null && current.deathLocationFrozen()) {
                return false;
            }
            if (current == null && targets.size() >= MAX_REMEMBERED_TARGETS) {
                return false;
            }
            targets.put(targetId, new Snapshot(targetId, dimension, anchor, dead));
            return true;
        }

        /**
         * Moves only a known, unfrozen target and keeps its remembered dimension.
         */
        boolean updateLive(UUID targetId, Vec3 anchor) {
            if (targetId == null || !isFinite(anchor)) {
                return false;
            }
            Snapshot current = targets.get(targetId);
            if (current == null || current.deathLocationFrozen()) {
                return false;
            }
            targets.put(
                    targetId,
                    new Snapshot(targetId, current.dimension(), anchor, false)
            );
            return true;
        }

        /**
         * Has no frozen check, so a later call replaces an already frozen death anchor; an unknown
         * id is refused, since it has no dimension to copy.
         */
        boolean freezeDeath(UUID targetId, Vec3 deathAnchor) {
            if (targetId == null || !isFinite(deathAnchor)) {
                return false;
            }
            Snapshot current = targets.get(targetId);
            if (current == null) {
                return false;
            }
            targets.put(
                    targetId,
                    new Snapshot(targetId, current.dimension(), deathAnchor, true)
            );
            return true;
        }

        boolean contains(UUID targetId) {
            return targetId != null && targets.containsKey(targetId);
        }

        int size() {
            return targets.size();
        }

        int maximumSize() {
            return MAX_REMEMBERED_TARGETS;
        }

        /**
         * An independent copy, unlike snapshotsView, which follows later changes.
         */
        List<Snapshot> snapshots() {
            return List.copyOf(targets.values());
        }

        /** Unmodifiable live view of the remembered snapshots. */
        Collection<Snapshot> snapshotsView() {
            return snapshotsView;
        }

        /**
         * Same filter as aimCandidates, keeping only the points.
         */
        List<Vec3> aimPoints(
                ResourceKey<Level> dimension,
                Vec3 origin,
                double maxDistanceSqr
        ) {
            List<AimCandidate> candidates = aimCandidates(dimension, origin, maxDistanceSqr);
            List<Vec3> result = new ArrayList<>(candidates.size());
            for (AimCandidate candidate : candidates) {
                result.add(candidate.aimPoint());
            }
            return List.copyOf(result);
        }

        List<AimCandidate> aimCandidates(
                ResourceKey<Level> dimension,
                Vec3 origin,
                double maxDistanceSqr
        ) {
            // NaN or negative distance yields an empty list; positive infinity admits every target
            // in the dimension.
            if (dimension == null
                    || !isFinite(origin)
                    || Double.isNaN(maxDistanceSqr)
                    || maxDistanceSqr < 0.0D) {
                return List.of();
            }

            List<AimCandidate> result = new ArrayList<>(targets.size());
            for (Snapshot snapshot : targets.values()) {
                if (snapshot.dimension().equals(dimension)
                        && origin.distanceToSqr(snapshot.anchor()) <= maxDistanceSqr) {
                    // A frozen death location may be aimed at but is flagged as not
                    // live-trackable.
                    result.add(new AimCandidate(
                            snapshot.targetId(),
                            snapshot.anchor(),
                            !snapshot.deathLocationFrozen()
                    ));
                }
            }
            return List.copyOf(result);
        }
    }

    record AimCandidate(
            UUID targetId,
            Vec3 aimPoint,
            boolean liveTrackingAllowed
    ) {
    }

    record Snapshot(
            UUID targetId,
            ResourceKey<Level> dimension,
            Vec3 anchor,
            boolean deathLocationFrozen
    ) {
    }
}
