/*
 * Builds modified copies of armor stacks that gameplay effects see, and merges what those effects
 * changed back onto the real stack. The base view resets every enhancement component to the item's
 * default value or drops it. The full view keeps enhancements but strips durability enchantments
 * and repair cost, resets durability-affecting components, and records the copy in a weak marker
 * map. reconcileLifecycle rebuilds the same view, compares the effect's result against it, and
 * applies only the changes to components the view exposed onto a copy of the original. Three
 * static caches are shared by all calls: per-item default component values, durability probe
 * results, and marked views.
 */
package net.solvolin.phantomequipment.armor;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Defines the gameplay view exposed for armor stored by Phantom Equipment.
 * <p>
 * The full-enhancement view keeps every enhancement except those affecting durability; the base view hides
 * all enhancement components.
 */
public final class PhantomArmorEffectView {
    /**
     * Data-pack tags under the phantom_equipment namespace that classify component types. A type
     * in either enhancement tag counts as an enhancement even if it is also tagged intrinsic,
     * because isEnhancementComponent checks the intrinsic tag last.
     */
    public static final TagKey<DataComponentType<?>> ENHANCEMENT_COMPONENTS = componentTag("enhancement_components");
    public static final TagKey<DataComponentType<?>> DURABILITY_ENHANCEMENT_COMPONENTS =
            componentTag("durability_enhancement_components");
    public static final TagKey<DataComponentType<?>> INTRINSIC_COMPONENTS =
            componentTag("intrinsic_components");

    /**
     * Holds each item's default component values, built once per item from its default instance
     * and never evicted.
     */
    private static final ConcurrentMap<Item, ItemComponentBaseline> ITEM_COMPONENT_BASELINES =
            new ConcurrentHashMap<>();
    /**
     * Memoizes the copy-and-compare durability probe by item, component type and current value.
     * The whole map is cleared once it holds 4096 entries.
     */
    private static final ConcurrentMap<DurabilityProbeKey, Boolean> DURABILITY_COMPONENT_PROBES =
            new ConcurrentHashMap<>();
    private static final int MAX_DURABILITY_PROBE_CACHE_SIZE = 4096;
    /**
     * Marks stacks produced as full-enhancement views. Weak keys let an entry go once its stack is
     * no longer referenced, and the synchronized wrapper guards the non-thread-safe WeakHashMap.
     */
    private static final Map<ItemStack, Boolean> NON_DURABILITY_EFFECT_VIEWS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private PhantomArmorEffectView() {
    }

    /**
     * Null rules always select the base view.
     */
    public static boolean usesFullEnhancements(PhantomEquipmentRules rules) {
        return rules != null && rules.useFullStoredEnhancements(PhantomEquipmentKind.ARMOR);
    }

    /**
     * Without an entity there are no rules, so the base view is built with no mod-specific
     * classification.
     */
    public static ItemStack forEntity(LivingEntity entity, ItemStack original) {
        PhantomEquipmentRules rules = entity == null ? null : PhantomEquipmentConfig.effectiveRulesView(entity);
        return copy(original, usesFullEnhancements(rules), rules);
    }

    public static ItemStack forRules(PhantomEquipmentRules rules, ItemStack original) {
        return copy(original, usesFullEnhancements(rules), rules);
    }

    /**
     * Creates a world-context-free gameplay view. Prefer {@link #forEntity} whenever a living entity is available.
     */
    public static ItemStack copy(ItemStack original, boolean fullEnhancements) {
        return copy(original, fullEnhancements, null);
    }

    /**
     * Always returns a new stack and leaves the original untouched. A null or empty input yields
     * the shared ItemStack.EMPTY.
     */
    public static ItemStack copy(
            ItemStack original,
            boolean fullEnhancements,
            PhantomEquipmentRules rules
    ) {
        if (original == null || original.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack result = original.copy();
        if (fullEnhancements) {
            removeDurabilityEnhancements(original, result, rules);
            markNonDurabilityEffectView(result);
        } else {
            // Snapshots the keys because hiding a component removes or replaces it during the
            // loop. Classification reads the unmodified original, not the copy being changed.
            for (DataComponentType<?> componentType : List.copyOf(result.getComponents().keySet())) {
                if (isEnhancementComponent(original, componentType, rules)) {
                    hideBaseEnhancementComponent(result, original, componentType);
                }
            }
        }
        return result;
    }

    public static ItemStack copyWithAllNonDurabilityEnhancements(ItemStack original) {
        return copy(original, true);
    }

    public static ItemStack copyWithAllNonDurabilityEnhancements(
            PhantomEquipmentRules rules,
            ItemStack original
    ) {
        return copy(original, true, rules);
    }

    /**
     * Returns the same stack for chaining. Null and empty stacks are not recorded.
     */
    public static ItemStack markNonDurabilityEffectView(ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            NON_DURABILITY_EFFECT_VIEWS.put(stack, Boolean.TRUE);
        }
        return stack;
    }

