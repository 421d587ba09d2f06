package net.solvolin.phantomequipment.bootstrap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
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
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;

/**
 * Static bytecode pattern matching over a method. Every ordinal and producer index refers to the
 * list built by executable(), which holds only real instructions.
 */
final class EquipmentLiftAnalyzer {

    private record PredicateRuntime(String method, String descriptor, int argumentCount) {
    }

    private record ReadSite(int ordinal, EquipmentLiftPlan.ReadSource source) {
    }

    private record ColumnProducer(int ownerLocal, String slotKey, int startOrdinal) {
    }

    private record GuardReadProducer(
            int ownerLocal,
            String slotKey,
            int startOrdinal,
            EquipmentLiftPlan.EquipmentOwnerAccessor equipmentOwnerAccessor,
            int accessorOrdinal
    ) {
    }

    private record EntitySlotProducer(int ownerLocal, int startOrdinal, AbstractInsnNode slotInstruction) {
    }

    private record RefinedLocalProducer(int ownerLocal, int startOrdinal) {
    }

    private record ColumnAtom(
            int startOrdinal,
            int readOrdinal,
            int secondaryOrdinal,
            int terminalOrdinal,
            int jumpOrdinal,
            int trueSuccessor,
            int falseSuccessor
    ) {
    }

    private record ItemInstanceAtom(
            int getItemOrdinal,
            int terminalOrdinal,
            int jumpOrdinal,
            String instanceType,
            Set<Integer> derivedLocals,
            int itemLocal
    ) {
    }

    private record ItemIdentityAtom(
            int getItemOrdinal,
            int jumpOrdinal,
            int trueSuccessor,
            int falseSuccessor
    ) {
    }

    private record GuardPredicate(
            EquipmentLiftPlan.ReadSource source,
            int startOrdinal,
            int readOrdinal,
            int terminalOrdinal,
            int jumpOrdinal,
            int ownerLocal,
            int armorSlotIndex,
            int trueSuccessor,
            int falseSuccessor,
            EquipmentLiftPlan.EquipmentOwnerAccessor equipmentOwnerAccessor,
            int accessorOrdinal,
            String instanceType,
            boolean itemIdentity,
            int getItemOrdinal,
            Set<Integer> derivedLocals
    ) {
        private GuardPredicate {
            // Set.copyOf gives an immutable copy, so later changes to the caller's set do not leak
            // in. It throws on a null set or on null elements.
            derivedLocals = Set.copyOf(derivedLocals);
        }
    }

    private record FreshSetConstruction(int newOrdinal, int constructorOrdinal, int storeOrdinal) {
    }

    private record SetPlumbing(Set<Integer> callOrdinals) {
    }

    private record IterationSource(
            EquipmentLiftPlan.IterationSource source,
            int operandOrdinal,
            int resultOrdinal,
            int ownerLocal,
            int packedArmorSlots
    ) {
    }

    private record IterationPrefix(int collectionLocal, VarInsnNode iteratorStore, int headerOrdinal) {
    }

    private record DiscoveryCandidate(
            int startOrdinal,
            int readOrdinal,
            int sinkOrdinal,
            int ownerLocal,
            int sinkReceiverLocal,
            FieldInsnNode slotField,
            MethodInsnNode sink
    ) {
    }

    private static final class TypedBasicInterpreter extends BasicInterpreter {
        private TypedBasicInterpreter() {
            super(Opcodes.ASM9);
        }

        @Override
        public BasicValue newValue(Type type) {
            // Keeps the exact object or array type instead of collapsing every reference to
            // BasicValue.REFERENCE_VALUE. Receiver and owner types can then still be read from the
            // frames.
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) {
                return new BasicValue(type);
            }
            return super.newValue(type);
        }

