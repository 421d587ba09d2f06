/*
 * Decides whether a custom-payload send goes ahead while PhantomArmorSideEffectGate reports an
 * active provider scope. It reduces the payload group's contents and the sending callsite to two
 * 64-bit FNV-1a hashes and passes both to claimLogicalOccurrence. Each payload class is inspected
 * once, through a ClassValue, into a plan listing its fields in a fixed order. Any shape it cannot
 * fingerprint, any failure and any exceeded limit produces an empty fingerprint, and an empty
 * fingerprint lets the send through.
 */
package net.solvolin.phantomequipment.network;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

import net.solvolin.phantomequipment.armor.PhantomArmorSideEffectGate;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Logical-payload tombstone keyed by the sender callsite and the payload group's field values.
 */
public final class PhantomEquipmentPayloadActionGate {
    /**
     * Includes the primary payload: the check rejects additionalPayloads.length >= 32, so a group
     * holds at most 31 extras and 32 payloads in all.
     */
    private static final int MAX_PAYLOADS_PER_GROUP = 32;
    /**
     * Checked before each field is added across the whole class hierarchy, so a 33rd field makes
     * the type UNSAFE.
     */
    private static final int MAX_FIELDS_PER_PAYLOAD = 32;
    /**
     * A longer String value fails the fingerprint, which lets the send through.
     */
    private static final int MAX_STRING_LENGTH = 4096;
    /**
     * Only non-infrastructure frames count toward this limit.
     */
    private static final int MAX_CALLSITE_FRAMES = 2;
    /**
     * These are the 64-bit FNV offset basis and prime; multiplication wraps modulo 2^64.
     */
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;
    private static final StackWalker STACK_WALKER = StackWalker.getInstance();
    /**
     * computeValue runs on the first get for a class. An exception thrown from it reaches
     * fingerprintPayload, which treats the payload as not fingerprintable.
     */
    private static final ClassValue<PayloadPlan> PAYLOAD_PLANS = new ClassValue<>() {
        @Override
        protected PayloadPlan computeValue(Class<?> type) {
            return inspectPayloadType(type);
        }
    };

    private PhantomEquipmentPayloadActionGate() {
    }

    /**
     * Returns true without consulting the gate when no scope is active or when either hash cannot
     * be formed. Otherwise the gate's answer decides the send.
     */
    public static boolean shouldSend(CustomPacketPayload payload, CustomPacketPayload[] additionalPayloads) {
        if (!PhantomArmorSideEffectGate.hasActiveProviderScope()) return true;
        OptionalLong action = fingerprintPayloadGroup(payload, additionalPayloads);
        if (action.isEmpty()) return true;
        OptionalLong callsite = fingerprintCallsite();
        if (callsite.isEmpty()) return true;
        return PhantomArmorSideEffectGate.claimLogicalOccurrence(callsite.getAsLong(), action.getAsLong());
    }

    private static OptionalLong fingerprintPayloadGroup(
            CustomPacketPayload payload,
            CustomPacketPayload[] additionalPayloads
    ) {
        if (payload == null || additionalPayloads == null
                || additionalPayloads.length >= MAX_PAYLOADS_PER_GROUP) return OptionalLong.empty();
        Fingerprint fingerprint = new Fingerprint();
        // A fixed tag salts the hash, so these hashes start from a different state than other
        // fingerprints built from the same values.
        fingerprint.addString("phantom-equipment-payload-group-v1");
        // The count prefix makes groups of different sizes hash differently even when their bytes
        // would otherwise line up.
        fingerprint.addInt(additionalPayloads.length + 1);
        if (!fingerprintPayload(fingerprint, payload)) return OptionalLong.empty();
        // Extras are hashed in array order, so reordering them changes the action hash; a single
        // null extra abandons the whole group.
        for (CustomPacketPayload additional : additionalPayloads) {
            if (additional == null || !fingerprintPayload(fingerprint, additional)) {
                return OptionalLong.empty();
            }
        }
        return OptionalLong.of(fingerprint.value());
    }

