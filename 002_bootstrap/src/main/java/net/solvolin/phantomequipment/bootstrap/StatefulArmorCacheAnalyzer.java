/*
 * Matches fixed bytecode shapes in an ASM ClassNode and, when every shape is found, turns them
 * into an EquipmentLiftPlan.StatefulArmorCache. The first shape is one constructor that stores
 * freshly constructed objects into private final reference fields. The second is one private
 * no-argument refresh method that reads a single equipment slot through a player-returning
 * accessor and mutates some of those fields. The last is one or more private void methods that end
 * in an iterator loop over one of the fields. analyze runs constructorStates, refreshState and
 * dispatchRegion in that order, then checks that every method reaching a cache mutation stays
 * inside the recognized set. Every failed check returns null instead of throwing. Positions are
 * ordinals in EquipmentLiftAnalyzer.executable lists, and label targets from instructionIndices
 * are compared against those same ordinals.
 */
package net.solvolin.phantomequipment.bootstrap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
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

/// Recognizes a constructor-initialized armor cache with a single refresh
/// method that reads one armor slot, plus the private dispatch loops that
/// publish from the cache fields through the refresh's equipment accessor.
final class StatefulArmorCacheAnalyzer {
    /**
     * Internal names accepted as the exact return type of the refresh's accessor call; a subclass
     * return type is not accepted.
     */
    private static final String PLAYER =
            "net/minecraft/world/entity/player/Player";
    private static final String SERVER_PLAYER =
            "net/minecraft/server/level/ServerPlayer";
    private static final String ITEM_STACK =
            "net/minecraft/world/item/ItemStack";
    private static final String ITEM =
            "net/minecraft/world/item/Item";
    /**
     * Owner required on hasNext and next in the dispatch loop header, and excluded when counting
     * the loop body's void calls.
     */
    private static final String ITERATOR = "java/util/Iterator";
    /**
     * Event class whose single-argument void handler descriptor is searched for when the armor
     * slot comes from a local variable.
     */
    private static final String EQUIPMENT_CHANGE_EVENT =
            "net/neoforged/neoforge/event/entity/living/"
                    + "LivingEquipmentChangeEvent";
    /**
     * A constructor that creates more cache fields than this is rejected as a whole rather than
     * truncated.
     */
    private static final int MAX_STATE_FIELDS = 16;
    /**
     * Counts the refresh method plus all dispatch methods, so at most 31 dispatch methods are
     * accepted.
     */
    private static final int MAX_CACHE_METHODS = 32;

    /**
     * Holds only static analysis methods and is never instantiated.
     */
    private StatefulArmorCacheAnalyzer() {
    }

    /**
     * Returns null unless the class is a plain class with no method already named with the given
     * state prefix, and has exactly one qualifying constructor, one refresh and at least one
     * dispatch region. Otherwise it returns the plan built from those parts. The checks run in a
     * fixed order because each later step takes its input from the one before: dispatch matching
     * uses the refresh's fields and accessor.
     */
    static EquipmentLiftPlan.StatefulArmorCache analyze(ClassNode owner) {
        if (owner == null
                || (owner.access & (Opcodes.ACC_INTERFACE
                | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM)) != 0
                || owner.methods.stream().anyMatch(method ->
                method.name.startsWith(
                        "phantomEquipment$semanticBody$state$"))) {
            return null;
        }
        // Constructors with try/catch blocks or without any matched field write are left out of
        // this list, so two constructors that both qualify make the class ineligible.
        List<ConstructorState> constructors = constructorStates(owner);
        if (constructors.size() != 1) {
            return null;
        }
        ConstructorState constructor = constructors.getFirst();
        if (constructor.fields().isEmpty()
                || constructor.fields().size() > MAX_STATE_FIELDS) {
            return null;
        }
        // Each method is tried as a refresh against the constructor's fields; a second match makes
        // the choice ambiguous, so the class is rejected.
        List<RefreshState> refreshes = new ArrayList<>();
        for (MethodNode method : owner.methods) {
            RefreshState refresh = refreshState(owner, method,
                    constructor.fields());
            if (refresh != null) {
                refreshes.add(refresh);
            }
        }
        if (refreshes.size() != 1) {
            return null;
        }
        RefreshState refresh = refreshes.getFirst();
        // Dispatch candidates are matched only against the fields the refresh both reads and
        // mutates, not against every constructor field. With 31 dispatches plus the refresh the
        // count is 32 and passes; 32 dispatches give 33 and fail the cap.
        List<DispatchRegion> dispatches = new ArrayList<>();
        // The refresh and its private helpers are skipped so that none of them is also classified
        // as a dispatch method.
        for (MethodNode method : owner.methods) {
            if (method == refresh.method()
                    || refresh.helperClosure().contains(method)) {
                continue;
            }
            DispatchRegion dispatch = dispatchRegion(owner, method,
                    refresh.fields(), refresh.accessor());
            if (dispatch != null) {
                dispatches.add(dispatch);
            }
        }
        // The refresh method plus all dispatch methods must fit the method cap.
        if (dispatches.isEmpty()
                || dispatches.size() + 1 > MAX_CACHE_METHODS) {
            return null;
        }
        // A method outside the recognized set that can reach a mutation of a cache field rejects
        // the whole class.
        if (hasUnboundedLifecycleHelperCaller(owner, refresh, dispatches)) {
            return null;
        }

        // Each field keeps the ordinals of its NEW and of the matching constructor call inside the
        // constructor's executable list.
        List<EquipmentLiftPlan.StatefulCacheField> fields =
                refresh.fields().stream()
                        .map(field -> new EquipmentLiftPlan.StatefulCacheField(
                                field.field().name, field.field().desc,
                                field.factoryStartOrdinal(),
                                field.factoryEndOrdinal()))
                        .toList();
        List<EquipmentLiftPlan.StatefulCacheMethod> methods =
                new ArrayList<>(dispatches.size() + 1);
        // The refresh role spans the whole method: with 20 executable instructions it covers
        // ordinals 0 through 19, and refreshState has already confirmed that the last one is
        // RETURN.
        List<AbstractInsnNode> refreshReal =
                EquipmentLiftAnalyzer.executable(refresh.method());
        String refreshFingerprint =
                EquipmentLiftAnalyzer.fingerprint(refresh.method());
        methods.add(new EquipmentLiftPlan.StatefulCacheMethod(
                refresh.method().name, refresh.method().desc,
                refreshFingerprint,
                EquipmentLiftPlan.StatefulCacheRole.REFRESH, 0,
                refreshReal.size() - 1));
        // Each dispatch role spans from the ALOAD 0 that starts its loop header to the method's
        // final RETURN.
        for (DispatchRegion dispatch : dispatches) {
            methods.add(new EquipmentLiftPlan.StatefulCacheMethod(
                    dispatch.method().name, dispatch.method().desc,
                    EquipmentLiftAnalyzer.fingerprint(dispatch.method()),
                    EquipmentLiftPlan.StatefulCacheRole.DISPATCH,
                    dispatch.startOrdinal(), dispatch.returnOrdinal()));
        }
        MethodInsnNode accessor = refresh.accessor();
        // The identity text joins the owner's internal name with the refresh fingerprint, so a
        // changed refresh body gives a different identity.
        String identity = "stateful-armor-cache:" + owner.name + ":"
                + refreshFingerprint;
        // The accessor is copied with its opcode and interface flag exactly as the refresh invoked
        // it; the constructor is recorded by descriptor and fingerprint.
        return new EquipmentLiftPlan.StatefulArmorCache(
                refresh.method().name, refresh.method().desc,
                refreshFingerprint, identity,
                new EquipmentLiftPlan.EquipmentOwnerAccessor(
                        accessor.owner, accessor.name, accessor.desc,
                        accessor.getOpcode(), accessor.itf),
                constructor.constructor().desc,
                EquipmentLiftAnalyzer.fingerprint(constructor.constructor()),
                fields, methods);
    }

