/*
 * Runs the server side of phantom swords and bows. A vanilla melee swing records a MeleeAttempt.
 * When the attack is released, triggerSwords turns the stored swords into an ActiveSwordSequence.
 * onServerTick then advances that sequence, settles hits on the designated target and along each
 * blade's path, and finally charges durability once. A real projectile hit instead makes
 * triggerBows queue one ScheduledAction per stored bow; these later fire tracked PhantomProjectile
 * entities aimed from a shared BowAimPool. Damage, knockback and enchantment events read
 * thread-local stacks pushed around each phantom hit, and use them to scale, cap, cancel or strip
 * feedback from that hit. Logout, death, dimension change and server stop clear the static
 * per-player maps.
 */
package net.solvolin.phantomequipment.combat;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntUnaryOperator;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper;
import net.solvolin.phantomequipment.armor.PhantomEquipmentEffectPreview;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentSync;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.armor.PhantomMainHandEnchantmentView;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.mixin.LivingEntityAttackStrengthAccessor;
import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.solvolin.phantomequipment.network.packet.PacketCancelPhantomSwordVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Combat hooks for phantom swords and bows: melee attempts, damage and knockback adjustments,
 * projectile failure handling and looting enchantment overrides.
 * <p>
 * Per-thread bookkeeping for phantom weapon hits. Projectile impacts and living-hurt calls can
 * nest, so each keeps its own stack, and every push must be matched by a pop on the same thread,
 * including when an exception is thrown.
 * <p>
 * The budget and settlement scope methods are synchronized on their EffectBudgetContext instance.
 */
