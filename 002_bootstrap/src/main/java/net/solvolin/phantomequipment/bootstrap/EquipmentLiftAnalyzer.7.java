package net.solvolin.phantomequipment.bootstrap;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

// Finds armor-slot iteration loops in a method, checks that the loop can be lifted safely,
// and collects the values the loop reads from outside.
final class EquipmentLiftAnalyzer {

    /**
     * operandOrdinal is where the source expression starts, and resultOrdinal is the instruction
     * that leaves the collection on the stack. They differ only for List.of sources. ownerLocal is
     * -1 when no owner load was matched.
     */
    private record IterationSource(EquipmentLiftPlan.IterationSource source, int operandOrdinal, int resultOrdinal,
                                   int ownerLocal, int packedArmorSlots) {
    }

    /**
     * collectionLocal is -1 when the collection is not kept in a local. headerOrdinal is the
     * iterator load that starts each loop test.
     */
    private record IterationPrefix(int collectionLocal, VarInsnNode iteratorStore, int headerOrdinal) {
    }

    private static boolean hasOnlyReadOnlyArmorAggregateOperations(List<AbstractInsnNode> real, int tailStart,
                                                                   int returnOrdinal) {
        for (int index = tailStart; index <= returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            // Field access is rejected even for reads, as are switches, invokedynamic and
            // multi-dimensional array creation.
            if (instruction instanceof InvokeDynamicInsnNode ||
                instruction instanceof MultiANewArrayInsnNode ||
                instruction instanceof TableSwitchInsnNode ||
                instruction instanceof LookupSwitchInsnNode ||
                instruction instanceof FieldInsnNode) return false;
            if (instruction instanceof MethodInsnNode call && !isReadOnlyArmorAggregateCall(call)) return false;
            // Among type instructions only casts and instance checks pass, which excludes NEW and
            // ANEWARRAY.
            if (instruction instanceof TypeInsnNode type &&
                type.getOpcode() != Opcodes.CHECKCAST && type.getOpcode() != Opcodes.INSTANCEOF) return false;
            // Among int-operand instructions only constant pushes pass, so NEWARRAY already fails
            // here.
            if (instruction instanceof IntInsnNode integer &&
                integer.getOpcode() != Opcodes.BIPUSH && integer.getOpcode() != Opcodes.SIPUSH) return false;
            int opcode = instruction.getOpcode();
            // Throws, monitor operations and array stores are rejected. Local stores and jumps are
            // allowed. The range includes returnOrdinal itself.
            if (opcode == Opcodes.ATHROW || opcode == Opcodes.MONITORENTER || opcode == Opcodes.MONITOREXIT ||
                opcode == Opcodes.NEWARRAY ||
                opcode == Opcodes.IASTORE || opcode == Opcodes.LASTORE || opcode == Opcodes.FASTORE ||
                opcode == Opcodes.DASTORE || opcode == Opcodes.AASTORE || opcode == Opcodes.BASTORE ||
                opcode == Opcodes.CASTORE || opcode == Opcodes.SASTORE) return false;
        }
        return true;
    }

