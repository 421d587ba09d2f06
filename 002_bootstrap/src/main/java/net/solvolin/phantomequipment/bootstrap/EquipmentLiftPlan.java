/*
 * Describes, as immutable data, how one target method is to be rewritten. Each record implementing
 * the sealed interface is one plan shape and carries the method's name, descriptor and
 * fingerprint. The nested enums and plain records (Capture, GuardAtom, AnyPredicate,
 * StatefulCacheField and others) are parts those shapes share. Because the interface is sealed,
 * code holding a plan can switch over the permitted variants exhaustively. Compact constructors
 * copy every list component, so a built plan does not change when the caller's lists do.
 */
package net.solvolin.phantomequipment.bootstrap;

import java.util.List;

/// Target-bound plan for rewriting one method. Every plan records the method's name,
/// descriptor and fingerprint.
sealed interface EquipmentLiftPlan {

    /**
     * Implementing records satisfy these three accessors through same-named components, so any
     * plan identifies its target method without knowing its variant.
     */
    String methodName();

    String methodDescriptor();

    String methodFingerprint();

    /**
     * Records where an equipment read comes from, kept per read by GuardAtom, AnyPredicate and the
     * plan shapes that hold a source.
     */
    enum ReadSource {
        ENTITY_SLOT,
        INVENTORY_GET_ARMOR,
        INVENTORY_GET_ITEM,
        INVENTORY_ARMOR_LIST;

        /**
         * Defined by exclusion: every constant except ENTITY_SLOT reports true, so a constant
         * added later also counts as an inventory source.
         */
        boolean isInventory() {
            return this != ENTITY_SLOT;
        }
    }

    record VisualGuardedRender(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            int ownerLocal,
            int actionStartOrdinal,
            int armorSlotMask
    ) implements EquipmentLiftPlan {
    }

    /**
     * Holds one predicate's producer ordinal, predicate ordinal and runtime method inline.
     * IndependentAnySet instead holds several AnyPredicate entries, which add a kind, a secondary
     * ordinal and an instance type.
     */
    record Any(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            ReadSource source,
            int producerOrdinal,
            int predicateOrdinal,
            String runtimeMethod,
            String runtimeDescriptor
    ) implements EquipmentLiftPlan {
    }

    record Fold(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            int ownerLocal,
            int slotLocal,
            int accumulatorLocal,
            char numericDescriptor
    ) implements EquipmentLiftPlan {
    }

    record Column(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            ReadSource source,
            int ownerLocal,
            int armorSlotCount
    ) implements EquipmentLiftPlan {
    }

    record ArmorColumnIteration(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            IterationSource source,
            int sourceOperandOrdinal,
            int sourceResultOrdinal,
            String selectedDescriptor,
            int tailStartOrdinal,
            int returnOrdinal,
            List<Capture> captures
    ) implements EquipmentLiftPlan {
        /**
         * List.copyOf rejects a null list or null element with NullPointerException and stores an
         * unmodifiable copy, so the plan is fixed at construction and later edits to the caller's
         * list are not seen.
         */
        public ArmorColumnIteration {
            captures = List.copyOf(captures);
        }
    }

    record ArmorIteration(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            IterationSource source,
            int sourceOperandOrdinal,
            int sourceResultOrdinal,
            int ownerLocal,
            int packedArmorSlots,
            int stackLocal,
            int bodyStartOrdinal,
            int backEdgeOrdinal,
            List<Capture> captures
    ) implements EquipmentLiftPlan {
        /**
         * Same copy rule as ArmorColumnIteration: captures must be non-null with no null entries.
         */
        public ArmorIteration {
            captures = List.copyOf(captures);
        }
    }

    /**
     * Shared by ArmorColumnIteration and ArmorIteration. Unlike ReadSource, it has an
     * explicit-list source and no counterpart of ENTITY_SLOT, INVENTORY_GET_ARMOR or
     * INVENTORY_GET_ITEM.
     */
    enum IterationSource {
        EXPLICIT_LIST,
        ENTITY_ARMOR_SLOTS,
        INVENTORY_ARMOR_LIST
    }

    /// A caller local used by the plan, together with its type descriptor.
    record Capture(int local, String descriptor) {
    }

    enum GuardForm {
        POSITIVE_OR,
        POSITIVE_AND
    }

    /**
     * One read tested by a guard; GuardedAction combines its list of atoms according to its
     * GuardForm.
     */
    record GuardAtom(
            ReadSource source,
            int startOrdinal,
            int readOrdinal,
            int terminalOrdinal,
            int jumpOrdinal,
            int armorSlotIndex
    ) {
    }

