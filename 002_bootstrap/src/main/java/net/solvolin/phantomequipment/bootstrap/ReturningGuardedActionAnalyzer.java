/*
 * Scans a method for one bytecode shape: an armor-slot ItemStack read, an optional cast and local
 * store/reload pairs, a getItem call, then INSTANCEOF with IFEQ, whose fall-through block (the
 * action) runs up to the jump target and must hold an ARETURN. analyze tries each position in real
 * as the read, matches it with source and predicate, then rejects the match through a chain of
 * checks: control-flow shape, single stores to internal locals, no region-written local read after
 * the merge, and no escape of the read value. Escape tracking uses an ASM Analyzer run with
 * SelectedStackInterpreter. The locals the region loads are typed by a second Analyzer run with
 * TypedInterpreter and returned as captures. Positions passed between methods are ordinals into
 * real, compared with label ordinals from instructionIndices, while Analyzer frames are looked up
 * by raw indices into method.instructions.
 */
package net.solvolin.phantomequipment.bootstrap;

import java.util.HashMap;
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

/// Finds an armor slot read followed by an instanceof guard whose action region returns a reference,
/// using value-flow analysis to check that the selected ItemStack reference does not escape that action.
final class ReturningGuardedActionAnalyzer {
    /**
     * Internal names with slashes, used both for owner checks and to build the method descriptors
     * matched below.
     */
    private static final String PLAYER = "net/minecraft/world/entity/player/Player";
    private static final String INVENTORY = "net/minecraft/world/entity/player/Inventory";
    private static final String ITEM_STACK = "net/minecraft/world/item/ItemStack";
    private static final String EQUIPMENT_SLOT = "net/minecraft/world/entity/EquipmentSlot";

    private ReturningGuardedActionAnalyzer() {
    }

    /**
     * Returns a plan for the first read ordinal that passes every check, in instruction order, or
     * null when none does.
     */
    static EquipmentLiftPlan.ReturningGuardedAction analyze(ClassNode owner, MethodNode method,
            List<AbstractInsnNode> real) {
        Type returnType = Type.getReturnType(method.desc);
        // Up-front filters: the method must return an object or array, have no exception handlers
        // and hold at least 10 real instructions.
        if ((returnType.getSort() != Type.OBJECT && returnType.getSort() != Type.ARRAY) || !method.tryCatchBlocks.isEmpty()
                || real.size() < 10) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        // Every ordinal is tried as the read call, so a failed candidate only skips that position
        // and the scan goes on.
        for (int readOrdinal = 0; readOrdinal < real.size(); readOrdinal++) {
            Source source = source(real, readOrdinal);
            if (source == null) {
                continue;
            }
            Predicate predicate = predicate(real, targets, readOrdinal);
            // Enforces the ordering source start < action start < merge < real.size(), so the
            // action has at least one instruction and an instruction exists at the merge point.
            if (predicate == null || predicate.mergeOrdinal() <= predicate.actionStartOrdinal()
                    || predicate.mergeOrdinal() >= real.size()
                    || source.startOrdinal() >= predicate.actionStartOrdinal()) {
                continue;
            }
            Set<Integer> internalLocals = predicate.internalLocals();
            // The local holding the read's owner must not be one of the guard's own locals. The
            // checks then run from cheapest to the two Analyzer passes.
            if (internalLocals.contains(source.ownerLocal())
                    || !safeControlFlow(method, real, targets, source.startOrdinal(),
                    predicate.actionStartOrdinal(), predicate.mergeOrdinal())
                    || !singleDefinitionInternalLocals(real, internalLocals, source.startOrdinal(),
                    predicate.mergeOrdinal())
                    || writtenLocalsEscape(real, source.startOrdinal(), predicate.mergeOrdinal())
                    || selectedStackEscapes(owner, method, real, readOrdinal, predicate.actionStartOrdinal(),
                    predicate.mergeOrdinal())) {
                continue;
            }
            List<EquipmentLiftPlan.Capture> captures = captures(owner, method, real, source.startOrdinal(),
                    predicate.mergeOrdinal(), internalLocals);
            if (captures == null) {
                continue;
            }
            // The slot becomes a one-bit mask: HEAD has index 3, giving 1 << 3 = 8, and FEET gives
            // 1.
            return new EquipmentLiftPlan.ReturningGuardedAction(method.name, method.desc,
                    EquipmentLiftAnalyzer.fingerprint(method), source.source(), source.ownerLocal(),
                    source.startOrdinal(), predicate.actionStartOrdinal(), predicate.mergeOrdinal(),
                    1 << source.armorSlotIndex(), captures);
        }
        return null;
    }

