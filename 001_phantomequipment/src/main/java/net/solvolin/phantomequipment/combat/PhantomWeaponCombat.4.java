package net.solvolin.phantomequipment.combat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.solvolin.phantomequipment.network.packet.PacketCancelPhantomSwordVisual;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {
    private static final Map<UUID, MeleeAttempt> MELEE_ATTEMPTS = new HashMap<>();
    private static final Map<UUID, PhantomMeleeActionStamp> LAST_STARTED_SWORD_ACTIONS = new HashMap<>();
    private static final Map<UUID, Long> NEXT_SWORD_TRIGGER = new HashMap<>();
    private static final Map<UUID, Long> NEXT_BOW_TRIGGER = new HashMap<>();
    private static final Map<UUID, BowAimPool> ACTIVE_BOW_AIM_POOLS = new HashMap<>();
    private static final Set<UUID> PENDING_BOW_SYNCS = new HashSet<>();
    private static final PhantomFairActionScheduler<ScheduledAction> SCHEDULED_ACTIONS =
            new PhantomFairActionScheduler<>();
    private static final List<ActiveSwordSequence> ACTIVE_SWORD_SEQUENCES = new ArrayList<>();
    private static final PhantomRoundRobinWorkAllocator<Long> SWORD_WORK_ALLOCATOR =
            new PhantomRoundRobinWorkAllocator<>();

    private record SwordVisualCancellationAudience(ResourceKey<Level> dimension, int attackerEntityId) {}

    private record BowSpawnResult(
            boolean succeeded,
            ItemStack weaponState,
            boolean consumedByUseReplacement,
            List<Projectile> projectiles) {
        private static final BowSpawnResult FAILED =
                new BowSpawnResult(false, ItemStack.EMPTY, false, List.of());

        /**
         * Normalises the weapon state to either EMPTY or a copy with count 1. Projectiles become
         * an immutable list, with null treated as empty.
         */
        private BowSpawnResult {
            weaponState = weaponState == null || weaponState.isEmpty()
                    ? ItemStack.EMPTY
                    : PhantomArmorEffectView.copyWithCountPreservingNonDurabilityEffectView(weaponState, 1);
            projectiles = projectiles == null ? List.of() : List.copyOf(projectiles);
        }
    }

    private record SwordSweep(ActiveSword sword, List<PhantomSwordPath.BladeSegment> samples, AABB bounds) {}

    private record ScheduledAction(
            long dueTick,
            UUID attacker,
            BowAimPool aimPool,
            PhantomEquipmentKind kind,
            int storageSlot,
            ItemStack expectedStoredStack,
            ItemStack sourceWeapon,
            ItemEnchantments durabilityEnchantments,
            boolean fullStoredEnhancements,
            double coreScale,
            boolean allowImpactFeedback,
            PhantomEquipmentRules.DurabilityMode durability,
            int renderScalePercent,
            PhantomEquipmentRules.BowVisualMode bowVisualMode,
            boolean renderEnabled) {}

    private record WeaponDurabilityCandidate(
            int storageSlot,
            ItemStack expectedStoredStack,
            ItemEnchantments durabilityEnchantments,
            boolean fullStoredEnhancements) {}

    private static void settleSuccessfulBowAction(
            ServerPlayer player,
            PhantomEquipmentStorage storage,
            ScheduledAction action,
            BowSpawnResult result) {
        // If the slot no longer holds the exact stack the action was scheduled against, nothing is
        // charged or replaced.
        ItemStack current = storage.getStackInSlot(action.storageSlot);
        if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, action.expectedStoredStack)) {
            return;
        }

        // Only PER_ITEM charges during settlement, at 1 per action. PER_TRIGGER is deferred to the
        // aim pool below.
        int durabilityCost = action.durability == PhantomEquipmentRules.DurabilityMode.PER_ITEM
                ? 1
                : 0;
        // Items that cannot take damage are never charged, even in PER_ITEM mode.
        boolean chargeDurability = durabilityCost > 0 && current.isDamageableItem();
        int appliedDurabilityCost = chargeDurability ? durabilityCost : 0;
        boolean lifecycleConsumedWeapon = result.consumedByUseReplacement();
        PhantomEquipmentRules currentRules = PhantomEquipmentValidator.evaluationContext(player, storage).rules();
        PhantomWeaponStateTransaction.Prepared prepared = PhantomWeaponStateTransaction.prepare(
                currentRules,
                current,
                result.weaponState(),
                working -> {
                    // Consumption by a use replacement takes precedence: the stack is emptied and
                    // no durability is applied on top.
                    if (lifecycleConsumedWeapon) {
                        working.shrink(working.getCount());
                    } else if (appliedDurabilityCost > 0) {
                        PhantomDurabilityEnchantments.hurtWeaponAndBreak(
                                working,
                                appliedDurabilityCost,
                                player.serverLevel(),
                                player,
                                ignored -> {
                                },
                                action.durabilityEnchantments,
                                action.fullStoredEnhancements);
                    }
                },
                candidate -> PhantomEquipmentStackNetworkBudget.canAdmitStorageMutation(
                        player,
                        storage,
                        action.storageSlot,
                        candidate
                )
        );
        if (prepared.lifecycleFailure() != null) {
            PhantomEquipment.LOGGER.debug(
                    "Ignored invalid stored-bow lifecycle state for {}",
                    current.getItem(),
                    prepared.lifecycleFailure());
        } else if (!prepared.lifecycleAccepted()) {
            PhantomEquipment.LOGGER.debug(
                    "Rejected stored-bow lifecycle state for {} because its replacement exceeds the storage wire budget.",
                    current.getItem());
        }
        // Only a committed transaction writes the slot and queues a storage sync.
        if (prepared.committed()) {
            storage.setStackInSlot(action.storageSlot, prepared.candidate());
            PENDING_BOW_SYNCS.add(player.getUUID());
        }
        boolean lifecycleRequested = result.weaponState() != null && !result.weaponState().isEmpty();
        // When no replacement state was requested, the action counts as ready. A requested but
        // rejected replacement queues no per-trigger durability.
        boolean lifecycleReady = !lifecycleRequested || prepared.lifecycleAccepted();
        // Reads the slot after any commit, so the remembered snapshot matches what is stored now.
        // Applying it later depends on an exact item and component match.
        ItemStack postLifecycle = storage.getStackInSlot(action.storageSlot);
        if (action.durability == PhantomEquipmentRules.DurabilityMode.PER_TRIGGER
                && lifecycleReady
                && !lifecycleConsumedWeapon
                && !postLifecycle.isEmpty()
                && postLifecycle.isDamageableItem()) {
            // PER_TRIGGER cost is not charged here. The aim pool keeps candidates and charges one
            // of them once, when the volley settles.
            action.aimPool.rememberDurabilityCandidate(new WeaponDurabilityCandidate(
                    action.storageSlot,
                    postLifecycle.copy(),
                    action.durabilityEnchantments,
                    action.fullStoredEnhancements));
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelPendingBowVolley(player, true);
            cancelSwordSequences(player, true);
        }
    }

    /**
     * The pool is detached and its queued actions dropped before settling. Trigger durability from
     * shots already fired is still charged once.
     */
    private static void cancelPendingBowVolley(ServerPlayer player, boolean clearCooldown) {
        UUID playerId = player.getUUID();
        BowAimPool aimPool = ACTIVE_BOW_AIM_POOLS.remove(playerId);
        SCHEDULED_ACTIONS.removeOwner(playerId);
        if (aimPool != null) {
            aimPool.cancelPendingActions();
            settleBowTriggerDurability(player, aimPool);
        }
        // True on dimension change, so no trigger cooldown carries across dimensions.
        if (clearCooldown) {
            NEXT_BOW_TRIGGER.remove(playerId);
        }
    }

    private static void cancelSwordSequences(ServerPlayer player, boolean clearCooldown) {
        UUID playerId = player.getUUID();
        // Pending melee attempts are always dropped. Cooldown state is kept unless clearCooldown
        // is set.
        MELEE_ATTEMPTS.remove(playerId);
        if (clearCooldown) {
            LAST_STARTED_SWORD_ACTIONS.remove(playerId);
            NEXT_SWORD_TRIGGER.remove(playerId);
        }
        requestSwordSequenceCancellation(player.getServer(), playerId, player);
    }

    private static void requestSwordSequenceCancellation(
            MinecraftServer server,
            UUID attackerId,
            ServerPlayer settlementPlayer) {
        // Without a server or attacker id nothing is cancelled.
        if (server == null || attackerId == null) {
            return;
        }
        Map<SwordVisualCancellationAudience, Long> visualCutoffs = new HashMap<>();
        List<ActiveSwordSequence> ownedSequences = new ArrayList<>();
        for (ActiveSwordSequence sequence : ACTIVE_SWORD_SEQUENCES) {
            if (!sequence.attacker.equals(attackerId)) {
                continue;
            }
            sequence.cancelRequested = true;
            ownedSequences.add(sequence);
            // A cancellation packet is sent only if some part of the visual was rendered.
            if (!sequence.visualCancellationSent && sequence.visualPacket.renderEnabled().contains(true)) {
                SwordVisualCancellationAudience audience = new SwordVisualCancellationAudience(
                        sequence.dimension,
                        sequence.visualPacket.attackerId());
                // Sequences are merged per dimension and attacker entity id, keeping the highest
                // sequence id. For example, sequences 7 and 9 in one dimension produce a single
                // packet carrying 9.
                visualCutoffs.merge(audience, sequence.sequenceId, Math::max);
            }
            // Set even when no packet was queued, so repeated cancellations never resend for this
            // sequence.
            sequence.visualCancellationSent = true;
        }
        // Packets are sent before durability settles. Settlement may run with a null player when
        // the attacker is offline.
        broadcastSwordVisualCancellations(server, visualCutoffs);
        for (ActiveSwordSequence sequence : ownedSequences) {
            settleSwordDurabilityOnce(settlementPlayer, sequence);
        }
    }

    private static void broadcastSwordVisualCancellations(
            MinecraftServer server,
            Map<SwordVisualCancellationAudience, Long> visualCutoffs) {
        for (Map.Entry<SwordVisualCancellationAudience, Long> cancellation : visualCutoffs.entrySet()) {
            SwordVisualCancellationAudience audience = cancellation.getKey();
            ServerLevel level = server.getLevel(audience.dimension());
            // Dimensions that are no longer loaded are skipped.
            if (level == null) {
                continue;
            }
            PacketCancelPhantomSwordVisual packet = new PacketCancelPhantomSwordVisual(
                    audience.attackerEntityId(),
                    cancellation.getValue());
            // Every player in the dimension receives the packet, not only those near the attacker.
            for (ServerPlayer recipient : level.players()) {
                PacketDistributor.sendToPlayer(recipient, packet);
            }
        }
    }

    private static void settleBowTriggerDurability(MinecraftServer server, UUID playerId, BowAimPool aimPool) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            // With the player offline, the candidate is drained without charging anything, so it
            // cannot be applied later.
            aimPool.takeDurabilityCandidate(ignored -> 0);
            return;
        }
        settleBowTriggerDurability(player, aimPool);
    }

    private static void settleBowTriggerDurability(ServerPlayer player, BowAimPool aimPool) {
        // nextInt(bound) gives the chooser an index in 0 to bound - 1.
        WeaponDurabilityCandidate candidate = aimPool.takeDurabilityCandidate(bound -> player.getRandom().nextInt(bound));
        if (candidate == null) {
            return;
        }

        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget =
                PhantomEquipmentStackNetworkBudget.beginReplacementSession(player, storage);
        if (applyWeaponDurabilityCandidate(player, storage, replacementBudget, candidate)) {
            PENDING_BOW_SYNCS.add(player.getUUID());
        }
    }

    private static boolean applyWeaponDurabilityCandidate(
            ServerPlayer player,
            PhantomEquipmentStorage storage,
            PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget,
            WeaponDurabilityCandidate candidate) {
        ItemStack current = storage.getStackInSlot(candidate.storageSlot);
        // Only an unchanged, damageable stack in the recorded slot is charged. A swapped or
        // altered weapon costs nothing.
        if (current.isEmpty()
                || !current.isDamageableItem()
                || !ItemStack.isSameItemSameComponents(current, candidate.expectedStoredStack)) {
            return false;
        }

        ItemStack expected = current.copy();
        PhantomWeaponStateTransaction.Prepared prepared = PhantomWeaponStateTransaction.prepare(
                expected,
                ItemStack.EMPTY,
                working -> PhantomDurabilityEnchantments.hurtWeaponAndBreak(
                        working,
                        1,
                        player.serverLevel(),
                        player,
                        ignored -> {
                        },
                        candidate.durabilityEnchantments,
                        candidate.fullStoredEnhancements),
                replacement -> replacementBudget.admit(candidate.storageSlot, replacement));
        if (prepared.lifecycleFailure() != null) {
            PhantomEquipment.LOGGER.debug(
                    "Ignored invalid random stored-weapon durability mutation for {}",
                    expected.getItem(),
                    prepared.lifecycleFailure());
        }
        boolean committed = prepared.committed()
                && ItemStack.matches(storage.getStackInSlot(candidate.storageSlot), expected)
                && replacementBudget.commit(candidate.storageSlot, prepared.candidate());
        if (committed) {
            storage.setStackInSlot(candidate.storageSlot, prepared.candidate());
        }
        return committed;
    }

    private static void tickSwordSequences(MinecraftServer server, long now) {
        // With no sequences, allocator state is dropped so it cannot carry over to later
        // sequences.
        if (ACTIVE_SWORD_SEQUENCES.isEmpty()) {
            SWORD_WORK_ALLOCATOR.clear();
            return;
        }

        // Cancelled sequences get no share of this tick's work.
        List<Long> activeSequenceIds = new ArrayList<>(ACTIVE_SWORD_SEQUENCES.size());
        for (ActiveSwordSequence sequence : ACTIVE_SWORD_SEQUENCES) {
            if (!sequence.cancelRequested) {
                activeSequenceIds.add(sequence.sequenceId);
            }
        }
        Map<Long, Integer> workAllocations =
                SWORD_WORK_ALLOCATOR.allocate(activeSequenceIds, 256, 64);
        Iterator<ActiveSwordSequence> sequences = ACTIVE_SWORD_SEQUENCES.iterator();
        while (sequences.hasNext()) {
            ActiveSwordSequence sequence = sequences.next();
            if (sequence.cancelRequested) {
                settleSwordDurabilityOnce(null, sequence);
                sequences.remove();
                continue;
            }

            ServerPlayer attacker = server.getPlayerList().getPlayer(sequence.attacker);
            if (attacker == null) {
                // The cancellation loop only flips flags and does not add or remove list entries,
                // so it can run while this iterator is open. This attacker's later sequences are
                // then removed through the cancelRequested branch with a null player.
                requestSwordSequenceCancellation(server, sequence.attacker, null);
                sequences.remove();
                continue;
            }
            // Death or a dimension change cancels all of this attacker's sequences, with the
            // attacker settling durability.
            if (!attacker.isAlive() || !attacker.level().dimension().equals(sequence.dimension)) {
                requestSwordSequenceCancellation(server, sequence.attacker, attacker);
                sequences.remove();
                continue;
            }

            boolean finished = advanceSwordSequence(
                    attacker,
                    sequence,
                    now,
                    workAllocations.getOrDefault(sequence.sequenceId, 0));
            // A sequence can be cancelled during its own advance, so this is checked together with
            // finishing.
            if (sequence.cancelRequested || finished) {
                settleSwordDurabilityOnce(attacker, sequence);
                sequences.remove();
            }
        }
    }

    private static boolean advanceSwordSequence(ServerPlayer attacker, ActiveSwordSequence sequence, long now, int workBudget) {
        // Clamped so a start tick later than now gives local time 0 rather than a negative value.
        double currentLocalTime = Math.max(0.0, now - sequence.startTick);
        double sequenceEnd = sequence.endLocalTime();
        ServerLevel level = attacker.serverLevel();
        Entity trackedTarget = level.getEntity(sequence.target);
        // The anchor updates only while the target exists. Otherwise swords keep heading for the
        // last known anchor.
        if (trackedTarget != null && !trackedTarget.isRemoved()) {
            sequence.lastTargetAnchor = PhantomSwordPath.targetAnchor(trackedTarget.position(), trackedTarget.getBbHeight());
        }

        // Beyond 24 blocks (576 squared) the sequence reports itself finished. It is settled and
        // removed without a visual cancellation packet.
        if (attacker.position().distanceToSqr(sequence.lastTargetAnchor) > 24.0 * 24.0) {
            return true;
        }

        Vec3 currentPlayerEndpoint = PhantomSwordPath.playerEndpoint(
                attacker.position(),
                PhantomSwordPath.attackerAnchorHeight(attacker.getBbHeight()),
                sequence.lastTargetAnchor,
                attacker.getLookAngle());
        Vec3 currentTargetEndpoint = PhantomSwordPath.targetEndpoint(currentPlayerEndpoint, sequence.lastTargetAnchor);

        // Sweeps never extend past the sequence end, but completion below uses the unclamped time.
        double intervalEnd = Math.min(currentLocalTime, sequenceEnd);
        int remainingWork = Math.max(0, workBudget);
        // The cache is created only when there is work budget to spend on hit checks.
        SwordValidityCache swordValidity = remainingWork > 0 ? new SwordValidityCache(attacker) : null;
        int designatedWork = settleDesignatedTarget(attacker, sequence, trackedTarget, intervalEnd, remainingWork,
                swordValidity);
        // The designated target is served first. Only the budget it leaves over goes to area
        // sweeps.
        remainingWork = Math.max(0, remainingWork - designatedWork);
        List<SwordSweep> sweeps = collectSwordSweeps(
                sequence,
                intervalEnd,
                currentLocalTime,
                currentPlayerEndpoint,
                currentTargetEndpoint,
                remainingWork);
        // All sweep boxes are merged into one entity query instead of one query per sword.
        AABB queryBounds = null;
        for (SwordSweep sweep : sweeps) {
            queryBounds = queryBounds == null ? sweep.bounds : union(queryBounds, sweep.bounds);
        }
        if (queryBounds != null) {
            // At most 256 candidates, nearest to the attacker first.
            List<LivingEntity> candidates = PhantomSwordWorkPlanner.nearest(
                    level.getEntitiesOfClass(
                            LivingEntity.class,
                            queryBounds.inflate(0.12),
                            candidate -> PhantomSwordAoePolicy.canHit(attacker, candidate, sequence.target)),
                    256,
                    attacker::distanceToSqr,
                    Entity::getId);

            hitPerSwordPathTargets(attacker, sequence, sweeps, candidates, swordValidity);
        }
        return isSwordSequenceComplete(sequence, currentLocalTime);
    }

    private static List<SwordSweep> collectSwordSweeps(
            ActiveSwordSequence sequence,
            double intervalEnd,
            double currentLocalTime,
            Vec3 currentPlayerEndpoint,
            Vec3 currentTargetEndpoint,
            int workBudget) {
        if (workBudget <= 0 || sequence.swords.isEmpty()) {
            return List.of();
        }

        // 100/7 local ticks of activity per sword. A sword launched at 5 is active until about
        // 19.29.
        double duration = 14.285714285714286;
        // Only swords with an unprocessed active interval are worth a slot in this tick's work budget.
        PhantomSwordWorkPlanner.IndexPlan plan = PhantomSwordWorkPlanner.plan(
                sequence.swords.size(),
                sequence.nextAoeSwordIndex,
                Math.min(workBudget, 64),
                index -> {
                    ActiveSword candidateSword = sequence.swords.get(index);
                    // A sword is planned only if its active interval still has an unprocessed
                    // part.
                    double candidateEnd = Math.min(intervalEnd, candidateSword.launchDelay + duration);
                    return candidateEnd > candidateSword.aoeProcessedUntil + 1e-06;
                });
        // The cursor persists across ticks, so swords skipped because the budget ran out are
        // reached first next time.
        sequence.nextAoeSwordIndex = plan.nextCursor();
        List<SwordSweep> sweeps = new ArrayList<>(plan.indices().size());
        for (Integer swordIndex : plan.indices()) {
            ActiveSword sword = sequence.swords.get(swordIndex);
            double activeStart = Math.max(sword.launchDelay, sword.aoeProcessedUntil);
            double activeEnd = Math.min(intervalEnd, sword.launchDelay + duration);
            SwordSweep sweep = createSwordSweep(
                    sequence,
                    sword,
                    activeStart,
                    activeEnd,
                    currentLocalTime,
                    currentPlayerEndpoint,
                    currentTargetEndpoint);
            // Endpoints and processed time advance even when no sweep was produced, so the next
            // interval starts where this one ended.
            advanceSwordAoeEndpoint(
                    sword,
                    activeEnd,
                    currentLocalTime,
                    currentPlayerEndpoint,
                    currentTargetEndpoint);
            if (sweep != null) {
                sweeps.add(sweep);
            }
        }
        return List.copyOf(sweeps);
    }

    private static SwordSweep createSwordSweep(
            ActiveSwordSequence sequence,
            ActiveSword sword,
            double activeStart,
            double activeEnd,
            double currentLocalTime,
            Vec3 currentPlayerEndpoint,
            Vec3 currentTargetEndpoint) {
        // Intervals of 1e-6 or less produce no sweep.
        if (activeEnd <= activeStart + 1e-06) {
            return null;
        }

        double span = activeEnd - activeStart;
        int subdivisions = PhantomSwordWorkPlanner.subdivisionCount(span, 16, 16);
        // Samples include both interval ends. With zero subdivisions there is a single sample, at
        // the end.
        List<PhantomSwordPath.BladeSegment> samples = new ArrayList<>(subdivisions + 1);
        AABB bounds = null;
        for (int sample = 0; sample <= subdivisions; sample++) {
            double fraction = subdivisions == 0 ? 1.0 : (double) sample / subdivisions;
            double localTime = activeStart + span * fraction;
            // Endpoints move from the last processed position toward the current one over the interval.
            double endpointFraction = PhantomSwordWorkPlanner.boundedEndpointFraction(
                    localTime,
                    sword.aoeProcessedUntil,
                    currentLocalTime);
            Vec3 playerEndpoint = PhantomSwordPath.interpolate(
                    sword.aoePlayerEndpoint,
                    currentPlayerEndpoint,
                    endpointFraction);
            Vec3 targetEndpoint = PhantomSwordPath.interpolate(
                    sword.aoeTargetEndpoint,
                    currentTargetEndpoint,
                    endpointFraction);
            double duration = 14.285714285714286;
            // Progress runs from 0 at launch to 1 after the active duration. For example, 7.14
            // ticks after launch gives about 0.5.
            double progress = (localTime - sword.launchDelay) / duration;
            PhantomSwordPath.BladeSegment blade = PhantomSwordPath.blade(PhantomSwordPath.pose(
                    playerEndpoint,
                    targetEndpoint,
                    sequence.sequenceId,
                    sword.visualIndex,
                    progress));
            samples.add(blade);
            AABB bladeBounds = new AABB(blade.hilt(), blade.tip());
            bounds = bounds == null ? bladeBounds : union(bounds, bladeBounds);
        }
        return new SwordSweep(sword, List.copyOf(samples), bounds);
    }

    private static void advanceSwordAoeEndpoint(
            ActiveSword sword,
            double activeEnd,
            double currentLocalTime,
            Vec3 currentPlayerEndpoint,
            Vec3 currentTargetEndpoint) {
        double endpointFraction = PhantomSwordWorkPlanner.boundedEndpointFraction(
                activeEnd,
                sword.aoeProcessedUntil,
                currentLocalTime);
        sword.aoePlayerEndpoint = PhantomSwordPath.interpolate(
                sword.aoePlayerEndpoint,
                currentPlayerEndpoint,
                endpointFraction);
        sword.aoeTargetEndpoint = PhantomSwordPath.interpolate(
                sword.aoeTargetEndpoint,
                currentTargetEndpoint,
                endpointFraction);
        // Marks the interval as processed, so the same span is never swept twice.
        sword.aoeProcessedUntil = activeEnd;
        double completedAt = sword.launchDelay + 14.285714285714286;
        // Once a sword finishes, its hit record is cleared.
        if (activeEnd + 1e-06 >= completedAt) {
            sword.clearHitTargets();
        }
    }
}
