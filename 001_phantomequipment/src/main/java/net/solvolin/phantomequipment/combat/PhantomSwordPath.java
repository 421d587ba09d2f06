/*
 * Plans the loop a phantom sword traces between an attacker and a target. The anchor and endpoint
 * helpers place one end behind the attacker and the other just short of the target's middle. pose,
 * or a PreparedPath built by prepare from the same inputs, maps an arrival fraction to a point on
 * a tilted ellipse that runs out to the target and back, and blade turns that pose into a
 * hilt-to-tip segment. Tilt and orbit side come from hashing the strike seed with the slot, so the
 * same seed and slot always give the same path.
 */
package net.solvolin.phantomequipment.combat;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PhantomSwordPath {

    private static final double PLAYER_BACK_OFFSET = 1.15D;
    private static final double TARGET_PLAYER_OFFSET = 0.30D;
    private static final double BLADE_HILT_REACH = 0.18D;
    private static final double BLADE_TIP_REACH = 0.42D;

    private PhantomSwordPath() {
    }

    /**
     * Example: a box height of 1.8 gives 1.116, while 1.0 gives 0.62 and is raised to the 0.75
     * floor.
     */
    public static double attackerAnchorHeight(double boundingBoxHeight) {
        return Math.max(0.75D, boundingBoxHeight * 0.62D);
    }

    public static Vec3 targetAnchor(Vec3 targetPosition, double boundingBoxHeight) {
        return targetPosition.add(0.0D, boundingBoxHeight * 0.55D, 0.0D);
    }

    public static Vec3 playerEndpoint(Vec3 attackerPosition, double attackerAnchorHeight, Vec3 targetAnchor, Vec3 fallbackFacing) {
        Vec3 anchor = attackerPosition.add(0.0D, attackerAnchorHeight, 0.0D);
        // Only the horizontal direction to the target counts, so a target straight above or below
        // gives a near-zero vector; that case falls through to the facing, then to +Z.
        Vec3 horizontal = new Vec3(targetAnchor.x - anchor.x, 0.0D, targetAnchor.z - anchor.z);
        if (horizontal.lengthSqr() < 0.00001D && fallbackFacing != null) {
            horizontal = new Vec3(fallbackFacing.x, 0.0D, fallbackFacing.z);
        }
        if (horizontal.lengthSqr() < 0.00001D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // Subtracting moves the endpoint 1.15 blocks away from the target, onto the attacker's far
        // side at anchor height.
        return anchor.subtract(horizontal.normalize().scale(PLAYER_BACK_OFFSET));
    }

    public static Vec3 targetEndpoint(Vec3 playerEndpoint, Vec3 targetAnchor) {
        Vec3 toward = playerEndpoint.subtract(targetAnchor);
        double length = toward.length();
        if (length < 0.00001D) {
            return targetAnchor;
        }
        // Pulls the endpoint toward the player by 0.30 or by 18% of the gap, whichever is smaller:
        // a gap of 5 gives 0.30, and a gap of 1 gives 0.18.
        return targetAnchor.add(toward.scale(Math.min(TARGET_PLAYER_OFFSET, length * 0.18D) / length));
    }

    public static Pose pose(Vec3 playerEndpoint, Vec3 targetEndpoint, long strikeSeed, int slot, double arrival) {
        Vec3 axis = targetEndpoint.subtract(playerEndpoint);
        double distance = axis.length();
        // Coincident endpoints would leave the axis undefined, so a 0.6 block span along +Z is
        // substituted and the target end is moved to match.
        if (distance < 0.0001D) {
            axis = new Vec3(0.0D, 0.0D, 0.6D);
            distance = axis.length();
            targetEndpoint = playerEndpoint.add(axis);
        }
        axis = axis.scale(1.0D / distance);

        // (-z, 0, x) is perpendicular to the unit axis and vanishes only when the axis is
        // vertical, hence the X fallback. Rotating it about the axis keeps it perpendicular, so
        // axis, bulgeAxis and binormal form an orthogonal frame.
        Vec3 horizontalAxis = new Vec3(-axis.z, 0.0D, axis.x);
        if (horizontalAxis.lengthSqr() < 0.00001D) {
            horizontalAxis = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            horizontalAxis = horizontalAxis.normalize();
        }

        double tilt = randomInclination(strikeSeed, slot);
        Vec3 bulgeAxis = rotateAroundAxis(horizontalAxis, axis, tilt).normalize();
        Vec3 radialCenter = playerEndpoint.add(targetEndpoint).scale(0.5D);

        double radius = distance * 0.5D;
        // The side swing is a third of the span, held in 0.35 to 3.25 and never above 82% of the
        // radius. A span of 6 gives 1.98, and a span of 0.6 gives 0.246.
        double bulge = Mth.clamp(distance * 0.33D, 0.35D, 3.25D);
        bulge = Math.min(bulge, radius * 0.82D);

        double t = Mth.clamp(arrival, 0.0D, 1.0D);
        // Cosine easing maps t to 0..1, slow at both ends, and the angle then makes one full turn.
        // t=0 and t=1 sit at the player end and t=0.5 at the target end, while the sign picks
        // which side the sword swings out on.
        double radialPosition = 0.5D - 0.5D * Math.cos(Math.PI * t);
        double angle = orbitDirection(strikeSeed, slot) * Math.PI * 2.0D * radialPosition;

        Vec3 orbitOffset = axis.scale(-Math.cos(angle) * radius)
                .add(bulgeAxis.scale(Math.sin(angle) * bulge));
        // The blade points away from the ellipse centre; the bulgeAxis fallback only guards a zero
        // offset.
        Vec3 outward = orbitOffset.lengthSqr() < 0.000001D ? bulgeAxis : orbitOffset.normalize();
        Vec3 binormal = axis.cross(bulgeAxis).normalize();
        return new Pose(radialCenter.add(orbitOffset), outward, binormal);
    }

    public static PreparedPath prepare(Vec3 playerEndpoint, Vec3 targetEndpoint, long strikeSeed, int slot) {
        // Repeats pose's setup step for step so that PreparedPath.pose can skip it on each call; a
        // change to either copy must be made in both, or the two will disagree.
        Vec3 axis = targetEndpoint.subtract(playerEndpoint);
        double distance = axis.length();
        if (distance < 0.0001D) {
            axis = new Vec3(0.0D, 0.0D, 0.6D);
            distance = axis.length();
            targetEndpoint = playerEndpoint.add(axis);
        }
        axis = axis.scale(1.0D / distance);

        Vec3 horizontalAxis = new Vec3(-axis.z, 0.0D, axis.x);
        if (horizontalAxis.lengthSqr() < 0.00001D) {
            horizontalAxis = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            horizontalAxis = horizontalAxis.normalize();
        }

        double tilt = randomInclination(strikeSeed, slot);
        Vec3 bulgeAxis = rotateAroundAxis(horizontalAxis, axis, tilt).normalize();
        Vec3 radialCenter = playerEndpoint.add(targetEndpoint).scale(0.5D);
        double radius = distance * 0.5D;
        double bulge = Mth.clamp(distance * 0.33D, 0.35D, 3.25D);
        bulge = Math.min(bulge, radius * 0.82D);
        Vec3 binormal = axis.cross(bulgeAxis).normalize();
        return new PreparedPath(radialCenter, axis, bulgeAxis, binormal, radius, bulge,
                orbitDirection(strikeSeed, slot));
    }

    public static BladeSegment blade(Pose pose) {
        // The segment is 0.60 long, running 0.18 behind the pose point and 0.42 ahead of it, so
        // the point sits near the hilt.
        Vec3 bladeAxis = pose.outward.normalize();
        return new BladeSegment(
                pose.position.subtract(bladeAxis.scale(BLADE_HILT_REACH)),
                pose.position.add(bladeAxis.scale(BLADE_TIP_REACH))
        );
    }

    public static Vec3 interpolate(Vec3 start, Vec3 end, double amount) {
        double t = Mth.clamp(amount, 0.0D, 1.0D);
        return new Vec3(
                Mth.lerp(t, start.x, end.x),
                Mth.lerp(t, start.y, end.y),
                Mth.lerp(t, start.z, end.z)
        );
    }

    // Deterministic tilt in [-36, 36] degrees derived from the strike seed and slot.
    private static double randomInclination(long strikeSeed, int slot) {
        // Using slot + 1 keeps slot 0 from zeroing the product, so each slot mixes a different
        // value into the seed.
        long value = mix64(strikeSeed ^ (-7046029254386353131L * (slot + 1L)));
        // The top 53 bits scaled by 2^-53 give a uniform double in [0, 1), which is then stretched
        // to the degree range.
        double unit = (value >>> 11) * 0x1.0p-53;
        return Math.toRadians(unit * 72.0D - 36.0D);
    }

    private static double orbitDirection(long strikeSeed, int slot) {
        // A different multiplier from the tilt's keeps the side choice from following the tilt;
        // the lowest hashed bit picks +1 or -1.
        long value = mix64(strikeSeed ^ (-3335678366873096957L * (slot + 1L)));
        return (value & 1L) == 0L ? 1.0D : -1.0D;
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    // Rodrigues' rotation formula.
    private static Vec3 rotateAroundAxis(Vec3 vector, Vec3 axis, double angle) {
        // The axis must be unit length for this formula, and both callers pass a normalized axis.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return vector.scale(cos)
                .add(axis.cross(vector).scale(sin))
                .add(axis.scale(axis.dot(vector) * (1.0D - cos)));
    }

    /**
     * outward is the unit blade direction, and planeNormal is the normal of the orbit plane.
     */
    public record Pose(Vec3 position, Vec3 outward, Vec3 planeNormal) {
    }

    /**
     * Holds the frame computed by prepare, so each pose(arrival) call only costs the trigonometry
     * for one angle; it matches PhantomSwordPath.pose for the same inputs.
     */
    public static final class PreparedPath {
        private final Vec3 center;
        private final Vec3 axis;
        private final Vec3 bulgeAxis;
        private final Vec3 binormal;
        private final double radius;
        private final double bulge;
        private final double direction;

        private PreparedPath(
                Vec3 center,
                Vec3 axis,
                Vec3 bulgeAxis,
                Vec3 binormal,
                double radius,
                double bulge,
                double direction
        ) {
            this.center = center;
            this.axis = axis;
            this.bulgeAxis = bulgeAxis;
            this.binormal = binormal;
            this.radius = radius;
            this.bulge = bulge;
            this.direction = direction;
        }

        /**
         * Uses the same mapping as the static pose: arrival is clamped to 0..1, eased, and turned
         * into a full signed turn around center.
         */
        public Pose pose(double arrival) {
            double t = Mth.clamp(arrival, 0.0D, 1.0D);
            double normalized = 0.5D - 0.5D * Math.cos(Math.PI * t);
            double angle = direction * Math.PI * 2.0D * normalized;
            Vec3 orbitOffset = axis.scale(-Math.cos(angle) * radius)
                    .add(bulgeAxis.scale(Math.sin(angle) * bulge));
            Vec3 outward = orbitOffset.lengthSqr() < 0.000001D ? bulgeAxis : orbitOffset.normalize();
            return new Pose(center.add(orbitOffset), outward, binormal);
        }
    }

    public record BladeSegment(Vec3 hilt, Vec3 tip) {
    }
}
