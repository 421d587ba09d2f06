/*
 * Answers armor queries for one player by combining the worn armor with phantom provider columns,
 * each column being a set of stored stacks that take the place of some armor slots. Each query
 * first checks per-thread stacks of running fanouts, and if the same player is already inside one,
 * it looks only at the projected stack or column instead of fanning out again. Otherwise it pushes
 * a marker, handles the physical armor, takes a ProviderBatch snapshot, and refreshes each column
 * against the batch's frozen storage. It then runs the caller either on copies inside a read-only
 * render context or through stored armor callbacks. Each push is popped in a finally block, and
 * the snapshot is taken after the physical step.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Owner-thread fanout for armor-class queries.
 */
public final class PhantomArmorProviderFanout {
    /**
     * Column id of the player's worn armor. isPhysicalBaseline tests for it, the read-only render
     * passes built here carry it as their pass column, and visitPackedArmorSlots uses it as the
     * side-effect scope of the physical visit.
     */
    private static final int PHYSICAL_ARMOR_COLUMN = -1;
    /**
     * Column id reported to callers when a fanout for the player is already running and only the
     * projected column is shown. It differs from PHYSICAL_ARMOR_COLUMN, so isPhysicalBaseline is
     * false for such a view.
     */
    private static final int ACTIVE_PROJECTED_COLUMN = Integer.MIN_VALUE;

    /**
     * Feet to head, which matches armor indexes 0 to 3, so arrays indexed by getIndex line up with
     * this iteration order. Its length of four is also the required view size and the largest
     * packed slot count.
     */
    private static final EquipmentSlot[] ARMOR_VIEW_ORDER = new EquipmentSlot[] {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD
    };

    /**
     * Per-thread stack of (player, slot) markers for slot fanouts in progress. pushFanout creates
     * it lazily and popFanout removes it from the thread once it is empty.
     */
    private static final ThreadLocal<Deque<ActiveFanout>> ACTIVE_FANOUT = new ThreadLocal<>();
    /**
     * Per-thread stack of players whose column fanout is running. Any entry for a player makes
     * isActive and isAnyActive true for every slot of that player.
     */
    private static final ThreadLocal<Deque<Player>> ACTIVE_COLUMN_FANOUT = new ThreadLocal<>();

    private PhantomArmorProviderFanout() {
    }

    /**
     * Selects how an armor column is exposed.
     *
     * {@link #READ_ONLY} exposes copied stacks inside a render context.
     *
     * {@link #RECONCILED} runs phantom providers through stored armor callbacks.
     */
    public enum AccessMode {
        READ_ONLY,
        /**
         * RECONCILED paths hand over live stacks rather than copies. For example, physicalColumn
         * keeps the raw stacks and fold passes the raw physical stack.
         */
        RECONCILED
    }

    /**
     * A frozen four-slot vanilla armor view.
     */
    public static final class ArmorColumnView {
        private final AccessMode accessMode;
        private final int armorColumn;
        private final List<ItemStack> armorView;
        /**
         * Bit i is set when armor index i comes from a phantom provider. A column whose only
         * provider is on CHEST (index 2) has mask 0b100, which is 4.
         */
        private final int phantomSlotMask;

        /**
         * Rejects any view that does not hold exactly four stacks and freezes it with List.copyOf,
         * so later changes to the caller's list do not show here. List.copyOf also throws on a
         * null element. The mask is stored as given.
         */
        private ArmorColumnView(
                AccessMode accessMode,
                int armorColumn,
                List<ItemStack> armorView,
                int phantomSlotMask
        ) {
            this.accessMode = Objects.requireNonNull(accessMode, "accessMode");
            Objects.requireNonNull(armorView, "armorView");
            if (armorView.size() != ARMOR_VIEW_ORDER.length) {
                throw new IllegalArgumentException("An armor column view must contain four slots");
            }
            this.armorColumn = armorColumn;
            this.armorView = List.copyOf(armorView);
            this.phantomSlotMask = phantomSlotMask;
        }

        public AccessMode accessMode() {
            return accessMode;
        }

        public int armorColumn() {
            return armorColumn;
        }

        /**
         * True only for the worn-armor column. Nested projected views use ACTIVE_PROJECTED_COLUMN,
         * and phantom columns use their own ids.
         */
        public boolean isPhysicalBaseline() {
            return armorColumn == PHYSICAL_ARMOR_COLUMN;
        }

        /**
         * A null slot or a non-armor slot yields EMPTY instead of throwing. Armor slots read the
         * frozen list at their index, so FEET reads element 0 and HEAD reads element 3.
         */
        public ItemStack stack(EquipmentSlot slot) {
            if (slot == null || slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
                return ItemStack.EMPTY;
            }
            return armorView.get(slot.getIndex());
        }

        /**
         * The list is the immutable copy made in the constructor, so callers cannot change the
         * view through it.
         */
        public List<ItemStack> armorView() {
            return armorView;
        }

        /**
         * Tests the slot's bit in the mask. With mask 0b0100, CHEST answers true and HEAD answers
         * false, and non-armor slots always answer false.
         */
        public boolean usesPhantomProvider(EquipmentSlot slot) {
            return slot != null
                    && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    && (phantomSlotMask & (1 << slot.getIndex())) != 0;
        }
    }

    /**
     * One step of a fold: it takes the value accumulated so far and the stack of the current
     * column, and returns the next value.
     */
    @FunctionalInterface
    public interface ArmorFold<T> {
        T apply(T value, ItemStack stack);
    }

    /**
     * A fold step that never sees a stack. The float fold below adapts it by ignoring the stack
     * argument.
     */
    @FunctionalInterface
    public interface FloatArmorOperation {
        float apply(float value);
    }

    /**
     * Per-provider action for visitProviders, which runs it once for each still-current provider.
     */
    @FunctionalInterface
    interface ProviderOperation<T> {
        void run(T provider);
    }

    /**
     * Uses EMPTY as the selected stack with the fallback disabled, so a non-armor slot tests the
     * worn item and an armor slot never tests an extra candidate.
     */
    public static boolean anyMatch(
            Player player,
            EquipmentSlot slot,
            Predicate<ItemStack> predicate
    ) {
        return anyMatch(player, slot, ItemStack.EMPTY, false, predicate);
    }

    /**
     * With the fallback on, a non-armor slot tests selectedStack in place of the worn item, and an
     * armor slot also tests selectedStack when no evaluated column held it.
     */
    public static boolean anyMatch(
            Player player,
            EquipmentSlot slot,
            ItemStack selectedStack,
            Predicate<ItemStack> predicate
    ) {
        return anyMatch(player, slot, selectedStack, true, predicate);
    }