        /**
         * BasicInterpreter.merge turns any two unequal values into UNINITIALIZED_VALUE. Two
         * different reference types are widened to java/lang/Object here so the slot stays usable
         * as a reference after a control-flow join.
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

    // Tracks which values are derived from the given source instruction.
    private static final class EquipmentTaintInterpreter extends BasicInterpreter {
        private final AbstractInsnNode source;

        private EquipmentTaintInterpreter(AbstractInsnNode source) {
            super(Opcodes.ASM9);
            this.source = source;
        }

        @Override
        public BasicValue newValue(Type type) {
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) {
                return new TaintValue(type, false);
            }
            // Primitive and void types go through the base interpreter and start untainted.
            return taint(super.newValue(type), false);
        }

        @Override
        public BasicValue newOperation(AbstractInsnNode instruction) throws AnalyzerException {
            return taint(super.newOperation(instruction), false);
        }

        @Override
        public BasicValue copyOperation(AbstractInsnNode instruction, BasicValue value) {
            return taint(value, isTainted(value));
        }

        @Override
        public BasicValue unaryOperation(AbstractInsnNode instruction, BasicValue value) throws AnalyzerException {
            return taint(super.unaryOperation(instruction, value), isTainted(value));
        }

        @Override
        public BasicValue binaryOperation(AbstractInsnNode instruction, BasicValue first, BasicValue second)
                throws AnalyzerException {
            return taint(super.binaryOperation(instruction, first, second), isTainted(first) || isTainted(second));
        }

        @Override
        public BasicValue ternaryOperation(AbstractInsnNode instruction, BasicValue first, BasicValue second, BasicValue third)
                throws AnalyzerException {
            return taint(
                    super.ternaryOperation(instruction, first, second, third),
                    isTainted(first) || isTainted(second) || isTainted(third)
            );
        }

        @Override
        public BasicValue naryOperation(AbstractInsnNode instruction, List<? extends BasicValue> values)
                throws AnalyzerException {
            // This seeds the taint: the result of the source call is marked even when none of its
            // arguments are.
            boolean marked = instruction == source;
            for (BasicValue value : values) {
                marked |= isTainted(value);
            }
            return taint(super.naryOperation(instruction, values), marked);
        }

        @Override
        public BasicValue merge(BasicValue first, BasicValue second) {
            boolean marked = isTainted(first) || isTainted(second);
            Type firstType = first == null ? null : first.getType();
            Type secondType = second == null ? null : second.getType();
            // Equal types, including both null, keep their type. Taint is the OR of both sides at
            // every join.
            if (firstType == null ? secondType == null : firstType.equals(secondType)) {
                return new TaintValue(firstType, marked);
            }
            if (firstType != null && secondType != null
                    && (firstType.getSort() == Type.OBJECT || firstType.getSort() == Type.ARRAY)
                    && (secondType.getSort() == Type.OBJECT || secondType.getSort() == Type.ARRAY)) {
                return new TaintValue(Type.getObjectType("java/lang/Object"), marked);
            }
            // Mismatched non-reference types fall back to BasicInterpreter, which yields
            // UNINITIALIZED_VALUE. The taint is still carried on that result.
            BasicValue merged = super.merge(new BasicValue(firstType), new BasicValue(secondType));
            return taint(merged, marked);
        }

        private static BasicValue taint(BasicValue value, boolean marked) {
            // A null result, which the base interpreter gives for a void type, stays null so no
            // stack value is created.
            return value == null ? null : new TaintValue(value.getType(), marked);
        }
    }

    private static final class TaintValue extends BasicValue {
        private final boolean tainted;

        private TaintValue(Type type, boolean tainted) {
            super(type);
            this.tainted = tainted;
        }

        private boolean tainted() {
            return tainted;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof TaintValue value
                    && tainted == value.tainted
                    && super.equals(other);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Boolean.hashCode(tainted);
        }
    }

    // Side effects, allocations, array stores, backward jumps and switches make a region unsafe to fold.
    private static boolean hasUnsafeFoldOpcode(
            AbstractInsnNode instruction,
            Map<LabelNode, Integer> indices,
            int realIndex
    ) {
        int opcode = instruction.getOpcode();
        if (instruction instanceof InvokeDynamicInsnNode
                || opcode == Opcodes.PUTFIELD
                || opcode == Opcodes.PUTSTATIC
                || opcode == Opcodes.ATHROW
                || opcode == Opcodes.MONITORENTER
                || opcode == Opcodes.MONITOREXIT
                || opcode == Opcodes.NEW
                || opcode == Opcodes.ANEWARRAY
                || opcode == Opcodes.NEWARRAY
                || opcode == Opcodes.MULTIANEWARRAY
                || (opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE)) {
            return true;
        }
        // A jump whose target sits at or before this ordinal is a loop edge, as is a jump to
        // itself. A label missing from the map is not treated as unsafe.
        if (instruction instanceof JumpInsnNode jump) {
            Integer target = indices.get(jump.label);
            return target != null && target <= realIndex;
        }
        return instruction instanceof TableSwitchInsnNode || instruction instanceof LookupSwitchInsnNode;
    }

    private static EquipmentLiftPlan.ReadSource equipmentReadSource(List<AbstractInsnNode> real, int producer) {
        AbstractInsnNode instruction = real.get(producer);
        if (isEquipmentRead(instruction)) {
            return EquipmentLiftPlan.ReadSource.ENTITY_SLOT;
        }
        // getItem must be on Inventory exactly. getArmor and getItemBySlot below match any owner
        // with the right name and descriptor.
        if (instruction instanceof MethodInsnNode method
                && method.owner.equals("net/minecraft/world/entity/player/Inventory")
                && method.name.equals("getItem")
                && method.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;")
                && isInstanceCall(method)) {
            return EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM;
        }
        if (instruction instanceof MethodInsnNode method
                && method.name.equals("getArmor")
                && method.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;")
                && isInstanceCall(method)) {
            return EquipmentLiftPlan.ReadSource.INVENTORY_GET_ARMOR;
        }
        // Matches the shape `GETFIELD armor; <int index>; get(I)Object` ending at producer. The
        // producer >= 2 check keeps the look-back in range.
        if (producer >= 2
                && instruction instanceof MethodInsnNode method
                && method.name.equals("get")
                && method.desc.equals("(I)Ljava/lang/Object;")
                && real.get(producer - 2) instanceof FieldInsnNode field
                && isInventoryArmorField(field)
                && isIntIndexProducer(real.get(producer - 1))) {
            return EquipmentLiftPlan.ReadSource.INVENTORY_ARMOR_LIST;
        }
        return null;
    }

    private static boolean isDirectReadProducer(
            List<AbstractInsnNode> real,
            int producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        return switch (source) {
            case ENTITY_SLOT -> isEntityAndSlotProducer(real, producer);
            // The receiver ends two before the call, with the index just before the call.
            // CHECKCASTs on the receiver are skipped.
            case INVENTORY_GET_ITEM, INVENTORY_GET_ARMOR -> producer >= 2
                    && refinedLocalProducer(real, producer - 2) != null
                    && isIntIndexProducer(real.get(producer - 1));
            // For the armor list the receiver sits one further back, before the armor field load.
            case INVENTORY_ARMOR_LIST -> producer >= 3
                    && refinedLocalProducer(real, producer - 3) != null
                    && real.get(producer - 2) instanceof FieldInsnNode field
                    && isInventoryArmorField(field)
                    && isIntIndexProducer(real.get(producer - 1));
        };
    }

    private static Integer directReadOwnerLocal(
            List<AbstractInsnNode> real,
            int producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        if (!isDirectReadProducer(real, producer, source)) {
            return null;
        }
        if (source == EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            EntitySlotProducer entity = entitySlotProducer(real, producer);
            return entity == null ? null : entity.ownerLocal();
        }
        int ownerOffset = source == EquipmentLiftPlan.ReadSource.INVENTORY_ARMOR_LIST ? 3 : 2;
        RefinedLocalProducer owner = refinedLocalProducer(real, producer - ownerOffset);
        return owner == null ? null : owner.ownerLocal();
    }

    private static ColumnProducer columnProducer(
            List<AbstractInsnNode> real,
            int producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        if (!isDirectReadProducer(real, producer, source)) {
            return null;
        }
        // Inventory.getItem never yields a column, because its index is not limited to armor.
        if (source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM) {
            return null;
        }
        if (source == EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            EntitySlotProducer entity = entitySlotProducer(real, producer);
            if (entity == null
                    || !(entity.slotInstruction() instanceof FieldInsnNode slotField)
                    || !isArmorSlotField(slotField)) {
                return null;
            }
            return new ColumnProducer(entity.ownerLocal(), slotField.name, entity.startOrdinal());
        }
        int ownerOffset = source == EquipmentLiftPlan.ReadSource.INVENTORY_ARMOR_LIST ? 3 : 2;
        RefinedLocalProducer owner = refinedLocalProducer(real, producer - ownerOffset);
        if (owner == null) {
            return null;
        }
        // Only a constant index 0..3 becomes a column. An ILOAD index passes isDirectReadProducer
        // but ends here with null. For example, ICONST_2 gives the key "armor-index:2".
        Integer armorIndex = intConstant(real.get(producer - 1));
        if (armorIndex == null || armorIndex < 0 || armorIndex > 3) {
            return null;
        }
        return new ColumnProducer(owner.ownerLocal(), "armor-index:" + armorIndex, owner.startOrdinal());
    }

    private static boolean isIntIndexProducer(AbstractInsnNode instruction) {
        return instruction instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ILOAD
                || intConstant(instruction) != null;
    }

    private static Integer intConstant(AbstractInsnNode instruction) {
        int opcode = instruction.getOpcode();
        // ICONST_M1..ICONST_5 are consecutive opcodes, so subtracting ICONST_0 yields -1..5.
        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) {
            return opcode - Opcodes.ICONST_0;
        }
        if (instruction instanceof IntInsnNode integer
                && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH)) {
            return integer.operand;
        }
        if (instruction instanceof LdcInsnNode constant && constant.cst instanceof Integer value) {
            return value;
        }
        return null;
    }

    private static boolean isInventoryArmorField(FieldInsnNode field) {
        return field.getOpcode() == Opcodes.GETFIELD
                && field.name.equals("armor")
                && field.desc.equals("Lnet/minecraft/core/NonNullList;");
    }

    private static boolean isReferenceOwnerType(Type type) {
        // Arrays are not accepted as owners, only object types.
        return type != null && type.getSort() == Type.OBJECT;
    }

    private static boolean isEntityAndSlotProducer(List<AbstractInsnNode> real, int producer) {
        return entitySlotProducer(real, producer) != null;
    }

    private static boolean isEntityAndSlotLocalProducer(List<AbstractInsnNode> real, int producer) {
        EntitySlotProducer entity = entitySlotProducer(real, producer);
        return entity != null
                && entity.slotInstruction() instanceof VarInsnNode slot
                && slot.getOpcode() == Opcodes.ALOAD;
    }

    private static EntitySlotProducer entitySlotProducer(List<AbstractInsnNode> real, int producer) {
        if (producer < 2) {
            return null;
        }
        AbstractInsnNode slot = real.get(producer - 1);
        // The slot operand may be any local load, with no type check, or a static EquipmentSlot
        // field.
        if (!(slot instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ALOAD)
                && !(slot instanceof FieldInsnNode field && isEquipmentSlotField(field))) {
            return null;
        }
        RefinedLocalProducer owner = refinedLocalProducer(real, producer - 2);
        if (owner == null) {
            return null;
        }
        return new EntitySlotProducer(owner.ownerLocal(), owner.startOrdinal(), slot);
    }

    private static GuardReadProducer guardReadProducer(
            MethodNode method,
            List<AbstractInsnNode> real,
            int producer
    ) {
        EntitySlotProducer direct = entitySlotProducer(real, producer);
        // Requiring the owner load exactly two back rules out a CHECKCAST between the owner and
        // the slot in this direct form.
        if (direct != null
                && direct.startOrdinal() == producer - 2
                && direct.slotInstruction() instanceof FieldInsnNode directSlot
                && isArmorSlotField(directSlot)) {
            return new GuardReadProducer(
                    direct.ownerLocal(),
                    directSlot.name,
                    direct.startOrdinal(),
                    null,
                    -1
            );
        }
        // The second form is `ALOAD base; getEntity(); <armor slot field>` before producer. The
        // accessor and its ordinal are recorded so the call can be replayed. The direct form uses
        // null and -1.
        if (producer < 3
                || !(real.get(producer - 1) instanceof FieldInsnNode slot)
                || !isArmorSlotField(slot)
                || !(real.get(producer - 2) instanceof MethodInsnNode accessor)
                || !(real.get(producer - 3) instanceof VarInsnNode base)
                || base.getOpcode() != Opcodes.ALOAD
                || !isStableEquipmentOwnerAccessor(method, base, accessor)) {
            return null;
        }
        return new GuardReadProducer(
                base.var,
                slot.name,
                producer - 3,
                new EquipmentLiftPlan.EquipmentOwnerAccessor(
                        accessor.owner,
                        accessor.name,
                        accessor.desc,
                        accessor.getOpcode(),
                        accessor.itf
                ),
                producer - 2
        );
    }

    private static boolean isStableEquipmentOwnerAccessor(
            MethodNode method,
            VarInsnNode base,
            MethodInsnNode accessor
    ) {
        int opcode = accessor.getOpcode();
        if ((opcode != Opcodes.INVOKEVIRTUAL && opcode != Opcodes.INVOKEINTERFACE)
                || !accessor.name.equals("getEntity")
                || Type.getArgumentTypes(accessor.desc).length != 0) {
            return false;
        }
        Type returnType = Type.getReturnType(accessor.desc);
        if (returnType.getSort() != Type.OBJECT
                || !isEquipmentOwnerEntityType(returnType.getInternalName())) {
            return false;
        }
        // The base local must be a declared parameter whose static type is the accessor's owner.
        // In an instance method local 0 is `this`, which maps to no parameter and is rejected.
        Type parameter = argumentTypeAtLocal(
                Type.getArgumentTypes(method.desc),
                base.var,
                (method.access & Opcodes.ACC_STATIC) != 0
        );
        return parameter != null
                && parameter.getSort() == Type.OBJECT
                && parameter.getInternalName().equals(accessor.owner)
                && accessor.itf == (opcode == Opcodes.INVOKEINTERFACE);
    }

    private static boolean isEquipmentOwnerEntityType(String internalName) {
        return internalName.equals("net/minecraft/world/entity/LivingEntity")
                || internalName.equals("net/minecraft/world/entity/player/Player")
                || internalName.equals("net/minecraft/server/level/ServerPlayer");
    }

    // Walks back over CHECKCAST instructions to the local load that supplies the receiver.
    private static RefinedLocalProducer refinedLocalProducer(List<AbstractInsnNode> real, int finalReceiverOrdinal) {
        // Returns the ordinal of the ALOAD itself, so startOrdinal covers any casts. Gives null if
        // the chain runs past the start or does not end in an ALOAD.
        int receiver = finalReceiverOrdinal;
        while (receiver >= 0
                && real.get(receiver) instanceof TypeInsnNode cast
                && cast.getOpcode() == Opcodes.CHECKCAST) {
            receiver--;
        }
        if (receiver < 0
                || !(real.get(receiver) instanceof VarInsnNode ownerLoad)
                || ownerLoad.getOpcode() != Opcodes.ALOAD) {
            return null;
        }
        return new RefinedLocalProducer(ownerLoad.var, receiver);
    }

    private static boolean isEquipmentRead(AbstractInsnNode instruction) {
        if (!(instruction instanceof MethodInsnNode method)) {
            return false;
        }
        return method.name.equals("getItemBySlot")
                && method.desc.equals("(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;")
                && isInstanceCall(method);
    }

    private static boolean isInstanceCall(MethodInsnNode method) {
        int opcode = method.getOpcode();
        // INVOKESTATIC is excluded because a static call has no receiver to treat as the owner.
        return opcode == Opcodes.INVOKEVIRTUAL
                || opcode == Opcodes.INVOKEINTERFACE
                || opcode == Opcodes.INVOKESPECIAL;
    }

    private static char numericDescriptor(Type type) {
        return switch (type.getSort()) {
            case Type.INT -> 'I';
            case Type.LONG -> 'J';
            case Type.FLOAT -> 'F';
            case Type.DOUBLE -> 'D';
            // Only int, long, float and double map. Boolean, byte, short, char and references give
            // the zero char.
            default -> 0;
        };
    }

    /**
     * Sums slot sizes without an offset for `this`. For example, with (JI) argument 1 is at local
     * 2, because the long takes two slots.
     */
    private static int argumentLocal(Type[] arguments, int argumentIndex) {
        int local = 0;
        for (int index = 0; index < argumentIndex; index++) {
            local += arguments[index].getSize();
        }
        return local;
    }

