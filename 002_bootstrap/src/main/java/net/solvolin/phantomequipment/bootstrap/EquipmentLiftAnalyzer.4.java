package net.solvolin.phantomequipment.bootstrap;

import java.util.ArrayList;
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
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Recognises static boolean column predicates and numeric folds over equipment reads by matching
 * instruction shapes. Each matcher returns null or false at the first shape it does not accept, so
 * a partial match never yields a plan.
 */
final class EquipmentLiftAnalyzer {

    /** An equipment read and its ordinal among the real instructions. */
    private record ReadSite(int ordinal, EquipmentLiftPlan.ReadSource source) {}

    /** Owner local, slot key and first instruction of the code that produces one slot read. */
    private record ColumnProducer(int ownerLocal, String slotKey, int startOrdinal) {}

    /** One operand of a column predicate: its instruction ordinals and the successors of its jump. */
    private record ColumnAtom(int startOrdinal, int readOrdinal, int secondaryOrdinal, int terminalOrdinal,
                              int jumpOrdinal, int trueSuccessor, int falseSuccessor) {}

    /** A getItem() reference comparison used as a column operand. */
    private record ItemIdentityAtom(int getItemOrdinal, int jumpOrdinal, int trueSuccessor, int falseSuccessor) {}

    /** Basic interpreter that keeps the precise types of references and arrays. */
    private static final class TypedBasicInterpreter extends BasicInterpreter {
        private TypedBasicInterpreter() {
            super(Opcodes.ASM9);
        }

        @Override
        public BasicValue newValue(Type type) {
            // Without this, BasicInterpreter reports every reference as one generic value; keeping
            // the declared class lets frames be inspected for the actual types.
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) {
                return new BasicValue(type);
            }
            return super.newValue(type);
        }