    private static boolean isReadOnlyArmorAggregateCall(MethodInsnNode call) {
        // Static and void calls are rejected before any owner check. Everything below therefore
        // matches only instance calls that return a value.
        if (call.getOpcode() == Opcodes.INVOKESTATIC || Type.getReturnType(call.desc).equals(Type.VOID_TYPE)) return false;
        // Owners are matched exactly. The same call compiled against a subtype or supertype owner
        // is rejected.
        if (call.owner.equals("net/minecraft/core/NonNullList") && call.name.equals("iterator") &&
            call.desc.equals("()Ljava/util/Iterator;")) return true;
        if (isIteratorHasNext(call) || isIteratorNext(call)) return true;
        if (call.owner.equals("net/minecraft/world/item/ItemStack")) {
            return call.name.equals("isEmpty") && call.desc.equals("()Z") ||
                call.name.equals("getItem") && call.desc.equals("()Lnet/minecraft/world/item/Item;") ||
                call.name.equals("is") && switch (call.desc) {
                    case "(Lnet/minecraft/core/Holder;)Z",
                         "(Lnet/minecraft/core/HolderSet;)Z",
                         "(Lnet/minecraft/tags/TagKey;)Z",
                         "(Lnet/minecraft/world/item/Item;)Z" -> true;
                    default -> false;
                };
        }
        if (call.owner.equals("net/minecraft/world/item/ArmorItem")) {
            return (call.name.equals("getMaterial") &&
                    call.desc.equals("()Lnet/minecraft/core/Holder;")) ||
                ((call.name.equals("getType") || call.name.equals("getEquipmentSlot")) &&
                    Type.getArgumentTypes(call.desc).length == 0 &&
                    !Type.getReturnType(call.desc).equals(Type.VOID_TYPE));
        }
        if (!call.owner.equals("net/minecraft/core/Holder")) return false;
        // Holder.value is matched by its erased descriptor, which returns Object.
        if (call.name.equals("value")) return call.desc.equals("()Ljava/lang/Object;");
        return call.name.equals("is") && switch (call.desc) {
            case "(Lnet/minecraft/core/Holder;)Z",
                 "(Lnet/minecraft/resources/ResourceKey;)Z",
                 "(Lnet/minecraft/resources/ResourceLocation;)Z",
                 "(Lnet/minecraft/tags/TagKey;)Z" -> true;
            default -> false;
        };
    }

    private static List<EquipmentLiftPlan.Capture> armorColumnTailCaptures(ClassNode owner, MethodNode method,
                                                                            List<AbstractInsnNode> real,
                                                                            int tailStart, int returnOrdinal) {
        Frame<BasicValue>[] frames;
        try {
            frames = new Analyzer<>(new TypedBasicInterpreter()).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException ignored) {
            return null;
        }
        Map<AbstractInsnNode, Integer> rawIndices = rawInstructionIndices(method);
        // Analyzer frames are indexed by position in the full instruction list, labels and line
        // numbers included. The node is therefore looked up through rawIndices, not through its
        // ordinal in real.
        Frame<BasicValue> entry = frameAt(frames, rawIndices, real.get(tailStart));
        Type selectedType = Type.getObjectType("net/minecraft/core/NonNullList");
        // The tail must start with exactly one operand on the stack, typed NonNullList. Any other
        // stack shape rejects the tail, and so does a start with no frame, such as unreachable
        // code.
        if (entry == null || entry.getStackSize() != 1 || entry.getStack(0) == null ||
            !selectedType.equals(entry.getStack(0).getType())) return null;

        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        for (int index = tailStart; index <= returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            int local;
            int opcode;
            if (instruction instanceof VarInsnNode variable && isLocalLoad(variable.getOpcode())) {
                local = variable.var;
                opcode = variable.getOpcode();
            } else if (instruction instanceof IincInsnNode increment) {
                local = increment.var;
                // An increment reads the local before writing it, so it counts as a read for
                // capture.
                opcode = Opcodes.IINC;
            } else continue;
            // Only locals that already hold a value when the tail is entered are captured. Locals
            // first written inside the tail are skipped.
            if (!hasLiveInValue(entry, local)) continue;
            EquipmentLiftPlan.Capture capture = liveInCapture(entry, local, opcode);
            if (capture == null) return null;
            EquipmentLiftPlan.Capture previous = captures.putIfAbsent(local, capture);
            // Each local keeps its first capture, in first-read order. A later use that yields a
            // different capture for the same local rejects the whole tail.
            if (previous != null && !previous.equals(capture)) return null;
        }
        return List.copyOf(captures.values());
    }

