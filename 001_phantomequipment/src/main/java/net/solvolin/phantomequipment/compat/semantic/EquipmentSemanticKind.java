/*
 * Kinds of equipment semantic that a proved plan must name.
 */
package net.solvolin.phantomequipment.compat.semantic;

public enum EquipmentSemanticKind {
    ANY,
    FOLD,
    COLUMN,
    DISCOVERY,
    RECONCILED_VISIT
}
