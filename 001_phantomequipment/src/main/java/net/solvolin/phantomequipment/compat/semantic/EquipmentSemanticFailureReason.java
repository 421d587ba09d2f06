/*
 * Gives the reasons an equipment semantic plan is rejected; EquipmentSemanticPlan's constructor
 * allows NONE only on proved plans.
 */
package net.solvolin.phantomequipment.compat.semantic;

public enum EquipmentSemanticFailureReason {
    NONE,
    MISSING_PLAN,
    MISSING_TARGET,
    INVALID_TARGET_OWNER,
    INVALID_TARGET_METHOD,
    INVALID_TARGET_DESCRIPTOR,
    MISSING_KIND,
    INVALID_PROOF_FINGERPRINT,
    FINGERPRINT_CONFLICT,
    TARGET_CONFLICT,
    EXECUTION_SHAPE_MISMATCH
}
