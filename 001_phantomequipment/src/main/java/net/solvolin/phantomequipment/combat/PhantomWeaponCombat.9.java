package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Per-thread bookkeeping for phantom weapon hits. Projectile impacts and living-hurt calls can
 * nest, so each keeps its own stack, and every push must be matched by a pop on the same thread,
 * including when an exception is thrown.
 */
@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {

    /**
     * One entry per living-hurt call that is in progress on this thread. The after-hurt step pops
     * the entry that the matching before-hurt step pushed.
     */
    private static final ThreadLocal<Deque<HurtState>> HURT_STATES = new ThreadLocal<>();
    private static final PhantomProjectileImpactContextStack<PhantomProjectile> PROJECTILE_CONTEXTS =
        new PhantomProjectileImpactContextStack<>();
    /**
     * Holds target motion captured at projectile impacts that suppress feedback. It is restored
     * when the matching impact frame is cleaned up.
     */
    private static final ThreadLocal<Deque<ProjectileTargetMotionState>> PROJECTILE_TARGET_MOTIONS = new ThreadLocal<>();
    /**
     * A shared, inactive placeholder. No reservation is ever attached to it, because reservation
     * attachment requires an active state.
     */
    private static final HurtState INACTIVE_HURT_STATE = new HurtState(
        false,
        null,
        0,
        0,
        0,
        0.0F,
        null,
        0L,
        null,
        false,
        false,
        Vec3.ZERO,
        false,
        null
    );

    public record RestoredDamageState(
        float lastHurt,
        DamageSource lastDamageSource,
        long lastDamageStamp
    ) {
    }

    /**
     * Bows are always reported as themselves. For projectile damage, a registered phantom weapon
     * wins first. An inherited source weapon is used only when provenance suppresses phantom
     * retriggering. Otherwise the vanilla weapon is returned unchanged.
     */
    public static ItemStack visibleDamageSourceWeapon(DamageSource source, ItemStack vanillaWeapon) {
        if (vanillaWeapon != null && !vanillaWeapon.isEmpty() && PhantomEquipmentValidator.isBow(vanillaWeapon)) {
            return vanillaWeapon;
        }
        Entity direct = source == null ? null : source.getDirectEntity();
        if (direct instanceof Projectile projectile) {
            ItemStack registered = registeredPhantomProjectileWeapon(projectile);
            if (!registered.isEmpty()) {
                return registered;
            }
            if (PhantomProjectileProvenance.suppressesPhantomRetrigger(projectile)) {
                ItemStack inherited = PhantomProjectileProvenance.sourceWeapon(projectile);
                if (!inherited.isEmpty()) {
                    return inherited;
                }
            }
        }
        return vanillaWeapon;
    }

    /**
     * Returns false, and pushes nothing, when the projectile has no authoritative marker or that
     * marker's context is already current. This stops a re-entrant hit from stacking a second
     * frame.
     */
    public static boolean beginPhantomProjectileHit(Projectile projectile, LivingEntity hitTarget) {
        var marker = authoritativePhantomProjectile(projectile);
        if (marker == null || currentProjectileContext() == marker) {
            return false;
        }
        // Each step below is marked on the frame as soon as it succeeds. Cleanup then undoes only
        // the steps that actually happened.
        var frame = PROJECTILE_CONTEXTS.push(marker);
        try {
            enterPhantomEffect(marker.allowImpactFeedback);
            frame.markPhantomEffectEntered();
            if (!marker.allowImpactFeedback) {
                pushThreadContext(PROJECTILE_TARGET_MOTIONS, ProjectileTargetMotionState.capture(hitTarget));
                frame.markTargetMotionPushed();
            }
            if (projectile.getOwner() instanceof Player owner) {
                pushWeaponContext(owner, marker.weapon, null, marker.attributeProjection);
                frame.markWeaponContextPushed();
                frame.markEquivalentAttackContext(PhantomEquivalentAttackContext.pushProjectile(
                    owner,
                    marker.weapon,
                    marker.coreScale,
                    marker.projectile
                ));
            }
            return true;
        } catch (RuntimeException | LinkageError exception) {
            try {
                cleanupProjectileImpactFrame(frame);
            } catch (RuntimeException | LinkageError cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            throw exception;
        }
    }

    /**
     * Cleans up whatever impact frame is current. Nothing happens if there is none or its cleanup
     * has already started.
     */
    public static void endPhantomProjectileHit(Projectile projectile, LivingEntity hitTarget) {
        var frame = PROJECTILE_CONTEXTS.current();
        cleanupProjectileImpactFrame(frame);
    }

    private static PhantomProjectile currentProjectileContext() {
        var frame = PROJECTILE_CONTEXTS.current();
        return frame == null ? null : frame.marker();
    }

    private static void cleanupProjectileImpactFrame(
        PhantomProjectileImpactContextStack.Frame<PhantomProjectile> frame
    ) {
        // The cleanup-started flag makes repeated or recursive calls for the same frame no-ops.
        if (frame == null || frame.cleanupStarted()) {
            return;
        }
        // Frames pushed above this one are unwound first, and their markers are quarantined. One
        // failing frame must not stop the rest from unwinding. The first failure of each kind is
        // kept, and later ones are suppressed into it.
        if (PROJECTILE_CONTEXTS.current() != frame) {
            RuntimeException runtimeFailure = null;
            LinkageError linkageFailure = null;
            while (PROJECTILE_CONTEXTS.current() != null && PROJECTILE_CONTEXTS.current() != frame) {
                var nested = PROJECTILE_CONTEXTS.current();
                try {
                    quarantinePhantomProjectile(nested.marker());
                    cleanupProjectileImpactFrame(nested);
                } catch (RuntimeException exception) {
                    if (runtimeFailure == null) {
                        runtimeFailure = exception;
                    } else {
                        runtimeFailure.addSuppressed(exception);
                    }
                } catch (LinkageError error) {
                    if (linkageFailure == null) {
                        linkageFailure = error;
                    } else {
                        linkageFailure.addSuppressed(error);
                    }
                }
                // If the recursive cleanup already popped the nested frame, move on to the next
                // frame. Otherwise pop it here.
                if (PROJECTILE_CONTEXTS.current() != nested) {
                    continue;
                }
                try {
                    PROJECTILE_CONTEXTS.pop(nested);
                } catch (RuntimeException exception) {
                    if (runtimeFailure == null) {
                        runtimeFailure = exception;
                    } else {
                        runtimeFailure.addSuppressed(exception);
                    }
                    // Stop when a pop fails. Otherwise the same frame would stay on top and the
                    // loop would never end.
                    break;
                }
            }
            // If the frame still cannot be reached, it is quarantined and marked as handled
            // instead of being torn down.
            if (PROJECTILE_CONTEXTS.current() != frame) {
                quarantinePhantomProjectile(frame.marker());
                frame.markCleanupStarted();
            } else {
                cleanupProjectileImpactFrame(frame);
            }
            // A RuntimeException is thrown ahead of a LinkageError, with the LinkageError
            // suppressed into it.
            if (runtimeFailure != null) {
                if (linkageFailure != null) {
                    runtimeFailure.addSuppressed(linkageFailure);
                }
                throw runtimeFailure;
            }
            if (linkageFailure != null) {
                throw linkageFailure;
            }
            return;
        }
        // This flag is set before teardown, so a re-entrant cleanup during the steps below returns
        // at once.
        frame.markCleanupStarted();

        // The nested finally blocks make every later step run even when an earlier one throws. The
        // effect depth is always exited last, after the frame itself has been popped.
        try {
            if (frame.targetMotionPushed()) {
                restoreProjectileTargetMotion();
            }
        } finally {
            try {
                Object equivalentContext = frame.equivalentAttackContext();
                if (equivalentContext instanceof
                    PhantomEquivalentAttackContext.Frame equivalentFrame) {
                    PhantomEquivalentAttackContext.pop(equivalentFrame);
                }
            } finally {
                try {
                    if (frame.weaponContextPushed()) {
                        popWeaponContext();
                    }
                } finally {
                    try {
                        PROJECTILE_CONTEXTS.pop(frame);
                    } finally {
                        if (frame.phantomEffectEntered()) {
                            exitPhantomEffect();
                        }
                    }
                }
            }
        }
    }

    private static void restoreProjectileTargetMotion() {
        ProjectileTargetMotionState state = popThreadContext(PROJECTILE_TARGET_MOTIONS);
        restoreTargetMotion(state);
    }

    /**
     * A placeholder captured from a null target is skipped here. It is still pushed and popped,
     * which keeps the motion stack paired.
     */
    private static void restoreTargetMotion(ProjectileTargetMotionState state) {
        if (state == null || state.target == null) {
            return;
        }
        state.target.setDeltaMovement(state.deltaMovement);
        state.target.hasImpulse = state.hasImpulse;
    }

    public static void beforeLivingHurt(
        LivingEntity target,
        DamageSource source,
        float lastHurt,
        DamageSource lastDamageSource,
        long lastDamageStamp
    ) {
        // Covers damage from a registered phantom projectile that arrives without its impact
        // context. The context is opened here, and ownership passes to the pushed hurt state.
        PhantomProjectile fallbackProjectile = registeredPhantomProjectile(source);
        boolean fallbackProjectileHitStarted = fallbackProjectile != null
            && currentProjectileContext() != fallbackProjectile
            && beginPhantomProjectileHit(fallbackProjectile.projectile, target);
        Deque<HurtState> states = null;
        HurtState pendingState = null;
        boolean createdStates = false;
        boolean hurtStatePushed = false;
        boolean fallbackContextTransferred = false;
        boolean feedbackStateChanged = false;
        try {
            EffectBudgetContext effectBudget = currentEffectBudget();
            // The hurt is active for phantom damage, for a matching equivalent attack, or inside a
            // phantom effect that either has a budget or suppresses feedback.
            boolean active = isPhantomDamage(source)
                || PhantomEquivalentAttackContext.matches(source)
                || (phantomEffectDepth() > 0
                && (effectBudget != null || !currentImpactFeedbackAllowed()));
            states = HURT_STATES.get();
            if (!active) {
                // Non-phantom hurts nested inside a tracked hurt push the inactive placeholder, so
                // the after-hurt pop still pairs with this call. With no enclosing hurt, nothing
                // is pushed at all.
                if (states != null && !states.isEmpty()) {
                    states.push(INACTIVE_HURT_STATE);
                }
                return;
            }
            if (states == null) {
                states = new ArrayDeque<>();
                HURT_STATES.set(states);
                createdStates = true;
            }
            // Without a single-settlement budget, every hurt settles. With one, the budget must be
            // open for this target and source, and no enclosing hurt may already hold the
            // settlement for the same budget instance.
            boolean authorizedSettlement = effectBudget == null || !effectBudget.singleSettlement
                || effectBudget.isOpenFor(target, source) && !hasAuthorizedSettlement(states, effectBudget);
            boolean suppressImpactFeedback = !impactFeedbackAllowedFor(source);
            pendingState = new HurtState(
                true,
                target,
                target.invulnerableTime,
                target.hurtTime,
                target.hurtDuration,
                lastHurt,
                lastDamageSource,
                lastDamageStamp,
                effectBudget,
                authorizedSettlement,
                suppressImpactFeedback,
                target.getDeltaMovement(),
                target.hasImpulse,
                fallbackProjectileHitStarted ? fallbackProjectile.projectile : null
            );
            // Hurt and invulnerability timers are zeroed so that this hit is neither blocked by
            // nor leaves behind hurt cooldown. The original values sit in the pending state and
            // are restored after the hurt.
            if (suppressImpactFeedback) {
                rememberImpactMotion(target);
                target.invulnerableTime = 0;
                target.hurtTime = 0;
                target.hurtDuration = 0;
                feedbackStateChanged = true;
            }
            states.push(pendingState);
            hurtStatePushed = true;
            fallbackContextTransferred = fallbackProjectileHitStarted;
        } finally {
            // If the push never happened, every change made above is undone. The thread-local is
            // removed only when this call created it and it is still empty.
            try {
                if (!hurtStatePushed) {
                    if (feedbackStateChanged && pendingState != null) {
                        target.invulnerableTime = pendingState.invulnerableTime;
                        target.hurtTime = pendingState.hurtTime;
                        target.hurtDuration = pendingState.hurtDuration;
                        target.setDeltaMovement(pendingState.deltaMovement);
                        target.hasImpulse = pendingState.hasImpulse;
                    }
                    if (createdStates && states != null && states.isEmpty()) {
                        HURT_STATES.remove();
                    }
                }
            } finally {
                // A fallback context that was not handed to a hurt state has to be closed here, or
                // it would stay on the stack.
                if (fallbackProjectileHitStarted && !fallbackContextTransferred) {
                    endPhantomProjectileHit(fallbackProjectile.projectile, target);
                }
            }
        }
    }

    private static boolean hasAuthorizedSettlement(
        Deque<HurtState> states,
        EffectBudgetContext effectBudget
    ) {
        for (HurtState state : states) {
            // Budgets are compared by identity, not by equality.
            if (state.effectBudget == effectBudget && state.authorizedSettlement) {
                return true;
            }
        }
        return false;
    }

    private static boolean attachCurrentDamageReservation(
        LivingEntity target,
        EffectBudgetContext effectBudget,
        EffectBudgetContext.DamageReservation reservation
    ) {
        // Only the innermost hurt can take a reservation, and only one per hurt. It must be for
        // the same target and the same budget instance.
        HurtState state = currentThreadContext(HURT_STATES);
        if (state == null || reservation == null || !state.active
            || state.target != target
            || state.effectBudget != effectBudget
            || state.damageReservation != null
        ) {
            return false;
        }
        state.damageReservation = reservation;
        // A negative reservation amount caps final damage at zero, for example -2.0 becomes 0.0.
        state.maximumFinalDamage = Math.max(0.0F, reservation.amount());
        return true;
    }

    private static void commitCurrentDamageReservation(
        LivingDamageEvent.Post event
    ) {
        // Zero, negative, NaN or infinite final damage leaves the reservation uncommitted. It is
        // then released when the hurt ends.
        if (event == null
            || !Float.isFinite(event.getNewDamage())
            || event.getNewDamage() <= 0.0F) {
            return;
        }
        HurtState state = currentThreadContext(HURT_STATES);
        if (state == null || !state.active
            || state.target != event.getEntity()
            || state.effectBudget == null
            || state.damageReservation == null
        ) {
            return;
        }
        state.effectBudget.commitDamage(state.damageReservation);
        // Clearing the reservation here keeps the after-hurt release from returning damage that
        // was already committed.
        state.damageReservation = null;
    }

    private static void releaseDamageReservation(HurtState state) {
        if (state != null && state.damageReservation != null) {
            state.effectBudget.releaseDamage(state.damageReservation);
            state.damageReservation = null;
        }
    }

    private static boolean isAuthorizedSettlementHurt(
        LivingEntity target,
        EffectBudgetContext budget
    ) {
        HurtState state = currentThreadContext(HURT_STATES);
        if (state == null) {
            return false;
        }
        return state.active
            && state.target == target
            && state.effectBudget == budget
            && state.authorizedSettlement;
    }

    /**
     * Pops the state pushed by the matching before-hurt call. Saved feedback values are restored
     * only for the same target. The returned last-hurt data is non-null only in that case.
     */
    public static RestoredDamageState afterLivingHurt(LivingEntity target) {
        HurtState state = popThreadContext(HURT_STATES);
        if (state == null) {
            return null;
        }
        RestoredDamageState restored = null;
        try {
            if (state.active && state.target == target && state.suppressImpactFeedback) {
                target.invulnerableTime = state.invulnerableTime;
                target.hurtTime = state.hurtTime;
                target.hurtDuration = state.hurtDuration;
                target.setDeltaMovement(state.deltaMovement);
                target.hasImpulse = state.hasImpulse;
                restored = new RestoredDamageState(
                    state.lastHurt,
                    state.lastDamageSource,
                    state.lastDamageStamp
                );
            }
        } finally {
            // Release and fallback-context closing both run even if restoring the target throws.
            try {
                releaseDamageReservation(state);
            } finally {
                if (state.fallbackProjectile != null) {
                    endPhantomProjectileHit(state.fallbackProjectile, target);
                }
            }
        }
        return restored;
    }

    private record MeleeAttempt(
        UUID target,
        long gameTime,
        PhantomAttackStrengthSnapshot attackStrengthSnapshot,
        ItemStack mainHandWeapon,
        PhantomMeleeActionStamp actionStamp,
        boolean vanillaCriticalCandidate,
        boolean vanillaSweepMovementCandidate,
        boolean vanillaSprintKnockbackCandidate
    ) {
    }

    private record SwordCallbackFailureKey(ResourceLocation itemId, String phase) {
    }

    private record BowCallbackFailureKey(
        ResourceLocation itemId,
        ResourceLocation projectileTypeId,
        String phase
    ) {
    }

    private record WeightedEntry(
        PhantomEquipmentApi.StoredEntry entry,
        double weight,
        ItemStack sourceWeapon
    ) {
    }

    private record SwordContribution(
        int storageSlot,
        ItemStack expectedStoredStack,
        ItemStack sourceWeapon,
        float damage,
        ActiveSword activeSword
    ) {
    }

    private record SwordDamageEvaluation(float damage, List<SwordContribution> contributions) {
    }

    private record SwordStrikeResult(boolean applied, List<SwordContribution> participants) {
    }

    private record SwordVisualCancellationAudience(
        ResourceKey<Level> dimension,
        int attackerEntityId
    ) {
    }

    private record FullSwordDamage(
        float unscaledDamage,
        boolean sweeping,
        boolean sprintKnockback,
        float sweepBaseDamage
    ) {
    }

    private enum SwordStrikeOrigin {
        DESIGNATED_TARGET,
        PATH_AOE
    }

    private record BowSpawnResult(
        boolean succeeded,
        ItemStack weaponState,
        boolean consumedByUseReplacement,
        List<Projectile> projectiles
    ) {
        private static final BowSpawnResult FAILED = new BowSpawnResult(false, ItemStack.EMPTY, false, List.of());

        /**
         * Normalises the result. The weapon becomes a single-count copy, or EMPTY when absent. The
         * projectile list becomes an immutable copy, and null becomes an empty list.
         */
        private BowSpawnResult {
            weaponState = weaponState == null || weaponState.isEmpty()
                ? ItemStack.EMPTY
                : PhantomArmorEffectView.copyWithCountPreservingNonDurabilityEffectView(weaponState, 1);
            projectiles = projectiles == null ? List.of() : List.copyOf(projectiles);
        }
    }

    private record ProjectileTargetMotionState(
        LivingEntity target,
        Vec3 deltaMovement,
        boolean hasImpulse
    ) {
        private static ProjectileTargetMotionState capture(LivingEntity target) {
            return target == null
                ? new ProjectileTargetMotionState(null, Vec3.ZERO, false)
                : new ProjectileTargetMotionState(
                    target,
                    target.getDeltaMovement(),
                    target.hasImpulse
                );
        }
    }

    private record SwordSweep(
        ActiveSword sword,
        List<PhantomSwordPath.BladeSegment> samples,
        AABB bounds
    ) {
    }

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
        boolean renderEnabled
    ) {
    }

    private record WeaponDurabilityCandidate(
        int storageSlot,
        ItemStack expectedStoredStack,
        ItemEnchantments durabilityEnchantments,
        boolean fullStoredEnhancements
    ) {
    }

    /**
     * Caches per-sword validity decisions, keyed by object identity, until the attacker's storage
     * instance or revision changes.
     */
    private static final class SwordValidityCache {
        private final ServerPlayer attacker;
        private PhantomEquipmentStorage storage;
        private final Map<ActiveSword, Boolean> decisions = new IdentityHashMap<>();
        private long storageRevision = Long.MIN_VALUE;
        private PhantomEquipmentValidator.EvaluationContext
            evaluationContext;

        private SwordValidityCache(ServerPlayer attacker) {
            this.attacker = attacker;
        }

        private boolean isStillValid(ActiveSword sword) {
            refreshAfterStorageMutation();
            return decisions.computeIfAbsent(sword, ignored -> {
                ItemStack current = storage.getStackInSlot(sword.storageSlot);
                return !current.isEmpty()
                    && isSameInFlightSword(current, sword.expectedStoredStack)
                    && PhantomEquipmentValidator.canRemainEffective(
                        evaluationContext,
                        sword.storageSlot,
                        current
                    );
            });
        }

        private void refreshAfterStorageMutation() {
            PhantomEquipmentStorage currentStorage = PhantomEquipmentApi.storage(attacker);
            long currentRevision = currentStorage.revision();
            // The cached context is reused only while it exists and both the storage instance and
            // its revision are unchanged.
            if (evaluationContext != null
                && storage == currentStorage
                && storageRevision == currentRevision) {
                return;
            }
            storage = currentStorage;
            evaluationContext = PhantomEquipmentValidator.evaluationContext(
                attacker,
                currentStorage
            );
            storageRevision = currentStorage.revision();
            decisions.clear();
        }

        /**
         * Forces the next validity check to rebuild the evaluation context and re-check every
         * sword, even if the revision has not moved.
         */
        private void invalidateAfterExternalCallbacks() {
            storage = null;
            storageRevision = Long.MIN_VALUE;
            evaluationContext = null;
            decisions.clear();
        }
    }

    private static final class ActiveSwordSequence {
        private final long startTick;
        private final UUID attacker;
        private final ResourceKey<Level> dimension;
        private final UUID target;
        private final long sequenceId;
        private final PhantomEquipmentRules.SwordDamageMode damageMode;
        private final List<ActiveSword> swords;
        private final PhantomEquipmentRules.DurabilityMode durability;
        private final PhantomAttackStrengthSnapshot attackStrengthSnapshot;
        private final boolean vanillaCriticalCandidate;
        private final boolean vanillaSweepMovementCandidate;
        private final boolean vanillaSprintKnockbackCandidate;
        private final boolean allowImpactFeedback;
        private final double endLocalTime;
        private Vec3 lastTargetAnchor;
        private final PacketPhantomWeaponVisual visualPacket;
        private int firstPendingDesignatedSwordIndex;
        private int nextAoeSwordIndex;
        private boolean designatedTargetSettlementAttempted;
        /**
         * Stored as a set, so a slot that takes part several times still counts only once.
         */
        private final Set<Integer> durabilityParticipantSlots = new HashSet<>();
        private boolean cancelRequested;
        private boolean durabilitySettled;
        private boolean visualCancellationSent;

        private ActiveSwordSequence(
            long startTick,
            UUID attacker,
            ResourceKey<Level> dimension,
            UUID target,
            long sequenceId,
            PhantomEquipmentRules.SwordDamageMode damageMode,
            List<ActiveSword> swords,
            PhantomEquipmentRules.DurabilityMode durability,
            PhantomAttackStrengthSnapshot attackStrengthSnapshot,
            boolean vanillaCriticalCandidate,
            boolean vanillaSweepMovementCandidate,
            boolean vanillaSprintKnockbackCandidate,
            boolean allowImpactFeedback,
            Vec3 initialPlayerEndpoint,
            Vec3 initialTargetEndpoint,
            Vec3 lastTargetAnchor,
            PacketPhantomWeaponVisual visualPacket
        ) {
            this.startTick = startTick;
            this.attacker = attacker;
            this.dimension = dimension;
            this.target = target;
            this.sequenceId = sequenceId;
            this.damageMode = damageMode;
            this.swords = swords;
            this.durability = durability;
            this.attackStrengthSnapshot = attackStrengthSnapshot;
            this.vanillaCriticalCandidate = vanillaCriticalCandidate;
            this.vanillaSweepMovementCandidate = vanillaSweepMovementCandidate;
            this.vanillaSprintKnockbackCandidate = vanillaSprintKnockbackCandidate;
            this.allowImpactFeedback = allowImpactFeedback;
            // The sequence ends a fixed span after the last sword's launch delay.
            this.endLocalTime = (swords.isEmpty() ? 0 : swords.getLast().launchDelay)
                + 14.285714285714286;
            // Every sword starts from the same AOE endpoints.
            for (ActiveSword sword : swords) {
                sword.aoePlayerEndpoint = initialPlayerEndpoint;
                sword.aoeTargetEndpoint = initialTargetEndpoint;
            }
            this.lastTargetAnchor = lastTargetAnchor;
            this.visualPacket = visualPacket;
        }

        private double endLocalTime() {
            return endLocalTime;
        }
    }
}
