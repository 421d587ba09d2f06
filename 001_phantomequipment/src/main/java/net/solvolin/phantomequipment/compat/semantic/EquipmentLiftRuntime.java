/*
 * Routes equipment checks, numeric folds, column searches and stack visits for an owner object of
 * any type. When the owner is a Player, or an Inventory that some entry points unwrap to its
 * player field, the work goes to PhantomEquipmentVirtualEquipment, PhantomArmorProviderFanout or
 * PhantomArmorDiscovery. Otherwise the call falls back to the caller's selected stack or step
 * alone, except discoverArmor, which then does nothing. The Inventory variants turn an armor index
 * into an EquipmentSlot with armorSlot and then call the Player variants. Caller steps are wrapped
 * in lambdas that drop the per-provider argument, so a step sees only state it captured itself.
 * The class has no fields and keeps nothing between calls.
 */
package net.solvolin.phantomequipment.compat.semantic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.solvolin.phantomequipment.armor.PhantomArmorDiscovery;
import net.solvolin.phantomequipment.armor.PhantomArmorProviderFanout;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Resolves ordinary lexical equipment adapters directly into providers at
 * runtime. Owners that are neither players nor player inventories stay on the
 * plain stack path.
 */
public final class EquipmentLiftRuntime {
    /**
     * Never instantiated; every entry point is static.
     */
    private EquipmentLiftRuntime() {
    }

    /**
     * Only Player owners are forwarded; an Inventory or any other owner claims nothing.
     */
    public static void claimVisualRenderLayer(Object renderLayer, Object equipmentOwner, int armorSlotMask) {
        if (equipmentOwner instanceof Player player) {
            PhantomEquipmentVirtualEquipment.claimVisualRenderLayer(player, renderLayer, armorSlotMask);
        }
    }

    /**
     * Same Player-only forwarding as claimVisualRenderLayer; other owners make this a no-op.
     */
    public static void markVisualRenderLayerAction(Object renderLayer, Object equipmentOwner) {
        if (equipmentOwner instanceof Player player) {
            PhantomEquipmentVirtualEquipment.markVisualRenderLayerAction(player, renderLayer);
        }
    }

