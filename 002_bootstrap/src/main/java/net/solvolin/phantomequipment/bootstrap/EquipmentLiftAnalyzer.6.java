package net.solvolin.phantomequipment.bootstrap;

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
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

final class EquipmentLiftAnalyzer {

    private record IterationSource(EquipmentLiftPlan.IterationSource source, int operandOrdinal, int resultOrdinal,
                                   int ownerLocal, int packedArmorSlots) {
    }

    private record IterationPrefix(int collectionLocal, VarInsnNode iteratorStore, int headerOrdinal) {
    }

    // Analyzer value that remembers whether it derives from the selected stack.
    private static final class TaintValue extends BasicValue {
        private final boolean tainted;

        private TaintValue(Type type, boolean tainted) {
            super(type);
            this.tainted = tainted;
        }

        private boolean tainted() {
            return this.tainted;
        }

        /**
         * Taint is part of equality so the analyzer sees a change in taint as a changed value when
         * merging frames; hashCode mixes it in to stay consistent.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof TaintValue value && this.tainted == value.tainted
                    && super.equals(other);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Boolean.hashCode(this.tainted);
        }
    }

    /**
     * Accepts CallbackInfo.cancel(), or CallbackInfoReturnable.setReturnValue fed by
     * Boolean.valueOf of a literal 0 or 1, so every call stores the same value. The callOrdinal <
     * 2 check keeps the two look-back reads in range.
     */
    private static boolean isIdempotentMixinCallbackSink(List<AbstractInsnNode> real, int callOrdinal,
            MethodInsnNode call) {
        if (!isInstanceCall(call)) {
            return false;
        }
        if (call.owner.equals("org/spongepowered/asm/mixin/injection/callback/CallbackInfo")
                && call.name.equals("cancel") && call.desc.equals("()V")) {
            return true;
        }
        if (!call.owner.equals("org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable")
                || !call.name.equals("setReturnValue") || !call.desc.equals("(Ljava/lang/Object;)V")
                || callOrdinal < 2 || !(real.get(callOrdinal - 1) instanceof MethodInsnNode boxing)
                || !(boxing.owner.equals("java/lang/Boolean") && boxing.name.equals("valueOf")
                && boxing.desc.equals("(Z)Ljava/lang/Boolean;"))) {
            return false;
        }
        // A boolean loaded from a local or computed on the stack is not fixed, so only ICONST_0
        // and ICONST_1 pass.
        int constant = real.get(callOrdinal - 2).getOpcode();
        return constant == Opcodes.ICONST_0 || constant == Opcodes.ICONST_1;
    }

    /**
     * Only the primitive-argument overloads match. Integer.valueOf(String), for example, has a
     * different descriptor and is rejected.
     */
    private static boolean isPurePrimitiveBoxing(MethodInsnNode call) {
        if (call.getOpcode() != Opcodes.INVOKESTATIC || !call.name.equals("valueOf")) {
            return false;
        }
        return switch (call.owner) {
            case "java/lang/Boolean" -> call.desc.equals("(Z)Ljava/lang/Boolean;");
            case "java/lang/Byte" -> call.desc.equals("(B)Ljava/lang/Byte;");
            case "java/lang/Short" -> call.desc.equals("(S)Ljava/lang/Short;");
            case "java/lang/Integer" -> call.desc.equals("(I)Ljava/lang/Integer;");
            case "java/lang/Long" -> call.desc.equals("(J)Ljava/lang/Long;");
            case "java/lang/Float" -> call.desc.equals("(F)Ljava/lang/Float;");
            case "java/lang/Double" -> call.desc.equals("(D)Ljava/lang/Double;");
            case "java/lang/Character" -> call.desc.equals("(C)Ljava/lang/Character;");
            default -> false;
        };
    }