    private static EquipmentLiftPlan.ArmorIteration analyzeArmorIteration(ClassNode owner, MethodNode method,
                                                                          List<AbstractInsnNode> real) {
        // A method with any exception handler is never lifted.
        if (!method.tryCatchBlocks.isEmpty()) return null;
        Map<LabelNode, Integer> targets = instructionIndices(method);
        // Sources are tried in instruction order, and the first loop that passes every check is
        // returned. Later loops in the method are never considered.
        for (int sourceOrdinal = 0; sourceOrdinal < real.size(); sourceOrdinal++) {
            IterationSource source = iterationSource(real, sourceOrdinal);
            if (source == null) continue;
            IterationPrefix prefix = iterationPrefix(real, source.resultOrdinal());
            if (prefix == null) continue;
            VarInsnNode iteratorStore = prefix.iteratorStore();
            int header = prefix.headerOrdinal();
            // Positions header through header + 5 must exist. They hold: iterator load, hasNext,
            // IFEQ to the exit, iterator load, next, then the cast or the element store.
            if (header + 5 >= real.size()) continue;
            if (!(real.get(header) instanceof VarInsnNode iteratorLoad &&
                iteratorLoad.getOpcode() == Opcodes.ALOAD && iteratorLoad.var == iteratorStore.var &&
                isIteratorHasNext(real.get(header + 1)))) continue;
            if (!(real.get(header + 2) instanceof JumpInsnNode exitJump &&
                exitJump.getOpcode() == Opcodes.IFEQ &&
                real.get(header + 3) instanceof VarInsnNode nextReceiver &&
                nextReceiver.getOpcode() == Opcodes.ALOAD && nextReceiver.var == iteratorStore.var &&
                isIteratorNext(real.get(header + 4)))) continue;
            int stackStoreOrdinal = header + 5;
            // The ItemStack cast is optional. When it is present, the element store moves one
            // instruction further.
            if (real.get(stackStoreOrdinal) instanceof TypeInsnNode cast &&
                cast.getOpcode() == Opcodes.CHECKCAST &&
                cast.desc.equals("net/minecraft/world/item/ItemStack")) {
                stackStoreOrdinal++;
                if (stackStoreOrdinal >= real.size()) continue;
            }
            if (!(real.get(stackStoreOrdinal) instanceof VarInsnNode stackStore &&
                stackStore.getOpcode() == Opcodes.ASTORE)) continue;

            Integer exitOrdinal = targets.get(exitJump.label);
            // The exit target must lie after the element store.
            if (exitOrdinal == null || exitOrdinal <= stackStoreOrdinal) continue;
            int bodyStart = stackStoreOrdinal + 1;
            // The back edge is the first unconditional jump to the header before the exit. It is
            // -1 when there is none, which the next check rejects.
            int backEdge = findIteratorBackEdge(real, targets, bodyStart, exitOrdinal, header);
            if (backEdge < bodyStart) continue;
            if (hasUnsafeIterationControlFlow(real, targets, bodyStart, backEdge, header)) continue;
            if (hasStoredCollectionReadOutsideRemoval(real, targets, prefix.collectionLocal(),
                source.resultOrdinal() + 1, backEdge)) continue;
            // From here on, checks cover the region from just after the source result through the
            // back edge. The source instructions themselves lie outside it.
            if (hasExternalEntry(method, targets, source.resultOrdinal() + 1, backEdge)) continue;
            if (hasEscapingIterationLocalWrite(real, targets, source.resultOrdinal() + 1, backEdge, exitOrdinal))
                continue;

            List<EquipmentLiftPlan.Capture> captures = iterationCaptures(owner, method, real,
                bodyStart, backEdge, stackStore.var);
            if (captures == null) continue;
            if (writesCapturedIterationLocal(real, bodyStart, backEdge, captures)) continue;
            return new EquipmentLiftPlan.ArmorIteration(method.name, method.desc, fingerprint(method),
                source.source(), source.operandOrdinal(), source.resultOrdinal(), source.ownerLocal(),
                source.packedArmorSlots(), stackStore.var, bodyStart, backEdge, captures);
        }
        return null;
    }

