/*
 * Batches armor slot replacements for one player's storage against a single validation context,
 * and accepts them only on the thread that created it. Construction records the storage revision
 * and, when the context belongs to the same player and storage and is eligible, opens a network
 * replacement budget session. Each tryCommit first re-checks thread, identity, revision and
 * environment, then checks occupancy, slot range, item, current slot contents, classification and
 * budget, and finally performs a compare-and-set write on storage. Any failed check deactivates
 * the session for good and returns FALL_BACK so the caller can take another path. A successful
 * write advances the expected revision so the next commit chains on it.
 */
package net.solvolin.phantomequipment.armor;

import java.util.Objects;

import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Owner-thread guard that reuses one validation context for a series of Phantom Armor slot replacements.
 */
final class PhantomArmorMutationSession {
    private final Player player;
    private final PhantomEquipmentStorage storage;
    private final PhantomEquipmentValidator.EvaluationContext validation;
    private final PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget;
    private final Thread ownerThread;
    /**
     * Null in the begin path. When set, it replaces the budget session's answer in tryCommit.
     */
    private final Boolean mutationBudgetAdmissionOverride;
    /**
     * Starts at the storage revision seen at construction and advances only after a write the
     * validator accepts.
     */
    private long expectedRevision;
    /**
     * Once false it never becomes true again, because only the constructor sets it true.
     */
    private boolean active;
    /**
     * Holds the first reason only, since invalidate does nothing once the session is inactive.
     */
    private InvalidationReason invalidationReason;
    private int sanctionedCommitCount;

    private PhantomArmorMutationSession(
            Player player,
            PhantomEquipmentStorage storage,
            PhantomEquipmentValidator.EvaluationContext validation,
            Boolean initialBudgetValidityOverride,
            Boolean mutationBudgetAdmissionOverride
    ) {
        this.player = player;
        this.storage = Objects.requireNonNull(storage, "storage");
        this.validation = Objects.requireNonNull(validation, "validation");
        this.ownerThread = Thread.currentThread();
        this.expectedRevision = storage.revision();
        this.mutationBudgetAdmissionOverride = mutationBudgetAdmissionOverride;
        // Compares by reference, so a context built for another player or storage object never
        // opens a budget session.
        boolean matchingContext = validation.storage() == storage && validation.player() == player;
        boolean initialSnapshotEligible = initialBudgetValidityOverride != null
                ? initialBudgetValidityOverride
                : validation.canStartSanctionedMutationSession();
        if (matchingContext && initialSnapshotEligible) {
            this.replacementBudget = PhantomEquipmentStackNetworkBudget.beginReplacementSession(
                    player,
                    storage
            );
            // A non-null initial override activates the session without consulting the budget.
            // Without one, the budget session must report itself fully valid.
            this.active = initialBudgetValidityOverride != null || this.replacementBudget.isFullyValid();
        } else {
            this.replacementBudget = null;
            this.active = false;
        }
        // Every inactive start, including a mismatched context, is reported as
        // INITIAL_NETWORK_STATE.
        this.invalidationReason = active ? InvalidationReason.NONE : InvalidationReason.INITIAL_NETWORK_STATE;
    }

    /**
     * Production entry point: no overrides, so eligibility comes from the validator and admission
     * from the budget session.
     */
    static PhantomArmorMutationSession begin(
            Player player,
            PhantomEquipmentStorage storage,
            PhantomEquipmentValidator.EvaluationContext validation
    ) {
        return new PhantomArmorMutationSession(player, storage, validation, null, null);
    }

    static PhantomArmorMutationSession beginForTests(
            Player player,
            PhantomEquipmentStorage storage,
            PhantomEquipmentValidator.EvaluationContext validation,
            boolean initialBudgetValid
    ) {
        return new PhantomArmorMutationSession(
                player,
                storage,
                validation,
                initialBudgetValid,
                null
        );
    }

    /**
     * Fixes both the initial eligibility and every budget admission, so tryCommit never consults a
     * budget session.
     */
    static PhantomArmorMutationSession beginForTests(
            Player player,
            PhantomEquipmentStorage storage,
            PhantomEquipmentValidator.EvaluationContext validation,
            boolean initialBudgetValid,
            boolean mutationBudgetAdmitted
    ) {
        return new PhantomArmorMutationSession(
                player,
                storage,
                validation,
                initialBudgetValid,
                mutationBudgetAdmitted
        );
    }

    /**
     * Returns null without changing the reason if the session is already inactive. Otherwise the
     * first failing check, in the order thread, identity, revision, environment, deactivates it.
     * Both the storage and the validator must still be at the expected revision.
     */
    PhantomEquipmentValidator.EvaluationContext validationIfReusable(
            Player currentPlayer,
            PhantomEquipmentStorage currentStorage
    ) {
        if (!active) return null;
        if (Thread.currentThread() != ownerThread) {
            invalidate(InvalidationReason.OWNER_THREAD);
            return null;
        }
        if (currentPlayer != player || currentStorage != storage) {
            invalidate(InvalidationReason.STORAGE_REPLACED);
            return null;
        }
        if (storage.revision() != expectedRevision
                || validation.sanctionedStorageRevision() != expectedRevision) {
            invalidate(InvalidationReason.UNKNOWN_REVISION);
            return null;
        }
        if (!validation.matchesSanctionedMutationEnvironment()) {
            invalidate(InvalidationReason.ENVIRONMENT_CHANGED);
            return null;
        }
        return validation;
    }

