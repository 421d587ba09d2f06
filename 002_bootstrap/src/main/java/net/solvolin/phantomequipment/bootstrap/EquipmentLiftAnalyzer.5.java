package net.solvolin.phantomequipment.bootstrap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

final class EquipmentLiftAnalyzer {

    private record FreshSetConstruction(int newOrdinal, int constructorOrdinal, int storeOrdinal) {}

    private record SetPlumbing(Set<Integer> callOrdinals) {}

    // Matches static methods that fill a fresh set from the equipment of one owner and return it.
    private static EquipmentLiftPlan.SetFold analyzeSetFold(MethodNode method, List<AbstractInsnNode> real) {
        if ((method.access & Opcodes.ACC_STATIC) == 0
                || !Type.getReturnType(method.desc).equals(Type.getObjectType("java/util/Set"))
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        int returnLocal = -1;
        int returnLoadOrdinal = -1;
        int returns = 0;
        for (int index = 0; index < real.size(); index++) {
            if (real.get(index).getOpcode() != Opcodes.ARETURN) {
                continue;
            }
            returns++;
            // The single ARETURN must return a local loaded just before it. The loop keeps the
            // last such local, and the count check below rejects methods with more than one
            // return.
            if (index == 0 || !(real.get(index - 1) instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD) {
                return null;
            }
            returnLocal = load.var;
            returnLoadOrdinal = index - 1;
        }
        // With no ARETURN, returnLocal stays -1, and no ASTORE can match it, so construction is
        // null.
        FreshSetConstruction construction = freshSetConstruction(real, returnLocal);
        if (returns != 1 || returnLocal < 0 || construction == null) {
            return null;
        }
        SetPlumbing plumbing = setPlumbing(method, real, returnLocal);
        if (plumbing == null) {
            return null;
        }
        Set<Integer> allowedCalls = new HashSet<>(plumbing.callOrdinals());
        allowedCalls.add(construction.constructorOrdinal());
        Set<Integer> allowedAccumulatorLoads = new HashSet<>();
        allowedAccumulatorLoads.add(returnLoadOrdinal);
        int ownerLocal = -1;
        int reads = 0;
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            if (!isEquipmentRead(instruction)) {
                continue;
            }
            // Every equipment read has to sit inside the exact chain "set, owner, slot, read,
            // mapper, addAll, pop". A read used any other way rejects the whole method.
            if (!isSetAggregationChain(real, index, returnLocal)
                    || !(real.get(index - 2) instanceof VarInsnNode ownerLoad)
                    || ownerLoad.getOpcode() != Opcodes.ALOAD) {
                return null;
            }
            if (ownerLocal < 0) {
                ownerLocal = ownerLoad.var;
            } else if (ownerLocal != ownerLoad.var) {
                return null;
            }
            // Besides the final return load, the accumulator load three slots before each read is
            // the only ALOAD of the result local that is allowed. A read at 10 whitelists the load
            // at 7 and the calls at 10, 11 and 12.
            allowedAccumulatorLoads.add(index - 3);
            allowedCalls.add(index);
            allowedCalls.add(index + 1);
            allowedCalls.add(index + 2);
            reads++;
        }
        // Second pass: everything not whitelisted above is rejected. Stores and allocations that
        // could publish state, and any throw or lock, are excluded outright.
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            if (instruction instanceof InvokeDynamicInsnNode
                    || opcode == Opcodes.PUTSTATIC
                    || opcode == Opcodes.PUTFIELD
                    || opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT
                    || opcode == Opcodes.MULTIANEWARRAY
                    || opcode == Opcodes.NEWARRAY
                    || opcode == Opcodes.ANEWARRAY
                    || opcode == Opcodes.ATHROW
                    || opcode == Opcodes.JSR
                    || opcode == Opcodes.RET
                    || opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE) {
                return null;
            }
            // Only the NEW that created the returned set may allocate. A second set or helper
            // object fails here.
            if (opcode == Opcodes.NEW && index != construction.newOrdinal()) {
                return null;
            }
            // Any call not claimed by the construction, the iterator plumbing or a read chain
            // fails the match.
            if (instruction instanceof MethodInsnNode call && !allowedCalls.contains(index)) {
                return null;
            }
            if (instruction instanceof VarInsnNode variable
                    && variable.var == returnLocal
                    && variable.getOpcode() == Opcodes.ALOAD
                    && !allowedAccumulatorLoads.contains(index)) {
                return null;
            }
            // The result local may be written only once, by the construction store. Reassigning it
            // would let the returned set differ from the one being filled.
            if (instruction instanceof VarInsnNode variable
                    && variable.var == returnLocal
                    && variable.getOpcode() == Opcodes.ASTORE
                    && index != construction.storeOrdinal()) {
                return null;
            }
        }
        // The owner must be a different local from the accumulator.
        if (reads == 0 || ownerLocal < 0 || ownerLocal == returnLocal) {
            return null;
        }
        // The owner slot is resolved against the method's argument types and must be a reference
        // owner type.
        Type ownerType = argumentTypeAtLocal(Type.getArgumentTypes(method.desc), ownerLocal, true);
        if (!isReferenceOwnerType(ownerType)) {
            return null;
        }
        return new EquipmentLiftPlan.SetFold(method.name, method.desc, fingerprint(method), ownerLocal);
    }