    /**
     * Two shapes are accepted. In the first, the collection is stored to a local and reloaded
     * before iterator(), which puts the header four instructions later. In the second, iterator()
     * is called directly, and collectionLocal is -1 so the stored-collection check is skipped.
     */
    private static IterationPrefix iterationPrefix(List<AbstractInsnNode> real, int sourceResultOrdinal) {
        int cursor = sourceResultOrdinal + 1;
        if (cursor + 3 < real.size() && real.get(cursor) instanceof VarInsnNode collectionStore &&
            collectionStore.getOpcode() == Opcodes.ASTORE &&
            real.get(cursor + 1) instanceof VarInsnNode collectionLoad &&
            collectionLoad.getOpcode() == Opcodes.ALOAD && collectionLoad.var == collectionStore.var &&
            isIteratorCall(real.get(cursor + 2)) &&
            real.get(cursor + 3) instanceof VarInsnNode iteratorStore &&
            iteratorStore.getOpcode() == Opcodes.ASTORE) {
            return new IterationPrefix(collectionStore.var, iteratorStore, cursor + 4);
        }
        if (cursor + 1 < real.size() && isIteratorCall(real.get(cursor)) &&
            real.get(cursor + 1) instanceof VarInsnNode iteratorStore &&
            iteratorStore.getOpcode() == Opcodes.ASTORE) {
            return new IterationPrefix(-1, iteratorStore, cursor + 2);
        }
        return null;
    }

    private static boolean hasStoredCollectionReadOutsideRemoval(List<AbstractInsnNode> real,
                                                                  Map<LabelNode, Integer> targets,
                                                                  int collectionLocal, int removedStart, int removedEnd) {
        if (collectionLocal < 0) return false;
        int start = removedEnd + 1;
        if (start >= real.size()) return false;
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        Set<Integer> visited = new HashSet<>();
        pending.add(start);
        // This walks every path from just past the back edge. A store to the collection local ends
        // that path before any later read, and so do returns and throws. The visited set stops
        // loops in the method from cycling.
        while (!pending.isEmpty()) {
            int ordinal = pending.removeFirst();
            if (ordinal < 0 || ordinal >= real.size() || !visited.add(ordinal)) continue;
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof VarInsnNode variable && variable.var == collectionLocal) {
                if (variable.getOpcode() == Opcodes.ALOAD) return true;
                if (variable.getOpcode() == Opcodes.ASTORE) continue;
            }
            int opcode = instruction.getOpcode();
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW) continue;
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                if (target != null) pending.add(target);
                // A conditional jump can also fall through; GOTO cannot.
                if (opcode != Opcodes.GOTO) pending.add(ordinal + 1);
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

    private static void enqueueTargets(ArrayDeque<Integer> pending, Map<LabelNode, Integer> targets,
                                       LabelNode defaultTarget, List<LabelNode> caseTargets) {
        Integer target = targets.get(defaultTarget);
        if (target != null) pending.add(target);
        for (LabelNode label : caseTargets) {
            target = targets.get(label);
            if (target != null) pending.add(target);
        }
    }

