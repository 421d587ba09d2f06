package net.solvolin.phantomequipment.bootstrap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.Any;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.AnyPredicate;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.AnyPredicateKind;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.EquipmentOwnerAccessor;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.IndependentAnySet;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.ReadSource;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class EquipmentLiftAnalyzer {
    private record GuardReadProducer(int ownerLocal, String slotKey, int startOrdinal,
            EquipmentLiftPlan.EquipmentOwnerAccessor equipmentOwnerAccessor, int accessorOrdinal) {
    }

    private record ItemInstanceAtom(int getItemOrdinal, int terminalOrdinal, int jumpOrdinal,
            String instanceType, Set<Integer> derivedLocals, int itemLocal) {
    }

    private record ItemIdentityAtom(int getItemOrdinal, int jumpOrdinal,
            int trueSuccessor, int falseSuccessor) {
    }

    private record GuardPredicate(ReadSource source, int startOrdinal, int readOrdinal,
            int terminalOrdinal, int jumpOrdinal, int ownerLocal, int armorSlotIndex,
            int trueSuccessor, int falseSuccessor, EquipmentOwnerAccessor equipmentOwnerAccessor,
            int accessorOrdinal, String instanceType, boolean itemIdentity, int getItemOrdinal,
            Set<Integer> derivedLocals) {
        /**
         * Holds an immutable copy, so later changes to the caller's set do not affect the
         * predicate.
         */
        private GuardPredicate {
            derivedLocals = Set.copyOf(derivedLocals);
        }
    }

    private static GuardPredicate instanceOfPredicate(MethodNode method,
            List<AbstractInsnNode> real, Map<LabelNode, Integer> targets, int readOrdinal) {
        ReadSource source = equipmentReadSource(real, readOrdinal);
        GuardReadProducer producer = guardReadProducer(method, real, readOrdinal);
        ItemInstanceAtom instance = itemInstanceAtom(real, readOrdinal);
        if (source != ReadSource.ENTITY_SLOT || producer == null || instance == null) {
            return null;
        }
        // The instanceof pattern must end in a jump, and its stashed locals must not reuse the
        // owner's local. Otherwise the store would overwrite the owner before the guard reads it.
        if (instance.jumpOrdinal() < 0 || instance.derivedLocals().contains(producer.ownerLocal())) {
            return null;
        }
        if (!(real.get(instance.jumpOrdinal()) instanceof JumpInsnNode jump)
                || (jump.getOpcode() != Opcodes.IFEQ && jump.getOpcode() != Opcodes.IFNE)) {
            return null;
        }
        Integer jumpTarget = targets.get(jump.label);
        if (jumpTarget == null) {
            return null;
        }
        int fallthrough = instance.jumpOrdinal() + 1;
        // INSTANCEOF pushes 1 on a match. IFNE therefore jumps on a match and IFEQ jumps on a
        // miss, and the other arm falls through to jumpOrdinal + 1.
        int trueSuccessor = jump.getOpcode() == Opcodes.IFNE ? jumpTarget : fallthrough;
        int falseSuccessor = jump.getOpcode() == Opcodes.IFEQ ? jumpTarget : fallthrough;
        return new GuardPredicate(source, producer.startOrdinal(), readOrdinal,
                instance.terminalOrdinal(), instance.jumpOrdinal(), producer.ownerLocal(),
                armorSlotIndex(producer.slotKey()), trueSuccessor, falseSuccessor,
                producer.equipmentOwnerAccessor(), producer.accessorOrdinal(), instance.instanceType(),
                false, instance.getItemOrdinal(), instance.derivedLocals());
    }

    /**
     * Tries the patterns in a fixed order: instanceof on getItem, then item identity on an armor
     * slot, then a direct ItemStack query followed immediately by IFEQ/IFNE. Only HEAD, CHEST,
     * LEGS and FEET slot keys qualify for the last two.
     */
    private static GuardPredicate guardPredicate(MethodNode method, List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int readOrdinal) {
        GuardPredicate instance = instanceOfPredicate(method, real, targets, readOrdinal);
        if (instance != null) {
            return instance;
        }
        ReadSource source = equipmentReadSource(real, readOrdinal);
        if (source != ReadSource.ENTITY_SLOT) {
            return null;
        }
        GuardReadProducer identityProducer = guardReadProducer(method, real, readOrdinal);
        ItemIdentityAtom identity = itemIdentityAtom(real, targets, readOrdinal);
        if (identityProducer != null && identity != null
                && identityProducer.slotKey().matches("HEAD|CHEST|LEGS|FEET")) {
            return new GuardPredicate(source, identityProducer.startOrdinal(), readOrdinal,
                    identity.jumpOrdinal(), identity.jumpOrdinal(), identityProducer.ownerLocal(),
                    armorSlotIndex(identityProducer.slotKey()), identity.trueSuccessor(),
                    identity.falseSuccessor(), identityProducer.equipmentOwnerAccessor(),
                    identityProducer.accessorOrdinal(), null, true, identity.getItemOrdinal(), Set.of());
        }
        GuardReadProducer producer = guardReadProducer(method, real, readOrdinal);
        Any direct = directPredicatePlan(method, real, readOrdinal, source);
        if (producer == null || direct == null || direct.predicateOrdinal() + 1 >= real.size()
                || !(real.get(direct.predicateOrdinal() + 1) instanceof JumpInsnNode jump)
                || (jump.getOpcode() != Opcodes.IFEQ && jump.getOpcode() != Opcodes.IFNE)
                || !producer.slotKey().matches("HEAD|CHEST|LEGS|FEET")) {
            return null;
        }
        Integer target = targets.get(jump.label);
        if (target == null) {
            return null;
        }
        // The jump sits at predicateOrdinal + 1, so the fall-through arm starts one further on.
        // For example, a predicate at 20 has its jump at 21 and falls through to 22.
        int fallthrough = direct.predicateOrdinal() + 2;
        int trueSuccessor = jump.getOpcode() == Opcodes.IFNE ? target : fallthrough;
        int falseSuccessor = jump.getOpcode() == Opcodes.IFEQ ? target : fallthrough;
        // Emptiness queries are true when nothing is equipped, so the arms are swapped.
        if (direct.runtimeMethod().equals("isSlotEmpty")
                || direct.runtimeMethod().equals("isInventoryArmorSlotEmpty")) {
            int temporary = trueSuccessor;
            trueSuccessor = falseSuccessor;
            falseSuccessor = temporary;
        }
        return new GuardPredicate(source, producer.startOrdinal(), readOrdinal,
                direct.predicateOrdinal(), direct.predicateOrdinal() + 1, producer.ownerLocal(),
                armorSlotIndex(producer.slotKey()), trueSuccessor, falseSuccessor,
                producer.equipmentOwnerAccessor(), producer.accessorOrdinal(), null, false, -1, Set.of());
    }

    /**
     * Decides whether the guard region from regionStart to merge can be treated as
     * side-effect-free conditions followed by an action starting at actionStart.
     */
    private static boolean safeGuardRegion(ClassNode owner, MethodNode method,
            List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
            List<GuardPredicate> predicates, Set<Integer> internalLocals, int regionStart,
            int actionStart, int merge) {
        // Only regionStart itself may be a jump target from outside. Any other entry between it
        // and merge would bypass the guard.
        if (hasExternalEntry(method, targets, regionStart + 1, merge - 1)) {
            return false;
        }
        Set<Integer> readCalls = new HashSet<>();
        Set<Integer> getItemCalls = new HashSet<>();
        Set<Integer> predicateCalls = new HashSet<>();
        Set<Integer> equipmentOwnerAccessorCalls = new HashSet<>();
        for (GuardPredicate predicate : predicates) {
            readCalls.add(predicate.readOrdinal());
            if (predicate.getItemOrdinal() >= 0) {
                getItemCalls.add(predicate.getItemOrdinal());
            }
            if (predicate.accessorOrdinal() >= 0) {
                equipmentOwnerAccessorCalls.add(predicate.accessorOrdinal());
            }
            if (predicate.instanceType() == null && !predicate.itemIdentity()) {
                predicateCalls.add(predicate.terminalOrdinal());
            }
        }
        for (int index = regionStart; index < merge; index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            // Switches, subroutines, throws, returns and monitor operations anywhere in the region
            // make it unsafe to analyze.
            if (instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode
                    || opcode == Opcodes.JSR || opcode == Opcodes.RET || opcode == Opcodes.ATHROW
                    || opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN
                    || opcode == Opcodes.MONITORENTER || opcode == Opcodes.MONITOREXIT) {
                return false;
            }
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                // Every jump in the region must go strictly forward and land between regionStart
                // and merge inclusive. This rules out loops (target <= index) and exits that would
                // skip the merge point.
                if (target == null || target < regionStart || target > merge || target <= index) {
                    return false;
                }
            }
            // The condition part, before actionStart, may not store to fields or arrays, allocate,
            // or run invokedynamic.
            if (index < actionStart) {
                if (opcode == Opcodes.PUTSTATIC || opcode == Opcodes.PUTFIELD
                        || opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE
                        || opcode == Opcodes.NEW || instruction instanceof InvokeDynamicInsnNode) {
                    return false;
                }
                // Before the action starts, a call is allowed only if it is one of the predicates'
                // own read, getItem, predicate or accessor calls, or a holder accessor accepted by
                // isProvenReadOnlyGuardAccessor.
                if (instruction instanceof MethodInsnNode && !readCalls.contains(index)
                        && !getItemCalls.contains(index) && !predicateCalls.contains(index)
                        && !equipmentOwnerAccessorCalls.contains(index)
                        && (!(instruction instanceof MethodInsnNode accessor)
                        || !isProvenReadOnlyGuardAccessor(accessor))) {
                    return false;
                }
            }
        }
        if (!safeGuardInternalLocals(real, targets, predicates, internalLocals, regionStart, merge)) {
            return false;
        }
        return !hasUnsafeGuardLocalWrites(owner, method, real, targets, regionStart, actionStart, merge);
    }

    private static boolean safeGuardInternalLocals(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, List<GuardPredicate> predicates,
            Set<Integer> internalLocals, int regionStart, int merge) {
        Set<Integer> claimed = new HashSet<>();
        for (GuardPredicate predicate : predicates) {
            for (int local : predicate.derivedLocals()) {
                if (!claimed.add(local) || local == predicate.ownerLocal()) {
                    return false;
                }
            }
        }
        // The derived locals claimed by the predicates must match internalLocals exactly. Each may
        // be claimed by only one predicate and may never be that predicate's owner local.
        if (!claimed.equals(internalLocals)) {
            return false;
        }
        for (int local : internalLocals) {
            int stores = 0;
            for (int index = regionStart; index < merge; index++) {
                AbstractInsnNode instruction = real.get(index);
                if (instruction instanceof VarInsnNode variable && variable.var == local
                        && isLocalStore(variable.getOpcode())) {
                    // Each internal local must be written exactly once in the region, by ASTORE
                    // only. It must also be dead after merge, so no later code can see the value
                    // the guard stored.
                    if (variable.getOpcode() != Opcodes.ASTORE || ++stores > 1) {
                        return false;
                    }
                } else if (instruction instanceof IincInsnNode increment && increment.var == local) {
                    return false;
                }
            }
            if (stores != 1 || localReadBeforeOverwrite(real, targets, merge, real.size(), local)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only no-argument calls that return an object, made on Holder value() or on
     * DeferredHolder/DeferredItem get()/value(). Matching is on the exact owner named in the
     * instruction.
     */
    private static boolean isProvenReadOnlyGuardAccessor(MethodInsnNode call) {
        if (Type.getArgumentTypes(call.desc).length != 0
                || Type.getReturnType(call.desc).getSort() != Type.OBJECT) {
            return false;
        }
        if ((call.owner.equals("net/minecraft/core/Holder")
                || call.owner.equals("net/minecraft/core/Holder$Reference")
                || call.owner.equals("net/minecraft/core/Holder$Direct"))
                && call.name.equals("value")) {
            return true;
        }
        return (call.owner.equals("net/neoforged/neoforge/registries/DeferredHolder")
                || call.owner.equals("net/neoforged/neoforge/registries/DeferredItem"))
                && (call.name.equals("get") || call.name.equals("value"));
    }

    private static boolean hasUnsafeGuardLocalWrites(ClassNode owner, MethodNode method,
            List<AbstractInsnNode> real, Map<LabelNode, Integer> targets, int regionStart,
            int actionStart, int merge) {
        Set<Integer> written = new HashSet<>();
        for (int index = actionStart; index < merge; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof VarInsnNode variable && isLocalStore(variable.getOpcode())) {
                written.add(variable.var);
            } else if (instruction instanceof IincInsnNode increment) {
                written.add(increment.var);
            }
        }
        for (int local : written) {
            // A local written in the action is unsafe if the action reads its old value before
            // overwriting it, or if code after merge reads whatever the action left in it.
            if (localReadBeforeOverwrite(real, targets, actionStart, merge, local)
                    || localReadBeforeOverwrite(real, targets, merge, real.size(), local)) {
                return true;
            }
        }
        return false;
    }

    // Walks the control flow from start and reports whether the local is read before it is stored again.
    private static boolean localReadBeforeOverwrite(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int start, int endExclusive, int local) {
        // Returns false for an empty window. Paths that leave [start, endExclusive) are dropped,
        // not treated as reads.
        if (start >= endExclusive || start >= real.size()) {
            return false;
        }
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        Set<Integer> visited = new HashSet<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            int ordinal = pending.removeFirst();
            // The visited set makes each ordinal be examined once, so loops terminate.
            if (ordinal < 0 || ordinal >= endExclusive || ordinal >= real.size() || !visited.add(ordinal)) {
                continue;
            }
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof VarInsnNode variable && variable.var == local) {
                if (isLocalLoad(variable.getOpcode())) {
                    return true;
                }
                if (isLocalStore(variable.getOpcode())) {
                    // A store to the local ends this path, because later reads would see the new
                    // value.
                    continue;
                }
            }
            // IINC reads the old value, so it counts as a read.
            if (instruction instanceof IincInsnNode increment && increment.var == local) {
                return true;
            }
            int opcode = instruction.getOpcode();
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW) {
                continue;
            }
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                if (target != null) {
                    pending.add(target);
                }
                // A conditional jump can also fall through; GOTO cannot.
                if (opcode != Opcodes.GOTO) {
                    pending.add(ordinal + 1);
                }
            } else if (instruction instanceof TableSwitchInsnNode table) {
                enqueueTargets(pending, targets, table.dflt, table.labels);
            } else if (instruction instanceof LookupSwitchInsnNode lookup) {
                enqueueTargets(pending, targets, lookup.dflt, lookup.labels);
            } else {
                pending.add(ordinal + 1);
            }
        }
        return false;
    }

    private static IndependentAnySet analyzeIndependentAnySet(MethodNode method,
            List<AbstractInsnNode> real) {
        // Methods with exception handlers are never analyzed. localReadBeforeOverwrite follows
        // only jump and switch edges.
        if (!method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        List<AnyPredicate> predicates = new ArrayList<>();
        AnyPredicate singleIdentityFallback = null;
        int equipmentReads = 0;
        for (int read = 0; read < real.size(); read++) {
            ReadSource source = equipmentReadSource(real, read);
            if (source == null) {
                continue;
            }
            equipmentReads++;
            if (source == ReadSource.INVENTORY_GET_ITEM) {
                continue;
            }
            Integer ownerLocal = directReadOwnerLocal(real, read, source);
            if (ownerLocal == null) {
                continue;
            }
            Any direct = source == ReadSource.INVENTORY_GET_ITEM
                    ? null : directPredicatePlan(method, real, read, source);
            if (direct != null) {
                int jump = direct.predicateOrdinal() + 1;
                // The jump is assumed to sit right after the predicate call. If its arm is not
                // independent, no predicate is added, and the count check below rejects the
                // method.
                if (independentForwardArm(real, targets, jump, ownerLocal, Set.of())) {
                    predicates.add(new AnyPredicate(source,
                            AnyPredicateKind.ITEM_STACK_QUERY, read, direct.predicateOrdinal(), -1,
                            direct.runtimeMethod(), direct.runtimeDescriptor(), null));
                }
                continue;
            }
            ItemInstanceAtom instance = itemInstanceAtom(real, read);
            // An instanceof read qualifies when nothing jumps into it, when its stored Item local
            // is dead afterwards, and when either its jump arm is independent or the boolean is
            // returned at once by IRETURN.
            if (instance != null
                    && !hasExternalEntry(method, targets, read + 1, instance.terminalOrdinal())
                    && (instance.itemLocal() < 0
                    || !localReadBeforeOverwrite(real, targets, instance.terminalOrdinal() + 1,
                            real.size(), instance.itemLocal()))
                    && (instance.jumpOrdinal() >= 0
                    && independentForwardArm(real, targets, instance.jumpOrdinal(), ownerLocal,
                            instance.derivedLocals())
                    || instance.jumpOrdinal() < 0
                    && instance.terminalOrdinal() + 1 < real.size()
                    && real.get(instance.terminalOrdinal() + 1).getOpcode() == Opcodes.IRETURN)) {
                // The runtime descriptor takes the owner, then a slot index for inventory sources
                // or an EquipmentSlot otherwise, then the ItemStack, and returns a boolean.
                String prefix = source.isInventory()
                        ? "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;"
                        : "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;"
                        + "Lnet/minecraft/world/item/ItemStack;";
                predicates.add(new AnyPredicate(source,
                        AnyPredicateKind.ITEM_INSTANCE_OF, read, instance.terminalOrdinal(),
                        instance.getItemOrdinal(),
                        source == ReadSource.INVENTORY_GET_ITEM
                                ? "anyAbsoluteInventoryItemInstanceOf"
                                : source.isInventory() ? "anyInventoryItemInstanceOf"
                                : "anyItemInstanceOf",
                        prefix + "Ljava/lang/Class;)Z", instance.instanceType()));
                continue;
            }
            ItemIdentityAtom identity = itemIdentityAtom(real, targets, read);
            if (identity == null || source == ReadSource.INVENTORY_GET_ITEM) {
                continue;
            }
            String prefix = source.isInventory()
                    ? "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;"
                    : "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;"
                    + "Lnet/minecraft/world/item/ItemStack;";
            AnyPredicate identityPredicate = new AnyPredicate(source,
                    AnyPredicateKind.ITEM_IDENTITY, read, identity.jumpOrdinal(),
                    identity.getItemOrdinal(),
                    source.isInventory() ? "anyInventoryItemIdentity" : "anyItemIdentity",
                    prefix + "Ljava/lang/Object;)Z", null);
            if (independentForwardArm(real, targets, identity.jumpOrdinal(), ownerLocal, Set.of())) {
                predicates.add(identityPredicate);
            } else {
                singleIdentityFallback = identityPredicate;
            }
        }
        // An identity check whose arm is not independent is accepted only when it is the method's
        // sole equipment read and nothing else matched. With two or more reads, a dependent
        // identity arm leaves the counts unequal and the method is rejected.
        if (equipmentReads == 1 && predicates.isEmpty() && singleIdentityFallback != null) {
            predicates.add(singleIdentityFallback);
        }
        // Every equipment read must become exactly one predicate, otherwise the method is
        // rejected. Reads from INVENTORY_GET_ITEM and reads with no owner local still increment
        // equipmentReads but never add a predicate, so any such read makes this return null.
        if (predicates.isEmpty() || predicates.size() != equipmentReads) {
            return null;
        }
        return new IndependentAnySet(method.name, method.desc, fingerprint(method), predicates);
    }

    /**
     * Matches read, optional ASTORE s / ALOAD s, ItemStack.getItem(), optional ASTORE i / ALOAD i,
     * INSTANCEOF, optional jump. For a read at 10 with ASTORE 5 at 11, ALOAD 5 at 12, getItem at
     * 13, INSTANCEOF at 14 and IFEQ at 15, the result has getItemOrdinal 13, terminalOrdinal 14,
     * jumpOrdinal 15, derivedLocals {5} and itemLocal -1.
     */
    private static ItemInstanceAtom itemInstanceAtom(List<AbstractInsnNode> real,
            int readOrdinal) {
        int cursor = readOrdinal + 1;
        Set<Integer> derivedLocals = new HashSet<>();
        if (cursor >= real.size()) {
            return null;
        }
        if (real.get(cursor) instanceof VarInsnNode stackStore
                && stackStore.getOpcode() == Opcodes.ASTORE) {
            if (cursor + 1 >= real.size() || !(real.get(cursor + 1) instanceof VarInsnNode stackLoad)
                    || stackLoad.getOpcode() != Opcodes.ALOAD || stackLoad.var != stackStore.var) {
                return null;
            }
            derivedLocals.add(stackStore.var);
            cursor += 2;
        }
        if (cursor >= real.size() || !isItemGetter(real.get(cursor))) {
            return null;
        }
        int getItemOrdinal = cursor++;
        int itemLocal = -1;
        if (cursor < real.size() && real.get(cursor) instanceof VarInsnNode itemStore
                && itemStore.getOpcode() == Opcodes.ASTORE) {
            // The Item may not be stashed in the same local as the stack. If it is, add fails and
            // the pattern is rejected.
            if (cursor + 1 >= real.size() || !(real.get(cursor + 1) instanceof VarInsnNode itemLoad)
                    || itemLoad.getOpcode() != Opcodes.ALOAD || itemLoad.var != itemStore.var
                    || !derivedLocals.add(itemStore.var)) {
                return null;
            }
            itemLocal = itemStore.var;
            cursor += 2;
        }
        int terminalOrdinal = cursor;
        if (terminalOrdinal >= real.size()) {
            return null;
        }
        if (real.get(terminalOrdinal) instanceof TypeInsnNode instanceOf
                && instanceOf.getOpcode() == Opcodes.INSTANCEOF) {
            // A jump of -1 means the instanceof result is used without branching, for example
            // returned directly.
            int jumpOrdinal = -1;
            if (terminalOrdinal + 1 < real.size()
                    && real.get(terminalOrdinal + 1) instanceof JumpInsnNode) {
                jumpOrdinal = terminalOrdinal + 1;
            }
            return new ItemInstanceAtom(getItemOrdinal, terminalOrdinal, jumpOrdinal, instanceOf.desc,
                    Set.copyOf(derivedLocals), itemLocal);
        }
        return null;
    }

    /**
     * Matches only an exact ItemStack.getItem() call with owner, name and descriptor as given
     * here.
     */
    private static boolean isItemGetter(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode getItem
                && getItem.owner.equals("net/minecraft/world/item/ItemStack")
                && getItem.name.equals("getItem")
                && getItem.desc.equals("()Lnet/minecraft/world/item/Item;");
    }
}
