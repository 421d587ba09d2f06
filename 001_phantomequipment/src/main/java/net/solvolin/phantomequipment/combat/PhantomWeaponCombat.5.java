package net.solvolin.phantomequipment.combat;
import java.util.ArrayList;
import java.util.List;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentSync;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;

@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {

    /**
     * Slot and expected stack identify the stored sword when durability is settled; damage is the
     * amount this sword adds.
     */
    private record SwordContribution(int storageSlot, ItemStack expectedStoredStack, ItemStack sourceWeapon, float damage,
                                     ActiveSword activeSword) {}


    private record SwordDamageEvaluation(
            float damage,
            List<SwordContribution> contributions
    ) {
    }

    private record SwordStrikeResult(
            boolean applied,
            List<SwordContribution> participants
    ) {
    }

    /// Where a sword strike comes from. Path AoE hits are checked against the AoE policy
    /// before they are applied; hits on the designated target are not.
    private enum SwordStrikeOrigin {
        DESIGNATED_TARGET,
        PATH_AOE
    }

    private record ProjectileTargetMotionState(
            LivingEntity target,
            Vec3 deltaMovement,
            boolean hasImpulse
    ) {
        private static ProjectileTargetMotionState capture(LivingEntity target) {
            // A null target gives zero motion and no impulse.
            if (target == null) {
                return new ProjectileTargetMotionState(null, Vec3.ZERO, false);
            }
            return new ProjectileTargetMotionState(target, target.getDeltaMovement(), target.hasImpulse);
        }
    }

    private record SwordSweep(
            ActiveSword sword,
            List<PhantomSwordPath.BladeSegment> samples,
            AABB bounds
    ) {
    }

    /// In per-trigger durability mode one of these candidates is chosen at random
    /// to take the durability cost.
    private record WeaponDurabilityCandidate(
            int storageSlot,
            ItemStack expectedStoredStack,
            ItemEnchantments durabilityEnchantments,
            boolean fullStoredEnhancements
    ) {
    }

    /**
     * One level per capture; a null snapshot means no looting context is pushed.
     */
    private record LootingSnapshot(int level) {
    }

    private record LootingContext(
            LivingEntity target,
            ItemStack visibleWeapon,
            ItemStack damageSourceWeapon,
            int level
    ) {
    }

    /**
     * getWeaponItem returns the stack produced by copyPreservingNonDurabilityEffectView at
     * construction, not the stack passed in.
     */
    private static final class PhantomDamageSource extends DamageSource {
        private final ItemStack weapon;

        private PhantomDamageSource(Holder<DamageType> type, Player attacker, ItemStack weapon) {
            this(type, attacker, attacker, weapon);
        }

        private PhantomDamageSource(
                Holder<DamageType> type,
                Entity directEntity,
                Entity causingEntity,
                ItemStack weapon
        ) {
            super(type, directEntity, causingEntity);
            this.weapon = PhantomArmorEffectView.copyPreservingNonDurabilityEffectView(weapon);
        }

        @Override
        public ItemStack getWeaponItem() {
            return this.weapon;
        }
    }

    /// Settles hits on the designated target: once for all swords in single damage mode,
    /// otherwise once per sword as each reaches its settlement time.
    private static int settleDesignatedTarget(
            ServerPlayer attacker,
            ActiveSwordSequence sequence,
            Entity trackedTarget,
            double currentLocalTime,
            int workBudget,
            SwordValidityCache swordValidity
    ) {
        // The target is resolved once per call. A dead or non-living target still lets settlement
        // be marked as attempted, so that settlement is consumed without a hit.
        LivingEntity target = trackedTarget instanceof LivingEntity living && living.isAlive() ? living : null;
        if (sequence.damageMode == PhantomEquipmentRules.SwordDamageMode.SINGLE) {
            // 7.142857142857143 is exactly half of the 14.285714285714286 sword duration used for
            // completion, so the designated hit lands at the midpoint of a sword's run. In SINGLE
            // mode only the first sword's launch delay sets that time.
            double settlementTime = sequence.swords.getFirst().launchDelay + 7.142857142857143;
            int settlementWork = PhantomSwordWorkPlanner.singleSettlementWork(
                    sequence.designatedTargetSettlementAttempted,
                    settlementTime,
                    currentLocalTime,
                    workBudget);
            if (settlementWork == 0) {
                return 0;
            }
            // The guard is set before external callbacks, so the settlement runs at most once.
            sequence.designatedTargetSettlementAttempted = true;
            if (target != null) {
                SwordStrikeResult result;
                try {
                    result = applySwordStrike(attacker, target,
                            validSwordContributions(swordValidity, sequence.swords),
                            sequence.attackStrengthSnapshot, sequence.vanillaCriticalCandidate,
                            sequence.vanillaSweepMovementCandidate,
                            sequence.vanillaSprintKnockbackCandidate,
                            sequence.allowImpactFeedback,
                            SwordStrikeOrigin.DESIGNATED_TARGET);
                } finally {
                    swordValidity.invalidateAfterExternalCallbacks();
                }
                rememberDurabilityParticipants(sequence, result);
            }
            return settlementWork;
        }

        int used = 0;
        // Swords settle strictly in list order; one that is not yet due stops the loop even if a
        // later sword's time has passed. Each settled sword costs one unit of work, even when
        // there is no living target.
        while (used < workBudget
                && sequence.firstPendingDesignatedSwordIndex < sequence.swords.size()) {
            ActiveSword sword = sequence.swords.get(sequence.firstPendingDesignatedSwordIndex);
            double settlementTime = sword.launchDelay + 7.142857142857143;
            if (settlementTime > currentLocalTime) {
                break;
            }
            // The one-way guard is set before the world callback, so the settlement
            // cannot be repeated.
            sword.designatedTargetSettlementAttempted = true;
            sequence.firstPendingDesignatedSwordIndex++;
            used++;
            // Checked again for each sword because an earlier strike in this same loop may have
            // killed the target.
            if (target != null && target.isAlive()) {
                SwordStrikeResult result;
                try {
                    result = applySwordStrike(attacker, target,
                            validSwordContributions(swordValidity, List.of(sword)),
                            sequence.attackStrengthSnapshot, sequence.vanillaCriticalCandidate,
                            sequence.vanillaSweepMovementCandidate,
                            sequence.vanillaSprintKnockbackCandidate,
                            sequence.allowImpactFeedback,
                            SwordStrikeOrigin.DESIGNATED_TARGET);
                } finally {
                    swordValidity.invalidateAfterExternalCallbacks();
                }
                rememberDurabilityParticipants(sequence, result);
            }
        }
        return used;
    }

    /// A sequence is complete once its end time has passed, every designated settlement
    /// has been attempted and every sword's path has been swept to its end.
    private static boolean isSwordSequenceComplete(ActiveSwordSequence sequence, double currentLocalTime) {
        if (currentLocalTime < sequence.endLocalTime()) {
            return false;
        }
        boolean designatedComplete = sequence.damageMode
                == PhantomEquipmentRules.SwordDamageMode.SINGLE
                ? sequence.designatedTargetSettlementAttempted
                : sequence.firstPendingDesignatedSwordIndex >= sequence.swords.size();
        if (!designatedComplete) {
            return false;
        }
        double duration = 14.285714285714286;
        for (ActiveSword sword : sequence.swords) {
            double swordEnd = sword.launchDelay + duration;
            // The 1.0e-6 slack lets accumulated floating-point progress that stops just short of
            // the end still count as fully swept.
            if (sword.aoeProcessedUntil + 1.0e-6 < swordEnd) {
                return false;
            }
        }
        return true;
    }

    /// Path AoE is per sword. Each blade owns its hit registry, so an earlier blade
    /// cannot consume a target before a later blade follows its curve.
    private static void hitPerSwordPathTargets(
            ServerPlayer attacker,
            ActiveSwordSequence sequence,
            List<SwordSweep> sweeps,
            List<LivingEntity> candidates,
            SwordValidityCache swordValidity
    ) {
        for (SwordSweep sweep : sweeps) {
            ActiveSword sword = sweep.sword;
            for (LivingEntity candidate : candidates) {
                if (sword.hasHit(candidate.getUUID()) || !intersects(sweep, candidate.getBoundingBox())) {
                    continue;
                }
                // When the sword is no longer valid the target is not recorded, so this blade is
                // not marked as having hit it.
                List<SwordContribution> contributions = validSwordContributions(swordValidity, List.of(sword));
                if (contributions.isEmpty()) {
                    continue;
                }
                // The hit is recorded before the strike runs, so callbacks during the strike
                // cannot make this blade hit the same target again. It also stays recorded when
                // the strike is rejected or deals no damage, so the blade never retries that
                // target.
                sword.rememberHit(candidate.getUUID());
                SwordStrikeResult result;
                try {
                    result = applySwordStrike(attacker, candidate, contributions,
                            sequence.attackStrengthSnapshot,
                            sequence.vanillaCriticalCandidate, sequence.vanillaSweepMovementCandidate,
                            sequence.vanillaSprintKnockbackCandidate,
                            sequence.allowImpactFeedback,
                            SwordStrikeOrigin.PATH_AOE);
                } finally {
                    swordValidity.invalidateAfterExternalCallbacks();
                }
                rememberDurabilityParticipants(sequence, result);
            }
        }
    }

    private static List<SwordContribution> validSwordContributions(
            SwordValidityCache swordValidity,
            List<ActiveSword> swords
    ) {
        // Without a validity cache no sword can contribute.
        if (swordValidity == null) {
            return List.of();
        }
        List<SwordContribution> validContributions = new ArrayList<>(swords.size());
        for (ActiveSword sword : swords) {
            int slot = sword.storageSlot;
            if (slot < PhantomEquipmentKind.SWORD.start()
                    || slot >= PhantomEquipmentKind.SWORD.endExclusive()
                    || !swordValidity.isStillValid(sword)) {
                continue;
            }
            // The source weapon is the result of copyPreservingNonDurabilityEffectView, so strike
            // callbacks act on that stack and not on sword.sourceWeapon. Slots outside the SWORD
            // range are ignored.
            validContributions.add(new SwordContribution(slot, sword.expectedStoredStack,
                    PhantomArmorEffectView.copyPreservingNonDurabilityEffectView(sword.sourceWeapon),
                    sword.damage, sword));
        }
        return validContributions;
    }

    /// Only applied strikes of a sequence that has not been cancelled count toward durability.
    private static void rememberDurabilityParticipants(
            ActiveSwordSequence sequence,
            SwordStrikeResult result
    ) {
        // Strikes after a cancel request, and strikes that were not applied, charge no durability.
        if (sequence.cancelRequested || !result.applied()) {
            return;
        }
        for (SwordContribution participant : result.participants) {
            sequence.durabilityParticipantSlots.add(participant.storageSlot);
        }
    }

    /// Durability and lifecycle state are applied to the currently stored stack, not to the
    /// in-flight copy.
    private static void settleSwordDurability(ServerPlayer attacker, ActiveSwordSequence sequence) {
        if (sequence.durabilityParticipantSlots.isEmpty()) {
            return;
        }
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(attacker);
        PhantomEquipmentValidator.EvaluationContext evaluationContext =
                PhantomEquipmentValidator.evaluationContext(attacker, storage);
        PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget =
                PhantomEquipmentStackNetworkBudget.beginReplacementSession(attacker, storage);
        boolean changed = false;
        List<WeaponDurabilityCandidate> perTriggerCandidates = new ArrayList<>();
        for (ActiveSword sword : sequence.swords) {
            if (!sequence.durabilityParticipantSlots.contains(sword.storageSlot)) {
                continue;
            }
            // Durability goes to whatever is stored in the slot now. A slot that is empty, holds a
            // different sword or can no longer be effective is skipped.
            ItemStack current = storage.getStackInSlot(sword.storageSlot);
            if (current.isEmpty()
                    || !isSameInFlightSword(current, sword.expectedStoredStack)
                    || !PhantomEquipmentValidator.canRemainEffective(
                    evaluationContext, sword.storageSlot, current)) {
                continue;
            }
            // PER_ITEM charges one point to every sword that took part in an applied strike,
            // however many targets it hit. PER_TRIGGER charges nothing here and picks one
            // candidate after the loop.
            boolean chargeDurability = current.isDamageableItem()
                    && sequence.durability == PhantomEquipmentRules.DurabilityMode.PER_ITEM;
            // Lifecycle state from the in-flight weapon is offered only when a callback marked it
            // dirty; otherwise only durability is staged.
            ItemStack lifecycleState = sword.allowedStateDirty ? sword.sourceWeapon : ItemStack.EMPTY;
            PhantomWeaponStateTransaction.Prepared prepared = PhantomWeaponStateTransaction.prepare(
                    sword.rules,
                    current,
                    lifecycleState,
                    working -> {
                        if (chargeDurability) {
                            PhantomDurabilityEnchantments.hurtWeaponAndBreak(
                                    working,
                                    1,
                                    attacker.serverLevel(),
                                    attacker,
                                    item -> {
                                    },
                                    sword.durabilityEnchantments,
                                    sword.fullStoredEnhancements);
                        }
                    },
                    stagedStack -> replacementBudget.admit(sword.storageSlot, stagedStack)
            );
            if (prepared.lifecycleFailure() != null) {
                PhantomEquipment.LOGGER.debug(
                        "Ignored invalid stored-sword lifecycle state for {}",
                        current.getItem(),
                        prepared.lifecycleFailure());
            } else if (sword.allowedStateDirty && !prepared.lifecycleAccepted()) {
                PhantomEquipment.LOGGER.debug(
                        "Rejected stored-sword lifecycle state for {} because its replacement exceeds the storage wire budget.",
                        current.getItem());
            }
            // The stack is written only if the transaction is committed and the replacement also
            // fits the storage network budget.
            boolean committed = prepared.committed()
                    && replacementBudget.commit(sword.storageSlot, prepared.candidate());
            if (committed) {
                storage.setStackInSlot(sword.storageSlot, prepared.candidate());
                changed = true;
            }
            // A sword whose dirty lifecycle state was rejected is left out of the per-trigger
            // draw.
            boolean lifecycleReady = !sword.allowedStateDirty || prepared.lifecycleAccepted();
            // Re-read after a possible commit so a per-trigger candidate reflects the stack as it
            // now is.
            ItemStack postLifecycle = storage.getStackInSlot(sword.storageSlot);
            if (sequence.durability == PhantomEquipmentRules.DurabilityMode.PER_TRIGGER
                    && lifecycleReady
                    && !postLifecycle.isEmpty()
                    && postLifecycle.isDamageableItem()) {
                perTriggerCandidates.add(new WeaponDurabilityCandidate(
                        sword.storageSlot,
                        postLifecycle.copy(),
                        sword.durabilityEnchantments,
                        sword.fullStoredEnhancements));
            }
        }
        if (sequence.durability == PhantomEquipmentRules.DurabilityMode.PER_TRIGGER) {
            WeaponDurabilityCandidate candidate = PhantomDurabilitySelection.randomOne(
                    perTriggerCandidates,
                    bound -> attacker.getRandom().nextInt(bound));
            if (candidate != null) {
                changed |= applyWeaponDurabilityCandidate(attacker, storage, replacementBudget, candidate);
            }
        }
        // Clients are synced only when some slot was actually replaced.
        if (changed) {
            PhantomEquipmentSync.syncIfChanged(attacker);
        }
    }

    /// Settles a sequence's durability at most once; a failure is logged and not retried.
    private static void settleSwordDurabilityOnce(ServerPlayer attacker, ActiveSwordSequence sequence) {
        if (sequence == null || sequence.durabilitySettled) {
            return;
        }
        // The flag is set before the null check and before any work, so a failure part way through
        // never leads to a second settlement and double durability.
        sequence.durabilitySettled = true;
        if (attacker == null) {
            return;
        }
        try {
            settleSwordDurability(attacker, sequence);
        } catch (RuntimeException | LinkageError failure) {
            PhantomEquipment.LOGGER.warn(
                    "Failed to settle Phantom sword sequence {} for {}; the sequence will not retry to prevent duplicate durability.",
                    sequence.sequenceId,
                    attacker.getGameProfile().getName(),
                    failure);
        }
    }

    private static boolean isSameInFlightSword(ItemStack current, ItemStack expected) {
        if (current.isEmpty() || expected.isEmpty() || current.getItem() != expected.getItem()) {
            return false;
        }
        // Working on copies leaves the stored stack and the expected stack unchanged when DAMAGE
        // is removed.
        ItemStack currentIdentity = current.copy();
        ItemStack expectedIdentity = expected.copy();
        // DAMAGE is removed from both stacks so durability lost since launch does not break
        // identity; any other component difference still does.
        currentIdentity.remove(DataComponents.DAMAGE);
        expectedIdentity.remove(DataComponents.DAMAGE);
        return ItemStack.isSameItemSameComponents(currentIdentity, expectedIdentity);
    }

    private static AABB union(AABB first, AABB second) {
        return new AABB(Math.min(first.minX, second.minX), Math.min(first.minY, second.minY),
                Math.min(first.minZ, second.minZ), Math.max(first.maxX, second.maxX),
                Math.max(first.maxY, second.maxY), Math.max(first.maxZ, second.maxZ));
    }

    /// Tests the blade at each sample, and the edges and diagonals between consecutive
    /// samples, against the slightly inflated entity box.
    private static boolean intersects(SwordSweep sweep, AABB entityBounds) {
        // Cheap rejection: if the box around the whole sweep, grown by the same 0.12, misses the
        // entity, no sample can hit it.
        if (!sweep.bounds.inflate(0.12).intersects(entityBounds)) {
            return false;
        }
        AABB expanded = entityBounds.inflate(0.12);
        PhantomSwordPath.BladeSegment previous = null;
        for (PhantomSwordPath.BladeSegment current : sweep.samples) {
            if (segmentIntersectsBox(current.hilt(), current.tip(), expanded)) {
                return true;
            }
            // The edges and diagonals between consecutive samples cover the area the blade moved
            // through between samples, so a fast blade cannot skip over a thin target.
            if (previous != null && (segmentIntersectsBox(previous.hilt(), current.hilt(), expanded)
                    || segmentIntersectsBox(previous.tip(), current.tip(), expanded)
                    || segmentIntersectsBox(previous.hilt(), current.tip(), expanded)
                    || segmentIntersectsBox(previous.tip(), current.hilt(), expanded))) {
                return true;
            }
            previous = current;
        }
        return false;
    }

    private static boolean segmentIntersectsBox(Vec3 start, Vec3 end, AABB box) {
        double centerX = 0.5 * (box.minX + box.maxX);
        double centerY = 0.5 * (box.minY + box.maxY);
        double centerZ = 0.5 * (box.minZ + box.maxZ);
        double extentX = 0.5 * (box.maxX - box.minX);
        double extentY = 0.5 * (box.maxY - box.minY);
        double extentZ = 0.5 * (box.maxZ - box.minZ);
        double midpointX = 0.5 * (start.x + end.x) - centerX;
        double midpointY = 0.5 * (start.y + end.y) - centerY;
        double midpointZ = 0.5 * (start.z + end.z) - centerZ;
        double halfX = 0.5 * (end.x - start.x);
        double halfY = 0.5 * (end.y - start.y);
        double halfZ = 0.5 * (end.z - start.z);
        // The 1.0e-7 added to each half-extent keeps a segment parallel to an axis from being
        // rejected by rounding in the cross-product tests.
        double absoluteX = Math.abs(halfX) + 1.0e-7;
        double absoluteY = Math.abs(halfY) + 1.0e-7;
        double absoluteZ = Math.abs(halfZ) + 1.0e-7;
        if (Math.abs(midpointX) > extentX + absoluteX
                || Math.abs(midpointY) > extentY + absoluteY
                || Math.abs(midpointZ) > extentZ + absoluteZ) {
            return false;
        }
        // Separating-axis test for a segment against a box: the three box axes above, then the
        // cross products of the segment direction with each axis. Example: box 0..1 on every axis
        // with the segment from (0.5, 2, 0.5) to (0.5, -1, 0.5) gives midpoint offset (0, 0, 0)
        // and half (0, -1.5, 0), and every test passes, so it intersects.
        return Math.abs(midpointY * halfZ - midpointZ * halfY) <= extentY * absoluteZ + extentZ * absoluteY
                && Math.abs(midpointZ * halfX - midpointX * halfZ) <= extentX * absoluteZ + extentZ * absoluteX
                && Math.abs(midpointX * halfY - midpointY * halfX) <= extentX * absoluteY + extentY * absoluteX;
    }

    /// Applies one player-attack hit to the target for the given swords, running each sword's
    /// item and enchantment callbacks under its own weapon context.
    private static SwordStrikeResult applySwordStrike(
            ServerPlayer attacker,
            LivingEntity target,
            List<SwordContribution> contributions,
            PhantomAttackStrengthSnapshot attackStrengthSnapshot,
            boolean vanillaCriticalCandidate,
            boolean vanillaSweepMovementCandidate,
            boolean vanillaSprintKnockbackCandidate,
            boolean allowImpactFeedback,
            SwordStrikeOrigin origin
    ) {
        // && binds tighter than ||, so the AoE policy is consulted only for PATH_AOE strikes;
        // designated-target strikes skip it, and an empty contribution list always fails.
        if (contributions.isEmpty() || origin == SwordStrikeOrigin.PATH_AOE
                && !PhantomSwordAoePolicy.canHit(attacker, target, null)) {
            return new SwordStrikeResult(false, List.of());
        }
        // Whether the full-equivalent path is used is decided by the first contribution alone.
        if (contributions.getFirst().activeSword.fullStoredEnhancements) {
            return applyFullEquivalentSwordStrikes(
                    attacker,
                    target,
                    contributions,
                    vanillaCriticalCandidate,
                    vanillaSweepMovementCandidate,
                    vanillaSprintKnockbackCandidate,
                    allowImpactFeedback
            );
        }
        // This first evaluation sets the effect budget before any pre-attack hook runs; damage is
        // evaluated again after the hooks.
        SwordDamageEvaluation maximumEvaluation =
                contextualSwordDamage(attacker, target, contributions, attackStrengthSnapshot);
        float maximumDamage = maximumEvaluation.damage();
        if (maximumDamage <= 0.0F) {
            return new SwordStrikeResult(false, List.of());
        }

        EffectBudgetContext budget = EffectBudgetContext.singleSettlement(maximumDamage);
        // Motion is captured only when impact feedback is off, and the finally block below puts it
        // back after the strike.
        ProjectileTargetMotionState targetMotion = allowImpactFeedback ? null
                : ProjectileTargetMotionState.capture(target);
        enterPhantomEffect(allowImpactFeedback);
        pushEffectBudget(budget);
        try {
            List<SwordContribution> compatibleContributions = maximumEvaluation.contributions();

            // Run the pre-attack hook for each sword under its own weapon context; only swords
            // whose hook accepts the attack take part.
            List<SwordContribution> participants = new ArrayList<>(compatibleContributions.size());
            for (SwordContribution contribution : compatibleContributions) {
                pushWeaponContext(
                        attacker,
                        contribution.sourceWeapon,
                        attackStrengthSnapshot,
                        contribution.activeSword.attributeProjection
                );
                try {
                    // A one-element array lets the lambda report the hook's answer; a hook that
                    // throws leaves the sword out, and the other swords still run.
                    boolean[] accepted = new boolean[]{false};
                    PhantomDurabilityEnchantments.runWithRawDurability(
                            contribution.sourceWeapon,
                            () -> accepted[0] = CommonHooks.onPlayerAttackTarget(attacker, target)
                    );
                    if (accepted[0]) {
                        participants.add(contribution);
                    }
                } catch (RuntimeException | LinkageError exception) {
                    recordSwordCallbackFailure(attacker, contribution.sourceWeapon, "pre-attack item hook", exception);
                } finally {
                    popWeaponContext();
                }
            }
            if (participants.isEmpty()) {
                return new SwordStrikeResult(false, List.of());
            }

            // Callbacks may have changed the situation, so the damage is evaluated again for
            // the remaining participants.
            SwordDamageEvaluation damageEvaluation = contextualSwordDamage(
                    attacker, target, participants, attackStrengthSnapshot);
            participants = new ArrayList<>(damageEvaluation.contributions());
            float damage = damageEvaluation.damage();
            if (damage <= 0.0F) {
                return new SwordStrikeResult(false, List.of());
            }

            // One representative sword names the damage source; Looting is captured from the
            // player's main hand.
            SwordContribution representative = lootingRepresentative(attacker, participants);
            PhantomDamageSource source = new PhantomDamageSource(
                    attacker.damageSources().playerAttack(attacker).typeHolder(),
                    attacker,
                    representative.sourceWeapon
            );
            LootingSnapshot looting = captureMainHandLooting(attacker, representative.sourceWeapon);
            pushWeaponContext(
                    attacker,
                    representative.sourceWeapon,
                    attackStrengthSnapshot,
                    representative.activeSword.attributeProjection
            );
            // A null snapshot means no looting context is pushed, so none is popped.
            boolean pushedLooting = looting != null;
            if (pushedLooting) {
                pushLootingContext(new LootingContext(
                        target, representative.sourceWeapon, source.getWeaponItem(), looting.level));
            }
            boolean applied;
            // The settlement scope is closed in the finally block even when hurt throws, before
            // the looting and weapon contexts are popped.
            EffectBudgetContext.SettlementScope settlementScope =
                    budget.openSettlement(target, source);
            try {
                applied = target.hurt(source, damage);
            } finally {
                budget.closeSettlement(settlementScope);
                if (pushedLooting) {
                    popLootingContext();
                }
                popWeaponContext();
            }
            if (applied) {
                // Once damage has been applied the budget is exhausted, so later effects in this
                // strike get no further allowance.
                budget.exhaust();
                for (SwordContribution contribution : participants) {
                    pushWeaponContext(
                            attacker,
                            contribution.sourceWeapon,
                            attackStrengthSnapshot,
                            contribution.activeSword.attributeProjection
                    );
                    try {
                        PhantomDurabilityEnchantments.runWithRawDurability(
                                contribution.sourceWeapon,
                                () -> {
                                    boolean used = contribution.sourceWeapon.hurtEnemy(target, attacker);
                                    // postHurtEnemy runs only when hurtEnemy reports that the item
                                    // was used, in the same order as a normal player hit.
                                    if (used) {
                                        contribution.sourceWeapon.postHurtEnemy(target, attacker);
                                    }
                                }
                        );
                        // State changes made by the callbacks are captured from the in-flight
                        // weapon; durability settlement later offers this state to the stored
                        // stack.
                        contribution.activeSword.captureAllowedState(contribution.sourceWeapon);
                    } catch (RuntimeException | LinkageError exception) {
                        recordSwordCallbackFailure(attacker, contribution.sourceWeapon, "post-hit item hook", exception);
                    } finally {
                        popWeaponContext();
                    }
                }
                for (SwordContribution contribution : participants) {
                    // Each sword gets its own damage source, so its post-attack enchantment
                    // effects see that sword as the weapon instead of the representative.
                    PhantomDamageSource contributionSource = new PhantomDamageSource(
                            attacker.damageSources().playerAttack(attacker).typeHolder(),
                            attacker,
                            contribution.sourceWeapon
                    );
                    pushWeaponContext(
                            attacker,
                            contribution.sourceWeapon,
                            attackStrengthSnapshot,
                            contribution.activeSword.attributeProjection
                    );
                    try {
                        PhantomDurabilityEnchantments.runWithRawDurability(
                                contribution.sourceWeapon,
                                () -> EnchantmentHelper.doPostAttackEffectsWithItemSource(
                                        attacker.serverLevel(), target, contributionSource, contribution.sourceWeapon)
                        );
                        contribution.activeSword.captureAllowedState(contribution.sourceWeapon);
                    } catch (RuntimeException | LinkageError exception) {
                        recordSwordCallbackFailure(attacker, contribution.sourceWeapon, "post-attack enchantment hook", exception);
                    } finally {
                        popWeaponContext();
                    }
                }
            }
            return new SwordStrikeResult(applied, List.copyOf(participants));
        } finally {
            // Nested finally blocks let the budget pop, the motion restore and the effect exit
            // each run even if an earlier one throws.
            try {
                popEffectBudget();
            } finally {
                try {
                    // Without impact feedback the target's captured motion is put back.
                    restoreTargetMotion(targetMotion);
                } finally {
                    exitPhantomEffect();
                }
            }
        }
    }

}