    private static FreshSetConstruction freshSetConstruction(List<AbstractInsnNode> real, int returnLocal) {
        // Bounds keep all four positions (NEW, DUP, constructor, store) inside the list. Only a
        // no-arg HashSet or LinkedHashSet counts.
        for (int index = 0; index + 3 < real.size(); index++) {
            if (!(real.get(index) instanceof TypeInsnNode type)
                    || type.getOpcode() != Opcodes.NEW
                    || !type.desc.equals("java/util/HashSet") && !type.desc.equals("java/util/LinkedHashSet")
                    || real.get(index + 1).getOpcode() != Opcodes.DUP
                    || !(real.get(index + 2) instanceof MethodInsnNode constructor)
                    || constructor.getOpcode() != Opcodes.INVOKESPECIAL
                    || !constructor.owner.equals(type.desc)
                    || !constructor.name.equals("<init>")
                    || !constructor.desc.equals("()V")
                    || !(real.get(index + 3) instanceof VarInsnNode store)
                    || store.getOpcode() != Opcodes.ASTORE
                    || store.var != returnLocal) {
                continue;
            }
            return new FreshSetConstruction(index, index + 2, index + 3);
        }
        return null;
    }

    private static boolean isSetAggregationChain(List<AbstractInsnNode> real, int readOrdinal, int returnLocal) {
        // These bounds guarantee positions read-3 through read+3 exist before they are inspected.
        if (readOrdinal < 3 || readOrdinal + 3 >= real.size()
                || !(real.get(readOrdinal - 3) instanceof VarInsnNode accumulator)
                || accumulator.getOpcode() != Opcodes.ALOAD
                || accumulator.var != returnLocal
                || !(real.get(readOrdinal - 2) instanceof VarInsnNode owner)
                || owner.getOpcode() != Opcodes.ALOAD
                || !isSlotProducer(real.get(readOrdinal - 1))
                || !(real.get(readOrdinal + 1) instanceof MethodInsnNode mapper)
                || !isStackToSetMapper(mapper)
                || !(real.get(readOrdinal + 2) instanceof MethodInsnNode addAll)
                || !isSetAddAll(addAll)) {
            return false;
        }
        // addAll's boolean result must be discarded. Keeping it would mean the method uses it for
        // something else.
        return real.get(readOrdinal + 3).getOpcode() == Opcodes.POP;
    }

    private static boolean isSlotProducer(AbstractInsnNode instruction) {
        return instruction instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ALOAD
                || instruction instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETSTATIC
                && field.desc.equals("Lnet/minecraft/world/entity/EquipmentSlot;");
    }

    private static boolean isStackToSetMapper(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKESTATIC
                && call.desc.equals("(Lnet/minecraft/world/item/ItemStack;)Ljava/util/Set;");
    }