    /**
     * The return type must be exactly Level; an accessor declared to return a subclass does not
     * match.
     */
    private static boolean isContextAccessor(MethodInsnNode call) {
        Type result = Type.getReturnType(call.desc);
        return isInstanceCall(call) && Type.getArgumentTypes(call.desc).length == 0
                && call.owner.startsWith("net/minecraft/") && call.name.equals("level")
                && result.equals(Type.getObjectType("net/minecraft/world/level/Level"));
    }

    /**
     * Accepts a capturing LambdaMetafactory lambda consumed by the very next instruction, which
     * must be a void instance call before the return. Both the receiver and the lambda must come
     * from the selected stack. A non-capturing lambda fails consumedStackHasTaint because it
     * consumes nothing.
     */
    private static boolean isImmediateProviderScopedLambda(List<AbstractInsnNode> real,
            Frame<BasicValue>[] frames, Map<AbstractInsnNode, Integer> rawIndices, int ordinal,
            int returnOrdinal, Frame<BasicValue> frame, InvokeDynamicInsnNode dynamic) {
        if (ordinal + 1 >= returnOrdinal || dynamic.bsm.getTag() != Opcodes.H_INVOKESTATIC
                || !dynamic.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                || !dynamic.bsm.getName().equals("metafactory")
                || Type.getReturnType(dynamic.desc).getSort() != Type.OBJECT
                || !consumedStackHasTaint(frame, Type.getArgumentTypes(dynamic.desc).length)
                || !(real.get(ordinal + 1) instanceof MethodInsnNode consumer)
                || !(isInstanceCall(consumer)
                && Type.getReturnType(consumer.desc).equals(Type.VOID_TYPE))) {
            return false;
        }
        Frame<BasicValue> consumerFrame = frameAt(frames, rawIndices, consumer);
        // Counts the arguments plus the receiver. The receiver sits below all arguments, and the
        // lambda must be the last argument, on top.
        int consumed = Type.getArgumentTypes(consumer.desc).length + 1;
        if (consumerFrame == null || consumerFrame.getStackSize() < consumed) {
            return false;
        }
        BasicValue receiver = stackValue(consumerFrame, Type.getArgumentTypes(consumer.desc).length);
        BasicValue lambda = stackValue(consumerFrame, 0);
        return isTainted(receiver) && isTainted(lambda);
    }

