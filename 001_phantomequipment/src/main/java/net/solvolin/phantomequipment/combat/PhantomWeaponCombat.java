package net.solvolin.phantomequipment.combat;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.mixin.LivingEntityAttackStrengthAccessor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

/**
 * Combat hooks for phantom swords and bows: melee attempts, damage and knockback adjustments,
 * projectile failure handling and looting enchantment overrides.
 */
@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {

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

    private record BowCallbackFailureKey(ResourceLocation itemId, ResourceLocation projectileTypeId, String phase) {
    }

    private record ProjectileTargetMotionState(LivingEntity target, Vec3 deltaMovement, boolean hasImpulse) {
        private static ProjectileTargetMotionState capture(LivingEntity target) {
            // A null target yields zero motion and no impulse, so the record can still be pushed
            // and later restored.
            return target == null
                ? new ProjectileTargetMotionState(null, Vec3.ZERO, false)
                : new ProjectileTargetMotionState(target, target.getDeltaMovement(), target.hasImpulse);
        }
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

    private record WeaponContext(
        ItemStack weapon,
        PhantomAttackStrengthSnapshot attackStrengthSnapshot,
        PhantomWeaponAttributeProjection.Snapshot attributeProjection
    ) {
    }

    private record LootingContext(LivingEntity target, ItemStack visibleWeapon, ItemStack damageSourceWeapon, int level) {
    }

    private static final int BOW_ACTIONS_PER_TICK = 8;
    private static final int GLOBAL_BOW_ACTIONS_PER_TICK = 64;
    private static final int BOW_WINDUP_TICKS = 3;
    private static final int MAX_BOW_SOURCE_PROJECTILES_PER_POOL = 256;
    private static final int MAX_ACTIVE_PROJECTILES_PER_PLAYER = 256;
    private static final int MAX_ACTIVE_PROJECTILES_GLOBAL = 2048;
    private static final float PHANTOM_ARROW_VELOCITY = 4.5F;
    /**
     * Squared so it can be compared with squared distances without a square root; 24 blocks.
     */
    private static final double MAX_SWORD_FOLLOW_DISTANCE_SQR = 24.0 * 24.0;
    /**
     * 96 blocks, squared for the same reason.
     */
    private static final double MAX_BOW_FOLLOW_DISTANCE_SQR = 96.0 * 96.0;
    private static final int SWORD_SWEEP_SUBSTEPS_PER_TICK = 16;
    private static final int MAX_SWORD_SWEEP_SUBDIVISIONS = 16;
    private static final int MAX_SWORD_WORK_PER_SEQUENCE_TICK = 64;
    private static final int GLOBAL_SWORD_WORK_PER_TICK = 256;
    private static final int MAX_SWORD_AOE_CANDIDATES_PER_SEQUENCE_TICK = 256;
    private static final double SWORD_WORK_EPSILON = 1e-06;
    private static final double SWORD_BLADE_COLLISION_PADDING = 0.12;
    private static final int MAX_SWORD_CALLBACK_FAILURE_SIGNATURES = 256;
    private static final long SWORD_CALLBACK_WARNING_INTERVAL_TICKS = 1200L;
    private static final int MAX_BOW_CALLBACK_FAILURE_SIGNATURES = 256;
    private static final long BOW_CALLBACK_WARNING_INTERVAL_TICKS = 1200L;
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();
    private static final Map<UUID, MeleeAttempt> MELEE_ATTEMPTS = new HashMap<>();
    private static final Map<UUID, PhantomMeleeActionStamp> LAST_STARTED_SWORD_ACTIONS = new HashMap<>();
    private static final Map<UUID, Long> NEXT_SWORD_TRIGGER = new HashMap<>();
    private static final Map<UUID, Long> NEXT_BOW_TRIGGER = new HashMap<>();
    private static final Map<UUID, BowAimPool> ACTIVE_BOW_AIM_POOLS = new HashMap<>();
    private static final Set<UUID> PENDING_BOW_SYNCS = new HashSet<>();
    private static final PhantomFairActionScheduler<ScheduledAction> SCHEDULED_ACTIONS = new PhantomFairActionScheduler<>();
    private static final List<ActiveSwordSequence> ACTIVE_SWORD_SEQUENCES = new ArrayList<>();
    private static final PhantomRoundRobinWorkAllocator<Long> SWORD_WORK_ALLOCATOR = new PhantomRoundRobinWorkAllocator<>();
    private static final Map<UUID, PhantomProjectile> PHANTOM_PROJECTILES = new HashMap<>();
    /**
     * At most 2048 phantom projectiles at once, and at most 256 per player.
     */
    private static final PhantomOwnerCapacityTracker<UUID> PHANTOM_PROJECTILE_CAPACITY = new PhantomOwnerCapacityTracker<>(MAX_ACTIVE_PROJECTILES_GLOBAL, MAX_ACTIVE_PROJECTILES_PER_PLAYER);
    // Access-ordered maps that evict the least recently used failure signature.
    private static final Map<SwordCallbackFailureKey, Long> NEXT_SWORD_CALLBACK_WARNING = new LinkedHashMap<SwordCallbackFailureKey, Long>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SwordCallbackFailureKey, Long> eldest) {
            // Checked after each insertion, so the map never holds more than 256 signatures.
            return size() > MAX_SWORD_CALLBACK_FAILURE_SIGNATURES;
        }
    };
    private static final Map<BowCallbackFailureKey, Long> NEXT_BOW_CALLBACK_WARNING = new LinkedHashMap<BowCallbackFailureKey, Long>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BowCallbackFailureKey, Long> eldest) {
            return size() > MAX_BOW_CALLBACK_FAILURE_SIGNATURES;
        }
    };
    /**
     * Per-thread stacks let nested damage events each see their own context.
     */
    private static final ThreadLocal<Integer> PHANTOM_EFFECT_DEPTH = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Boolean>> IMPACT_FEEDBACK_CONTEXTS = new ThreadLocal<>();
    private static final ThreadLocal<Deque<IdentityHashMap<LivingEntity, ProjectileTargetMotionState>>> IMPACT_MOTION_CONTEXTS = new ThreadLocal<>();
    private static final ThreadLocal<Deque<HurtState>> HURT_STATES = new ThreadLocal<>();
    private static final PhantomContextStack<Player, WeaponContext> WEAPON_CONTEXTS = new PhantomContextStack<>();
    private static final ThreadLocal<Deque<EffectBudgetContext>> EFFECT_BUDGETS = new ThreadLocal<>();
    private static final PhantomProjectileImpactContextStack<PhantomProjectile> PROJECTILE_CONTEXTS = new PhantomProjectileImpactContextStack<>();
    private static final ThreadLocal<Deque<ProjectileTargetMotionState>> PROJECTILE_TARGET_MOTIONS = new ThreadLocal<>();
    private static final ThreadLocal<Deque<LootingContext>> LOOTING_CONTEXTS = new ThreadLocal<>();
    private static final ThreadLocal<Deque<LivingEntity>> LOOT_DROP_TARGETS = new ThreadLocal<>();
    private static final ThreadLocal<Set<UUID>> APPLYING_ARMOR_DURABILITY = new ThreadLocal<>();
    private static final HurtState INACTIVE_HURT_STATE = new HurtState(false, null, 0, 0, 0, 0.0F, null, 0L, null, false, false, Vec3.ZERO, false, null);

    private PhantomWeaponCombat() {
    }

    /**
     * Lowest priority so other handlers have already had their chance to cancel or change the
     * attack before it is recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // Attacks issued while a phantom effect is running do not record new melee attempts.
        if (phantomEffectDepth() > 0) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        // -1 marks a player whose attack-strength ticker cannot be read.
        int attackStrengthTicker = player instanceof LivingEntityAttackStrengthAccessor accessor
            ? accessor.phantomEquipment$getAttackStrengthTicker()
            : -1;
        PhantomAttackStrengthSnapshot attackStrengthSnapshot = new PhantomAttackStrengthSnapshot(
            attackStrengthTicker,
            player.getAttackStrengthScale(0.0F),
            player.getAttackStrengthScale(0.5F),
            player.getCurrentItemAttackStrengthDelay()
        );
        // These movement and state checks are captured at event time, before the attack itself
        // runs.
        boolean vanillaCriticalCandidate = player.fallDistance > 0.0F
            && !player.onGround()
            && !player.onClimbable()
            && !player.isInWater()
            && !player.hasEffect(MobEffects.BLINDNESS)
            && !player.isPassenger()
            && !player.isSprinting();
        boolean vanillaSweepMovementCandidate = !player.isSprinting()
            && player.onGround()
            && (double) (player.walkDist - player.walkDistO) < player.getSpeed();
        boolean vanillaSprintKnockbackCandidate = player.isSprinting();
        long gameTime = player.serverLevel().getGameTime();
        // One attempt per player: a later attack replaces the earlier one. The held stack is
        // copied so later changes to it do not alter the record.
        MELEE_ATTEMPTS.put(player.getUUID(), new MeleeAttempt(
            target.getUUID(),
            gameTime,
            attackStrengthSnapshot,
            player.getMainHandItem().copy(),
            new PhantomMeleeActionStamp(gameTime, attackStrengthTicker),
            vanillaCriticalCandidate,
            vanillaSweepMovementCandidate,
            vanillaSprintKnockbackCandidate
        ));
    }

    /**
     * Highest priority so the reservation made during incoming damage is committed before other
     * post-damage handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamagePostBudgetCommit(LivingDamageEvent.Post event) {
        commitCurrentDamageReservation(event);
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        // Armor durability is applied only when damage above zero actually landed.
        if (event.getEntity() instanceof ServerPlayer damagedPlayer && event.getNewDamage() > 0) {
            applyArmorDurability(damagedPlayer);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // Every active aim pool is told about the death, not just pools owned by the dying entity.
        for (BowAimPool aimPool : ACTIVE_BOW_AIM_POOLS.values()) {
            aimPool.freezeDeathLocation(target);
        }
        // A dying player's pending bow volleys and sword sequences are cancelled.
        if (target instanceof ServerPlayer player) {
            cancelPendingBowVolley(player, true);
            cancelSwordSequences(player, true);
        }
    }

    /**
     * Lowest priority so scaling and budgeting act on the amount left after other handlers have
     * changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity();
        PhantomProjectile projectile = direct instanceof Projectile directProjectile
            ? authoritativePhantomProjectile(directProjectile)
            : null;
        boolean equivalentDamage;
        if (projectile != null) {
            boolean ownEquivalentFrame = PhantomEquivalentAttackContext.currentOwnsProjectile(projectile.projectile)
                && PhantomEquivalentAttackContext.matches(source);
            if (ownEquivalentFrame) {
                // Damage belonging to this projectile's own equivalent attack frame is scaled by that
                // frame instead of by the projectile's core scale.
                event.setAmount(PhantomEquivalentAttackContext.scale(source, event.getAmount()));
            } else {
                event.setAmount(PhantomEquivalentAttackContext.scaleAmount(event.getAmount(), projectile.coreScale));
            }
            equivalentDamage = true;
        } else {
            equivalentDamage = PhantomEquivalentAttackContext.matches(source);
            if (equivalentDamage) {
                event.setAmount(PhantomEquivalentAttackContext.scale(source, event.getAmount()));
            }
        }

        EffectBudgetContext effectBudget = currentEffectBudget();
        // Equivalent-attack damage is already scaled above and bypasses the effect budget;
        // otherwise the budget applies only inside a phantom effect or for a registered phantom
        // projectile.
        boolean budgetActive = !equivalentDamage
            && effectBudget != null
            && (phantomEffectDepth() > 0 || projectile != null);
        if (budgetActive) {
            // In single-settlement mode, any hurt not authorized for this budget is cancelled
            // outright rather than reserved.
            if (effectBudget.singleSettlement && !isAuthorizedSettlementHurt(event.getEntity(), effectBudget)) {
                event.setCanceled(true);
                return;
            }
            EffectBudgetContext.DamageReservation reservation = effectBudget.reserveDamage(event.getAmount());
            // A null reservation means the budget cannot cover the hit. If the reservation cannot
            // be attached to the target, it is released before cancelling so the budget is not
            // consumed by a hit that never lands.
            if (reservation == null
                || !attachCurrentDamageReservation(event.getEntity(), effectBudget, reservation)) {
                effectBudget.releaseDamage(reservation);
                event.setCanceled(true);
                return;
            }
            // The reserved amount can be less than requested, so it replaces the event amount.
            event.setAmount(reservation.amount());
        }
        boolean impactFeedbackAllowed = impactFeedbackAllowedFor(source);
        // Zero invulnerability ticks let successive phantom or budgeted hits land without the hurt
        // cooldown blocking them, unless impact feedback is allowed for this source.
        if ((isPhantomDamage(source) || budgetActive || equivalentDamage) && !impactFeedbackAllowed) {
            event.setInvulnerabilityTicks(0);
        }
    }

    public static void onLivingHurtAttempt(LivingEntity target, DamageSource source) {
        Entity direct = source.getDirectEntity();
        // Only real, non-phantom projectile hits trigger the stored bows.
        if (isPhantomDamage(source) || phantomEffectDepth() > 0) {
            return;
        }
        if (!(direct instanceof Projectile projectile)) {
            return;
        }
        // The attacker is the source entity if it is a server player, otherwise the projectile's
        // owner; hits with neither are ignored.
        ServerPlayer attacker = source.getEntity() instanceof ServerPlayer sourcePlayer
            ? sourcePlayer
            : projectile.getOwner() instanceof ServerPlayer projectileOwner ? projectileOwner : null;
        if (attacker == null) {
            return;
        }
        // A failing bow trigger is logged by signature instead of propagating out of the hurt
        // path; tick 0 is the fallback.
        try {
            triggerBows(attacker, target, projectile, source);
        } catch (RuntimeException | LinkageError exception) {
            recordBowCallbackFailure(ItemStack.EMPTY, projectile, "trigger", exception, 0L);
        }
    }

    public static void onPlayerAttackReleased(ServerPlayer attacker, LivingEntity target) {
        triggerSwords(attacker, target);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        HurtState state = currentThreadContext(HURT_STATES);
        if (state == null) {
            return;
        }
        // Clamping applies only while the hurt state is active for this exact entity and its
        // maximum is finite.
        if (!state.active || state.target != event.getEntity() || !Float.isFinite(state.maximumFinalDamage)) {
            return;
        }
        event.setNewDamage(clampFinalDamage(event.getNewDamage(), state.maximumFinalDamage));
    }

    /**
     * Non-finite, zero or negative inputs give 0. For example, requested 12 with maximum 8 gives
     * 8, and a NaN request gives 0.
     */
    static float clampFinalDamage(float requested, float maximum) {
        if (!Float.isFinite(requested) || !Float.isFinite(maximum) || requested <= 0.0F || maximum <= 0.0F) {
            return 0.0F;
        }
        return Math.min(requested, maximum);
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        HurtState state = currentThreadContext(HURT_STATES);
        boolean phantomContext = currentProjectileContext() != null
            || phantomEffectDepth() > 0
            || state != null
                && state.active
                && state.target == event.getEntity();
        // Inside a phantom effect, the current impact-feedback flag decides; otherwise the hurt
        // state for this target decides.
        boolean suppressImpactFeedback = phantomEffectDepth() > 0
            ? !currentImpactFeedbackAllowed()
            : state != null && state.active && state.target == event.getEntity() && state.suppressImpactFeedback;
        // Knockback is cancelled only when both a phantom context is present and feedback is
        // suppressed.
        if (phantomContext && suppressImpactFeedback) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosionKnockback(ExplosionKnockbackEvent event) {
        Entity directSource = event.getExplosion().getDirectSourceEntity();
        PhantomProjectile sourceMarker = directSource instanceof Projectile projectile
            ? authoritativePhantomProjectile(projectile)
            : null;
        boolean suppressCurrentContext = (currentProjectileContext() != null || phantomEffectDepth() > 0)
            && !currentImpactFeedbackAllowed();
        // A registered phantom projectile suppresses explosion knockback even outside any current
        // context.
        boolean suppressRegisteredSource = sourceMarker != null && !sourceMarker.allowImpactFeedback;
        // Only living entities have their explosion knockback zeroed.
        if ((suppressCurrentContext || suppressRegisteredSource)
            && event.getAffectedEntity() instanceof LivingEntity) {
            event.setKnockbackVelocity(Vec3.ZERO);
        }
    }

    /**
     * Returns true only when the projectile is a registered phantom projectile, which is then
     * quarantined and discarded; false leaves the hit to normal handling. Cleanup failures are
     * attached to the original exception, which may be null, so the first failure stays primary.
     */
    public static boolean failClosedPhantomProjectileHit(Projectile projectile, String phase, Throwable exception) {
        PhantomProjectile marker;
        try {
            marker = authoritativePhantomProjectile(projectile);
        } catch (RuntimeException | LinkageError lookupFailure) {
            // Ownership cannot be determined; leave the hit to the normal path.
            if (exception != null) {
                exception.addSuppressed(lookupFailure);
            }
            return false;
        }
        if (marker == null) {
            return false;
        }
        try {
            quarantinePhantomProjectile(marker);
        } catch (RuntimeException | LinkageError quarantineFailure) {
            // Fall back to dropping the registry entry and its capacity slot directly.
            if (exception != null) {
                exception.addSuppressed(quarantineFailure);
            }
            try {
                // The two-argument remove drops the entry only if it still maps to this marker, so
                // a capacity slot is released once and never for an entry that replaced it.
                if (PHANTOM_PROJECTILES.remove(projectile.getUUID(), marker)) {
                    PHANTOM_PROJECTILE_CAPACITY.release(marker.owner);
                }
            } catch (RuntimeException | LinkageError fallbackFailure) {
                if (exception != null) {
                    exception.addSuppressed(fallbackFailure);
                }
            }
        }
        try {
            if (!projectile.isRemoved()) {
                projectile.discard();
            }
        } catch (RuntimeException | LinkageError discardFailure) {
            // Keep the original failure primary and attach cleanup failures to it.
            if (exception != null) {
                exception.addSuppressed(discardFailure);
            }
        }
        recordBowCallbackFailure(marker.weapon, projectile, phase, exception, marker.expireTick);
        return true;
    }

    private static void recordBowCallbackFailure(
        ItemStack sourceWeapon,
        Projectile projectile,
        String phase,
        Throwable exception,
        long fallbackTick
    ) {
        try {
            // Empty or null weapons and null projectiles map to fixed ids, so keys never hold null
            // and such failures share one signature.
            ResourceLocation itemId = sourceWeapon == null || sourceWeapon.isEmpty()
                ? ResourceLocation.fromNamespaceAndPath("minecraft", "air")
                : BuiltInRegistries.ITEM.getKey(sourceWeapon.getItem());
            ResourceLocation projectileTypeId = projectile == null
                ? ResourceLocation.fromNamespaceAndPath("minecraft", "empty")
                : BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
            // A null or blank phase is keyed as "unknown".
            String safePhase = phase == null || phase.isBlank() ? "unknown" : phase;
            BowCallbackFailureKey key = new BowCallbackFailureKey(itemId, projectileTypeId, safePhase);
            // Without a server level the fallback tick is used, clamped to zero or above.
            long now = projectile != null && projectile.level() instanceof ServerLevel level
                ? level.getGameTime()
                : Math.max(0L, fallbackTick);
            // Check and update are one step under the lock, so two threads cannot both log the
            // same signature in one interval.
            synchronized (NEXT_BOW_CALLBACK_WARNING) {
                // Long.MIN_VALUE makes the first failure of a signature always log; the lookup
                // also refreshes its place in the access order.
                long nextWarning = NEXT_BOW_CALLBACK_WARNING.getOrDefault(key, Long.MIN_VALUE);
                if (now < nextWarning) {
                    return;
                }
                // A warning at tick 5000 suppresses the same signature until tick 6200.
                NEXT_BOW_CALLBACK_WARNING.put(key, now + BOW_CALLBACK_WARNING_INTERVAL_TICKS);
            }
            PhantomEquipment.LOGGER.warn(
                "Stored phantom bow {} disabled one {} projectile during {} after a compatibility failure; the projectile was discarded instead of crashing the game.",
                itemId,
                projectileTypeId,
                safePhase
            );
            if (exception != null) {
                // The stack trace is only logged at debug level; the warning above carries only
                // the ids.
                PhantomEquipment.LOGGER.debug(
                    "Stored phantom bow compatibility failure detail for {} / {} during {}.",
                    itemId,
                    projectileTypeId,
                    safePhase,
                    exception
                );
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A failure while logging is swallowed so it cannot escape the caller.
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGetEnchantmentLevel(GetEnchantmentLevelEvent event) {
        // This removal runs for every query, whether or not a looting context is active.
        if (PhantomArmorEffectView.isNonDurabilityEffectView(event.getStack())) {
            // Effect-view stacks never report durability enchantments.
            event.getEnchantments().removeIf(PhantomDurabilityEnchantments::isDurabilityEnchantment);
        }
        LootingContext context = currentThreadContext(LOOTING_CONTEXTS);
        if (context == null) {
            return;
        }
        LivingEntity lootTarget = currentThreadContext(LOOT_DROP_TARGETS);
        if (lootTarget == null) {
            return;
        }
        ItemStack queriedStack = event.getStack();
        // Stacks are compared by identity, so only the exact stacks captured in the context
        // receive the override, and only for the current loot-drop target.
        if ((queriedStack != context.visibleWeapon && queriedStack != context.damageSourceWeapon)
            || lootTarget != context.target
            || !event.isTargetting(Enchantments.LOOTING)) {
            return;
        }
        // The looting level is replaced by the context level, not added to whatever the stack
        // reports.
        event.getHolder(Enchantments.LOOTING).ifPresent(looting -> event.getEnchantments().set(looting, context.level));
    }

}