    /**
     * Returns true at the first matching stack: the projected stack when nested, and otherwise the
     * physical armor followed by each provider of the slot in batch column order. Only then does
     * it test the selected fallback.
     */
    private static boolean anyMatch(
            Player player,
            EquipmentSlot slot,
            ItemStack selectedStack,
            boolean includeSelectedFallback,
            Predicate<ItemStack> predicate
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selectedStack, "selectedStack");
        Objects.requireNonNull(predicate, "predicate");
        // For a non-armor slot the predicate sees a copy, so it cannot change the live stack. An
        // empty candidate is false without calling the predicate.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
            ItemStack candidate = includeSelectedFallback
                    ? selectedStack
                    : player.getItemBySlot(slot);
            return !candidate.isEmpty() && predicate.test(candidate.copy());
        }

        // A fanout for this slot is already running, or a column fanout or projection is active.
        // In that case only the projected stack is tested, then selectedStack if it differs by
        // item or components, both against a projected baseline.
        if (isActive(player, slot)) {
            ItemStack current = projectedStack(player, slot);
            if (!current.isEmpty()
                    && withReadOnlyCandidateContext(player, slot, current, true, predicate::test)) {
                return true;
            }
            return includeSelectedFallback
                    && !sameProvider(current, selectedStack)
                    && withReadOnlyCandidateContext(player, slot, selectedStack, true, predicate::test);
        }

        // Pushed before anything is read, so queries made from inside the predicate see the marker
        // and take the projected path instead of fanning out again.
        pushFanout(player, slot);
        try {
            boolean evaluated = false;

            // selectedRepresented starts true when the worn piece has the same item and components
            // as selectedStack. Quantity is ignored.
            ItemStack physical = PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot);
            boolean selectedRepresented = sameProvider(selectedStack, physical);
            // Empty worn armor is neither tested nor counted as evaluated, so it cannot block the
            // fallback.
            if (!physical.isEmpty()) {
                evaluated = true;
                boolean matched = withReadOnlyPhysicalColumn(
                        player, view -> predicate.test(view.stack(slot)));
                if (matched) {
                    return true;
                }
            }

            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                PhantomEffectiveEquipmentDomain.ProviderDescriptor provider = column.provider(slot);
                if (provider == null) {
                    continue;
                }
                // Representation is recorded from the frozen provider stack before the provider
                // runs, so a provider that is later skipped still counts as holding selectedStack.
                selectedRepresented |= sameProvider(selectedStack, batch.stableStack(provider));
                ProviderInvocation<Boolean> invocation = runReadOnlyProvider(
                        batch, column, provider, predicate::test);
                // A skipped provider, whose column no longer refreshes or whose absolute slot
                // changed, does not set evaluated.
                if (!invocation.invoked()) {
                    continue;
                }
                evaluated = true;
                if (Boolean.TRUE.equals(invocation.value())) {
                    return true;
                }
            }
            // selectedStack is tested only if the fallback is on and either no tested stack
            // matched it or nothing was evaluated. If the worn armor is empty and the only
            // provider was skipped, evaluated is false, so selectedStack is tested against the raw
            // baseline. If selectedStack equals the worn piece and that piece already failed, the
            // result is false without a second test.
            return includeSelectedFallback
                    && (!selectedRepresented || !evaluated)
                    && withReadOnlyCandidateContext(player, slot, selectedStack, false, predicate::test);
        } finally {
            popFanout();
        }
    }

    /**
     * Checks one provider from an API snapshot. A column is rebuilt from that snapshot, found by
     * its id, and the provider is found by slot and must keep its absolute slot. The nested flag
     * stops a second marker from being pushed, so only the outer call pops.
     */
    static boolean readOnlyProviderMatches(
            Player player,
            PhantomEquipmentApi.ArmorColumnSnapshot stableColumn,
            PhantomEquipmentApi.ArmorEntrySnapshot stableProvider,
            Predicate<ItemStack> predicate
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(stableColumn, "stableColumn");
        Objects.requireNonNull(stableProvider, "stableProvider");
        Objects.requireNonNull(predicate, "predicate");
        boolean nested = isActive(player, stableProvider.slot());
        if (!nested) {
            pushFanout(player, stableProvider.slot());
        }
        try {
            // The batch is detached and built from this one snapshot column rather than from the
            // player's effective provider snapshot.
            ProviderBatch batch = snapshotArmorBatch(player, List.of(stableColumn));
            PhantomEffectiveEquipmentDomain.ColumnDescriptor domainColumn =
                    batch.column(stableColumn.armorColumn());
            PhantomEffectiveEquipmentDomain.ProviderDescriptor domainProvider =
                    domainColumn == null ? null : domainColumn.provider(stableProvider.slot());
            if (domainProvider == null
                    || domainProvider.absoluteSlot() != stableProvider.absoluteSlot()) {
                return false;
            }
            ProviderInvocation<Boolean> invocation = runReadOnlyProvider(
                    batch, domainColumn, domainProvider, predicate::test);
            return invocation.invoked() && Boolean.TRUE.equals(invocation.value());
        } finally {
            if (!nested) {
                popFanout();
            }
        }
    }

    /**
     * Looks up the provider in the effective snapshot by the key's column and slot, and requires
     * full key equality before running the predicate read-only.
     */
    static boolean readOnlyProviderMatches(
            Player player,
            PhantomArmorProviderId providerKey,
            Predicate<ItemStack> predicate
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(providerKey, "providerKey");
        Objects.requireNonNull(predicate, "predicate");
        EquipmentSlot slot = providerKey.equipmentSlot();
        boolean nested = isActive(player, slot);
        if (!nested) {
            pushFanout(player, slot);
        }
        try {
            ProviderBatch batch = snapshotArmorBatch(player);
            PhantomEffectiveEquipmentDomain.ColumnDescriptor column =
                    batch.column(providerKey.armorColumn());
            PhantomEffectiveEquipmentDomain.ProviderDescriptor provider =
                    column == null ? null : column.provider(slot);
            // A missing column, no provider in the slot, or a different key all give false without
            // calling the predicate.
            if (provider == null || !provider.key().equals(providerKey)) {
                return false;
            }
            ProviderInvocation<Boolean> invocation = runReadOnlyProvider(
                    batch, column, provider, predicate::test);
            return invocation.invoked() && Boolean.TRUE.equals(invocation.value());
        } finally {
            if (!nested) {
                popFanout();
            }
        }
    }

    /**
     * Tests a candidate as if it were worn in the slot, inside a read-only render context. The
     * other slots show projected stacks when nested and raw worn stacks otherwise.
     */
    static boolean readOnlyCandidateMatches(
            Player player,
            EquipmentSlot slot,
            ItemStack candidate,
            Predicate<ItemStack> predicate
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(predicate, "predicate");
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
            // Non-armor slots skip the render context and fanout markers, and the predicate sees a
            // copy of the candidate.
            return predicate.test(candidate.copy());
        }
        boolean nested = isActive(player, slot);
        if (!nested) {
            pushFanout(player, slot);
        }
        try {
            return withReadOnlyCandidateContext(
                    player, slot, candidate, nested, predicate::test);
        } finally {
            if (!nested) {
                popFanout();
            }
        }
    }

    /**
     * Folds the worn armor stack and then each provider of the slot in batch column order, feeding
     * each result into the next step. When nested, or for a non-armor slot, the operation is
     * applied once to the current stack.
     */
    public static <T> T fold(
            Player player,
            EquipmentSlot slot,
            AccessMode accessMode,
            T initialValue,
            ArmorFold<T> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(accessMode, "accessMode");
        Objects.requireNonNull(operation, "operation");
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR || isActive(player, slot)) {
            ItemStack current = slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    ? projectedStack(player, slot)
                    : player.getItemBySlot(slot);
            // READ_ONLY hands over a copy, so the operation cannot change a stored stack.
            // RECONCILED hands over the live stack.
            ItemStack exposed = accessMode == AccessMode.READ_ONLY ? current.copy() : current;
            return accessMode == AccessMode.READ_ONLY
                    && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    ? withReadOnlyCandidateContext(player, slot, exposed, true,
                            stack -> operation.apply(initialValue, stack))
                    : operation.apply(initialValue, exposed);
        }

        pushFanout(player, slot);
        try {
            // Unlike anyMatch, the physical step always runs, even when the slot is empty. In
            // RECONCILED mode it sees the raw stack with virtual slots suppressed.
            ItemStack physical = PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot);
            T result = accessMode == AccessMode.READ_ONLY
                    ? withReadOnlyPhysicalColumn(player, view -> operation.apply(initialValue, view.stack(slot)))
                    : withVirtualSlotsSuppressed(() -> operation.apply(initialValue, physical));

            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                PhantomEffectiveEquipmentDomain.ProviderDescriptor provider = column.provider(slot);
                if (provider == null) continue;
                // The lambda below needs an effectively final copy of the running result.
                T currentValue = result;
                // The invocation stays null in RECONCILED mode and is read only in the READ_ONLY
                // branch.
                ProviderInvocation<T> invocation = accessMode == AccessMode.READ_ONLY
                        ? runReadOnlyProvider(
                        batch, column, provider, stack -> operation.apply(currentValue, stack))
                        : null;
                if (accessMode == AccessMode.READ_ONLY) {
                    if (invocation.invoked()) {
                        result = invocation.value();
                    }
                    continue;
                }
                // The running value goes through the stored armor callback. A skipped provider
                // leaves result unchanged.
                ProviderInvocation<T> reconciled = runReconciledProvider(
                        batch, column, provider, result, operation);
                if (reconciled.invoked()) {
                    result = reconciled.value();
                }
            }
            return result;
        } finally {
            popFanout();
        }
    }

    /**
     * Always RECONCILED, and the operation never sees the stack. With initial value 0 and the step
     * v + 1, a fanout with two invoked providers gives 3: one step for the physical armor, even if
     * empty, plus one per provider. A nested call gives 1.
     */
    public static float fold(
            Player player,
            EquipmentSlot slot,
            float initialValue,
            FloatArmorOperation operation
    ) {
        Objects.requireNonNull(operation, "operation");
        return fold(
                player,
                slot,
                AccessMode.RECONCILED,
                initialValue,
                (value, ignored) -> operation.apply(value)
        );
    }

    /**
     * Built on fold with a constant Boolean value, so the consumer runs once per step that fold
     * takes and the fold result is dropped.
     */
    public static void visit(
            Player player,
            EquipmentSlot slot,
            AccessMode accessMode,
            Consumer<ItemStack> operation
    ) {
        Objects.requireNonNull(operation, "operation");
        fold(player, slot, accessMode, Boolean.TRUE, (ignored, stack) -> {
            operation.accept(stack);
            return Boolean.TRUE;
        });
    }

    /**
     * RECONCILED visit whose runnable ignores the stack and runs once per fold step.
     */
    public static void visit(Player player, EquipmentSlot slot, Runnable operation) {
        Objects.requireNonNull(operation, "operation");
        visit(player, slot, AccessMode.RECONCILED, ignored -> operation.run());
    }

    /**
     * Visits up to four armor slots named in a packed int, in packed order. For each slot it
     * visits the worn piece, then each of that slot's providers, then the scalar fallback at the
     * same position if neither ran.
     */
    public static void visitPackedArmorSlots(
            Player player,
            int packedArmorSlots,
            List<ItemStack> scalarFallbacks,
            AccessMode accessMode,
            Consumer<ItemStack> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(scalarFallbacks, "scalarFallbacks");
        Objects.requireNonNull(accessMode, "accessMode");
        Objects.requireNonNull(operation, "operation");

        // Bits 8..15 hold the slot count; each slot is a 2-bit code starting at bit 0.
        int count = (packedArmorSlots >>> 8) & 0xFF;
        // A count outside 1 to 4 reads no armor and passes every scalar fallback in list order. A
        // packed value of 0 has count 0 and goes this way.
        if (count < 1 || count > ARMOR_VIEW_ORDER.length) {
            scalarFallbacks.forEach(operation);
            return;
        }

        // When nested, each packed slot gets its projected stack itself, and scalarFallbacks are
        // not used.
        if (isAnyActive(player)) {
            for (int index = 0; index < count; index++) {
                operation.accept(projectedStack(player, packedArmorSlot(packedArmorSlots, index)));
            }
            return;
        }

        // A column marker is pushed rather than a slot marker because several slots are visited in
        // one fanout.
        pushColumnFanout(player);
        try {
            ProviderBatch batch = snapshotArmorBatch(player);
            for (int index = 0; index < count; index++) {
                // Example: packed 0x0312 has count 3, and its low byte 0b00010010 decodes to
                // CHEST, FEET, LEGS from bit 0 upward.
                EquipmentSlot slot = packedArmorSlot(packedArmorSlots, index);
                boolean invoked = false;

                ItemStack physical = PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot);
                if (!physical.isEmpty()) {
                    // The worn-piece visit runs inside the batch's side-effect scope for the
                    // physical column. Try-with-resources closes the scope before any provider
                    // runs.
                    try (PhantomArmorSideEffectGate.Scope ignored =
                                 batch.callbacks().enterSideEffectScope(PHYSICAL_ARMOR_COLUMN)) {
                        if (accessMode == AccessMode.READ_ONLY) {
                            withReadOnlyPhysicalColumn(player, view -> {
                                operation.accept(view.stack(slot));
                                return null;
                            });
                        } else {
                            withVirtualSlotsSuppressed(() -> operation.accept(physical));
                        }
                    }
                    invoked = true;
                }

                // Providers come from the domain's descriptors for this slot. A provider whose
                // column is missing from the batch is skipped.
                for (PhantomEffectiveEquipmentDomain.ProviderDescriptor provider :
                        batch.domain().descriptors(slot)) {
                    PhantomEffectiveEquipmentDomain.ColumnDescriptor column =
                            batch.column(provider.armorColumn());
                    if (column == null) {
                        continue;
                    }
                    boolean providerInvoked;
                    if (accessMode == AccessMode.READ_ONLY) {
                        providerInvoked = runReadOnlyProvider(batch, column, provider, stack -> {
                            operation.accept(stack);
                            return null;
                        }).invoked();
                    } else {
                        providerInvoked = runReconciledProvider(
                                batch,
                                column,
                                provider,
                                Boolean.TRUE,
                                (ignored, stack) -> {
                                    operation.accept(stack);
                                    return Boolean.TRUE;
                                }).invoked();
                    }
                    invoked |= providerInvoked;
                }

                // The fallback runs only when neither the worn piece nor any provider ran. A
                // position past the end of scalarFallbacks gives EMPTY, and the fallback is handed
                // over with virtual slots suppressed.
                if (!invoked) {
                    ItemStack fallback = index < scalarFallbacks.size()
                            ? scalarFallbacks.get(index)
                            : ItemStack.EMPTY;
                    withVirtualSlotsSuppressed(() -> operation.accept(fallback));
                }
            }
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Reads the 2-bit code at position * 2. Masking with 3 leaves only 0 to 3, so the default arm
     * cannot be reached.
     */
    private static EquipmentSlot packedArmorSlot(int packedArmorSlots, int position) {
        return switch ((packedArmorSlots >>> (position * 2)) & 3) {
            case 0 -> EquipmentSlot.FEET;
            case 1 -> EquipmentSlot.LEGS;
            case 2 -> EquipmentSlot.CHEST;
            case 3 -> EquipmentSlot.HEAD;
            default -> throw new AssertionError();
        };
    }

    /**
     * Visits each provider, slot by slot from feet to head, without the worn armor. Nothing at all
     * runs while a fanout for the player is active or virtual slots are suppressed.
     */
    public static void visitPhantomProviders(
            Player player,
            AccessMode accessMode,
            BiConsumer<EquipmentSlot, ItemStack> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(accessMode, "accessMode");
        Objects.requireNonNull(operation, "operation");
        if (isAnyActive(player)
                || PhantomEquipmentVirtualEquipment.virtualSlotsSuppressed()) {
            return;
        }

        pushColumnFanout(player);
        try {
            ProviderBatch batch = snapshotArmorBatch(player);
            for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
                for (PhantomEffectiveEquipmentDomain.ProviderDescriptor provider :
                        batch.domain().descriptors(slot)) {
                    PhantomEffectiveEquipmentDomain.ColumnDescriptor column =
                            batch.column(provider.armorColumn());
                    if (column == null) {
                        continue;
                    }
                    if (accessMode == AccessMode.READ_ONLY) {
                        runReadOnlyProvider(batch, column, provider, stack -> {
                            operation.accept(slot, stack);
                            return null;
                        });
                    } else {
                        runReconciledProvider(
                                batch,
                                column,
                                provider,
                                Boolean.TRUE,
                                (ignored, stack) -> {
                                    operation.accept(slot, stack);
                                    return Boolean.TRUE;
                                });
                    }
                }
            }
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Reports every descriptor in the domain with its key, read-only in domain order. It skips
     * providers whose column is not in the batch and does nothing while nested or suppressed.
     */
    public static void visitDiscoveryProviders(
            Player player,
            BiConsumer<PhantomArmorProviderId, ItemStack> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");
        if (isAnyActive(player)
                || PhantomEquipmentVirtualEquipment.virtualSlotsSuppressed()) {
            return;
        }
        pushColumnFanout(player);
        try {
            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ProviderDescriptor provider :
                    batch.domain().descriptors()) {
                PhantomEffectiveEquipmentDomain.ColumnDescriptor column =
                        batch.column(provider.armorColumn());
                if (column == null) {
                    continue;
                }
                runReadOnlyProvider(
                        batch,
                        column,
                        provider,
                        stack -> {
                            operation.accept(provider.key(), stack);
                            return null;
                        });
            }
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Visits the physical armor column followed by every effective
     * phantom-provider column, all from one batch.
     *
     * {@link AccessMode#READ_ONLY} copies each rendered slot, so callers
     * cannot keep a borrowed stack past its callback.
     * {@link AccessMode#RECONCILED} runs each phantom column through the
     * stored armor callbacks.
     */
    public static void visitCoherentColumns(
            Player player,
            AccessMode accessMode,
            Consumer<ArmorColumnView> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(accessMode, "accessMode");
        Objects.requireNonNull(operation, "operation");

        // A nested call visits a single projected view under ACTIVE_PROJECTED_COLUMN instead of
        // the physical column plus the phantom columns.
        if (isAnyActive(player)) {
            if (accessMode == AccessMode.READ_ONLY) {
                withReadOnlyProjectedColumn(player, ACTIVE_PROJECTED_COLUMN, view -> {
                    operation.accept(view);
                    return null;
                });
            } else {
                operation.accept(currentProjectedColumn(
                        player, AccessMode.RECONCILED, ACTIVE_PROJECTED_COLUMN));
            }
            return;
        }

        pushColumnFanout(player);
        try {
            if (accessMode == AccessMode.READ_ONLY) {
                withReadOnlyPhysicalColumn(player, view -> {
                    operation.accept(view);
                    return null;
                });
            } else {
                // The reconciled physical view holds the live raw stacks, and the consumer runs
                // with virtual slots suppressed.
                ArmorColumnView physical = physicalColumn(player, AccessMode.RECONCILED);
                withVirtualSlotsSuppressed(() -> operation.accept(physical));
            }
            // The batch is snapshotted after the physical visit, so columns are read from the
            // state as it stands once that visit returns.
            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                if (accessMode == AccessMode.READ_ONLY) {
                    runReadOnlyColumn(batch, column, operation);
                } else {
                    runReconciledColumn(batch, column, operation);
                }
            }
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Same visit with a stableColumn listener that ignores each id.
     */
    public static boolean visitExclusiveReadOnlyColumns(
            Player player,
            Consumer<ArmorColumnView> operation
    ) {
        return visitExclusiveReadOnlyColumns(player, ignored -> { }, operation);
    }

    /** Reports each phantom column id to stableColumn before visiting that column read-only. */
    public static boolean visitExclusiveReadOnlyColumns(
            Player player,
            IntConsumer stableColumn,
            Consumer<ArmorColumnView> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(stableColumn, "stableColumn");
        Objects.requireNonNull(operation, "operation");
        // Returns false without visiting anything while a fanout for the player is running or
        // virtual slots are suppressed.
        if (isAnyActive(player)
                || PhantomEquipmentVirtualEquipment.virtualSlotsSuppressed()) {
            return false;
        }

        pushColumnFanout(player);
        try {
            // The physical column is visited before the frozen-storage check, so a false result
            // for unfrozen storage still follows one physical visit.
            withReadOnlyPhysicalColumn(player, view -> {
                operation.accept(view);
                return null;
            });

            ProviderBatch batch = snapshotArmorBatch(player);
            if (!batch.hasFrozenStorage()) {
                return false;
            }
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                // The id is reported even if the column then fails to refresh and is not visited.
                stableColumn.accept(column.armorColumn());
                // The exclusive pass holds only the column's provider entries, without the worn
                // baseline, and carries the column's own id.
                runReadOnlyExclusiveColumn(batch, column, operation);
            }
            return true;
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Visits the live physical column with virtual slots suppressed, then each phantom column
     * through exclusive stored callbacks. It returns true once it has run, whether or not any
     * column was invoked.
     */
    public static boolean visitExclusiveReconciledColumns(
            Player player,
            Consumer<ArmorColumnView> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");
        if (isAnyActive(player)
                || PhantomEquipmentVirtualEquipment.virtualSlotsSuppressed()) {
            return false;
        }
        pushColumnFanout(player);
        try {
            ArmorColumnView physical = physicalColumn(player, AccessMode.RECONCILED);
            withVirtualSlotsSuppressed(() -> operation.accept(physical));
            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                runReconciledExclusiveColumn(batch, column, operation);
            }
            return true;
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Runs the operation on a view of four EMPTY stacks, under the caller's column id and with
     * mask 0, while the render pass itself carries PHYSICAL_ARMOR_COLUMN. It returns false without
     * running when nested or suppressed.
     */
    public static boolean runEmptyReadOnlyColumn(
            Player player,
            int armorColumn,
            Consumer<ArmorColumnView> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");
        if (isAnyActive(player)
                || PhantomEquipmentVirtualEquipment.virtualSlotsSuppressed()) {
            return false;
        }

        pushColumnFanout(player);
        try {
            PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass =
                    emptyReadOnlyContextPass();
            PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass,
                    () -> operation.accept(new ArmorColumnView(
                            AccessMode.READ_ONLY, armorColumn, pass.armorView(), 0)));
            return true;
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Visits only effective phantom-provider columns, the same way coherent
     * fanout visits them.
     */
    public static void visitPhantomCoherentColumns(
            Player player,
            AccessMode accessMode,
            BiConsumer<PhantomEffectiveEquipmentDomain.ColumnDescriptor, ArmorColumnView> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(accessMode, "accessMode");
        Objects.requireNonNull(operation, "operation");
        // Unlike visitCoherentColumns, a nested call visits nothing, because there is no phantom
        // column descriptor to pair with a projected view.
        if (isAnyActive(player)) {
            return;
        }

        pushColumnFanout(player);
        try {
            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                // Wraps the two-argument operation so the column runners, which take a plain
                // consumer, also hand over the column descriptor.
                Consumer<ArmorColumnView> projected =
                        view -> operation.accept(column, view);
                if (accessMode == AccessMode.READ_ONLY) {
                    runReadOnlyColumn(batch, column, projected);
                } else {
                    runReconciledColumn(batch, column, projected);
                }
            }
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Stops at the first match: the projected view when nested, and otherwise the physical column
     * followed by each read-only phantom column.
     */
    public static boolean anyCoherentColumnMatches(
            Player player,
            Predicate<ArmorColumnView> predicate
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(predicate, "predicate");
        if (isAnyActive(player)) {
            return withReadOnlyProjectedColumn(
                    player, ACTIVE_PROJECTED_COLUMN, predicate::test);
        }

        pushColumnFanout(player);
        try {
            if (withReadOnlyPhysicalColumn(player, predicate::test)) {
                return true;
            }
            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                // A lambda cannot assign a local, so the match goes through an AtomicReference. A
                // column that is not invoked cannot match.
                AtomicReference<Boolean> matched = new AtomicReference<>(false);
                boolean invoked = runReadOnlyColumn(
                        batch, column, view -> matched.set(predicate.test(view)));
                if (invoked && Boolean.TRUE.equals(matched.get())) {
                    return true;
                }
            }
            return false;
        } finally {
            popColumnFanout();
        }
    }

    /** Tests the physical column, then each reconciled phantom column touching the mask, until one matches. */
    public static boolean runFirstMatchingReconciledColumn(
            Player player,
            int armorSlotMask,
            Predicate<ArmorColumnView> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");

        // When nested, only the live projected column is tested, and the mask is not applied.
        if (isAnyActive(player)) {
            return operation.test(currentProjectedColumn(
                    player, AccessMode.RECONCILED, ACTIVE_PROJECTED_COLUMN));
        }

        pushColumnFanout(player);
        try {
            // The physical column is tested whatever the mask says. The mask filters only the
            // phantom columns.
            ArmorColumnView physical = physicalColumn(player, AccessMode.RECONCILED);
            AtomicReference<Boolean> physicalMatched = new AtomicReference<>(false);
            withVirtualSlotsSuppressed(
                    () -> physicalMatched.set(operation.test(physical)));
            if (Boolean.TRUE.equals(physicalMatched.get())) {
                return true;
            }

            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                if (!columnTouchesMask(column, armorSlotMask)) {
                    continue;
                }
                AtomicReference<Boolean> matched = new AtomicReference<>(false);
                boolean invoked = runReconciledColumn(
                        batch, column, view -> matched.set(operation.test(view)));
                if (invoked && Boolean.TRUE.equals(matched.get())) {
                    return true;
                }
            }
            return false;
        } finally {
            popColumnFanout();
        }
    }

    /**
     * While a phantom equipment change is posted from an armor callback outside
     * any fanout, tests the projected column, the physical column and every
     * other phantom column touching the mask. Otherwise defers to
     * {@link #runFirstMatchingReconciledColumn}.
     */
    public static boolean runFirstMatchingSyntheticEquipmentSettlementColumn(
            Player player,
            int armorSlotMask,
            Predicate<ArmorColumnView> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");
        // The complete path is taken only while a phantom equipment change is being posted from an
        // armor callback and no column or slot fanout for the player is running on this thread.
        if (!shouldUseCompleteSyntheticEquipmentSettlement(
                PhantomEquipmentVirtualEquipment.isPostingPhantomEquipmentChange(player),
                PhantomEquipmentVirtualEquipment.hasActiveArmorCallback(player),
                isColumnActive(player),
                isSlotFanoutActive(player))) {
            return runFirstMatchingReconciledColumn(player, armorSlotMask, operation);
        }

        // The column whose callback is active is already tested as the projected view, so the loop
        // below skips it.
        int activeColumn = PhantomEquipmentVirtualEquipment.activeArmorCallbackPhantomColumn(player);
        pushColumnFanout(player);
        try {
            // The projected view is tested first and with live stacks. This call runs after the
            // column marker is pushed, so nested queries inside it see a running fanout.
            if (operation.test(currentProjectedColumn(
                    player, AccessMode.RECONCILED, ACTIVE_PROJECTED_COLUMN))) {
                return true;
            }
            ArmorColumnView physical = physicalColumn(player, AccessMode.RECONCILED);
            AtomicReference<Boolean> physicalMatched = new AtomicReference<>(false);
            withVirtualSlotsSuppressed(() -> physicalMatched.set(operation.test(physical)));
            if (Boolean.TRUE.equals(physicalMatched.get())) {
                return true;
            }

            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                if (column.armorColumn() == activeColumn
                        || !columnTouchesMask(column, armorSlotMask)) {
                    continue;
                }
                AtomicReference<Boolean> matched = new AtomicReference<>(false);
                boolean invoked = runReconciledColumn(
                        batch, column, view -> matched.set(operation.test(view)));
                if (invoked && Boolean.TRUE.equals(matched.get())) {
                    return true;
                }
            }
            return false;
        } finally {
            popColumnFanout();
        }
    }

    /**
     * All four conditions must hold. For example (true, true, false, false) gives true, and the
     * same values with a slot fanout running give false.
     */
    static boolean shouldUseCompleteSyntheticEquipmentSettlement(
            boolean postingSyntheticEquipmentChange,
            boolean armorCallbackActive,
            boolean columnFanoutActive,
            boolean slotFanoutActive
    ) {
        return postingSyntheticEquipmentChange
                && armorCallbackActive
                && !columnFanoutActive
                && !slotFanoutActive;
    }

    /**
     * A mask of 0 accepts every column. Otherwise bit i selects armor index i. With mask 0b1000
     * (HEAD), a column whose only provider is on CHEST gives false.
     */
    private static boolean columnTouchesMask(
            PhantomEffectiveEquipmentDomain.ColumnDescriptor column,
            int armorSlotMask
    ) {
        if (armorSlotMask == 0) {
            return true;
        }
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            if ((armorSlotMask & (1 << slot.getIndex())) != 0
                    && column.provider(slot) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails at the first view that does not match. A column that is not invoked counts as
     * matching, which is why the AtomicReference starts true. When nested, only the projected view
     * decides.
     */
    public static boolean allCoherentColumnsMatch(
            Player player,
            Predicate<ArmorColumnView> predicate
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(predicate, "predicate");
        if (isAnyActive(player)) {
            return withReadOnlyProjectedColumn(
                    player, ACTIVE_PROJECTED_COLUMN, predicate::test);
        }

        pushColumnFanout(player);
        try {
            if (!withReadOnlyPhysicalColumn(player, predicate::test)) {
                return false;
            }
            ProviderBatch batch = snapshotArmorBatch(player);
            for (PhantomEffectiveEquipmentDomain.ColumnDescriptor column : batch.columns()) {
                AtomicReference<Boolean> matched = new AtomicReference<>(true);
                boolean invoked = runReadOnlyColumn(
                        batch, column, view -> matched.set(predicate.test(view)));
                if (invoked && !Boolean.TRUE.equals(matched.get())) {
                    return false;
                }
            }
            return true;
        } finally {
            popColumnFanout();
        }
    }

    /**
     * Maps inventory indexes 36 to 39 to FEET, LEGS, CHEST and HEAD. For example, 38 gives CHEST,
     * and any other index, such as 35 or 40, gives null.
     */
    public static EquipmentSlot armorSlotFromInventoryIndex(int inventoryIndex) {
        return switch (inventoryIndex - 36) {
            case 0 -> EquipmentSlot.FEET;
            case 1 -> EquipmentSlot.LEGS;
            case 2 -> EquipmentSlot.CHEST;
            case 3 -> EquipmentSlot.HEAD;
            default -> null;
        };
    }

    /**
     * Same fold with every provider treated as still current.
     */
    static <V, P> V foldProviders(
            V initialValue,
            UnaryOperator<V> physicalOperation,
            Supplier<? extends List<P>> phantomProviders,
            BiFunction<? super P, ? super V, ? extends V> phantomOperation
    ) {
        return foldProviders(
                initialValue,
                physicalOperation,
                phantomProviders,
                ignored -> true,
                phantomOperation);
    }

    /**
     * Applies the physical step first, then each provider from a snapshot of the list, and checks
     * stillCurrent right before each call. For example, if the first provider's callback retires
     * the second, the second is checked, found not current and skipped, while its list entry is
     * still iterated.
     */
    static <V, P> V foldProviders(
            V initialValue,
            UnaryOperator<V> physicalOperation,
            Supplier<? extends List<P>> phantomProviders,
            Predicate<? super P> stillCurrent,
            BiFunction<? super P, ? super V, ? extends V> phantomOperation
    ) {
        Objects.requireNonNull(physicalOperation, "physicalOperation");
        Objects.requireNonNull(phantomProviders, "phantomProviders");
        Objects.requireNonNull(stillCurrent, "stillCurrent");
        Objects.requireNonNull(phantomOperation, "phantomOperation");
        V result = physicalOperation.apply(initialValue);
        // Callbacks may mutate the live provider list, so iterate over a snapshot.
        List<P> stableProviders = new ArrayList<>(phantomProviders.get());
        for (P provider : stableProviders) {
            if (stillCurrent.test(provider)) {
                result = phantomOperation.apply(provider, result);
            }
        }
        return result;
    }

    /**
     * Runs the physical operation, then each still-current provider from a
     * snapshot of the provider list.
     */
    static <T> void visitProviders(
            Runnable physicalOperation,
            Supplier<? extends List<T>> phantomProviders,
            ProviderOperation<T> phantomOperation
    ) {
        visitProviders(
                physicalOperation,
                phantomProviders,
                ignored -> true,
                phantomOperation);
    }

    /**
     * Same pattern as foldProviders but with no value: the physical operation runs first, then
     * each still-current provider from a snapshot.
     */
    static <T> void visitProviders(
            Runnable physicalOperation,
            Supplier<? extends List<T>> phantomProviders,
            Predicate<? super T> stillCurrent,
            ProviderOperation<T> phantomOperation
    ) {
        Objects.requireNonNull(physicalOperation, "physicalOperation");
        Objects.requireNonNull(phantomProviders, "phantomProviders");
        Objects.requireNonNull(stillCurrent, "stillCurrent");
        Objects.requireNonNull(phantomOperation, "phantomOperation");
        physicalOperation.run();
        // Copying the list keeps iteration stable if a callback changes the supplier's list.
        List<T> stableProviders = new ArrayList<>(phantomProviders.get());
        for (T provider : stableProviders) {
            if (stillCurrent.test(provider)) {
                phantomOperation.run(provider);
            }
        }
    }

    /**
     * For each slot, visits the physical value if present and every matching
     * still-current provider; a slot with neither gets its fallback value.
     * A nested projection only visits the projected values.
     */
    static <S, V, P> void visitPackedProviders(
            List<S> slots,
            boolean nestedProjection,
            Function<? super S, ? extends V> projectedValue,
            Function<? super S, ? extends V> physicalValue,
            Predicate<? super V> physicalPresent,
            Supplier<? extends List<P>> phantomProviders,
            BiPredicate<? super P, ? super S> providerMatches,
            Predicate<? super P> stillCurrent,
            Function<? super P, ? extends V> providerValue,
            IntFunction<? extends V> fallbackValue,
            Consumer<? super V> operation
    ) {
        Objects.requireNonNull(slots, "slots");
        Objects.requireNonNull(projectedValue, "projectedValue");
        Objects.requireNonNull(physicalValue, "physicalValue");
        Objects.requireNonNull(physicalPresent, "physicalPresent");
        Objects.requireNonNull(phantomProviders, "phantomProviders");
        Objects.requireNonNull(providerMatches, "providerMatches");
        Objects.requireNonNull(stillCurrent, "stillCurrent");
        Objects.requireNonNull(providerValue, "providerValue");
        Objects.requireNonNull(fallbackValue, "fallbackValue");
        Objects.requireNonNull(operation, "operation");
        // A nested projection passes one projected value per slot and uses neither providers nor
        // fallbacks.
        if (nestedProjection) {
            for (S slot : slots) {
                operation.accept(projectedValue.apply(slot));
            }
            return;
        }
        // The provider list is copied once and shared by every slot in this call.
        List<P> stableProviders = new ArrayList<>(phantomProviders.get());
        for (int index = 0; index < slots.size(); index++) {
            S slot = slots.get(index);
            boolean invoked = false;
            V physical = physicalValue.apply(slot);
            if (physicalPresent.test(physical)) {
                operation.accept(physical);
                invoked = true;
            }
            for (P provider : stableProviders) {
                if (providerMatches.test(provider, slot) && stillCurrent.test(provider)) {
                    operation.accept(providerValue.apply(provider));
                    invoked = true;
                }
            }
            if (!invoked) {
                // The fallback receives the slot's position in the slots list, not the slot value.
                operation.accept(fallbackValue.apply(index));
            }
        }
    }

    /**
     * Stops at the first provider that matches. An empty iterable gives false. The iterable is
     * walked as given, without a copy.
     */
    static <T> boolean anyProviderMatches(
            Iterable<? extends T> providers,
            Predicate<? super T> predicate
    ) {
        Objects.requireNonNull(providers, "providers");
        Objects.requireNonNull(predicate, "predicate");
        for (T provider : providers) {
            if (predicate.test(provider)) {
                return true;
            }
        }
        return false;
    }

    /** Tests the physical predicate before a snapshot of the phantom providers. */
    static <T> boolean anyProviderMatches(
            BooleanSupplier physicalPredicate,
            Supplier<? extends List<T>> phantomProviders,
            Predicate<? super T> predicate
    ) {
        Objects.requireNonNull(physicalPredicate, "physicalPredicate");
        Objects.requireNonNull(phantomProviders, "phantomProviders");
        Objects.requireNonNull(predicate, "predicate");
        if (physicalPredicate.getAsBoolean()) {
            return true;
        }
        // The provider list is copied before iterating, so a predicate that changes the live list
        // does not disturb the walk.
        return anyProviderMatches(new ArrayList<>(phantomProviders.get()), predicate);
    }

    /**
     * Refreshes the column, requires a provider still in the same equipment slot with the same
     * absolute slot, and then runs the operation on that slot's stack from a read-only pass built
     * from the worn baseline plus the column's refreshed providers. A null result still counts as
     * invoked.
     */
    private static <T> ProviderInvocation<T> runReadOnlyProvider(
            ProviderBatch batch,
            PhantomEffectiveEquipmentDomain.ColumnDescriptor stableColumn,
            PhantomEffectiveEquipmentDomain.ProviderDescriptor stableProvider,
            Function<ItemStack, T> operation
    ) {
        Player player = batch.player();
        RefreshedColumn refreshed = refreshStableColumn(batch, stableColumn);
        if (refreshed == null) return ProviderInvocation.skipped();
        RefreshedProvider provider = refreshed.provider(stableProvider.equipmentSlot());
        if (provider == null
                || provider.descriptor().absoluteSlot() != stableProvider.absoluteSlot()) {
            return ProviderInvocation.skipped();
        }

        PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass =
                readOnlyContextPass(batch, refreshed);
        AtomicReference<T> result = new AtomicReference<>();
        PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass,
                () -> result.set(operation.apply(pass.stack(provider.descriptor().equipmentSlot()))));
        return ProviderInvocation.invoked(result.get());
    }

    /**
     * Runs the fold step through the stored armor callback for one refreshed provider, with the
     * column's validation, allowed absolute slots, domain and callback batch. It reports invoked
     * only when runStoredArmorCallback returns true.
     */
    private static <T> ProviderInvocation<T> runReconciledProvider(
            ProviderBatch batch,
            PhantomEffectiveEquipmentDomain.ColumnDescriptor stableColumn,
            PhantomEffectiveEquipmentDomain.ProviderDescriptor stableProvider,
            T value,
            ArmorFold<T> operation
    ) {
        Player player = batch.player();
        RefreshedColumn refreshed = refreshStableColumn(batch, stableColumn);
        if (refreshed == null) return ProviderInvocation.skipped();
        RefreshedProvider provider = refreshed.provider(stableProvider.equipmentSlot());
        if (provider == null
                || provider.descriptor().absoluteSlot() != stableProvider.absoluteSlot()) {
            return ProviderInvocation.skipped();
        }

        AtomicReference<T> result = new AtomicReference<>();
        boolean invoked = PhantomEquipmentVirtualEquipment.runStoredArmorCallback(
                player,
                refreshed.validation(),
                provider.descriptor().equipmentSlot(),
                provider.descriptor().absoluteSlot(),
                provider.stack(),
                refreshed.allowedSlots(),
                batch.domain(),
                batch.callbacks(),
                working -> result.set(operation.apply(value, working)));
        return invoked
                ? ProviderInvocation.invoked(result.get())
                : ProviderInvocation.skipped();
    }

    /**
     * Builds one read-only view per column, using the worn baseline overlaid with the refreshed
     * providers. The mask covers only providers that survived the refresh, so it can have fewer
     * bits than the stable column.
     */
    private static boolean runReadOnlyColumn(
            ProviderBatch batch,
            PhantomEffectiveEquipmentDomain.ColumnDescriptor stableColumn,
            Consumer<ArmorColumnView> operation
    ) {
        Player player = batch.player();
        RefreshedColumn refreshed = refreshStableColumn(batch, stableColumn);
        if (refreshed == null) return false;
        PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass =
                readOnlyContextPass(batch, refreshed);
        PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass,
                () -> operation.accept(new ArmorColumnView(
                        AccessMode.READ_ONLY,
                        stableColumn.armorColumn(),
                        pass.armorView(),
                        refreshed.phantomSlotMask())));
        return true;
    }

    /**
     * Same as runReadOnlyColumn, except the pass holds only the provider entries and is labelled
     * with the column's own id.
     */
    private static boolean runReadOnlyExclusiveColumn(
            ProviderBatch batch,
            PhantomEffectiveEquipmentDomain.ColumnDescriptor stableColumn,
            Consumer<ArmorColumnView> operation
    ) {
        Player player = batch.player();
        RefreshedColumn refreshed = refreshStableColumn(batch, stableColumn);
        if (refreshed == null) return false;
        PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass =
                readOnlyExclusiveContextPass(batch, refreshed);
        PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass,
                () -> operation.accept(new ArmorColumnView(
                        AccessMode.READ_ONLY,
                        stableColumn.armorColumn(),
                        pass.armorView(),
                        refreshed.phantomSlotMask())));
        return true;
    }

    /**
     * Tries the refreshed providers in order as the anchor of a stored callback and stops at the
     * first that runs. At most one view per column reaches the operation, built from
     * activeArmorCallbackView during that callback.
     */
    private static boolean runReconciledColumn(
            ProviderBatch batch,
            PhantomEffectiveEquipmentDomain.ColumnDescriptor stableColumn,
            Consumer<ArmorColumnView> operation
    ) {
        Player player = batch.player();
        RefreshedColumn refreshed = refreshStableColumn(batch, stableColumn);
        if (refreshed == null) return false;
        for (RefreshedProvider anchor : refreshed.providers()) {
            boolean invoked = PhantomEquipmentVirtualEquipment.runStoredArmorCallback(
                    player,
                    refreshed.validation(),
                    anchor.descriptor().equipmentSlot(),
                    anchor.descriptor().absoluteSlot(),
                    anchor.stack(),
                    refreshed.allowedSlots(),
                    batch.domain(),
                    batch.callbacks(),
                    ignored -> operation.accept(new ArmorColumnView(
                            AccessMode.RECONCILED,
                            stableColumn.armorColumn(),
                            PhantomEquipmentVirtualEquipment.activeArmorCallbackView(player),
                            refreshed.phantomSlotMask())));
            if (invoked) return true;
        }
        return false;
    }

    /**
     * Same anchor loop as runReconciledColumn, with an extra false argument passed to the stored
     * callback.
     */
    private static boolean runReconciledExclusiveColumn(
            ProviderBatch batch,
            PhantomEffectiveEquipmentDomain.ColumnDescriptor stableColumn,
            Consumer<ArmorColumnView> operation
    ) {
        Player player = batch.player();
        RefreshedColumn refreshed = refreshStableColumn(batch, stableColumn);
        if (refreshed == null) return false;
        for (RefreshedProvider anchor : refreshed.providers()) {
            boolean invoked = PhantomEquipmentVirtualEquipment.runStoredArmorCallback(
                    player,
                    refreshed.validation(),
                    anchor.descriptor().equipmentSlot(),
                    anchor.descriptor().absoluteSlot(),
                    anchor.stack(),
                    refreshed.allowedSlots(),
                    batch.domain(),
                    batch.callbacks(),
                    false,
                    ignored -> operation.accept(new ArmorColumnView(
                            AccessMode.RECONCILED,
                            stableColumn.armorColumn(),
                            PhantomEquipmentVirtualEquipment.activeArmorCallbackView(player),
                            refreshed.phantomSlotMask())));
            if (invoked) return true;
        }
        return false;
    }

    /**
     * Returns null when the batch storage is not frozen or when no provider survives. A provider
     * survives when its stored stack still matches the frozen snapshot and it can remain
     * effective. The absolute slots of survivors become the allowed slots for stored callbacks.
     */
    private static RefreshedColumn refreshStableColumn(
            ProviderBatch batch,
            PhantomEffectiveEquipmentDomain.ColumnDescriptor stableColumn
    ) {
        if (!batch.hasFrozenStorage()) return null;
        PhantomEquipmentValidator.EvaluationContext validation = batch.validation();
        PhantomEquipmentStorage storage = validation.storage();
        List<RefreshedProvider> current = new ArrayList<>();
        Set<Integer> allowed = new LinkedHashSet<>();
        for (PhantomEffectiveEquipmentDomain.ProviderDescriptor stable : stableColumn.providers()) {
            ItemStack stored = storage.getStackInSlot(stable.absoluteSlot());
            if (!batch.matchesFrozen(stable, stored)
                    || !PhantomEquipmentValidator.canRemainEffective(
                    validation, stable.absoluteSlot(), stored)) {
                continue;
            }
            current.add(new RefreshedProvider(stable, stored));
            allowed.add(stable.absoluteSlot());
        }
        if (current.isEmpty()) return null;
        return new RefreshedColumn(
                validation,
                stableColumn,
                List.copyOf(current),
                Set.copyOf(allowed));
    }

    /**
     * Builds the batch from the effective provider snapshot, so the domain, storage, generation
     * and validation all come from one snapshot.
     */
    private static ProviderBatch snapshotArmorBatch(Player player) {
        PhantomEquipmentVirtualEquipment.EffectiveArmorProviderSnapshot snapshot =
                PhantomEquipmentVirtualEquipment.effectiveArmorProviderSnapshot(player);
        return new ProviderBatch(
                player,
                snapshot.domain(),
                snapshot.storage(),
                snapshot.generation(),
                snapshot.validation());
    }

    /**
     * Builds a detached batch from read storage, a fresh validation context and the current
     * generation, with the given columns and the raw worn armor as the physical baseline.
     */
    private static ProviderBatch snapshotArmorBatch(
            Player player,
            List<PhantomEquipmentApi.ArmorColumnSnapshot> columns
    ) {
        PhantomEquipmentStorage storage = PhantomEquipmentVirtualEquipment.storageForRead(player);
        PhantomEquipmentValidator.EvaluationContext validation =
                PhantomEquipmentValidator.evaluationContext(player, storage);
        long generation = PhantomEquipmentVirtualEquipment.armorProviderGeneration(player, storage);
        PhantomEffectiveEquipmentDomain domain = PhantomEffectiveEquipmentDomain.captureDetachedColumns(
                generation, slot -> PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot), columns);
        return new ProviderBatch(player, domain, storage, generation, validation);
    }

    /**
     * Starts from copies of the batch's stable worn stacks and overlays each refreshed provider's
     * effect view at its slot, recording its absolute slot as the source. Worn slots keep source
     * -1, and empty stacks are dropped. Example: a worn helmet plus a CHEST provider gives two
     * entries, CHEST with the provider's slot and HEAD with -1.
     */
    private static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass readOnlyContextPass(
            ProviderBatch batch,
            RefreshedColumn column
    ) {
        Player player = batch.player();
        ItemStack[] stacks = new ItemStack[ARMOR_VIEW_ORDER.length];
        int[] sourceSlots = new int[ARMOR_VIEW_ORDER.length];
        Arrays.fill(sourceSlots, -1);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            stacks[slot.getIndex()] = batch.stablePhysical(slot).copy();
        }
        for (RefreshedProvider provider : column.providers()) {
            EquipmentSlot slot = provider.descriptor().equipmentSlot();
            stacks[slot.getIndex()] = PhantomArmorEffectView.forEntity(
                    player, provider.stack());
            sourceSlots[slot.getIndex()] = provider.descriptor().absoluteSlot();
        }
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries =
                new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            ItemStack stack = stacks[slot.getIndex()];
            if (!stack.isEmpty()) {
                entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                        sourceSlots[slot.getIndex()], slot, stack));
            }
        }
        return new PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass(PHYSICAL_ARMOR_COLUMN, entries);
    }

    /**
     * One entry per refreshed provider, in provider order, with no worn baseline and no
     * empty-stack filter, labelled with the stable column's id.
     */
    private static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass readOnlyExclusiveContextPass(
            ProviderBatch batch,
            RefreshedColumn column
    ) {
        Player player = batch.player();
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries =
                new ArrayList<>(column.providers().size());
        for (RefreshedProvider provider : column.providers()) {
            entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                    provider.descriptor().absoluteSlot(),
                    provider.descriptor().equipmentSlot(),
                    PhantomArmorEffectView.forEntity(player, provider.stack())));
        }
        return new PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass(
                column.stableColumn().armorColumn(), entries);
    }

    /**
     * Four EMPTY entries, feet to head, each with source -1.
     */
    private static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass emptyReadOnlyContextPass() {
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries =
                new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                    -1,
                    slot,
                    ItemStack.EMPTY));
        }
        return new PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass(
                PHYSICAL_ARMOR_COLUMN, entries);
    }

    /**
     * Projected pass in which each phantom stack is copied before it enters the pass.
     */
    static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass copyProjectedArmorContextPass(
            List<ItemStack> physicalArmorView,
            PhantomEquipmentApi.ArmorColumnSnapshot column
    ) {
        return projectedArmorContextPass(physicalArmorView, column, ItemStack::copy);
    }

    /**
     * One entry per snapshot entry in snapshot order, using each entry's stack as given, under the
     * snapshot's column id.
     */
    static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass copyExclusiveArmorContextPass(
            PhantomEquipmentApi.ArmorColumnSnapshot column
    ) {
        Objects.requireNonNull(column, "column");
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries =
                new ArrayList<>(column.entries().size());
        for (PhantomEquipmentApi.ArmorEntrySnapshot entry : column.entries()) {
            entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                    entry.absoluteSlot(), entry.slot(), entry.stack()));
        }
        return new PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass(column.armorColumn(), entries);
    }

    /**
     * Requires a four-slot view, copies every worn stack, then overwrites each snapshot entry's
     * slot with phantomStackView of its stack and records its absolute slot. Empty results are
     * dropped.
     */
    private static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass projectedArmorContextPass(
            List<ItemStack> physicalArmorView,
            PhantomEquipmentApi.ArmorColumnSnapshot column,
            Function<ItemStack, ItemStack> phantomStackView
    ) {
        Objects.requireNonNull(physicalArmorView, "physicalArmorView");
        Objects.requireNonNull(column, "column");
        Objects.requireNonNull(phantomStackView, "phantomStackView");
        if (physicalArmorView.size() != ARMOR_VIEW_ORDER.length) {
            throw new IllegalArgumentException("Physical armor view must contain four slots");
        }
        ItemStack[] stacks = new ItemStack[ARMOR_VIEW_ORDER.length];
        int[] sourceSlots = new int[ARMOR_VIEW_ORDER.length];
        Arrays.fill(sourceSlots, -1);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            stacks[slot.getIndex()] = physicalArmorView.get(slot.getIndex()).copy();
        }
        for (PhantomEquipmentApi.ArmorEntrySnapshot entry : column.entries()) {
            stacks[entry.slot().getIndex()] = phantomStackView.apply(entry.stack());
            sourceSlots[entry.slot().getIndex()] = entry.absoluteSlot();
        }
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries =
                new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            ItemStack stack = stacks[slot.getIndex()];
            if (!stack.isEmpty()) {
                entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                        sourceSlots[slot.getIndex()], slot, stack));
            }
        }
        return new PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass(PHYSICAL_ARMOR_COLUMN, entries);
    }

    /**
     * Reads the raw worn stacks feet to head. Only READ_ONLY copies them, and the mask is 0
     * because no slot comes from a provider.
     */
    private static ArmorColumnView physicalColumn(Player player, AccessMode accessMode) {
        List<ItemStack> stacks = new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            ItemStack stack = PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot);
            stacks.add(accessMode == AccessMode.READ_ONLY ? stack.copy() : stack);
        }
        return new ArmorColumnView(accessMode, PHYSICAL_ARMOR_COLUMN, stacks, 0);
    }

    /**
     * Builds a pass of copied worn stacks and runs the operation inside its render context on a
     * view read back from that pass. The result leaves the lambda through an AtomicReference.
     */
    private static <T> T withReadOnlyPhysicalColumn(Player player, Function<ArmorColumnView, T> operation) {
        PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass =
                readOnlyPhysicalContextPass(player);
        AtomicReference<T> result = new AtomicReference<>();
        PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass,
                () -> result.set(operation.apply(new ArmorColumnView(
                        AccessMode.READ_ONLY,
                        PHYSICAL_ARMOR_COLUMN,
                        pass.armorView(),
                        0))));
        return result.get();
    }

    private static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass readOnlyPhysicalContextPass(
            Player player
    ) {
        // The raw stacks are copied inside copyPhysicalArmorContextPass, not here.
        List<ItemStack> physical = new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            physical.add(PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot));
        }
        return copyPhysicalArmorContextPass(physical);
    }

    /**
     * The focal slot gets the candidate. The other three slots get projected or raw worn stacks
     * depending on projectedBaseline. All four are copied and kept even when empty, each with
     * source -1.
     */
    private static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass readOnlyCandidateContextPass(
            Player player,
            EquipmentSlot focalSlot,
            ItemStack candidate,
            boolean projectedBaseline
    ) {
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries =
                new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            ItemStack stack = slot == focalSlot
                    ? candidate
                    : projectedBaseline
                    ? projectedStack(player, slot)
                    : PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot);
            entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                    -1,
                    slot,
                    stack.copy()));
        }
        return new PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass(PHYSICAL_ARMOR_COLUMN, entries);
    }

    /**
     * The operation receives the pass's stack for the slot, which is the copied candidate rather
     * than the caller's stack.
     */
    private static <T> T withReadOnlyCandidateContext(
            Player player,
            EquipmentSlot slot,
            ItemStack candidate,
            boolean projectedBaseline,
            Function<ItemStack, T> operation
    ) {
        PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass =
                readOnlyCandidateContextPass(player, slot, candidate, projectedBaseline);
        AtomicReference<T> result = new AtomicReference<>();
        PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass,
                () -> result.set(operation.apply(pass.stack(slot))));
        return result.get();
    }

    /**
     * Four entries with source -1 and copied stacks, including empty ones. A list of any other
     * size throws.
     */
    static PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass copyPhysicalArmorContextPass(
            List<ItemStack> physicalArmorView
    ) {
        Objects.requireNonNull(physicalArmorView, "physicalArmorView");
        if (physicalArmorView.size() != ARMOR_VIEW_ORDER.length) {
            throw new IllegalArgumentException("Physical armor view must contain four slots");
        }
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries =
                new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                    -1,
                    slot,
                    physicalArmorView.get(slot.getIndex()).copy()));
        }
        return new PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass(PHYSICAL_ARMOR_COLUMN, entries);
    }

    /**
     * Builds a view of the projected stacks, copied only for READ_ONLY, and takes its mask from
     * projectedPhantomSlotMask.
     */
    private static ArmorColumnView currentProjectedColumn(
            Player player,
            AccessMode accessMode,
            int armorColumn
    ) {
        List<ItemStack> stacks = new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            ItemStack stack = projectedStack(player, slot);
            stacks.add(accessMode == AccessMode.READ_ONLY ? stack.copy() : stack);
        }
        return new ArmorColumnView(
                accessMode,
                armorColumn,
                stacks,
                projectedPhantomSlotMask(player));
    }

    /**
     * Copies each projected stack into a pass labelled PHYSICAL_ARMOR_COLUMN, while the view
     * handed to the operation carries the given armorColumn and the projected mask.
     */
    private static <T> T withReadOnlyProjectedColumn(
            Player player,
            int armorColumn,
            Function<ArmorColumnView, T> operation
    ) {
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries =
                new ArrayList<>(ARMOR_VIEW_ORDER.length);
        for (EquipmentSlot slot : ARMOR_VIEW_ORDER) {
            entries.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(
                    -1,
                    slot,
                    projectedStack(player, slot).copy()));
        }
        PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass =
                new PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass(PHYSICAL_ARMOR_COLUMN, entries);
        AtomicReference<T> result = new AtomicReference<>();
        PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass,
                () -> result.set(operation.apply(new ArmorColumnView(
                        AccessMode.READ_ONLY,
                        armorColumn,
                        pass.armorView(),
                        projectedPhantomSlotMask(player)))));
        return result.get();
    }

    /**
     * The raw worn stack is passed to visibleItemBySlot, which decides what the slot shows.
     */
    private static ItemStack projectedStack(Player player, EquipmentSlot slot) {
        ItemStack raw = PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot);
        return PhantomEquipmentVirtualEquipment.visibleItemBySlot(player, slot, raw);
    }

    /**
     * Prefers a non-zero mask from the active armor callback. Otherwise it sets the bit of each
     * entry in the active render pass whose absolute slot lies in the ARMOR kind's range, and
     * returns 0 when no pass is active.
     */
    private static int projectedPhantomSlotMask(Player player) {
        int callbackMask = PhantomEquipmentVirtualEquipment.activeArmorCallbackPhantomSlotMask(player);
        if (callbackMask != 0) {
            return callbackMask;
        }
        PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass =
                PhantomEquipmentVirtualEquipment.activePhantomArmorRenderPass(player);
        if (pass == null) {
            return 0;
        }
        int mask = 0;
        for (PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry entry : pass.entries()) {
            if (entry.absoluteSlot() >= PhantomEquipmentKind.ARMOR.start()
                    && entry.absoluteSlot() < PhantomEquipmentKind.ARMOR.endExclusive()) {
                mask |= 1 << entry.slot().getIndex();
            }
        }
        return mask;
    }

    /**
     * Compares item and components rather than quantity.
     */
    private static boolean sameProvider(ItemStack left, ItemStack right) {
        // The identity check comes first, and then item and components are compared.
        return left == right || ItemStack.isSameItemSameComponents(left, right);
    }

    /**
     * True when a column fanout or an armor projection is active for the player, or when a slot
     * fanout runs for this exact player and slot. Players are compared by identity.
     */
    private static boolean isActive(Player player, EquipmentSlot slot) {
        if (isColumnActive(player) || PhantomEquipmentVirtualEquipment.hasActiveArmorProjection(player)) {
            return true;
        }

        Deque<ActiveFanout> active = ACTIVE_FANOUT.get();
        if (active == null) {
            return false;
        }
        for (ActiveFanout fanout : active) {
            if (fanout.player() == player && fanout.slot() == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like isActive, but a slot fanout for any slot of the player counts.
     */
    private static boolean isAnyActive(Player player) {
        if (isColumnActive(player) || PhantomEquipmentVirtualEquipment.hasActiveArmorProjection(player)) {
            return true;
        }
        Deque<ActiveFanout> active = ACTIVE_FANOUT.get();
        if (active == null) {
            return false;
        }
        for (ActiveFanout fanout : active) {
            if (fanout.player() == player) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches players by identity, not equals.
     */
    private static boolean isColumnActive(Player player) {
        Deque<Player> active = ACTIVE_COLUMN_FANOUT.get();
        if (active == null) {
            return false;
        }
        for (Player candidate : active) {
            if (candidate == player) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at slot markers. Column fanouts and projections are ignored, which keeps this
     * check apart from isColumnActive in the settlement decision.
     */
    private static boolean isSlotFanoutActive(Player player) {
        Deque<ActiveFanout> active = ACTIVE_FANOUT.get();
        if (active == null) {
            return false;
        }
        for (ActiveFanout fanout : active) {
            if (fanout.player() == player) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each push must be matched by exactly one popFanout, which the callers do in finally blocks.
     */
    private static void pushFanout(Player player, EquipmentSlot slot) {
        Deque<ActiveFanout> active = ACTIVE_FANOUT.get();
        if (active == null) {
            active = new ArrayDeque<>();
            ACTIVE_FANOUT.set(active);
        }
        active.push(new ActiveFanout(player, slot));
    }

    /**
     * Pops the newest marker and removes the thread-local when the stack empties, so no empty
     * deque stays on the thread.
     */
    private static void popFanout() {
        Deque<ActiveFanout> active = ACTIVE_FANOUT.get();
        active.pop();
        if (active.isEmpty()) {
            ACTIVE_FANOUT.remove();
        }
    }

    /**
     * Must be matched by popColumnFanout, which the callers do in finally blocks.
     */
    private static void pushColumnFanout(Player player) {
        Deque<Player> active = ACTIVE_COLUMN_FANOUT.get();
        if (active == null) {
            active = new ArrayDeque<>();
            ACTIVE_COLUMN_FANOUT.set(active);
        }
        active.push(player);
    }

    private static void popColumnFanout() {
        Deque<Player> active = ACTIVE_COLUMN_FANOUT.get();
        active.pop();
        if (active.isEmpty()) {
            ACTIVE_COLUMN_FANOUT.remove();
        }
    }

    /**
     * The restore runs in finally, so it happens even when the operation throws.
     */
    private static <T> T withVirtualSlotsSuppressed(Supplier<T> operation) {
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        try {
            return operation.get();
        } finally {
            PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        }
    }

    private static void withVirtualSlotsSuppressed(Runnable operation) {
        PhantomEquipmentVirtualEquipment.suppressVirtualSlots();
        try {
            operation.run();
        } finally {
            PhantomEquipmentVirtualEquipment.restoreVirtualSlots();
        }
    }

    /**
     * Identifies one slot fanout in progress for isActive and isAnyActive.
     */
    private record ActiveFanout(Player player, EquipmentSlot slot) {
    }

    /**
     * One fanout works against one provider snapshot and its callback batch.
     */
    private static final class ProviderBatch {
        private final Player player;
        private final PhantomEffectiveEquipmentDomain domain;
        private final PhantomEquipmentStorage frozenStorage;
        private final PhantomArmorCallbackBatch callbacks;

        private ProviderBatch(
                Player player,
                PhantomEffectiveEquipmentDomain domain,
                PhantomEquipmentStorage storage,
                long generation,
                PhantomEquipmentValidator.EvaluationContext validation
        ) {
            this.player = Objects.requireNonNull(player, "player");
            this.domain = Objects.requireNonNull(domain, "domain");
            this.frozenStorage = Objects.requireNonNull(storage, "storage");
            // Checked before the callback batch is built, so a batch is constructed only on the
            // domain's owner thread.
            domain.assertOwnerThread();
            callbacks = new PhantomArmorCallbackBatch(
                    player, domain, storage, generation, validation);
        }

        private Player player() {
            return player;
        }
        private List<PhantomEffectiveEquipmentDomain.ColumnDescriptor> columns() {
            return domain.columnDescriptors();
        }
        private PhantomEffectiveEquipmentDomain.ColumnDescriptor column(int armorColumn) {
            return domain.columnDescriptor(armorColumn);
        }
        private ItemStack stableStack(PhantomEffectiveEquipmentDomain.ProviderDescriptor provider) {
            return domain.providerStackReference(provider.key());
        }
        private boolean matchesFrozen(
                PhantomEffectiveEquipmentDomain.ProviderDescriptor provider,
                ItemStack liveStack
        ) {
            return domain.matchesFrozenProvider(provider.key(), liveStack);
        }
        private ItemStack stablePhysical(EquipmentSlot slot) {
            return domain.physicalStackReference(slot);
        }
        private PhantomEffectiveEquipmentDomain domain() {
            return domain;
        }
        /**
         * Frozen storage is read from the callback batch, not from frozenStorage.
         */
        private boolean hasFrozenStorage() {
            return callbacks.hasFrozenSource();
        }
        private PhantomEquipmentValidator.EvaluationContext validation() {
            return callbacks.validation();
        }
        private PhantomArmorCallbackBatch callbacks() {
            return callbacks;
        }
    }

    /** Providers of a stable column that still match the batch and remain effective. */
    private record RefreshedColumn(
            PhantomEquipmentValidator.EvaluationContext validation,
            PhantomEffectiveEquipmentDomain.ColumnDescriptor stableColumn,
            List<RefreshedProvider> providers,
            Set<Integer> allowedSlots
    ) {
        /**
         * Returns the first provider in that equipment slot, or null when the column has none
         * after the refresh.
         */
        private RefreshedProvider provider(EquipmentSlot slot) {
            for (RefreshedProvider provider : providers) {
                if (provider.descriptor().equipmentSlot() == slot) {
                    return provider;
                }
            }
            return null;
        }

        /**
         * ORs the bit of each surviving provider's armor index. CHEST and HEAD providers give
         * 0b1100.
         */
        private int phantomSlotMask() {
            int mask = 0;
            for (RefreshedProvider provider : providers) {
                mask |= 1 << provider.descriptor().equipmentSlot().getIndex();
            }
            return mask;
        }
    }

    private record RefreshedProvider(
            PhantomEffectiveEquipmentDomain.ProviderDescriptor descriptor,
            ItemStack stack
    ) {
    }

    /**
     * Keeps a skipped provider apart from an invoked one that returned null, because callers check
     * invoked before they use the value.
     */
    private record ProviderInvocation<T>(boolean invoked, T value) {
        private static <T> ProviderInvocation<T> skipped() {
            return new ProviderInvocation<>(false, null);
        }

        private static <T> ProviderInvocation<T> invoked(T value) {
            return new ProviderInvocation<>(true, value);
        }
    }

    /**
     * Caches one value keyed by source identity and generation.
     */
    static final class GenerationMemo<T> {
        /**
         * The source is compared by identity, not equals.
         */
        private Object source;
        private long generation;
        private T cached;
        private boolean initialized;

        /**
         * Rejects a null source or value, so a seeded memo never caches null.
         */
        void seed(Object source, long generation, T value) {
            this.source = Objects.requireNonNull(source, "source");
            this.generation = generation;
            this.cached = Objects.requireNonNull(value, "value");
            this.initialized = true;
        }

        /**
         * Rebuilds the value when the memo is unseeded, the source object differs, or the
         * generation differs. A second call with the same source and generation 7 reuses the
         * cache, while generation 8 calls the factory again, and a null factory result throws.
         */
        T value(Object source, long generation, Supplier<? extends T> factory) {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(factory, "factory");
            if (!initialized || this.source != source || this.generation != generation) {
                seed(source, generation, Objects.requireNonNull(factory.get(), "factory result"));
            }
            return cached;
        }

        /**
         * Clearing initialized forces the next value call to rebuild, even for the same source and
         * generation.
         */
        void invalidate() {
            source = null;
            cached = null;
            initialized = false;
        }
    }
}