    /**
     * A plain ItemStack.copy of a marked view is not marked, which is why the copy helpers below
     * carry the mark across explicitly.
     */
    public static boolean isNonDurabilityEffectView(ItemStack stack) {
        return stack != null && !stack.isEmpty() && NON_DURABILITY_EFFECT_VIEWS.containsKey(stack);
    }

    public static ItemStack copyPreservingNonDurabilityEffectView(ItemStack original) {
        if (original == null || original.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack result = original.copy();
        inheritNonDurabilityEffectView(original, result);
        return result;
    }

    /**
     * If the count leaves the copy empty, for example a count of 0, that empty copy is returned
     * unmarked.
     */
    public static ItemStack copyWithCountPreservingNonDurabilityEffectView(ItemStack original, int count) {
        if (original == null || original.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack result = original.copyWithCount(count);
        inheritNonDurabilityEffectView(original, result);
        return result;
    }

    public static void inheritNonDurabilityEffectView(
            ItemStack source,
            ItemStack replacement
    ) {
        // Only the source's mark is consulted; an unmarked source leaves the replacement
        // untouched, even if it was marked before.
        if (
                source != null
                        && replacement != null
                        && !replacement.isEmpty()
                        && NON_DURABILITY_EFFECT_VIEWS.containsKey(source)
        ) {
            markNonDurabilityEffectView(replacement);
        }
    }

    /**
     * Applies only component operations introduced by lifecycle processing of the effect view.
     * <p>
     * Components hidden from the view are ignored, while item identity, count and other component changes
     * are reconciled onto the original stack. With full enhancements, the visible enchantments are taken from
     * the result and durability enchantments hidden from the view are restored from the original stack.
     */
    public static ItemStack reconcileBaseLifecycle(ItemStack original, ItemStack effectResult) {
        return reconcileLifecycle(original, effectResult, false, null);
    }

    public static ItemStack reconcileBaseLifecycle(
            ItemStack original,
            ItemStack effectResult,
            PhantomEquipmentRules rules
    ) {
        return reconcileLifecycle(original, effectResult, false, rules);
    }

    public static ItemStack reconcileLifecycle(
            ItemStack original,
            ItemStack effectResult,
            boolean fullEnhancements
    ) {
        return reconcileLifecycle(original, effectResult, fullEnhancements, null);
    }

    public static ItemStack reconcileLifecycle(
            ItemStack original,
            ItemStack effectResult,
            boolean fullEnhancements,
            PhantomEquipmentRules rules
    ) {
        // An empty original or an effect result that consumed the stack both yield
        // ItemStack.EMPTY.
        if (original == null || original.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (effectResult == null || effectResult.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // When the effect turned the stack into a different item, the result is taken wholesale
        // and no hidden component of the original survives.
        if (effectResult.getItem() != original.getItem()) {
            return effectResult.copy();
        }

        // Rebuilds exactly the view the effect received, so only real edits show up in the
        // comparison. Callers must pass the same fullEnhancements and rules used to build that
        // view, or values that were only hidden would look like edits.
        ItemStack effectBaseline = copy(original, fullEnhancements, rules);
        ItemStack merged = original.copy();
        DataComponentPatch.Builder lifecyclePatch = DataComponentPatch.builder();

        // First pass: a visible component present in the view but missing from the result was
        // removed by the effect, so its removal is recorded. Hidden components are skipped and
        // keep the original's values.
        for (DataComponentType<?> componentType : List.copyOf(effectBaseline.getComponents().keySet())) {
            if (!isHiddenFromEffectView(original, componentType, fullEnhancements, rules)
                    && !effectResult.has(componentType)) {
                lifecyclePatch.remove(componentType);
            }
        }
        // Second pass: visible components whose value differs from the view, including ones the
        // view lacked (get returns null), are recorded. Example: in the base view, damage going
        // from 5 to 6 is set on the original while its hidden enchantments stay as they were.
        for (TypedDataComponent<?> component : effectResult.getComponents()) {
            if (!isHiddenFromEffectView(original, component.type(), fullEnhancements, rules)
                    && !Objects.equals(effectBaseline.get(component.type()), component.value())) {
                lifecyclePatch.set(component);
            }
        }
        merged.applyComponentsAndValidate(lifecyclePatch.build());
        // In the full view, enchantment lists are treated as hidden, so the patch left them alone.
        // They are rebuilt here from the result's visible entries plus the original's durability
        // entries.
        if (fullEnhancements) {
            reconcileVisibleEnchantments(
                    merged, original, effectResult, DataComponents.ENCHANTMENTS
            );
            reconcileVisibleEnchantments(
                    merged, original, effectResult, DataComponents.STORED_ENCHANTMENTS
            );
        }
        // Count comes from the effect result; a result with count 0 already returned EMPTY above.
        merged.setCount(effectResult.getCount());
        return merged;
    }

    /**
     * Determines whether {@code componentType} is an enhancement component.
     * <p>
     * Enchantments, attribute modifiers, repair cost, changed durability components, tagged components and
     * mod-specific enhancements count as enhancements; intrinsic and unclassified components do not.
     */
    static boolean isEnhancementComponent(ItemStack original, DataComponentType<?> componentType) {
        return isEnhancementComponent(original, componentType, null);
    }

    static boolean isEnhancementComponent(
            ItemStack original,
            DataComponentType<?> componentType,
            PhantomEquipmentRules rules
    ) {
        // These four types are enhancements regardless of tags or rules.
        if (
                componentType == DataComponents.ENCHANTMENTS
                        || componentType == DataComponents.STORED_ENCHANTMENTS
                        || componentType == DataComponents.ATTRIBUTE_MODIFIERS
                        || componentType == DataComponents.REPAIR_COST
        ) {
            return true;
        }
        ItemComponentBaseline baseline = componentBaseline(original);
        // These count only when they differ from the item default. For example, a max damage of
        // 500 on an item whose default is 363 counts, an equal value does not, and a removed value
        // counts as changed.
        if (componentType == DataComponents.MAX_DAMAGE || componentType == DataComponents.UNBREAKABLE) {
            return componentDiffersFromPrototype(original, componentType, baseline);
        }
        // Enhancement tags win over both the mod-specific check and the intrinsic tag.
        if (isTagged(componentType, DURABILITY_ENHANCEMENT_COMPONENTS)
                || isTagged(componentType, ENHANCEMENT_COMPONENTS)) {
            return true;
        }
        // The answer can depend on rules; the overloads without rules pass null here.
        if (PhantomModSpecificEnhancementComponents.isEnhancement(componentType, rules)) {
            return true;
        }
        if (isTagged(componentType, INTRINSIC_COMPONENTS)) {
            return false;
        }
        /* The component is neither marked as an enhancement nor as intrinsic. */
        return isUnclassifiedComponentEnhancement();
    }

    /**
     * Decides which components the effect could not see, and therefore which ones the reconcile
     * passes must ignore. In the base view that is every enhancement. In the full view it is the
     * two enchantment lists, repair cost and durability enhancements; attribute modifiers stay
     * visible.
     */
    private static boolean isHiddenFromEffectView(
            ItemStack original,
            DataComponentType<?> componentType,
            boolean fullEnhancements,
            PhantomEquipmentRules rules
    ) {
        if (!fullEnhancements) {
            return isEnhancementComponent(original, componentType, rules);
        }
        if (
                componentType == DataComponents.ENCHANTMENTS
                        || componentType == DataComponents.STORED_ENCHANTMENTS
                        || componentType == DataComponents.REPAIR_COST
        ) {
            return true;
        }
        return isDurabilityEnhancementComponent(original, componentType, rules);
    }

    /**
     * Mutates stack in place while classifying against the untouched original, so probes and
     * prototype comparisons see the stored values rather than partly stripped ones.
     */
    private static void removeDurabilityEnhancements(
            ItemStack original,
            ItemStack stack,
            PhantomEquipmentRules rules
    ) {
        filterDurabilityEnchantments(stack, DataComponents.ENCHANTMENTS);
        filterDurabilityEnchantments(stack, DataComponents.STORED_ENCHANTMENTS);
        stack.remove(DataComponents.REPAIR_COST);

        // Key snapshot, since restoring a component can remove it from the map being iterated.
        for (DataComponentType<?> componentType : List.copyOf(stack.getComponents().keySet())) {
            if (isDurabilityEnhancementComponent(original, componentType, rules)) {
                restorePrototypeComponent(stack, original, componentType);
            }
        }
    }

    /**
     * Tried in order: prototype comparison for max damage and unbreakable, the durability tag, the
     * explicit mod-specific check, then exclusion of intrinsic and non-enhancement types. Only the
     * remaining enhancements are probed.
     */
    private static boolean isDurabilityEnhancementComponent(
            ItemStack original,
            DataComponentType<?> componentType,
            PhantomEquipmentRules rules
    ) {
        if (componentType == DataComponents.MAX_DAMAGE || componentType == DataComponents.UNBREAKABLE) {
            return componentDiffersFromPrototype(original, componentType, componentBaseline(original));
        }
        if (isTagged(componentType, DURABILITY_ENHANCEMENT_COMPONENTS)) {
            return true;
        }
        if (PhantomModSpecificEnhancementComponents.isExplicitDurabilityEnhancement(componentType, rules)) {
            return true;
        }
        if (isTagged(componentType, INTRINSIC_COMPONENTS)
                || !isEnhancementComponent(original, componentType, rules)) {
            return false;
        }
        // The value is part of the key, so the same type with different values is probed
        // separately. The value is null when the original lacks the component.
        DurabilityProbeKey key = new DurabilityProbeKey(
                original.getItem(), componentType, original.get(componentType)
        );
        // The size check runs on every call, hits included, so once 4096 entries accumulate the
        // next call empties the map and recomputes its own entry.
        if (DURABILITY_COMPONENT_PROBES.size() >= MAX_DURABILITY_PROBE_CACHE_SIZE) {
            /* Keeps the probe cache bounded. */
            DURABILITY_COMPONENT_PROBES.clear();
        }
        // The mapping function touches only the baseline map, never this one, which
        // ConcurrentHashMap.computeIfAbsent requires.
        return DURABILITY_COMPONENT_PROBES.computeIfAbsent(
                key, ignored -> componentAffectsDurability(original, componentType)
        );
    }

    /** Checks whether resetting the component to its prototype value changes the stack's durability. */
    private static boolean componentAffectsDurability(ItemStack original, DataComponentType<?> componentType) {
        // Example: a component that raises max damage from 363 to 500 gives 363 once reset, so it
        // counts as affecting durability. Losing or gaining damageability counts as well.
        ItemStack withoutComponent = original.copy();
        restorePrototypeComponent(withoutComponent, original, componentType);
        return original.getMaxDamage() != withoutComponent.getMaxDamage()
                || original.isDamageableItem() != withoutComponent.isDamageableItem();
    }

    /**
     * A component absent from both the stack and the default compares equal, so it is not a
     * difference.
     */
    private static boolean componentDiffersFromPrototype(
            ItemStack original,
            DataComponentType<?> componentType,
            ItemComponentBaseline baseline
    ) {
        return !Objects.equals(original.get(componentType), baseline.prototypeComponents().get(componentType));
    }

    /**
     * Unclassified components are not treated as enhancements. Durability enhancement components belong in
     * {@code durability_enhancement_components}, other enhancements in {@code enhancement_components} and
     * non-enhancement state in {@code intrinsic_components}.
     */
    static boolean isUnclassifiedComponentEnhancement() {
        return false;
    }

    /**
     * Equals the number of distinct items whose baseline has been built.
     */
    static int cachedItemBaselineCount() {
        return ITEM_COMPONENT_BASELINES.size();
    }

    /**
     * The cast holds because the prototype map stores each type's own value. A type absent from
     * the default is removed from destination instead.
     */
    @SuppressWarnings("unchecked")
    static <T> void restorePrototypeComponent(
            ItemStack destination, ItemStack original, DataComponentType<T> componentType
    ) {
        ItemComponentBaseline baseline = componentBaseline(original);
        T value = (T) baseline.prototypeComponents().get(componentType);
        if (value == null) {
            destination.remove(componentType);
        } else {
            destination.set(componentType, value);
        }
    }

    /**
     * Enchantment lists and repair cost are removed outright, even when the item's default carries
     * an empty enchantment list.
     */
    static <T> void hideBaseEnhancementComponent(
            ItemStack destination, ItemStack original, DataComponentType<T> componentType
    ) {
        if (
                componentType == DataComponents.ENCHANTMENTS
                        || componentType == DataComponents.STORED_ENCHANTMENTS
                        || componentType == DataComponents.REPAIR_COST
        ) {
            destination.remove(componentType);
            return;
        }
        restorePrototypeComponent(destination, original, componentType);
    }

    /**
     * All stacks of one item share a single baseline, built on first use.
     */
    private static ItemComponentBaseline componentBaseline(ItemStack stack) {
        return ITEM_COMPONENT_BASELINES.computeIfAbsent(
                stack.getItem(),
                PhantomArmorEffectView::buildComponentBaseline
        );
    }

    /**
     * Captures the default instance's components into an immutable map that later comparisons and
     * restores read.
     */
    private static ItemComponentBaseline buildComponentBaseline(Item item) {
        ItemStack prototype = item.getDefaultInstance();
        Map<DataComponentType<?>, Object> prototypeComponents = new HashMap<>();
        for (TypedDataComponent<?> component : prototype.getComponents()) {
            prototypeComponents.put(component.type(), component.value());
        }
        return new ItemComponentBaseline(Map.copyOf(prototypeComponents));
    }

    /**
     * Membership follows the tags currently loaded into the component type registry.
     */
    private static boolean isTagged(
            DataComponentType<?> componentType, TagKey<DataComponentType<?>> tag
    ) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.wrapAsHolder(componentType).is(tag);
    }

    private static TagKey<DataComponentType<?>> componentTag(String path) {
        return TagKey.create(
                Registries.DATA_COMPONENT_TYPE,
                ResourceLocation.fromNamespaceAndPath("phantom_equipment", path)
        );
    }

    /**
     * A missing list, or one made only of durability enchantments, removes the component. An
     * unchanged list is left as is; otherwise the filtered list replaces it.
     */
    private static void filterDurabilityEnchantments(
            ItemStack stack, DataComponentType<ItemEnchantments> componentType
    ) {
        ItemEnchantments enchantments = stack.get(componentType);
        ItemEnchantments filtered = withoutDurabilityEnchantments(enchantments);
        if (filtered.isEmpty()) {
            stack.remove(componentType);
        } else if (!filtered.equals(enchantments)) {
            stack.set(componentType, filtered);
        }
    }

    /**
     * Null or empty input maps to ItemEnchantments.EMPTY; otherwise a mutable copy drops every
     * durability enchantment.
     */
    private static ItemEnchantments withoutDurabilityEnchantments(ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return ItemEnchantments.EMPTY;
        }
        ItemEnchantments.Mutable filtered = new ItemEnchantments.Mutable(enchantments);
        filtered.removeIf(PhantomDurabilityEnchantments::isDurabilityEnchantment);
        return filtered.toImmutable();
    }

    /**
     * Keeps the result's non-durability enchantments, so durability ones the effect added are
     * dropped, and adds back the original's durability ones. Example: original {A 2, D 3}, where D
     * is a durability enchantment; the view showed {A 2}, the effect returned {A 3}, and the merge
     * gives {A 3, D 3}.
     */
    private static void reconcileVisibleEnchantments(
            ItemStack destination,
            ItemStack source,
            ItemStack effectResult,
            DataComponentType<ItemEnchantments> componentType
    ) {
        ItemEnchantments visible = withoutDurabilityEnchantments(effectResult.get(componentType));
        ItemEnchantments.Mutable reconciled = new ItemEnchantments.Mutable(visible);
        ItemEnchantments hidden = source.get(componentType);
        if (hidden != null) {
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : hidden.entrySet()) {
                if (PhantomDurabilityEnchantments.isDurabilityEnchantment(entry.getKey())) {
                    // The visible list was stripped of durability entries, so upgrade simply
                    // inserts each one at its original level.
                    reconciled.upgrade(entry.getKey(), entry.getIntValue());
                }
            }
        }
        ItemEnchantments result = reconciled.toImmutable();
        // An empty merged list restores the item's default empty list, or removes the component
        // when the item has none.
        if (result.isEmpty()) {
            Object prototypeValue = componentBaseline(source).prototypeComponents().get(componentType);
            if (prototypeValue instanceof ItemEnchantments prototypeEnchantments && prototypeEnchantments.isEmpty()) {
                destination.set(componentType, prototypeEnchantments);
            } else {
                destination.remove(componentType);
            }
        } else {
            destination.set(componentType, result);
        }
    }

    /**
     * Immutable snapshot of one item's default components, keyed by type.
     */
    private record ItemComponentBaseline(
            Map<DataComponentType<?>, Object> prototypeComponents
    ) {
    }

    /**
     * Record equality over all three fields gives the probe cache its key semantics; a null value
     * is allowed.
     */
    private record DurabilityProbeKey(
            Item item, DataComponentType<?> componentType, Object componentValue
    ) {
    }
}