@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {

    /**
     * Snapshot of one vanilla melee swing taken in onAttackEntity. triggerSwords consumes it only
     * if the release happens within one tick for the same target, and onServerTick drops it after
     * two ticks.
     */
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

    /**
     * Rate-limit key for sword callback failures: one warning slot for each item and hook phase.
     */
    private record SwordCallbackFailureKey(ResourceLocation itemId, String phase) {
    }

    /**
     * Rate-limit key for bow callback failures. It also separates projectile entity types, so one
     * misbehaving projectile type does not silence warnings for another.
     */
    private record BowCallbackFailureKey(ResourceLocation itemId, ResourceLocation projectileTypeId, String phase) {
    }

    /**
     * Velocity and impulse flag of a hit entity, captured before a hit without impact feedback so
     * restoreTargetMotion can undo any knockback the hit applied.
     */
    private record ProjectileTargetMotionState(LivingEntity target, Vec3 deltaMovement, boolean hasImpulse) {
        /**
         * A null target yields a state with a null target and zero motion, which
         * restoreTargetMotion treats as nothing to restore.
         */
        private static ProjectileTargetMotionState capture(LivingEntity target) {
            return target == null
                ? new ProjectileTargetMotionState(null, Vec3.ZERO, false)
                : new ProjectileTargetMotionState(target, target.getDeltaMovement(), target.hasImpulse);
        }
    }

    /**
     * One stored bow's delayed launch, queued by triggerBows and run by execute at dueTick.
     * expectedStoredStack is a copy taken at trigger time; the slot must still hold a matching
     * stack when the action fires. The visual fields are frozen from the player's settings at
     * trigger time.
     */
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

    /**
     * What a player appears to hold during a phantom callback. visibleMainHand, the
     * attack-strength overrides and the attribute projection all read the top entry for that
     * player.
     */
    private record WeaponContext(
        ItemStack weapon,
        PhantomAttackStrengthSnapshot attackStrengthSnapshot,
        PhantomWeaponAttributeProjection.Snapshot attributeProjection
    ) {
    }

    /**
     * Looting override for one phantom hit. visibleWeapon and damageSourceWeapon are compared by
     * reference, so only those exact stack instances receive the overridden level.
     */
    private record LootingContext(LivingEntity target, ItemStack visibleWeapon, ItemStack damageSourceWeapon, int level) {
    }

    /**
     * Per-player and global bow-action limits per tick. onServerTick passes 8 and 64 to pollDue,
     * the same values.
     */
    private static final int BOW_ACTIONS_PER_TICK = 8;
    private static final int GLOBAL_BOW_ACTIONS_PER_TICK = 64;
    /**
     * Wind-up before the first bow launch. bowLaunchDelayTicks and bowVolleyDurationTicks both add
     * this 3-tick offset.
     */
    private static final int BOW_WINDUP_TICKS = 3;
    /**
     * Upper bound on distinct source projectiles one BowAimPool remembers; tryRememberHit rejects
     * unknown projectiles once 256 are stored.
     */
    private static final int MAX_BOW_SOURCE_PROJECTILES_PER_POOL = 256;
    /**
     * Limits handed to PHANTOM_PROJECTILE_CAPACITY: 256 live phantom projectiles per player and
     * 2048 on the whole server.
     */
    private static final int MAX_ACTIVE_PROJECTILES_PER_PLAYER = 256;
    private static final int MAX_ACTIVE_PROJECTILES_GLOBAL = 2048;
    /**
     * Launch speed used by spawnBowProjectiles when a captured projectile's speed is not finite or
     * is below 0.1.
     */
    private static final float PHANTOM_ARROW_VELOCITY = 4.5F;
    /**
     * 24 blocks squared, 576. advanceSwordSequence finishes a sequence once the attacker is
     * farther than this from the last target anchor.
     */
    private static final double MAX_SWORD_FOLLOW_DISTANCE_SQR = 24.0 * 24.0;
    /**
     * 96 blocks squared, 9216, the radius BowAimPool.aimCandidates searches around the attacker.
     */
    private static final double MAX_BOW_FOLLOW_DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Sampling limits for blade sweeps; createSwordSweep passes 16 and 16 to subdivisionCount.
     */
    private static final int SWORD_SWEEP_SUBSTEPS_PER_TICK = 16;
    private static final int MAX_SWORD_SWEEP_SUBDIVISIONS = 16;
    /**
     * Work units per tick: at most 64 for one sequence and 256 across all sequences, matching the
     * values passed to the work allocator. Designated-target settlements use units first, and the
     * remainder bounds how many swords are swept.
     */
    private static final int MAX_SWORD_WORK_PER_SEQUENCE_TICK = 64;
    private static final int GLOBAL_SWORD_WORK_PER_TICK = 256;
    /**
     * At most this many nearby entities are tested against one sequence's blade sweeps per tick;
     * advanceSwordSequence keeps the 256 nearest.
     */
    private static final int MAX_SWORD_AOE_CANDIDATES_PER_SEQUENCE_TICK = 256;
    /**
     * Tolerance for sword local-time comparisons, so floating-point rounding neither leaves a
     * sliver of an interval unprocessed nor reprocesses one.
     */
    private static final double SWORD_WORK_EPSILON = 1e-06;
    /**
     * Padding in blocks added around sweep bounds and entity boxes before the segment intersection
     * tests.
     */
    private static final double SWORD_BLADE_COLLISION_PADDING = 0.12;
    private static final int MAX_SWORD_CALLBACK_FAILURE_SIGNATURES = 256;
    /**
     * 1200 ticks is one minute at the standard 20 ticks per second, so each failure signature logs
     * at most once a minute.
     */
    private static final long SWORD_CALLBACK_WARNING_INTERVAL_TICKS = 1200L;
    private static final int MAX_BOW_CALLBACK_FAILURE_SIGNATURES = 256;
    private static final long BOW_CALLBACK_WARNING_INTERVAL_TICKS = 1200L;
    /** Source of monotonically increasing visual sequence ids. */
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();
    /**
     * Pending swings keyed by attacker UUID; a newer swing overwrites an older one, so each player
     * has at most one attempt.
     */
    private static final Map<UUID, MeleeAttempt> MELEE_ATTEMPTS = new HashMap<>();
    /**
     * Stamp of the swing that last started a sequence. A second release of the same vanilla swing
     * compares equal through sameAction and starts nothing.
     */
    private static final Map<UUID, PhantomMeleeActionStamp> LAST_STARTED_SWORD_ACTIONS = new HashMap<>();
    /**
     * Earliest game tick at which each player may start another sword sequence; an absent entry
     * reads as 0, so the first trigger always passes.
     */
    private static final Map<UUID, Long> NEXT_SWORD_TRIGGER = new HashMap<>();
    /**
     * Earliest tick for the next bow trigger, set to the longer of the configured minimum interval
     * and the volley's duration.
     */
    private static final Map<UUID, Long> NEXT_BOW_TRIGGER = new HashMap<>();
    /**
     * At most one aim pool per player. It stays registered until its last queued action completes,
     * or until the volley is canceled and settled.
     */
    private static final Map<UUID, BowAimPool> ACTIVE_BOW_AIM_POOLS = new HashMap<>();
    /**
     * Players whose storage changed during bow actions. They are synced once at the end of the
     * tick instead of once per shot.
     */
    private static final Set<UUID> PENDING_BOW_SYNCS = new HashSet<>();
    /**
     * Per-owner queue of delayed bow launches, drained fairly across owners by onServerTick.
     */
    private static final PhantomFairActionScheduler<ScheduledAction> SCHEDULED_ACTIONS = new PhantomFairActionScheduler<>();
    /**
     * Static state shared by every caller on the server.
     */
    private static final List<ActiveSwordSequence> ACTIVE_SWORD_SEQUENCES = new ArrayList<>();
    /**
     * Splits each tick's sword work among the live sequence ids in round-robin order, so one large
     * sequence cannot starve the others.
     */
    private static final PhantomRoundRobinWorkAllocator<Long> SWORD_WORK_ALLOCATOR = new PhantomRoundRobinWorkAllocator<>();
    /** Authoritative tracked phantom projectiles keyed by stable entity UUID. */
    private static final Map<UUID, PhantomProjectile> PHANTOM_PROJECTILES = new HashMap<>();
    /**
     * At most 2048 phantom projectiles at once, and at most 256 per player.
     * Every registration is paired with exactly one release. Pruning, logout and server stop all
     * release or clear.
     */
    private static final PhantomOwnerCapacityTracker<UUID> PHANTOM_PROJECTILE_CAPACITY = new PhantomOwnerCapacityTracker<>(MAX_ACTIVE_PROJECTILES_GLOBAL, MAX_ACTIVE_PROJECTILES_PER_PLAYER);
    // Access-ordered maps that evict the least recently used failure signature.
    // Each holds the next game tick at which a callback failure may be logged again.
    private static final Map<SwordCallbackFailureKey, Long> NEXT_SWORD_CALLBACK_WARNING = new LinkedHashMap<SwordCallbackFailureKey, Long>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SwordCallbackFailureKey, Long> eldest) {
            // Checked after each insertion, so the map never holds more than 256 signatures.
            // Beyond 256 keys the least recently accessed one is dropped, so its next failure logs
            // immediately.
            return size() > MAX_SWORD_CALLBACK_FAILURE_SIGNATURES;
        }
    };
    /**
     * Like the sword map, but every read, write and clear of this map happens while holding the
     * map's own monitor.
     */
    private static final Map<BowCallbackFailureKey, Long> NEXT_BOW_CALLBACK_WARNING = new LinkedHashMap<BowCallbackFailureKey, Long>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BowCallbackFailureKey, Long> eldest) {
            // Same 256-signature cap as the sword map; the least recently used bow signature is
            // dropped first.
            return size() > MAX_BOW_CALLBACK_FAILURE_SIGNATURES;
        }
    };
    /**
     * Per-thread stacks let nested damage events each see their own context.
     * Per-thread nesting depth of phantom effects.
     */
    private static final ThreadLocal<Integer> PHANTOM_EFFECT_DEPTH = new ThreadLocal<>();
    /** Whether the current phantom cause may emit item-hurt and knockback feedback. */
    private static final ThreadLocal<Deque<Boolean>> IMPACT_FEEDBACK_CONTEXTS = new ThreadLocal<>();
    /** Target motion captured at the first impact in each phantom-effect scope. */
    private static final ThreadLocal<Deque<IdentityHashMap<LivingEntity, ProjectileTargetMotionState>>> IMPACT_MOTION_CONTEXTS = new ThreadLocal<>();
    /**
     * One entry per nested living-hurt call, pushed by beforeLivingHurt and popped by
     * afterLivingHurt. The top entry is the state for the hurt currently in progress.
     */
    private static final ThreadLocal<Deque<HurtState>> HURT_STATES = new ThreadLocal<>();
    /** Per-player weapon views. */
    private static final PhantomContextStack<Player, WeaponContext> WEAPON_CONTEXTS = new PhantomContextStack<>();
    /** Current effect-dispatch budget accounts. */
    private static final ThreadLocal<Deque<EffectBudgetContext>> EFFECT_BUDGETS = new ThreadLocal<>();
    /**
     * Frames for phantom projectile impacts. Each frame records which contexts it pushed, so
     * cleanup undoes exactly those even after a partial failure.
     */
    private static final PhantomProjectileImpactContextStack<PhantomProjectile> PROJECTILE_CONTEXTS = new PhantomProjectileImpactContextStack<>();
    /**
     * Target motion captured at the start of a projectile impact without feedback, restored when
     * that impact's frame is cleaned up.
     */
    private static final ThreadLocal<Deque<ProjectileTargetMotionState>> PROJECTILE_TARGET_MOTIONS = new ThreadLocal<>();
    /** Current phantom drop-owner contexts. */
    private static final ThreadLocal<Deque<LootingContext>> LOOTING_CONTEXTS = new ThreadLocal<>();
    /** Entities whose drops are being produced under a looting context. */
    private static final ThreadLocal<Deque<LivingEntity>> LOOT_DROP_TARGETS = new ThreadLocal<>();
    /**
     * Players whose stored armor is being damaged on this thread; a nested damage event for the
     * same player skips the second pass.
     */
    private static final ThreadLocal<Set<UUID>> APPLYING_ARMOR_DURABILITY = new ThreadLocal<>();
    /**
     * Shared placeholder with active false. Pushed for nested non-phantom hurts so handlers
     * looking at the top entry ignore the outer phantom state.
     */
    private static final HurtState INACTIVE_HURT_STATE = new HurtState(false, null, 0, 0, 0, 0.0F, null, 0L, null, false, false, Vec3.ZERO, false, null);

    /**
     * Holds only static event hooks and state, so it is never instantiated.
     */
    private PhantomWeaponCombat() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // CommonHooks.onPlayerAttackTarget, which the phantom strikes call, posts this same event;
        // the depth check keeps those calls from recording new attempts.
        if (phantomEffectDepth() > 0) {
            return;
        }
        // Only server players attacking living entities produce sword attempts.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        // -1 when the player does not expose the attack-strength accessor.
        int attackStrengthTicker = player instanceof LivingEntityAttackStrengthAccessor accessor
            ? accessor.phantomEquipment$getAttackStrengthTicker()
            : -1;
        // The swing resets attack strength, so the scale now, the scale half a tick ahead and the
        // attack delay are frozen here for later phantom callbacks.
        PhantomAttackStrengthSnapshot attackStrengthSnapshot = new PhantomAttackStrengthSnapshot(
            attackStrengthTicker,
            player.getAttackStrengthScale(0.0F),
            player.getAttackStrengthScale(0.5F),
            player.getCurrentItemAttackStrengthDelay()
        );
        // Mirrors the vanilla critical-hit movement conditions. The strength requirement of above
        // 0.9 is checked later, in prepareFullSwordDamage.
        boolean vanillaCriticalCandidate = player.fallDistance > 0.0F
            && !player.onGround()
            && !player.onClimbable()
            && !player.isInWater()
            && !player.hasEffect(MobEffects.BLINDNESS)
            && !player.isPassenger()
            && !player.isSprinting();
        // Vanilla sweep eligibility by movement: on the ground, not sprinting, and having moved
        // less than the player's speed this tick.
        boolean vanillaSweepMovementCandidate = !player.isSprinting()
            && player.onGround()
            && (double) (player.walkDist - player.walkDistO) < player.getSpeed();
        boolean vanillaSprintKnockbackCandidate = player.isSprinting();
        long gameTime = player.serverLevel().getGameTime();
        // The main-hand stack is copied, so later changes to the held item do not change what the
        // sequence uses.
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

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamagePostBudgetCommit(LivingDamageEvent.Post event) {
        // Runs at highest priority, before onLivingDamagePost and other listeners, so the budget
        // reservation of the current phantom hurt is committed as soon as damage has landed.
        commitCurrentDamageReservation(event);
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        // Stored armor wears only when the player actually lost health; hits fully absorbed to
        // zero cost nothing.
        if (event.getEntity() instanceof ServerPlayer damagedPlayer && event.getNewDamage() > 0) {
            applyArmorDurability(damagedPlayer);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // Every active aim pool that tracks this entity freezes its death position, so arrows
        // still queued aim at where it died.
        for (BowAimPool aimPool : ACTIVE_BOW_AIM_POOLS.values()) {
            aimPool.freezeDeathLocation(target);
        }
        // A dying player loses any pending volley and running sword sequences, and both cooldowns
        // are cleared.
        if (target instanceof ServerPlayer player) {
            cancelPendingBowVolley(player, true);
            cancelSwordSequences(player, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity();
        // Only projectiles registered in PHANTOM_PROJECTILES count; unrelated projectiles fall
        // through to the generic equivalent-damage check.
        PhantomProjectile projectile = direct instanceof Projectile directProjectile
            ? authoritativePhantomProjectile(directProjectile)
            : null;
        boolean equivalentDamage;
        if (projectile != null) {
            // The damage belongs to this projectile's own equivalent attack frame only when that
            // frame owns this projectile and the source matches it.
            boolean ownEquivalentFrame = PhantomEquivalentAttackContext.currentOwnsProjectile(projectile.projectile)
                && PhantomEquivalentAttackContext.matches(source);
            if (ownEquivalentFrame) {
                // Damage belonging to this projectile's own equivalent attack frame is scaled by that
                // frame instead of by the projectile's core scale.
                event.setAmount(PhantomEquivalentAttackContext.scale(source, event.getAmount()));
            } else {
                // Other damage from a phantom projectile is scaled by the projectile's core scale,
                // for example 10 at core scale 0.5 becomes 5.
                event.setAmount(PhantomEquivalentAttackContext.scaleAmount(event.getAmount(), projectile.coreScale));
            }
            // Projectile damage counts as equivalent damage, so it never draws from an effect
            // budget below.
            equivalentDamage = true;
        } else {
            equivalentDamage = PhantomEquivalentAttackContext.matches(source);
            if (equivalentDamage) {
                event.setAmount(PhantomEquivalentAttackContext.scale(source, event.getAmount()));
            }
        }

        EffectBudgetContext effectBudget = currentEffectBudget();
        // The budget only governs non-equivalent damage raised on this thread while a budget is
        // pushed and a phantom effect or projectile is involved.
        boolean budgetActive = !equivalentDamage
            && effectBudget != null
            && (phantomEffectDepth() > 0 || projectile != null);
        if (budgetActive) {
            // A single-settlement budget accepts only the hurt that beforeLivingHurt authorized;
            // any other hurt raised inside the strike is canceled.
            if (effectBudget.singleSettlement && !isAuthorizedSettlementHurt(event.getEntity(), effectBudget)) {
                event.setCanceled(true);
                return;
            }
            // The reservation is null once the budget is used up or claimed. Attaching fails
            // unless the top hurt state matches this target and budget. On either failure the
            // reservation is released (a null reservation is ignored) and the damage is canceled.
            EffectBudgetContext.DamageReservation reservation = effectBudget.reserveDamage(event.getAmount());
            if (reservation == null
                || !attachCurrentDamageReservation(event.getEntity(), effectBudget, reservation)) {
                effectBudget.releaseDamage(reservation);
                event.setCanceled(true);
                return;
            }
            // Damage is cut to what the budget allowed, for example a request of 10 against 6
            // remaining becomes 6.
            event.setAmount(reservation.amount());
        }
        boolean impactFeedbackAllowed = impactFeedbackAllowedFor(source);
        // A phantom hit without impact feedback leaves zero invulnerability ticks, so it does not
        // absorb the next hit on the same target.
        if ((isPhantomDamage(source) || budgetActive || equivalentDamage) && !impactFeedbackAllowed) {
            event.setInvulnerabilityTicks(0);
        }
    }

    /**
     * Called from the hurt path for every attempt. Only real, non-phantom projectile hits whose
     * attacker is a server player reach triggerBows.
     */
    public static void onLivingHurtAttempt(LivingEntity target, DamageSource source) {
        Entity direct = source.getDirectEntity();
        // Only real, non-phantom projectile hits trigger the stored bows.
        if (isPhantomDamage(source) || phantomEffectDepth() > 0) {
            return;
        }
        if (!(direct instanceof Projectile projectile)) {
            return;
        }
        // The damage source's player wins; otherwise the projectile owner counts when it is a
        // server player.
        ServerPlayer attacker = source.getEntity() instanceof ServerPlayer sourcePlayer
            ? sourcePlayer
            : projectile.getOwner() instanceof ServerPlayer projectileOwner ? projectileOwner : null;
        if (attacker == null) {
            return;
        }
        // Bow trigger failures are logged with rate limiting and never propagate into the hurt
        // call.
        try {
            triggerBows(attacker, target, projectile, source);
        } catch (RuntimeException | LinkageError exception) {
            recordBowCallbackFailure(ItemStack.EMPTY, projectile, "trigger", exception, 0L);
        }
    }

    public static void onPlayerAttackReleased(ServerPlayer attacker, LivingEntity target) {
        // triggerSwords checks that this release matches the swing recorded by onAttackEntity.
        triggerSwords(attacker, target);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        // The top hurt state belongs to the hurt now being finalized; with no state there is
        // nothing to clamp.
        HurtState state = currentThreadContext(HURT_STATES);
        if (state == null) {
            return;
        }
        // maximumFinalDamage stays NaN until a reservation is attached, so unbudgeted hurts are
        // left unclamped.
        if (!state.active || state.target != event.getEntity() || !Float.isFinite(state.maximumFinalDamage)) {
            return;
        }
        event.setNewDamage(clampFinalDamage(event.getNewDamage(), state.maximumFinalDamage));
    }

    /**
     * Non-finite or non-positive inputs give 0; otherwise the result is the smaller value. For
     * example (8, 5) gives 5, (3, 5) gives 3 and (NaN, 5) gives 0.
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
        // Knockback counts as phantom when a projectile impact or phantom effect is open, or when
        // the top active hurt state targets this entity.
        boolean phantomContext = currentProjectileContext() != null
            || phantomEffectDepth() > 0
            || state != null
                && state.active
                && state.target == event.getEntity();
        // Inside a phantom effect the scope's feedback flag decides; outside one, the matching
        // hurt state's suppression flag decides.
        boolean suppressImpactFeedback = phantomEffectDepth() > 0
            ? !currentImpactFeedbackAllowed()
            : state != null && state.active && state.target == event.getEntity() && state.suppressImpactFeedback;
        if (phantomContext && suppressImpactFeedback) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosionKnockback(ExplosionKnockbackEvent event) {
        // Explosions started by a registered phantom projectile are judged by that projectile's
        // feedback setting even outside its impact scope.
        Entity directSource = event.getExplosion().getDirectSourceEntity();
        PhantomProjectile sourceMarker = directSource instanceof Projectile projectile
            ? authoritativePhantomProjectile(projectile)
            : null;
        boolean suppressCurrentContext = (currentProjectileContext() != null || phantomEffectDepth() > 0)
            && !currentImpactFeedbackAllowed();
        boolean suppressRegisteredSource = sourceMarker != null && !sourceMarker.allowImpactFeedback;
        if ((suppressCurrentContext || suppressRegisteredSource)
            && event.getAffectedEntity() instanceof LivingEntity) {
            // Only living entities lose the knockback; other entities are still pushed.
            event.setKnockbackVelocity(Vec3.ZERO);
        }
    }

    /**
     * Returns true when the projectile was a registered phantom projectile and has been
     * unregistered and discarded, telling the caller to drop the hit; false leaves the hit to the
     * normal path.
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
            // Quarantine unregisters the projectile, releases its capacity slot and discards it in
            // one step.
            quarantinePhantomProjectile(marker);
        } catch (RuntimeException | LinkageError quarantineFailure) {
            // Fall back to dropping the registry entry and its capacity slot directly.
            if (exception != null) {
                exception.addSuppressed(quarantineFailure);
            }
            try {
                // The two-argument remove succeeds only while the entry still maps to this marker,
                // so the capacity slot is released at most once.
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
        // marker.expireTick stands in for the current tick if the projectile's level is not a
        // server level.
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
            // An empty or null weapon is keyed as minecraft:air, and a null projectile as
            // minecraft:empty, so every key has ids.
            ResourceLocation itemId = sourceWeapon == null || sourceWeapon.isEmpty()
                ? ResourceLocation.fromNamespaceAndPath("minecraft", "air")
                : BuiltInRegistries.ITEM.getKey(sourceWeapon.getItem());
            ResourceLocation projectileTypeId = projectile == null
                ? ResourceLocation.fromNamespaceAndPath("minecraft", "empty")
                : BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
            // A null or blank phase is keyed as unknown, so these failures still share one
            // rate-limit slot.
            String safePhase = phase == null || phase.isBlank() ? "unknown" : phase;
            BowCallbackFailureKey key = new BowCallbackFailureKey(itemId, projectileTypeId, safePhase);
            // Uses the projectile's level time when available, otherwise the fallback tick clamped
            // to at least 0.
            long now = projectile != null && projectile.level() instanceof ServerLevel level
                ? level.getGameTime()
                : Math.max(0L, fallbackTick);
            synchronized (NEXT_BOW_CALLBACK_WARNING) {
                // Long.MIN_VALUE as the default means the first failure of a signature always
                // logs.
                long nextWarning = NEXT_BOW_CALLBACK_WARNING.getOrDefault(key, Long.MIN_VALUE);
                if (now < nextWarning) {
                    return;
                }
                // For example, a failure at tick 5000 sets the next warning to 6200; repeats
                // before then are counted as logged and return silently.
                NEXT_BOW_CALLBACK_WARNING.put(key, now + BOW_CALLBACK_WARNING_INTERVAL_TICKS);
            }
            // The summary goes out as a warning and the stack trace only at debug level.
            PhantomEquipment.LOGGER.warn(
                "Stored phantom bow {} disabled one {} projectile during {} after a compatibility failure; the projectile was discarded instead of crashing the game.",
                itemId,
                projectileTypeId,
                safePhase
            );
            if (exception != null) {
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
        // Effect-view stacks must not report durability enchantments to any query, looting or not.
        if (PhantomArmorEffectView.isNonDurabilityEffectView(event.getStack())) {
            // Effect-view stacks never report durability enchantments.
            event.getEnchantments().removeIf(PhantomDurabilityEnchantments::isDurabilityEnchantment);
        }
        LootingContext context = currentThreadContext(LOOTING_CONTEXTS);
        if (context == null) {
            return;
        }
        // The override applies only while a loot-drop target has been pushed by beginLootDrops
        // inside a looting context.
        LivingEntity lootTarget = currentThreadContext(LOOT_DROP_TARGETS);
        if (lootTarget == null) {
            return;
        }
        ItemStack queriedStack = event.getStack();
        // The queried stack must be one of the context's exact weapon instances and the drop
        // target must be the hit entity. Otherwise unrelated enchantment queries would pick up the
        // override.
        if ((queriedStack != context.visibleWeapon && queriedStack != context.damageSourceWeapon)
            || lootTarget != context.target
            || !event.isTargetting(Enchantments.LOOTING)) {
            return;
        }
        // Sets looting to the captured level, replacing whatever level the stack reported, for
        // example 0 raised to 3.
        event.getHolder(Enchantments.LOOTING).ifPresent(looting -> event.getEnchantments().set(looting, context.level));
    }


    /**
     * A stored sword with its speed-adjusted damage weight. sourceWeapon is the projected weapon
     * in full-enhancement mode and EMPTY otherwise.
     */
    private record WeightedEntry(PhantomEquipmentApi.StoredEntry entry, double weight, ItemStack sourceWeapon) {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Handles projectiles spawned while a phantom projectile impact is being processed, such
        // as split or secondary projectiles, on the server only.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Projectile child)) return;

        PhantomProjectile parent = currentProjectileContext();
        // The parent itself and already registered projectiles are skipped, so re-joining entities
        // are not counted twice.
        if (parent == null || child == parent.projectile || PHANTOM_PROJECTILES.containsKey(child.getUUID())) return;

        Entity parentOwner = parent.projectile.getOwner();
        if (!(parentOwner instanceof ServerPlayer attacker)) return;

        Entity childOwner = child.getOwner();
        // An ownerless child is given the attacker as owner; a child owned by someone else stays
        // unregistered.
        if (childOwner == null) {
            child.setOwner(attacker);
        } else if (childOwner != attacker) {
            return;
        }
        if (child instanceof AbstractArrow arrow) {
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }

        // The child inherits the parent's weapon, scaling and feedback settings but gets its own
        // expiry 200 ticks from now.
        PhantomProjectile inherited = new PhantomProjectile(parent.owner, child,
                attacker.serverLevel().getGameTime() + 200L, parent.weapon,
                parent.attributeProjection,
                parent.fullStoredEnhancements,
                parent.coreScale,
                parent.allowImpactFeedback, parent.renderScalePercent,
                parent.visualMode,
                PhantomVisualDeliveryPolicy.inheritedProjectileMarker(parent.visualPolicy));
        // When the capacity tracker refuses the child it is discarded rather than left as an
        // untracked copy.
        if (!registerPhantomProjectile(inherited)) {
            child.discard();
            return;
        }
        broadcastProjectileVisual(inherited, attacker.serverLevel(), attacker);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Every schedule in this class is compared against the overworld's game time.
        long now = server.overworld().getGameTime();
        // Sequences advance before pruning and before bow actions, so this tick's sword hits still
        // see projectiles that expire this tick.
        tickSwordSequences(server, now);
        prunePhantomProjectiles(now);
        for (BowAimPool aimPool : ACTIVE_BOW_AIM_POOLS.values()) {
            // Live targets' anchors are refreshed before due actions read them, so launches aim at
            // current positions.
            aimPool.refreshTargets(server);
        }
        // The 64 and 8 match the global and per-player bow action limits.
        for (ScheduledAction action : SCHEDULED_ACTIONS.pollDue(now, 64, 8)) {
            execute(server, action);
        }
        if (!PENDING_BOW_SYNCS.isEmpty()) {
            // Iterates a copy, so a sync that touches the set cannot disturb the loop; offline
            // players are skipped and still cleared.
            for (UUID playerId : List.copyOf(PENDING_BOW_SYNCS)) {
                if (server.getPlayerList().getPlayer(playerId) instanceof ServerPlayer player) {
                    PhantomEquipmentSync.syncIfChanged(player);
                }
            }
            PENDING_BOW_SYNCS.clear();
        }
        // Attempts older than two ticks are dropped; triggerSwords accepts only those at most one
        // tick old anyway.
        MELEE_ATTEMPTS.entrySet().removeIf(entry -> now - entry.getValue().gameTime > 2L);
    }

    private static void prunePhantomProjectiles(long now) {
        // The iterator's own remove keeps the loop valid while entries are deleted.
        Iterator<PhantomProjectile> projectiles = PHANTOM_PROJECTILES.values().iterator();
        while (projectiles.hasNext()) {
            PhantomProjectile marker = projectiles.next();
            Projectile projectile = marker.projectile;
            // Projectiles already removed by the game only need their registry entry and capacity
            // slot released.
            if (projectile.isRemoved()) {
                projectiles.remove();
                PHANTOM_PROJECTILE_CAPACITY.release(marker.owner);
                continue;
            }
            // Expired projectiles are discarded even if still flying, and their slot is released.
            if (now > marker.expireTick) {
                projectile.discard();
                projectiles.remove();
                PHANTOM_PROJECTILE_CAPACITY.release(marker.owner);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MELEE_ATTEMPTS.clear();
        LAST_STARTED_SWORD_ACTIONS.clear();
        NEXT_SWORD_TRIGGER.clear();
        NEXT_BOW_TRIGGER.clear();
        ACTIVE_BOW_AIM_POOLS.clear();
        PENDING_BOW_SYNCS.clear();
        SCHEDULED_ACTIONS.clear();
        ACTIVE_SWORD_SEQUENCES.clear();
        SWORD_WORK_ALLOCATOR.clear();
        PHANTOM_PROJECTILES.clear();
        PHANTOM_PROJECTILE_CAPACITY.clear();
        NEXT_SWORD_CALLBACK_WARNING.clear();
        synchronized (NEXT_BOW_CALLBACK_WARNING) {
            NEXT_BOW_CALLBACK_WARNING.clear();
        }
        // Sequence ids restart, so the next id after a stop is 1.
        NEXT_SEQUENCE.set(0L);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().getUUID();
        MELEE_ATTEMPTS.remove(playerId);
        LAST_STARTED_SWORD_ACTIONS.remove(playerId);
        NEXT_SWORD_TRIGGER.remove(playerId);
        // A server player's volley and sequences are canceled with durability settled; for any
        // other player only the maps are cleared.
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelPendingBowVolley(player, true);
            cancelSwordSequences(player, true);
        } else {
            NEXT_BOW_TRIGGER.remove(playerId);
            ACTIVE_BOW_AIM_POOLS.remove(playerId);
            SCHEDULED_ACTIONS.removeOwner(playerId);
        }
        PENDING_BOW_SYNCS.remove(playerId);
        // Projectiles owned by the departing player are discarded and their capacity slots
        // released.
        Iterator<PhantomProjectile> projectiles = PHANTOM_PROJECTILES.values().iterator();
        while (projectiles.hasNext()) {
            PhantomProjectile marker = projectiles.next();
            if (!marker.owner.equals(playerId)) continue;
            marker.projectile.discard();
            projectiles.remove();
            PHANTOM_PROJECTILE_CAPACITY.release(marker.owner);
        }
    }

    private static void triggerSwords(ServerPlayer attacker, LivingEntity target) {
        long now = attacker.serverLevel().getGameTime();
        // Removing the attempt consumes it, so a second release without a new swing finds nothing.
        MeleeAttempt attempt = MELEE_ATTEMPTS.remove(attacker.getUUID());
        // The release must hit the recorded target within one tick of the swing, with a valid
        // strength snapshot and no sword cooldown active.
        if (attempt == null || !attempt.target.equals(target.getUUID())
                || now - attempt.gameTime > 1L
                || !attempt.attackStrengthSnapshot.isValid()
                || !canStartSwordSequence(now,
                NEXT_SWORD_TRIGGER.getOrDefault(attacker.getUUID(), 0L))) {
            return;
        }

        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(attacker);
        PhantomEquipmentValidator.EvaluationContext evaluationContext =
                PhantomEquipmentValidator.evaluationContext(attacker, storage);
        PhantomEquipmentRules rules = evaluationContext.rules();
        // Strength half a tick after the swing must reach the configured minimum, for example 0.9
        // rejects a spammed swing at 0.3.
        if (attempt.attackStrengthSnapshot.scaleAtHalfTick() < rules.phantomSwordMinimumAttackStrength()) return;
        PhantomMeleeActionStamp lastStartedAction = LAST_STARTED_SWORD_ACTIONS.get(attacker.getUUID());
        // Guards against one vanilla swing starting two sequences through repeated release
        // callbacks.
        if (attempt.actionStamp.sameAction(lastStartedAction)) return;
        List<PhantomEquipmentApi.StoredEntry> entries =
                PhantomEquipmentApi.getEffective(evaluationContext, PhantomEquipmentKind.SWORD);
        double scale = PhantomEquipmentCuriosHelper.weaponScale(attacker, PhantomEquipmentKind.SWORD);
        // Nothing starts without effective swords or with a non-finite or non-positive curios
        // scale.
        if (entries.isEmpty() || !Double.isFinite(scale) || scale <= 0.0D) {
            return;
        }

        List<WeightedEntry> weighted = new ArrayList<>(entries.size());
        List<PhantomEquipmentApi.StoredEntry> visualEntries = new ArrayList<>(entries.size());
        boolean fullStoredEnhancements = rules.useFullStoredEnhancements(PhantomEquipmentKind.SWORD);
        boolean inheritMainHandEnchantments =
                rules.useInheritedMainHandEnchantments(PhantomEquipmentKind.SWORD);
        ItemStack rawMainHandSource = attempt.mainHandWeapon;
        // The main hand's registry-resolved enchantments are read only when the rules allow
        // inheriting them.
        ItemStack enchantmentSource = inheritMainHandEnchantments
                ? PhantomWeaponCombat.gameplayEnchantmentSource(
                attacker.serverLevel(), rawMainHandSource)
                : ItemStack.EMPTY;
        for (PhantomEquipmentApi.StoredEntry entry : entries) {
            // In full-enhancement mode the weight comes from the projected source weapon;
            // otherwise it comes from the raw stored stack.
            ItemStack weightedWeapon = fullStoredEnhancements
                    ? PhantomWeaponCombat.phantomSourceWeapon(rules, entry.stack(), enchantmentSource, true,
                    inheritMainHandEnchantments)
                    : entry.stack();
            double weight = speedAdjustedSwordWeight(
                    rules, weightedWeapon, attempt.mainHandWeapon, fullStoredEnhancements);
            // The curios-scaled damage must be finite, positive and within float range. Otherwise
            // the sword is left out of both the damage list and the visuals, keeping their indices
            // aligned.
            double scaledDamage = weight * scale;
            if (Double.isFinite(scaledDamage) && scaledDamage > 0.0D && scaledDamage <= Float.MAX_VALUE) {
                weighted.add(new WeightedEntry(entry, weight,
                        fullStoredEnhancements ? weightedWeapon : ItemStack.EMPTY));
                visualEntries.add(entry);
            }
        }
        if (weighted.isEmpty()) return;

        PhantomEquipmentCombatSettings combatSettings =
                attacker.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS);
        PhantomEquipmentRules.SwordDamageMode damageMode = combatSettings.swordDamageMode();
        // launchesPerTick travels in the visual packet so clients pace their animation like the
        // server.
        int launchesPerTick = swordLaunchesPerTick(damageMode);
        int shotIntervalTicks = rules.phantomSwordShotIntervalTicks();
        PhantomEquipmentVisualSettings visualSettings =
                attacker.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).copy();
        // The visual packet is sent before the sequence exists, and is kept on the sequence for
        // replays and cancellation.
        long sequence = nextSequenceId();
        PacketPhantomWeaponVisual visualPacket = sendVisual(attacker, target, PhantomEquipmentKind.SWORD,
                sequence, visualEntries,
                ordinal -> swordLaunchDelay(damageMode, ordinal, shotIntervalTicks),
                launchesPerTick, visualSettings);
        PhantomEquipmentRules.DurabilityMode durability = rules.swordDurabilityMode();
        // Durability enchantments come from the real main hand and are shared by every sword in
        // the sequence.
        net.minecraft.world.item.enchantment.ItemEnchantments durabilityEnchantments =
                PhantomDurabilityEnchantments.weaponDurabilityEnchantments(
                        attacker.serverLevel(), rawMainHandSource,
                        rules.inheritMainHandDurabilityEnchantments(PhantomEquipmentKind.SWORD));
        List<ActiveSword> activeSwords = new ArrayList<>(weighted.size());
        // The loop index becomes each sword's visualIndex and launch ordinal, matching the order
        // of the visual entries.
        for (int index = 0; index < weighted.size(); index++) {
            WeightedEntry entry = weighted.get(index);
            // The weight is the per-sword base damage; the curios scale is applied separately as
            // finalDamageScale.
            float damage = (float) entry.weight;
            double finalDamageScale = scale;
            ItemStack sourceWeapon = fullStoredEnhancements
                    ? entry.sourceWeapon
                    : PhantomWeaponCombat.phantomSourceWeapon(rules, entry.entry.stack(),
                    enchantmentSource, false, inheritMainHandEnchantments);
            // Attribute projection is captured only in full-enhancement mode, where the stored
            // sword's attributes replace the player's during callbacks.
            PhantomWeaponAttributeProjection.Snapshot attributeProjection = fullStoredEnhancements
                    ? PhantomWeaponAttributeProjection.capture(attacker, sourceWeapon)
                    : null;
            // The attack speed of the source weapon itself, falling back to the attribute default
            // when it has none.
            double intrinsicAttackSpeed = PhantomWeaponAttributeProjection.mainHandAttributeValue(
                    rules, sourceWeapon, Attributes.ATTACK_SPEED,
                    Attributes.ATTACK_SPEED.value().getDefaultValue(), fullStoredEnhancements);
            double projectedAttackSpeed = attributeProjection == null
                    ? intrinsicAttackSpeed
                    : attributeProjection.valueOr(Attributes.ATTACK_SPEED, intrinsicAttackSpeed);
            // Full-enhancement swords get a strength snapshot rescaled to their own attack speed;
            // otherwise all swords share the swing snapshot.
            PhantomAttackStrengthSnapshot swordAttackStrengthSnapshot = fullStoredEnhancements
                    ? attempt.attackStrengthSnapshot.withAttackSpeed(projectedAttackSpeed)
                    : attempt.attackStrengthSnapshot;
            activeSwords.add(new ActiveSword(index,
                    swordLaunchDelay(damageMode, index, shotIntervalTicks),
                    entry.entry.slot(),
                    entry.entry.stack().copy(), sourceWeapon, rules,
                    fullStoredEnhancements, attributeProjection, swordAttackStrengthSnapshot,
                    durabilityEnchantments,
                    damage, finalDamageScale));
        }
        // Endpoints are fixed at launch and later interpolated toward the live positions as the
        // sequence advances.
        Vec3 targetAnchor = PhantomSwordPath.targetAnchor(
                target.position(), target.getBbHeight());
        Vec3 playerEndpoint = PhantomSwordPath.playerEndpoint(attacker.position(),
                PhantomSwordPath.attackerAnchorHeight(attacker.getBbHeight()),
                targetAnchor, attacker.getLookAngle());
        Vec3 targetEndpoint = PhantomSwordPath.targetEndpoint(playerEndpoint, targetAnchor);
        ACTIVE_SWORD_SEQUENCES.add(new ActiveSwordSequence(now, attacker.getUUID(),
                attacker.level().dimension(),
                target.getUUID(), sequence, damageMode, List.copyOf(activeSwords), durability,
                attempt.attackStrengthSnapshot,
                attempt.vanillaCriticalCandidate,
                attempt.vanillaSweepMovementCandidate,
                attempt.vanillaSprintKnockbackCandidate,
                rules.allowPhantomSwordImpactFeedback(),
                playerEndpoint, targetEndpoint, targetAnchor, visualPacket));
        // Stamp and cooldown are recorded only after the sequence is queued, so a trigger that
        // returned early charges no cooldown.
        LAST_STARTED_SWORD_ACTIONS.put(attacker.getUUID(), attempt.actionStamp);
        NEXT_SWORD_TRIGGER.put(attacker.getUUID(), nextSwordSequenceTick(now,
                rules.phantomSwordMinimumTriggerIntervalTicks()));
    }

    static boolean canStartSwordSequence(long now, long nextTriggerTick) {
        // For example, now 100 and next trigger 100 may start; now 99 may not.
        return now >= nextTriggerTick;
    }

    static long nextSwordSequenceTick(long now, int configuredMinimumIntervalTicks) {
        // Negative configured intervals clamp to 0; for example now 100 with interval 10 gives
        // 110.
        return now + Math.max(0, configuredMinimumIntervalTicks);
    }

    private static int swordLaunchesPerTick(PhantomEquipmentRules.SwordDamageMode mode) {
        // MULTI launches swords one per tick; other modes launch four per tick.
        return mode == PhantomEquipmentRules.SwordDamageMode.MULTI ? 1 : 4;
    }

    private static int swordLaunchDelay(PhantomEquipmentRules.SwordDamageMode mode, int ordinal,
                                        int shotIntervalTicks) {
        // Negative ordinals are treated as 0.
        int safeOrdinal = Math.max(0, ordinal);
        if (mode != PhantomEquipmentRules.SwordDamageMode.MULTI) {
            // Non-MULTI modes launch four swords per tick, for example ordinal 9 gets delay 2.
            return safeOrdinal / 4;
        }
        int safeInterval = Math.max(0, Math.min(10, shotIntervalTicks));
        // MULTI clamps the interval to 0..10. An interval of 0 falls back to four per tick;
        // interval 3 gives ordinal 9 a delay of 27; an interval of 25 clamps to 10, giving 90.
        return safeInterval == 0 ? safeOrdinal / 4 : safeOrdinal * safeInterval;
    }

    private static void triggerBows(ServerPlayer attacker, LivingEntity target, Projectile sourceProjectile, DamageSource source) {
        // Phantom projectiles and projectiles marked as phantom descendants never trigger another
        // volley, which prevents chains.
        if (isPhantomProjectile(sourceProjectile)
                || PhantomProjectileProvenance.suppressesPhantomRetrigger(sourceProjectile)) return;
        ItemStack sourceWeapon = resolveBowSourceWeapon(source, sourceProjectile);
        if (sourceWeapon == null || sourceWeapon.isEmpty() || !PhantomEquipmentValidator.isBow(sourceWeapon)) return;
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(attacker);
        PhantomEquipmentValidator.EvaluationContext evaluationContext =
                PhantomEquipmentValidator.evaluationContext(attacker, storage);
        PhantomEquipmentRules rules = evaluationContext.rules();
        PhantomBowChargeSnapshot sourceCharge = PhantomProjectileProvenance.sourceCharge(sourceProjectile);
        // The source projectile's draw charge must meet the configured minimum percent.
        if (!sourceCharge.meetsMinimumPercent(rules.phantomBowMinimumChargePercent())) return;
        long now = attacker.serverLevel().getGameTime();
        BowAimPool pendingAimPool = ACTIVE_BOW_AIM_POOLS.get(attacker.getUUID());
        // While a volley still has queued actions, further hits only add their targets to its aim
        // pool.
        if (pendingAimPool != null && pendingAimPool.hasPendingActions()) {
            pendingAimPool.tryRememberHit(attacker, sourceWeapon, sourceProjectile, target, now);
            return;
        }
        // A finished pool is unregistered and its per-trigger durability settled before a new
        // volley starts.
        if (pendingAimPool != null) {
            ACTIVE_BOW_AIM_POOLS.remove(attacker.getUUID(), pendingAimPool);
            settleBowTriggerDurability(attacker, pendingAimPool);
        }
        // Actions still queued or a running bow cooldown block a new trigger.
        if (SCHEDULED_ACTIONS.hasPending(attacker.getUUID())) return;
        if (now < NEXT_BOW_TRIGGER.getOrDefault(attacker.getUUID(), 0L)) return;
        List<PhantomEquipmentApi.StoredEntry> entries =
                PhantomEquipmentApi.getEffective(evaluationContext, PhantomEquipmentKind.BOW);
        // The curios scale is scaled by the source charge; a non-positive result fires nothing.
        double scale = sourceCharge.scaleCore(PhantomEquipmentCuriosHelper.weaponScale(attacker, PhantomEquipmentKind.BOW));
        if (entries.isEmpty() || scale <= 0.0) return;
        boolean fullStoredEnhancements = rules.useFullStoredEnhancements(PhantomEquipmentKind.BOW);
        boolean inheritMainHandEnchantments = rules.useInheritedMainHandEnchantments(PhantomEquipmentKind.BOW);
        ItemStack enchantmentSource = inheritMainHandEnchantments
                ? gameplayEnchantmentSource(attacker.serverLevel(), sourceWeapon) : ItemStack.EMPTY;
        PhantomEquipmentCombatSettings combatSettings =
                attacker.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS);
        PhantomEquipmentRules.BowDamageMode damageMode = combatSettings.bowDamageMode();
        boolean allowImpactFeedback = bowImpactFeedbackAllowed(
                damageMode, rules.allowPhantomBowImpactFeedback());
        PhantomEquipmentRules.DurabilityMode durability = rules.bowDurabilityMode();
        int interval = rules.phantomBowShotIntervalTicks();
        PhantomEquipmentVisualSettings visualSettings =
                attacker.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).copy();
        // First and last launch ticks bound the window in which the pool accepts hits from sibling
        // projectiles.
        long firstLaunchTick = now + bowLaunchDelayTicks(damageMode, interval, 0);
        long lastLaunchTick = now + bowLaunchDelayTicks(damageMode, interval, entries.size() - 1);
        BowAimPool aimPool = new BowAimPool(attacker, sourceWeapon.getItem(), sourceProjectile, target,
                firstLaunchTick, lastLaunchTick, entries.size());
        ACTIVE_BOW_AIM_POOLS.put(attacker.getUUID(), aimPool);
        // Each effective stored bow becomes one scheduled action in the same pool, with its own
        // delay.
        for (int index = 0; index < entries.size(); index++) {
            PhantomEquipmentApi.StoredEntry entry = entries.get(index);
            long delay = bowLaunchDelayTicks(damageMode, interval, index);
            long dueTick = now + delay;
            // Each action gets its own phantom copy of the stored bow, optionally merged with the
            // real bow's enchantments.
            ItemStack actionWeapon = phantomSourceWeapon(rules,
                    entry.stack(), enchantmentSource,
                    fullStoredEnhancements, inheritMainHandEnchantments);
            ItemEnchantments durabilityEnchantments =
                    PhantomDurabilityEnchantments.weaponDurabilityEnchantments(attacker.serverLevel(), sourceWeapon,
                            rules.inheritMainHandDurabilityEnchantments(PhantomEquipmentKind.BOW));
            SCHEDULED_ACTIONS.add(attacker.getUUID(), dueTick, new ScheduledAction(
                    dueTick, attacker.getUUID(), aimPool, PhantomEquipmentKind.BOW, entry.slot(),
                    entry.stack().copy(), actionWeapon, durabilityEnchantments, fullStoredEnhancements,
                    scale, allowImpactFeedback, durability,
                    weaponRenderScalePercent(visualSettings, PhantomEquipmentKind.BOW, entry.slot()),
                    visualSettings.bowVisualMode(),
                    visualSettings.isSlotVisible(PhantomEquipmentKind.BOW, entry.slot())));
        }
        // For example, MULTI with interval 2 and 5 bows lasts 13 ticks; with a minimum interval of
        // 20 the cooldown is 20.
        int volleyTicks = bowVolleyDurationTicks(damageMode, interval, entries.size());
        NEXT_BOW_TRIGGER.put(attacker.getUUID(), now + Math.max(
                rules.phantomBowMinimumTriggerIntervalTicks(), volleyTicks));
    }

    private static ItemStack resolveBowSourceWeapon(DamageSource source, Projectile projectile) {
        // Tries, in order, the damage source's weapon, the projectile's weapon and the weapon
        // captured at launch, taking the first that is a bow.
        ItemStack damageWeapon = source.getWeaponItem();
        if (damageWeapon != null && !damageWeapon.isEmpty() && PhantomEquipmentValidator.isBow(damageWeapon)) {
            return damageWeapon;
        }
        ItemStack projectileWeapon;
        try {
            // getWeaponItem can throw on third-party projectiles; that is treated as no weapon.
            projectileWeapon = projectile.getWeaponItem();
        } catch (RuntimeException | LinkageError ignored) {
            projectileWeapon = ItemStack.EMPTY;
        }
        if (projectileWeapon != null && !projectileWeapon.isEmpty()
                && PhantomEquipmentValidator.isBow(projectileWeapon)) {
            return projectileWeapon;
        }
        ItemStack capturedSource = PhantomProjectileProvenance.sourceWeapon(projectile);
        if (!capturedSource.isEmpty() && PhantomEquipmentValidator.isBow(capturedSource)) {
            return capturedSource;
        }
        // With no bow anywhere, a non-bow stack or EMPTY is returned and the caller rejects it.
        return damageWeapon != null && !damageWeapon.isEmpty() ? damageWeapon : projectileWeapon;
    }

    private static float saturatingPositiveFloat(double value) {
        // NaN and non-positive values give 0, values at or above Float.MAX_VALUE saturate, so 1e40
        // becomes about 3.4e38.
        if (Double.isNaN(value) || value <= 0.0) return 0F;
        if (value >= Float.MAX_VALUE) return Float.MAX_VALUE;
        return (float) value;
    }

    // Launches start after a 3-tick buffer; without a shot interval, 8 bows fire per tick.
    static long bowLaunchDelayTicks(
            PhantomEquipmentRules.BowDamageMode damageMode,
            int shotIntervalTicks,
            int sequenceIndex
    ) {
        // SINGLE ignores the shot interval: index 9 launches at 3 + 9 / 8 = 4.
        if (damageMode == PhantomEquipmentRules.BowDamageMode.SINGLE) {
            return 3
                    + Math.max(0, sequenceIndex) / 8;
        }
        // With interval 0, index 9 launches at 4; with interval 2, at 3 + 18 = 21. The
        // multiplication is done in long.
        return 3L + (shotIntervalTicks == 0
                ? sequenceIndex / 8
                : sequenceIndex * (long) shotIntervalTicks);
    }

    static int bowVolleyDurationTicks(
            PhantomEquipmentRules.BowDamageMode damageMode,
            int shotIntervalTicks,
            int bowCount
    ) {
        // SINGLE lasts 3 plus the number of eight-bow batches, for example 9 bows give 3 + 2 = 5.
        if (damageMode == PhantomEquipmentRules.BowDamageMode.SINGLE) {
            return 3
                    + Math.max(1, (bowCount + 8 - 1) / 8);
        }
        // For example, interval 2 with 5 bows gives 13; a count of 0 still gives 4 because of the
        // max with 1.
        return 3
                + (shotIntervalTicks == 0
                ? Math.max(1, (bowCount + 8 - 1) / 8)
                : Math.max(1, bowCount * shotIntervalTicks));
    }

    static boolean bowImpactFeedbackAllowed(
            PhantomEquipmentRules.BowDamageMode damageMode,
            boolean configAllows
    ) {
        // SINGLE mode never allows impact feedback, whatever the config says.
        return damageMode != PhantomEquipmentRules.BowDamageMode.SINGLE && configAllows;
    }

    private static void execute(MinecraftServer server, ScheduledAction action) {
        // Starts as FAILED, so the catch and finally blocks see no projectiles if the spawn never
        // ran.
        BowSpawnResult result = BowSpawnResult.FAILED;
        try {
            // Every exit, including these early returns, passes through the finally block, so each
            // action is counted toward the pool's completion.
            if (action.aimPool.isCanceled()) return;
            ServerPlayer attacker = server.getPlayerList().getPlayer(action.attacker);
            if (attacker == null || !attacker.isAlive()
                    || action.kind != PhantomEquipmentKind.BOW) return;
            // An attacker who changed dimension cancels the whole volley instead of firing into
            // the wrong level.
            if (!action.aimPool.matchesDimension(attacker)) {
                cancelPendingBowVolley(attacker, true);
                return;
            }
            PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(attacker);
            // The stored slot must still lie in the bow range of the storage.
            if (action.storageSlot < action.kind.start()
                    || action.storageSlot >= action.kind.endExclusive()) {
                return;
            }
            ItemStack current = storage.getStackInSlot(action.storageSlot);
            // The slot must still hold the same item and components as at trigger time, and it
            // must still be allowed to take effect.
            if (current.isEmpty()
                    || !ItemStack.isSameItemSameComponents(current, action.expectedStoredStack)
                    || !PhantomEquipmentValidator.canRemainEffective(
                            attacker, storage, action.storageSlot, current)) {
                return;
            }
            // With no capacity left the shot is skipped without touching the weapon.
            if (PHANTOM_PROJECTILE_CAPACITY.remaining(attacker.getUUID()) <= 0) return;
            List<PhantomBowTargeting.AimCandidate> aimCandidates = action.aimPool.aimCandidates(attacker);
            if (aimCandidates.isEmpty()) return;
            result = spawnBowProjectiles(attacker, aimCandidates,
                    action.sourceWeapon, action.fullStoredEnhancements,
                    action.coreScale, action.allowImpactFeedback,
                    action.renderScalePercent, action.bowVisualMode,
                    action.renderEnabled);
            // The weapon state and durability change only after at least one projectile was
            // registered.
            if (result.succeeded()) settleSuccessfulBowAction(attacker, storage, action, result);
        } catch (RuntimeException | LinkageError exception) {
            // If settlement throws after a successful spawn, the projectiles just fired are
            // unregistered and discarded.
            if (result.succeeded()) rollbackCapturedBowProjectiles(result.projectiles());
            recordBowCallbackFailure(action.sourceWeapon,
                    result.projectiles().isEmpty() ? null : result.projectiles().getFirst(),
                    "scheduled-action", exception, 0L);
        } finally {
            try {
                // The last action of a live pool unregisters it and settles its per-trigger
                // durability.
                if (action.aimPool.completeAction()) {
                    ACTIVE_BOW_AIM_POOLS.remove(action.attacker, action.aimPool);
                    settleBowTriggerDurability(server, action.attacker, action.aimPool);
                }
            } catch (RuntimeException | LinkageError exception) {
                // If completion or settlement fails, the volley is torn down entirely so nothing
                // stays queued against a broken pool.
                action.aimPool.cancelPendingActions();
                SCHEDULED_ACTIONS.removeOwner(action.attacker);
                ACTIVE_BOW_AIM_POOLS.remove(action.attacker, action.aimPool);
                rollbackCapturedBowProjectiles(result.projectiles());
                recordBowCallbackFailure(action.sourceWeapon, null, "scheduled-cleanup", exception, 0L);
            }
        }
    }

    /**
     * Outcome of one launch: success, the lifecycle's weapon state to store back, whether use
     * replaced the weapon, and the registered projectiles.
     */
    private record BowSpawnResult(
            boolean succeeded,
            ItemStack weaponState,
            boolean consumedByUseReplacement,
            List<Projectile> projectiles
    ) {
        /**
         * Shared failure value with an empty weapon state and no projectiles.
         */
        private static final BowSpawnResult FAILED =
                new BowSpawnResult(false, ItemStack.EMPTY, false, List.of());

        /**
         * The weapon state is normalized to EMPTY or a single-count copy. List.copyOf makes the
         * projectile list immutable and rejects null elements.
         * A null projectile list becomes an empty list.
         */
        private BowSpawnResult {
            weaponState = weaponState == null || weaponState.isEmpty() ? ItemStack.EMPTY
                    : PhantomArmorEffectView.copyWithCountPreservingNonDurabilityEffectView(
                    weaponState, 1);
            projectiles = projectiles == null ? List.of() : List.copyOf(projectiles);
        }
    }

    /**
     * Groups visual cancellations by dimension and attacker entity id, so each audience gets one
     * packet.
     */
    private record SwordVisualCancellationAudience(ResourceKey<Level> dimension, int attackerEntityId) {}

    /**
     * One sword's sampled blade segments over this tick's interval with their bounding box, used
     * for path hit tests.
     */
    private record SwordSweep(ActiveSword sword, List<PhantomSwordPath.BladeSegment> samples, AABB bounds) {}

    /// In per-trigger durability mode one of these candidates is chosen at random
    /// to take the durability cost.
    private record WeaponDurabilityCandidate(
            int storageSlot,
            ItemStack expectedStoredStack,
            ItemEnchantments durabilityEnchantments,
            boolean fullStoredEnhancements) {}

    /**
     * Writes the fired bow's resulting state back into storage: a consumed weapon, wear, or a new
     * lifecycle state.
     */
    private static void settleSuccessfulBowAction(
            ServerPlayer player,
            PhantomEquipmentStorage storage,
            ScheduledAction action,
            BowSpawnResult result) {
        // Bails out if the slot changed during the launch, so a swapped item is never damaged.
        ItemStack current = storage.getStackInSlot(action.storageSlot);
        if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, action.expectedStoredStack)) {
            return;
        }

        // PER_ITEM costs one durability per successful shot; other modes cost nothing here.
        int durabilityCost = action.durability == PhantomEquipmentRules.DurabilityMode.PER_ITEM
                ? 1
                : 0;
        boolean chargeDurability = durabilityCost > 0 && current.isDamageableItem();
        int appliedDurabilityCost = chargeDurability ? durabilityCost : 0;
        boolean lifecycleConsumedWeapon = result.consumedByUseReplacement();
        PhantomEquipmentRules currentRules = PhantomEquipmentValidator.evaluationContext(player, storage).rules();
        // The transaction applies the mutation to a working copy and only commits when the result
        // passes the storage network budget check.
        PhantomWeaponStateTransaction.Prepared prepared = PhantomWeaponStateTransaction.prepare(
                currentRules,
                current,
                result.weaponState(),
                working -> {
                    // A weapon consumed by use is shrunk to nothing instead of being damaged.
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
        // Storage is written only on commit, and the player is queued for one sync at the end of
        // the tick.
        if (prepared.committed()) {
            storage.setStackInSlot(action.storageSlot, prepared.candidate());
            PENDING_BOW_SYNCS.add(player.getUUID());
        }
        boolean lifecycleRequested = result.weaponState() != null && !result.weaponState().isEmpty();
        // A pending lifecycle replacement that was rejected blocks the per-trigger candidate, so a
        // stale stack is not charged later.
        boolean lifecycleReady = !lifecycleRequested || prepared.lifecycleAccepted();
        ItemStack postLifecycle = storage.getStackInSlot(action.storageSlot);
        // In PER_TRIGGER mode each successful shot offers its bow; when the volley completes,
        // settleBowTriggerDurability charges one of them chosen at random.
        if (action.durability == PhantomEquipmentRules.DurabilityMode.PER_TRIGGER
                && lifecycleReady
                && !lifecycleConsumedWeapon
                && !postLifecycle.isEmpty()
                && postLifecycle.isDamageableItem()) {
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
            // Changing dimension cancels volleys and sequences like death does, including clearing
            // cooldowns.
            cancelPendingBowVolley(player, true);
            cancelSwordSequences(player, true);
        }
    }

    private static void cancelPendingBowVolley(ServerPlayer player, boolean clearCooldown) {
        UUID playerId = player.getUUID();
        // The pool is removed and queued actions dropped before cancel, so no action can run
        // against it afterward.
        BowAimPool aimPool = ACTIVE_BOW_AIM_POOLS.remove(playerId);
        SCHEDULED_ACTIONS.removeOwner(playerId);
        if (aimPool != null) {
            aimPool.cancelPendingActions();
            // Shots already fired still settle their per-trigger durability.
            settleBowTriggerDurability(player, aimPool);
        }
        if (clearCooldown) {
            NEXT_BOW_TRIGGER.remove(playerId);
        }
    }

    private static void cancelSwordSequences(ServerPlayer player, boolean clearCooldown) {
        UUID playerId = player.getUUID();
        // Any pending swing is dropped; cooldowns are cleared only when requested.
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
        // No server or no attacker id means there is nothing to cancel.
        if (server == null || attackerId == null) {
            return;
        }
        Map<SwordVisualCancellationAudience, Long> visualCutoffs = new HashMap<>();
        List<ActiveSwordSequence> ownedSequences = new ArrayList<>();
        // Only flags change here; the list's structure stays the same, so an iterator open in
        // tickSwordSequences remains usable.
        for (ActiveSwordSequence sequence : ACTIVE_SWORD_SEQUENCES) {
            if (!sequence.attacker.equals(attackerId)) {
                continue;
            }
            sequence.cancelRequested = true;
            ownedSequences.add(sequence);
            // Only sequences that rendered something and have not yet sent a cancel contribute.
            // For each audience the highest sequence id becomes the cutoff.
            if (!sequence.visualCancellationSent && sequence.visualPacket.renderEnabled().contains(true)) {
                SwordVisualCancellationAudience audience = new SwordVisualCancellationAudience(
                        sequence.dimension,
                        sequence.visualPacket.attackerId());
                visualCutoffs.merge(audience, sequence.sequenceId, Math::max);
            }
            // Marked sent even for invisible sequences, so a later cancellation never sends for
            // them.
            sequence.visualCancellationSent = true;
        }
        broadcastSwordVisualCancellations(server, visualCutoffs);
        // Durability is settled once per sequence. With a null player, settleSwordDurabilityOnce
        // marks the sequence settled without charging.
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
            if (level == null) {
                continue;
            }
            PacketCancelPhantomSwordVisual packet = new PacketCancelPhantomSwordVisual(
                    audience.attackerEntityId(),
                    cancellation.getValue());
            for (ServerPlayer recipient : level.players()) {
                // Every player in the dimension receives the cutoff, since anyone there may have
                // rendered the sequence.
                PacketDistributor.sendToPlayer(recipient, packet);
            }
        }
    }

    private static void settleBowTriggerDurability(MinecraftServer server, UUID playerId, BowAimPool aimPool) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            // An offline player's candidate is taken and dropped, so the pool is emptied without
            // charging durability.
            aimPool.takeDurabilityCandidate(ignored -> 0);
            return;
        }
        settleBowTriggerDurability(player, aimPool);
    }

    private static void settleBowTriggerDurability(ServerPlayer player, BowAimPool aimPool) {
        // Takes one remembered candidate, picked with the player's random source.
        WeaponDurabilityCandidate candidate = aimPool.takeDurabilityCandidate(bound -> player.getRandom().nextInt(bound));
        if (candidate == null) {
            return;
        }

        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        // The budget session tracks storage replacements made during this settlement against the
        // wire budget.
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
        // The stored stack must still match the candidate's snapshot exactly and be damageable.
        ItemStack current = storage.getStackInSlot(candidate.storageSlot);
        if (current.isEmpty()
                || !current.isDamageableItem()
                || !ItemStack.isSameItemSameComponents(current, candidate.expectedStoredStack)) {
            return false;
        }

        ItemStack expected = current.copy();
        // Damages a copy by one point; the budget session must admit the replacement.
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
        // Commits only if the slot still equals the copy taken before the mutation and the budget
        // records the replacement.
        boolean committed = prepared.committed()
                && ItemStack.matches(storage.getStackInSlot(candidate.storageSlot), expected)
                && replacementBudget.commit(candidate.storageSlot, prepared.candidate());
        if (committed) {
            storage.setStackInSlot(candidate.storageSlot, prepared.candidate());
        }
        return committed;
    }

    private static void tickSwordSequences(MinecraftServer server, long now) {
        // With no sequences, the allocator's round-robin state is reset.
        if (ACTIVE_SWORD_SEQUENCES.isEmpty()) {
            SWORD_WORK_ALLOCATOR.clear();
            return;
        }

        // Canceled sequences are left out of the allocation so they take no work share.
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
            // Durability was already handled when cancellation was requested; this call only
            // confirms the sequence is settled.
            if (sequence.cancelRequested) {
                settleSwordDurabilityOnce(null, sequence);
                sequences.remove();
                continue;
            }

            ServerPlayer attacker = server.getPlayerList().getPlayer(sequence.attacker);
            // An offline attacker's sequences are canceled without charging durability, since the
            // settlement player is null.
            if (attacker == null) {
                requestSwordSequenceCancellation(server, sequence.attacker, null);
                sequences.remove();
                continue;
            }
            // A dead attacker or one in another dimension cancels with durability settled for
            // strikes already made.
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
            // A strike may request cancellation mid-tick, so both finished and canceled sequences
            // settle and leave the list here.
            if (sequence.cancelRequested || finished) {
                settleSwordDurabilityOnce(attacker, sequence);
                sequences.remove();
            }
        }
    }

    private static boolean advanceSwordSequence(ServerPlayer attacker, ActiveSwordSequence sequence, long now, int workBudget) {
        // Local time is ticks since the sequence started, never negative.
        double currentLocalTime = Math.max(0.0, now - sequence.startTick);
        double sequenceEnd = sequence.endLocalTime();
        ServerLevel level = attacker.serverLevel();
        Entity trackedTarget = level.getEntity(sequence.target);
        // The anchor follows the target while it exists; after it is gone, sweeps aim at its last
        // known anchor.
        if (trackedTarget != null && !trackedTarget.isRemoved()) {
            sequence.lastTargetAnchor = PhantomSwordPath.targetAnchor(trackedTarget.position(), trackedTarget.getBbHeight());
        }

        // Beyond 24 blocks the sequence reports itself finished and is settled.
        if (attacker.position().distanceToSqr(sequence.lastTargetAnchor) > 24.0 * 24.0) {
            return true;
        }

        Vec3 currentPlayerEndpoint = PhantomSwordPath.playerEndpoint(
                attacker.position(),
                PhantomSwordPath.attackerAnchorHeight(attacker.getBbHeight()),
                sequence.lastTargetAnchor,
                attacker.getLookAngle());
        Vec3 currentTargetEndpoint = PhantomSwordPath.targetEndpoint(currentPlayerEndpoint, sequence.lastTargetAnchor);

        // Sweeps never process past the sequence's end, however late the tick.
        double intervalEnd = Math.min(currentLocalTime, sequenceEnd);
        int remainingWork = Math.max(0, workBudget);
        // Without work budget no validity cache is built, and every contribution check returns
        // empty.
        SwordValidityCache swordValidity = remainingWork > 0 ? new SwordValidityCache(attacker) : null;
        // Designated-target settlements take work first; path sweeps get what remains.
        int designatedWork = settleDesignatedTarget(attacker, sequence, trackedTarget, intervalEnd, remainingWork,
                swordValidity);
        remainingWork = Math.max(0, remainingWork - designatedWork);
        List<SwordSweep> sweeps = collectSwordSweeps(
                sequence,
                intervalEnd,
                currentLocalTime,
                currentPlayerEndpoint,
                currentTargetEndpoint,
                remainingWork);
        // All sweep bounds are merged, so one entity query serves every sword in the sequence.
        AABB queryBounds = null;
        for (SwordSweep sweep : sweeps) {
            queryBounds = queryBounds == null ? sweep.bounds : union(queryBounds, sweep.bounds);
        }
        if (queryBounds != null) {
            // Candidates pass the AoE policy with the designated target excluded, and at most 256
            // of them are kept.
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
        // No work or no swords means no sweeps and no change to any sword's progress.
        if (workBudget <= 0 || sequence.swords.isEmpty()) {
            return List.of();
        }

        // Flight time of one sword in ticks, 100/7.
        double duration = 14.285714285714286;
        // Only swords with an unprocessed active interval are worth a slot in this tick's work budget.
        PhantomSwordWorkPlanner.IndexPlan plan = PhantomSwordWorkPlanner.plan(
                sequence.swords.size(),
                sequence.nextAoeSwordIndex,
                Math.min(workBudget, 64),
                index -> {
                    ActiveSword candidateSword = sequence.swords.get(index);
                    // A sword is worth a slot only if its clipped end time lies beyond what has
                    // already been processed.
                    double candidateEnd = Math.min(intervalEnd, candidateSword.launchDelay + duration);
                    return candidateEnd > candidateSword.aoeProcessedUntil + 1e-06;
                });
        // The cursor persists across ticks, so sequences larger than the budget sweep their swords
        // in turns.
        sequence.nextAoeSwordIndex = plan.nextCursor();
        List<SwordSweep> sweeps = new ArrayList<>(plan.indices().size());
        for (Integer swordIndex : plan.indices()) {
            ActiveSword sword = sequence.swords.get(swordIndex);
            // The interval starts at launch or where the previous pass stopped, whichever is
            // later.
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
            // Endpoints advance even when the interval is empty, keeping the interpolation
            // anchored to the processed time.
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
        // An interval shorter than the tolerance produces no sweep.
        if (activeEnd <= activeStart + 1e-06) {
            return null;
        }

        double span = activeEnd - activeStart;
        // Longer intervals get more samples, capped at 16.
        int subdivisions = PhantomSwordWorkPlanner.subdivisionCount(span, 16, 16);
        List<PhantomSwordPath.BladeSegment> samples = new ArrayList<>(subdivisions + 1);
        AABB bounds = null;
        for (int sample = 0; sample <= subdivisions; sample++) {
            // With zero subdivisions the single sample sits at the interval's end.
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
            // Progress runs from 0 at launch to 1 at the end of flight; for example launchDelay 2
            // at local time 9.142857 gives 0.5.
            double progress = (localTime - sword.launchDelay) / duration;
            PhantomSwordPath.BladeSegment blade = PhantomSwordPath.blade(PhantomSwordPath.pose(
                    playerEndpoint,
                    targetEndpoint,
                    sequence.sequenceId,
                    sword.visualIndex,
                    progress));
            samples.add(blade);
            // Each blade segment's box is merged into the sweep's bounds for the quick reject in
            // intersects.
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
        // Moves the stored endpoints to where they stand at activeEnd, so the next interval
        // interpolates from there.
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
        sword.aoeProcessedUntil = activeEnd;
        double completedAt = sword.launchDelay + 14.285714285714286;
        // Once a sword has flown its full path its hit set is dropped; it is never swept again.
        if (activeEnd + 1e-06 >= completedAt) {
            sword.clearHitTargets();
        }
    }

    /**
     * One sword's share in a strike: storage slot, expected stack, a private copy of its source
     * weapon, base damage and its live ActiveSword.
     */
    private record SwordContribution(int storageSlot, ItemStack expectedStoredStack, ItemStack sourceWeapon, float damage,
                                     ActiveSword activeSword) {}

    /**
     * Summed damage with the contributions whose damage callbacks succeeded.
     */
    private record SwordDamageEvaluation(
            float damage,
            List<SwordContribution> contributions
    ) {
    }

    /**
     * Whether the target was hurt, and the swords that took part; only applied participants are
     * charged durability.
     */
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

    /**
     * Looting level read from a phantom source weapon.
     */
    private record LootingSnapshot(int level) {
    }

    /**
     * Damage source that marks a hit as phantom for isPhantomDamage and reports the phantom weapon
     * as its weapon.
     */
    private static final class PhantomDamageSource extends DamageSource {
        private final ItemStack weapon;

        private PhantomDamageSource(Holder<DamageType> type, Player attacker, ItemStack weapon) {
            // A melee phantom hit uses the attacker as both direct and causing entity.
            this(type, attacker, attacker, weapon);
        }

        private PhantomDamageSource(
                Holder<DamageType> type,
                Entity directEntity,
                Entity causingEntity,
                ItemStack weapon
        ) {
            super(type, directEntity, causingEntity);
            // Keeps its own copy, so later changes to the caller's stack do not alter the reported
            // weapon.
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
        // A dead or non-living tracked entity yields null; settlements are still consumed but
        // strike nothing.
        LivingEntity target = trackedTarget instanceof LivingEntity living && living.isAlive() ? living : null;
        if (sequence.damageMode == PhantomEquipmentRules.SwordDamageMode.SINGLE) {
            // SINGLE settles all swords together at the first sword's launch plus half a flight,
            // 50/7 ticks.
            double settlementTime = sequence.swords.getFirst().launchDelay + 7.142857142857143;
            int settlementWork = PhantomSwordWorkPlanner.singleSettlementWork(
                    sequence.designatedTargetSettlementAttempted,
                    settlementTime,
                    currentLocalTime,
                    workBudget);
            // Zero work means settlement is not due yet, already done, or unaffordable this tick.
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
                    // Callbacks may have changed storage, so validity is recomputed before the
                    // next use.
                    swordValidity.invalidateAfterExternalCallbacks();
                }
                rememberDurabilityParticipants(sequence, result);
            }
            return settlementWork;
        }

        int used = 0;
        // Swords settle in launch order; the loop stops at the first one not yet due or when the
        // budget runs out.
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
            // The cursor and the work count advance even when the target is gone, so a missing
            // target does not stall the sequence.
            sequence.firstPendingDesignatedSwordIndex++;
            used++;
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
        // No sequence completes before its end time, even if every sword has been processed.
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
        // Every sword must have been swept to its own flight end.
        for (ActiveSword sword : sequence.swords) {
            double swordEnd = sword.launchDelay + duration;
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
        // For each sword, every candidate is tested against that sword's sampled path.
        for (SwordSweep sweep : sweeps) {
            ActiveSword sword = sweep.sword;
            for (LivingEntity candidate : candidates) {
                if (sword.hasHit(candidate.getUUID()) || !intersects(sweep, candidate.getBoundingBox())) {
                    continue;
                }
                // Validity is rechecked per hit, because a previous strike's callbacks may have
                // changed storage.
                List<SwordContribution> contributions = validSwordContributions(swordValidity, List.of(sword));
                if (contributions.isEmpty()) {
                    continue;
                }
                // The hit is remembered before striking, so a failing or canceled strike cannot be
                // repeated by the same sword.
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
        // A null cache means no work budget this tick, so nothing may strike.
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
        // Canceled sequences and strikes that did not land add no durability participants.
        if (sequence.cancelRequested || !result.applied()) {
            return;
        }
        for (SwordContribution participant : result.participants) {
            // Slots go into a set, so a sword that hits several targets is charged at most once
            // per sequence.
            sequence.durabilityParticipantSlots.add(participant.storageSlot);
        }
    }

    /// Durability and lifecycle state are applied to the currently stored stack, not to the
    /// in-flight copy.
    private static void settleSwordDurability(ServerPlayer attacker, ActiveSwordSequence sequence) {
        // A sequence with no landed strikes changes nothing.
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
            ItemStack current = storage.getStackInSlot(sword.storageSlot);
            // The slot must still hold the same sword ignoring wear, and that sword must still be
            // allowed to take effect.
            if (current.isEmpty()
                    || !isSameInFlightSword(current, sword.expectedStoredStack)
                    || !PhantomEquipmentValidator.canRemainEffective(
                    evaluationContext, sword.storageSlot, current)) {
                continue;
            }
            // PER_ITEM charges one point to each participating sword.
            boolean chargeDurability = current.isDamageableItem()
                    && sequence.durability == PhantomEquipmentRules.DurabilityMode.PER_ITEM;
            // The in-flight lifecycle state is written back only if a callback changed it.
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
            // Commits through the shared budget session, so several swords in one settlement share
            // one budget.
            boolean committed = prepared.committed()
                    && replacementBudget.commit(sword.storageSlot, prepared.candidate());
            if (committed) {
                storage.setStackInSlot(sword.storageSlot, prepared.candidate());
                changed = true;
            }
            boolean lifecycleReady = !sword.allowedStateDirty || prepared.lifecycleAccepted();
            ItemStack postLifecycle = storage.getStackInSlot(sword.storageSlot);
            // PER_TRIGGER gathers eligible swords, and after the loop exactly one random candidate
            // is charged.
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
        // One sync covers all changes of this settlement.
        if (changed) {
            PhantomEquipmentSync.syncIfChanged(attacker);
        }
    }

    /// Settles a sequence's durability at most once; a failure is logged and not retried.
    private static void settleSwordDurabilityOnce(ServerPlayer attacker, ActiveSwordSequence sequence) {
        if (sequence == null || sequence.durabilitySettled) {
            return;
        }
        // The flag is set before any work, so a failure or a second call can never charge twice.
        sequence.durabilitySettled = true;
        // A null attacker marks the sequence settled without charging anything.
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
        // Stacks of different items never match, and empty stacks never match.
        if (current.isEmpty() || expected.isEmpty() || current.getItem() != expected.getItem()) {
            return false;
        }
        ItemStack currentIdentity = current.copy();
        ItemStack expectedIdentity = expected.copy();
        // Damage is removed from both copies, so wear on the stored sword does not break the
        // identity check.
        currentIdentity.remove(DataComponents.DAMAGE);
        expectedIdentity.remove(DataComponents.DAMAGE);
        return ItemStack.isSameItemSameComponents(currentIdentity, expectedIdentity);
    }

    private static AABB union(AABB first, AABB second) {
        // The smallest box containing both, for example x spans [0,1] and [2,3] give [0,3].
        return new AABB(Math.min(first.minX, second.minX), Math.min(first.minY, second.minY),
                Math.min(first.minZ, second.minZ), Math.max(first.maxX, second.maxX),
                Math.max(first.maxY, second.maxY), Math.max(first.maxZ, second.maxZ));
    }

    /// Tests the blade at each sample, and the edges and diagonals between consecutive
    /// samples, against the slightly inflated entity box.
    private static boolean intersects(SwordSweep sweep, AABB entityBounds) {
        // Cheap reject against the whole sweep box before the per-segment tests.
        if (!sweep.bounds.inflate(0.12).intersects(entityBounds)) {
            return false;
        }
        AABB expanded = entityBounds.inflate(0.12);
        PhantomSwordPath.BladeSegment previous = null;
        for (PhantomSwordPath.BladeSegment current : sweep.samples) {
            if (segmentIntersectsBox(current.hilt(), current.tip(), expanded)) {
                return true;
            }
            // Consecutive samples form a quad from hilt to tip; its two edges and two diagonals
            // approximate the swept area between samples.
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
        // Separating axis test between a segment and an axis-aligned box, done in box-centered
        // coordinates.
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
        // The small epsilon keeps axis-parallel segments from producing zero bounds in the
        // cross-product tests.
        double absoluteX = Math.abs(halfX) + 1.0e-7;
        double absoluteY = Math.abs(halfY) + 1.0e-7;
        double absoluteZ = Math.abs(halfZ) + 1.0e-7;
        // First the three box axes. For box [0,1]^3 and a segment from (-1,0.5,0.5) to
        // (2,0.5,0.5), the midpoint x offset is 0 and the half length 1.5, so it passes.
        if (Math.abs(midpointX) > extentX + absoluteX
                || Math.abs(midpointY) > extentY + absoluteY
                || Math.abs(midpointZ) > extentZ + absoluteZ) {
            return false;
        }
        // Then the three cross products of the segment direction with the box axes; in the example
        // all midpoint offsets are zero, so they pass and the segment intersects.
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
        // Path hits re-run the AoE policy against the live target, here without excluding the
        // designated target.
        if (contributions.isEmpty() || origin == SwordStrikeOrigin.PATH_AOE
                && !PhantomSwordAoePolicy.canHit(attacker, target, null)) {
            return new SwordStrikeResult(false, List.of());
        }
        // Every sword in a sequence shares the full-enhancement setting, so the first contribution
        // decides for all of them.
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
        // The first evaluation gives the largest damage the budget may allow for this strike.
        SwordDamageEvaluation maximumEvaluation =
                contextualSwordDamage(attacker, target, contributions, attackStrengthSnapshot);
        float maximumDamage = maximumEvaluation.damage();
        if (maximumDamage <= 0.0F) {
            return new SwordStrikeResult(false, List.of());
        }

        // A single-settlement budget capped at the maximum, so one hurt lands at most this much.
        EffectBudgetContext budget = EffectBudgetContext.singleSettlement(maximumDamage);
        ProjectileTargetMotionState targetMotion = allowImpactFeedback ? null
                : ProjectileTargetMotionState.capture(target);
        // Effect scope and budget are pushed here and unwound in reverse order in the finally
        // block.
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
                    // A one-element array carries the hook's result out of the lambda.
                    boolean[] accepted = new boolean[]{false};
                    PhantomDurabilityEnchantments.runWithRawDurability(
                            contribution.sourceWeapon,
                            () -> accepted[0] = CommonHooks.onPlayerAttackTarget(attacker, target)
                    );
                    if (accepted[0]) {
                        participants.add(contribution);
                    }
                } catch (RuntimeException | LinkageError exception) {
                    // A sword whose hook throws is excluded; the others still take part.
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
            // The source carries the representative's weapon, so death drops and enchantment
            // queries see that sword.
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
            boolean pushedLooting = looting != null;
            if (pushedLooting) {
                pushLootingContext(new LootingContext(
                        target, representative.sourceWeapon, source.getWeaponItem(), looting.level));
            }
            boolean applied;
            // Opening the settlement lets beforeLivingHurt authorize exactly this hurt against the
            // budget.
            EffectBudgetContext.SettlementScope settlementScope =
                    budget.openSettlement(target, source);
            try {
                // One hurt deals the summed damage of all participants.
                applied = target.hurt(source, damage);
            } finally {
                budget.closeSettlement(settlementScope);
                if (pushedLooting) {
                    popLootingContext();
                }
                popWeaponContext();
            }
            if (applied) {
                // Exhausting the budget after the hit leaves nothing for any later damage raised
                // under it.
                budget.exhaust();
                // Each sword's own item hooks run under its own weapon context; postHurtEnemy runs
                // only when hurtEnemy reports use.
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
                                    if (used) {
                                        contribution.sourceWeapon.postHurtEnemy(target, attacker);
                                    }
                                }
                        );
                        contribution.activeSword.captureAllowedState(contribution.sourceWeapon);
                    } catch (RuntimeException | LinkageError exception) {
                        recordSwordCallbackFailure(attacker, contribution.sourceWeapon, "post-hit item hook", exception);
                    } finally {
                        popWeaponContext();
                    }
                }
                // Post-attack enchantment effects run once per sword, each with a source naming
                // that sword.
                for (SwordContribution contribution : participants) {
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
            // Participants are returned even on a miss; rememberDurabilityParticipants ignores
            // them unless the strike applied.
            return new SwordStrikeResult(applied, List.copyOf(participants));
        } finally {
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

    /**
     * Damage prepared for one full-enhancement strike: base before core scaling, sweep and sprint
     * flags, and the sweep base damage.
     */
    private record FullSwordDamage(
            float unscaledDamage,
            boolean sweeping,
            boolean sprintKnockback,
            float sweepBaseDamage) {
    }

    /**
     * Each sword hurts the target separately; the loop stops once the target dies.
     */
    private static SwordStrikeResult applyFullEquivalentSwordStrikes(
            ServerPlayer attacker,
            LivingEntity target,
            List<SwordContribution> contributions,
            boolean vanillaCriticalCandidate,
            boolean vanillaSweepMovementCandidate,
            boolean vanillaSprintKnockbackCandidate,
            boolean allowImpactFeedback
    ) {
        boolean applied = false;
        List<SwordContribution> participants = new ArrayList<>(contributions.size());
        for (SwordContribution contribution : contributions) {
            if (!target.isAlive()) {
                break;
            }
            if (applyFullEquivalentSwordStrike(
                    attacker,
                    target,
                    contribution,
                    vanillaCriticalCandidate,
                    vanillaSweepMovementCandidate,
                    vanillaSprintKnockbackCandidate,
                    allowImpactFeedback)) {
                applied = true;
                participants.add(contribution);
            }
        }
        return new SwordStrikeResult(applied, List.copyOf(participants));
    }

    private static boolean applyFullEquivalentSwordStrike(
            ServerPlayer attacker,
            LivingEntity target,
            SwordContribution contribution,
            boolean vanillaCriticalCandidate,
            boolean vanillaSweepMovementCandidate,
            boolean vanillaSprintKnockbackCandidate,
            boolean allowImpactFeedback
    ) {
        ActiveSword active = contribution.activeSword;
        PhantomAttackStrengthSnapshot snapshot = active.attackStrengthSnapshot;
        // The original ticker is saved and restored in the finally block, because attack callbacks
        // may reset attack strength.
        LivingEntityAttackStrengthAccessor accessor = attacker
                instanceof LivingEntityAttackStrengthAccessor live ? live : null;
        int originalTicker = accessor == null ? -1 : accessor.phantomEquipment$getAttackStrengthTicker();
        ProjectileTargetMotionState projectileMotion = allowImpactFeedback
                ? null
                : ProjectileTargetMotionState.capture(target);
        enterPhantomEffect(allowImpactFeedback);
        pushWeaponContext(
                attacker,
                contribution.sourceWeapon,
                snapshot,
                active.attributeProjection);
        // The equivalent frame lets onIncomingDamage scale this hit by the sword's
        // finalDamageScale.
        PhantomEquivalentAttackContext.Frame equivalentFrame =
                PhantomEquivalentAttackContext.push(
                        attacker,
                        contribution.sourceWeapon,
                        active.finalDamageScale);
        try {
            final boolean[] accepted = new boolean[1];
            try {
                PhantomDurabilityEnchantments.runWithRawDurability(
                        contribution.sourceWeapon,
                        () -> accepted[0] = CommonHooks.onPlayerAttackTarget(
                                attacker,
                                target));
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "pre-attack item hook",
                        exception);
                // A throwing pre-attack hook skips this sword alone.
                return false;
            }
            if (!accepted[0]) {
                return false;
            }

            PhantomDamageSource source = new PhantomDamageSource(
                    attacker.damageSources().playerAttack(attacker).typeHolder(),
                    attacker,
                    contribution.sourceWeapon);
            FullSwordDamage calculated;
            try {
                calculated = prepareFullSwordDamage(
                        attacker,
                        target,
                        contribution,
                        source,
                        vanillaCriticalCandidate,
                        vanillaSweepMovementCandidate,
                        vanillaSprintKnockbackCandidate);
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "damage and critical hooks",
                        exception);
                return false;
            }
            // Zero damage means the hit was rejected, so no hurt or callbacks run.
            if (calculated.unscaledDamage <= 0.0F) {
                return false;
            }

            LootingSnapshot looting = captureMainHandLooting(attacker, contribution.sourceWeapon);
            boolean lootingActive = looting != null;
            if (lootingActive) {
                pushLootingContext(new LootingContext(
                        target,
                        contribution.sourceWeapon,
                        source.getWeaponItem(),
                        looting.level));
            }
            boolean hurt;
            try {
                // The hurt uses unscaled damage; the equivalent frame applies the core scale in
                // onIncomingDamage.
                hurt = target.hurt(source, calculated.unscaledDamage);
            } finally {
                if (lootingActive) {
                    popLootingContext();
                }
            }
            // A hurt that did not land skips knockback, sweep and post-hit hooks.
            if (!hurt) {
                return false;
            }

            try {
                // Each follow-up hook is isolated, so one failing hook does not skip the others.
                applyFullSwordKnockback(
                        attacker,
                        target,
                        source,
                        contribution.sourceWeapon,
                        calculated.sprintKnockback);
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "knockback enchantment hook",
                        exception);
            }
            if (calculated.sweeping) {
                try {
                    performFullSwordSweep(
                            attacker,
                            target,
                            source,
                            contribution,
                            calculated.sweepBaseDamage);
                } catch (RuntimeException | LinkageError exception) {
                    recordSwordCallbackFailure(
                            attacker,
                            contribution.sourceWeapon,
                            "sweep attack hook",
                            exception);
                }
            }
            // Keeps the last-hurt-mob bookkeeping as a real attack would.
            attacker.setLastHurtMob(target);

            // hurtEnemy's result decides whether postHurtEnemy runs after the enchantment effects.
            final boolean[] visibleItemDamaged = new boolean[1];
            try {
                PhantomDurabilityEnchantments.runWithRawDurability(
                        contribution.sourceWeapon,
                        () -> visibleItemDamaged[0] = contribution.sourceWeapon.hurtEnemy(target, attacker));
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "post-hit item hook",
                        exception);
            }
            try {
                PhantomDurabilityEnchantments.runWithRawDurability(
                        contribution.sourceWeapon,
                        () -> EnchantmentHelper.doPostAttackEffectsWithItemSource(
                            attacker.serverLevel(),
                            target,
                            source,
                            contribution.sourceWeapon));
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "post-attack enchantment hook",
                        exception);
            }
            if (visibleItemDamaged[0]) {
                try {
                    PhantomDurabilityEnchantments.runWithRawDurability(
                            contribution.sourceWeapon,
                            () -> contribution.sourceWeapon.postHurtEnemy(target, attacker));
                } catch (RuntimeException | LinkageError exception) {
                    recordSwordCallbackFailure(
                            attacker,
                            contribution.sourceWeapon,
                            "post-hurt item hook",
                            exception);
                }
            }
            // Any lifecycle change the hooks made to the weapon is captured for the durability
            // settlement.
            active.captureAllowedState(contribution.sourceWeapon);
            return true;
        } finally {
            // Unwinds in reverse order of the pushes, each step in its own finally so one failure
            // does not skip the rest.
            try {
                PhantomEquivalentAttackContext.pop(equivalentFrame);
            } finally {
                try {
                    popWeaponContext();
                } finally {
                    try {
                        if (accessor != null && originalTicker >= 0) {
                            accessor.phantomEquipment$setAttackStrengthTicker(originalTicker);
                        }
                    } finally {
                        try {
                            restoreTargetMotion(projectileMotion);
                        } finally {
                            exitPhantomEffect();
                        }
                    }
                }
            }
        }
    }

    private static FullSwordDamage prepareFullSwordDamage(
            ServerPlayer attacker,
            LivingEntity target,
            SwordContribution contribution,
            DamageSource source,
            boolean vanillaCriticalCandidate,
            boolean vanillaSweepMovementCandidate,
            boolean vanillaSprintKnockbackCandidate
    ) {
        float baseDamage = contribution.damage;
        // Enchantment damage is computed on the full base damage before the strength scaling.
        float enchantmentModifiedDamage = enchantmentModifiedDamage(
                attacker,
                target,
                source,
                contribution.sourceWeapon,
                baseDamage);
        float strength = contribution.activeSword.attackStrengthSnapshot.scale(0.5F);
        // For example base 8 at strength 0.5 gives 8 × (0.2 + 0.2) = 3.2.
        float primaryBase = saturatingPositiveFloat(baseDamage
                * (0.2 + (double) strength * strength * 0.8));
        float bonus = contribution.sourceWeapon.getItem().getAttackDamageBonus(
                target,
                primaryBase,
                source);
        // A critical needs the vanilla movement conditions and strength above 0.9, with a default
        // multiplier of 1.5.
        boolean storedCriticalCandidate = vanillaCriticalCandidate && strength > 0.9F;
        CriticalHitEvent critical = CommonHooks.fireCriticalHit(
                attacker,
                target,
                storedCriticalCandidate,
                storedCriticalCandidate ? 1.5F : 1.0F);
        // Listeners may change both the verdict and the multiplier.
        float criticalMultiplier = critical.isCriticalHit() ? critical.getDamageMultiplier() : 1.0F;
        float primaryBeforeEnchantments = saturatingPositiveFloat(
                ((double) primaryBase + bonus) * criticalMultiplier);
        float before = fullSwordDamageBeforeCore(
                baseDamage,
                bonus,
                enchantmentModifiedDamage,
                criticalMultiplier,
                strength);
        // A sweep needs the movement conditions, strength above 0.9, no critical that disables
        // sweeping, and a weapon able to sweep.
        boolean vanillaSweepCandidate = vanillaSweepMovementCandidate && strength > 0.9F
                && (!critical.isCriticalHit() || !critical.disableSweep())
                && contribution.sourceWeapon.canPerformAction(ItemAbilities.SWORD_SWEEP);
        SweepAttackEvent sweep = CommonHooks.fireSweepAttack(
                attacker,
                target,
                vanillaSweepCandidate);
        // For example, a ratio of 0.5 and a primary hit of 12 give a sweep base of 7.
        float sweepBase = saturatingPositiveFloat(1.0
                + attacker.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO)
                        * primaryBeforeEnchantments);
        return new FullSwordDamage(
                before,
                sweep.isSweeping(),
                vanillaSprintKnockbackCandidate && strength > 0.9F,
                sweepBase);
    }

    static float fullSwordDamageBeforeCore(
            float baseDamage,
            float itemAttackBonus,
            float enchantmentModifiedDamage,
            float criticalMultiplier,
            float attackStrength) {
        // Any non-finite input, a non-positive base or enchantment total, or a negative multiplier
        // or strength gives 0.
        if (!Float.isFinite(baseDamage)
                || !Float.isFinite(itemAttackBonus)
                || !Float.isFinite(enchantmentModifiedDamage)
                || !Float.isFinite(criticalMultiplier)
                || !Float.isFinite(attackStrength)
                || baseDamage <= 0.0F
                || enchantmentModifiedDamage <= 0.0F
                || criticalMultiplier < 0.0F
                || attackStrength < 0.0F) {
            return 0.0F;
        }
        // Strength above 1 is treated as 1.
        double strength = Math.min(1.0, attackStrength);
        double primaryBase = baseDamage * (0.2 + strength * strength * 0.8);
        double enchantmentDelta = (double) enchantmentModifiedDamage - baseDamage;
        double value = (primaryBase + itemAttackBonus) * criticalMultiplier
                + enchantmentDelta * strength;
        return saturatingPositiveFloat(value);
    }

    private static void applyFullSwordKnockback(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            ItemStack sourceWeapon,
            boolean sprintKnockback
    ) {
        // Hits without impact feedback apply no knockback.
        if (!currentImpactFeedbackAllowed()) {
            return;
        }
        float knockback = (float) attacker.getAttributeValue(Attributes.ATTACK_KNOCKBACK);
        knockback = EnchantmentHelper.modifyKnockback(
                attacker.serverLevel(),
                sourceWeapon,
                target,
                source,
                knockback);
        // Sprinting adds 1, so with no other sources the knockback strength is 1, applied at half:
        // 0.5.
        if (sprintKnockback) {
            knockback += 1.0F;
        }
        if (!Float.isFinite(knockback) || knockback <= 0.0F) {
            return;
        }
        // Pushes the target along the attacker's facing yaw.
        float yawRadians = attacker.getYRot() * ((float) Math.PI / 180.0F);
        target.knockback(
                knockback * 0.5,
                Math.sin(yawRadians),
                -Math.cos(yawRadians));
    }

    private static void performFullSwordSweep(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            SwordContribution contribution,
            float sweepBase
    ) {
        // A non-positive sweep base skips the sweep entirely.
        if (sweepBase <= 0.0F) {
            return;
        }
        float strength = contribution.activeSword.attackStrengthSnapshot.scale(0.5F);
        AABB area = contribution.sourceWeapon.getSweepHitBox(attacker, target);
        // A weapon without a sweep box cannot sweep.
        if (area == null) {
            return;
        }
        float yawRadians = attacker.getYRot() * ((float) Math.PI / 180.0F);
        int processed = 0;
        for (LivingEntity candidate : attacker.level().getEntitiesOfClass(
                LivingEntity.class,
                area)) {
            // At most 64 eligible entities are swept; ineligible ones do not count.
            if (processed >= 64) {
                break;
            }
            // The primary target is excluded; other candidates must pass the AoE policy.
            if (!PhantomSwordAoePolicy.canHit(
                    attacker,
                    candidate,
                    target.getUUID())) {
                continue;
            }
            processed++;
            float damage = enchantmentModifiedDamage(
                    attacker,
                    candidate,
                    source,
                    contribution.sourceWeapon,
                    sweepBase);
            // Sweep damage scales linearly with strength, for example 7 at 0.5 becomes 3.5.
            damage = saturatingPositiveFloat((double) damage * strength);
            if (damage <= 0.0F) {
                continue;
            }
            // Knockback goes before the hurt, and only when impact feedback is allowed.
            if (currentImpactFeedbackAllowed()) {
                candidate.knockback(
                        0.4,
                        Math.sin(yawRadians),
                        -Math.cos(yawRadians));
            }
            if (candidate.hurt(source, damage)) {
                EnchantmentHelper.doPostAttackEffectsWithItemSource(
                        attacker.serverLevel(),
                        candidate,
                        source,
                        contribution.sourceWeapon);
            }
        }
    }

    private static void recordSwordCallbackFailure(
            ServerPlayer attacker,
            ItemStack sourceWeapon,
            String phase,
            Throwable exception
    ) {
        // An id lookup that throws is keyed as minecraft:air.
        ResourceLocation itemId;
        try {
            itemId = BuiltInRegistries.ITEM.getKey(sourceWeapon.getItem());
        } catch (RuntimeException | LinkageError idFailure) {
            itemId = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
        }
        SwordCallbackFailureKey key = new SwordCallbackFailureKey(itemId, phase);
        long now = attacker.serverLevel().getGameTime();
        // Same one-minute rate limit as for bows, but without the monitor used by the bow map.
        long nextWarning = NEXT_SWORD_CALLBACK_WARNING
                .getOrDefault(key, Long.MIN_VALUE);
        if (now < nextWarning) {
            return;
        }
        NEXT_SWORD_CALLBACK_WARNING.put(key, now + 1200L);
        PhantomEquipment.LOGGER.warn(
                "Stored phantom sword {} skipped its {} after a third-party compatibility failure; the completed damage settlement and other swords remain valid.",
                itemId,
                phase);
        PhantomEquipment.LOGGER.debug(
                "Stored phantom sword callback failure detail for {} during {}.",
                itemId,
                phase,
                exception);
    }

    private static SwordDamageEvaluation contextualSwordDamage(
            ServerPlayer attacker,
            LivingEntity target,
            List<SwordContribution> contributions,
            PhantomAttackStrengthSnapshot attackStrengthSnapshot) {
        // Each contribution is evaluated in isolation; one that throws is logged and left out, and
        // the others still count.
        PhantomSwordCallbackIsolation.Outcome<SwordContribution> outcome =
                PhantomSwordCallbackIsolation.evaluate(
                        contributions,
                        contribution -> {
                            PhantomDamageSource source = new PhantomDamageSource(
                                    attacker.damageSources().playerAttack(attacker).typeHolder(),
                                    attacker,
                                    contribution.sourceWeapon);
                            float damage = contextualEnchantmentModifiedDamage(
                                    attacker,
                                    target,
                                    source,
                                    contribution.sourceWeapon,
                                    contribution.damage,
                                    attackStrengthSnapshot,
                                    contribution.activeSword.attributeProjection);
                            return fullSwordFinalContribution(
                                    damage,
                                    contribution.activeSword.finalDamageScale);
                        },
                        (contribution, exception) -> recordSwordCallbackFailure(
                                attacker,
                                contribution.sourceWeapon,
                                "damage enchantment hook",
                                exception));
        // The total is saturated to a float, with non-positive totals becoming 0.
        return new SwordDamageEvaluation(
                saturatingPositiveFloat(outcome.total()),
                outcome.successful());
    }

    static float fullSwordFinalContribution(
            float enchantmentModifiedDamage,
            double finalDamageScale) {
        // Non-finite or non-positive damage or scale gives 0; otherwise for example 10 at scale
        // 1.5 gives 15.
        if (!Float.isFinite(enchantmentModifiedDamage)
                || enchantmentModifiedDamage <= 0.0F
                || !Double.isFinite(finalDamageScale)
                || finalDamageScale <= 0.0) {
            return 0.0F;
        }
        return saturatingPositiveFloat(
                enchantmentModifiedDamage * finalDamageScale);
    }

    private static SwordContribution lootingRepresentative(
            ServerPlayer attacker,
            List<SwordContribution> contributions) {
        // Starting from -1 guarantees the first contribution is chosen even without looting.
        SwordContribution selected = contributions.getFirst();
        int selectedLevel = -1;
        for (SwordContribution contribution : contributions) {
            LootingSnapshot snapshot = captureMainHandLooting(
                    attacker,
                    contribution.sourceWeapon);
            int level = snapshot == null ? 0 : snapshot.level;
            // Strictly greater keeps the earliest of equal levels; levels [0, 3, 3] pick the
            // second contribution.
            if (level > selectedLevel) {
                selected = contribution;
                selectedLevel = level;
            }
        }
        return selected;
    }

    private static float enchantmentModifiedDamage(ServerPlayer attacker, LivingEntity target, DamageSource source, ItemStack weapon, float damage) {
        // Invalid input damage short-circuits to 0, and a non-finite or non-positive result is
        // also reported as 0.
        if (!Float.isFinite(damage) || damage <= 0.0f) {
            return 0.0f;
        }
        float modified = EnchantmentHelper.modifyDamage(attacker.serverLevel(), weapon, target, source, damage);
        return Float.isFinite(modified) && modified > 0.0f ? modified : 0.0f;
    }

    /**
     * Runs the enchantment damage modifiers with the weapon context pushed.
     */
    private static float contextualEnchantmentModifiedDamage(
        ServerPlayer attacker,
        LivingEntity target,
        DamageSource source,
        ItemStack weapon,
        float damage,
        PhantomAttackStrengthSnapshot attackStrengthSnapshot,
        PhantomWeaponAttributeProjection.Snapshot attributeProjection
    ) {
        // Pushed so enchantment code querying the player sees the phantom weapon and projection.
        pushWeaponContext(attacker, weapon, attackStrengthSnapshot, attributeProjection);
        try {
            return enchantmentModifiedDamage(attacker, target, source, weapon, damage);
        } finally {
            popWeaponContext();
        }
    }

    static ItemStack phantomSourceWeapon(
        ItemStack stored,
        ItemStack enchantmentSource,
        boolean fullStoredEnhancements,
        boolean inheritMainHandEnchantments
    ) {
        // Overload for callers without rules, passing null rules through.
        return phantomSourceWeapon(null, stored, enchantmentSource, fullStoredEnhancements, inheritMainHandEnchantments);
    }

    static ItemStack phantomSourceWeapon(
        PhantomEquipmentRules rules,
        ItemStack stored,
        ItemStack enchantmentSource,
        boolean fullStoredEnhancements,
        boolean inheritMainHandEnchantments
    ) {
        // Full mode copies every non-durability enhancement; otherwise the stack is purified
        // according to the rules.
        ItemStack source = fullStoredEnhancements
            ? PhantomArmorEffectView.copyWithAllNonDurabilityEnhancements(rules, stored)
            : PhantomEquipmentApi.purified(rules, stored);
        // The effect-view mark makes onGetEnchantmentLevel hide durability enchantments on this
        // copy.
        PhantomArmorEffectView.markNonDurabilityEffectView(source);
        if (fullStoredEnhancements && !source.isEmpty()) {
            // The combat view always represents a single item.
            source.setCount(1);
        }
        // Main-hand inheritance applies only in purified mode, with inheritance enabled and a
        // non-empty source.
        if (source.isEmpty()
            || fullStoredEnhancements
            || !inheritMainHandEnchantments
            || enchantmentSource.isEmpty()) {
            return source;
        }
        // selectCombatInheritance picks which main-hand enchantments may pass to the phantom
        // weapon.
        ItemEnchantments inherited = PhantomMainHandEnchantmentView.selectCombatInheritance(
            enchantmentSource.get(DataComponents.ENCHANTMENTS),
            true
        );
        if (inherited == null || inherited.isEmpty()) {
            return source;
        }
        ItemEnchantments own = source.get(DataComponents.ENCHANTMENTS);
        ItemEnchantments.Mutable merged = new ItemEnchantments.Mutable(
            own == null ? ItemEnchantments.EMPTY : own
        );
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : inherited.entrySet()) {
            // The upgrade keeps the higher level: own Sharpness 2 with inherited 4 gives 4, own 5
            // with inherited 3 stays 5.
            merged.upgrade(entry.getKey(), entry.getIntValue());
        }
        ItemEnchantments visible = merged.toImmutable();
        // An empty merged set removes the component instead of storing an empty one.
        if (visible.isEmpty()) {
            source.remove(DataComponents.ENCHANTMENTS);
        } else {
            source.set(DataComponents.ENCHANTMENTS, visible);
        }
        return source;
    }

    /**
     * Copies the stack with its registry-resolved enchantments. If resolving
     * fails, the copy keeps its serialized enchantments.
     */
    private static ItemStack gameplayEnchantmentSource(ServerLevel level, ItemStack source) {
        // A missing level or stack yields EMPTY, meaning no inherited enchantments.
        if (level == null || source == null || source.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack result = source.copy();
        // On failure the copy keeps the stack's serialized enchantments, and only a debug line is
        // logged.
        try {
            ItemEnchantments enchantments = source.getAllEnchantments(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT));
            if (enchantments.isEmpty()) {
                result.remove(DataComponents.ENCHANTMENTS);
            } else {
                result.set(DataComponents.ENCHANTMENTS, enchantments);
            }
        } catch (RuntimeException | LinkageError exception) {
            PhantomEquipment.LOGGER.debug("Fell back to serialized real-main-hand enchantments for {}", source.getItem(), exception);
        }
        return result;
    }

    /**
     * Reads the looting level of the inherited weapon; null when the registry
     * has no looting enchantment.
     */
    private static LootingSnapshot captureMainHandLooting(ServerPlayer attacker, ItemStack inheritedWeapon) {
        // A registry without looting makes every snapshot null, so no looting context is pushed.
        Holder.Reference<Enchantment> looting = attacker.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .get(Enchantments.LOOTING)
            .orElse(null);
        if (looting == null) {
            return null;
        }
        // Negative levels are clamped to 0.
        return new LootingSnapshot(Math.max(0, inheritedWeapon.getEnchantmentLevel(looting)));
    }

    private static BowSpawnResult spawnBowProjectiles(
        ServerPlayer attacker,
        List<PhantomBowTargeting.AimCandidate> aimCandidates,
        ItemStack bow,
        boolean fullStoredEnhancements,
        double coreScale,
        boolean allowImpactFeedback,
        int renderScalePercent,
        PhantomEquipmentRules.BowVisualMode visualMode,
        boolean renderEnabled
    ) {
        ServerLevel level = attacker.serverLevel();
        // Capacity is read once, before firing, and bounds how many captured projectiles may be
        // kept.
        int availableCapacity = PHANTOM_PROJECTILE_CAPACITY.remaining(attacker.getUUID());
        if (availableCapacity <= 0) {
            return BowSpawnResult.FAILED;
        }
        // Only the projectiles registered here are returned to the caller.
        List<Projectile> capturedProjectiles = List.of();
        try {
        // With full enhancements the stored bow's attributes are projected
        // onto the attacker while the firing session runs.
        PhantomWeaponAttributeProjection.Snapshot attributeProjection = fullStoredEnhancements
            ? PhantomWeaponAttributeProjection.capture(attacker, bow)
            : null;
        // The firing session runs with the stored bow's attributes projected onto the attacker.
        PhantomBowFiringSession.LifecycleResult lifecycle = PhantomWeaponAttributeProjection.callWith(
            attacker,
            attributeProjection,
            () -> PhantomBowFiringSession.fire(attacker, bow)
        );
        if (!lifecycle.succeeded()) {
            return BowSpawnResult.FAILED;
        }
        Vec3 facing = attacker.getLookAngle();
        // Projectiles start in front of the attacker along the horizontal facing. Looking straight
        // up or down falls back to the first aim point, and then to +Z.
        Vec3 horizontalFacing = new Vec3(facing.x, 0.0, facing.z);
        if (horizontalFacing.lengthSqr() < 1.0e-5 && !aimCandidates.isEmpty()) {
            Vec3 towardTarget = aimCandidates.getFirst().aimPoint().subtract(attacker.position());
            horizontalFacing = new Vec3(towardTarget.x, 0.0, towardTarget.z);
        }
        if (horizontalFacing.lengthSqr() < 1.0e-5) {
            horizontalFacing = new Vec3(0.0, 0.0, 1.0);
        }
        // For example, a width of 0.6 puts the origin 0.65 blocks ahead at mid-height.
        double forwardOffset = attacker.getBbWidth() * 0.5 + 0.35;
        Vec3 origin = new Vec3(
            attacker.getX(),
            attacker.getY() + attacker.getBbHeight() * 0.5,
            attacker.getZ()
        ).add(horizontalFacing.normalize().scale(forwardOffset));
        List<Projectile> projectiles = lifecycle.projectiles();
        // Assigned before any filtering so the rollback path sees every
        // captured projectile.
        capturedProjectiles = projectiles;
        List<Projectile> activeProjectiles = new ArrayList<>(projectiles.size());
        // Only projectiles actually in the level and not removed count.
        for (Projectile projectile : projectiles) {
            if (!projectile.isRemoved() && projectile.isAddedToLevel()) {
                activeProjectiles.add(projectile);
            }
        }
        if (activeProjectiles.isEmpty()) {
            return BowSpawnResult.FAILED;
        }
        // Surplus projectiles already live in the level, so they are discarded
        // rather than only left unregistered.
        int retainedCount = retainedProjectileCount(availableCapacity, activeProjectiles.size());
        for (int index = retainedCount; index < activeProjectiles.size(); index++) {
            activeProjectiles.get(index).discard();
        }
        if (retainedCount <= 0) {
            return BowSpawnResult.FAILED;
        }
        int registered = 0;
        List<Projectile> registeredProjectiles = new ArrayList<>(retainedCount);
        for (int projectileIndex = 0; projectileIndex < retainedCount; projectileIndex++) {
            Projectile projectile = activeProjectiles.get(projectileIndex);
            double capturedSpeed = projectile.getDeltaMovement().length();
            // A captured speed below 0.1 or not finite falls back to 4.5.
            float velocity = Double.isFinite(capturedSpeed) && capturedSpeed >= 0.1
                ? (float) capturedSpeed
                : 4.5F;
            // Each projectile picks its own aim candidate.
            PhantomBowTargeting.AimCandidate aimCandidate = PhantomBowTargeting.chooseAimCandidate(
                aimCandidates,
                bound -> attacker.getRandom().nextInt(bound)
            );
            Vec3 aimPoint = aimCandidate == null ? null : aimCandidate.aimPoint();
            Vec3 aim = PhantomBowTargeting.safeDirection(origin, aimPoint, projectile.getDeltaMovement(), facing);
            // Null unless the candidate allows live tracking and its entity is alive.
            LivingEntity liveTrackingTarget = resolveLiveTrackingTarget(level, aimCandidate);
            PhantomProjectileLaunchBridge launchBridge = null;
            if (projectile instanceof PhantomProjectileLaunchBridge bridge) {
                // The projectile already exists in the level, so a disabled
                // native launch discards it.
                if (!bridge.phantomEquipment$isNativeLaunchEnabled(attacker)) {
                    projectile.discard();
                    continue;
                }
                launchBridge = bridge;
            }
            // Redirect tracking before the launch is prepared.
            if (launchBridge != null) {
                // The native launch then homes on the chosen live target.
                launchBridge.phantomEquipment$redirectTrackingTarget(liveTrackingTarget);
            }

            projectile.setOwner(attacker);
            projectile.setPos(origin.x, origin.y, origin.z);
            if (projectile instanceof AbstractArrow arrow) {
                // Phantom arrows can never be picked up.
                arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            }
            double travelSpeed;
            if (launchBridge != null) {
                double estimatedSpeed =
                    launchBridge.phantomEquipment$prepareNativeLaunch(aim);
                travelSpeed = Double.isFinite(estimatedSpeed) && estimatedSpeed > 0.0
                    ? estimatedSpeed
                    : 0.1;
            } else {
                projectile.shoot(aim.x, aim.y, aim.z, velocity, 0.0F);
                travelSpeed = velocity;
            }
            // Ticks to reach the aim point, from the aim vector's length over the travel speed,
            // for example 30 at speed 3 gives 10.
            long travelTicks = (long) Math.ceil(aim.length() / Math.max(
                0.1,
                travelSpeed
            ));
            // Expiry is travel time plus 20, clamped to 28..200 ticks; 10 travel ticks give 30.
            long expireTick = level.getGameTime()
                + Math.max(28L,
                    Math.min(200L,
                        travelTicks + 20L));
            PhantomProjectile marker = new PhantomProjectile(
                attacker.getUUID(),
                projectile,
                expireTick,
                bow,
                attributeProjection,
                fullStoredEnhancements,
                coreScale,
                allowImpactFeedback,
                PacketPhantomWeaponVisual.clampRenderScalePercent(renderScalePercent),
                visualMode,
                PhantomVisualDeliveryPolicy.primaryProjectileMarker(renderEnabled)
            );
            if (!registerPhantomProjectile(marker)) {
                // An unregistered projectile is discarded rather than left untracked.
                projectile.discard();
                continue;
            }
            broadcastProjectileVisual(marker, level, attacker);
            registered++;
            registeredProjectiles.add(projectile);
        }
        // No registered projectile means failure, so no durability or lifecycle state is applied.
        if (registered == 0) {
            return BowSpawnResult.FAILED;
        }
        // The weapon state and the use-replacement flag come from the firing lifecycle.
        return new BowSpawnResult(
            true,
            lifecycle.weaponState(),
            lifecycle.consumedByUseReplacement(),
            registeredProjectiles
        );
        } catch (RuntimeException | LinkageError exception) {
            rollbackCapturedBowProjectiles(capturedProjectiles);
            recordBowCallbackFailure(
                bow,
                capturedProjectiles.isEmpty() ? null : capturedProjectiles.getFirst(),
                "launch",
                exception,
                0L
            );
            return BowSpawnResult.FAILED;
        }
    }

    private static void rollbackCapturedBowProjectiles(List<Projectile> projectiles) {
        // Unregistering comes before discarding, so the registry never holds an entry for a
        // projectile it just removed.
        if (projectiles == null) {
            return;
        }
        for (Projectile projectile : projectiles) {
            if (projectile == null) {
                continue;
            }
            // Unregister first, then discard; each step tolerates failure.
            try {
                PhantomProjectile marker = authoritativePhantomProjectile(projectile);
                if (marker != null
                    && PHANTOM_PROJECTILES.remove(projectile.getUUID(), marker)) {
                    PHANTOM_PROJECTILE_CAPACITY.release(marker.owner);
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            try {
                if (!projectile.isRemoved()) {
                    projectile.discard();
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    private static void quarantinePhantomProjectile(PhantomProjectile marker) {
        // Unregistering and discarding are both idempotent, so repeated quarantine of one marker
        // is harmless.
        if (marker == null) {
            return;
        }
        if (PHANTOM_PROJECTILES.remove(marker.projectile.getUUID(), marker)) {
            PHANTOM_PROJECTILE_CAPACITY.release(marker.owner);
        }
        try {
            if (!marker.projectile.isRemoved()) {
                marker.projectile.discard();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static boolean registerPhantomProjectile(PhantomProjectile marker) {
        // Client-side projectiles, duplicate UUIDs and owners out of capacity are refused.
        // Capacity is acquired last, so a refusal never holds a slot.
        if (marker == null
            || marker.projectile == null
            || marker.projectile.level().isClientSide()
            || PHANTOM_PROJECTILES.containsKey(marker.projectile.getUUID())
            || !PHANTOM_PROJECTILE_CAPACITY.tryAcquire(marker.owner)) {
            return false;
        }
        PHANTOM_PROJECTILES.put(marker.projectile.getUUID(), marker);
        return true;
    }

    private static void broadcastProjectileVisual(
        PhantomProjectile marker,
        ServerLevel level,
        ServerPlayer owner
    ) {
        // Markers whose policy does not publish send nothing.
        if (marker == null || level == null || !marker.visualPolicy.publish()) {
            return;
        }
        PacketPhantomProjectileVisual packet = marker.visualPacket();
        // Watching players plus the owner, who may not be watching their own projectile.
        Set<ServerPlayer> recipients = new HashSet<>(level.getChunkSource().chunkMap.getPlayersWatching(marker.projectile));
        if (owner != null) {
            recipients.add(owner);
        }
        // The set keeps a watching owner from receiving the packet twice.
        for (ServerPlayer recipient : recipients) {
            PacketDistributor.sendToPlayer(recipient, packet);
        }
    }

    private static LivingEntity resolveLiveTrackingTarget(
        ServerLevel level,
        PhantomBowTargeting.AimCandidate aimCandidate
    ) {
        // Null unless live tracking is allowed and the entity is a living, alive, present entity.
        if (level == null
            || aimCandidate == null
            || !aimCandidate.liveTrackingAllowed()) {
            return null;
        }
        Entity candidate = level.getEntity(aimCandidate.targetId());
        return candidate instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
            ? living
            : null;
    }

    static int retainedProjectileCount(int availableCapacity, int capturedProjectiles) {
        // For example (3, 5) gives 3, (10, 4) gives 4 and (-2, 5) gives 0.
        return Math.max(0, Math.min(Math.max(0, availableCapacity), Math.max(0, capturedProjectiles)));
    }

    // Sends the projectile visual to a player who starts tracking a still-live
    // phantom projectile.
    public static void syncProjectileVisualTo(ServerPlayer recipient, Entity target) {
        if (recipient == null || !(target instanceof Projectile projectile)) {
            return;
        }
        PhantomProjectile marker = authoritativePhantomProjectile(projectile);
        // Removed or expired projectiles are not replayed.
        if (marker == null
            || !marker.visualPolicy.publish()
            || projectile.isRemoved()
            || marker.expireTick < recipient.serverLevel().getGameTime()) {
            return;
        }
        PacketDistributor.sendToPlayer(recipient, marker.visualPacket());
    }

    /**
     * Replays active sword visuals in the recipient's dimension when the player
     * starts tracking one of the sequence's participants.
     */
    public static void syncSwordVisualsTo(ServerPlayer recipient, Entity trackedEntity) {
        if (recipient == null || trackedEntity == null) {
            return;
        }
        UUID trackedId = trackedEntity.getUUID();
        ResourceKey<Level> recipientDimension = recipient.level().dimension();
        // Replays only live, rendered sequences in the recipient's dimension whose attacker or
        // target the delivery policy accepts.
        for (ActiveSwordSequence sequence : ACTIVE_SWORD_SEQUENCES) {
            if (!sequence.cancelRequested
                && sequence.dimension.equals(recipientDimension)
                && sequence.visualPacket.renderEnabled().contains(Boolean.TRUE)
                && PhantomVisualDeliveryPolicy.shouldReplaySwordVisual(
                    trackedId,
                    sequence.attacker,
                    sequence.target
                )) {
                PacketDistributor.sendToPlayer(recipient, sequence.visualPacket);
            }
        }
    }

    /**
     * Weights the stored weapon's damage by its attack speed relative to the
     * main-hand attack speed.
     */
    private static double speedAdjustedSwordWeight(
        PhantomEquipmentRules rules,
        ItemStack original,
        ItemStack mainHandWeapon,
        boolean fullStoredEnhancements
    ) {
        // Without full enhancements the effect preview computes the weight.
        if (!fullStoredEnhancements) {
            return PhantomEquipmentEffectPreview.swordContribution(rules, original, mainHandWeapon, 1.0);
        }
        double damage = PhantomWeaponAttributeProjection.mainHandAttributeValue(
            rules,
            original,
            Attributes.ATTACK_DAMAGE,
            1.0,
            true
        );
        double attackSpeed = PhantomWeaponAttributeProjection.mainHandAttributeValue(
            rules,
            original,
            Attributes.ATTACK_SPEED,
            Attributes.ATTACK_SPEED.value().getDefaultValue(),
            true
        );
        double mainHandAttackSpeed = PhantomWeaponAttributeProjection.mainHandAttributeValue(
            rules,
            mainHandWeapon,
            Attributes.ATTACK_SPEED,
            Attributes.ATTACK_SPEED.value().getDefaultValue(),
            false
        );
        if (!Double.isFinite(damage) || damage <= 0.0
            || !Double.isFinite(attackSpeed) || attackSpeed <= 0.0
            || !Double.isFinite(mainHandAttackSpeed) || mainHandAttackSpeed <= 0.0) {
            return 0.0;
        }
        // For example 7 damage at sword speed 1.6 with a main hand at 4.0 gives 7 × 1.6 / 4.0 =
        // 2.8.
        double contribution = damage * attackSpeed / mainHandAttackSpeed;
        return Double.isFinite(contribution) && contribution > 0.0 ? contribution : 0.0;
    }

    /** Sword contribution preview without main-hand enchantment inheritance. */
    public static double previewSwordContribution(
        ItemStack original,
        ItemStack mainHandWeapon,
        double damageScale,
        boolean fullStoredEnhancements
    ) {
        // Delegates with inheritance disabled.
        return previewSwordContribution(
            original,
            mainHandWeapon,
            damageScale,
            fullStoredEnhancements,
            false
        );
    }

    /**
     * Returns the actual damage of the sword damage preview.
     */
    public static double previewSwordContribution(
        ItemStack original,
        ItemStack mainHandWeapon,
        double damageScale,
        boolean fullStoredEnhancements,
        boolean inheritMainHandEnchantments
    ) {
        // Returns only the preview's actual damage.
        return previewSwordDamage(
            original,
            mainHandWeapon,
            damageScale,
            fullStoredEnhancements,
            inheritMainHandEnchantments
        ).actualDamage();
    }

    /** Sword damage preview with no rules supplied. */
    public static PhantomEquipmentEffectPreview.SwordDamagePreview previewSwordDamage(
        ItemStack original,
        ItemStack mainHandWeapon,
        double damageScale,
        boolean fullStoredEnhancements,
        boolean inheritMainHandEnchantments
    ) {
        // Delegates with null rules.
        return previewSwordDamage(
            null,
            original,
            mainHandWeapon,
            damageScale,
            fullStoredEnhancements,
            inheritMainHandEnchantments
        );
    }

    /**
     * With full stored enhancements the preview uses the projected attributes of
     * the phantom source weapon; otherwise the effect preview computes it.
     */
    public static PhantomEquipmentEffectPreview.SwordDamagePreview previewSwordDamage(
        PhantomEquipmentRules rules,
        ItemStack original,
        ItemStack mainHandWeapon,
        double damageScale,
        boolean fullStoredEnhancements,
        boolean inheritMainHandEnchantments
    ) {
        if (!fullStoredEnhancements) {
            return PhantomEquipmentEffectPreview.swordDamagePreview(
                rules,
                original,
                mainHandWeapon,
                damageScale
            );
        }
        // A non-finite or non-positive scale yields an all-zero preview that still carries the
        // scale.
        if (!Double.isFinite(damageScale) || damageScale <= 0.0) {
            return PhantomEquipmentEffectPreview.swordDamagePreview(0.0, 0.0, 0.0, damageScale);
        }
        // The main hand stands in as the enchantment source, as the live trigger path does.
        ItemStack weightedWeapon = phantomSourceWeapon(
            rules,
            original,
            mainHandWeapon,
            true,
            inheritMainHandEnchantments
        );
        double damage = PhantomWeaponAttributeProjection.mainHandAttributeValue(
            rules,
            weightedWeapon,
            Attributes.ATTACK_DAMAGE,
            1.0,
            true
        );
        double swordAttackSpeed = PhantomWeaponAttributeProjection.mainHandAttributeValue(
            rules,
            weightedWeapon,
            Attributes.ATTACK_SPEED,
            Attributes.ATTACK_SPEED.value().getDefaultValue(),
            true
        );
        double mainHandAttackSpeed = PhantomWeaponAttributeProjection.mainHandAttributeValue(
            rules,
            mainHandWeapon,
            Attributes.ATTACK_SPEED,
            Attributes.ATTACK_SPEED.value().getDefaultValue(),
            false
        );
        return PhantomEquipmentEffectPreview.swordDamagePreview(
            damage,
            swordAttackSpeed,
            mainHandAttackSpeed,
            damageScale
        );
    }

    private static void applyArmorDurability(ServerPlayer player) {
        // The per-thread set is created lazily and removed once empty, so an idle thread keeps
        // none.
        Set<UUID> activePlayers = APPLYING_ARMOR_DURABILITY.get();
        if (activePlayers == null) {
            activePlayers = new HashSet<>();
            APPLYING_ARMOR_DURABILITY.set(activePlayers);
        }
        // A second entry for the same player on this thread returns at once, so a damage event
        // raised by the wear cannot recurse.
        if (!activePlayers.add(player.getUUID())) {
            return;
        }
        try {
            applyArmorDurabilityOnce(player);
        } finally {
            activePlayers.remove(player.getUUID());
            if (activePlayers.isEmpty()) {
                APPLYING_ARMOR_DURABILITY.remove();
            }
        }
    }

    private static void applyArmorDurabilityOnce(ServerPlayer player) {
        // A cheap config check skips the storage evaluation when armor never wears.
        PhantomEquipmentRules.DurabilityMode mode = PhantomEquipmentConfig.effectiveRulesView(player).armorDurabilityMode();
        if (mode == PhantomEquipmentRules.DurabilityMode.NONE || mode == PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE) {
            return;
        }
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        PhantomEquipmentValidator.EvaluationContext context = PhantomEquipmentValidator.evaluationContext(player, storage);
        PhantomEquipmentRules rules = context.rules();
        // The mode is read again from the evaluated rules, which may differ from the config view.
        mode = rules.armorDurabilityMode();
        if (mode == PhantomEquipmentRules.DurabilityMode.NONE || mode == PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE) {
            return;
        }
        List<PhantomEquipmentApi.StoredEntry> entries = PhantomEquipmentApi.getEffective(context, PhantomEquipmentKind.ARMOR);
        if (entries.isEmpty()) {
            return;
        }
        // PER_TRIGGER wears one random armor piece per part; other modes wear every effective
        // piece.
        if (mode == PhantomEquipmentRules.DurabilityMode.PER_TRIGGER) {
            List<PhantomEquipmentApi.StoredEntry> selectedEntries = selectPerTriggerArmorEntries(
                    entries,
                    bound -> player.getRandom().nextInt(bound)
            );
            if (selectedEntries.isEmpty()) {
                return;
            }
            PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget =
                    PhantomEquipmentStackNetworkBudget.beginReplacementSession(player, storage);
            boolean changed = false;
            for (PhantomEquipmentApi.StoredEntry entry : selectedEntries) {
                changed |= damageStored(player, context, replacementBudget, entry, 1);
            }
            if (changed) {
                PhantomEquipmentSync.syncIfChanged(player);
            }
            return;
        }
        PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget =
                PhantomEquipmentStackNetworkBudget.beginReplacementSession(player, storage);
        boolean changed = false;
        for (PhantomEquipmentApi.StoredEntry entry : entries) {
            changed |= damageStored(player, context, replacementBudget, entry, 1);
        }
        if (changed) {
            PhantomEquipmentSync.syncIfChanged(player);
        }
    }

    /**
     * Chooses at most one durability-bearing armor entry for each armor part.
     */
    static List<PhantomEquipmentApi.StoredEntry> selectPerTriggerArmorEntries(
            List<PhantomEquipmentApi.StoredEntry> entries,
            IntUnaryOperator randomIndex
    ) {
        // For example, two damageable helmets and one chestplate select one random helmet plus the
        // chestplate.
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        List<PhantomEquipmentApi.StoredEntry> selected = new ArrayList<>(4);
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            List<PhantomEquipmentApi.StoredEntry> candidates = new ArrayList<>();
            for (PhantomEquipmentApi.StoredEntry entry : entries) {
                // Only damageable entries belonging to this part compete.
                if (entry != null
                        && entry.stack().isDamageableItem()
                        && PhantomEquipmentValidator.armorPartForSlot(entry.slot()) == part) {
                    candidates.add(entry);
                }
            }
            PhantomEquipmentApi.StoredEntry chosen = PhantomDurabilitySelection.randomOne(candidates, randomIndex);
            if (chosen != null) {
                selected.add(chosen);
            }
        }
        return List.copyOf(selected);
    }

    private static boolean damageStored(
            ServerPlayer player,
            PhantomEquipmentValidator.EvaluationContext context,
            PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget,
            PhantomEquipmentApi.StoredEntry entry,
            int amount
    ) {
        PhantomEquipmentStorage storage = context.storage();
        // A non-positive amount or a non-damageable stored entry changes nothing.
        if (amount <= 0 || entry.stack().isEmpty() || !entry.stack().isDamageableItem()) {
            return false;
        }
        ItemStack stack = storage.getStackInSlot(entry.slot());
        // The slot must still hold the entry's exact stack, still allowed to take effect.
        if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, entry.stack())
                || !PhantomEquipmentValidator.canRemainEffective(context, entry.slot(), stack)) {
            return false;
        }
        ItemStack expected = stack.copy();
        PhantomWeaponStateTransaction.Prepared prepared = PhantomWeaponStateTransaction.prepare(
                expected,
                ItemStack.EMPTY,
                working -> {
                    // Slots with no armor part are left unchanged by the transaction.
                    PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(entry.slot());
                    if (part != null) {
                        PhantomDurabilityEnchantments.hurtArmorAndBreak(
                                working,
                                amount,
                                player.serverLevel(),
                                player,
                                ignored -> {},
                                part.equipmentSlot(),
                                PhantomEquipmentVirtualEquipment.wornArmorDurabilityStack(
                                        player,
                                        part.equipmentSlot()
                                ),
                                context.rules().inheritWornArmorDurabilityEnchantments()
                        );
                    }
                },
                candidate -> replacementBudget.admit(entry.slot(), candidate)
        );
        if (prepared.lifecycleFailure() != null) {
            PhantomEquipment.LOGGER.debug(
                    "Ignored invalid stored-armor durability mutation for {}",
                    expected.getItem(),
                    prepared.lifecycleFailure()
            );
        }
        // Commits only if the slot still equals the pre-mutation copy and the budget session
        // records the replacement.
        if (!prepared.committed()
                || !ItemStack.matches(storage.getStackInSlot(entry.slot()), expected)
                || !replacementBudget.commit(entry.slot(), prepared.candidate())) {
            return false;
        }
        storage.setStackInSlot(entry.slot(), prepared.candidate());
        return true;
    }

    private static PacketPhantomWeaponVisual sendVisual(
            ServerPlayer attacker,
            LivingEntity target,
            PhantomEquipmentKind kind,
            long sequence,
            List<PhantomEquipmentApi.StoredEntry> entries,
            IntUnaryOperator dueDelay,
            int swordLaunchesPerTick,
            PhantomEquipmentVisualSettings visualSettings
    ) {
        // The visual frame count is capped at the packet's per-kind maximum.
        int count = Math.min(PacketPhantomWeaponVisual.maxVisualItems(kind.id()), entries.size());
        List<ItemStack> visualStacks = new ArrayList<>(count);
        List<Integer> renderScalePercents = new ArrayList<>(count);
        List<Integer> delays = new ArrayList<>(count);
        List<Boolean> renderEnabled = new ArrayList<>(count);
        boolean fullSwordSequence = kind == PhantomEquipmentKind.SWORD;
        // Swords use entries in order; other kinds rotate the starting entry with the sequence id.
        int offset = fullSwordSequence
                ? 0
                : Math.floorMod((int) sequence, entries.size());
        // Swords take the entries in order; other kinds spread evenly over the entries
        // starting at an offset that rotates with the sequence id.
        for (int visual = 0; visual < count; visual++) {
            // For example 10 entries, 4 frames and offset 3 select entries 3, 5, 8 and 0.
            int selected = fullSwordSequence
                    ? visual
                    : (offset + (int) Math.floor((double) visual * entries.size() / count)) % entries.size();
            PhantomEquipmentApi.StoredEntry entry = entries.get(selected);
            boolean enabled = visualSettings.isSlotVisible(kind, entry.slot());
            visualStacks.add(enabled ? entry.stack().copyWithCount(1) : ItemStack.EMPTY);
            renderScalePercents.add(weaponRenderScalePercent(visualSettings, kind, entry.slot()));
            // Each frame's delay is the selected entry's launch delay, never negative.
            delays.add(Math.max(0, dueDelay.applyAsInt(selected)));
            renderEnabled.add(enabled);
        }
        PacketPhantomWeaponVisual packet = new PacketPhantomWeaponVisual(
                attacker.getId(),
                target.getId(),
                kind.id(),
                sequence,
                attacker.serverLevel().getGameTime(),
                attacker.position(),
                PhantomSwordPath.targetAnchor(target.position(), target.getBbHeight()),
                entries.size(),
                swordLaunchesPerTick,
                visualSettings.swordTrailMode(),
                visualStacks,
                renderScalePercents,
                delays,
                renderEnabled
        );
        // While the packet exceeds the payload budget, halve the number of rendered
        // frames, choosing the kept window by a sequence-based rotation.
        if (!PacketPhantomWeaponVisual.fitsPayloadBudget(attacker, packet)) {
            // Originals are kept, so each halving recomputes from the full selection.
            List<ItemStack> originalVisualStacks = List.copyOf(visualStacks);
            List<Boolean> originalRenderEnabled = List.copyOf(renderEnabled);
            int retainedCount = count;
            // For example 8 frames and sequence 10 give rotation start 2; keeping 4 leaves frames
            // 2 to 5 visible.
            int rotationStart = count == 0 ? 0 : Math.floorMod((int) sequence, count);
            do {
                retainedCount /= 2;
                for (int visual = 0; visual < count; visual++) {
                    int rotatedIndex = Math.floorMod(visual - rotationStart, count);
                    boolean enabled = rotatedIndex < retainedCount && originalRenderEnabled.get(visual);
                    renderEnabled.set(visual, enabled);
                    visualStacks.set(visual, enabled ? originalVisualStacks.get(visual) : ItemStack.EMPTY);
                }
                packet = new PacketPhantomWeaponVisual(
                        attacker.getId(),
                        target.getId(),
                        kind.id(),
                        sequence,
                        attacker.serverLevel().getGameTime(),
                        attacker.position(),
                        PhantomSwordPath.targetAnchor(target.position(), target.getBbHeight()),
                        entries.size(),
                        swordLaunchesPerTick,
                        visualSettings.swordTrailMode(),
                        visualStacks,
                        renderScalePercents,
                        delays,
                        renderEnabled
                );
            } while (retainedCount > 0 && !PacketPhantomWeaponVisual.fitsPayloadBudget(attacker, packet));
        }
        // With nothing rendered the packet is returned for bookkeeping but not sent.
        if (!packet.renderEnabled().contains(Boolean.TRUE)) {
            return packet;
        }
        ServerLevel level = attacker.serverLevel();
        // Players watching either party, plus the attacker and a player target.
        Set<ServerPlayer> recipients = new HashSet<>(level.getChunkSource().chunkMap.getPlayersWatching(attacker));
        recipients.addAll(level.getChunkSource().chunkMap.getPlayersWatching(target));
        recipients.add(attacker);
        if (target instanceof ServerPlayer targetPlayer) {
            recipients.add(targetPlayer);
        }
        // For distant targets, also notify players within 48 blocks of the target.
        if (attacker.distanceToSqr(target) > 1024.0 && target.level() == level) {
            double radiusSqr = 2304.0;
            for (ServerPlayer nearby : level.players()) {
                if (nearby != attacker && nearby.distanceToSqr(target) <= radiusSqr) {
                    recipients.add(nearby);
                }
            }
        }
        for (ServerPlayer recipient : recipients) {
            PacketDistributor.sendToPlayer(recipient, packet, new CustomPacketPayload[0]);
        }
        return packet;
    }

    private static int weaponRenderScalePercent(
            PhantomEquipmentVisualSettings visualSettings,
            PhantomEquipmentKind kind,
            int absoluteSlot
    ) {
        double configuredPercent = visualSettings.weaponRenderScalePercent(kind, absoluteSlot);
        if (!Double.isFinite(configuredPercent)) {
            // Non-finite values fall back to full size.
            return 100;
        }
        // Rounded to the nearest whole percent, then clamped by the packet.
        return PacketPhantomWeaponVisual.clampRenderScalePercent((int) Math.round(configuredPercent));
    }

    private static long nextSequenceId() {
        // The first id after start or a reset is 1.
        return NEXT_SEQUENCE.incrementAndGet();
    }

    private static int phantomEffectDepth() {
        Integer depth = PHANTOM_EFFECT_DEPTH.get();
        // An absent value means depth 0.
        return depth == null ? 0 : depth;
    }

    private static void enterPhantomEffect(boolean allowImpactFeedback) {
        // Depth and the two scope stacks always move together; exitPhantomEffect pops them in
        // reverse.
        PHANTOM_EFFECT_DEPTH.set(phantomEffectDepth() + 1);
        pushThreadContext(IMPACT_FEEDBACK_CONTEXTS, allowImpactFeedback);
        pushThreadContext(IMPACT_MOTION_CONTEXTS, new IdentityHashMap<>());
    }

    private static void exitPhantomEffect() {
        IdentityHashMap<LivingEntity, ProjectileTargetMotionState> motions =
                popThreadContext(IMPACT_MOTION_CONTEXTS);
        try {
            if (motions != null) {
                // Knockback from hits in this scope is undone when the scope closes.
                for (ProjectileTargetMotionState state : motions.values()) {
                    restoreTargetMotion(state);
                }
            }
        } finally {
            popThreadContext(IMPACT_FEEDBACK_CONTEXTS);
            Integer depth = PHANTOM_EFFECT_DEPTH.get();
            // At depth 1 or less the thread-local is removed rather than stored as 0.
            if (depth == null || depth <= 1) {
                PHANTOM_EFFECT_DEPTH.remove();
            } else {
                PHANTOM_EFFECT_DEPTH.set(depth - 1);
            }
        }
    }

    private static boolean currentImpactFeedbackAllowed() {
        // No scope counts as feedback not allowed.
        return Boolean.TRUE.equals(currentThreadContext(IMPACT_FEEDBACK_CONTEXTS));
    }

    private static void rememberImpactMotion(LivingEntity target) {
        IdentityHashMap<LivingEntity, ProjectileTargetMotionState> motions =
                currentThreadContext(IMPACT_MOTION_CONTEXTS);
        if (motions != null && target != null) {
            // The first capture in a scope wins, so the original motion survives several hits.
            motions.computeIfAbsent(target, ProjectileTargetMotionState::capture);
        }
    }

    private static <T> void pushThreadContext(ThreadLocal<Deque<T>> holder, T value) {
        Deque<T> contexts = holder.get();
        // Deques are created on first push.
        if (contexts == null) {
            contexts = new ArrayDeque<>();
            holder.set(contexts);
        }
        contexts.push(value);
    }

    private static <T> T currentThreadContext(ThreadLocal<Deque<T>> holder) {
        Deque<T> contexts = holder.get();
        return contexts == null ? null : contexts.peek();
    }

    private static <T> T popThreadContext(ThreadLocal<Deque<T>> holder) {
        Deque<T> contexts = holder.get();
        // Popping an empty or missing stack returns null and removes the thread-local.
        if (contexts == null || contexts.isEmpty()) {
            holder.remove();
            return null;
        }
        T context = contexts.pop();
        // An emptied stack is removed, so an idle thread holds no deque.
        if (contexts.isEmpty()) {
            holder.remove();
        }
        return context;
    }

    private static void pushWeaponContext(Player player, ItemStack weapon, PhantomAttackStrengthSnapshot attackStrengthSnapshot) {
        // Overload without attribute projection.
        pushWeaponContext(player, weapon, attackStrengthSnapshot, null);
    }

    private static void pushWeaponContext(
            Player player,
            ItemStack weapon,
            PhantomAttackStrengthSnapshot attackStrengthSnapshot,
            PhantomWeaponAttributeProjection.Snapshot attributeProjection
    ) {
        WEAPON_CONTEXTS.push(
                player,
                new WeaponContext(weapon, attackStrengthSnapshot, attributeProjection)
        );
        try {
            PhantomWeaponAttributeProjection.push(player, attributeProjection);
        } catch (RuntimeException | LinkageError exception) {
            // A failing projection push undoes the weapon push, keeping the two stacks paired.
            WEAPON_CONTEXTS.pop();
            throw exception;
        }
    }

    private static void popWeaponContext() {
        WeaponContext context = WEAPON_CONTEXTS.pop();
        // The projection pop receives what was pushed, or null if nothing was.
        PhantomWeaponAttributeProjection.pop(context == null ? null : context.attributeProjection);
    }

    private static void pushEffectBudget(EffectBudgetContext budget) {
        pushThreadContext(EFFECT_BUDGETS, budget);
    }

    private static void popEffectBudget() {
        popThreadContext(EFFECT_BUDGETS);
    }

    private static EffectBudgetContext currentEffectBudget() {
        return currentThreadContext(EFFECT_BUDGETS);
    }

    private static void pushLootingContext(LootingContext context) {
        pushThreadContext(LOOTING_CONTEXTS, context);
    }

    private static void popLootingContext() {
        popThreadContext(LOOTING_CONTEXTS);
    }

    public static void beginLootDrops(LivingEntity target) {
        // Drop targets are tracked only while a looting context is active.
        if (currentThreadContext(LOOTING_CONTEXTS) != null) {
            pushThreadContext(LOOT_DROP_TARGETS, target);
        }
    }

    public static void endLootDrops() {
        // Pairs with beginLootDrops; popping an empty stack is harmless.
        popThreadContext(LOOT_DROP_TARGETS);
    }

    public static ItemStack visibleMainHand(Player player, ItemStack vanillaStack) {
        WeaponContext context = currentWeaponContext(player);
        // Outside a phantom callback the vanilla stack passes through unchanged.
        return context == null ? vanillaStack : context.weapon;
    }

    public static boolean hasVisibleMainHand(Player player) {
        return currentWeaponContext(player) != null;
    }

    public static boolean suppressContextualHandWrite(Player player, InteractionHand hand) {
        // Writes to the main hand are suppressed while a phantom weapon is shown there.
        return hand == InteractionHand.MAIN_HAND && currentWeaponContext(player) != null;
    }

    public static Float contextualAttackStrengthScale(Player player, float adjustTicks) {
        WeaponContext context = currentWeaponContext(player);
        // Null means no override, so the caller keeps the vanilla value.
        return context != null && context.attackStrengthSnapshot != null
                && context.attackStrengthSnapshot.isValid()
                ? Float.valueOf(context.attackStrengthSnapshot.scale(adjustTicks))
                : null;
    }

    public static Float contextualAttackStrengthDelay(Player player) {
        WeaponContext context = currentWeaponContext(player);
        return context != null && context.attackStrengthSnapshot != null
                && context.attackStrengthSnapshot.isValid()
                ? Float.valueOf(context.attackStrengthSnapshot.attackStrengthDelayTicks())
                : null;
    }

    private static WeaponContext currentWeaponContext(Player player) {
        return WEAPON_CONTEXTS.current(player);
    }

    public static boolean isPhantomDamage(DamageSource source) {
        Entity direct = source == null ? null : source.getDirectEntity();
        // Phantom melee sources and registered phantom projectiles count as phantom damage.
        return source instanceof PhantomDamageSource
                || direct instanceof Projectile projectile && authoritativePhantomProjectile(projectile) != null;
    }

    private static boolean impactFeedbackAllowedFor(DamageSource source) {
        // Inside a phantom effect the scope's flag decides; otherwise the projectile marker's
        // setting does.
        if (phantomEffectDepth() > 0) {
            return currentImpactFeedbackAllowed();
        }
        PhantomProjectile marker = registeredPhantomProjectile(source);
        return marker != null && marker.allowImpactFeedback;
    }

    private static PhantomProjectile registeredPhantomProjectile(DamageSource source) {
        Entity direct = source == null ? null : source.getDirectEntity();
        return direct instanceof Projectile projectile
                ? authoritativePhantomProjectile(projectile)
                : null;
    }

    private static PhantomProjectile authoritativePhantomProjectile(Projectile projectile) {
        // Client-side projectiles are never authoritative.
        if (projectile == null || projectile.level().isClientSide()) {
            return null;
        }
        PhantomProjectile marker = PHANTOM_PROJECTILES.get(projectile.getUUID());
        // Also requires the registered entity to be this exact instance, not just a matching UUID.
        return marker != null && marker.projectile == projectile ? marker : null;
    }

    public static boolean isPhantomProjectile(Projectile projectile) {
        return authoritativePhantomProjectile(projectile) != null;
    }

    static ItemStack registeredPhantomProjectileWeapon(Projectile projectile) {
        PhantomProjectile marker = authoritativePhantomProjectile(projectile);
        // Returns a single-item copy, or EMPTY for unregistered projectiles.
        return marker == null ? ItemStack.EMPTY : marker.weapon.copyWithCount(1);
    }

    /**
     * Damage bookkeeping values captured before a suppressed hurt, returned by afterLivingHurt for
     * the caller to put back.
     */
    public record RestoredDamageState(
        float lastHurt,
        DamageSource lastDamageSource,
        long lastDamageStamp
    ) {
    }

    public static ItemStack visibleDamageSourceWeapon(DamageSource source, ItemStack vanillaWeapon) {
        // A real bow from the source wins over any phantom weapon.
        if (vanillaWeapon != null && !vanillaWeapon.isEmpty() && PhantomEquipmentValidator.isBow(vanillaWeapon)) {
            return vanillaWeapon;
        }
        Entity direct = source == null ? null : source.getDirectEntity();
        if (direct instanceof Projectile projectile) {
            ItemStack registered = registeredPhantomProjectileWeapon(projectile);
            if (!registered.isEmpty()) {
                return registered;
            }
            // Descendants of phantom projectiles report the weapon they inherited.
            if (PhantomProjectileProvenance.suppressesPhantomRetrigger(projectile)) {
                ItemStack inherited = PhantomProjectileProvenance.sourceWeapon(projectile);
                if (!inherited.isEmpty()) {
                    return inherited;
                }
            }
        }
        return vanillaWeapon;
    }

    public static boolean beginPhantomProjectileHit(Projectile projectile, LivingEntity hitTarget) {
        var marker = authoritativePhantomProjectile(projectile);
        // Not phantom, or already inside this projectile's frame, so nothing is pushed and false
        // is returned.
        if (marker == null || currentProjectileContext() == marker) {
            return false;
        }
        var frame = PROJECTILE_CONTEXTS.push(marker);
        try {
            enterPhantomEffect(marker.allowImpactFeedback);
            // Each mark records one push, so cleanup undoes exactly what succeeded.
            frame.markPhantomEffectEntered();
            if (!marker.allowImpactFeedback) {
                pushThreadContext(PROJECTILE_TARGET_MOTIONS, ProjectileTargetMotionState.capture(hitTarget));
                frame.markTargetMotionPushed();
            }
            if (projectile.getOwner() instanceof Player owner) {
                pushWeaponContext(owner, marker.weapon, null, marker.attributeProjection);
                frame.markWeaponContextPushed();
                // The equivalent frame lets onIncomingDamage scale this projectile's own damage.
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
                // A partially built frame is unwound before the original exception is rethrown.
                cleanupProjectileImpactFrame(frame);
            } catch (RuntimeException | LinkageError cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            throw exception;
        }
    }

    public static void endPhantomProjectileHit(Projectile projectile, LivingEntity hitTarget) {
        // Always cleans the current top frame; the arguments are not consulted.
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
        // Null frames and frames already being cleaned are ignored.
        if (frame == null || frame.cleanupStarted()) {
            return;
        }
        // If other frames sit above this one, they are quarantined and unwound first, collecting
        // failures along the way.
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
                // A nested cleanup that already popped its frame needs no explicit pop.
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
                    break;
                }
            }
            // If this frame could not be reached it is quarantined and marked, instead of popping
            // someone else's frame.
            if (PROJECTILE_CONTEXTS.current() != frame) {
                quarantinePhantomProjectile(frame.marker());
                frame.markCleanupStarted();
            } else {
                cleanupProjectileImpactFrame(frame);
            }
            // The first runtime failure is thrown, with any linkage failure attached as
            // suppressed.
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
        // Marked before any pops, so a reentrant call returns immediately.
        frame.markCleanupStarted();

        // Unwinds in reverse order of the pushes in beginPhantomProjectileHit, each step in its
        // own finally.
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
        // Pops the captured state and restores it; a missing state is ignored.
        ProjectileTargetMotionState state = popThreadContext(PROJECTILE_TARGET_MOTIONS);
        restoreTargetMotion(state);
    }

    private static void restoreTargetMotion(ProjectileTargetMotionState state) {
        // Null states or targets mean nothing was captured.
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
        // A phantom projectile hurting outside its impact frame opens one here; afterLivingHurt
        // closes it.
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
            // Active for phantom or equivalent damage, or inside a phantom effect that has a
            // budget or suppresses feedback.
            boolean active = isPhantomDamage(source)
                || PhantomEquivalentAttackContext.matches(source)
                || (phantomEffectDepth() > 0
                && (effectBudget != null || !currentImpactFeedbackAllowed()));
            states = HURT_STATES.get();
            if (!active) {
                // An inactive hurt nested inside another pushes the placeholder, so this inner
                // hurt does not see the outer state.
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
            // Under a single-settlement budget, only the first hurt on the open target and source
            // is authorized.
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
            // Invulnerability and hurt animation counters are zeroed, and the original motion is
            // remembered for restore.
            if (suppressImpactFeedback) {
                rememberImpactMotion(target);
                target.invulnerableTime = 0;
                target.hurtTime = 0;
                target.hurtDuration = 0;
                feedbackStateChanged = true;
            }
            states.push(pendingState);
            hurtStatePushed = true;
            // Once the state is pushed, afterLivingHurt becomes responsible for ending the
            // fallback frame.
            fallbackContextTransferred = fallbackProjectileHitStarted;
        } finally {
            try {
                // If the push never happened, the changed counters and motion are restored and a
                // freshly created empty stack is removed.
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
            // Looks for any outer hurt already authorized by the same budget.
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
        HurtState state = currentThreadContext(HURT_STATES);
        // Attaches only to an active state for this target and budget that does not yet hold a
        // reservation.
        if (state == null || reservation == null || !state.active
            || state.target != target
            || state.effectBudget != effectBudget
            || state.damageReservation != null
        ) {
            return false;
        }
        state.damageReservation = reservation;
        // The reservation becomes the final damage cap applied in onLivingDamagePre.
        state.maximumFinalDamage = Math.max(0.0F, reservation.amount());
        return true;
    }

    private static void commitCurrentDamageReservation(
        LivingDamageEvent.Post event
    ) {
        // Only damage that actually landed commits the reservation.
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
        // Cleared after commit, so afterLivingHurt does not release it again.
        state.damageReservation = null;
    }

    private static void releaseDamageReservation(HurtState state) {
        // Releases a reservation whose damage never landed.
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
        // Only the hurt authorized for this exact budget may settle a single-settlement budget.
        return state.active
            && state.target == target
            && state.effectBudget == budget
            && state.authorizedSettlement;
    }

    public static RestoredDamageState afterLivingHurt(LivingEntity target) {
        // Pops the state pushed by beforeLivingHurt; no state means nothing to restore.
        HurtState state = popThreadContext(HURT_STATES);
        if (state == null) {
            return null;
        }
        RestoredDamageState restored = null;
        try {
            // Counters and motion are restored only when feedback was suppressed for this target.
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
            try {
                // An uncommitted reservation is returned to the budget, then the fallback
                // projectile frame is closed.
                releaseDamageReservation(state);
            } finally {
                if (state.fallbackProjectile != null) {
                    endPhantomProjectileHit(state.fallbackProjectile, target);
                }
            }
        }
        return restored;
    }

    /**
     * Memoizes per-sword validity for one tick, keyed by ActiveSword identity.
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
            // Reuses cached decisions while the storage object and its revision are unchanged.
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

        private void invalidateAfterExternalCallbacks() {
            // Forgets everything, so the next check rebuilds the evaluation context from current
            // storage.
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
        /**
         * Local time in ticks at which the last sword's flight ends.
         */
        private final double endLocalTime;
        /**
         * Anchor of the target, updated while it is tracked and kept after it disappears.
         */
        private Vec3 lastTargetAnchor;
        private final PacketPhantomWeaponVisual visualPacket;
        /**
         * Index of the next sword awaiting designated settlement in multi mode.
         */
        private int firstPendingDesignatedSwordIndex;
        /**
         * Round-robin cursor for path sweeps across ticks.
         */
        private int nextAoeSwordIndex;
        /**
         * One-way guard for the single-mode designated settlement.
         */
        private boolean designatedTargetSettlementAttempted;
        /**
         * Storage slots of swords whose strikes landed, charged at settlement.
         */
        private final Set<Integer> durabilityParticipantSlots = new HashSet<>();
        /**
         * Set by cancellation requests; tickSwordSequences then settles and drops the sequence.
         */
        private boolean cancelRequested;
        /**
         * Ensures durability settles at most once.
         */
        private boolean durabilitySettled;
        /**
         * Ensures a visual cancel is sent at most once.
         */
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
            for (ActiveSword sword : swords) {
                // All swords start their sweep interpolation from the launch endpoints.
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

    private static final class ActiveSword {
        private final int visualIndex;

        /**
         * Launch time in ticks after the sequence start.
         */
        private final int launchDelay;

        private final int storageSlot;

        private final ItemStack expectedStoredStack;

        private final ItemStack sourceWeapon;

        private final PhantomEquipmentRules rules;

        private final boolean fullStoredEnhancements;

        private final PhantomWeaponAttributeProjection.Snapshot attributeProjection;

        private final PhantomAttackStrengthSnapshot attackStrengthSnapshot;

        private final ItemEnchantments durabilityEnchantments;

        private final float damage;

        /**
         * Non-finite or non-positive scales are stored as 0.
         */
        private final double finalDamageScale;

        /**
         * Local time up to which this sword's path has been swept.
         */
        private double aoeProcessedUntil;

        /**
         * Player endpoint at aoeProcessedUntil, the start point of the next sweep's interpolation.
         */
        private Vec3 aoePlayerEndpoint;

        private Vec3 aoeTargetEndpoint;

        /**
         * True once a callback changed the allowed lifecycle state of sourceWeapon.
         */
        private boolean allowedStateDirty;

        private boolean designatedTargetSettlementAttempted;

        /**
         * Entities this sword has already hit, created on first hit and dropped after the flight
         * ends.
         */
        private Set<UUID> hitTargets;

        private ActiveSword(
                int visualIndex,
                int launchDelay,
                int storageSlot,
                ItemStack expectedStoredStack,
                ItemStack sourceWeapon,
                PhantomEquipmentRules rules,
                boolean fullStoredEnhancements,
                PhantomWeaponAttributeProjection.Snapshot attributeProjection,
                PhantomAttackStrengthSnapshot attackStrengthSnapshot,
                ItemEnchantments durabilityEnchantments,
                float damage,
                double finalDamageScale
        ) {
            this.visualIndex = visualIndex;
            this.launchDelay = launchDelay;
            this.storageSlot = storageSlot;
            this.expectedStoredStack = expectedStoredStack;
            this.sourceWeapon = sourceWeapon;
            this.rules = rules;
            this.fullStoredEnhancements = fullStoredEnhancements;
            this.attributeProjection = attributeProjection;
            this.attackStrengthSnapshot = attackStrengthSnapshot;
            this.durabilityEnchantments = durabilityEnchantments;
            this.damage = damage;
            this.finalDamageScale = Double.isFinite(finalDamageScale) && finalDamageScale > 0.0D
                    ? finalDamageScale
                    : 0.0D;
            this.aoeProcessedUntil = 0.0D;
        }

        private boolean hasHit(UUID target) {
            return this.hitTargets != null && this.hitTargets.contains(target);
        }

        private void rememberHit(UUID target) {
            if (this.hitTargets == null) {
                this.hitTargets = new HashSet<>();
            }
            this.hitTargets.add(target);
        }

        private void clearHitTargets() {
            this.hitTargets = null;
        }

        private void captureAllowedState(ItemStack lifecycleStack) {
            try {
                // The dirty flag accumulates across strikes and is never reset to false.
                this.allowedStateDirty |= PhantomEquipmentApi.applyAllowedPhantomWeaponState(
                        this.rules,
                        this.sourceWeapon,
                        lifecycleStack
                );
            } catch (RuntimeException | LinkageError exception) {
                // An invalid state is logged and ignored; the sword keeps its previous state.
                PhantomEquipment.LOGGER.debug(
                        "Ignored invalid in-flight sword state for {}",
                        this.sourceWeapon.getItem(),
                        exception
                );
            }
        }
    }

    /**
     * Targets and bookkeeping shared by the launches of one volley.
     */
    private static final class BowAimPool {
        private final ResourceKey<Level> dimension;

        private final Item sourceItem;

        /**
         * Source projectiles whose hits already joined this pool.
         */
        private final Set<UUID> sourceProjectiles = new HashSet<>();

        private final PhantomBowTargeting.TargetPool targets = new PhantomBowTargeting.TargetPool();

        /**
         * Estimated spawn tick of the triggering projectile, used to match sibling projectiles
         * from the same shot.
         */
        private final long sourceSpawnTick;

        private final long firstLaunchTick;

        private final long lastLaunchTick;

        private final PhantomDurabilitySelection.TriggerPool<WeaponDurabilityCandidate> durabilityCandidates =
                new PhantomDurabilitySelection.TriggerPool<>();

        /**
         * Launches not yet completed; reaching 0 settles the pool.
         */
        private int pendingActions;

        private boolean canceled;

        private BowAimPool(
                ServerPlayer attacker,
                Item sourceItem,
                Projectile sourceProjectile,
                LivingEntity firstTarget,
                long firstLaunchTick,
                long lastLaunchTick,
                int pendingActions
        ) {
            this.dimension = attacker.serverLevel().dimension();
            this.sourceItem = sourceItem;
            // Estimated from the current time and the projectile's age in ticks.
            this.sourceSpawnTick = PhantomBowTargeting.estimatedSpawnTick(
                    attacker.serverLevel().getGameTime(),
                    sourceProjectile.tickCount
            );
            this.firstLaunchTick = firstLaunchTick;
            this.lastLaunchTick = lastLaunchTick;
            this.pendingActions = Math.max(0, pendingActions);
            this.sourceProjectiles.add(sourceProjectile.getUUID());
            this.rememberTarget(firstTarget);
        }

        private boolean tryRememberHit(
                ServerPlayer attacker,
                ItemStack sourceWeapon,
                Projectile sourceProjectile,
                LivingEntity target,
                long now
        ) {
            // Hits after the last launch, from another dimension, or on a pool with no pending
            // actions are refused.
            if (this.pendingActions <= 0
                    || !attacker.serverLevel().dimension().equals(this.dimension)
                    || !target.level().dimension().equals(this.dimension)
                    || now > this.lastLaunchTick) {
                return false;
            }

            UUID projectileId = sourceProjectile.getUUID();
            boolean knownProjectile = this.sourceProjectiles.contains(projectileId);
            // An unknown projectile must come from the same bow item.
            if (!knownProjectile
                    && (sourceWeapon == null || sourceWeapon.isEmpty() || sourceWeapon.getItem() != this.sourceItem)) {
                return false;
            }
            if (!knownProjectile) {
                // An unknown projectile must share the launch window, unless the first launch has
                // not happened yet.
                if (!PhantomBowTargeting.sharesLaunchWindow(
                        this.sourceSpawnTick,
                        now,
                        sourceProjectile.tickCount
                ) && now > this.firstLaunchTick) {
                    return false;
                }
                // At most 256 distinct source projectiles are remembered.
                if (this.sourceProjectiles.size() >= 256) {
                    return false;
                }
            }
            this.sourceProjectiles.add(projectileId);
            this.rememberTarget(target);
            return true;
        }

        private void rememberTarget(LivingEntity target) {
            Vec3 anchor = PhantomBowTargeting.aimAnchor(target.position(), target.getBbHeight());
            this.targets.remember(
                    target.getUUID(),
                    target.level().dimension(),
                    anchor,
                    target.isRemoved()
            );
        }

        private void freezeDeathLocation(LivingEntity target) {
            // Only targets this pool tracks in its dimension are frozen.
            if (!target.level().dimension().equals(this.dimension)
                    || !this.targets.contains(target.getUUID())) {
                return;
            }
            this.targets.freezeDeath(
                    target.getUUID(),
                    PhantomBowTargeting.aimAnchor(target.position(), target.getBbHeight())
            );
        }

        private void refreshTargets(MinecraftServer server) {
            for (PhantomBowTargeting.Snapshot snapshot : this.targets.snapshotsView()) {
                // Frozen death positions are never updated again.
                if (snapshot.deathLocationFrozen()) {
                    continue;
                }
                ServerLevel level = server.getLevel(snapshot.dimension());
                Entity entity = level == null ? null : level.getEntity(snapshot.targetId());
                if (entity instanceof LivingEntity target) {
                    Vec3 anchor = PhantomBowTargeting.aimAnchor(target.position(), target.getBbHeight());
                    // Live targets update their anchor; dead or removed ones freeze at their last
                    // position.
                    if (target.isAlive() && !target.isRemoved()) {
                        this.targets.updateLive(snapshot.targetId(), anchor);
                    } else {
                        this.targets.freezeDeath(snapshot.targetId(), anchor);
                    }
                }
            }
        }

        private List<PhantomBowTargeting.AimCandidate> aimCandidates(ServerPlayer attacker) {
            if (!this.matchesDimension(attacker)) {
                return List.of();
            }
            // 9216 = 96 blocks squared
            return this.targets.aimCandidates(
                    this.dimension,
                    attacker.position(),
                    9216.0
            );
        }

        private boolean matchesDimension(ServerPlayer attacker) {
            return attacker.serverLevel().dimension().equals(this.dimension);
        }

        private boolean hasPendingActions() {
            return !this.canceled && this.pendingActions > 0;
        }

        private boolean isCanceled() {
            return this.canceled;
        }

        private boolean completeAction() {
            // A canceled pool reports false, because cancellation settles it itself.
            if (this.canceled) {
                return false;
            }
            if (this.pendingActions > 0) {
                this.pendingActions--;
            }
            // True only for the action that brings the count to 0.
            return this.pendingActions == 0;
        }

        private void cancelPendingActions() {
            // Cancellation is permanent, and hasPendingActions reports false from then on.
            this.canceled = true;
            this.pendingActions = 0;
        }

        private void rememberDurabilityCandidate(WeaponDurabilityCandidate candidate) {
            this.durabilityCandidates.remember(candidate);
        }

        private WeaponDurabilityCandidate takeDurabilityCandidate(IntUnaryOperator randomIndex) {
            // Takes one candidate at random from those remembered.
            return this.durabilityCandidates.takeRandomOne(randomIndex);
        }
    }

    /**
     * Registry entry for one live phantom projectile, keyed by its UUID in PHANTOM_PROJECTILES.
     */
    private static final class PhantomProjectile {
        private final UUID owner;

        private final Projectile projectile;

        private final long expireTick;

        private final ItemStack weapon;

        private final PhantomWeaponAttributeProjection.Snapshot attributeProjection;

        private final boolean fullStoredEnhancements;

        private final double coreScale;

        private final boolean allowImpactFeedback;

        private final int renderScalePercent;

        private final PhantomEquipmentRules.BowVisualMode visualMode;

        private final PhantomVisualDeliveryPolicy.ProjectileMarkerPolicy visualPolicy;

        private PhantomProjectile(
                UUID owner,
                Projectile projectile,
                long expireTick,
                ItemStack weapon,
                PhantomWeaponAttributeProjection.Snapshot attributeProjection,
                boolean fullStoredEnhancements,
                double coreScale,
                boolean allowImpactFeedback,
                int renderScalePercent,
                PhantomEquipmentRules.BowVisualMode visualMode,
                PhantomVisualDeliveryPolicy.ProjectileMarkerPolicy visualPolicy
        ) {
            this.owner = owner;
            this.projectile = projectile;
            this.expireTick = expireTick;
            // Keeps its own copy of the weapon.
            this.weapon = PhantomArmorEffectView.copyPreservingNonDurabilityEffectView(weapon);
            this.attributeProjection = attributeProjection;
            this.fullStoredEnhancements = fullStoredEnhancements;
            // Non-finite or non-positive scales are stored as 0.
            this.coreScale = Double.isFinite(coreScale) && coreScale > 0.0D ? coreScale : 0.0D;
            this.allowImpactFeedback = allowImpactFeedback;
            this.renderScalePercent = renderScalePercent;
            this.visualMode = visualMode;
            // A null visual policy throws at construction.
            this.visualPolicy = Objects.requireNonNull(visualPolicy, "visualPolicy");
        }

        private PacketPhantomProjectileVisual visualPacket() {
            // Built fresh on each call from the stored fields.
            return new PacketPhantomProjectileVisual(
                    this.projectile.getId(),
                    this.projectile.getUUID(),
                    this.expireTick,
                    this.renderScalePercent,
                    this.visualMode,
                    this.visualPolicy.renderEnabled()
            );
        }
    }

    /**
     * Per-hurt snapshot taken by beforeLivingHurt to scope budget checks and restore feedback
     * afterwards.
     */
    private static final class HurtState {
        private final boolean active;

        private final LivingEntity target;

        private final int invulnerableTime;

        private final int hurtTime;

        private final int hurtDuration;

        private final float lastHurt;

        private final DamageSource lastDamageSource;

        private final long lastDamageStamp;

        private final EffectBudgetContext effectBudget;

        private final boolean authorizedSettlement;

        private final boolean suppressImpactFeedback;

        private final Vec3 deltaMovement;

        private final boolean hasImpulse;

        private final Projectile fallbackProjectile;

        /**
         * NaN means no cap until a reservation is attached.
         */
        private float maximumFinalDamage = Float.NaN;

        /**
         * Outstanding reservation, committed on landed damage or released in afterLivingHurt.
         */
        private EffectBudgetContext.DamageReservation damageReservation;

        private HurtState(
                boolean active,
                LivingEntity target,
                int invulnerableTime,
                int hurtTime,
                int hurtDuration,
                float lastHurt,
                DamageSource lastDamageSource,
                long lastDamageStamp,
                EffectBudgetContext effectBudget,
                boolean authorizedSettlement,
                boolean suppressImpactFeedback,
                Vec3 deltaMovement,
                boolean hasImpulse,
                Projectile fallbackProjectile
        ) {
            this.active = active;
            this.target = target;
            this.invulnerableTime = invulnerableTime;
            this.hurtTime = hurtTime;
            this.hurtDuration = hurtDuration;
            this.lastHurt = lastHurt;
            this.lastDamageSource = lastDamageSource;
            this.lastDamageStamp = lastDamageStamp;
            this.effectBudget = effectBudget;
            this.authorizedSettlement = authorizedSettlement;
            this.suppressImpactFeedback = suppressImpactFeedback;
            this.deltaMovement = deltaMovement;
            this.hasImpulse = hasImpulse;
            this.fallbackProjectile = fallbackProjectile;
        }

    }

    /**
     * Damage budget shared by the settlements of one phantom attack. Amounts are reserved first and
     * then committed or released; a single-settlement budget is fully consumed by its first commit.
     */
    static final class EffectBudgetContext {
        /**
         * The budget as created; non-finite or non-positive values are stored as 0.
         */
        private float initial;
        private final boolean singleSettlement;
        private float remaining;
        private float reserved;
        private boolean settlementClaimed;
        private LivingEntity settlementTarget;
        private DamageSource settlementSource;
        private boolean settlementOpen;
        /**
         * Top of the linked stack of open settlement scopes.
         */
        private SettlementScope activeSettlementScope;
        private boolean aborted;
        private final IdentityHashMap<DamageReservation, Boolean> activeDamageReservations =
                new IdentityHashMap<>();

        private EffectBudgetContext(float budget) {
            this(budget, false);
        }

        private EffectBudgetContext(float budget, boolean singleSettlement) {
            // A budget of NaN or -1 becomes 0, so every request is refused.
            this.initial = finitePositiveOrZero(budget);
            this.remaining = this.initial;
            this.singleSettlement = singleSettlement;
        }

        static EffectBudgetContext singleSettlement(float budget) {
            return new EffectBudgetContext(budget, true);
        }

        static EffectBudgetContext multiSettlement(float budget) {
            return new EffectBudgetContext(budget, false);
        }

        synchronized DamageReservation reserveDamage(float requested) {
            float available = this.availableRemaining();
            if (this.aborted || available <= 0.0F || !Float.isFinite(requested) || requested <= 0.0F
                    || this.singleSettlement && (this.settlementClaimed || !this.activeDamageReservations.isEmpty())) {
                return null;
            }
            // For example, with 10 remaining and 4 reserved, a request of 8 is cut to 6.
            float allowed = Math.min(requested, available);
            if (!Float.isFinite(allowed) || allowed <= 0.0F) {
                return null;
            }
            DamageReservation reservation = new DamageReservation(allowed);
            this.activeDamageReservations.put(reservation, Boolean.TRUE);
            this.reserved = PhantomWeaponCombat.saturatingPositiveFloat((double) this.reserved + allowed);
            return reservation;
        }

        synchronized boolean commitDamage(DamageReservation reservation) {
            // Only an active reservation of this budget can commit, once.
            if (reservation == null || !reservation.active
                    || this.activeDamageReservations.remove(reservation) == null) {
                return false;
            }
            reservation.active = false;
            this.reserved = Math.max(0.0F, this.reserved - reservation.amount);
            // After an abort the amount is released but not charged.
            if (this.aborted) {
                return false;
            }
            if (this.singleSettlement) {
                // A single-settlement commit consumes the whole budget, whatever the amount.
                this.settlementClaimed = true;
                this.remaining = 0.0F;
            } else {
                this.remaining = Math.max(0.0F, this.remaining - reservation.amount);
            }
            return true;
        }

        synchronized void releaseDamage(DamageReservation reservation) {
            // Release ignores unknown, inactive or null reservations.
            if (reservation == null || !reservation.active
                    || this.activeDamageReservations.remove(reservation) == null) {
                return;
            }
            reservation.active = false;
            this.reserved = Math.max(0.0F, this.reserved - reservation.amount);
        }

        /**
         * Direct claim without a reservation; single budgets are claimed in full by the first
         * positive claim.
         */
        synchronized float claim(float requested) {
            float available = this.availableRemaining();
            if (this.aborted || available <= 0.0F) {
                return 0.0F;
            }
            if (this.singleSettlement && this.settlementClaimed) {
                return 0.0F;
            }
            if (!Float.isFinite(requested) || requested <= 0.0F) {
                return 0.0F;
            }

            float allowed = Math.min(requested, available);
            if (this.singleSettlement && allowed > 0.0F) {
                this.settlementClaimed = true;
                this.remaining = 0.0F;
            } else {
                this.remaining -= allowed;
            }
            return allowed;
        }

        synchronized float remaining() {
            return availableRemaining();
        }

        private float availableRemaining() {
            // Non-finite or negative bookkeeping values are repaired to 0.
            if (!Float.isFinite(this.remaining) || this.remaining <= 0.0F) {
                this.remaining = 0.0F;
            }
            if (!Float.isFinite(this.reserved) || this.reserved <= 0.0F) {
                this.reserved = 0.0F;
            }
            // For example 10 remaining with 4 reserved gives 6 available.
            return Math.max(0.0F, this.remaining - this.reserved);
        }

        synchronized float spent() {
            // For example initial 10 with 3 remaining gives 7 spent.
            float safeInitial = finitePositiveOrZero(this.initial);
            float safeRemaining = finitePositiveOrZero(this.remaining);
            return Math.max(0.0F, safeInitial - safeRemaining);
        }

        private synchronized void exhaust() {
            // Drops everything left and invalidates outstanding reservations.
            this.remaining = 0.0F;
            this.cancelDamageReservations();
        }

        synchronized void abort() {
            this.abortInternal();
        }

        private void abortInternal() {
            // Aborts permanently: nothing may be reserved, claimed or settled, and every open
            // scope is closed.
            this.aborted = true;
            this.remaining = 0.0F;
            this.settlementClaimed = true;
            this.cancelDamageReservations();
            for (SettlementScope scope = this.activeSettlementScope; scope != null; scope = scope.previous) {
                scope.closed = true;
            }
            this.activeSettlementScope = null;
            this.settlementTarget = null;
            this.settlementSource = null;
            this.settlementOpen = false;
        }

        private void cancelDamageReservations() {
            // Marks each reservation inactive, so later commits and releases of it do nothing.
            for (DamageReservation reservation : this.activeDamageReservations.keySet()) {
                reservation.active = false;
            }
            this.activeDamageReservations.clear();
            this.reserved = 0.0F;
        }

        private static float finitePositiveOrZero(float value) {
            return Float.isFinite(value) && value > 0.0F ? value : 0.0F;
        }

        synchronized SettlementScope openSettlement(LivingEntity target, DamageSource source) {
            // Multi-settlement budgets have no scopes and return null.
            if (this.aborted || !this.singleSettlement) {
                return null;
            }
            return pushSettlementScope(target, source);
        }

        private SettlementScope pushSettlementScope(LivingEntity target, DamageSource source) {
            // The scope remembers the previous settlement target, source and open flag for
            // restoring on close.
            SettlementScope scope = new SettlementScope(
                    this.activeSettlementScope,
                    this.settlementTarget,
                    this.settlementSource,
                    this.settlementOpen
            );
            this.activeSettlementScope = scope;
            this.settlementTarget = target;
            this.settlementSource = source;
            this.settlementOpen = true;
            return scope;
        }

        synchronized boolean closeSettlement(SettlementScope scope) {
            // A null or already closed scope reports whether the budget is still usable.
            if (scope == null || scope.closed) {
                return !this.aborted;
            }
            // Closing out of order aborts the whole budget.
            if (this.activeSettlementScope != scope) {
                this.abortInternal();
                scope.closed = true;
                return false;
            }
            this.activeSettlementScope = scope.previous;
            this.settlementTarget = scope.previousTarget;
            this.settlementSource = scope.previousSource;
            this.settlementOpen = scope.previousOpen;
            scope.closed = true;
            return true;
        }

        synchronized boolean isOpenFor(LivingEntity target, DamageSource source) {
            // Multi budgets accept any hurt; single budgets require an open settlement whose
            // target and source match, where null matches any.
            return !this.aborted && (!this.singleSettlement
                    || this.settlementOpen
                    && (this.settlementTarget == null || this.settlementTarget == target)
                    && (this.settlementSource == null || this.settlementSource == source));
        }

        /**
         * Handle for one reserved amount; inactive once committed, released or canceled.
         */
        static final class DamageReservation {
            private final float amount;
            private boolean active = true;

            private DamageReservation(float amount) {
                this.amount = amount;
            }

            float amount() {
                return this.amount;
            }
        }

        /**
         * Linked record of the settlement state in place before this scope opened.
         */
        static final class SettlementScope {
            private final SettlementScope previous;
            private final LivingEntity previousTarget;
            private final DamageSource previousSource;
            private final boolean previousOpen;
            private boolean closed;

            private SettlementScope(
                    SettlementScope previous,
                    LivingEntity previousTarget,
                    DamageSource previousSource,
                    boolean previousOpen
            ) {
                this.previous = previous;
                this.previousTarget = previousTarget;
                this.previousSource = previousSource;
                this.previousOpen = previousOpen;
            }
        }
    }
}
