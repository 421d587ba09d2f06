package net.solvolin.phantomequipment.bootstrap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class EquipmentLiftAnalyzer {

    private record PredicateRuntime(String method, String descriptor, int argumentCount) {
    }

    private record GuardPredicate(
            EquipmentLiftPlan.ReadSource source, int startOrdinal, int readOrdinal,
            int terminalOrdinal, int jumpOrdinal, int ownerLocal, int armorSlotIndex,
            int trueSuccessor, int falseSuccessor,
            EquipmentLiftPlan.EquipmentOwnerAccessor equipmentOwnerAccessor,
            int accessorOrdinal, String instanceType, boolean itemIdentity,
            int getItemOrdinal, Set<Integer> derivedLocals) {
        /**
         * Set.copyOf makes an unmodifiable copy and throws on a null set or null elements.
         */
        private GuardPredicate {
            derivedLocals = Set.copyOf(derivedLocals);
        }
    }

    /**
     * Returns the operand depth after one instruction that may build a predicate argument, or -1
     * for anything else. ALOAD, a single-slot GETSTATIC, and LDC other than long or double push
     * one slot. CHECKCAST, and a zero-argument get or value call not owned by ItemStack, replace
     * the top value, so the depth is unchanged.
     */
    private static int expectedArgumentDepth(AbstractInsnNode instruction, int depth) {
        int opcode = instruction.getOpcode();
        if (instruction instanceof VarInsnNode variable
                && opcode == Opcodes.ALOAD) {
            return depth + 1;
        } else if (instruction instanceof FieldInsnNode field
                && opcode == Opcodes.GETSTATIC
                && Type.getType(field.desc).getSize() == 1) {
            return depth + 1;
        } else if (instruction instanceof LdcInsnNode constant
                && !(constant.cst instanceof Long)
                && !(constant.cst instanceof Double)) {
            return depth + 1;
        } else if (instruction instanceof TypeInsnNode
                && opcode == Opcodes.CHECKCAST) {
            return depth;
        } else if (instruction instanceof MethodInsnNode method
                && depth >= 1
                && Type.getArgumentTypes(method.desc).length == 0
                && Type.getReturnType(method.desc).getSort() == Type.OBJECT
                && (method.name.equals("get") || method.name.equals("value"))
                && !method.owner.equals("net/minecraft/world/item/ItemStack")) {
            return depth;
        }
        return -1;
    }

    /**
     * Helper descriptors share a prefix: an int slot index for inventory reads or an EquipmentSlot
     * otherwise, then the read ItemStack. isEmpty adds no argument; each is overload adds its one
     * argument. For example, anyIsItem takes (Object, EquipmentSlot, ItemStack, Item) and returns
     * boolean.
     */
    private static PredicateRuntime predicateRuntime(
            MethodInsnNode terminal, EquipmentLiftPlan.ReadSource source) {
        String prefix = source.isInventory()
                ? "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;"
                : "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;"
                        + "Lnet/minecraft/world/item/ItemStack;";
        if (terminal.name.equals("isEmpty") && terminal.desc.equals("()Z")) {
            return new PredicateRuntime(
                    source.isInventory() ? "isInventoryArmorSlotEmpty" : "isSlotEmpty",
                    prefix + ")Z", 0);
        }
        // Any terminal other than isEmpty()Z or one of the three is overloads yields null.
        if (!terminal.name.equals("is")) return null;
        PredicateRuntime runtime = switch (terminal.desc) {
            case "(Lnet/minecraft/core/Holder;)Z" ->
                    new PredicateRuntime(
                            source.isInventory() ? "anyInventoryIsHolder" : "anyIsHolder",
                            prefix + "Lnet/minecraft/core/Holder;)Z", 1);
            case "(Lnet/minecraft/world/item/Item;)Z" ->
                    new PredicateRuntime(
                            source.isInventory() ? "anyInventoryIsItem" : "anyIsItem",
                            prefix + "Lnet/minecraft/world/item/Item;)Z", 1);
            case "(Lnet/minecraft/tags/TagKey;)Z" ->
                    new PredicateRuntime(
                            source.isInventory() ? "anyInventoryIsTag" : "anyIsTag",
                            prefix + "Lnet/minecraft/tags/TagKey;)Z", 1);
            default -> null;
        };
        return runtime;
    }

    private static EquipmentLiftPlan.GuardedAction analyzeGuardedAction(
            ClassNode owner, MethodNode method, List<AbstractInsnNode> real) {
        // Only void methods without exception handlers are analysed; any other method yields null.
        if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        Map<Integer, GuardPredicate> byStart = new LinkedHashMap<>();
        for (int read = 0; read < real.size(); read++) {
            GuardPredicate predicate = guardPredicate(method, real, targets, read);
            if (predicate != null) {
                // Predicates are keyed by start ordinal so a chain can look up the one beginning
                // at a jump target. A later match at the same start replaces the earlier value.
                byStart.put(predicate.startOrdinal(), predicate);
            }
        }

        EquipmentLiftPlan.GuardedAction best = null;
        // Each predicate is tried as the chain head under both forms, and the best result across
        // all heads is kept.
        for (GuardPredicate first : byStart.values()) {
            EquipmentLiftPlan.GuardedAction disjunction = guardedAction(
                    owner, method, real, targets, byStart, first,
                    EquipmentLiftPlan.GuardForm.POSITIVE_OR);
            EquipmentLiftPlan.GuardedAction conjunction = guardedAction(
                    owner, method, real, targets, byStart, first,
                    EquipmentLiftPlan.GuardForm.POSITIVE_AND);
            best = moreCompleteGuardedAction(best, moreCompleteGuardedAction(
                    disjunction, conjunction));
        }
        return best;
    }

    private static EquipmentLiftPlan.GuardedAction moreCompleteGuardedAction(
            EquipmentLiftPlan.GuardedAction first,
            EquipmentLiftPlan.GuardedAction second) {
        if (first == null) return second;
        if (second == null) return first;
        // Ranking: more atoms wins, then the earlier region start, then the longer span from
        // region start to merge. A full tie keeps first.
        if (first.atoms().size() != second.atoms().size()) {
            return first.atoms().size() > second.atoms().size() ? first : second;
        }
        if (first.regionStartOrdinal() != second.regionStartOrdinal()) {
            return first.regionStartOrdinal() < second.regionStartOrdinal()
                    ? first : second;
        }
        int firstSpan = first.mergeOrdinal() - first.regionStartOrdinal();
        int secondSpan = second.mergeOrdinal() - second.regionStartOrdinal();
        return firstSpan >= secondSpan ? first : second;
    }

    private static EquipmentLiftPlan.GuardedAction guardedAction(
            ClassNode owner, MethodNode method, List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, Map<Integer, GuardPredicate> byStart,
            GuardPredicate first, EquipmentLiftPlan.GuardForm form) {
        List<GuardPredicate> predicates = new ArrayList<>();
        int common = -1;
        // Follow the chain of predicates on the same owner that all share one outcome block.
        for (GuardPredicate current = first;;) {
            if (!predicates.isEmpty() && (
                    current.source() != first.source()
                            || current.ownerLocal() != first.ownerLocal()
                            || !Objects.equals(current.equipmentOwnerAccessor(),
                            first.equipmentOwnerAccessor()))) {
                return null;
            }
            predicates.add(current);
            int trueSuccessor = current.trueSuccessor();
            int falseSuccessor = current.falseSuccessor();
            // In POSITIVE_OR a true outcome jumps to the shared action, so the chain continues
            // along the false edge. In POSITIVE_AND the chain continues along the true edge, and
            // every false edge must reach one shared skip target.
            int continuing = form == EquipmentLiftPlan.GuardForm.POSITIVE_OR
                    ? falseSuccessor : trueSuccessor;
            int shared = form == EquipmentLiftPlan.GuardForm.POSITIVE_OR
                    ? trueSuccessor : falseSuccessor;
            if (common < 0) common = shared;
            else if (common != shared) return null;
            GuardPredicate next = byStart.get(continuing);
            if (next == null) {
                // OR: the shared true target starts the action, and the last false edge is the
                // merge. AND: the last true edge starts the action, and the shared false target is
                // the merge. For example, OR atoms ending with true→40 and false→55 give an action
                // over 40..55.
                int actionStart = form == EquipmentLiftPlan.GuardForm.POSITIVE_OR
                        ? common : continuing;
                int merge = form == EquipmentLiftPlan.GuardForm.POSITIVE_OR
                        ? continuing : common;
                // The action must begin after the last guard jump and must not be empty. The merge
                // may equal real.size() but not exceed it.
                if (predicates.isEmpty()
                        || actionStart <= predicates.getLast().jumpOrdinal()
                        || merge <= actionStart || merge > real.size()) {
                    return null;
                }

                // Each armor slot index sets one bit; slots 0 and 2 give the mask 0b101 = 5.
                int slotMask = 0;
                for (GuardPredicate predicate : predicates)
                    slotMask |= 1 << predicate.armorSlotIndex();
                int regionStart = first.startOrdinal();
                Set<Integer> internalLocals = new HashSet<>();
                for (GuardPredicate predicate : predicates)
                    internalLocals.addAll(predicate.derivedLocals());
                // Locals derived inside the predicates are passed as internal to both the region
                // check and capture slicing.
                if (!safeGuardRegion(owner, method, real, targets, predicates,
                        internalLocals, regionStart, actionStart, merge)) {
                    return null;
                }
                List<EquipmentLiftPlan.Capture> captures = sliceCaptures(owner, method, real,
                        regionStart, merge, internalLocals);
                if (captures == null) return null;
                List<EquipmentLiftPlan.GuardAtom> atoms = predicates.stream()
                        .map(predicate -> new EquipmentLiftPlan.GuardAtom(
                                predicate.source(), predicate.startOrdinal(),
                                predicate.readOrdinal(), predicate.terminalOrdinal(),
                                predicate.jumpOrdinal(), predicate.armorSlotIndex()))
                        .toList();
                return new EquipmentLiftPlan.GuardedAction(
                        method.name, method.desc, fingerprint(method),
                        first.source(), first.ownerLocal(),
                        first.equipmentOwnerAccessor(), regionStart, actionStart,
                        merge, slotMask, form, atoms,
                        isResetThenRebuildSyntheticEquipmentSettlement(
                                method, real, first.ownerLocal(),
                                first.equipmentOwnerAccessor(), regionStart,
                                actionStart, merge),
                        captures);
            }
            // Reaching a predicate already in the chain means the continuing edges form a cycle,
            // so the chain is rejected and the loop stays finite.
            if (predicates.contains(next)) return null;
            current = next;
        }
    }

    private static boolean isResetThenRebuildSyntheticEquipmentSettlement(
            MethodNode method, List<AbstractInsnNode> real, int equipmentOwnerLocal,
            EquipmentLiftPlan.EquipmentOwnerAccessor ownerAccessor,
            int regionStart, int actionStart, int merge) {
        // Matches a remove/add pair of the same modifier around the guarded action.
        // It does not prove that the add cancels the remove.
        int eventLocal = exactEquipmentChangeEventLocal(method);
        // This needs exactly one event parameter, used only for its entity and slot. It also needs
        // three reset instructions before the region and at least three instructions after
        // actionStart for the add.
        if (eventLocal < 0
                || !eventOnlySuppliesEntityAndSlot(
                        method, real, eventLocal, equipmentOwnerLocal,
                        ownerAccessor)
                || regionStart < 3
                || actionStart < regionStart
                || merge < actionStart + 3) return false;
        // The reset pattern is ALOAD of the instance, GETSTATIC of the modifier, then
        // removeModifier, ending right before the guard region.
        VarInsnNode removedReceiver = referenceLoad(real.get(regionStart - 3));
        FieldInsnNode removedModifier =
                staticModifierField(real.get(regionStart - 2));
        MethodInsnNode remove = attributeModifierCall(
                real.get(regionStart - 1), "removeModifier");
        // The rebuild pattern fills the last three instructions before merge and must mirror the
        // reset.
        int addStart = merge - 3;
        VarInsnNode addedReceiver = referenceLoad(real.get(addStart));
        FieldInsnNode addedModifier = staticModifierField(real.get(addStart + 1));
        MethodInsnNode add = attributeModifierCall(
                real.get(addStart + 2), "addTransientModifier");
        // All six pieces must be present, and the reset and rebuild must use the same local and
        // the same modifier field.
        if (removedReceiver == null || removedModifier == null || remove == null
                || addedReceiver == null || addedModifier == null || add == null
                || removedReceiver.var != addedReceiver.var
                || !sameField(removedModifier, addedModifier)
                || !isSideEffectFreeActionGuard(method, real, actionStart,
                addStart, merge)
                || !attributeInstanceBelongsToEquipmentOwner(
                real, equipmentOwnerLocal, removedReceiver.var, regionStart - 3)) {
            return false;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        // A jump or switch case landing inside [regionStart, merge) from outside could run the
        // rebuild without the reset, so such a method does not match.
        for (int ordinal = 0; ordinal < real.size(); ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            // The loop index is copied because the switch-label lambdas below need an effectively
            // final value.
            int sourceOrdinal = ordinal;
            if (instruction instanceof JumpInsnNode jump
                    && entersRangeFromOutside(
                    targets.get(jump.label), sourceOrdinal, regionStart, merge)) {
                return false;
            }
            if (instruction instanceof LookupSwitchInsnNode lookup
                    && (entersRangeFromOutside(targets.get(lookup.dflt), ordinal,
                    regionStart, merge)
                    || lookup.labels.stream().anyMatch(label -> entersRangeFromOutside(
                    targets.get(label), sourceOrdinal, regionStart, merge)))) {
                return false;
            }
            if (instruction instanceof TableSwitchInsnNode table
                    && (entersRangeFromOutside(targets.get(table.dflt), ordinal,
                    regionStart, merge)
                    || table.labels.stream().anyMatch(label -> entersRangeFromOutside(
                    targets.get(label), sourceOrdinal, regionStart, merge)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean entersRangeFromOutside(
            Integer target, int source, int start, int end) {
        // The range is half-open, [start, end). A null target, meaning a label with no index,
        // never counts as entering.
        return target != null && target >= start && target < end
                && (source < start || source >= end);
    }

    private static boolean isSideEffectFreeActionGuard(
            MethodNode method, List<AbstractInsnNode> real,
            int start, int addStart, int merge) {
        Map<LabelNode, Integer> targets = instructionIndices(method);
        for (int ordinal = start; ordinal < addStart; ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            // Between the action start and the add, only loads, casts, static reads and ItemStack
            // queries are accepted, apart from the jumps checked below.
            if ((instruction instanceof VarInsnNode variable
                    && variable.getOpcode() == Opcodes.ALOAD)
                    || (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC)
                    || (instruction instanceof TypeInsnNode cast
                    && cast.getOpcode() == Opcodes.CHECKCAST)
                    || (instruction instanceof MethodInsnNode call
                    && isPureItemStackGuardCall(call))) {
                continue;
            }
            if (!(instruction instanceof JumpInsnNode jump)) return false;
            Integer target = targets.get(jump.label);
            // Only forward jumps that stay within [start, merge] are allowed. A backward jump
            // could form a loop, and a target equal to merge skips the add.
            if (target == null || target <= ordinal
                    || target < start || target > merge) return false;
        }
        return true;
    }

    private static boolean isPureItemStackGuardCall(MethodInsnNode call) {
        if (call.getOpcode() != Opcodes.INVOKEVIRTUAL
                || !call.owner.equals("net/minecraft/world/item/ItemStack")) return false;
        return (call.name.equals("isEmpty") && call.desc.equals("()Z"))
                || (call.name.equals("getItem")
                && call.desc.equals("()Lnet/minecraft/world/item/Item;"))
                || (call.name.equals("is")
                && (call.desc.equals("(Lnet/minecraft/tags/TagKey;)Z")
                || call.desc.equals("(Lnet/minecraft/world/item/Item;)Z")
                || call.desc.equals("(Lnet/minecraft/core/Holder;)Z")));
    }

    private static int exactEquipmentChangeEventLocal(MethodNode method) {
        Type[] arguments = Type.getArgumentTypes(method.desc);
        // Parameter slots start at 1 for instance methods because slot 0 holds this. Long and
        // double take two slots, so for a static (J, LivingEquipmentChangeEvent) method the event
        // sits in slot 2.
        int local = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
        int matched = -1;
        for (Type argument : arguments) {
            if (argument.getSort() == Type.OBJECT
                    && argument.getInternalName().equals(
                    "net/neoforged/neoforge/event/entity/living/LivingEquipmentChangeEvent")) {
                // A second event parameter makes the choice ambiguous, so -1 is returned, just as
                // when none is present.
                if (matched >= 0) return -1;
                matched = local;
            }
            local += argument.getSize();
        }
        return matched;
    }

    private static boolean eventOnlySuppliesEntityAndSlot(
            MethodNode method, List<AbstractInsnNode> real, int eventLocal,
            int equipmentOwnerLocal,
            EquipmentLiftPlan.EquipmentOwnerAccessor ownerAccessor) {
        boolean entityRead = false;
        boolean slotRead = false;
        boolean ownerDerived = ownerAccessor != null
                && equipmentOwnerLocal == eventLocal
                && ownerAccessor.opcode() == Opcodes.INVOKEVIRTUAL
                && ownerAccessor.owner().equals(
                "net/neoforged/neoforge/event/entity/living/LivingEquipmentChangeEvent")
                && ownerAccessor.name().equals("getEntity")
                && ownerAccessor.descriptor().equals(
                "()Lnet/minecraft/world/entity/LivingEntity;");
        int ownerStores = 0;
        for (int ordinal = 0; ordinal < real.size(); ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            // Any write to the event local, by IINC or by store, disqualifies the method. Every
            // read must be an ALOAD immediately followed by getEntity or getSlot on the event.
            if (instruction instanceof IincInsnNode increment
                    && increment.var == eventLocal) return false;
            if (!(instruction instanceof VarInsnNode variable)
                    || variable.var != eventLocal) {
                if (instruction instanceof VarInsnNode store
                        && store.var == equipmentOwnerLocal
                        && store.getOpcode() == Opcodes.ASTORE) ownerStores++;
                continue;
            }
            if (variable.getOpcode() != Opcodes.ALOAD
                    || ordinal + 1 >= real.size()
                    || !(real.get(ordinal + 1) instanceof MethodInsnNode call)
                    || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                    || !call.owner.equals(
                    "net/neoforged/neoforge/event/entity/living/LivingEquipmentChangeEvent")) {
                return false;
            }
            if (call.name.equals("getEntity")
                    && call.desc.equals("()Lnet/minecraft/world/entity/LivingEntity;")) {
                entityRead = true;
                // getEntity may be followed by one CHECKCAST before the ASTORE into the owner
                // local. That store marks the owner as coming from the event.
                int storeOrdinal = ordinal + 2;
                if (storeOrdinal < real.size()
                        && real.get(storeOrdinal) instanceof TypeInsnNode cast
                        && cast.getOpcode() == Opcodes.CHECKCAST) storeOrdinal++;
                if (storeOrdinal < real.size()
                        && real.get(storeOrdinal) instanceof VarInsnNode store
                        && store.getOpcode() == Opcodes.ASTORE
                        && store.var == equipmentOwnerLocal) ownerDerived = true;
            } else if (call.name.equals("getSlot")
                    && call.desc.equals(
                    "()Lnet/minecraft/world/entity/EquipmentSlot;")) {
                slotRead = true;
            } else return false;
        }
        // Both getters must be read. Without an accessor, the owner local must be assigned exactly
        // once, so no other value can replace the entity.
        return entityRead && slotRead && ownerDerived
                && (ownerAccessor != null || ownerStores == 1);
    }

    private static boolean attributeInstanceBelongsToEquipmentOwner(
            List<AbstractInsnNode> real, int equipmentOwnerLocal,
            int attributeInstanceLocal, int beforeOrdinal) {
        // The attribute instance local must be stored exactly once before the reset. That store
        // must directly follow ALOAD of the owner, GETSTATIC of an attribute, and
        // LivingEntity.getAttribute.
        int stores = 0;
        boolean derived = false;
        for (int ordinal = 0; ordinal < beforeOrdinal; ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (!(instruction instanceof VarInsnNode store)
                    || store.var != attributeInstanceLocal
                    || store.getOpcode() != Opcodes.ASTORE) continue;
            stores++;
            if (ordinal >= 3
                    && real.get(ordinal - 3) instanceof VarInsnNode owner
                    && owner.getOpcode() == Opcodes.ALOAD
                    && owner.var == equipmentOwnerLocal
                    && real.get(ordinal - 2) instanceof FieldInsnNode attribute
                    && attribute.getOpcode() == Opcodes.GETSTATIC
                    && real.get(ordinal - 1) instanceof MethodInsnNode getAttribute
                    && getAttribute.getOpcode() == Opcodes.INVOKEVIRTUAL
                    && getAttribute.owner.equals("net/minecraft/world/entity/LivingEntity")
                    && getAttribute.name.equals("getAttribute")
                    && getAttribute.desc.equals(
                    "(Lnet/minecraft/core/Holder;)Lnet/minecraft/world/entity/ai/attributes/AttributeInstance;")) {
                derived = true;
            }
        }
        return stores == 1 && derived;
    }

    private static VarInsnNode referenceLoad(AbstractInsnNode instruction) {
        return instruction instanceof VarInsnNode variable
                && variable.getOpcode() == Opcodes.ALOAD ? variable : null;
    }

    private static FieldInsnNode staticModifierField(AbstractInsnNode instruction) {
        return instruction instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETSTATIC
                && field.desc.equals(
                "Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;") ? field : null;
    }

    private static MethodInsnNode attributeModifierCall(
            AbstractInsnNode instruction, String name) {
        return instruction instanceof MethodInsnNode call
                && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                && call.owner.equals(
                "net/minecraft/world/entity/ai/attributes/AttributeInstance")
                && call.name.equals(name)
                && call.desc.equals(
                "(Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;)V") ? call : null;
    }

    /**
     * Two different instruction nodes are compared by the field's owner, name and descriptor.
     */
    private static boolean sameField(FieldInsnNode left, FieldInsnNode right) {
        return left.owner.equals(right.owner) && left.name.equals(right.name)
                && left.desc.equals(right.desc);
    }
}