    /**
     * Matches the read call at readOrdinal by looking back at the instructions that feed it, and
     * returns where that feeding sequence starts and which local supplies its owner.
     */
    private static Source source(List<AbstractInsnNode> real, int readOrdinal) {
        // First shape: ALOAD, GETSTATIC of an EquipmentSlot constant, then an instance
        // getItemBySlot call. The owner class of that call is not checked.
        if (readOrdinal >= 2 && real.get(readOrdinal) instanceof MethodInsnNode read
                && isInstanceCall(read) && read.name.equals("getItemBySlot")
                && read.desc.equals("(L" + EQUIPMENT_SLOT + ";)L" + ITEM_STACK + ";")
                && real.get(readOrdinal - 2) instanceof VarInsnNode owner && owner.getOpcode() == Opcodes.ALOAD
                && real.get(readOrdinal - 1) instanceof FieldInsnNode slot
                && slot.getOpcode() == Opcodes.GETSTATIC && slot.owner.equals(EQUIPMENT_SLOT)) {
            // Only the four armor constants map to an index. Any other slot name yields null, and
            // because the second shape needs a call named get, the method ends with null.
            Integer armorIndex = armorIndex(slot.name);
            if (armorIndex != null) {
                return new Source(EquipmentLiftPlan.ReadSource.ENTITY_SLOT, owner.var, readOrdinal - 2, armorIndex);
            }
        }
        // Second shape: GETFIELD Inventory.armor, an int constant, then an instance get(int) call.
        if (readOrdinal >= 3 && real.get(readOrdinal) instanceof MethodInsnNode read
                && isInstanceCall(read) && read.name.equals("get") && read.desc.equals("(I)Ljava/lang/Object;")
                && real.get(readOrdinal - 2) instanceof FieldInsnNode armor
                && armor.getOpcode() == Opcodes.GETFIELD && armor.owner.equals(INVENTORY)
                && armor.name.equals("armor") && armor.desc.equals("Lnet/minecraft/core/NonNullList;")) {
            // The index must come from an ICONST form in the range 0 to 3. For example ICONST_2
            // gives 2, while ICONST_M1 gives -1 and is rejected.
            Integer armorIndex = intConstant(real.get(readOrdinal - 1));
            if (armorIndex == null || armorIndex < 0 || armorIndex > 3) {
                return null;
            }
            // Inventory loaded straight from a local, so the read sequence starts three
            // instructions back.
            if (real.get(readOrdinal - 3) instanceof VarInsnNode inventory && inventory.getOpcode() == Opcodes.ALOAD) {
                return new Source(EquipmentLiftPlan.ReadSource.INVENTORY_ARMOR_LIST, inventory.var,
                        readOrdinal - 3, armorIndex);
            }
            // Inventory fetched by an instance Player.getInventory() call, so the sequence starts
            // four back and the owner local is the player's.
            if (readOrdinal >= 4 && real.get(readOrdinal - 4) instanceof VarInsnNode player
                    && player.getOpcode() == Opcodes.ALOAD
                    && real.get(readOrdinal - 3) instanceof MethodInsnNode getInventory
                    && isInstanceCall(getInventory) && getInventory.owner.equals(PLAYER)
                    && getInventory.name.equals("getInventory")
                    && getInventory.desc.equals("()L" + INVENTORY + ";")) {
                return new Source(EquipmentLiftPlan.ReadSource.INVENTORY_ARMOR_LIST, player.var,
                        readOrdinal - 4, armorIndex);
            }
            return null;
        }
        return null;
    }

