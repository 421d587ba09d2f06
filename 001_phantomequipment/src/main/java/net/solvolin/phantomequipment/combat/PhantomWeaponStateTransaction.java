/*
 * Builds trial copies of a weapon stack with a durability change and, optionally, a lifecycle
 * state applied, and decides which copy, if any, may be committed. prepare copies the original and
 * runs the durability mutation on it. It then applies the lifecycle state to a second copy through
 * PhantomEquipmentApi. A candidate is offered only if changed reports a real difference from the
 * original and the admission predicate accepts it. When the combined copy fails or is refused, the
 * durability-only copy is tried instead. Prepared carries the chosen candidate, the commit flag,
 * whether the lifecycle part was accepted, and any exception from applying it.
 */
package net.solvolin.phantomequipment.combat;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.world.item.ItemStack;

final class PhantomWeaponStateTransaction {
    private PhantomWeaponStateTransaction() {
    }

    /**
     * Delegates to the rules-taking overload with null rules.
     */
    static Prepared prepare(
            ItemStack original,
            ItemStack lifecycleState,
            Consumer<ItemStack> durabilityMutation,
            Predicate<ItemStack> admission
    ) {
        return prepare(null, original, lifecycleState, durabilityMutation, admission);
    }

    static Prepared prepare(
            PhantomEquipmentRules rules,
            ItemStack original,
            ItemStack lifecycleState,
            Consumer<ItemStack> durabilityMutation,
            Predicate<ItemStack> admission
    ) {
        // Missing inputs reject with no recorded failure; every mutation below works on copies of
        // original.
        if (original == null || original.isEmpty() || durabilityMutation == null || admission == null) {
            return Prepared.REJECTED;
        }

        ItemStack durabilityOnly = original.copy();
        try {
            durabilityMutation.accept(durabilityOnly);
        } catch (RuntimeException exception) {
            // A throwing durability mutation aborts the whole attempt, and its exception is
            // reported in the lifecycleFailure slot.
            return new Prepared(ItemStack.EMPTY, false, false, exception);
        }

        boolean lifecycleRequested = lifecycleState != null && !lifecycleState.isEmpty();
        RuntimeException lifecycleFailure = null;
        if (lifecycleRequested) {
            ItemStack combined = durabilityOnly.copy();
            try {
                PhantomEquipmentApi.applyAllowedPhantomWeaponState(rules, combined, lifecycleState);
                if (!changed(original, combined)) {
                    // 没有可持久化的差异时，直接当成生命周期状态已被接受。
                    return new Prepared(ItemStack.EMPTY, false, true, null);
                }
                if (admitted(admission, combined)) {
                    return new Prepared(combined, true, true, null);
                }
            } catch (RuntimeException exception) {
                lifecycleFailure = exception;
            }
        }

        // 生命周期状态无法应用或未被接纳时，仍尝试只提交耐久差异。
        if (changed(original, durabilityOnly) && admitted(admission, durabilityOnly)) {
            // Example: a lifecycle state is requested, but the combined copy is refused and the
            // durability copy is admitted. The result commits durabilityOnly with
            // lifecycleAccepted false. With no lifecycle request, lifecycleAccepted is true.
            return new Prepared(durabilityOnly, true, !lifecycleRequested, lifecycleFailure);
        }

        return new Prepared(ItemStack.EMPTY, false, !lifecycleRequested, lifecycleFailure);
    }

    /**
     * A predicate that throws counts as a refusal instead of propagating out of prepare.
     */
    private static boolean admitted(Predicate<ItemStack> admission, ItemStack candidate) {
        try {
            return admission.test(candidate);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Null or empty stacks differ only by nullness or emptiness. Otherwise any count, item or
     * component difference counts as a change.
     */
    static boolean changed(ItemStack original, ItemStack candidate) {
        if (original == null || candidate == null) {
            return original != candidate;
        }
        if (original.isEmpty() || candidate.isEmpty()) {
            return original.isEmpty() != candidate.isEmpty();
        }
        return original.getCount() != candidate.getCount()
                || !ItemStack.isSameItemSameComponents(original, candidate);
    }

    record Prepared(
            ItemStack candidate,
            boolean committed,
            boolean lifecycleAccepted,
            RuntimeException lifecycleFailure
    ) {
        private static final Prepared REJECTED = new Prepared(ItemStack.EMPTY, false, false, null);
    }
}