    private static IterationSource iterationSource(List<AbstractInsnNode> real, int resultOrdinal) {
        AbstractInsnNode result = real.get(resultOrdinal);
        if (result instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC &&
            call.owner.equals("java/util/List") && call.name.equals("of") &&
            Type.getReturnType(call.desc).equals(Type.getObjectType("java/util/List"))) {
            Type[] arguments = Type.getArgumentTypes(call.desc);
            // Two to ten arguments covers the fixed-arity List.of overloads. The one-argument form
            // is rejected here, and so is the varargs form, whose descriptor has a single array
            // argument.
            if (arguments.length < 2 || arguments.length > 10) return null;
            // Each element is built by exactly three instructions: an owner load, a slot field and
            // an equipment read. With three arguments, the source starts nine instructions before
            // the List.of call.
            int first = resultOrdinal - arguments.length * 3;
            if (first < 0) return null;
            int ownerLocal = -1;
            // The slot count sits in bits 8 and up, and each slot index takes two bits at argument
            // * 2. List.of(HEAD, CHEST) gives 2 << 8 | 3 | 2 << 2 = 523.
            int packed = arguments.length << 8;
            Set<String> slots = new HashSet<>();
            for (int argument = 0; argument < arguments.length; argument++) {
                int base = first + argument * 3;
                if (!(real.get(base) instanceof VarInsnNode ownerLoad &&
                    ownerLoad.getOpcode() == Opcodes.ALOAD &&
                    real.get(base + 1) instanceof FieldInsnNode slotField &&
                    isArmorSlotField(slotField) && isEquipmentRead(real.get(base + 2)))) return null;
                // Every list element must be read from the same owner local.
                if (ownerLocal < 0) ownerLocal = ownerLoad.var;
                else if (ownerLocal != ownerLoad.var) return null;
                // A repeated slot field ends the match. Duplicates are rejected and armorSlotIndex
                // maps only four names, so no more than four indices are packed and they stay
                // below bit 8, even though up to ten arguments are allowed.
                if (!slots.add(slotField.name)) return null;
                packed |= armorSlotIndex(slotField.name) << (argument * 2);
            }
            return new IterationSource(EquipmentLiftPlan.IterationSource.EXPLICIT_LIST,
                first, resultOrdinal, ownerLocal, packed);
        }
        if (result instanceof MethodInsnNode call && call.name.equals("getArmorSlots") &&
            call.desc.equals("()Ljava/lang/Iterable;") && isInstanceCall(call)) {
            // The owner local is -1 unless an ALOAD sits directly before the call.
            int ownerLocal = resultOrdinal >= 1 && real.get(resultOrdinal - 1) instanceof VarInsnNode ownerLoad &&
                ownerLoad.getOpcode() == Opcodes.ALOAD ? ownerLoad.var : -1;
            return new IterationSource(EquipmentLiftPlan.IterationSource.ENTITY_ARMOR_SLOTS,
                resultOrdinal, resultOrdinal, ownerLocal, packAllArmorSlots());
        }
        if (result instanceof FieldInsnNode field && isInventoryArmorField(field)) {
            int ownerLocal = resultOrdinal >= 1 && real.get(resultOrdinal - 1) instanceof VarInsnNode ownerLoad &&
                ownerLoad.getOpcode() == Opcodes.ALOAD ? ownerLoad.var : -1;
            return new IterationSource(EquipmentLiftPlan.IterationSource.INVENTORY_ARMOR_LIST,
                resultOrdinal, resultOrdinal, ownerLocal, packAllArmorSlots());
        }
        return null;
    }

    // Slot indices 0..3 packed two bits each, with the slot count in bits 8 and up.
    private static int packAllArmorSlots() {
        // Slots FEET to HEAD in index order: 0 | 4 | 32 | 192 | 1024 = 1252.
        return 0 | (1 << 2) | (2 << 4) | (3 << 6) | (4 << 8);
    }

    /**
     * Indices run from 0 for feet to 3 for head, the order packAllArmorSlots uses.
     */
    private static int armorSlotIndex(String name) {
        return switch (name) {
            case "HEAD" -> 3;
            case "CHEST" -> 2;
            case "LEGS" -> 1;
            case "FEET" -> 0;
            default -> throw new IllegalArgumentException("Not an armor slot: " + name);
        };
    }

    private static boolean isIteratorCall(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode call &&
            call.name.equals("iterator") && call.desc.equals("()Ljava/util/Iterator;") && isInstanceCall(call);
    }