    /**
     * Walks forward from the read with a cursor. Optional steps advance it only when they match,
     * while required steps return null on mismatch.
     */
    private static Predicate predicate(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
            int readOrdinal) {
        int cursor = readOrdinal + 1;
        Set<Integer> internalLocals = new HashSet<>();
        // An optional CHECKCAST to ItemStack, as follows the Object-returning get(int).
        if (cursor < real.size() && real.get(cursor) instanceof TypeInsnNode checkcast
                && checkcast.getOpcode() == Opcodes.CHECKCAST
                && checkcast.desc.equals(ITEM_STACK)) {
            cursor++;
        }
        // A store must be followed at once by a load of the same local. That local then counts as
        // internal to the guard.
        if (cursor < real.size() && real.get(cursor) instanceof VarInsnNode stackStore
                && stackStore.getOpcode() == Opcodes.ASTORE) {
            if (cursor + 1 >= real.size()
                    || !(real.get(cursor + 1) instanceof VarInsnNode stackLoad)
                    || stackLoad.getOpcode() != Opcodes.ALOAD || stackLoad.var != stackStore.var) {
                return null;
            }
            internalLocals.add(stackStore.var);
            cursor += 2;
        }
        // The getItem call on ItemStack is mandatory.
        if (cursor >= real.size() || !(real.get(cursor) instanceof MethodInsnNode getItem)
                || !isInstanceCall(getItem) || !getItem.owner.equals(ITEM_STACK)
                || !getItem.name.equals("getItem") || !getItem.desc.equals("()L"
                + "net/minecraft/world/item/Item" + ";")) {
            return null;
        }
        cursor++;
        if (cursor < real.size() && real.get(cursor) instanceof VarInsnNode itemStore
                && itemStore.getOpcode() == Opcodes.ASTORE) {
            // Same store/reload rule for the Item. Set.add returns false if this local equals the
            // stack local, so reusing one local for both rejects the match.
            if (cursor + 1 >= real.size()
                    || !(real.get(cursor + 1) instanceof VarInsnNode itemLoad)
                    || itemLoad.getOpcode() != Opcodes.ALOAD || itemLoad.var != itemStore.var
                    || !internalLocals.add(itemStore.var)) {
                return null;
            }
            cursor += 2;
        }
        // The guard must be INSTANCEOF immediately followed by IFEQ, so the action is the path
        // taken when the check succeeds.
        if (cursor + 1 >= real.size()
                || !(real.get(cursor) instanceof TypeInsnNode instanceOf)
                || instanceOf.getOpcode() != Opcodes.INSTANCEOF
                || !(real.get(cursor + 1) instanceof JumpInsnNode guard)
                || guard.getOpcode() != Opcodes.IFEQ) {
            return null;
        }
        // The IFEQ label's ordinal is the merge point. For example, with IFEQ at ordinal 8 the
        // action starts at 9, and a label mapping to 9 or lower is rejected, which leaves an empty
        // or backward action.
        Integer merge = targets.get(guard.label);
        if (merge == null || merge <= cursor + 2) {
            return null;
        }
        return new Predicate(cursor + 2, merge, Set.copyOf(internalLocals));
    }

