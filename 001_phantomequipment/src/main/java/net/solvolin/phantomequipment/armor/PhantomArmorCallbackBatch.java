/*
 * Holds the state that armor-provider callbacks for one player share, pinned to the storage and
 * domain captured in a snapshot. validation() first tries a reusable context from an active
 * mutation session. Otherwise it falls back to a memo keyed by the player's current storage and
 * provider generation. mutationSession lazily begins one session, and only while the player's
 * storage is still the frozen instance and the domain accepts it. Any mismatch disables the
 * session for the rest of this batch and clears the memo. The constructor and side-effect scope
 * entry both assert the domain's owner thread.
 */
package net.solvolin.phantomequipment.armor;

import java.util.Objects;

import net.minecraft.world.entity.player.Player;

/** Callback view over a player's frozen armor provider source, with memoized validation and an optional mutation session. */
final class PhantomArmorCallbackBatch {
    private final Player player;
    private final PhantomEffectiveEquipmentDomain frozenDomain;
    private final PhantomEquipmentStorage frozenStorage;
    /**
     * Keyed by storage and generation. It is seeded from the snapshot's context when one is
     * supplied.
     */
    private final PhantomArmorProviderFanout.GenerationMemo<PhantomEquipmentValidator.EvaluationContext>
            validations = new PhantomArmorProviderFanout.GenerationMemo<>();
    private final PhantomArmorSideEffectGate.Batch sideEffects;
    /**
     * attempted ensures begin runs at most once per batch. disabled is one-way, because nothing in
     * this class resets it.
     */
    private PhantomArmorMutationSession mutationSession;
    private boolean mutationSessionAttempted;
    private boolean mutationSessionDisabled;

    PhantomArmorCallbackBatch(
            Player player,
            PhantomEffectiveEquipmentDomain frozenDomain,
            PhantomEquipmentStorage frozenStorage,
            long generation,
            PhantomEquipmentValidator.EvaluationContext validation) {
        this.player = Objects.requireNonNull(player, "player");
        this.frozenDomain = Objects.requireNonNull(frozenDomain, "frozenDomain");
        this.frozenStorage = Objects.requireNonNull(frozenStorage, "frozenStorage");
        frozenDomain.assertOwnerThread();
        // The batch is taken from the gate when the constructor runs, so every provider scope
        // entered through this batch shares it.
        sideEffects = PhantomArmorSideEffectGate.currentBatchOrNew();
        if (validation != null) {
            validations.seed(frozenStorage, generation, validation);
        }
    }

    static PhantomArmorCallbackBatch capture(Player player) {
        var snapshot = PhantomEquipmentVirtualEquipment.effectiveArmorProviderSnapshot(player);
        return fromSnapshot(player, snapshot);
    }

    static PhantomArmorCallbackBatch fromSnapshot(
            Player player,
            PhantomEquipmentVirtualEquipment.EffectiveArmorProviderSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        return new PhantomArmorCallbackBatch(
                player,
                snapshot.domain(),
                snapshot.storage(),
                snapshot.generation(),
                snapshot.validation());
    }

    Player player() {
        return player;
    }

    PhantomEffectiveEquipmentDomain domain() {
        return frozenDomain;
    }

    PhantomEquipmentStorage frozenStorage() {
        return frozenStorage;
    }

    /**
     * Uses reference equality: a different storage instance with equal contents still counts as a
     * changed source.
     */
    boolean hasFrozenSource() {
        return PhantomEquipmentVirtualEquipment.storageForRead(player) == frozenStorage
                && frozenDomain.acceptsSourceIdentity(frozenStorage);
    }

    PhantomEquipmentValidator.EvaluationContext validation() {
        var currentStorage = PhantomEquipmentVirtualEquipment.storageForRead(player);
        // A live session's context takes priority. If it cannot be reused, the session is disabled
        // and the memo invalidated, so a stale context is never served afterwards.
        if (!mutationSessionDisabled && mutationSession != null) {
            var reusable = mutationSession.validationIfReusable(player, currentStorage);
            if (reusable != null) {
                return reusable;
            }
            disableMutationSession(true);
        }
        // The generation is computed for the storage read just above, so the memo lookup and any
        // fresh evaluation use the same storage.
        long generation = PhantomEquipmentVirtualEquipment.armorProviderGeneration(player, currentStorage);
        return validations.value(
                currentStorage,
                generation,
                () -> PhantomEquipmentValidator.evaluationContext(player, currentStorage));
    }

    PhantomArmorMutationSession mutationSession(PhantomEquipmentValidator.EvaluationContext validation) {
        Objects.requireNonNull(validation, "validation");
        if (mutationSessionDisabled) {
            return null;
        }
        var currentStorage = PhantomEquipmentVirtualEquipment.storageForRead(player);
        // All four identity checks must hold. For example, a context built for another player or
        // another storage instance disables the session instead of being adopted.
        if (currentStorage != frozenStorage
                || !frozenDomain.acceptsSourceIdentity(currentStorage)
                || validation.player() != player
                || validation.storage() != currentStorage) {
            disableMutationSession(true);
            return null;
        }
        // The flag is set before calling begin, so a begin that returns null is not retried. It
        // falls through to the disable at the end.
        if (!mutationSessionAttempted) {
            mutationSessionAttempted = true;
            mutationSession = PhantomArmorMutationSession.begin(player, currentStorage, validation);
        }
        // A session is handed out only if it gives back the exact context the caller passed in.
        if (mutationSession != null
                && mutationSession.validationIfReusable(player, currentStorage) == validation) {
            return mutationSession;
        }
        disableMutationSession(true);
        return null;
    }

    boolean mutationSessionAttempted() {
        return mutationSessionAttempted;
    }

    boolean mutationSessionDisabled() {
        return mutationSessionDisabled;
    }

    /**
     * The owner thread is re-asserted on every entry because this can be called long after
     * construction.
     */
    PhantomArmorSideEffectGate.Scope enterSideEffectScope(int providerOrdinal) {
        frozenDomain.assertOwnerThread();
        return PhantomArmorSideEffectGate.enterProvider(sideEffects, providerOrdinal);
    }

    private void disableMutationSession(boolean invalidateValidation) {
        mutationSessionDisabled = true;
        if (invalidateValidation) {
            validations.invalidate();
        }
    }
}
