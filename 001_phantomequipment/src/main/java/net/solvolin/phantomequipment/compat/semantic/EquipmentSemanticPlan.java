/*
 * Immutable value holding a target, a kind and a proof fingerprint, marked PROVED or REJECTED with
 * a failure reason. fromReviewedProof validates the target, then the kind, then the fingerprint,
 * and the first failure decides the reason. A rejected plan keeps whatever parts were known. The
 * package-private reject and provedTarget let other package code downgrade a plan or read its
 * target once it is executable. Equality covers all five fields.
 */
package net.solvolin.phantomequipment.compat.semantic;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class EquipmentSemanticPlan {
    /**
     * A SHA-256 digest is 32 bytes, or 64 hex characters.
     */
    private static final int SHA_256_HEX_LENGTH = 64;

    private final EquipmentSemanticTarget target;
    private final EquipmentSemanticKind kind;
    private final String proofFingerprint;
    private final Status status;
    private final EquipmentSemanticFailureReason failureReason;

    public enum Status {
        PROVED,
        REJECTED
    }

    private EquipmentSemanticPlan(
            EquipmentSemanticTarget target,
            EquipmentSemanticKind kind,
            String proofFingerprint,
            Status status,
            EquipmentSemanticFailureReason failureReason
    ) {
        this.target = target;
        this.kind = kind;
        // A null fingerprint is stored as empty, so equals can call proofFingerprint.equals
        // without a null check.
        this.proofFingerprint = proofFingerprint == null ? "" : proofFingerprint;
        this.status = Objects.requireNonNull(status, "status");
        this.failureReason = Objects.requireNonNull(failureReason, "failureReason");
        // Status and reason must agree: PROVED needs NONE, and REJECTED needs any other reason.
        // REJECTED with NONE throws.
        if ((status == Status.PROVED) != (failureReason == EquipmentSemanticFailureReason.NONE)) {
            throw new IllegalArgumentException("Plan status and failure reason disagree");
        }
        // Only proved plans need a target and kind; rejected plans may lack either.
        if (status == Status.PROVED && (target == null || kind == null)) {
            throw new IllegalArgumentException("A proved plan needs a target and kind");
        }
    }

    /**
     * Builds a plan from a reviewed proof. The plan is rejected when the
     * target, the kind or the fingerprint (64 hex characters after trimming
     * and lower-casing) is invalid.
     */
    public static EquipmentSemanticPlan fromReviewedProof(
            String owner,
            String method,
            String descriptor,
            EquipmentSemanticKind kind,
            String proofFingerprint
    ) {
        // A target failure wins over a null kind or a bad fingerprint; the rejected plan then has
        // no target but keeps the given kind.
        EquipmentSemanticFailureReason targetFailure =
                EquipmentSemanticTarget.validationFailure(owner, method, descriptor);
        if (targetFailure != EquipmentSemanticFailureReason.NONE) {
            return rejected(null, kind, normalizeFingerprint(proofFingerprint), targetFailure);
        }
        // The target object is built only after validation has passed.
        EquipmentSemanticTarget target = new EquipmentSemanticTarget(owner, method, descriptor);
        if (kind == null) {
            return rejected(target, null, normalizeFingerprint(proofFingerprint), EquipmentSemanticFailureReason.MISSING_KIND);
        }
        // Trimming and lower-casing run before the check, so surrounding spaces and upper-case hex
        // digits are accepted.
        String normalized = normalizeFingerprint(proofFingerprint);
        if (!validFingerprint(normalized)) {
            return rejected(target, kind, normalized, EquipmentSemanticFailureReason.INVALID_PROOF_FINGERPRINT);
        }
        return new EquipmentSemanticPlan(target, kind, normalized, Status.PROVED, EquipmentSemanticFailureReason.NONE);
    }

    /**
     * Optional, because a plan rejected on its target has none.
     */
    public Optional<EquipmentSemanticTarget> target() {
        return Optional.ofNullable(target);
    }

    /**
     * May be null on a rejected plan.
     */
    public EquipmentSemanticKind kind() {
        return kind;
    }

    public String proofFingerprint() {
        return proofFingerprint;
    }

    public Status status() {
        return status;
    }

    public EquipmentSemanticFailureReason failureReason() {
        return failureReason;
    }

    public boolean executable() {
        return status == Status.PROVED;
    }

    /**
     * Throws for rejected plans; a proved plan's target is non-null by the constructor rule.
     */
    EquipmentSemanticTarget provedTarget() {
        if (!executable()) {
            throw new IllegalStateException("Rejected plans have no proved target");
        }
        return target;
    }

    /**
     * Returns a new REJECTED plan with this plan's target, kind and fingerprint; this plan is
     * unchanged, and a rejected plan may be rejected again with another reason.
     */
    EquipmentSemanticPlan reject(EquipmentSemanticFailureReason reason) {
        if (reason == EquipmentSemanticFailureReason.NONE) {
            throw new IllegalArgumentException("A rejected plan needs a failure reason");
        }
        return rejected(target, kind, proofFingerprint, reason);
    }

    /**
     * Rejection with no target, no kind and an empty fingerprint.
     */
    static EquipmentSemanticPlan missingPlan() {
        return rejected(null, null, "", EquipmentSemanticFailureReason.MISSING_PLAN);
    }

    private static EquipmentSemanticPlan rejected(
            EquipmentSemanticTarget target,
            EquipmentSemanticKind kind,
            String proofFingerprint,
            EquipmentSemanticFailureReason reason
    ) {
        return new EquipmentSemanticPlan(target, kind, proofFingerprint, Status.REJECTED, reason);
    }

    private static String normalizeFingerprint(String fingerprint) {
        return fingerprint == null ? "" : fingerprint.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean validFingerprint(String fingerprint) {
        // The length test comes first, so a 63-character string fails without a character scan.
        if (fingerprint.length() != SHA_256_HEX_LENGTH) {
            return false;
        }
        for (int index = 0; index < fingerprint.length(); index++) {
            char character = fingerprint.charAt(index);
            // Only 0-9 and a-f pass; upper-case letters were already lowered by
            // normalizeFingerprint.
            if ((character < '0' || character > '9')
                    && (character < 'a' || character > 'f')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof EquipmentSemanticPlan plan) {
            // Enums are compared by identity and the fingerprint by value; a null target equals
            // only a null target.
            return Objects.equals(target, plan.target)
                    && kind == plan.kind
                    && proofFingerprint.equals(plan.proofFingerprint)
                    && status == plan.status
                    && failureReason == plan.failureReason;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, kind, proofFingerprint, status, failureReason);
    }

    @Override
    public String toString() {
        return "EquipmentSemanticPlan[target=" + target
                + ", kind=" + kind
                + ", proofFingerprint=" + proofFingerprint
                + ", status=" + status
                + ", failureReason=" + failureReason + "]";
    }
}
