package net.solvolin.phantomequipment.bootstrap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Bytecode pattern checks over ASM tree nodes. Ordinals index the given instruction list, which
 * need not line up with positions in method.instructions.
 */
final class EquipmentLiftAnalyzer {

    /**
     * Ordinals and locals of one matched sink call. startOrdinal is the receiver load three before
     * the read. ownerLocal and sinkReceiverLocal are the locals loaded at read - 2 and read - 3.
     */
    private record DiscoveryCandidate(
            int startOrdinal,
            int readOrdinal,
            int sinkOrdinal,
            int ownerLocal,
            int sinkReceiverLocal,
            FieldInsnNode slotField,
            MethodInsnNode sink
    ) {}

    // Keeps the exact reference type of object and array values instead of a generic reference.
    private static final class TypedBasicInterpreter extends BasicInterpreter {
        private TypedBasicInterpreter() {
            super(Opcodes.ASM9);
        }

        @Override
        public BasicValue newValue(Type type) {
            // Other sorts fall back to BasicInterpreter, which maps boolean, byte, char and short
            // to INT. That is why localOpcodeMatches checks only INT for ILOAD and IINC.
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) {
                return new BasicValue(type);
            }
            return super.newValue(type);
        }

        /**
         * BasicInterpreter merges two different reference types to an uninitialized value, which
         * hasLiveInValue reads as no value. Widening to Object keeps such a local capturable as a
         * reference.
         */
        @Override
        public BasicValue merge(BasicValue first, BasicValue second) {
            if (first.equals(second)) return first;
            Type firstType = first.getType();
            Type secondType = second.getType();
            if (firstType != null && secondType != null
                    && (firstType.getSort() == Type.OBJECT || firstType.getSort() == Type.ARRAY)
                    && (secondType.getSort() == Type.OBJECT || secondType.getSort() == Type.ARRAY)) {
                return new BasicValue(Type.getObjectType("java/lang/Object"));
            }
            return super.merge(first, second);
        }
    }

    private static boolean hasEscapingIterationLocalWrite(
            List<AbstractInsnNode> instructions,
            Map<LabelNode, Integer> labels,
            int bodyStart,
            int backEdge,
            int exitOrdinal
    ) {
        // Every local stored to or incremented in the body, back edge included, counts as written
        // by the iteration.
        BitSet iterationLocals = new BitSet();
        for (int index = Math.max(0, bodyStart); index <= backEdge && index < instructions.size(); index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof VarInsnNode store && isLocalStore(store.getOpcode())) {
                iterationLocals.set(store.var);
            } else if (instruction instanceof IincInsnNode increment) {
                iterationLocals.set(increment.var);
            }
        }
        return !iterationLocals.isEmpty()
                && anyLocalReadBeforeOverwrite(instructions, labels, exitOrdinal, iterationLocals);
    }

    private static boolean writesCapturedIterationLocal(
            List<AbstractInsnNode> instructions,
            int bodyStart,
            int backEdge,
            List<EquipmentLiftPlan.Capture> captures
    ) {
        BitSet capturedLocals = new BitSet();
        for (EquipmentLiftPlan.Capture capture : captures) {
            // A long or double capture reserves both of its slots.
            int size = Type.getType(capture.descriptor()).getSize();
            capturedLocals.set(capture.local(), capture.local() + size);
        }
        if (capturedLocals.isEmpty()) return false;
        // Scans the body up to, but not including, the back edge.
        for (int index = bodyStart; index < backEdge && index < instructions.size(); index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof IincInsnNode increment) {
                if (capturedLocals.get(increment.var)) return true;
            } else if (instruction instanceof VarInsnNode store && isLocalStore(store.getOpcode())) {
                int storeSize = localStoreSize(store.getOpcode());
                // A captured wide value occupies two bits, so a store overlaps when the next
                // captured slot lies inside the slots it writes. For a long captured at 4 (bits 4
                // and 5), ISTORE 3 finds 4, which is not below 4, so there is no overlap. LSTORE 3
                // covers 3 and 4, so it overlaps.
                int overlappingCaptureSlot = capturedLocals.nextSetBit(store.var);
                if (overlappingCaptureSlot >= 0 && overlappingCaptureSlot < store.var + storeSize) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks forward from the loop exit, carrying the loop-written locals that may still hold the
     * loop's value. A load or IINC of such a local means a value escapes the loop. A store to it
     * ends its tracking on that path.
     */
    private static boolean anyLocalReadBeforeOverwrite(
            List<AbstractInsnNode> instructions,
            Map<LabelNode, Integer> labels,
            int exitOrdinal,
            BitSet iterationLocals
    ) {
        // An exit outside the list has no path, so nothing is read.
        if (exitOrdinal < 0 || exitOrdinal >= instructions.size()) return false;
        ArrayDeque<LocalState> queue = new ArrayDeque<>();
        BitSet[] visited = new BitSet[instructions.size()];
        enqueueLocalState(queue, visited, exitOrdinal, iterationLocals);
        while (!queue.isEmpty()) {
            LocalState state = queue.removeFirst();
            int ordinal = state.ordinal();
            BitSet activeLocals = state.locals();
            AbstractInsnNode instruction = instructions.get(ordinal);
            if (instruction instanceof VarInsnNode access) {
                int opcode = access.getOpcode();
                if (isLocalLoad(opcode) && activeLocals.get(access.var)) return true;
                if (isLocalStore(opcode)) {
                    activeLocals.clear(access.var, access.var + localStoreSize(opcode));
                } else if (opcode == Opcodes.RET && !activeLocals.isEmpty()) {
                    return true;
                }
            } else if (instruction instanceof IincInsnNode increment
                    && activeLocals.get(increment.var)) {
                return true;
            }
            if (activeLocals.isEmpty()) continue;
            int opcode = instruction.getOpcode();
            // Returns and throws end the path without reading the tracked locals.
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN)
                    || opcode == Opcodes.ATHROW) continue;
            if (instruction instanceof JumpInsnNode jump) {
                // JSR leaves the continuation unknown, so it counts as a read.
                if (opcode == Opcodes.JSR) return true;
                enqueueLocalState(queue, visited, labels.get(jump.label), activeLocals);
                // Only conditional jumps fall through. GOTO and switches continue solely at their
                // targets.
                if (opcode != Opcodes.GOTO) {
                    enqueueLocalState(queue, visited, ordinal + 1, activeLocals);
                }
            } else if (instruction instanceof TableSwitchInsnNode tableSwitch) {
                enqueueLocalState(queue, visited, labels.get(tableSwitch.dflt), activeLocals);
                for (LabelNode label : tableSwitch.labels) {
                    enqueueLocalState(queue, visited, labels.get(label), activeLocals);
                }
            } else if (instruction instanceof LookupSwitchInsnNode lookupSwitch) {
                enqueueLocalState(queue, visited, labels.get(lookupSwitch.dflt), activeLocals);
                for (LabelNode label : lookupSwitch.labels) {
                    enqueueLocalState(queue, visited, labels.get(label), activeLocals);
                }
            } else {
                enqueueLocalState(queue, visited, ordinal + 1, activeLocals);
            }
        }
        return false;
    }

    // Queues only the locals not yet seen at the given ordinal.
    private static void enqueueLocalState(
            ArrayDeque<LocalState> queue,
            BitSet[] visited,
            Integer ordinal,
            BitSet locals
    ) {
        if (ordinal == null || ordinal < 0 || ordinal >= visited.length || locals.isEmpty()) return;
        // Each queued state gets its own copy because the worklist clears bits in place as stores
        // overwrite locals. Sharing one BitSet would change other pending paths.
        BitSet newLocals = (BitSet) locals.clone();
        BitSet seen = visited[ordinal];
        if (seen == null) {
            visited[ordinal] = (BitSet) newLocals.clone();
        } else {
            // Only locals not already sent to this ordinal are queued. For example, seen {1,3} and
            // incoming {1,2} queue just {2}. Each local is tracked independently, so dropping seen
            // ones loses no reads. Each seen set only grows, so the walk terminates.
            newLocals.andNot(seen);
            if (newLocals.isEmpty()) return;
            seen.or(newLocals);
        }
        queue.addLast(new LocalState(ordinal, newLocals));
    }

    private static int localStoreSize(int opcode) {
        // Longs and doubles occupy two slots.
        return opcode == Opcodes.LSTORE || opcode == Opcodes.DSTORE ? 2 : 1;
    }

    private record LocalState(int ordinal, BitSet locals) {}

    private static List<EquipmentLiftPlan.Capture> iterationCaptures(
            ClassNode owner,
            MethodNode method,
            List<AbstractInsnNode> instructions,
            int bodyStart,
            int backEdge,
            int stackLocal
    ) {
        Frame<BasicValue>[] frames;
        try {
            frames = new Analyzer<>(new TypedBasicInterpreter()).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException exception) {
            // Null here means the captures could not be determined. It is distinct from an empty
            // list, which means nothing is captured.
            return null;
        }
        // Frames are indexed by position in method.instructions, so each node of the given list is
        // mapped by identity to its raw position.
        Map<AbstractInsnNode, Integer> rawOrdinals = new IdentityHashMap<>();
        int ordinal = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            rawOrdinals.put(instruction, ordinal++);
        }
        Integer rawStart = rawOrdinals.get(instructions.get(bodyStart));
        if (rawStart == null || rawStart < 0 || rawStart >= frames.length
                || frames[rawStart] == null) {
            return null;
        }
        // Live-in types come from the frame at body start: what each local holds when an iteration
        // begins.
        Frame<BasicValue> frame = frames[rawStart];
        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        for (int index = bodyStart; index < backEdge; index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof VarInsnNode access) {
                int opcode = access.getOpcode();
                if (!isLocalLoad(opcode)) continue;
                // The stack local is never captured and may only be read as a reference. Any other
                // load or IINC of it returns null.
                if (access.var == stackLocal) {
                    if (opcode != Opcodes.ALOAD) return null;
                    continue;
                }
                if (hasLiveInValue(frame, access.var)) {
                    EquipmentLiftPlan.Capture capture = liveInCapture(frame, access.var, opcode);
                    if (capture == null) return null;
                    EquipmentLiftPlan.Capture previous = captures.putIfAbsent(access.var, capture);
                    // One local read with two different types in the body gives no single capture.
                    if (previous != null && !previous.equals(capture)) return null;
                }
            } else if (instruction instanceof IincInsnNode increment) {
                if (increment.var == stackLocal) return null;
                if (hasLiveInValue(frame, increment.var)) {
                    EquipmentLiftPlan.Capture capture = liveInCapture(frame, increment.var, Opcodes.IINC);
                    if (capture == null) return null;
                    EquipmentLiftPlan.Capture previous = captures.putIfAbsent(increment.var, capture);
                    if (previous != null && !previous.equals(capture)) return null;
                }
            }
        }
        // The LinkedHashMap keeps captures in order of first read.
        return List.copyOf(captures.values());
    }

    private static boolean hasLiveInValue(Frame<BasicValue> frame, int local) {
        if (local < 0 || local >= frame.getLocals()) return false;
        BasicValue value = frame.getLocal(local);
        // Empty slots and the upper half of a wide value have a null type in these frames.
        return value != null && value.getType() != null;
    }

    private static EquipmentLiftPlan.Capture liveInCapture(
            Frame<BasicValue> frame,
            int local,
            int opcode
    ) {
        if (local < 0 || local >= frame.getLocals()) return null;
        BasicValue value = frame.getLocal(local);
        Type type = value == null ? null : value.getType();
        if (type == null || type.equals(Type.VOID_TYPE)
                || !localOpcodeMatches(opcode, type)
                || local + type.getSize() > frame.getLocals()) {
            return null;
        }
        // The upper slot of a long or double must carry no typed value, or the pair does not hold
        // one wide value.
        if (type.getSize() == 2) {
            BasicValue secondSlot = frame.getLocal(local + 1);
            if (secondSlot != null && secondSlot.getType() != null) return null;
        }
        return new EquipmentLiftPlan.Capture(local, type.getDescriptor());
    }

    private static boolean localOpcodeMatches(int opcode, Type type) {
        return switch (opcode) {
            case Opcodes.ILOAD, Opcodes.IINC -> type.getSort() == Type.INT;
            case Opcodes.LLOAD -> type.getSort() == Type.LONG;
            case Opcodes.FLOAD -> type.getSort() == Type.FLOAT;
            case Opcodes.DLOAD -> type.getSort() == Type.DOUBLE;
            case Opcodes.ALOAD -> type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
            default -> false;
        };
    }

    private static boolean isLocalLoad(int opcode) {
        // Local loads and stores are the contiguous opcode ranges ILOAD..ALOAD and ISTORE..ASTORE.
        // These ranges exclude array element access.
        return opcode >= Opcodes.ILOAD && opcode <= Opcodes.ALOAD;
    }

    private static boolean isLocalStore(int opcode) {
        return opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE;
    }

    /**
     * Accepts only a void method without try/catch blocks. All its equipment reads must form one
     * contiguous run of calls to a single private instance sink, and the run must cover exactly
     * HEAD, CHEST, LEGS and FEET among its slots. Anything else returns null.
     */
    private static EquipmentLiftPlan.Discovery analyzeDiscovery(
            ClassNode owner,
            MethodNode method,
            List<AbstractInsnNode> instructions
    ) {
        if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        List<DiscoveryCandidate> candidates = new ArrayList<>();
        for (int index = 0; index < instructions.size(); index++) {
            if (!isEquipmentRead(instructions.get(index))) continue;
            DiscoveryCandidate candidate = discoveryCandidate(owner, instructions, index);
            // One equipment read outside the expected layout rejects the whole method.
            if (candidate == null) return null;
            candidates.add(candidate);
        }
        if (candidates.size() < 4) return null;
        DiscoveryCandidate first = candidates.getFirst();
        DiscoveryCandidate previous = null;
        Set<String> slots = new HashSet<>();
        Set<String> armorSlots = new HashSet<>();
        List<EquipmentLiftPlan.DiscoverySite> sites = new ArrayList<>(4);
        for (DiscoveryCandidate candidate : candidates) {
            // Candidates must abut: each receiver load directly follows the previous sink call.
            if (previous != null && candidate.startOrdinal() != previous.sinkOrdinal() + 1) {
                return null;
            }
            if (candidate.ownerLocal() != first.ownerLocal()
                    || candidate.sinkReceiverLocal() != first.sinkReceiverLocal()
                    || !sameMethod(first.sink(), candidate.sink())
                    || candidate.sink().getOpcode() != first.sink().getOpcode()
                    || candidate.sink().itf != first.sink().itf
                    || !slots.add(candidate.slotField().name)) {
                return null;
            }
            if (isArmorSlotName(candidate.slotField().name)) {
                armorSlots.add(candidate.slotField().name);
                sites.add(new EquipmentLiftPlan.DiscoverySite(
                        candidate.readOrdinal(),
                        candidate.sinkOrdinal()
                ));
            }
            previous = candidate;
        }
        // Other slots may appear in the run but produce no site. Each of the four armor slots must
        // appear exactly once.
        if (!armorSlots.equals(Set.of("HEAD", "CHEST", "LEGS", "FEET"))
                || sites.size() != 4
                || previous == null
                || !hasPrivateSink(owner, first.sink())) {
            return null;
        }
        int sameTargetSinkCalls = 0;
        for (AbstractInsnNode instruction : instructions) {
            if (instruction instanceof MethodInsnNode invoked && sameMethod(first.sink(), invoked)) {
                sameTargetSinkCalls++;
            }
        }
        // The sink may be called only from the matched sites.
        if (sameTargetSinkCalls != candidates.size()) return null;
        // The region runs from the first receiver load to the last sink call.
        int start = first.startOrdinal();
        int end = previous.sinkOrdinal();
        Map<LabelNode, Integer> labels = instructionIndices(method);
        if (hasExternalEntry(method, labels, start, end)
                || hasDiscoveryLoop(instructions, labels, start, end)) {
            return null;
        }
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        Type owningType = argumentTypeAtLocal(
                Type.getArgumentTypes(method.desc), first.ownerLocal(), isStatic);
        if (!isReferenceOwnerType(owningType)) return null;
        return new EquipmentLiftPlan.Discovery(
                method.name,
                method.desc,
                fingerprint(method),
                first.ownerLocal(),
                first.sinkReceiverLocal(),
                first.sink().owner,
                first.sink().name,
                first.sink().desc,
                sites,
                previous.sinkOrdinal(),
                previous.sink().getOpcode(),
                previous.sink().itf
        );
    }

    private static DiscoveryCandidate discoveryCandidate(
            ClassNode owner,
            List<AbstractInsnNode> instructions,
            int read
    ) {
        // Expected layout is ALOAD receiver, ALOAD owner, then a GETSTATIC EquipmentSlot constant,
        // directly before the read. With the read at 10, the candidate starts at 7.
        if (read < 3
                || !(instructions.get(read - 3) instanceof VarInsnNode receiver)
                || receiver.getOpcode() != Opcodes.ALOAD
                || !(instructions.get(read - 2) instanceof VarInsnNode ownerLoad)
                || ownerLoad.getOpcode() != Opcodes.ALOAD
                || !(instructions.get(read - 1) instanceof FieldInsnNode slotField)
                || !isEquipmentSlotField(slotField)) {
            return null;
        }
        int sinkIndex;
        // The key is either a string constant, putting the sink at read + 2, or the same slot
        // constant passed to a no-argument String accessor on EquipmentSlot, putting the sink at
        // read + 3.
        if (read + 2 < instructions.size() && isDirectStringKey(instructions.get(read + 1))) {
            sinkIndex = read + 2;
        } else if (read + 3 < instructions.size()
                && instructions.get(read + 1) instanceof FieldInsnNode keyField
                && sameEquipmentSlot(slotField, keyField)
                && instructions.get(read + 2) instanceof MethodInsnNode nameCall
                && isEquipmentSlotStringAccessor(nameCall)) {
            sinkIndex = read + 3;
        } else {
            return null;
        }
        // The sink must be an instance call on the analysed class taking an ItemStack and a String
        // and returning void.
        if (!(instructions.get(sinkIndex) instanceof MethodInsnNode sink)
                || !(sink.owner.equals(owner.name)
                && sink.desc.equals("(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)V")
                && isInstanceCall(sink))) {
            return null;
        }
        return new DiscoveryCandidate(
                read - 3,
                read,
                sinkIndex,
                ownerLoad.var,
                receiver.var,
                slotField,
                sink
        );
    }

    private static boolean isDirectStringKey(AbstractInsnNode instruction) {
        if (instruction instanceof LdcInsnNode constant) return constant.cst instanceof String;
        return instruction instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETSTATIC
                && field.desc.equals("Ljava/lang/String;");
    }

    private static boolean isEquipmentSlotStringAccessor(MethodInsnNode call) {
        return isInstanceCall(call)
                && call.owner.equals("net/minecraft/world/entity/EquipmentSlot")
                && Type.getArgumentTypes(call.desc).length == 0
                && Type.getReturnType(call.desc).equals(Type.getObjectType("java/lang/String"));
    }

    private static boolean sameEquipmentSlot(FieldInsnNode first, FieldInsnNode second) {
        return isEquipmentSlotField(second)
                && first.owner.equals(second.owner)
                && first.name.equals(second.name)
                && first.desc.equals(second.desc);
    }

    private static boolean isEquipmentSlotField(FieldInsnNode field) {
        return field.getOpcode() == Opcodes.GETSTATIC
                && field.owner.equals("net/minecraft/world/entity/EquipmentSlot")
                && field.desc.equals("Lnet/minecraft/world/entity/EquipmentSlot;");
    }

    private static boolean hasDiscoveryLoop(
            List<AbstractInsnNode> instructions,
            Map<LabelNode, Integer> labels,
            int startOrdinal,
            int endOrdinal
    ) {
        for (int index = 0; index < instructions.size(); index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof JumpInsnNode jump) {
                if (backEdgeCoversRegion(
                        labels.get(jump.label), index, startOrdinal, endOrdinal)) {
                    return true;
                }
                continue;
            }
            if (instruction instanceof TableSwitchInsnNode tableSwitch) {
                if (backEdgeCoversRegion(
                        labels.get(tableSwitch.dflt), index, startOrdinal, endOrdinal)) {
                    return true;
                }
                for (LabelNode label : tableSwitch.labels) {
                    if (backEdgeCoversRegion(
                            labels.get(label), index, startOrdinal, endOrdinal)) {
                        return true;
                    }
                }
                continue;
            }
            if (instruction instanceof LookupSwitchInsnNode lookupSwitch) {
                if (backEdgeCoversRegion(
                        labels.get(lookupSwitch.dflt), index, startOrdinal, endOrdinal)) {
                    return true;
                }
                for (LabelNode label : lookupSwitch.labels) {
                    if (backEdgeCoversRegion(
                            labels.get(label), index, startOrdinal, endOrdinal)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Detects a backward edge whose span [target, source] overlaps [start, end]; a jump to itself
     * counts as backward. With region 20..40, a jump at 50 to 30 counts. A jump at 15 to 5, or at
     * 50 to 45, does not.
     */
    private static boolean backEdgeCoversRegion(
            Integer target,
            int source,
            int startOrdinal,
            int endOrdinal
    ) {
        return target != null
                && target <= source
                && target <= endOrdinal
                && source >= startOrdinal;
    }

    private static boolean hasPrivateSink(ClassNode owner, MethodInsnNode sink) {
        return owner.methods.stream().anyMatch(method ->
                method.name.equals(sink.name)
                        && method.desc.equals(sink.desc)
                        && (method.access & Opcodes.ACC_PRIVATE) != 0
                        && (method.access & Opcodes.ACC_STATIC) == 0);
    }

    private static boolean sameMethod(MethodInsnNode first, MethodInsnNode second) {
        // Only the first argument may be null, and a null first never matches.
        return first != null
                && first.owner.equals(second.owner)
                && first.name.equals(second.name)
                && first.desc.equals(second.desc);
    }

    private static boolean isArmorSlotField(FieldInsnNode field) {
        return isEquipmentSlotField(field) && isArmorSlotName(field.name);
    }

    private static boolean isArmorSlotName(String name) {
        return name.equals("HEAD")
                || name.equals("CHEST")
                || name.equals("LEGS")
                || name.equals("FEET");
    }

    private static boolean isExternalFoldCall(
            MethodInsnNode call,
            Type accumulatorType
    ) {
        // Constructors never qualify. The call must return the accumulator type and take both an
        // ItemStack and an accumulator-typed argument. When the accumulator is ItemStack, one
        // ItemStack parameter satisfies both.
        if (call.name.equals("<init>")
                || !Type.getReturnType(call.desc).equals(accumulatorType)) {
            return false;
        }
        boolean stack = false;
        boolean accumulator = false;
        for (Type argument : Type.getArgumentTypes(call.desc)) {
            if (argument.getDescriptor().equals("Lnet/minecraft/world/item/ItemStack;")) {
                stack = true;
            }
            if (argument.equals(accumulatorType)) accumulator = true;
        }
        return stack && accumulator;
    }

    private static boolean foldResultStoredInAccumulator(
            List<AbstractInsnNode> instructions,
            MethodInsnNode fold,
            int local,
            Type accumulatorType
    ) {
        int call = instructions.indexOf(fold);
        // The fold result must go straight into the accumulator local with the store for its type,
        // e.g. LSTORE for long or ASTORE for a reference.
        if (call < 0
                || call + 1 >= instructions.size()
                || !(instructions.get(call + 1) instanceof VarInsnNode store)
                || store.var != local
                || store.getOpcode() != accumulatorType.getOpcode(Opcodes.ISTORE)) {
            return false;
        }
        int returns = 0;
        boolean loadsAccumulator = false;
        for (int index = 0; index < instructions.size(); index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof VarInsnNode load
                    && load.var == local
                    && load.getOpcode() == accumulatorType.getOpcode(Opcodes.ILOAD)) {
                loadsAccumulator = true;
            }
            // Exactly one return of the accumulator's kind is allowed, and the accumulator local
            // must be loaded just before it.
            if (instruction.getOpcode() == accumulatorType.getOpcode(Opcodes.IRETURN)) {
                returns++;
                if (index == 0
                        || !(instructions.get(index - 1) instanceof VarInsnNode returned)
                        || returned.var != local
                        || returned.getOpcode() != accumulatorType.getOpcode(Opcodes.ILOAD)) {
                    return false;
                }
            }
        }
        // The load before the single valid return already sets loadsAccumulator.
        return loadsAccumulator && returns == 1;
    }

}