        @Override
        public BasicValue merge(BasicValue value, BasicValue other) {
            if (value.equals(other)) {
                return value;
            }
            Type left = value.getType();
            Type right = other.getType();
            // Two different reference types merge to Object rather than to an unusable value, so a
            // local holding different classes on two incoming paths still reads as a reference.
            if (left != null && right != null
                    && (left.getSort() == Type.OBJECT || left.getSort() == Type.ARRAY)
                    && (right.getSort() == Type.OBJECT || right.getSort() == Type.ARRAY)) {
                return new BasicValue(Type.getObjectType("java/lang/Object"));
            }
            return super.merge(value, other);
        }
    }

    /**
     * Matches {@code getItem()} compared by reference ({@code IF_ACMPEQ}/{@code IF_ACMPNE})
     * against exactly one loaded value: a local, a static field, or a field, cast or
     * read-only accessor applied to such a value.
     */
    private static ItemIdentityAtom itemIdentityAtom(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets, int readOrdinal) {
        // Needs room after the read for getItem, at least one loaded operand and the jump. The
        // scan covers at most the seven instructions after getItem. Example: read at 10, getItem
        // at 11, ALOAD at 12 and IF_ACMPNE at 13 give true successor 14 and false successor the
        // jump target.
        if (readOrdinal + 3 >= real.size()
                || !(real.get(readOrdinal + 1) instanceof MethodInsnNode getItem)
                || !getItem.owner.equals("net/minecraft/world/item/ItemStack")
                || !getItem.name.equals("getItem")
                || !getItem.desc.equals("()Lnet/minecraft/world/item/Item;")) {
            return null;
        }
        // depth counts loaded operands besides getItem's result. Only loads raise it; field reads,
        // casts and accessors need an operand already loaded.
        int depth = 0;
        int max = Math.min(real.size(), readOrdinal + 9);
        for (int index = readOrdinal + 2; index < max; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof JumpInsnNode jump
                    && (jump.getOpcode() == Opcodes.IF_ACMPEQ || jump.getOpcode() == Opcodes.IF_ACMPNE)) {
                Integer target = targets.get(jump.label);
                // Only a single compared operand may be on the stack at the jump.
                if (depth != 1 || target == null) {
                    return null;
                }
                int successor = index + 1;
                return new ItemIdentityAtom(readOrdinal + 1, index,
                        jump.getOpcode() == Opcodes.IF_ACMPEQ ? target : successor,
                        jump.getOpcode() == Opcodes.IF_ACMPNE ? target : successor);
            }
            if (instruction instanceof VarInsnNode variable
                    && variable.getOpcode() == Opcodes.ALOAD) {
                depth++;
            } else if (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC
                    && Type.getType(field.desc).getSort() == Type.OBJECT) {
                depth++;
            } else if (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETFIELD
                    && depth >= 1
                    && Type.getType(field.desc).getSort() == Type.OBJECT) {
                // Reading a field of a loaded reference keeps the depth.
                continue;
            } else if (instruction instanceof TypeInsnNode cast
                    && cast.getOpcode() == Opcodes.CHECKCAST
                    && depth >= 1) {
                // A cast of a loaded reference keeps the depth.
            } else if (instruction instanceof MethodInsnNode accessor
                    && depth >= 1
                    && isProvenReadOnlyGuardAccessor(accessor)) {
                // A read-only accessor on a loaded reference keeps the depth.
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Checks that the forward arm of a conditional jump reads no equipment, loads neither
     * the owner nor a derived local, throws, synchronises or switches, and leaves the arm
     * only toward a constant boolean return.
     */
    private static boolean independentForwardArm(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
                                                 int jumpOrdinal, int ownerLocal, Set<Integer> internalLocals) {
        // Only IFEQ, IFNE and reference comparisons open an arm. The arm runs from the instruction
        // after the jump up to, but not including, the jump target.
        if (jumpOrdinal < 0 || jumpOrdinal >= real.size()
                || !(real.get(jumpOrdinal) instanceof JumpInsnNode jump)
                || !(jump.getOpcode() == Opcodes.IFEQ || jump.getOpcode() == Opcodes.IFNE
                || jump.getOpcode() == Opcodes.IF_ACMPEQ || jump.getOpcode() == Opcodes.IF_ACMPNE)) {
            return false;
        }
        Integer continuation = targets.get(jump.label);
        // An unknown target, a backward target or an empty arm rejects the jump.
        if (continuation == null || continuation <= jumpOrdinal + 1) {
            return false;
        }
        for (int index = jumpOrdinal + 1; index < continuation; index++) {
            AbstractInsnNode instruction = real.get(index);
            // A nested jump may stay inside the arm or land exactly on its end. One that leaves
            // past the end must land on a constant 0 or 1 followed by IRETURN, and one aimed
            // before the arm rejects it.
            if (equipmentReadSource(real, index) != null
                    || instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode
                    || instruction.getOpcode() == Opcodes.ATHROW
                    || instruction.getOpcode() == Opcodes.MONITORENTER
                    || instruction.getOpcode() == Opcodes.MONITOREXIT
                    || instruction instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ALOAD
                    && (variable.var == ownerLocal || internalLocals.contains(variable.var))
                    || instruction instanceof JumpInsnNode nested
                    && (targets.get(nested.label) == null || targets.get(nested.label) < jumpOrdinal + 1
                    || targets.get(nested.label) > continuation && !isConstantBooleanReturn(real, targets.get(nested.label)))) {
                return false;
            }
            int opcode = instruction.getOpcode();
            // Of the return opcodes, only IRETURN directly after ICONST_0 or ICONST_1 is accepted,
            // so the arm can leave the method with a constant boolean but never with a computed
            // value.
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN
                    && (opcode != Opcodes.IRETURN || index == 0
                    || (real.get(index - 1).getOpcode() != Opcodes.ICONST_0
                    && real.get(index - 1).getOpcode() != Opcodes.ICONST_1))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isConstantBooleanReturn(List<AbstractInsnNode> real, int target) {
        return target >= 0 && target + 1 < real.size()
                && (real.get(target).getOpcode() == Opcodes.ICONST_0 || real.get(target).getOpcode() == Opcodes.ICONST_1)
                && real.get(target + 1).getOpcode() == Opcodes.IRETURN;
    }

    /**
     * Returns, in first-use order, the locals read or incremented in [start, end) that hold a
     * value on entry and are not in internalLocals. Returns null if analysis fails, no frame
     * exists at start, the stack there is not empty, or a capture cannot be built. An empty list
     * means no such local is used.
     */
    private static List<EquipmentLiftPlan.Capture> sliceCaptures(ClassNode owner, MethodNode method, List<AbstractInsnNode> real, int start, int end, Set<Integer> internalLocals) {
        Frame<BasicValue>[] frames;
        try {
            // Any analysis failure, including runtime exceptions from the interpreter, makes the
            // slice unusable instead of propagating.
            frames = new Analyzer<>(new TypedBasicInterpreter()).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException exception) {
            return null;
        }
        Map<AbstractInsnNode, Integer> indices = rawInstructionIndices(method);
        Frame<BasicValue> frame = frameAt(frames, indices, real.get(start));
        // The slice must begin with an empty operand stack, so no value computed before start
        // flows into it.
        if (frame == null || frame.getStackSize() != 0) {
            return null;
        }
        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        for (int index = start; index < end; index++) {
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
            // Only the frame at start is consulted, so liveness is judged on entry to the slice,
            // not at each use.
            if (!internalLocals.contains(local) && hasLiveInValue(frame, local)) {
                EquipmentLiftPlan.Capture capture = liveInCapture(frame, local, opcode);
                if (capture == null) {
                    return null;
                }
                // A capture depends on the opcode as well as the local, so a later use of the same
                // local whose capture differs rejects the slice.
                var previous = captures.putIfAbsent(local, capture);
                if (previous != null && !previous.equals(capture)) {
                    return null;
                }
            }
        }
        return List.copyOf(captures.values());
    }

    /**
     * Matches a private static fold whose last argument is the numeric accumulator, with one
     * entity/slot equipment read and one external fold call whose result is stored in the
     * accumulator.
     */
    private static EquipmentLiftPlan.Fold analyzeFold(MethodNode method, List<AbstractInsnNode> real) {
        // Only private static methods without annotations or exception handlers qualify.
        if ((method.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) != (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)
                || method.visibleAnnotations != null
                || method.invisibleAnnotations != null
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        Type returnType = Type.getReturnType(method.desc);
        char descriptor = numericDescriptor(returnType);
        // A zero descriptor means the return type is not numeric.
        if (descriptor == 0) {
            return null;
        }
        Type[] arguments = Type.getArgumentTypes(method.desc);
        // The accumulator is the last argument and shares the return type; for a descriptor ending
        // in "I)I" it is the int in the last argument's slot.
        if (arguments.length == 0 || !arguments[arguments.length - 1].equals(returnType)) {
            return null;
        }
        int neutralLocal = argumentLocal(arguments, arguments.length - 1);
        int readOrdinal = -1;
        int reads = 0;
        Map<LabelNode, Integer> targets = instructionIndices(method);
        int externalReduces = 0;
        MethodInsnNode externalReduce = null;
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            if (isEquipmentRead(instruction)) {
                readOrdinal = index;
                reads++;
                continue;
            }
            if (hasUnsafeFoldOpcode(instruction, targets, index)) {
                return null;
            }
            if (instruction instanceof MethodInsnNode call) {
                // getItem may appear any number of times and is not counted as the fold call.
                if (call.owner.equals("net/minecraft/world/item/ItemStack")
                        && call.name.equals("getItem")
                        && call.desc.equals("()Lnet/minecraft/world/item/Item;")) {
                    continue;
                }
                if (!isExternalFoldCall(call, returnType)) {
                    return null;
                }
                externalReduces++;
                externalReduce = call;
            }
        }
        // Exactly one equipment read and one external fold call are allowed. A read ordinal of at
        // least 2 leaves room for the entity and slot loads checked next.
        if (reads != 1 || readOrdinal < 2 || externalReduces != 1 || externalReduce == null) {
            return null;
        }
        if (!isEntityAndSlotLocalProducer(real, readOrdinal)) {
            return null;
        }
        // These casts rely on isEntityAndSlotLocalProducer having matched loads at the two
        // instructions before the read.
        VarInsnNode entity = (VarInsnNode) real.get(readOrdinal - 2);
        VarInsnNode slot = (VarInsnNode) real.get(readOrdinal - 1);
        Type entityType = argumentTypeAtLocal(arguments, entity.var);
        Type slotType = argumentTypeAtLocal(arguments, slot.var);
        if (!isReferenceOwnerType(entityType)
                || slotType == null
                || !slotType.getDescriptor().equals("Lnet/minecraft/world/entity/EquipmentSlot;")
                || !foldResultStoredInAccumulator(real, externalReduce, neutralLocal, returnType)) {
            return null;
        }
        return new EquipmentLiftPlan.Fold(method.name, method.desc, fingerprint(method), entity.var, slot.var, neutralLocal, descriptor);
    }

    /**
     * Matches a static boolean method that combines two or more equipment reads of one
     * source and one owner, each on a distinct slot, into a positive AND or OR column.
     */
    private static EquipmentLiftPlan.Column analyzeColumn(MethodNode method, List<AbstractInsnNode> real) {
        // Abstract and native methods are excluded because they have no instructions to match.
        if ((method.access & Opcodes.ACC_STATIC) == 0
                || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || !Type.getReturnType(method.desc).equals(Type.BOOLEAN_TYPE)
                || method.visibleAnnotations != null
                || method.invisibleAnnotations != null
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        List<ReadSite> reads = new ArrayList<>();
        for (int index = 0; index < real.size(); index++) {
            EquipmentLiftPlan.ReadSource source = equipmentReadSource(real, index);
            if (source != null) {
                reads.add(new ReadSite(index, source));
            }
        }
        if (reads.size() < 2) {
            return null;
        }
        EquipmentLiftPlan.ReadSource source = reads.getFirst().source();
        // Sources are compared by identity, and mixing them rejects the method.
        if (reads.stream().anyMatch(site -> site.source() != source)) {
            return null;
        }
        int ownerLocal = -1;
        Set<String> producerSlots = new HashSet<>();
        Map<LabelNode, Integer> targets = instructionIndices(method);
        List<ColumnAtom> atoms = new ArrayList<>(reads.size());
        List<Integer> readOrdinals = new ArrayList<>(reads.size());
        for (ReadSite read : reads) {
            int readOrdinal = read.ordinal();
            ColumnProducer producer = columnProducer(real, readOrdinal, source);
            if (producer == null) {
                return null;
            }
            if (ownerLocal < 0) {
                ownerLocal = producer.ownerLocal();
            } else if (ownerLocal != producer.ownerLocal()) {
                return null;
            }
            producerSlots.add(producer.slotKey());
            readOrdinals.add(readOrdinal);
            ColumnAtom atom = columnAtom(method, real, targets, readOrdinal, source);
            if (atom == null) {
                return null;
            }
            atoms.add(atom);
        }
        // A duplicate slot makes the set smaller than the read count and rejects the column, so
        // the reported slot count always equals the number of reads.
        if (producerSlots.size() != reads.size()) {
            return null;
        }
        // The shared owner local must be an argument whose type isReferenceOwnerType accepts.
        Type ownerType = argumentTypeAtLocal(Type.getArgumentTypes(method.desc), ownerLocal);
        if (!isReferenceOwnerType(ownerType)) {
            return null;
        }
        if (!isPositiveColumnPredicate(real, targets, atoms)
                || hasUnexpectedColumnOperation(real, readOrdinals, atoms)) {
            return null;
        }
        return new EquipmentLiftPlan.Column(method.name, method.desc, fingerprint(method), source, ownerLocal, producerSlots.size());
    }

    /**
     * A missing producer (start < 0) rejects the atom in every shape.
     */
    private static ColumnAtom columnAtom(MethodNode method, List<AbstractInsnNode> real,
                                         Map<LabelNode, Integer> targets, int readOrdinal,
                                         EquipmentLiftPlan.ReadSource source) {
        ColumnProducer producer = columnProducer(real, readOrdinal, source);
        int start = producer == null ? -1 : producer.startOrdinal();
        int secondary = -1;
        int terminal;
        EquipmentLiftPlan.Any direct = directPredicatePlan(method, real, readOrdinal, source);
        // A direct predicate whose runtime method name contains SlotEmpty is not used. The read
        // then falls through to the getItem/INSTANCEOF or identity shapes.
        if (direct != null && !direct.runtimeMethod().contains("SlotEmpty")) {
            terminal = direct.predicateOrdinal();
        } else if (readOrdinal + 3 < real.size()
                && real.get(readOrdinal + 1) instanceof MethodInsnNode getItem
                && getItem.owner.equals("net/minecraft/world/item/ItemStack")
                && getItem.name.equals("getItem")
                && getItem.desc.equals("()Lnet/minecraft/world/item/Item;")
                && real.get(readOrdinal + 2) instanceof TypeInsnNode instanceOf
                && instanceOf.getOpcode() == Opcodes.INSTANCEOF) {
            // For getItem followed by INSTANCEOF, getItem is the secondary call and INSTANCEOF the
            // terminal.
            secondary = readOrdinal + 1;
            terminal = readOrdinal + 2;
        } else {
            // Otherwise the operand can only be a getItem() reference comparison.
            ItemIdentityAtom identity = itemIdentityAtom(real, targets, readOrdinal);
            if (identity == null || start < 0) {
                return null;
            }
            // An identity atom uses its jump as the terminal, so no further jump is expected.
            return new ColumnAtom(start, readOrdinal, identity.getItemOrdinal(),
                    identity.jumpOrdinal(), identity.jumpOrdinal(),
                    identity.trueSuccessor(), identity.falseSuccessor());
        }
        // The terminal must be followed directly by IFEQ or IFNE. IFNE jumps on true, so its
        // target is the true successor; for IFEQ the fall-through is.
        int jumpOrdinal = terminal + 1;
        if (start < 0
                || jumpOrdinal >= real.size()
                || !(real.get(jumpOrdinal) instanceof JumpInsnNode jump)
                || !(jump.getOpcode() == Opcodes.IFEQ || jump.getOpcode() == Opcodes.IFNE)) {
            return null;
        }
        Integer target = targets.get(jump.label);
        if (target == null) {
            return null;
        }
        int fallthrough = jumpOrdinal + 1;
        return new ColumnAtom(start, readOrdinal, secondary, terminal, jumpOrdinal,
                jump.getOpcode() == Opcodes.IFNE ? target : fallthrough,
                jump.getOpcode() == Opcodes.IFEQ ? target : fallthrough);
    }

    /**
     * The AND form is tried first, and each form builds its own set of allowed jumps.
     */
    private static boolean isPositiveColumnPredicate(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets, List<ColumnAtom> atoms) {
        return isPositiveColumnForm(real, targets, atoms, EquipmentLiftPlan.GuardForm.POSITIVE_AND)
                || isPositiveColumnForm(real, targets, atoms, EquipmentLiftPlan.GuardForm.POSITIVE_OR);
    }

    /**
     * In the AND form, each atom's true successor is the next atom's start and all false
     * successors agree; OR swaps the roles. Example: two atoms starting at 0 and 5 form an AND
     * when atom 0 goes true to 5, both go false to F, the last goes true to T, T holds ICONST_1
     * and F holds ICONST_0.
     */
    private static boolean isPositiveColumnForm(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
                                                List<ColumnAtom> atoms, EquipmentLiftPlan.GuardForm form) {
        Integer shortCircuit = null;
        int fallthrough = -1;
        Set<Integer> allowedJumps = new HashSet<>();
        for (int index = 0; index < atoms.size(); index++) {
            ColumnAtom atom = atoms.get(index);
            // Atoms must be strictly ordered, each starting after the previous atom's jump.
            if (index > 0 && atom.startOrdinal() <= atoms.get(index - 1).jumpOrdinal()) {
                return false;
            }
            allowedJumps.add(atom.jumpOrdinal());
            int continuation = form == EquipmentLiftPlan.GuardForm.POSITIVE_AND
                    ? atom.trueSuccessor() : atom.falseSuccessor();
            int candidateShortCircuit = form == EquipmentLiftPlan.GuardForm.POSITIVE_AND
                    ? atom.falseSuccessor() : atom.trueSuccessor();
            if (shortCircuit == null) {
                shortCircuit = candidateShortCircuit;
            } else if (shortCircuit != candidateShortCircuit) {
                return false;
            }
            if (index + 1 < atoms.size()) {
                if (continuation != atoms.get(index + 1).startOrdinal()) {
                    return false;
                }
            } else {
                fallthrough = continuation;
            }
        }
        if (shortCircuit == null || fallthrough < 0) {
            return false;
        }
        int trueIndex = form == EquipmentLiftPlan.GuardForm.POSITIVE_AND ? fallthrough : shortCircuit;
        int falseIndex = form == EquipmentLiftPlan.GuardForm.POSITIVE_AND ? shortCircuit : fallthrough;
        int terminalJump = atoms.getLast().jumpOrdinal();
        // Both outcomes must lie after the last jump, so no outcome leads back into the atoms.
        if (trueIndex <= terminalJump || falseIndex <= terminalJump) {
            return false;
        }
        // These calls must run before the jump scan below, because they add the GOTO to the shared
        // return to allowedJumps.
        int trueExit = constantBooleanExit(real, targets, trueIndex, Opcodes.ICONST_1, allowedJumps);
        int falseExit = constantBooleanExit(real, targets, falseIndex, Opcodes.ICONST_0, allowedJumps);
        // Both constants must reach the same IRETURN. This accepts ICONST_1, GOTO L, ICONST_0, L:
        // IRETURN (or the same with the constants swapped) and rejects a separate IRETURN after
        // each constant.
        if (trueExit < 0 || trueExit != falseExit) {
            return false;
        }
        // Any jump other than the column's own jumps rejects the column.
        for (int index = 0; index < real.size(); index++) {
            if (real.get(index) instanceof JumpInsnNode && !allowedJumps.contains(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the ordinal of the IRETURN reached from the constant, either directly or through one
     * GOTO, or -1.
     */
    private static int constantBooleanExit(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
                                           int constantOrdinal, int constantOpcode, Set<Integer> allowedJumps) {
        if (constantOrdinal < 0 || constantOrdinal + 1 >= real.size()
                || real.get(constantOrdinal).getOpcode() != constantOpcode) {
            return -1;
        }
        int returnOrdinal = constantOrdinal + 1;
        if (real.get(returnOrdinal).getOpcode() == Opcodes.IRETURN) {
            return returnOrdinal;
        }
        if (!(real.get(returnOrdinal) instanceof JumpInsnNode jump) || jump.getOpcode() != Opcodes.GOTO) {
            return -1;
        }
        Integer target = targets.get(jump.label);
        if (target == null || target >= real.size() || real.get(target).getOpcode() != Opcodes.IRETURN) {
            return -1;
        }
        // The GOTO to the shared return is recorded so the later jump scan accepts it.
        allowedJumps.add(returnOrdinal);
        return target;
    }

    /**
     * Reports field and array stores, allocation, throws, monitors, switches, invokedynamic
     * and calls other than the column's own reads and predicates.
     */
    private static boolean hasUnexpectedColumnOperation(List<AbstractInsnNode> real, List<Integer> reads,
                                                        List<ColumnAtom> atoms) {
        // Permitted calls are the reads, each atom's terminal and its getItem. Any other invoke
        // must be a proven read-only accessor.
        Set<Integer> allowedCalls = new HashSet<>(reads);
        for (ColumnAtom atom : atoms) {
            allowedCalls.add(atom.terminalOrdinal());
            if (atom.secondaryOrdinal() >= 0) {
                allowedCalls.add(atom.secondaryOrdinal());
            }
        }
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            // IASTORE through SASTORE covers all eight array-store opcodes.
            if (instruction instanceof InvokeDynamicInsnNode
                    || instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode
                    || opcode == Opcodes.PUTSTATIC || opcode == Opcodes.PUTFIELD
                    || opcode == Opcodes.ATHROW || opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT || opcode == Opcodes.NEW
                    || opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE) {
                return true;
            }
            if (instruction instanceof MethodInsnNode call
                    && !allowedCalls.contains(index)
                    && !isProvenReadOnlyGuardAccessor(call)) {
                return true;
            }
        }
        return false;
    }

}