    /**
     * Returns one entry per constructor that writes at least one eligible field, where eligible
     * means private, final, non-static and of object or array type. Fields are recognized only
     * from the pattern ALOAD 0, NEW, factory instructions, matching constructor call, PUTFIELD on
     * this class.
     */
    private static List<ConstructorState> constructorStates(ClassNode owner) {
        Map<String, FieldNode> eligibleFields = new LinkedHashMap<>();
        for (FieldNode field : owner.fields) {
            final Type type;
            // A descriptor that Type.getType cannot parse skips that field rather than failing the
            // whole analysis.
            try {
                type = Type.getType(field.desc);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if ((field.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL))
                    == (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL)
                    && (field.access & Opcodes.ACC_STATIC) == 0
                    && referenceType(type)) {
                // Fields are keyed by name and descriptor joined with a NUL character, because the
                // class file format allows two fields with the same name but different
                // descriptors.
                eligibleFields.put(field.name + "\0" + field.desc, field);
            }
        }
        if (eligibleFields.isEmpty()) {
            return List.of();
        }
        List<ConstructorState> result = new ArrayList<>();
        // Only constructors without try/catch blocks are scanned.
        for (MethodNode method : owner.methods) {
            if (!method.name.equals("<init>")
                    || !method.tryCatchBlocks.isEmpty()) {
                continue;
            }
            List<AbstractInsnNode> real =
                    EquipmentLiftAnalyzer.executable(method);
            List<FreshField> fields = new ArrayList<>();
            // The bound leaves room for the shortest pattern, for example ALOAD 0 at i, NEW at
            // i+1, DUP at i+2, constructor call at i+3 and PUTFIELD at i+4, which yields a
            // FreshField with start i+1 and end i+3.
            for (int index = 0; index + 4 < real.size(); index++) {
                if (!(real.get(index) instanceof VarInsnNode receiver)
                        || receiver.getOpcode() != Opcodes.ALOAD
                        || receiver.var != 0
                        || !(real.get(index + 1) instanceof TypeInsnNode allocation)
                        || allocation.getOpcode() != Opcodes.NEW) {
                    continue;
                }
                int constructorOrdinal = -1;
                // The constructor call is looked for at ordinals index+2 through index+9, so at
                // most eight instructions follow the NEW. The search stops at the first
                // instruction that is neither the matching call nor a factory instruction.
                for (int cursor = index + 2;
                     cursor < Math.min(real.size(), index + 10); cursor++) {
                    if (real.get(cursor) instanceof MethodInsnNode invocation
                            && invocation.getOpcode() == Opcodes.INVOKESPECIAL
                            && invocation.name.equals("<init>")
                            && invocation.owner.equals(allocation.desc)) {
                        constructorOrdinal = cursor;
                        break;
                    }
                    if (!factoryInstruction(real.get(cursor))) {
                        break;
                    }
                }
                // The matched call must be followed directly by a PUTFIELD on this class; a write
                // to another class or a missing call skips this position.
                if (constructorOrdinal < 0
                        || constructorOrdinal + 1 >= real.size()
                        || !(real.get(constructorOrdinal + 1)
                                instanceof FieldInsnNode write)
                        || write.getOpcode() != Opcodes.PUTFIELD
                        || !write.owner.equals(owner.name)) {
                    continue;
                }
                FieldNode field = eligibleFields.get(
                        write.name + "\0" + write.desc);
                // When the same field is written twice, only the first write is kept.
                if (field != null
                        && fields.stream().noneMatch(candidate ->
                        candidate.field() == field)) {
                    fields.add(new FreshField(field, index + 1,
                            constructorOrdinal));
                }
            }
            if (!fields.isEmpty()) {
                result.add(new ConstructorState(method, List.copyOf(fields)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Accepts only the instructions allowed between a NEW and its constructor call: LDC,
     * IntInsnNode instructions, NEW, any constructor call, DUP, ACONST_NULL and the ICONST_M1
     * through DCONST_1 constants. Any local load or ordinary method call ends the factory match.
     */
    private static boolean factoryInstruction(AbstractInsnNode instruction) {
        if (instruction instanceof LdcInsnNode
                || instruction instanceof IntInsnNode) {
            return true;
        }
        if (instruction instanceof TypeInsnNode type) {
            return type.getOpcode() == Opcodes.NEW;
        }
        if (instruction instanceof MethodInsnNode invocation) {
            return invocation.getOpcode() == Opcodes.INVOKESPECIAL
                    && invocation.name.equals("<init>");
        }
        int opcode = instruction.getOpcode();
        return instruction instanceof InsnNode
                && (opcode == Opcodes.DUP || opcode == Opcodes.ACONST_NULL
                || (opcode >= Opcodes.ICONST_M1
                && opcode <= Opcodes.DCONST_1));
    }

    /**
     * Qualifies a method as the refresh when it is a private, non-static, non-synchronized,
     * concrete ()V method with no try/catch blocks and at least 12 executable instructions ending
     * in RETURN. It must make exactly one getItemBySlot read in the required shape, and its helper
     * closure must pass the safety checks. The returned fields are the constructor fields the
     * closure both reads and mutates.
     */
    private static RefreshState refreshState(ClassNode owner,
                                             MethodNode method,
                                             List<FreshField> constructorFields) {
        if (!method.desc.equals("()V")
                || (method.access & Opcodes.ACC_PRIVATE) == 0
                || (method.access & (Opcodes.ACC_STATIC
                | Opcodes.ACC_SYNCHRONIZED
                | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        List<AbstractInsnNode> real =
                EquipmentLiftAnalyzer.executable(method);
        if (real.size() < 12
                || real.getLast().getOpcode() != Opcodes.RETURN) {
            return null;
        }
        MethodInsnNode accessor = null;
        int armorReads = 0;
        boolean dynamicArmorSlot = false;
        Map<LabelNode, Integer> targets = instructionIndices(method);
        // Any call with this name and descriptor counts as an armor read regardless of its owner,
        // and every such read must match the full shape or the method is rejected.
        for (int ordinal = 0; ordinal < real.size(); ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (!(instruction instanceof MethodInsnNode read)
                    || !read.name.equals("getItemBySlot")
                    || !read.desc.equals("(Lnet/minecraft/world/entity/"
                    + "EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;")) {
                continue;
            }
            armorReads++;
            // Required shape: ALOAD 0, no-argument Player or ServerPlayer accessor, slot operand,
            // getItemBySlot, then ItemStack.getItem. The ordinal < 3 and ordinal + 1 checks keep
            // both neighbors in range.
            if (ordinal < 3 || ordinal + 1 >= real.size()
                    || !(real.get(ordinal - 3)
                    instanceof VarInsnNode receiver)
                    || receiver.getOpcode() != Opcodes.ALOAD
                    || receiver.var != 0
                    || !(real.get(ordinal - 2)
                    instanceof MethodInsnNode candidateAccessor)
                    || !playerAccessor(candidateAccessor)
                    || !slotOperand(real.get(ordinal - 1))
                    || !(real.get(ordinal + 1)
                    instanceof MethodInsnNode reduce)
                    || reduce.getOpcode() != Opcodes.INVOKEVIRTUAL
                    || !reduce.owner.equals(ITEM_STACK)
                    || !reduce.name.equals("getItem")
                    || !reduce.desc.equals("()L" + ITEM + ";")) {
                return null;
            }
            // A slot taken from a local must have its origin proven, and it also makes a dirty
            // flag mandatory further down.
            if (real.get(ordinal - 1) instanceof VarInsnNode slotLoad) {
                dynamicArmorSlot = true;
                if (!provedDynamicSlotLocal(real, targets,
                        ordinal, slotLoad.var)) {
                    return null;
                }
            }
            // The first read's accessor is kept, and any further read must use an identical
            // invocation.
            if (accessor == null) {
                accessor = candidateAccessor;
            } else if (!sameInvocation(accessor, candidateAccessor)) {
                return null;
            }
        }
        // A dirty flag is looked up only for a slot read from a local; a read from a static field
        // needs none, so armorDirtyFlag stays null and unsafeCacheMethod then allows no field
        // writes.
        FieldNode armorDirtyFlag = dynamicArmorSlot
                ? armorDirtyFlag(owner, method) : null;
        if (armorReads != 1 || accessor == null
                || (dynamicArmorSlot && armorDirtyFlag == null)) {
            return null;
        }
        // The helper closure excludes the refresh itself, so refreshClosure adds it back for the
        // read and mutate checks.
        Set<MethodNode> helperClosure = privateHelperClosure(owner, method);
        Set<MethodNode> refreshClosure = new LinkedHashSet<>();
        refreshClosure.add(method);
        refreshClosure.addAll(helperClosure);
        // Only the refresh itself may reset the dirty flag; helpers get null and therefore may not
        // write any field.
        if (unsafeCacheMethod(owner, method, armorDirtyFlag)
                || helperClosure.stream().anyMatch(helper ->
                unsafeCacheMethod(owner, helper, null))) {
            return null;
        }
        // Constructor fields that the closure never reads are dropped. A field that is read but
        // never mutated rejects the refresh entirely instead of being dropped.
        List<FreshField> readFields = constructorFields.stream()
                .filter(field -> closureReadsField(owner, refreshClosure,
                        field.field()))
                .toList();
        if (readFields.isEmpty() || readFields.stream().anyMatch(field ->
                !closureMutatesField(owner, refreshClosure, field.field()))) {
            return null;
        }
        return new RefreshState(method, accessor, readFields,
                Set.copyOf(helperClosure));
    }

    /**
     * Accepts a virtual, interface or special call that takes no arguments and whose return type
     * is exactly Player or ServerPlayer.
     */
    private static boolean playerAccessor(MethodInsnNode invocation) {
        if ((invocation.getOpcode() != Opcodes.INVOKEVIRTUAL
                && invocation.getOpcode() != Opcodes.INVOKEINTERFACE
                && invocation.getOpcode() != Opcodes.INVOKESPECIAL)
                || Type.getArgumentTypes(invocation.desc).length != 0) {
            return false;
        }
        Type result = Type.getReturnType(invocation.desc);
        return result.getSort() == Type.OBJECT
                && (result.getInternalName().equals(PLAYER)
                || result.getInternalName().equals(SERVER_PLAYER));
    }

    /**
     * Accepts either an ALOAD of a local or a GETSTATIC whose type is EquipmentSlot.
     */
    private static boolean slotOperand(AbstractInsnNode instruction) {
        if (instruction instanceof VarInsnNode variable) {
            // The origin of a local slot is proven separately by the caller.
            return variable.getOpcode() == Opcodes.ALOAD;
        }
        return instruction instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETSTATIC
                && field.desc.equals("Lnet/minecraft/world/entity/"
                + "EquipmentSlot;");
    }

    /// Proves that the slot local's last store before the read comes from a
    /// call returning `EquipmentSlot`, is not overwritten before the read, and
    /// is followed by a non-null jump on that local that lands no later than
    /// the read.
    private static boolean provedDynamicSlotLocal(
            List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
            int readOrdinal, int slotLocal) {
        int storeOrdinal = -1;
        // The search starts two positions before the read because the position just before it is
        // the ALOAD of the slot itself. It walks backwards to the nearest ASTORE of that local.
        for (int ordinal = readOrdinal - 2; ordinal >= 0; ordinal--) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof VarInsnNode variable
                    && variable.var == slotLocal
                    && variable.getOpcode() == Opcodes.ASTORE) {
                storeOrdinal = ordinal;
                break;
            }
        }
        // storeOrdinal <= 0 covers both a missing store (-1) and a store at ordinal 0, which
        // leaves no room for a producing call. The producer must sit directly before the store,
        // and its return type must be EquipmentSlot.
        if (storeOrdinal <= 0
                || !(real.get(storeOrdinal - 1)
                instanceof MethodInsnNode producer)
                || !Type.getReturnType(producer.desc).getDescriptor()
                .equals("Lnet/minecraft/world/entity/EquipmentSlot;")) {
            return false;
        }
        boolean nullRejected = false;
        // Example: ASTORE 2 at 5, ALOAD 2 at 6, IFNONNULL at 7 with its label at 9, read at 10.
        // The jump lands at 9, which is <= 10, so the null check is accepted. A second ASTORE 2
        // anywhere between 5 and 10 rejects the proof.
        for (int ordinal = storeOrdinal + 1; ordinal < readOrdinal;
             ordinal++) {
            if (ordinal + 1 < readOrdinal
                    && localLoad(real.get(ordinal), Opcodes.ALOAD,
                    slotLocal)
                    && real.get(ordinal + 1) instanceof JumpInsnNode jump
                    && jump.getOpcode() == Opcodes.IFNONNULL
                    && targets.getOrDefault(jump.label, -1) <= readOrdinal) {
                nullRejected = true;
            }
            if (real.get(ordinal) instanceof VarInsnNode variable
                    && variable.var == slotLocal
                    && variable.getOpcode() == Opcodes.ASTORE) {
                return false;
            }
        }
        return nullRejected;
    }

    /// Finds an instance boolean that an equipment-change handler sets for
    /// armor slots, that guards a call to the refresh method, and that is only
    /// ever written with boolean constants.
    private static FieldNode armorDirtyFlag(ClassNode owner,
                                            MethodNode refresh) {
        // The handler is found by descriptor alone, so its name is not checked.
        String eventDescriptor = "(L" + EQUIPMENT_CHANGE_EVENT + ";)V";
        // Candidate flags are non-static boolean fields in declaration order, and the first one
        // that passes all three checks is returned.
        List<FieldNode> flags = owner.fields.stream()
                .filter(field -> field.desc.equals("Z")
                        && (field.access & Opcodes.ACC_STATIC) == 0)
                .toList();
        for (FieldNode flag : flags) {
            if (armorEventSetsFlag(owner, eventDescriptor, flag)
                    && flagGuardsRefresh(owner, refresh, flag)
                    && onlyBooleanConstantWrites(owner, flag)) {
                return flag;
            }
        }
        return null;
    }

    /**
     * Looks for the sequence ALOAD 1, event getSlot, EquipmentSlot.isArmor, IFEQ, ALOAD 0,
     * ICONST_1, PUTFIELD flag in a non-static handler without try/catch blocks. The IFEQ target
     * must lie after the PUTFIELD, so the flag is set only when the slot is an armor slot.
     */
    private static boolean armorEventSetsFlag(ClassNode owner,
                                              String eventDescriptor,
                                              FieldNode flag) {
        for (MethodNode method : owner.methods) {
            if (!method.desc.equals(eventDescriptor)
                    || (method.access & Opcodes.ACC_STATIC) != 0
                    || !method.tryCatchBlocks.isEmpty()) {
                continue;
            }
            List<AbstractInsnNode> real =
                    EquipmentLiftAnalyzer.executable(method);
            Map<LabelNode, Integer> targets = instructionIndices(method);
            for (int ordinal = 0; ordinal + 6 < real.size(); ordinal++) {
                if (!localLoad(real.get(ordinal), Opcodes.ALOAD, 1)
                        || !(real.get(ordinal + 1)
                        instanceof MethodInsnNode getSlot)
                        || getSlot.getOpcode() == Opcodes.INVOKESTATIC
                        || !getSlot.owner.equals(EQUIPMENT_CHANGE_EVENT)
                        || !getSlot.name.equals("getSlot")
                        || !getSlot.desc.equals("()Lnet/minecraft/world/"
                        + "entity/EquipmentSlot;")
                        || !(real.get(ordinal + 2)
                        instanceof MethodInsnNode isArmor)
                        || !isArmor.owner.equals("net/minecraft/world/"
                        + "entity/EquipmentSlot")
                        || !isArmor.name.equals("isArmor")
                        || !isArmor.desc.equals("()Z")
                        || !(real.get(ordinal + 3)
                        instanceof JumpInsnNode skip)
                        || skip.getOpcode() != Opcodes.IFEQ
                        || !localLoad(real.get(ordinal + 4),
                        Opcodes.ALOAD, 0)
                        || real.get(ordinal + 5).getOpcode()
                        != Opcodes.ICONST_1
                        || !(real.get(ordinal + 6)
                        instanceof FieldInsnNode write)
                        || write.getOpcode() != Opcodes.PUTFIELD
                        || !write.owner.equals(owner.name)
                        || !write.name.equals(flag.name)
                        || !write.desc.equals("Z")
                        || targets.getOrDefault(skip.label, -1)
                        <= ordinal + 6) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in every method of the class for ALOAD 0, GETFIELD flag, IFEQ, ALOAD 0 and a
     * non-static call to the refresh. The IFEQ target must lie beyond the call, so the refresh
     * runs only while the flag is true.
     */
    private static boolean flagGuardsRefresh(ClassNode owner,
                                             MethodNode refresh,
                                             FieldNode flag) {
        for (MethodNode method : owner.methods) {
            List<AbstractInsnNode> real =
                    EquipmentLiftAnalyzer.executable(method);
            Map<LabelNode, Integer> targets = instructionIndices(method);
            for (int ordinal = 0; ordinal + 4 < real.size(); ordinal++) {
                if (!localLoad(real.get(ordinal), Opcodes.ALOAD, 0)
                        || !(real.get(ordinal + 1)
                        instanceof FieldInsnNode read)
                        || read.getOpcode() != Opcodes.GETFIELD
                        || !read.owner.equals(owner.name)
                        || !read.name.equals(flag.name)
                        || !read.desc.equals("Z")
                        || !(real.get(ordinal + 2)
                        instanceof JumpInsnNode skip)
                        || skip.getOpcode() != Opcodes.IFEQ
                        || !localLoad(real.get(ordinal + 3),
                        Opcodes.ALOAD, 0)
                        || !(real.get(ordinal + 4)
                        instanceof MethodInsnNode call)
                        || call.getOpcode() == Opcodes.INVOKESTATIC
                        || !call.owner.equals(owner.name)
                        || !call.name.equals(refresh.name)
                        || !call.desc.equals(refresh.desc)
                        || targets.getOrDefault(skip.label, -1)
                        <= ordinal + 4) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every PUTFIELD of the flag in any method, constructors included, must be ALOAD 0 followed by
     * ICONST_0 or ICONST_1. At least two such writes must exist, for example the handler's set to
     * true plus a reset to false. Any write built from another value fails immediately.
     */
    private static boolean onlyBooleanConstantWrites(ClassNode owner,
                                                     FieldNode flag) {
        int writes = 0;
        for (MethodNode method : owner.methods) {
            List<AbstractInsnNode> real =
                    EquipmentLiftAnalyzer.executable(method);
            for (int ordinal = 0; ordinal < real.size(); ordinal++) {
                if (!(real.get(ordinal) instanceof FieldInsnNode write)
                        || write.getOpcode() != Opcodes.PUTFIELD
                        || !write.owner.equals(owner.name)
                        || !write.name.equals(flag.name)
                        || !write.desc.equals("Z")) {
                    continue;
                }
                writes++;
                if (ordinal < 2
                        || !localLoad(real.get(ordinal - 2),
                        Opcodes.ALOAD, 0)
                        || (real.get(ordinal - 1).getOpcode()
                        != Opcodes.ICONST_0
                        && real.get(ordinal - 1).getOpcode()
                        != Opcodes.ICONST_1)) {
                    return false;
                }
            }
        }
        return writes >= 2;
    }

    /**
     * Two invocations match when opcode, owner, name, descriptor and interface flag all match.
     */
    private static boolean sameInvocation(MethodInsnNode left,
                                          MethodInsnNode right) {
        return left.getOpcode() == right.getOpcode()
                && left.owner.equals(right.owner)
                && left.name.equals(right.name)
                && left.desc.equals(right.desc)
                && left.itf == right.itf;
    }

    /// Collects the private instance methods reachable from the root through
    /// non-static calls on the owner class.
    private static Set<MethodNode> privateHelperClosure(ClassNode owner,
                                                        MethodNode root) {
        // Helpers are keyed by name and descriptor; static methods and constructors are never
        // helpers.
        Map<String, MethodNode> privateMethods = new HashMap<>();
        for (MethodNode method : owner.methods) {
            if ((method.access & Opcodes.ACC_PRIVATE) != 0
                    && (method.access & Opcodes.ACC_STATIC) == 0
                    && !method.name.equals("<init>")) {
                privateMethods.put(method.name + "\0" + method.desc, method);
            }
        }
        Set<MethodNode> closure = new LinkedHashSet<>();
        ArrayDeque<MethodNode> work = new ArrayDeque<>();
        work.add(root);
        while (!work.isEmpty()) {
            MethodNode current = work.removeFirst();
            for (AbstractInsnNode instruction : current.instructions) {
                if (!(instruction instanceof MethodInsnNode invocation)
                        || invocation.getOpcode() == Opcodes.INVOKESTATIC
                        || !invocation.owner.equals(owner.name)) {
                    continue;
                }
                MethodNode target = privateMethods.get(
                        invocation.name + "\0" + invocation.desc);
                // The root is never added, so a call back into it does not re-enter the queue.
                // closure.add returning false stops cycles and repeated calls from being queued
                // twice.
                if (target != null && target != root
                        && closure.add(target)) {
                    work.addLast(target);
                }
            }
        }
        return Set.copyOf(closure);
    }

    /**
     * Returns true for a method that is synchronized, native or abstract or has try/catch blocks.
     * It also returns true when the body enters or exits a monitor, writes a static field, throws,
     * writes any field other than the allowed reset to false, makes a call judged asynchronous, or
     * uses invokedynamic other than a java.util.function lambda. A null allowedDirtyFlag makes
     * every PUTFIELD unsafe.
     */
    private static boolean unsafeCacheMethod(ClassNode owner,
                                             MethodNode method,
                                             FieldNode allowedDirtyFlag) {
        if ((method.access & (Opcodes.ACC_SYNCHRONIZED
                | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0
                || !method.tryCatchBlocks.isEmpty()) {
            return true;
        }
        List<AbstractInsnNode> real =
                EquipmentLiftAnalyzer.executable(method);
        for (int ordinal = 0; ordinal < real.size(); ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            int opcode = instruction.getOpcode();
            if (opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT
                    || opcode == Opcodes.PUTSTATIC
                    || opcode == Opcodes.ATHROW) {
                return true;
            }
            if (opcode == Opcodes.PUTFIELD
                    && !constantDirtyReset(owner, real, ordinal,
                    allowedDirtyFlag)) {
                return true;
            }
            if (instruction instanceof MethodInsnNode invocation
                    && asynchronousInvocation(invocation)) {
                return true;
            }
            if (instruction instanceof InvokeDynamicInsnNode dynamic
                    && !synchronousLambda(dynamic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only ALOAD 0, ICONST_0, write to the allowed flag on this class. The caller has
     * already confirmed that the instruction is a PUTFIELD, so the opcode is not checked again
     * here.
     */
    private static boolean constantDirtyReset(ClassNode owner,
                                              List<AbstractInsnNode> real,
                                              int ordinal,
                                              FieldNode allowedDirtyFlag) {
        if (allowedDirtyFlag == null || ordinal < 2
                || !(real.get(ordinal) instanceof FieldInsnNode write)
                || !write.owner.equals(owner.name)
                || !write.name.equals(allowedDirtyFlag.name)
                || !write.desc.equals("Z")
                || !localLoad(real.get(ordinal - 2), Opcodes.ALOAD, 0)
                || real.get(ordinal - 1).getOpcode()
                != Opcodes.ICONST_0) {
            return false;
        }
        return true;
    }

    /**
     * Judges by names alone: owner Thread, any owner in java/util/concurrent/, any owner
     * containing "/Executor", or a method named start, submit, execute or fork on any owner. For
     * example, a ConcurrentHashMap call counts because of its package.
     */
    private static boolean asynchronousInvocation(MethodInsnNode invocation) {
        String owner = invocation.owner;
        String name = invocation.name;
        return owner.equals("java/lang/Thread")
                || owner.startsWith("java/util/concurrent/")
                || owner.contains("/Executor")
                || name.equals("start") || name.equals("submit")
                || name.equals("execute") || name.equals("fork");
    }

    /**
     * Accepts only lambdas built by LambdaMetafactory whose functional interface is in
     * java/util/function/; a Runnable lambda, typed java/lang/Runnable, is rejected.
     */
    private static boolean synchronousLambda(
            InvokeDynamicInsnNode dynamic) {
        Handle bootstrap = dynamic.bsm;
        Type result = Type.getReturnType(dynamic.desc);
        return bootstrap.getOwner()
                .equals("java/lang/invoke/LambdaMetafactory")
                && result.getSort() == Type.OBJECT
                && result.getInternalName()
                .startsWith("java/util/function/");
    }

    /**
     * Scans the raw instruction lists of every method in the closure for a GETFIELD of this exact
     * field on the owner class.
     */
    private static boolean closureReadsField(ClassNode owner,
                                             Set<MethodNode> closure,
                                             FieldNode field) {
        for (MethodNode method : closure) {
            for (AbstractInsnNode instruction : method.instructions) {
                if (matchesFieldRead(owner, instruction, field)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After each GETFIELD of the field, the next nine executable instructions are searched for a
     * call whose name is in the mutator set. For example, GETFIELD map, ALOAD 1, ALOAD 2,
     * INVOKEINTERFACE put counts as a mutation. Only the name is compared, not the call's owner or
     * receiver.
     */
    private static boolean closureMutatesField(ClassNode owner,
                                               Set<MethodNode> closure,
                                               FieldNode field) {
        Set<String> mutators = Set.of("put", "putIfAbsent", "compute",
                "computeIfAbsent", "computeIfPresent", "merge", "remove",
                "replace", "replaceAll", "clear", "add", "addAll");
        for (MethodNode method : closure) {
            List<AbstractInsnNode> real =
                    EquipmentLiftAnalyzer.executable(method);
            for (int ordinal = 0; ordinal < real.size(); ordinal++) {
                if (!matchesFieldRead(owner, real.get(ordinal), field)) {
                    continue;
                }
                for (int cursor = ordinal + 1;
                     cursor < Math.min(real.size(), ordinal + 10);
                     cursor++) {
                    if (real.get(cursor) instanceof MethodInsnNode invocation
                            && mutators.contains(invocation.name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches only a GETFIELD on the owner class with the field's name and descriptor.
     */
    private static boolean matchesFieldRead(ClassNode owner,
                                            AbstractInsnNode instruction,
                                            FieldNode field) {
        return instruction instanceof FieldInsnNode read
                && read.getOpcode() == Opcodes.GETFIELD
                && read.owner.equals(owner.name)
                && read.name.equals(field.name)
                && read.desc.equals(field.desc);
    }

    /**
     * Qualifies a private, non-static, non-synchronized, concrete void method without try/catch
     * blocks that has at least 14 executable instructions ending in RETURN. Its tail must be a
     * loop over a cache field's values, and exactly one start position may produce a valid region.
     */
    private static DispatchRegion dispatchRegion(
            ClassNode owner, MethodNode method, List<FreshField> fields,
            MethodInsnNode accessor) {
        if ((method.access & Opcodes.ACC_PRIVATE) == 0
                || (method.access & (Opcodes.ACC_STATIC
                | Opcodes.ACC_SYNCHRONIZED
                | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || Type.getReturnType(method.desc) != Type.VOID_TYPE
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        List<AbstractInsnNode> real =
                EquipmentLiftAnalyzer.executable(method);
        if (real.size() < 14
                || real.getLast().getOpcode() != Opcodes.RETURN) {
            return null;
        }
        // Lookup from the name-and-descriptor key to the refresh field, so a GETFIELD can be
        // matched to its cache field.
        Map<String, FreshField> fieldKeys = new HashMap<>();
        for (FreshField field : fields) {
            fieldKeys.put(field.field().name + "\0"
                    + field.field().desc, field);
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        List<DispatchRegion> matches = new ArrayList<>();
        // The 12-instruction header is ALOAD 0, GETFIELD, a ()Collection call, iterator(), ASTORE
        // it, ALOAD it, hasNext, IFEQ exit, ALOAD it, next, CHECKCAST, ASTORE element. The bound
        // guarantees that ordinals start+12 and start+13 exist after it.
        for (int start = 0; start + 13 < real.size(); start++) {
            if (!(real.get(start) instanceof VarInsnNode receiver)
                    || receiver.getOpcode() != Opcodes.ALOAD
                    || receiver.var != 0
                    || !(real.get(start + 1) instanceof FieldInsnNode read)
                    || read.getOpcode() != Opcodes.GETFIELD
                    || !read.owner.equals(owner.name)) {
                continue;
            }
            FreshField field = fieldKeys.get(
                    read.name + "\0" + read.desc);
            if (field == null
                    || !(real.get(start + 2)
                    instanceof MethodInsnNode values)
                    || !values.desc.equals("()Ljava/util/Collection;")
                    || !(real.get(start + 3)
                    instanceof MethodInsnNode iterator)
                    || !iterator.name.equals("iterator")
                    || !iterator.desc.equals("()Ljava/util/Iterator;")
                    || !(real.get(start + 4)
                    instanceof VarInsnNode iteratorStore)
                    || iteratorStore.getOpcode() != Opcodes.ASTORE
                    || !localLoad(real.get(start + 5),
                    Opcodes.ALOAD, iteratorStore.var)
                    || !(real.get(start + 6)
                    instanceof MethodInsnNode hasNext)
                    || !hasNext.owner.equals(ITERATOR)
                    || !hasNext.name.equals("hasNext")
                    || !hasNext.desc.equals("()Z")
                    || !(real.get(start + 7) instanceof JumpInsnNode exit)
                    || exit.getOpcode() != Opcodes.IFEQ
                    || !localLoad(real.get(start + 8),
                    Opcodes.ALOAD, iteratorStore.var)
                    || !(real.get(start + 9) instanceof MethodInsnNode next)
                    || !next.owner.equals(ITERATOR)
                    || !next.name.equals("next")
                    || !next.desc.equals("()Ljava/lang/Object;")
                    || !(real.get(start + 10)
                    instanceof TypeInsnNode cast)
                    || cast.getOpcode() != Opcodes.CHECKCAST
                    || !(real.get(start + 11)
                    instanceof VarInsnNode elementStore)
                    || elementStore.getOpcode() != Opcodes.ASTORE) {
                continue;
            }
            // The loop's exit must land on the method's last instruction, so the loop ends the
            // method and nothing runs after it.
            Integer returnOrdinal = targets.get(exit.label);
            if (returnOrdinal == null
                    || returnOrdinal != real.size() - 1
                    || real.get(returnOrdinal).getOpcode()
                    != Opcodes.RETURN) {
                continue;
            }
            // Exactly one GOTO back to start+5, the ALOAD that precedes hasNext, must appear in
            // the body. A second one resets backEdge to -1, and the backEdge < start+12 test then
            // rejects the region.
            int backEdge = -1;
            for (int ordinal = start + 12; ordinal < returnOrdinal;
                 ordinal++) {
                if (real.get(ordinal) instanceof JumpInsnNode jump
                        && jump.getOpcode() == Opcodes.GOTO
                        && targets.getOrDefault(jump.label, -1)
                        == start + 5) {
                    if (backEdge >= 0) {
                        backEdge = -1;
                        break;
                    }
                    backEdge = ordinal;
                }
            }
            if (backEdge < start + 12
                    || !safeDispatchBody(owner, real, start, backEdge,
                    returnOrdinal, fields, accessor)
                    || !singleEntryTerminalRegion(method, real, targets,
                    start, returnOrdinal)
                    || !regionLocalsAreClosed(owner, method, real,
                    start, returnOrdinal)) {
                continue;
            }
            matches.add(new DispatchRegion(method, field,
                    start, returnOrdinal));
        }
        // A method qualifies only when exactly one loop region matches.
        return matches.size() == 1 ? matches.getFirst() : null;
    }

    /**
     * Checks every instruction from the region start through the return. It rejects field and
     * static writes, monitors, throws, switches, invokedynamic, any GETFIELD on the owner other
     * than the header's cache field at start+1, asynchronous calls, getItemBySlot, and calls on
     * the owner class other than the refresh's accessor. Jumps are allowed only at start+7 and at
     * the back edge.
     */
    private static boolean safeDispatchBody(
            ClassNode owner, List<AbstractInsnNode> real, int start,
            int backEdge, int returnOrdinal, List<FreshField> fields,
            MethodInsnNode accessor) {
        int publishedVoidCalls = 0;
        for (int ordinal = start; ordinal <= returnOrdinal; ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            int opcode = instruction.getOpcode();
            if (opcode == Opcodes.PUTFIELD
                    || opcode == Opcodes.PUTSTATIC
                    || opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT
                    || opcode == Opcodes.ATHROW
                    || instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode
                    || instruction instanceof InvokeDynamicInsnNode) {
                return false;
            }
            if (instruction instanceof FieldInsnNode read
                    && read.getOpcode() == Opcodes.GETFIELD
                    && read.owner.equals(owner.name)) {
                // A second read of a cache field anywhere in the region fails here, because only
                // position start+1 is admitted.
                boolean admitted = ordinal == start + 1 && fields.stream()
                        .anyMatch(field -> read.name.equals(
                                field.field().name)
                                && read.desc.equals(field.field().desc));
                if (!admitted) {
                    return false;
                }
            }
            if (instruction instanceof MethodInsnNode invocation) {
                if (asynchronousInvocation(invocation)
                        || invocation.name.equals("getItemBySlot")
                        && invocation.desc.equals("(Lnet/minecraft/world/entity/"
                        + "EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;")) {
                    return false;
                }
                if (invocation.owner.equals(owner.name)
                        && !sameInvocation(accessor, invocation)) {
                    return false;
                }
                // Counts void calls inside the loop body, ignoring iterator
                // calls; exactly one such call is required.
                if (ordinal >= start + 12 && ordinal < backEdge
                        && Type.getReturnType(invocation.desc)
                        == Type.VOID_TYPE
                        && !invocation.owner.equals(ITERATOR)) {
                    publishedVoidCalls++;
                }
            }
            // A conditional inside the body, such as an if around the published call, rejects the
            // region because its jump is neither the header exit nor the back edge.
            if (instruction instanceof JumpInsnNode
                    && ordinal != start + 7 && ordinal != backEdge) {
                return false;
            }
        }
        // A body with two void calls gives a count of 2 and fails, as does a body with none.
        return publishedVoidCalls == 1;
    }

    /// Rejects jumps from before the region into it, jumps from inside the
    /// region out of it, any switch in the method, and a non-empty operand
    /// stack at the region start.
    private static boolean singleEntryTerminalRegion(
            MethodNode method, List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int start, int end) {
        for (int ordinal = 0; ordinal < real.size(); ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof JumpInsnNode jump) {
                // A label that cannot be resolved yields -1, which counts as outside the region.
                int target = targets.getOrDefault(jump.label, -1);
                // A jump from before the region may still land exactly on its first instruction;
                // only targets after start are refused.
                if (ordinal < start && target > start && target <= end) {
                    return false;
                }
                // Because the region ends at the final RETURN, any jump inside it must target an
                // ordinal between start and that RETURN.
                if (ordinal >= start && ordinal <= end
                        && (target < start || target > end)) {
                    return false;
                }
            } else if (instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode) {
                return false;
            }
        }
        return emptyStackAt(method, real.get(start));
    }

    /**
     * Runs ASM's data-flow Analyzer, which sizes its frames from the method's maxLocals and
     * maxStack. BasicInterpreter collapses every object type to one reference value, so the owner
     * name passed to analyze affects no result here.
     */
    private static boolean emptyStackAt(MethodNode method,
                                        AbstractInsnNode instruction) {
        try {
            Analyzer<BasicValue> analyzer =
                    new Analyzer<>(new BasicInterpreter());
            Frame<BasicValue>[] frames =
                    analyzer.analyze("stateful/cache/ProofOwner", method);
            // Analyzer frames are indexed by raw instruction position, so the executable
            // instruction is located with indexOf. A null frame means the instruction is
            // unreachable and gives false.
            int rawIndex = method.instructions.indexOf(instruction);
            Frame<BasicValue> frame = rawIndex < 0 ? null : frames[rawIndex];
            return frame != null && frame.getStackSize() == 0;
        } catch (AnalyzerException | RuntimeException exception) {
            return false;
        }
    }

    /// Requires every local read or incremented in the region to be the
    /// receiver, a parameter, or a local stored earlier in the region.
    private static boolean regionLocalsAreClosed(
            ClassNode owner, MethodNode method, List<AbstractInsnNode> real,
            int start, int end) {
        Set<Integer> initialized = new HashSet<>();
        // Local 0 is the receiver. Parameters begin at 1, and long or double arguments take two
        // slots: for (JI)V, locals 1 and 3 are marked, and slot 2 is skipped.
        initialized.add(0);
        int local = 1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            initialized.add(local);
            local += argument.getSize();
        }
        // The walk follows instruction order, not control flow, so a store counts only for loads
        // that appear after it in the list.
        for (int ordinal = start; ordinal <= end; ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof VarInsnNode variable) {
                int opcode = variable.getOpcode();
                // ILOAD through ALOAD and ISTORE through ASTORE are contiguous opcode ranges, so
                // these tests cover every typed load and store.
                if (opcode >= Opcodes.ILOAD
                        && opcode <= Opcodes.ALOAD) {
                    if (!initialized.contains(variable.var)) {
                        return false;
                    }
                } else if (opcode >= Opcodes.ISTORE
                        && opcode <= Opcodes.ASTORE) {
                    initialized.add(variable.var);
                }
            } else if (instruction instanceof IincInsnNode increment
                    && !initialized.contains(increment.var)) {
                return false;
            }
        }
        return true;
    }

    /// Reports whether a method that mutates a cache field, directly or by
    /// calling such a method on the owner, lies outside the refresh, its
    /// helpers, the dispatch methods and the private helpers those dispatch
    /// methods call before their region.
    private static boolean hasUnboundedLifecycleHelperCaller(
            ClassNode owner, RefreshState refresh,
            List<DispatchRegion> dispatches) {
        // The bounded set is the refresh, its helpers, each dispatch method and the private
        // helpers each dispatch calls before its region.
        Set<MethodNode> bounded = new HashSet<>(refresh.helperClosure());
        bounded.add(refresh.method());
        for (DispatchRegion dispatch : dispatches) {
            bounded.add(dispatch.method());
            bounded.addAll(privatePrefixClosure(owner, dispatch));
        }
        // Methods are keyed by name and descriptor regardless of access or static flag, so calls
        // to static and public methods of the class are resolved as well.
        Map<String, MethodNode> methods = new HashMap<>();
        for (MethodNode method : owner.methods) {
            methods.put(method.name + "\0" + method.desc, method);
        }
        // Reverse call graph: each method in the class maps to the methods of the class that call
        // it.
        Map<MethodNode, Set<MethodNode>> callers = new HashMap<>();
        for (MethodNode caller : owner.methods) {
            for (AbstractInsnNode instruction : caller.instructions) {
                if (!(instruction instanceof MethodInsnNode invocation)
                        || !invocation.owner.equals(owner.name)) {
                    continue;
                }
                MethodNode target = methods.get(
                        invocation.name + "\0" + invocation.desc);
                if (target != null) {
                    callers.computeIfAbsent(target,
                            ignored -> new LinkedHashSet<>()).add(caller);
                }
            }
        }

        ArrayDeque<MethodNode> work = new ArrayDeque<>();
        Set<MethodNode> mutationReachable = new LinkedHashSet<>();
        // Seeds are methods that directly mutate any refresh field by the closureMutatesField
        // rule; a public reset method that calls clear on a cache field would be seeded and, lying
        // outside the bounded set, would reject the class.
        for (MethodNode method : owner.methods) {
            boolean directlyMutates = refresh.fields().stream()
                    .anyMatch(field -> closureMutatesField(
                            owner, Set.of(method), field.field()));
            if (directlyMutates && mutationReachable.add(method)) {
                work.addLast(method);
            }
        }
        // Breadth-first walk over callers that adds every transitive caller of a mutating method;
        // mutationReachable.add stops cycles.
        while (!work.isEmpty()) {
            MethodNode callee = work.removeFirst();
            for (MethodNode caller : callers.getOrDefault(
                    callee, Set.of())) {
                if (mutationReachable.add(caller)) {
                    work.addLast(caller);
                }
            }
        }
        return mutationReachable.stream().anyMatch(
                method -> !bounded.contains(method));
    }

    /**
     * Collects the private instance helpers that the dispatch method calls before its region
     * start, plus all private helpers reachable from those. Unlike privateHelperClosure there is
     * no root to exclude, and deduplication happens when a method is taken from the queue.
     */
    private static Set<MethodNode> privatePrefixClosure(
            ClassNode owner, DispatchRegion dispatch) {
        Map<String, MethodNode> privateMethods = new HashMap<>();
        for (MethodNode method : owner.methods) {
            if ((method.access & Opcodes.ACC_PRIVATE) != 0
                    && (method.access & Opcodes.ACC_STATIC) == 0
                    && !method.name.equals("<init>")) {
                privateMethods.put(method.name + "\0" + method.desc, method);
            }
        }
        List<AbstractInsnNode> real =
                EquipmentLiftAnalyzer.executable(dispatch.method());
        ArrayDeque<MethodNode> work = new ArrayDeque<>();
        for (int ordinal = 0; ordinal < dispatch.startOrdinal();
             ordinal++) {
            if (real.get(ordinal) instanceof MethodInsnNode invocation
                    && invocation.getOpcode() != Opcodes.INVOKESTATIC
                    && invocation.owner.equals(owner.name)) {
                MethodNode target = privateMethods.get(
                        invocation.name + "\0" + invocation.desc);
                if (target != null) {
                    work.add(target);
                }
            }
        }
        Set<MethodNode> closure = new LinkedHashSet<>();
        while (!work.isEmpty()) {
            MethodNode current = work.removeFirst();
            if (!closure.add(current)) {
                continue;
            }
            for (AbstractInsnNode instruction : current.instructions) {
                if (!(instruction instanceof MethodInsnNode invocation)
                        || invocation.getOpcode() == Opcodes.INVOKESTATIC
                        || !invocation.owner.equals(owner.name)) {
                    continue;
                }
                MethodNode target = privateMethods.get(
                        invocation.name + "\0" + invocation.desc);
                if (target != null && !closure.contains(target)) {
                    work.addLast(target);
                }
            }
        }
        return Set.copyOf(closure);
    }

    /**
     * True only for a VarInsnNode with the given opcode and local index.
     */
    private static boolean localLoad(AbstractInsnNode instruction,
                                     int opcode, int local) {
        return instruction instanceof VarInsnNode variable
                && variable.getOpcode() == opcode
                && variable.var == local;
    }

    /**
     * Maps each label to the ordinal of the next instruction with a non-negative opcode.
     * Line-number and frame nodes have opcode -1, so they do not advance the count. For L0, ALOAD
     * 0, L1, line number, RETURN, L0 maps to 0 and L1 maps to 1.
     */
    private static Map<LabelNode, Integer> instructionIndices(
            MethodNode method) {
        Map<LabelNode, Integer> targets = new HashMap<>();
        List<LabelNode> pending = new ArrayList<>();
        int ordinal = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof LabelNode label) {
                pending.add(label);
                continue;
            }
            if (instruction.getOpcode() >= 0) {
                // Labels map to the ordinal of the next executable instruction.
                for (LabelNode pendingLabel : pending) {
                    targets.put(pendingLabel, ordinal);
                }
                pending.clear();
                ordinal++;
            }
        }
        // Labels after the last instruction map to one past the final ordinal, which lies outside
        // every region.
        for (LabelNode label : pending) {
            targets.put(label, ordinal);
        }
        return targets;
    }

    /**
     * Arrays count as reference types, so array-typed cache fields are eligible.
     */
    private static boolean referenceType(Type type) {
        return type.getSort() == Type.OBJECT
                || type.getSort() == Type.ARRAY;
    }

    /**
     * factoryStartOrdinal is the NEW and factoryEndOrdinal the matching constructor call, both in
     * the constructor's executable list.
     */
    private record FreshField(FieldNode field, int factoryStartOrdinal,
                              int factoryEndOrdinal) {
    }

    /**
     * A constructor together with the eligible fields it creates, in write order, without
     * duplicates.
     */
    private record ConstructorState(MethodNode constructor,
                                    List<FreshField> fields) {
    }

    /**
     * fields are the constructor fields the refresh closure both reads and mutates; helperClosure
     * excludes the refresh method itself.
     */
    private record RefreshState(MethodNode method, MethodInsnNode accessor,
                                List<FreshField> fields,
                                Set<MethodNode> helperClosure) {
    }

    /**
     * field is the cache field the loop iterates; startOrdinal is the header's ALOAD 0 and
     * returnOrdinal the method's final RETURN.
     */
    private record DispatchRegion(MethodNode method, FreshField field,
                                  int startOrdinal, int returnOrdinal) {
    }
}