    /**
     * ASM frames hold one stack entry per value, even for long and double, so the argument count
     * gives the offsets: the last argument is on top and the first sits at count - 1. Only tainted
     * references count; a primitive derived from the stack is a copied value.
     */
    private static boolean selectedReferenceEscapesThroughStaticCall(Frame<BasicValue> frame,
            MethodInsnNode call, Type[] arguments) {
        if (call.getOpcode() != Opcodes.INVOKESTATIC) {
            return false;
        }
        for (int argument = 0; argument < arguments.length; argument++) {
            int offset = arguments.length - 1 - argument;
            BasicValue value = stackValue(frame, offset);
            if (isTaintedReference(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * PUTFIELD and AASTORE are not escapes when the receiver or array is itself derived from the
     * selected stack. For AASTORE the operands are array, index, value, so the array sits two
     * below the top.
     */
    private static boolean selectedReferenceEscapesThroughStore(AbstractInsnNode instruction,
            Frame<BasicValue> frame) {
        int opcode = instruction.getOpcode();
        if (opcode == Opcodes.PUTSTATIC) {
            return isTaintedReference(stackValue(frame, 0));
        }
        if (opcode == Opcodes.PUTFIELD) {
            BasicValue value = stackValue(frame, 0);
            BasicValue receiver = stackValue(frame, 1);
            return isTaintedReference(value) && !isTainted(receiver);
        }
        if (opcode == Opcodes.AASTORE) {
            BasicValue value = stackValue(frame, 0);
            BasicValue array = stackValue(frame, 2);
            return isTaintedReference(value) && !isTainted(array);
        }
        return false;
    }

    /**
     * Returns null when the stack is shallower than the offset; isTainted treats null as
     * untainted.
     */
    private static BasicValue stackValue(Frame<BasicValue> frame, int offsetFromTop) {
        int index = frame.getStackSize() - 1 - offsetFromTop;
        return index < 0 ? null : frame.getStack(index);
    }

    private static boolean isTaintedReference(BasicValue value) {
        // A value with no type, such as an uninitialized slot, is never a tainted reference.
        if (!isTainted(value) || value.getType() == null) {
            return false;
        }
        int sort = value.getType().getSort();
        return sort == Type.OBJECT || sort == Type.ARRAY;
    }

    private static boolean consumedStackHasTaint(Frame<BasicValue> frame, int consumed) {
        // Zero consumed values, or a stack too shallow to hold them, gives false.
        if (consumed < 1 || frame.getStackSize() < consumed) {
            return false;
        }
        for (int offset = 0; offset < consumed; offset++) {
            if (isTainted(frame.getStack(frame.getStackSize() - 1 - offset))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTainted(BasicValue value) {
        return value instanceof TaintValue taint && taint.tainted();
    }

    /**
     * Frames are indexed by position in the full instruction list, so instructions from real are
     * mapped through raw indices first. Returns null when the selected stack local is stored or
     * incremented, or when a local live on body entry would be captured in two incompatible ways.
     * LinkedHashMap keeps captures in first-use order.
     */
    private static List<EquipmentLiftPlan.Capture> stackOperationCaptures(MethodNode method,
            List<AbstractInsnNode> real, Frame<BasicValue>[] frames, int bodyStart, int returnOrdinal,
            int stackLocal) {
        Map<AbstractInsnNode, Integer> rawIndices = rawInstructionIndices(method);
        Frame<BasicValue> entry = frameAt(frames, rawIndices, real.get(bodyStart));
        if (entry == null) {
            return null;
        }
        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        for (int index = bodyStart; index < returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            int local;
            int opcode;
            if (instruction instanceof VarInsnNode variable && isLocalLoad(variable.getOpcode())) {
                local = variable.var;
                opcode = variable.getOpcode();
            } else if (instruction instanceof IincInsnNode increment) {
                local = increment.var;
                opcode = Opcodes.IINC;
            } else {
                continue;
            }
            // The selected stack may only be read with ALOAD; a store or increment to its local
            // rejects the whole body.
            if (local == stackLocal) {
                if (opcode != Opcodes.ALOAD) {
                    return null;
                }
                continue;
            }
            // Locals with no live value at body entry are assigned inside the body and need no
            // capture.
            if (!hasLiveInValue(entry, local)) {
                continue;
            }
            EquipmentLiftPlan.Capture capture = liveInCapture(entry, local, opcode);
            if (capture == null) {
                return null;
            }
            EquipmentLiftPlan.Capture previous = captures.putIfAbsent(local, capture);
            if (previous != null && !previous.equals(capture)) {
                return null;
            }
        }
        return List.copyOf(captures.values());
    }

    private static Map<AbstractInsnNode, Integer> rawInstructionIndices(MethodNode method) {
        Map<AbstractInsnNode, Integer> result = new IdentityHashMap<>();
        int index = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            result.put(instruction, index++);
        }
        return result;
    }

    /**
     * Returns null for an instruction not in the method or past the end of the frame array. ASM
     * also leaves the frames of unreachable code null.
     */
    private static Frame<BasicValue> frameAt(Frame<BasicValue>[] frames,
            Map<AbstractInsnNode, Integer> rawIndices, AbstractInsnNode instruction) {
        Integer index = rawIndices.get(instruction);
        return index == null || index < 0 || index >= frames.length ? null : frames[index];
    }

    /**
     * Requires a static, concrete boolean method without annotations or try/catch whose last real
     * instruction is IRETURN. It must read the Inventory armor field exactly once and use no other
     * equipment source or getArmorSlots(). Returns null unless the whole iterator, loop and
     * compare shape matches.
     */
    private static EquipmentLiftPlan.ArmorColumnIteration analyzeArmorColumnIteration(ClassNode owner,
            MethodNode method, List<AbstractInsnNode> real) {
        if ((method.access & Opcodes.ACC_STATIC) == 0
                || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || !Type.getReturnType(method.desc).equals(Type.BOOLEAN_TYPE)
                || method.visibleAnnotations != null || method.invisibleAnnotations != null
                || !method.tryCatchBlocks.isEmpty() || real.isEmpty()
                || real.getLast().getOpcode() != Opcodes.IRETURN) {
            return null;
        }
        int sourceOrdinal = -1;
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof FieldInsnNode field && isInventoryArmorField(field)
                    && field.owner.equals("net/minecraft/world/entity/player/Inventory")) {
                if (sourceOrdinal >= 0) {
                    return null;
                }
                sourceOrdinal = index;
                continue;
            }
            if (equipmentReadSource(real, index) != null
                    || (instruction instanceof MethodInsnNode call
                    && (call.name.equals("getArmorSlots")
                    && call.desc.equals("()Ljava/lang/Iterable;")))) {
                return null;
            }
        }
        if (sourceOrdinal < 0) {
            return null;
        }
        IterationSource source = iterationSource(real, sourceOrdinal);
        if (source == null
                || source.source() != EquipmentLiftPlan.IterationSource.INVENTORY_ARMOR_LIST
                || source.resultOrdinal() + 1 >= real.size()) {
            return null;
        }
        IterationPrefix prefix = iterationPrefix(real, source.resultOrdinal());
        if (prefix == null) {
            return null;
        }
        int header = prefix.headerOrdinal();
        // Expected loop header: iterator.hasNext() check followed by iterator.next().
        if (header + 5 >= real.size()
                || !(real.get(header) instanceof VarInsnNode iteratorLoad)
                || iteratorLoad.getOpcode() != Opcodes.ALOAD
                || iteratorLoad.var != prefix.iteratorStore().var
                || !isIteratorHasNext(real.get(header + 1))
                || !(real.get(header + 2) instanceof JumpInsnNode exitJump)
                || exitJump.getOpcode() != Opcodes.IFEQ
                || !(real.get(header + 3) instanceof VarInsnNode nextReceiver)
                || nextReceiver.getOpcode() != Opcodes.ALOAD
                || nextReceiver.var != prefix.iteratorStore().var
                || !isIteratorNext(real.get(header + 4))) {
            return null;
        }
        // Iterator.next() returns Object, so the ItemStack cast is accepted but not required
        // before the ASTORE.
        int stackStoreOrdinal = header + 5;
        if (real.get(stackStoreOrdinal) instanceof TypeInsnNode cast
                && cast.getOpcode() == Opcodes.CHECKCAST && cast.desc.equals("net/minecraft/world/item/ItemStack")) {
            stackStoreOrdinal++;
        }
        if (stackStoreOrdinal >= real.size()
                || !(real.get(stackStoreOrdinal) instanceof VarInsnNode stackStore)
                || stackStore.getOpcode() != Opcodes.ASTORE) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        Integer exitOrdinal = targets.get(exitJump.label);
        int returnOrdinal = real.size() - 1;
        // The exit label must land after the element store and before the return, leaving room for
        // the comparison.
        if (exitOrdinal == null || exitOrdinal <= stackStoreOrdinal || exitOrdinal >= returnOrdinal) {
            return null;
        }
        int bodyStart = stackStoreOrdinal + 1;
        int backEdge = findIteratorBackEdge(real, targets, bodyStart, exitOrdinal, header);
        // The tail spans from just after the armor list read through the return, covering iterator
        // setup, the loop and the final comparison.
        int tailStart = source.resultOrdinal() + 1;
        if (backEdge < bodyStart
                || !hasSingleTerminalIteratorBackEdge(real, targets, bodyStart, exitOrdinal, header,
                backEdge)
                || hasUnsafeIterationControlFlow(real, targets, bodyStart, backEdge, header)
                || hasExternalEntry(method, targets, tailStart, returnOrdinal)
                || hasUnsafeStackTailControlFlow(real, targets, tailStart, returnOrdinal)
                || !hasEscapingIterationLocalWrite(real, targets, tailStart, backEdge, exitOrdinal)) {
            return null;
        }
        int counterLocal = positiveEscapingCounter(real, targets, bodyStart, backEdge, exitOrdinal,
                returnOrdinal);
        if (counterLocal < 0
                || !isPositiveCounterResult(real, targets, exitOrdinal, returnOrdinal, counterLocal)
                || !hasOnlyReadOnlyArmorAggregateOperations(real, tailStart, returnOrdinal)) {
            return null;
        }
        List<EquipmentLiftPlan.Capture> captures = armorColumnTailCaptures(owner, method, real,
                tailStart, returnOrdinal);
        // The counter must be among the tail's live-in captures as an int.
        if (captures == null || captures.stream().noneMatch(capture -> capture.local() == counterLocal
                && capture.descriptor().equals("I"))) {
            return null;
        }
        return new EquipmentLiftPlan.ArmorColumnIteration(method.name, method.desc, fingerprint(method),
                source.source(), source.operandOrdinal(), source.resultOrdinal(), "Lnet/minecraft/core/NonNullList;",
                tailStart, returnOrdinal, captures);
    }

    /**
     * The loop must close with exactly one GOTO to the header, placed just before the exit label.
     * Any other jump to the header, such as a continue, rejects the loop.
     */
    private static boolean hasSingleTerminalIteratorBackEdge(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int bodyStart, int exitOrdinal, int header, int backEdge) {
        if (backEdge != exitOrdinal - 1) {
            return false;
        }
        int matches = 0;
        for (int index = bodyStart; index < exitOrdinal; index++) {
            if (!(real.get(index) instanceof JumpInsnNode jump)
                    || !Integer.valueOf(header).equals(targets.get(jump.label))) {
                continue;
            }
            matches++;
            if (index != backEdge || jump.getOpcode() != Opcodes.GOTO) {
                return false;
            }
        }
        return matches == 1;
    }

    /**
     * The counter is the one local written in the loop body whose value is still read after the
     * loop exits; zero or several such locals reject. Every write must raise it by a positive
     * constant, and the body may read it only inside its own update, so it never steers the loop.
     * Returns -1 on any mismatch.
     */
    private static int positiveEscapingCounter(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int bodyStart, int backEdge, int exitOrdinal,
            int returnOrdinal) {
        Set<Integer> written = new HashSet<>();
        for (int index = bodyStart; index < backEdge; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof IincInsnNode increment) {
                written.add(increment.var);
            } else if (instruction instanceof VarInsnNode variable && isLocalStore(variable.getOpcode())) {
                written.add(variable.var);
            }
        }
        written.removeIf(local -> !localReadBeforeOverwrite(real, targets, exitOrdinal, returnOrdinal + 1,
                local));
        if (written.size() != 1) {
            return -1;
        }
        int counter = written.iterator().next();
        Set<Integer> permittedLoads = new HashSet<>();
        boolean updated = false;
        for (int index = bodyStart; index < backEdge; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof IincInsnNode increment && increment.var == counter) {
                if (increment.incr <= 0) {
                    return -1;
                }
                updated = true;
                continue;
            }
            if (!(instruction instanceof VarInsnNode variable && variable.var == counter
                    && isLocalStore(variable.getOpcode()))) {
                continue;
            }
            // Only "counter = counter + c" or "counter = c + counter" with a positive constant is accepted.
            if (variable.getOpcode() != Opcodes.ISTORE || index < bodyStart + 3
                    || real.get(index - 1).getOpcode() != Opcodes.IADD) {
                return -1;
            }
            AbstractInsnNode first = real.get(index - 3);
            AbstractInsnNode second = real.get(index - 2);
            Integer firstConstant = intConstant(first);
            Integer secondConstant = intConstant(second);
            if (first instanceof VarInsnNode load && load.getOpcode() == Opcodes.ILOAD
                    && load.var == counter && secondConstant != null && secondConstant > 0) {
                permittedLoads.add(index - 3);
            } else if (firstConstant != null && firstConstant > 0
                    && second instanceof VarInsnNode load
                    && load.getOpcode() == Opcodes.ILOAD && load.var == counter) {
                permittedLoads.add(index - 2);
            } else {
                return -1;
            }
            updated = true;
        }
        if (!updated) {
            return -1;
        }
        // Any other read of the counter in the body would let it affect the iteration, so it
        // rejects.
        for (int index = bodyStart; index < backEdge; index++) {
            if (real.get(index) instanceof VarInsnNode variable
                    && variable.var == counter && isLocalLoad(variable.getOpcode())
                    && !permittedLoads.contains(index)) {
                return -1;
            }
        }
        return counter;
    }

    /**
     * Accepts only a result that can flip from false to true as the counter grows. The shape is
     * two int loads, one of them the counter, then an IF_ICMP jump whose two paths push opposite
     * constants straight to the return. For "return count > limit" javac emits ILOAD count, ILOAD
     * limit, IF_ICMPLE to ICONST_0, with a fallthrough to ICONST_1. The branch path yields false
     * and the counter comes first, so IF_ICMPLE is accepted. Equality comparisons never match.
     */
    private static boolean isPositiveCounterResult(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int exitOrdinal, int returnOrdinal, int counterLocal) {
        if (exitOrdinal + 2 >= returnOrdinal
                || !(real.get(exitOrdinal) instanceof VarInsnNode firstLoad)
                || firstLoad.getOpcode() != Opcodes.ILOAD
                || !(real.get(exitOrdinal + 1) instanceof VarInsnNode secondLoad)
                || secondLoad.getOpcode() != Opcodes.ILOAD
                || !(real.get(exitOrdinal + 2) instanceof JumpInsnNode comparison)) {
            return false;
        }
        boolean counterFirst = firstLoad.var == counterLocal;
        boolean counterSecond = secondLoad.var == counterLocal;
        if (counterFirst == counterSecond) {
            return false;
        }
        Integer target = targets.get(comparison.label);
        Boolean targetResult = target == null ? null
                : constantBooleanPath(real, targets, target, returnOrdinal);
        Boolean fallthroughResult = constantBooleanPath(real, targets, exitOrdinal + 3,
                returnOrdinal);
        if (targetResult == null || fallthroughResult == null || targetResult.equals(fallthroughResult)) {
            return false;
        }
        boolean trueWhenBranchTaken = targetResult;
        int opcode = comparison.getOpcode();
        if (counterFirst) {
            return trueWhenBranchTaken
                    ? opcode == Opcodes.IF_ICMPGT || opcode == Opcodes.IF_ICMPGE
                    : opcode == Opcodes.IF_ICMPLT || opcode == Opcodes.IF_ICMPLE;
        }
        return trueWhenBranchTaken
                ? opcode == Opcodes.IF_ICMPLT || opcode == Opcodes.IF_ICMPLE
                : opcode == Opcodes.IF_ICMPGT || opcode == Opcodes.IF_ICMPGE;
    }

    // Returns the boolean constant pushed at start if it flows straight to the method's return, otherwise null.
    private static Boolean constantBooleanPath(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int start, int returnOrdinal) {
        if (start < 0 || start + 1 >= real.size()) {
            return null;
        }
        int constant = real.get(start).getOpcode();
        if (constant != Opcodes.ICONST_0 && constant != Opcodes.ICONST_1) {
            return null;
        }
        AbstractInsnNode next = real.get(start + 1);
        // IRETURN counts only when the constant sits just before the final return. Otherwise the
        // constant must be followed by a GOTO whose label resolves to the return.
        boolean reachesReturn = start + 1 == returnOrdinal && next.getOpcode() == Opcodes.IRETURN;
        if (!reachesReturn && next instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.GOTO) {
            reachesReturn = Integer.valueOf(returnOrdinal).equals(targets.get(jump.label));
        }
        return reachesReturn ? constant == Opcodes.ICONST_1 : null;
    }

}