    CommitResult tryCommit(
            Player currentPlayer,
            PhantomEquipmentStorage currentStorage,
            int absoluteSlot,
            ItemStack expected,
            ItemStack candidate
    ) {
        if (validationIfReusable(currentPlayer, currentStorage) == null) return CommitResult.FALL_BACK;
        // The candidate is reduced to a single-count copy before any check or write.
        ItemStack normalized = normalize(candidate);
        // An empty expected or candidate stack would fill or clear the slot rather than replace
        // it, so the session refuses it.
        if (expected == null || expected.isEmpty() || normalized.isEmpty()) {
            invalidate(InvalidationReason.OCCUPANCY_CHANGED);
            return CommitResult.FALL_BACK;
        }
        // The slot must be in the ARMOR range and also exist in this storage.
        if (absoluteSlot < PhantomEquipmentKind.ARMOR.start()
                || absoluteSlot >= PhantomEquipmentKind.ARMOR.endExclusive()
                || absoluteSlot >= storage.getSlots()) {
            invalidate(InvalidationReason.CLASSIFICATION_CHANGED);
            return CommitResult.FALL_BACK;
        }
        // Only the item type must match here; components may differ, and classification is checked
        // separately below.
        if (expected.getItem() != normalized.getItem()) {
            invalidate(InvalidationReason.ITEM_CHANGED);
            return CommitResult.FALL_BACK;
        }
        // ItemStack.matches compares item, count and components, so any change to the slot since
        // the caller read it stops the commit.
        if (!ItemStack.matches(storage.getStackInSlot(absoluteSlot), expected)) {
            invalidate(InvalidationReason.UNKNOWN_REVISION);
            return CommitResult.FALL_BACK;
        }
        if (!validation.preservesSanctionedArmorClassification(absoluteSlot, expected, normalized)) {
            invalidate(InvalidationReason.CLASSIFICATION_CHANGED);
            return CommitResult.FALL_BACK;
        }

        // A test override decides admission outright. Otherwise a missing budget session counts as
        // rejection.
        boolean budgetAdmitted = mutationBudgetAdmissionOverride != null
                ? mutationBudgetAdmissionOverride
                : replacementBudget != null && replacementBudget.commit(absoluteSlot, normalized);
        if (!budgetAdmitted) {
            invalidate(InvalidationReason.NETWORK_BUDGET);
            return CommitResult.FALL_BACK;
        }

        long previousRevision = expectedRevision;
        long replacementRevision;
        // An exception from the write deactivates the session before it propagates.
        try {
            replacementRevision = storage.compareAndSetStackInSlot(
                    absoluteSlot,
                    previousRevision,
                    expected,
                    normalized
            );
        } catch (RuntimeException | LinkageError exception) {
            invalidate(InvalidationReason.COMPARE_AND_SET_FAILED);
            throw exception;
        }
        // A negative revision signals that storage refused the swap.
        if (replacementRevision < 0L) {
            invalidate(InvalidationReason.COMPARE_AND_SET_FAILED);
            return CommitResult.FALL_BACK;
        }
        // The slot has already changed at this point, so COMMITTED is reported, but the session
        // deactivates and later calls return FALL_BACK.
        if (!validation.acceptSanctionedStorageRevision(previousRevision, replacementRevision)) {
            invalidate(InvalidationReason.UNKNOWN_REVISION);
            return CommitResult.COMMITTED;
        }
        this.expectedRevision = replacementRevision;
        this.sanctionedCommitCount++;
        return CommitResult.COMMITTED;
    }

    boolean isActive() { return active; }

    long expectedRevision() { return expectedRevision; }

    int sanctionedCommitCount() { return sanctionedCommitCount; }

    InvalidationReason invalidationReason() { return invalidationReason; }

    private void invalidate(InvalidationReason reason) {
        if (!active) return;
        active = false;
        invalidationReason = reason;
    }

    /**
     * Null and empty inputs both become ItemStack.EMPTY, which tryCommit treats as an occupancy
     * change.
     */
    private static ItemStack normalize(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    enum CommitResult { COMMITTED, FALL_BACK }

    enum InvalidationReason {
        NONE,
        INITIAL_NETWORK_STATE,
        OWNER_THREAD,
        STORAGE_REPLACED,
        UNKNOWN_REVISION,
        ENVIRONMENT_CHANGED,
        OCCUPANCY_CHANGED,
        ITEM_CHANGED,
        CLASSIFICATION_CHANGED,
        NETWORK_BUDGET,
        COMPARE_AND_SET_FAILED
    }
}