    private static boolean isSetAddAll(MethodInsnNode call) {
        if (!isInstanceCall(call) || !call.name.equals("addAll") || !call.desc.equals("(Ljava/util/Collection;)Z")) {
            return false;
        }
        return call.owner.equals("java/util/Collection")
                || call.owner.equals("java/util/Set")
                || call.owner.equals("java/util/AbstractCollection")
                || call.owner.equals("java/util/AbstractSet")
                || call.owner.equals("java/util/HashSet")
                || call.owner.equals("java/util/LinkedHashSet");
    }

    // Allows at most one iterator loop over equipment slots as the method's control flow.
    private static SetPlumbing setPlumbing(
            MethodNode method,
            List<AbstractInsnNode> real,
            int returnLocal
    ) {
        int iteratorLocal = -1;
        int iteratorCall = -1;
        Set<Integer> calls = new HashSet<>();
        int hasNextCalls = 0;
        int nextCalls = 0;
        for (int index = 0; index < real.size(); index++) {
            if (!(real.get(index) instanceof MethodInsnNode call) || !isIteratorFactory(call)) {
                continue;
            }
            // At most one iterator may be created. Its source cannot be the result set, which
            // would mean iterating the set being filled.
            if (iteratorCall >= 0
                    || index == 0
                    || index + 1 >= real.size()
                    || !(real.get(index - 1) instanceof VarInsnNode source)
                    || source.getOpcode() != Opcodes.ALOAD
                    || source.var == returnLocal
                    || !(real.get(index + 1) instanceof VarInsnNode store)
                    || store.getOpcode() != Opcodes.ASTORE) {
                return null;
            }
            iteratorCall = index;
            iteratorLocal = store.var;
            calls.add(index);
        }
        for (int index = 0; index < real.size(); index++) {
            if (!(real.get(index) instanceof MethodInsnNode call)) {
                continue;
            }
            if (isIteratorHasNext(call)) {
                if (iteratorLocal < 0
                        || index == 0
                        || index + 1 >= real.size()
                        || !(real.get(index - 1) instanceof VarInsnNode load)
                        || load.getOpcode() != Opcodes.ALOAD
                        || load.var != iteratorLocal
                        || !(real.get(index + 1) instanceof JumpInsnNode exit)
                        || exit.getOpcode() != Opcodes.IFEQ) {
                    return null;
                }
                calls.add(index);
                hasNextCalls++;
            } else if (isIteratorNext(call)) {
                if (iteratorLocal < 0
                        || index == 0
                        || index + 2 >= real.size()
                        || !(real.get(index - 1) instanceof VarInsnNode load)
                        || load.getOpcode() != Opcodes.ALOAD
                        || load.var != iteratorLocal
                        || !(real.get(index + 1) instanceof TypeInsnNode cast)
                        || cast.getOpcode() != Opcodes.CHECKCAST
                        || !cast.desc.equals("net/minecraft/world/entity/EquipmentSlot")
                        || !(real.get(index + 2) instanceof VarInsnNode store)
                        || store.getOpcode() != Opcodes.ASTORE) {
                    return null;
                }
                calls.add(index);
                nextCalls++;
            }
        }
        // The iterator plumbing is all or nothing. An iterator needs both hasNext and next, and
        // without one neither may appear.
        if (iteratorCall < 0) {
            if (hasNextCalls != 0 || nextCalls != 0) {
                return null;
            }
        } else if (hasNextCalls == 0 || nextCalls == 0) {
            return null;
        }
        // Jump targets are compared with positions in real, so the label map must use that same
        // numbering.
        Map<LabelNode, Integer> targets = instructionIndices(method);
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode) {
                return null;
            }
            if (!(instruction instanceof JumpInsnNode jump)) {
                continue;
            }
            Integer target = targets.get(jump.label);
            if (target == null) {
                return null;
            }
            // The only conditional branch allowed is the loop exit right after hasNext. It must
            // jump forward.
            if (jump.getOpcode() == Opcodes.IFEQ) {
                if (index == 0
                        || !(real.get(index - 1) instanceof MethodInsnNode previous)
                        || !isIteratorHasNext(previous)
                        || target <= index) {
                    return null;
                }
            } else if (jump.getOpcode() == Opcodes.GOTO) {
                // The only GOTO allowed is the loop back-edge. It must jump backward onto "load
                // iterator, hasNext". Without an iterator, no GOTO passes, so the method must be
                // straight-line.
                if (iteratorLocal < 0
                        || target >= index
                        || target + 1 >= real.size()
                        || !(real.get(target) instanceof VarInsnNode load)
                        || load.getOpcode() != Opcodes.ALOAD
                        || load.var != iteratorLocal
                        || !(real.get(target + 1) instanceof MethodInsnNode hasNext)
                        || !isIteratorHasNext(hasNext)) {
                    return null;
                }
            } else {
                // Any other jump opcode, such as IFNULL or IF_ICMP, rejects the method.
                return null;
            }
        }
        return new SetPlumbing(Set.copyOf(calls));
    }

    private static boolean isIteratorFactory(MethodInsnNode call) {
        if (!isInstanceCall(call) || !call.name.equals("iterator") || !call.desc.equals("()Ljava/util/Iterator;")) {
            return false;
        }
        return call.owner.equals("java/lang/Iterable")
                || call.owner.equals("java/util/Collection")
                || call.owner.equals("java/util/Set")
                || call.owner.equals("java/util/List");
    }

    private static boolean isIteratorHasNext(MethodInsnNode call) {
        return isInstanceCall(call)
                && call.owner.equals("java/util/Iterator")
                && call.name.equals("hasNext")
                && call.desc.equals("()Z");
    }

    private static boolean isIteratorNext(MethodInsnNode call) {
        return isInstanceCall(call)
                && call.owner.equals("java/util/Iterator")
                && call.name.equals("next")
                && call.desc.equals("()Ljava/lang/Object;");
    }

    // Matches void methods that read one equipment stack into a local and then act on it.
    private static EquipmentLiftPlan.StackOperation analyzeStackOperation(
            ClassNode owner,
            MethodNode method,
            List<AbstractInsnNode> real
    ) {
        if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)
                || !method.tryCatchBlocks.isEmpty()
                || real.size() < 4) {
            return null;
        }
        int readOrdinal = -1;
        EquipmentLiftPlan.ReadSource source = null;
        int readCount = 0;
        for (int index = 0; index < real.size(); index++) {
            EquipmentLiftPlan.ReadSource candidate = equipmentReadSource(real, index);
            if (candidate == null) {
                continue;
            }
            readCount++;
            readOrdinal = index;
            source = candidate;
        }
        // Exactly one equipment read may appear anywhere in the method. Its result must go
        // straight into a local, which becomes the selected stack.
        if (readCount != 1
                || source == null
                || !isStackOperationReadProducer(real, readOrdinal, source)
                || readOrdinal + 2 >= real.size()
                || !(real.get(readOrdinal + 1) instanceof VarInsnNode stackStore)
                || stackStore.getOpcode() != Opcodes.ASTORE) {
            return null;
        }
        // The body starts right after that store and runs up to the method's single RETURN.
        int bodyStart = readOrdinal + 2;
        int returnOrdinal = -1;
        int returns = 0;
        // Only returns at or after bodyStart are counted.
        for (int index = bodyStart; index < real.size(); index++) {
            int opcode = real.get(index).getOpcode();
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                returns++;
                returnOrdinal = index;
            }
        }
        // The one return must be a plain RETURN in the last position, with at least one body
        // instruction before it.
        if (returns != 1
                || returnOrdinal != real.size() - 1
                || real.get(returnOrdinal).getOpcode() != Opcodes.RETURN
                || bodyStart >= returnOrdinal) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        if (hasUnsafeStackTailControlFlow(real, targets, bodyStart, returnOrdinal)
                || hasExternalEntry(method, targets, readOrdinal + 1, returnOrdinal - 1)) {
            return null;
        }
        Frame<BasicValue>[] frames;
        try {
            // The interpreter is seeded with the read instruction. Any analysis failure, checked
            // or runtime, means "no match" rather than an error.
            frames = new Analyzer<>(new EquipmentTaintInterpreter(real.get(readOrdinal)))
                    .analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException exception) {
            return null;
        }
        if (!hasOnlyStackDerivedPublishedEffects(
                method, real, frames, bodyStart, returnOrdinal, stackStore.var)) {
            return null;
        }
        List<EquipmentLiftPlan.Capture> captures = stackOperationCaptures(
                method, real, frames, bodyStart, returnOrdinal, stackStore.var);
        if (captures == null) {
            return null;
        }
        return new EquipmentLiftPlan.StackOperation(
                method.name,
                method.desc,
                fingerprint(method),
                source,
                readOrdinal,
                stackStore.var,
                bodyStart,
                returnOrdinal,
                captures);
    }

    private static boolean isStackOperationReadProducer(
            List<AbstractInsnNode> real,
            int producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        // Entity-slot reads use the direct-producer check. Inventory reads must be instance calls
        // taking an int index.
        if (source == EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            return isDirectReadProducer(real, producer, source);
        }
        if (source != EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM
                && source != EquipmentLiftPlan.ReadSource.INVENTORY_GET_ARMOR) {
            return false;
        }
        if (producer < 0 || producer >= real.size()
                || !(real.get(producer) instanceof MethodInsnNode read)
                || !isInstanceCall(read)) {
            return false;
        }
        if (source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM) {
            return read.owner.equals("net/minecraft/world/entity/player/Inventory")
                    && read.name.equals("getItem")
                    && read.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;");
        }
        // For getArmor only the name and descriptor are checked, not the owner class.
        return read.name.equals("getArmor") && read.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;");
    }

    private static boolean hasUnsafeStackTailControlFlow(
            List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets,
            int bodyStart,
            int returnOrdinal
    ) {
        // The loop stops before returnOrdinal, so the final RETURN itself is allowed. Any earlier
        // exit or lock inside the body is not.
        for (int index = bodyStart; index < returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            if (opcode == Opcodes.IRETURN
                    || opcode == Opcodes.LRETURN
                    || opcode == Opcodes.FRETURN
                    || opcode == Opcodes.DRETURN
                    || opcode == Opcodes.ARETURN
                    || opcode == Opcodes.RETURN
                    || opcode == Opcodes.ATHROW
                    || opcode == Opcodes.JSR
                    || opcode == Opcodes.RET
                    || opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT) return true;
            if (instruction instanceof JumpInsnNode jump
                    && !isTailTarget(targets.get(jump.label), bodyStart, returnOrdinal)) {
                return true;
            }
            if (instruction instanceof TableSwitchInsnNode table
                    && !allTailTargets(table.dflt, table.labels, targets, bodyStart, returnOrdinal)) {
                return true;
            }
            if (instruction instanceof LookupSwitchInsnNode lookup
                    && !allTailTargets(lookup.dflt, lookup.labels, targets, bodyStart, returnOrdinal)) {
                return true;
            }
        }
        return false;
    }

    private static boolean allTailTargets(
            LabelNode defaultTarget,
            List<LabelNode> caseTargets,
            Map<LabelNode, Integer> targets,
            int bodyStart,
            int returnOrdinal
    ) {
        if (!isTailTarget(targets.get(defaultTarget), bodyStart, returnOrdinal)) {
            return false;
        }
        for (LabelNode target : caseTargets) {
            if (!isTailTarget(targets.get(target), bodyStart, returnOrdinal)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTailTarget(Integer target, int bodyStart, int returnOrdinal) {
        // Bounds are inclusive, so a branch may target the final RETURN.
        return target != null && target >= bodyStart && target <= returnOrdinal;
    }

    // Requires every side effect in the tail to be fed by the selected stack.
    private static boolean hasOnlyStackDerivedPublishedEffects(
            MethodNode method,
            List<AbstractInsnNode> real,
            Frame<BasicValue>[] frames,
            int bodyStart,
            int returnOrdinal,
            int stackLocal
    ) {
        Map<AbstractInsnNode, Integer> rawIndices = rawInstructionIndices(method);
        // Analyzer frames are indexed over the full instruction list, so positions in real are
        // translated through rawIndices.
        Frame<BasicValue> entry = frameAt(frames, rawIndices, real.get(bodyStart));
        if (entry == null || stackLocal < 0 || stackLocal >= entry.getLocals()) {
            return false;
        }
        BasicValue selected = entry.getLocal(stackLocal);
        // At body entry the stack local must still hold the tainted value, typed as ItemStack.
        if (!isTainted(selected)
                || selected.getType() == null
                || !selected.getType().equals(Type.getObjectType("net/minecraft/world/item/ItemStack"))) {
            return false;
        }
        int publishedEffects = 0;
        for (int index = bodyStart; index < returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            Frame<BasicValue> frame = frameAt(frames, rawIndices, instruction);
            // ASM leaves frames null for unreachable instructions. Dead code in the body rejects
            // the method.
            if (frame == null) {
                return false;
            }
            if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                if (!isImmediateProviderScopedLambda(
                        real, frames, rawIndices, index, returnOrdinal, frame, dynamic)) {
                    return false;
                }
                continue;
            }
            if (instruction instanceof MethodInsnNode call) {
                Type[] arguments = Type.getArgumentTypes(call.desc);
                // ASM frames hold one value per argument, long and double included. So the number
                // of stack entries consumed is the argument count plus the receiver for non-static
                // calls.
                int consumed = arguments.length + (call.getOpcode() == Opcodes.INVOKESTATIC ? 0 : 1);
                boolean tainted = consumedStackHasTaint(frame, consumed);
                Type result = Type.getReturnType(call.desc);
                if (result.equals(Type.VOID_TYPE)) {
                    if (!tainted) {
                        // An untainted void call is accepted only as an idempotent mixin callback
                        // sink, and it still counts as an effect.
                        if (isIdempotentMixinCallbackSink(real, index, call)) {
                            publishedEffects++;
                            continue;
                        }
                        return false;
                    }
                    // A tainted void call still fails if it hands the selected stack reference
                    // itself to a static method.
                    if (selectedReferenceEscapesThroughStaticCall(frame, call, arguments)) {
                        return false;
                    }
                    publishedEffects++;
                    continue;
                }
                // Untainted non-void calls are limited to context accessors and primitive boxing.
                if (!tainted && !isContextAccessor(call) && !isPurePrimitiveBoxing(call)) {
                    return false;
                }
                // A non-void call whose result is popped at once acts only for its side effect. It
                // must be tainted and counts as an effect. A discarded accessor or boxing result
                // is rejected.
                if (!result.equals(Type.VOID_TYPE)
                        && index + 1 < returnOrdinal
                        && (real.get(index + 1).getOpcode() == Opcodes.POP
                        || real.get(index + 1).getOpcode() == Opcodes.POP2)) {
                    if (!tainted) {
                        return false;
                    }
                    publishedEffects++;
                }
                continue;
            }
            // Stack values consumed per store: array, index and value for an array store; object
            // and value for PUTFIELD; value for PUTSTATIC.
            int consumed = switch (instruction.getOpcode()) {
                case Opcodes.IASTORE, Opcodes.LASTORE, Opcodes.FASTORE, Opcodes.DASTORE,
                        Opcodes.AASTORE, Opcodes.BASTORE, Opcodes.CASTORE, Opcodes.SASTORE -> 3;
                case Opcodes.PUTFIELD -> 2;
                case Opcodes.PUTSTATIC -> 1;
                default -> 0;
            };
            if (consumed > 0) {
                // Each store must consume tainted data and must not store the selected stack
                // reference itself.
                if (!consumedStackHasTaint(frame, consumed)
                        || selectedReferenceEscapesThroughStore(instruction, frame)) {
                    return false;
                }
                publishedEffects++;
            }
        }
        // A body with no published effect does not match.
        return publishedEffects > 0;
    }

}