    /**
     * This overload assumes a static method, so local 0 is the first argument.
     */
    private static Type argumentTypeAtLocal(Type[] arguments, int local) {
        return argumentTypeAtLocal(arguments, local, true);
    }

    private static Type argumentTypeAtLocal(Type[] arguments, int local, boolean isStatic) {
        int cursor = isStatic ? 0 : 1;
        for (Type argument : arguments) {
            // Only exact starting slots match. The second slot of a long or double returns null.
            if (cursor == local) {
                return argument;
            }
            cursor += argument.getSize();
        }
        return null;
    }

    static List<AbstractInsnNode> executable(MethodNode method) {
        List<AbstractInsnNode> result = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            // Labels, line numbers and frames have opcode -1 and are left out.
            if (instruction.getOpcode() >= 0) {
                result.add(instruction);
            }
        }
        return result;
    }

    private static Map<LabelNode, Integer> instructionIndices(MethodNode method) {
        Map<LabelNode, Integer> result = new HashMap<>();
        int realIndex = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof LabelNode label) {
                // Maps each label to the ordinal of the next real instruction, matching the
                // ordinals from executable().
                result.put(label, realIndex);
            } else if (instruction.getOpcode() >= 0) {
                realIndex++;
            }
        }
        return result;
    }

    private static Map<LabelNode, Integer> labelIndices(MethodNode method) {
        Map<LabelNode, Integer> result = new HashMap<>();
        int index = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            // Unlike instructionIndices, this counts positions in the full list, including labels
            // and other pseudo-nodes. The two maps are not interchangeable.
            if (instruction instanceof LabelNode label) {
                result.put(label, index);
            }
            index++;
        }
        return result;
    }

    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        // A zero byte ends each value, so ("ab","c") and ("a","bc") feed different bytes to the
        // digest, unless a value itself contains U+0000.
        digest.update((byte) 0);
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Lowercase, always two digits per byte. For example, 0x0A becomes "0a".
            result.append(Character.forDigit((value >>> 4) & 0xF, 16));
            result.append(Character.forDigit(value & 0xF, 16));
        }
        return result.toString();
    }

}
