/*
 * Indexes executable semantic plans both by proof fingerprint and by proved target, so each
 * fingerprint and each target maps to at most one plan. register checks the fingerprint index,
 * then the target index, and writes both maps together only when neither already holds a plan, so
 * the two maps always have the same size. Every method synchronizes on the registry instance.
 */
package net.solvolin.phantomequipment.compat.semantic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class EquipmentSemanticPlanRegistry {
  private final Map<String, EquipmentSemanticPlan> byFingerprint = new HashMap<>();
  private final Map<EquipmentSemanticTarget, EquipmentSemanticPlan> byTarget = new HashMap<>();

  /**
   * Registers one proof atomically. Equivalent duplicates return the retained plan. Conflicting
   * fingerprints or targets are returned as a typed rejection without overwriting the first plan.
   */
  public synchronized EquipmentSemanticPlan register(EquipmentSemanticPlan candidate) {
    // Null and non-executable candidates are answered without touching either map, so rejections
    // are never stored or found by later lookups.
    if (candidate == null) return EquipmentSemanticPlan.missingPlan();
    if (!candidate.executable()) return candidate;

    EquipmentSemanticPlan fingerprintMatch = byFingerprint.get(candidate.proofFingerprint());
    if (fingerprintMatch != null) {
      return fingerprintMatch.equals(candidate)
          ? fingerprintMatch
          : candidate.reject(EquipmentSemanticFailureReason.FINGERPRINT_CONFLICT);
    }

    EquipmentSemanticTarget target = candidate.provedTarget();
    EquipmentSemanticPlan targetMatch = byTarget.get(target);
    if (targetMatch != null) {
      return targetMatch.equals(candidate)
          ? targetMatch
          : candidate.reject(EquipmentSemanticFailureReason.TARGET_CONFLICT);
    }

    byFingerprint.put(candidate.proofFingerprint(), candidate);
    byTarget.put(target, candidate);
    return candidate;
  }

  /** Lookup succeeds only for an executable plan, never for a rejection. */
  public synchronized Optional<EquipmentSemanticPlan> findByFingerprint(String proofFingerprint) {
    if (proofFingerprint == null) return Optional.empty();
    // The argument is trimmed and lower-cased, while register stores proofFingerprint() unchanged,
    // so a lookup matches only a stored fingerprint already in that form.
    return Optional.ofNullable(
        byFingerprint.get(proofFingerprint.trim().toLowerCase(Locale.ROOT)));
  }

  public synchronized Optional<EquipmentSemanticPlan> findByTarget(EquipmentSemanticTarget target) {
    if (target == null) return Optional.empty();
    return Optional.ofNullable(byTarget.get(target));
  }

  public synchronized int size() {
    return byFingerprint.size();
  }
}