    record GuardedAction(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            ReadSource source,
            int ownerLocal,
            EquipmentOwnerAccessor equipmentOwnerAccessor,
            int regionStartOrdinal,
            int actionStartOrdinal,
            int mergeOrdinal,
            int armorSlotMask,
            GuardForm form,
            List<GuardAtom> atoms,
            boolean completeSyntheticEquipmentEventFanout,
            List<Capture> captures
    ) implements EquipmentLiftPlan {
        /**
         * Both lists are copied, and a null atoms or captures list, or a null entry in either,
         * makes construction fail.
         */
        public GuardedAction {
            atoms = List.copyOf(atoms);
            captures = List.copyOf(captures);
        }
    }

    record ReturningGuardedAction(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            ReadSource source,
            int ownerLocal,
            int regionStartOrdinal,
            int actionStartOrdinal,
            int mergeOrdinal,
            int armorSlotMask,
            List<Capture> captures
    ) implements EquipmentLiftPlan {
        public ReturningGuardedAction {
            captures = List.copyOf(captures);
        }
    }

    /**
     * Unlike the other shapes, this plan also spans a constructor, identified by its own
     * descriptor and fingerprint, alongside the listed methods, each tagged REFRESH or DISPATCH.
     */
    record StatefulArmorCache(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            String planKey,
            EquipmentOwnerAccessor equipmentOwnerAccessor,
            String constructorDescriptor,
            String constructorFingerprint,
            List<StatefulCacheField> stateFields,
            List<StatefulCacheMethod> methods
    ) implements EquipmentLiftPlan {
        public StatefulArmorCache {
            stateFields = List.copyOf(stateFields);
            methods = List.copyOf(methods);
        }
    }

    /// Member used to reach the equipment owner.
    record EquipmentOwnerAccessor(
            String owner,
            String name,
            String descriptor,
            int opcode,
            boolean interfaceOwner
    ) {
    }

    record StatefulCacheField(
            String name,
            String descriptor,
            int factoryStartOrdinal,
            int factoryEndOrdinal
    ) {
    }

    enum StatefulCacheRole {
        REFRESH,
        DISPATCH
    }

    record StatefulCacheMethod(
            String name,
            String descriptor,
            String fingerprint,
            StatefulCacheRole role,
            int regionStartOrdinal,
            int returnOrdinal
    ) {
    }

    enum AnyPredicateKind {
        ITEM_STACK_QUERY,
        ITEM_INSTANCE_OF,
        ITEM_IDENTITY
    }

    record AnyPredicate(
            ReadSource source,
            AnyPredicateKind kind,
            int producerOrdinal,
            int predicateOrdinal,
            int secondaryOrdinal,
            String runtimeMethod,
            String runtimeDescriptor,
            String instanceType
    ) {
    }

    record IndependentAnySet(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            List<AnyPredicate> predicates
    ) implements EquipmentLiftPlan {
        /**
         * An empty predicate list is accepted; only a null list or null entries fail.
         */
        public IndependentAnySet {
            predicates = List.copyOf(predicates);
        }
    }

    record StackOperation(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            ReadSource source,
            int readOrdinal,
            int stackLocal,
            int bodyStartOrdinal,
            int returnOrdinal,
            List<Capture> captures
    ) implements EquipmentLiftPlan {
        public StackOperation {
            captures = List.copyOf(captures);
        }
    }

    /**
     * Carries only the target method and an owner local, with no ordinals or captures.
     */
    record SetFold(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            int ownerLocal
    ) implements EquipmentLiftPlan {
    }

    /**
     * Pairs a read ordinal with a sink ordinal; Discovery holds one per site.
     */
    record DiscoverySite(
            int readOrdinal,
            int sinkOrdinal
    ) {
    }

    record Discovery(
            String methodName,
            String methodDescriptor,
            String methodFingerprint,
            int ownerLocal,
            int sinkReceiverLocal,
            String sinkOwner,
            String sinkMethod,
            String sinkDescriptor,
            List<DiscoverySite> sites,
            int appendSinkOrdinal,
            int appendSinkOpcode,
            boolean appendSinkInterface
    ) implements EquipmentLiftPlan {
        public Discovery {
            sites = List.copyOf(sites);
        }

        /// One armor slot per discovered site.
        public int armorSlotCount() {
            // The count follows the copied list, so it is fixed once the record exists: three
            // sites give three, and no sites give zero.
            return sites.size();
        }
    }
}
