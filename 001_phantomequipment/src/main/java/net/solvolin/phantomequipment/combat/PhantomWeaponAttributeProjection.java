/*
 * Computes what a player's attributes would read with another weapon in the main hand, and exposes
 * those values to code running inside callWith or runWith. capture merges the player's live
 * modifiers with the real and projected main-hand items into an immutable Snapshot. push resolves
 * the entity's live AttributeInstance objects and stores a frame on a per-thread stack; the
 * projected queries read the top frame, and pop, run in a finally block, removes it.
 * mainHandAttributeValue separately scores one attribute for a weapon on its own.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PhantomWeaponAttributeProjection {

    /**
     * A single stack serves the whole class, but frames are kept per thread, so a projection
     * opened on one thread is not seen on another.
     */
    private static final IdentityProjectionStack<
            LivingEntity,
            AttributeInstance,
            Snapshot,
            ProjectedAttribute
    > CONTEXTS = new IdentityProjectionStack<>();

    private PhantomWeaponAttributeProjection() {
    }

    public static Snapshot capture(Player player, ItemStack projectedWeapon) {
        if (player == null || projectedWeapon == null || projectedWeapon.isEmpty()) {
            return Snapshot.EMPTY;
        }

        // getSelected gives the selected hotbar stack, whose main-hand modifiers are taken out of
        // the projection below.
        Map<Holder<Attribute>, List<AttributeModifier>> realMainHand =
                modifiers(player.getInventory().getSelected());
        Map<Holder<Attribute>, List<AttributeModifier>> projectedMainHand =
                modifiers(projectedWeapon);
        if (realMainHand.isEmpty() && projectedMainHand.isEmpty()) {
            return Snapshot.EMPTY;
        }

        // An insertion-ordered union of the attributes touched by either item; the Boolean values
        // are only markers.
        Map<Holder<Attribute>, Boolean> attributes = new LinkedHashMap<>();
        realMainHand.keySet().forEach(attribute -> attributes.put(attribute, true));
        projectedMainHand.keySet().forEach(attribute -> attributes.put(attribute, true));

        Map<Holder<Attribute>, Double> values = new HashMap<>();
        Map<Holder<Attribute>, Map<ResourceLocation, AttributeModifier>> modifiers = new HashMap<>();
        for (Holder<Attribute> attribute : attributes.keySet()) {
            AttributeInstance realInstance = player.getAttribute(attribute);
            // Attributes the player does not have are skipped, so they get no projected value.
            if (realInstance == null) {
                continue;
            }
            // A detached instance with a no-op listener computes the value without touching the
            // player's real instance.
            AttributeInstance projectedInstance = new AttributeInstance(attribute, ignored -> {
            });
            projectedInstance.setBaseValue(realInstance.getBaseValue());
            Map<ResourceLocation, AttributeModifier> merged = new LinkedHashMap<>();
            for (AttributeModifier modifier : realInstance.getModifiers()) {
                merged.put(modifier.id(), modifier);
            }
            // Removal is by id, so the real item's modifiers, and any live modifier sharing an id
            // with one of them, drop out. A projected modifier with the same id then replaces
            // rather than stacks: a real +6 and a projected +8 under one id leave only the +8.
            for (AttributeModifier real : realMainHand.getOrDefault(attribute, List.of())) {
                merged.remove(real.id());
            }
            for (AttributeModifier projected : projectedMainHand.getOrDefault(attribute, List.of())) {
                merged.put(projected.id(), projected);
            }
            for (AttributeModifier modifier : merged.values()) {
                projectedInstance.addTransientModifier(modifier);
            }
            values.put(attribute, projectedInstance.getValue());
            modifiers.put(attribute, Map.copyOf(merged));
        }
        // Returns the shared EMPTY when no attribute could be resolved, which callWith treats as
        // nothing to project.
        return values.isEmpty() ? Snapshot.EMPTY : new Snapshot(values, modifiers);
    }

    static double mainHandAttributeValue(
            ItemStack projectedWeapon,
            Holder<Attribute> attribute,
            double baseValue,
            boolean includeStoredNonDurabilityEnhancements
    ) {
        // Behaves as the rules overload with null rules.
        return mainHandAttributeValue(
                (PhantomEquipmentRules) null,
                projectedWeapon,
                attribute,
                baseValue,
                includeStoredNonDurabilityEnhancements
        );
    }

    static double mainHandAttributeValue(
            @Nullable PhantomEquipmentRules rules,
            ItemStack projectedWeapon,
            Holder<Attribute> attribute,
            double baseValue,
            boolean includeStoredNonDurabilityEnhancements
    ) {
        if (projectedWeapon == null || projectedWeapon.isEmpty()) {
            // With no weapon, the base value is only sanitized by the attribute's own limits.
            return attribute.value().sanitizeValue(baseValue);
        }

        // With enhancements, a copy carrying all stored non-durability enhancements is used;
        // without them, the purified stack is used. Either may come back empty.
        ItemStack effectiveProjected = includeStoredNonDurabilityEnhancements
                ? PhantomArmorEffectView.copyWithAllNonDurabilityEnhancements(
                rules,
                projectedWeapon
        )
                : PhantomEquipmentApi.purified(rules, projectedWeapon);
        if (effectiveProjected.isEmpty()) {
            return attribute.value().sanitizeValue(baseValue);
        }

        Map<ResourceLocation, AttributeModifier> projectedModifiers = new LinkedHashMap<>();
        // The two branches read modifiers differently: forEachModifier on the stack, or only the
        // stack's attribute-modifier component. For duplicate ids, the last modifier seen is kept.
        if (includeStoredNonDurabilityEnhancements) {
            effectiveProjected.forEachModifier(EquipmentSlot.MAINHAND, (candidateAttribute, modifier) -> {
                if (candidateAttribute.is(attribute)) {
                    projectedModifiers.put(modifier.id(), modifier);
                }
            });
        } else {
            effectiveProjected.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (candidateAttribute, modifier) -> {
                if (candidateAttribute.is(attribute)) {
                    projectedModifiers.put(modifier.id(), modifier);
                }
            });
        }

        // The value starts from baseValue alone, leaving out the player's other modifiers, so the
        // result reflects only the weapon.
        AttributeInstance projectedInstance = new AttributeInstance(attribute, ignored -> {
        });
        projectedInstance.setBaseValue(baseValue);
        for (AttributeModifier modifier : projectedModifiers.values()) {
            projectedInstance.addTransientModifier(modifier);
        }
        return projectedInstance.getValue();
    }

    public static <T> T callWith(LivingEntity entity, Snapshot snapshot, Supplier<T> action) {
        if (entity == null || snapshot == null || snapshot.isEmpty()) {
            return action.get();
        }
        // Nothing is pushed for an empty snapshot, which matches pop skipping empty snapshots.
        push(entity, snapshot);
        try {
            return action.get();
        } finally {
            // Running pop in finally unwinds the frame even when the action throws, which keeps
            // the thread's stack balanced.
            pop(snapshot);
        }
    }

    public static void runWith(LivingEntity entity, Snapshot snapshot, Runnable action) {
        callWith(entity, snapshot, () -> {
            action.run();
            return null;
        });
    }

    static void push(LivingEntity entity, Snapshot snapshot) {
        if (entity == null || snapshot == null || snapshot.isEmpty()) {
            return;
        }
        // The map is keyed by the entity's own instance objects, so a later lookup from an
        // AttributeInstance works by reference. Attributes the entity lacks are left out.
        IdentityHashMap<AttributeInstance, ProjectedAttribute> projected = new IdentityHashMap<>();
        for (Map.Entry<Holder<Attribute>, Double> entry : snapshot.values.entrySet()) {
            AttributeInstance instance = entity.getAttribute(entry.getKey());
            if (instance != null) {
                projected.put(
                        instance,
                        new ProjectedAttribute(
                                entry.getValue(),
                                snapshot.modifiers.getOrDefault(entry.getKey(), Map.of())
                        )
                );
            }
        }
        CONTEXTS.push(entity, snapshot, projected);
    }

    static void pop(Snapshot snapshot) {
        if (snapshot == null || snapshot.isEmpty()) {
            return;
        }
        CONTEXTS.pop(snapshot);
    }

    /**
     * Answers only when the top frame belongs to this exact entity; an inner frame for another
     * entity hides the outer one and gives null.
     */
    @Nullable
    public static Double projectedValue(LivingEntity entity, Holder<Attribute> attribute) {
        Snapshot snapshot = CONTEXTS.current(entity);
        return snapshot == null ? null : snapshot.value(attribute);
    }

    /**
     * A null result means no projection applies, so callers fall back to the real value.
     */
    @Nullable
    public static Double projectedValue(AttributeInstance instance) {
        ProjectedAttribute projected = instance == null ? null : CONTEXTS.projected(instance);
        return projected == null ? null : projected.value;
    }

    /**
     * Each call returns a new unmodifiable set of the projected modifiers, or null outside a
     * projection.
     */
    @Nullable
    public static Set<AttributeModifier> projectedModifiers(AttributeInstance instance) {
        ProjectedAttribute projected = instance == null ? null : CONTEXTS.projected(instance);
        return projected == null ? null : Set.copyOf(projected.modifiers.values());
    }

    @Nullable
    public static AttributeModifier projectedModifier(
            AttributeInstance instance,
            ResourceLocation modifierId
    ) {
        ProjectedAttribute projected = instance == null ? null : CONTEXTS.projected(instance);
        return projected == null || modifierId == null ? null : projected.modifiers.get(modifierId);
    }

    /**
     * Tri-state result: null outside a projection or for a null id, otherwise whether the
     * projected modifiers hold that id.
     */
    @Nullable
    public static Boolean projectedHasModifier(
            AttributeInstance instance,
            ResourceLocation modifierId
    ) {
        ProjectedAttribute projected = instance == null ? null : CONTEXTS.projected(instance);
        return projected == null || modifierId == null
                ? null
                : projected.modifiers.containsKey(modifierId);
    }

    /**
     * Groups each main-hand modifier under its attribute in iteration order; a null or empty stack
     * gives an empty immutable map.
     */
    private static Map<Holder<Attribute>, List<AttributeModifier>> modifiers(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Map.of();
        }
        Map<Holder<Attribute>, List<AttributeModifier>> result = new LinkedHashMap<>();
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) ->
                result.computeIfAbsent(attribute, ignored -> new ArrayList<>()).add(modifier));
        return result;
    }

    private record ProjectedAttribute(
            double value,
            Map<ResourceLocation, AttributeModifier> modifiers
    ) {
        /**
         * Copies the map so that a stored frame cannot change afterwards.
         */
        private ProjectedAttribute {
            modifiers = Map.copyOf(modifiers);
        }
    }

    /**
     * Immutable projected values and modifiers per attribute, built only by capture or as EMPTY.
     */
    public static final class Snapshot {
        private static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of());

        private final Map<Holder<Attribute>, Double> values;
        private final Map<Holder<Attribute>, Map<ResourceLocation, AttributeModifier>> modifiers;

        private Snapshot(
                Map<Holder<Attribute>, Double> values,
                Map<Holder<Attribute>, Map<ResourceLocation, AttributeModifier>> modifiers
        ) {
            this.values = Map.copyOf(values);
            this.modifiers = Map.copyOf(modifiers);
        }

        public boolean isEmpty() {
            return this.values.isEmpty();
        }

        /**
         * Returns the fallback when the attribute was not projected.
         */
        double valueOr(Holder<Attribute> attribute, double fallback) {
            Double value = this.values.get(attribute);
            return value == null ? fallback : value;
        }

        @Nullable
        private Double value(Holder<Attribute> attribute) {
            return this.values.get(attribute);
        }
    }

    // Thread-local stack of projection frames keyed by instance identity.
    static final class IdentityProjectionStack<O, I, V, P> {

        /**
         * One pushed projection. The owner is compared by reference in current, value is the
         * snapshot matched in pop, and projectedValues maps live instances to their projected
         * data.
         */
        private static final class Frame<O, I, V, P> {
            private final O owner;
            private final V value;
            private final IdentityHashMap<I, P> projectedValues;

            private Frame(
                    O owner,
                    V value,
                    IdentityHashMap<I, P> projectedValues
            ) {
                this.owner = owner;
                this.value = value;
                this.projectedValues = projectedValues;
            }
        }

        /**
         * Holds a thread's deque only while it is non-empty; pop removes it when the last frame
         * closes.
         */
        private final ThreadLocal<Deque<Frame<O, I, V, P>>> frames = new ThreadLocal<>();

        void push(O owner, V context, Map<? extends I, ? extends P> projectedValues) {
            Deque<Frame<O, I, V, P>> stack = this.frames.get();
            if (stack == null) {
                stack = new ArrayDeque<>();
                this.frames.set(stack);
            }
            // Copies into an IdentityHashMap so that later lookups compare instances by reference,
            // not by equals.
            IdentityHashMap<I, P> identityValues = new IdentityHashMap<>();
            if (projectedValues != null) {
                identityValues.putAll(projectedValues);
            }
            stack.push(new Frame<>(owner, context, identityValues));
        }

        V current(O owner) {
            Deque<Frame<O, I, V, P>> stack = this.frames.get();
            return stack == null || stack.isEmpty() || stack.peek().owner != owner
                    ? null
                    : stack.peek().value;
        }

        P projected(I instance) {
            Deque<Frame<O, I, V, P>> stack = this.frames.get();
            // Only the top frame is consulted; outer frames are not searched.
            return stack == null || stack.isEmpty() ? null : stack.peek().projectedValues.get(instance);
        }

        V pop(V context) {
            Deque<Frame<O, I, V, P>> stack = this.frames.get();
            // Popping with nothing open clears the thread's slot and throws.
            if (stack == null || stack.isEmpty()) {
                this.frames.remove();
                throw new IllegalStateException("Attribute projection context is not active");
            }
            Frame<O, I, V, P> frame = stack.peek();
            // The context must be the very object of the top frame; on a mismatch it throws and
            // nothing is popped.
            if (frame.value != context) {
                throw new IllegalStateException("Attribute projection contexts must close in LIFO order");
            }
            stack.pop();
            if (stack.isEmpty()) {
                this.frames.remove();
            }
            return frame.value;
        }

        /**
         * The number of frames open on the current thread, or 0 when none are open.
         */
        int depth() {
            Deque<Frame<O, I, V, P>> stack = this.frames.get();
            return stack == null ? 0 : stack.size();
        }
    }
}
