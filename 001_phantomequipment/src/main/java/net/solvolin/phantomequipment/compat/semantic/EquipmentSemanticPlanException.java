/*
 * Unchecked exception that carries a typed failure reason, read through reason(); only code in
 * this package can construct it.
 */
package net.solvolin.phantomequipment.compat.semantic;

/** Unchecked rejection carrying a typed failure reason. */
public final class EquipmentSemanticPlanException extends IllegalStateException {
  private final EquipmentSemanticFailureReason reason;

  EquipmentSemanticPlanException(EquipmentSemanticFailureReason reason, String message) {
    super(message);
    this.reason = reason;
  }

  public EquipmentSemanticFailureReason reason() {
    return reason;
  }
}