    /**
     * Checks the region from regionStart up to, but not including, merge. The guard part before
     * actionStart may only read, while the action may return a reference but must not loop, throw
     * or synchronize.
     */
    private static boolean safeControlFlow(MethodNode method, List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int regionStart, int actionStart, int merge) {
        // The removed range is inclusive and excludes regionStart and merge, so outside jumps may
        // still land on the region's first instruction or on the merge point.
        if (hasExternalEntry(real, targets, regionStart + 1, merge - 1)) {
            return false;
        }
        boolean actionReturn = false;
        for (int index = regionStart; index < merge; index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            // Switches, subroutines, throws, monitors and every non-reference return reject the
            // region outright.
            if (instruction instanceof TableSwitchInsnNode || instruction instanceof LookupSwitchInsnNode
                    || opcode == Opcodes.JSR || opcode == Opcodes.RET
                    || opcode == Opcodes.ATHROW || opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT || opcode == Opcodes.IRETURN
                    || opcode == Opcodes.LRETURN || opcode == Opcodes.FRETURN
                    || opcode == Opcodes.DRETURN || opcode == Opcodes.RETURN) {
                return false;
            }
            // ARETURN is allowed only inside the action and is skipped before the jump checks.
            if (opcode == Opcodes.ARETURN) {
                if (index < actionStart) {
                    return false;
                }
                actionReturn = true;
                continue;
            }
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                // Jumps must stay within regionStart..merge and point strictly forward. A target
                // at or before the jump itself, which would form a loop, is rejected, and so is a
                // label with no known ordinal.
                if (target == null || target < regionStart || target > merge || target <= index) {
                    return false;
                }
            }
            // Before the action starts, no field or array store, allocation or invokedynamic may
            // appear, and only the accessor calls the guard pattern itself uses.
            if (index < actionStart) {
                if (opcode == Opcodes.PUTFIELD || opcode == Opcodes.PUTSTATIC
                        || opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE
                        || opcode == Opcodes.NEW || instruction instanceof InvokeDynamicInsnNode) {
                    return false;
                }
                if (instruction instanceof MethodInsnNode call && !isGuardAccessor(call)) {
                    return false;
                }
            }
        }
        // At least one ARETURN must have been seen in the action.
        return actionReturn && method.instructions.size() > 0;
    }

    /**
     * Allows Player.getInventory, any instance get(int) returning Object, any instance
     * getItemBySlot, and ItemStack.getItem. The get and getItemBySlot owners are not checked.
     */
    private static boolean isGuardAccessor(MethodInsnNode call) {
        if (call.owner.equals(PLAYER) && call.name.equals("getInventory")
                && call.desc.equals("()L" + INVENTORY + ";") && isInstanceCall(call)) {
            return true;
        }
        if (call.name.equals("get") && call.desc.equals("(I)Ljava/lang/Object;") && isInstanceCall(call)) {
            return true;
        }
        if (call.name.equals("getItemBySlot")
                && call.desc.equals("(L" + EQUIPMENT_SLOT + ";)L" + ITEM_STACK + ";")
                && isInstanceCall(call)) {
            return true;
        }
        return call.owner.equals(ITEM_STACK) && call.name.equals("getItem")
                && call.desc.equals("()L" + "net/minecraft/world/item/Item" + ";")
                && isInstanceCall(call);
    }

    /**
     * Each guard-internal local must be stored exactly once in the region and never changed by
     * IINC. An empty set passes.
     */
    private static boolean singleDefinitionInternalLocals(List<AbstractInsnNode> real, Set<Integer> internalLocals,
            int regionStart, int merge) {
        for (int local : internalLocals) {
            int stores = 0;
            for (int index = regionStart; index < merge; index++) {
                AbstractInsnNode instruction = real.get(index);
                if (instruction instanceof VarInsnNode variable && variable.var == local && isStore(variable.getOpcode())) {
                    stores++;
                } else if (instruction instanceof IincInsnNode increment && increment.var == local) {
                    return false;
                }
            }
            if (stores != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects every local stored or incremented in the region, then reports true if any later
     * instruction in list order loads or increments one of them. The scan goes by position, so a
     * load after merge counts even when a fresh store precedes it.
     */
    private static boolean writtenLocalsEscape(List<AbstractInsnNode> real, int regionStart, int merge) {
        Set<Integer> written = new HashSet<>();
        for (int index = regionStart; index < merge; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof VarInsnNode variable && isStore(variable.getOpcode())) {
                written.add(variable.var);
            } else if (instruction instanceof IincInsnNode increment) {
                written.add(increment.var);
            }
        }
        for (int index = merge; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof VarInsnNode variable && written.contains(variable.var) && isLoad(variable.getOpcode())) {
                return true;
            }
            if (instruction instanceof IincInsnNode increment && written.contains(increment.var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the value produced by the read call, follows it through the Analyzer's frames, and
     * reports an escape if in the action a marked reference is passed to a call, used as a
     * non-ItemStack receiver, returned, stored in a field or stored into an array.
     */
    private static boolean selectedStackEscapes(ClassNode owner, MethodNode method, List<AbstractInsnNode> real,
            int sourceRead, int actionStart, int merge) {
        Frame<BasicValue>[] frames;
        try {
            // An analysis failure counts as an escape, so the candidate is rejected instead of
            // accepted unchecked.
            frames = new Analyzer<>(new SelectedStackInterpreter(real.get(sourceRead))).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException exception) {
            return true;
        }
        Map<AbstractInsnNode, Integer> raw = rawInstructionIndices(method);
        for (int index = actionStart; index < merge; index++) {
            AbstractInsnNode instruction = real.get(index);
            // The Analyzer leaves no frame for unreachable instructions, and a missing frame also
            // rejects.
            Frame<BasicValue> frame = frameAt(frames, raw, instruction);
            if (frame == null) {
                return true;
            }
            if (instruction instanceof MethodInsnNode call) {
                // Each stack entry holds one value, long and double included, so argument i sits
                // at depth length-1-i. For (int, ItemStack), argument 0 is at offset 1 and
                // argument 1 is on top.
                Type[] arguments = Type.getArgumentTypes(call.desc);
                for (int argument = 0; argument < arguments.length; argument++) {
                    BasicValue value = stackValue(frame, arguments.length - 1 - argument);
                    if (isSelectedReference(value)) {
                        return true;
                    }
                }
                // The receiver lies just below the arguments. A marked receiver is allowed only
                // when the call's owner is ItemStack, for example getItem on the selected stack.
                if (call.getOpcode() != Opcodes.INVOKESTATIC
                        && isSelectedReference(stackValue(frame, arguments.length))
                        && !call.owner.equals(ITEM_STACK)) {
                    return true;
                }
                continue;
            }
            if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                int consumed = Type.getArgumentTypes(dynamic.desc).length;
                // An invokedynamic consumes one stack value per descriptor argument, and any
                // marked one counts as an escape.
                if (consumedStackHasSelected(frame, consumed)) {
                    return true;
                }
                continue;
            }
            int opcode = instruction.getOpcode();
            // For each of these opcodes the stored or returned value is on top of the stack. For
            // PUTFIELD and AASTORE the object or array and the index lie beneath it.
            if (opcode == Opcodes.ARETURN && isSelectedReference(stackValue(frame, 0))) {
                return true;
            }
            if (opcode == Opcodes.PUTSTATIC && isSelectedReference(stackValue(frame, 0))) {
                return true;
            }
            if (opcode == Opcodes.PUTFIELD && isSelectedReference(stackValue(frame, 0))) {
                return true;
            }
            if (opcode == Opcodes.AASTORE && isSelectedReference(stackValue(frame, 0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the locals the region reads that were live before it, each with its descriptor from
     * the typed frame at region entry, in order of first use. Returns null when a read local has
     * no usable type or its load opcode disagrees with that type.
     */
    private static List<EquipmentLiftPlan.Capture> captures(ClassNode owner, MethodNode method,
            List<AbstractInsnNode> real, int start, int end, Set<Integer> internalLocals) {
        Frame<BasicValue>[] frames;
        try {
            frames = new Analyzer<>(new TypedInterpreter()).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException exception) {
            return null;
        }
        Map<AbstractInsnNode, Integer> raw = rawInstructionIndices(method);
        Frame<BasicValue> entry = frameAt(frames, raw, real.get(start));
        // The region must begin with an empty operand stack, so lifting it needs no stack values,
        // only locals.
        if (entry == null || entry.getStackSize() != 0) {
            return null;
        }
        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        // Seeded with the guard's locals. Stores seen earlier in the scan are added as it goes, so
        // an uninitialized local written before it is read is tolerated.
        Set<Integer> definedInside = new HashSet<>(internalLocals);
        for (int index = start; index < end; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof VarInsnNode store && isStore(store.getOpcode())) {
                definedInside.add(store.var);
                continue;
            }
            int local;
            int opcode;
            if (instruction instanceof VarInsnNode variable && isLoad(variable.getOpcode())) {
                local = variable.var;
                opcode = variable.getOpcode();
            } else if (instruction instanceof IincInsnNode increment) {
                local = increment.var;
                opcode = Opcodes.IINC;
            } else {
                continue;
            }
            if (internalLocals.contains(local)) {
                continue;
            }
            // Locals outside the entry frame's range are skipped rather than captured.
            if (local < 0 || local >= entry.getLocals()) {
                continue;
            }
            // The type comes from the entry frame even when the region wrote the local first. A
            // local holding an int at entry but read by ALOAD after a reference store therefore
            // fails the opcode check below.
            BasicValue value = entry.getLocal(local);
            Type type = value == null ? null : value.getType();
            // A null type means the local was uninitialized at entry. That is acceptable only if
            // the region defines it, otherwise the whole plan is rejected.
            if (type == null) {
                if (definedInside.contains(local)) {
                    continue;
                }
                return null;
            }
            if (!localOpcodeMatches(opcode, type)) {
                return null;
            }
            EquipmentLiftPlan.Capture capture = new EquipmentLiftPlan.Capture(local, type.getDescriptor());
            // A LinkedHashMap keyed by local keeps one capture per local, in order of first load.
            EquipmentLiftPlan.Capture previous = captures.putIfAbsent(local, capture);
            if (previous != null && !previous.equals(capture)) {
                return null;
            }
        }
        return List.copyOf(captures.values());
    }

    /**
     * Reports whether any jump or switch outside the inclusive range targets an ordinal inside it.
     * Branches within the range are ignored.
     */
    private static boolean hasExternalEntry(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int removedStart, int removedEnd) {
        for (int index = 0; index < real.size(); index++) {
            if (index >= removedStart && index <= removedEnd) {
                continue;
            }
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                if (target != null && target >= removedStart && target <= removedEnd) {
                    return true;
                }
            } else if (instruction instanceof TableSwitchInsnNode table) {
                if (targetsRegion(table.dflt, table.labels, targets, removedStart, removedEnd)) {
                    return true;
                }
            } else if (instruction instanceof LookupSwitchInsnNode lookup
                    && targetsRegion(lookup.dflt, lookup.labels, targets, removedStart, removedEnd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the default target and every case target against the inclusive range. Labels without
     * an ordinal are ignored.
     */
    private static boolean targetsRegion(LabelNode defaultTarget, List<LabelNode> caseTargets,
            Map<LabelNode, Integer> targets, int start, int end) {
        Integer target = targets.get(defaultTarget);
        if (target != null && target >= start && target <= end) {
            return true;
        }
        for (LabelNode label : caseTargets) {
            target = targets.get(label);
            if (target != null && target >= start && target <= end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each label to the count of opcode-bearing instructions before it, which is the ordinal
     * of the next real instruction. A label before the first instruction maps to 0, and one after
     * the last maps to the instruction count.
     */
    private static Map<LabelNode, Integer> instructionIndices(MethodNode method) {
        Map<LabelNode, Integer> result = new HashMap<>();
        int ordinal = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof LabelNode label) {
                result.put(label, ordinal);
            } else if (instruction.getOpcode() >= 0) {
                ordinal++;
            }
        }
        return result;
    }

    /**
     * Indexes every node, labels and line numbers included, because Analyzer frames are indexed by
     * position in method.instructions. Identity keys keep distinct nodes apart.
     */
    private static Map<AbstractInsnNode, Integer> rawInstructionIndices(MethodNode method) {
        Map<AbstractInsnNode, Integer> result = new IdentityHashMap<>();
        int index = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            result.put(instruction, index++);
        }
        return result;
    }

    /**
     * Null for an unknown node or an index outside the frame array, which callers treat as a
     * failure.
     */
    private static Frame<BasicValue> frameAt(Frame<BasicValue>[] frames,
            Map<AbstractInsnNode, Integer> raw, AbstractInsnNode instruction) {
        Integer index = raw.get(instruction);
        return index == null || index < 0 || index >= frames.length ? null : frames[index];
    }

    /**
     * Offset 0 is the top of the stack. An offset below the bottom yields null instead of
     * throwing.
     */
    private static BasicValue stackValue(Frame<BasicValue> frame, int offsetFromTop) {
        int index = frame.getStackSize() - 1 - offsetFromTop;
        return index < 0 ? null : frame.getStack(index);
    }

    private static boolean consumedStackHasSelected(Frame<BasicValue> frame, int consumed) {
        // No consumed values, or fewer on the stack than claimed, yields false.
        if (consumed < 1 || frame.getStackSize() < consumed) {
            return false;
        }
        for (int offset = 0; offset < consumed; offset++) {
            if (isSelectedReference(stackValue(frame, offset))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only marked values of object or array type count. An int returned by a call on the selected
     * stack is marked, but it is not a reference and is ignored.
     */
    private static boolean isSelectedReference(BasicValue value) {
        if (!(value instanceof SelectedValue selected) || !selected.selected() || value.getType() == null) {
            return false;
        }
        int sort = value.getType().getSort();
        return sort == Type.OBJECT || sort == Type.ARRAY;
    }

    /**
     * Checks that a load or IINC opcode fits the entry type. Byte, short, char and boolean locals
     * appear as INT in BasicInterpreter frames, so ILOAD covers them.
     */
    private static boolean localOpcodeMatches(int opcode, Type type) {
        return switch (opcode) {
            case Opcodes.ALOAD -> type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
            case Opcodes.ILOAD, Opcodes.IINC -> type.getSort() == Type.INT;
            case Opcodes.LLOAD -> type.getSort() == Type.LONG;
            case Opcodes.FLOAD -> type.getSort() == Type.FLOAT;
            case Opcodes.DLOAD -> type.getSort() == Type.DOUBLE;
            default -> false;
        };
    }

    /**
     * The typed load opcodes from ILOAD to ALOAD are contiguous, as are the store opcodes checked
     * below.
     */
    private static boolean isLoad(int opcode) {
        return opcode >= Opcodes.ILOAD && opcode <= Opcodes.ALOAD;
    }

    private static boolean isStore(int opcode) {
        return opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE;
    }

    /**
     * Any non-static invoke form. INVOKESTATIC and invokedynamic never match.
     */
    private static boolean isInstanceCall(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKEVIRTUAL
                || call.getOpcode() == Opcodes.INVOKEINTERFACE
                || call.getOpcode() == Opcodes.INVOKESPECIAL;
    }

    private static Integer armorIndex(String name) {
        return switch (name) {
            case "FEET" -> 0;
            case "LEGS" -> 1;
            case "CHEST" -> 2;
            case "HEAD" -> 3;
            default -> null;
        };
    }

    // Only the ICONST_M1..ICONST_5 forms are recognized.
    private static Integer intConstant(AbstractInsnNode instruction) {
        int opcode = instruction.getOpcode();
        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) {
            return opcode - Opcodes.ICONST_0;
        }
        return null;
    }

    /**
     * startOrdinal is the first instruction feeding the read, and ownerLocal is the local loaded
     * there.
     */
    private record Source(EquipmentLiftPlan.ReadSource source, int ownerLocal, int startOrdinal,
                          int armorSlotIndex) {
    }

    /**
     * actionStartOrdinal follows the IFEQ, and mergeOrdinal is where its label points.
     */
    private record Predicate(int actionStartOrdinal, int mergeOrdinal, Set<Integer> internalLocals) {
        private Predicate {
            internalLocals = Set.copyOf(internalLocals);
        }
    }

    /**
     * Keeps declared reference types in frames, where BasicInterpreter reduces every reference to
     * one generic value, so captures can carry exact descriptors.
     */
    private static final class TypedInterpreter extends BasicInterpreter {
        private TypedInterpreter() {
            super(Opcodes.ASM9);
        }

        /**
         * Object and array values keep their own type, and other types defer to the base
         * interpreter.
         */
        @Override
        public BasicValue newValue(Type type) {
            // The pseudo type BasicInterpreter uses for ACONST_NULL is not a class, so it stays
            // java/lang/Object.
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
                    && !NULL_TYPE.equals(type)) {
                return new BasicValue(type);
            }
            return super.newValue(type);
        }

        /**
         * Two differing reference types merge to Object, so a local still yields an object
         * descriptor, while mixed primitive kinds fall back to the base merge.
         */
        @Override
        public BasicValue merge(BasicValue first, BasicValue second) {
            if (first.equals(second)) {
                return first;
            }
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

    /**
     * Taint-style interpreter: the result of the source instruction is marked, and any value
     * derived from a marked input stays marked, so frames show where the read stack and values
     * computed from it travel.
     */
    private static final class SelectedStackInterpreter extends BasicInterpreter {
        private final AbstractInsnNode source;

        private SelectedStackInterpreter(AbstractInsnNode source) {
            super(Opcodes.ASM9);
            this.source = source;
        }

        /**
         * Entry locals and parameters start unmarked, and references keep their declared type.
         */
        @Override
        public BasicValue newValue(Type type) {
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) {
                return new SelectedValue(type, false);
            }
            return selected(super.newValue(type), false);
        }

        /**
         * Constants, static field reads and NEW results are always unmarked.
         */
        @Override
        public BasicValue newOperation(AbstractInsnNode instruction) throws AnalyzerException {
            return selected(super.newOperation(instruction), false);
        }

        /**
         * Loads, stores and DUP-style copies carry the mark unchanged, which is how the read stack
         * is followed through locals.
         */
        @Override
        public BasicValue copyOperation(AbstractInsnNode instruction, BasicValue value) {
            return selected(value, isSelected(value));
        }

        @Override
        public BasicValue unaryOperation(AbstractInsnNode instruction, BasicValue value)
                throws AnalyzerException {
            // A CHECKCAST or GETFIELD on a marked value yields a marked result.
            return selected(super.unaryOperation(instruction, value), isSelected(value));
        }

        @Override
        public BasicValue binaryOperation(AbstractInsnNode instruction, BasicValue first, BasicValue second)
                throws AnalyzerException {
            return selected(super.binaryOperation(instruction, first, second),
                    isSelected(first) || isSelected(second));
        }

        @Override
        public BasicValue ternaryOperation(AbstractInsnNode instruction, BasicValue first,
                BasicValue second, BasicValue third) throws AnalyzerException {
            return selected(super.ternaryOperation(instruction, first, second, third),
                    isSelected(first) || isSelected(second) || isSelected(third));
        }

        /**
         * Any call whose arguments or receiver are marked returns a marked value, and so does the
         * source call itself, matched by node identity. selected keeps the null a void call
         * yields.
         */
        @Override
        public BasicValue naryOperation(AbstractInsnNode instruction, List<? extends BasicValue> values)
                throws AnalyzerException {
            boolean marked = instruction == source;
            for (BasicValue value : values) {
                marked |= isSelected(value);
            }
            return selected(super.naryOperation(instruction, values), marked);
        }

        /**
         * The mark is ORed across control-flow joins, so one marked path marks the merged value.
         * Equal types keep their type, and differing references widen to Object.
         */
        @Override
        public BasicValue merge(BasicValue first, BasicValue second) {
            boolean marked = isSelected(first) || isSelected(second);
            Type firstType = first == null ? null : first.getType();
            Type secondType = second == null ? null : second.getType();
            if (firstType == null ? secondType == null : firstType.equals(secondType)) {
                return new SelectedValue(firstType, marked);
            }
            if (firstType != null && secondType != null
                    && (firstType.getSort() == Type.OBJECT || firstType.getSort() == Type.ARRAY)
                    && (secondType.getSort() == Type.OBJECT || secondType.getSort() == Type.ARRAY)) {
                return new SelectedValue(Type.getObjectType("java/lang/Object"), marked);
            }
            BasicValue merged = super.merge(new BasicValue(firstType), new BasicValue(secondType));
            return selected(merged, marked);
        }

        /**
         * Rewraps a base-interpreter result with the given mark and keeps null, which stands for
         * no value, such as a void return.
         */
        private static BasicValue selected(BasicValue value, boolean marked) {
            return value == null ? null : new SelectedValue(value.getType(), marked);
        }

        private static boolean isSelected(BasicValue value) {
            return value instanceof SelectedValue selected && selected.selected();
        }
    }

    /**
     * A BasicValue carrying one mark bit, set when the value derives from the selected read.
     */
    private static final class SelectedValue extends BasicValue {
        private final boolean selected;

        private SelectedValue(Type type, boolean selected) {
            super(type);
            this.selected = selected;
        }

        private boolean selected() {
            return selected;
        }

        /**
         * The mark is part of equality, so when a mark first reaches a join, the Analyzer sees a
         * changed frame and keeps propagating it.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof SelectedValue value && selected == value.selected && super.equals(other);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Boolean.hashCode(selected);
        }
    }
}