    private static boolean isIteratorHasNext(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode call &&
            call.owner.equals("java/util/Iterator") && call.name.equals("hasNext") &&
            call.desc.equals("()Z") && isInstanceCall(call);
    }

    private static boolean isIteratorNext(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode call &&
            call.owner.equals("java/util/Iterator") && call.name.equals("next") &&
            call.desc.equals("()Ljava/lang/Object;") && isInstanceCall(call);
    }

    private static int findIteratorBackEdge(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
                                             int bodyStart, int exitOrdinal, int header) {
        int limit = Math.min(exitOrdinal, real.size());
        for (int index = bodyStart; index < limit; index++) {
            if (real.get(index) instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.GOTO &&
                Integer.valueOf(header).equals(targets.get(jump.label))) return index;
        }
        return -1;
    }

    private static boolean hasUnsafeIterationControlFlow(List<AbstractInsnNode> real,
                                                        Map<LabelNode, Integer> targets,
                                                        int bodyStart, int backEdge, int header) {
        for (int index = bodyStart; index < backEdge; index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW ||
                instruction instanceof TableSwitchInsnNode || instruction instanceof LookupSwitchInsnNode) return true;
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                // Jumps must land on the header or inside bodyStart..backEdge, both ends included.
                // A jump to the exit or to an unresolved label counts as unsafe, so a loop that
                // breaks out early is rejected.
                if (target == null || (target != header && (target < bodyStart || target > backEdge))) return true;
            }
        }
        return false;
    }

    private static boolean hasExternalEntry(MethodNode method, Map<LabelNode, Integer> targets,
                                             int removedStart, int removedEnd) {
        List<AbstractInsnNode> real = executable(method);
        for (int index = 0; index < real.size(); index++) {
            if (index >= removedStart && index <= removedEnd) continue;
            if (real.get(index) instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                // Any jump or switch case from outside that lands inside the region, including on
                // the header, rejects the loop.
                if (target != null && target >= removedStart && target <= removedEnd) return true;
            } else if (real.get(index) instanceof TableSwitchInsnNode table) {
                if (targetsRemovedRegion(table.dflt, table.labels, targets, removedStart, removedEnd)) return true;
            } else if (real.get(index) instanceof LookupSwitchInsnNode lookup) {
                if (targetsRemovedRegion(lookup.dflt, lookup.labels, targets, removedStart, removedEnd)) return true;
            }
        }
        return false;
    }

    private static boolean targetsRemovedRegion(LabelNode defaultTarget, List<LabelNode> caseTargets,
                                                Map<LabelNode, Integer> targets, int removedStart, int removedEnd) {
        Integer ordinal = targets.get(defaultTarget);
        if (ordinal != null && ordinal >= removedStart && ordinal <= removedEnd) return true;
        for (LabelNode target : caseTargets) {
            ordinal = targets.get(target);
            if (ordinal != null && ordinal >= removedStart && ordinal <= removedEnd) return true;
        }
        return false;
    }

    /**
     * BasicInterpreter turns every reference into one generic reference value. This keeps the
     * declared object or array type, so the tail entry check can tell a NonNullList from any other
     * reference.
     */
    private static final class TypedBasicInterpreter extends BasicInterpreter {
        private TypedBasicInterpreter() {
            super(Opcodes.ASM9);
        }

        @Override
        public BasicValue newValue(Type type) {
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) return new BasicValue(type);
            return super.newValue(type);
        }

        @Override
        public BasicValue merge(BasicValue first, BasicValue second) {
            if (first.equals(second)) return first;
            Type firstType = first.getType();
            Type secondType = second.getType();
            if (firstType != null && secondType != null &&
                (firstType.getSort() == Type.OBJECT || firstType.getSort() == Type.ARRAY) &&
                (secondType.getSort() == Type.OBJECT || secondType.getSort() == Type.ARRAY)) {
                return new BasicValue(Type.getObjectType("java/lang/Object"));
            }
            return super.merge(first, second);
        }
    }

}