    /**
     * Hashes the class name, the type id, the field count, and then each field's declaring class,
     * name, type name and value in plan order. A false return makes the caller abandon the whole
     * group.
     */
    private static boolean fingerprintPayload(Fingerprint fingerprint, CustomPacketPayload payload) {
        PayloadPlan plan;
        try {
            plan = PAYLOAD_PLANS.get(payload.getClass());
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
        if (!plan.safe()) return false;
        ResourceLocation id;
        try {
            CustomPacketPayload.Type<? extends CustomPacketPayload> type = payload.type();
            id = type == null ? null : type.id();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
        if (id == null) return false;
        fingerprint.addString(payload.getClass().getName());
        fingerprint.addString(id.toString());
        fingerprint.addInt(plan.fields().size());
        for (Field field : plan.fields()) {
            Object value;
            try {
                // Field.get boxes primitive values, so fingerprintLeaf only ever sees wrapper
                // types.
                value = field.get(payload);
            } catch (IllegalAccessException | RuntimeException exception) {
                return false;
            }
            fingerprint.addString(field.getDeclaringClass().getName());
            fingerprint.addString(field.getName());
            fingerprint.addString(field.getType().getName());
            if (!fingerprintLeaf(fingerprint, value)) return false;
        }
        return true;
    }

    /**
     * Walks the class and its superclasses up to Object. A single non-final, unsupported,
     * inaccessible or over-limit instance field makes the entire type UNSAFE; static fields are
     * ignored.
     */
    private static PayloadPlan inspectPayloadType(Class<?> payloadType) {
        if (!CustomPacketPayload.class.isAssignableFrom(payloadType)) return PayloadPlan.UNSAFE;
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = payloadType; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers)) continue;
                boolean accessible;
                try {
                    accessible = field.trySetAccessible();
                } catch (RuntimeException exception) {
                    accessible = false;
                }
                if (!Modifier.isFinal(modifiers) || !isSupportedLeafType(field.getType())
                        || fields.size() >= MAX_FIELDS_PER_PAYLOAD || !accessible) {
                    return PayloadPlan.UNSAFE;
                }
                fields.add(field);
            }
        }
        // getDeclaredFields returns fields in no particular order, so sorting makes the hash order
        // deterministic across runs.
        fields.sort(Comparator.comparing((Field field) -> field.getDeclaringClass().getName())
                .thenComparing(Field::getName)
                .thenComparing(field -> field.getType().getName()));
        return new PayloadPlan(true, List.copyOf(fields));
    }

    /**
     * Accepts only types whose value alone fixes their content: primitives and their wrappers,
     * String, enums, ResourceLocation and UUID.
     */
    private static boolean isSupportedLeafType(Class<?> type) {
        return type.isPrimitive()
                || type == Boolean.class || type == Byte.class || type == Short.class
                || type == Integer.class || type == Long.class || type == Float.class
                || type == Double.class || type == Character.class || type == String.class
                || type.isEnum() || type == ResourceLocation.class || type == UUID.class;
    }

    /**
     * A 0 marker for null and a 1 marker for a present value keep null distinct from any value.
     * For example, Integer 5 adds byte 1 and then the bytes 05 00 00 00 00 00 00 00.
     */
    private static boolean fingerprintLeaf(Fingerprint fingerprint, Object value) {
        if (value == null) {
            fingerprint.addByte(0);
            return true;
        }
        fingerprint.addByte(1);
        if (value instanceof Boolean flag) fingerprint.addByte(flag ? 1 : 0);
        else if (value instanceof Byte byteValue) fingerprint.addLong(byteValue);
        else if (value instanceof Short shortValue) fingerprint.addLong(shortValue);
        else if (value instanceof Integer intValue) fingerprint.addLong(intValue);
        else if (value instanceof Long longValue) fingerprint.addLong(longValue);
        else if (value instanceof Float floatValue) fingerprint.addInt(Float.floatToRawIntBits(floatValue));
        else if (value instanceof Double doubleValue) fingerprint.addLong(Double.doubleToRawLongBits(doubleValue));
        else if (value instanceof Character character) fingerprint.addInt(character);
        else if (value instanceof String text) {
            if (text.length() > MAX_STRING_LENGTH) return false;
            fingerprint.addString(text);
        } else if (value instanceof Enum<?> enumValue) {
            // Hashes the constant's name rather than its ordinal, so reordering the constants does
            // not change the hash.
            fingerprint.addString(enumValue.getDeclaringClass().getName());
            fingerprint.addString(enumValue.name());
        } else if (value instanceof ResourceLocation location) fingerprint.addString(location.toString());
        else if (value instanceof UUID uuid) {
            fingerprint.addLong(uuid.getMostSignificantBits());
            fingerprint.addLong(uuid.getLeastSignificantBits());
        } else return false;
        return true;
    }

    /**
     * Skips the frames of this class, the mixin and PacketDistributor, then hashes the class,
     * method, descriptor and bytecode index of the first two remaining frames. The same call
     * instruction therefore yields the same hash. If no frame remains, or the walk throws, the
     * result is empty.
     */
    private static OptionalLong fingerprintCallsite() {
        try {
            return STACK_WALKER.walk(frames -> {
                Fingerprint fingerprint = new Fingerprint();
                int count = 0;
                for (StackWalker.StackFrame frame : frames.toList()) {
                    String className = frame.getClassName();
                    if (isInfrastructureFrame(className)) continue;
                    fingerprint.addString(className);
                    fingerprint.addString(frame.getMethodName());
                    fingerprint.addString(frame.getDescriptor());
                    fingerprint.addInt(frame.getByteCodeIndex());
                    if (++count >= MAX_CALLSITE_FRAMES) break;
                }
                return count == 0 ? OptionalLong.empty() : OptionalLong.of(fingerprint.value());
            });
        } catch (RuntimeException | LinkageError exception) {
            return OptionalLong.empty();
        }
    }

    /**
     * Matches exact class names given as strings, so renaming either class stops its frames from
     * being skipped.
     */
    private static boolean isInfrastructureFrame(String className) {
        return className.equals(PhantomEquipmentPayloadActionGate.class.getName())
                || className.equals("net.solvolin.phantomequipment.mixin.PacketDistributorPhantomEquipmentMixin")
                || className.equals("net.neoforged.neoforge.network.PacketDistributor");
    }

    /**
     * UNSAFE is a shared instance with safe set to false and no fields.
     */
    private record PayloadPlan(boolean safe, List<Field> fields) {
        private static final PayloadPlan UNSAFE = new PayloadPlan(false, List.of());
    }

    /**
     * A fresh instance is created for every fingerprint, so its mutable state is never shared
     * between calls.
     */
    private static final class Fingerprint {
        private long value = FNV_OFFSET;

        private void addByte(int next) {
            // Only the low 8 bits of the argument are mixed in.
            value ^= next & 0xffL;
            value *= FNV_PRIME;
        }

        /**
         * Sign-extends to long, so an int contributes 8 bytes just as a long does.
         */
        private void addInt(int next) {
            addLong(next);
        }

        private void addLong(long next) {
            // Feeds the bytes least significant first.
            for (int shift = 0; shift < Long.SIZE; shift += Byte.SIZE) {
                addByte((int) (next >>> shift));
            }
        }

        /**
         * Writes a length prefix, then each UTF-16 char as its low byte and then its high byte.
         * For example, "ab" adds length 2, then 0x61 0x00 0x62 0x00; the prefix stops "a"+"bc"
         * from colliding with "ab"+"c".
         */
        private void addString(String string) {
            addInt(string.length());
            for (int index = 0; index < string.length(); index++) {
                int character = string.charAt(index);
                addByte(character);
                addByte(character >>> Byte.SIZE);
            }
        }

        private long value() {
            return value;
        }
    }
}