    /**
     * For a Player, PhantomEquipmentVirtualEquipment decides whether any effective armor item for
     * the slot is the expected holder; any other owner, including an Inventory, gets a plain
     * ItemStack.is check on selected. A null selected or expected throws NullPointerException
     * before the branch, so both paths have the same preconditions.
     */
    public static boolean anyIsHolder(Object equipmentOwner, EquipmentSlot slot, ItemStack selected,
            Holder<Item> expected) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(expected, "expected");
        if (equipmentOwner instanceof Player player) {
            return PhantomEquipmentVirtualEquipment.anyEffectiveArmorItemIs(player, slot, selected, expected);
        }
        return selected.is(expected);
    }

    /**
     * Item counterpart of anyIsHolder, with the same owner split and null checks.
     */
    public static boolean anyIsItem(Object equipmentOwner, EquipmentSlot slot, ItemStack selected, Item expected) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(expected, "expected");
        if (equipmentOwner instanceof Player player) {
            return PhantomEquipmentVirtualEquipment.anyEffectiveArmorItemIs(player, slot, selected, expected);
        }
        return selected.is(expected);
    }

    /**
     * Only an expected value that is an Item reaches the Player path through anyIsItem; anything
     * else is compared by reference with selected.getItem(), with no player lookup.
     */
    public static boolean anyItemIdentity(Object equipmentOwner, EquipmentSlot slot, ItemStack selected,
            Object expected) {
        Objects.requireNonNull(selected, "selected");
        if (expected instanceof Item item) {
            return anyIsItem(equipmentOwner, slot, selected, item);
        }
        return selected.getItem() == expected;
    }

    /**
     * TagKey counterpart of anyIsHolder.
     */
    public static boolean anyIsTag(Object equipmentOwner, EquipmentSlot slot, ItemStack selected,
            TagKey<Item> expected) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(expected, "expected");
        if (equipmentOwner instanceof Player player) {
            return PhantomEquipmentVirtualEquipment.anyEffectiveArmorItemIs(player, slot, selected, expected);
        }
        return selected.is(expected);
    }

    /**
     * For players the answer comes from the effective armor view of the slot rather than from
     * selected alone; other owners use selected.isEmpty().
     */
    public static boolean isSlotEmpty(Object equipmentOwner, EquipmentSlot slot, ItemStack selected) {
        Objects.requireNonNull(selected, "selected");
        if (equipmentOwner instanceof Player player) {
            return PhantomEquipmentVirtualEquipment.isEffectiveArmorSlotEmpty(player, slot, selected);
        }
        return selected.isEmpty();
    }

    /**
     * For non-players the test uses Class.isInstance on selected's item, so subclasses of
     * expectedClass match too.
     */
    public static boolean anyItemInstanceOf(Object equipmentOwner, EquipmentSlot slot, ItemStack selected,
            Class<?> expectedClass) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(expectedClass, "expectedClass");
        if (equipmentOwner instanceof Player player) {
            return PhantomEquipmentVirtualEquipment.anyEffectiveArmorItemInstanceOf(player, slot, selected,
                    expectedClass);
        }
        return expectedClass.isInstance(selected.getItem());
    }

    /**
     * Inventory-owner variant: the armor index becomes a slot (0 FEET to 3 HEAD) and the Player
     * method runs with inventory.player. An index outside 0..3 throws IllegalArgumentException
     * from armorSlot. A non-Inventory owner, even a Player, takes the plain stack path here.
     */
    public static boolean anyInventoryIsHolder(Object equipmentOwner, int armorIndex, ItemStack selected,
            Holder<Item> expected) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(expected, "expected");
        if (equipmentOwner instanceof Inventory inventory) {
            return anyIsHolder(inventory.player, armorSlot(armorIndex), selected, expected);
        }
        return selected.is(expected);
    }

    /**
     * Same index mapping and fallback as anyInventoryIsHolder, for an Item.
     */
    public static boolean anyInventoryIsItem(Object equipmentOwner, int armorIndex, ItemStack selected, Item expected) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(expected, "expected");
        if (equipmentOwner instanceof Inventory inventory) {
            return anyIsItem(inventory.player, armorSlot(armorIndex), selected, expected);
        }
        return selected.is(expected);
    }

    /**
     * The slot is mapped before anyItemIdentity checks whether expected is an Item, so a bad index
     * throws even for non-Item values.
     */
    public static boolean anyInventoryItemIdentity(Object equipmentOwner, int armorIndex, ItemStack selected,
            Object expected) {
        Objects.requireNonNull(selected, "selected");
        if (equipmentOwner instanceof Inventory inventory) {
            return anyItemIdentity(inventory.player, armorSlot(armorIndex), selected, expected);
        }
        return selected.getItem() == expected;
    }

    /**
     * TagKey form of the Inventory variants; a bad index throws before any tag test.
     */
    public static boolean anyInventoryIsTag(Object equipmentOwner, int armorIndex, ItemStack selected,
            TagKey<Item> expected) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(expected, "expected");
        if (equipmentOwner instanceof Inventory inventory) {
            return anyIsTag(inventory.player, armorSlot(armorIndex), selected, expected);
        }
        return selected.is(expected);
    }

    /**
     * A bad index throws before emptiness is checked.
     */
    public static boolean isInventoryArmorSlotEmpty(Object equipmentOwner, int armorIndex, ItemStack selected) {
        Objects.requireNonNull(selected, "selected");
        if (equipmentOwner instanceof Inventory inventory) {
            return isSlotEmpty(inventory.player, armorSlot(armorIndex), selected);
        }
        return selected.isEmpty();
    }

    /**
     * Class-based Inventory variant with the same index mapping and fallback.
     */
    public static boolean anyInventoryItemInstanceOf(Object equipmentOwner, int armorIndex, ItemStack selected,
            Class<?> expectedClass) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(expectedClass, "expectedClass");
        if (equipmentOwner instanceof Inventory inventory) {
            return anyItemInstanceOf(inventory.player, armorSlot(armorIndex), selected, expectedClass);
        }
        return expectedClass.isInstance(selected.getItem());
    }

    /**
     * For a Player, the fanout folds over the slot in RECONCILED mode, and the adapter lambda
     * applies step to the running value only, dropping the fold's second argument. Any other
     * owner, an Inventory included, gets step applied once: initial 2.0f with step v -> v + 1
     * returns 3.0f.
     */
    public static float foldFloat(Object equipmentOwner, EquipmentSlot slot, float initial, FloatFoldStep step) {
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Player player) {
            return PhantomArmorProviderFanout.fold(player, slot, PhantomArmorProviderFanout.AccessMode.RECONCILED,
                    initial, (value, ignored) -> step.apply(value));
        }
        return step.apply(initial);
    }

    /**
     * Double counterpart of foldFloat.
     */
    public static double foldDouble(Object equipmentOwner, EquipmentSlot slot, double initial, DoubleFoldStep step) {
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Player player) {
            return PhantomArmorProviderFanout.fold(player, slot, PhantomArmorProviderFanout.AccessMode.RECONCILED,
                    initial, (value, ignored) -> step.apply(value));
        }
        return step.apply(initial);
    }

    /**
     * Int counterpart of foldFloat.
     */
    public static int foldInt(Object equipmentOwner, EquipmentSlot slot, int initial, IntFoldStep step) {
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Player player) {
            return PhantomArmorProviderFanout.fold(player, slot, PhantomArmorProviderFanout.AccessMode.RECONCILED,
                    initial, (value, ignored) -> step.apply(value));
        }
        return step.apply(initial);
    }

    /**
     * Long counterpart of foldFloat.
     */
    public static long foldLong(Object equipmentOwner, EquipmentSlot slot, long initial, LongFoldStep step) {
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Player player) {
            return PhantomArmorProviderFanout.fold(player, slot, PhantomArmorProviderFanout.AccessMode.RECONCILED,
                    initial, (value, ignored) -> step.apply(value));
        }
        return step.apply(initial);
    }

    /**
     * For a Player, the fanout asks whether step.test() holds for any coherent column, with the
     * column argument ignored; other owners return a single test() call.
     */
    public static boolean anyColumn(Object equipmentOwner, BooleanColumnStep step) {
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Player player) {
            return PhantomArmorProviderFanout.anyCoherentColumnMatches(player, ignored -> step.test());
        }
        return step.test();
    }

    /**
     * Unwraps an Inventory to its player and delegates to anyColumn; any other owner, including a
     * Player, gets one test() call.
     */
    public static boolean anyInventoryColumn(Object equipmentOwner, BooleanColumnStep step) {
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Inventory inventory) {
            return anyColumn(inventory.player, step);
        }
        return step.test();
    }

    /**
     * Unlike the check methods, playerOwner accepts both Player and Inventory owners. Without a
     * player the step runs once and its boolean is discarded; with one, that boolean becomes the
     * column's match result in runFirstMatchingReconciledColumn, together with armorSlotMask.
     */
    public static void runFirstMatchingColumn(Object equipmentOwner, int armorSlotMask, GuardedActionStep step) {
        Objects.requireNonNull(step, "step");
        Player player = playerOwner(equipmentOwner);
        if (player == null) {
            step.testAndRun();
            return;
        }
        PhantomArmorProviderFanout.runFirstMatchingReconciledColumn(player, armorSlotMask,
                ignored -> step.testAndRun());
    }

    /**
     * Same owner handling as runFirstMatchingColumn, but the search goes through the
     * synthetic-equipment-settlement column method.
     */
    public static void runFirstMatchingSyntheticEquipmentSettlementColumn(Object equipmentOwner,
            int armorSlotMask, GuardedActionStep step) {
        Objects.requireNonNull(step, "step");
        Player player = playerOwner(equipmentOwner);
        if (player == null) {
            step.testAndRun();
            return;
        }
        PhantomArmorProviderFanout.runFirstMatchingSyntheticEquipmentSettlementColumn(
                player, armorSlotMask, ignored -> step.testAndRun());
    }

    /**
     * Without a player, step's result is returned directly. A null result from step throws
     * NullPointerException on both paths.
     */
    public static GuardedResult runFirstMatchingReturningColumn(Object equipmentOwner, int armorSlotMask,
            ReturningGuardedActionStep step) {
        Objects.requireNonNull(step, "step");
        Player player = playerOwner(equipmentOwner);
        if (player == null) {
            return Objects.requireNonNull(step.testAndRun(), "guarded result");
        }
        // The AtomicReference is a mutable holder the lambda can write to. It starts as
        // NOT_MATCHED, so that constant comes back if no column reports a match or the lambda is
        // never called.
        AtomicReference<GuardedResult> selected = new AtomicReference<>(GuardedResult.NOT_MATCHED);
        PhantomArmorProviderFanout.runFirstMatchingReconciledColumn(player, armorSlotMask, ignored -> {
            GuardedResult result = Objects.requireNonNull(step.testAndRun(), "guarded result");
            // An unmatched result reports false to the fanout and leaves the stored result
            // untouched.
            if (!result.matched()) {
                return false;
            }
            // A matched result, fallthrough or returned, is stored and true is reported to the
            // fanout.
            selected.set(result);
            return true;
        });
        return selected.get();
    }

    public static GuardedResult notMatchedGuardResult() {
        return GuardedResult.NOT_MATCHED;
    }

    public static GuardedResult matchedFallthroughGuardResult() {
        return GuardedResult.MATCHED_FALLTHROUGH;
    }

    /**
     * Both matched and returned are true, and value is carried as given, null included.
     */
    public static GuardedResult returnedGuardResult(Object value) {
        return new GuardedResult(true, true, value);
    }

    /**
     * Without a player, or with a slot count outside 1..4, every stack in selected goes straight
     * to step.
     */
    public static void visitArmor(Object equipmentOwner, Iterable<ItemStack> selected, int packedArmorSlots,
            ArmorStackStep step) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(step, "step");
        Player player = playerOwner(equipmentOwner);
        // The slot count sits in the second byte of packedArmorSlots; for 0x0203, (0x0203 >>> 8) &
        // 0xFF = 2.
        int count = (packedArmorSlots >>> Byte.SIZE) & 0xFF;
        if (player == null || count < 1 || count > 4) {
            for (ItemStack stack : selected) {
                step.accept(stack);
            }
            return;
        }
        // At most count stacks are taken from selected, in iteration order, as fallbacks; later
        // stacks are never read, and a shorter iterable gives a shorter list.
        List<ItemStack> fallbacks = new ArrayList<>(count);
        Iterator<ItemStack> iterator = selected.iterator();
        while (fallbacks.size() < count && iterator.hasNext()) {
            fallbacks.add(iterator.next());
        }
        PhantomArmorProviderFanout.visitPackedArmorSlots(player, packedArmorSlots, fallbacks,
                PhantomArmorProviderFanout.AccessMode.RECONCILED, step::accept);
    }

    /**
     * Only a Player owner with a humanoid armor slot gets rawArmorStack; other slots and other
     * owners, an Inventory included, get selected back unchanged.
     */
    public static ItemStack physicalItemBySlot(Object equipmentOwner, EquipmentSlot slot, ItemStack selected) {
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selected, "selected");
        if (equipmentOwner instanceof Player player && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
            return PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot);
        }
        return selected;
    }

    /**
     * Each effective provider's stack reaches step with its provider id's stableExternalKey. For
     * any owner other than a Player, step is never called.
     */
    public static void discoverArmor(Object equipmentOwner, ArmorDiscoveryStep step) {
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Player player) {
            PhantomArmorDiscovery.visitEffectiveProviders(player,
                    (providerId, stack) -> step.accept(stack, providerId.stableExternalKey()));
        }
    }

    /**
     * Player owners go through visitSingleArmorStack; others pass selected straight to step.
     */
    public static void visitSlotStackOperation(Object equipmentOwner, EquipmentSlot slot, ItemStack selected,
            StackOperationStep step) {
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Player player) {
            visitSingleArmorStack(player, slot, selected, step);
            return;
        }
        step.accept(selected);
    }

    public static void visitInventoryStackOperation(Object equipmentOwner, int inventoryIndex, ItemStack selected,
            StackOperationStep step) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Inventory inventory) {
            // armorSlotFromInventoryIndex gives null for indexes it does not map to an armor slot,
            // and those send selected straight to step.
            EquipmentSlot slot = PhantomArmorProviderFanout.armorSlotFromInventoryIndex(inventoryIndex);
            if (slot == null) {
                step.accept(selected);
                return;
            }
            visitSingleArmorStack(inventory.player, slot, selected, step);
            return;
        }
        step.accept(selected);
    }

    public static void visitInventoryArmorStackOperation(Object equipmentOwner, int armorIndex,
            ItemStack selected, StackOperationStep step) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(step, "step");
        if (equipmentOwner instanceof Inventory inventory) {
            // armorSlot throws IllegalArgumentException for indexes outside 0..3.
            EquipmentSlot slot = armorSlot(armorIndex);
            if (slot == null) {
                step.accept(selected);
                return;
            }
            visitSingleArmorStack(inventory.player, slot, selected, step);
            return;
        }
        step.accept(selected);
    }

    private static void visitSingleArmorStack(Player player, EquipmentSlot slot, ItemStack selected,
            StackOperationStep step) {
        // Non-armor slots skip the fanout and see selected unchanged.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
            step.accept(selected);
            return;
        }
        // One packed slot: count 1 in the second byte, slot index in the low bits.
        int packedSlot = 0x100 | (slot.getIndex() & 0x3);
        // For CHEST, index 2, the packed value is 0x102, and selected is the sole fallback stack.
        PhantomArmorProviderFanout.visitPackedArmorSlots(player, packedSlot,
                List.of(selected), PhantomArmorProviderFanout.AccessMode.RECONCILED, step::accept);
    }

    /**
     * Without a player, step's set is returned as is, not copied. With one, step runs for each
     * coherent column the fanout visits in READ_ONLY mode, and the sets are unioned.
     */
    public static Set<?> unionSet(Object equipmentOwner, SetColumnStep step) {
        Objects.requireNonNull(step, "step");
        Player player = playerOwner(equipmentOwner);
        if (player == null) {
            return Objects.requireNonNull(step.get(), "set result");
        }
        AtomicReference<Set<Object>> result = new AtomicReference<>();
        PhantomArmorProviderFanout.visitCoherentColumns(player, PhantomArmorProviderFanout.AccessMode.READ_ONLY,
                ignored -> {
            Set<?> next = Objects.requireNonNull(step.get(), "set result");
            Set<Object> accumulator = result.get();
            // The first result is copied into a LinkedHashSet, so later addAll calls never change
            // a set that step returned, and elements keep the order they first appear in across
            // columns.
            if (accumulator == null) {
                result.set(asMutableSet(next));
            } else {
                accumulator.addAll(next);
            }
        });
        Set<Object> accumulated = result.get();
        // If no column was visited, the caller gets a new empty set rather than null.
        return accumulated == null ? new LinkedHashSet<>() : accumulated;
    }

    private static Set<Object> asMutableSet(Set<?> set) {
        return new LinkedHashSet<>(set);
    }

    /**
     * Player owners are returned as they are, Inventory owners resolve to their player field, and
     * anything else yields null.
     */
    private static Player playerOwner(Object owner) {
        if (owner instanceof Player player) {
            return player;
        }
        return owner instanceof Inventory inventory ? inventory.player : null;
    }

    /**
     * Vanilla armor order is 0 FEET, 1 LEGS, 2 CHEST, 3 HEAD; any other index throws, so this
     * never returns null.
     */
    private static EquipmentSlot armorSlot(int armorIndex) {
        return switch (armorIndex) {
            case 0 -> EquipmentSlot.FEET;
            case 1 -> EquipmentSlot.LEGS;
            case 2 -> EquipmentSlot.CHEST;
            case 3 -> EquipmentSlot.HEAD;
            default -> throw new IllegalArgumentException("Not a vanilla armor index: " + armorIndex);
        };
    }

    /**
     * Fold steps map the running value to the next one; no provider or column is passed in.
     */
    @FunctionalInterface
    public interface FloatFoldStep {
        float apply(float value);
    }

    @FunctionalInterface
    public interface DoubleFoldStep {
        double apply(double value);
    }

    @FunctionalInterface
    public interface IntFoldStep {
        int apply(int value);
    }

    @FunctionalInterface
    public interface LongFoldStep {
        long apply(long value);
    }

    /**
     * Takes no arguments, so any column context must come from state the caller captures.
     */
    @FunctionalInterface
    public interface BooleanColumnStep {
        boolean test();
    }

    /**
     * Its boolean is the match result in the fanout searches and is ignored when there is no
     * player.
     */
    @FunctionalInterface
    public interface GuardedActionStep {
        boolean testAndRun();
    }

    /**
     * Must not return null; runFirstMatchingReturningColumn rejects null with NullPointerException
     * on both paths.
     */
    @FunctionalInterface
    public interface ReturningGuardedActionStep {
        GuardedResult testAndRun();
    }

    /**
     * The constructor is private and has three callers: NOT_MATCHED (false, false, null),
     * MATCHED_FALLTHROUGH (true, false, null) and returnedGuardResult (true, true, value). So
     * returned always implies matched.
     */
    public static final class GuardedResult {
        private static final GuardedResult NOT_MATCHED =
                new GuardedResult(false, false, null);
        private static final GuardedResult MATCHED_FALLTHROUGH =
                new GuardedResult(true, false, null);

        private final boolean matched;
        private final boolean returned;
        private final Object value;

        private GuardedResult(boolean matched, boolean returned, Object value) {
            this.matched = matched;
            this.returned = returned;
            this.value = value;
        }

        public boolean matched() {
            return matched;
        }

        public boolean returned() {
            return returned;
        }

        public Object value() {
            return value;
        }
    }

    @FunctionalInterface
    public interface ArmorStackStep {
        void accept(ItemStack stack);
    }

    /**
     * stableExternalKey comes from the id of the provider that supplied the stack.
     */
    @FunctionalInterface
    public interface ArmorDiscoveryStep {
        void accept(ItemStack stack, String stableExternalKey);
    }

    @FunctionalInterface
    public interface StackOperationStep {
        void accept(ItemStack stack);
    }

    /**
     * Must return a non-null set; unionSet throws NullPointerException on null.
     */
    @FunctionalInterface
    public interface SetColumnStep {
        Set<?> get();
    }
}
