package net.solvolin.phantomequipment.combat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentSync;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();
    private static final Map<UUID, MeleeAttempt> MELEE_ATTEMPTS = new HashMap<>();
    private static final Map<UUID, PhantomMeleeActionStamp> LAST_STARTED_SWORD_ACTIONS = new HashMap<>();
    private static final Map<UUID, Long> NEXT_SWORD_TRIGGER = new HashMap<>();
    private static final Map<UUID, Long> NEXT_BOW_TRIGGER = new HashMap<>();
    private static final Map<UUID, BowAimPool> ACTIVE_BOW_AIM_POOLS = new HashMap<>();
    private static final Set<UUID> PENDING_BOW_SYNCS = new HashSet<>();
    private static final PhantomFairActionScheduler<ScheduledAction> SCHEDULED_ACTIONS = new PhantomFairActionScheduler<>();
    private static final List<ActiveSwordSequence> ACTIVE_SWORD_SEQUENCES = new ArrayList<>();
    private static final PhantomRoundRobinWorkAllocator<Long> SWORD_WORK_ALLOCATOR =
            new PhantomRoundRobinWorkAllocator<>();
    private static final Map<UUID, PhantomProjectile> PHANTOM_PROJECTILES = new HashMap<>();
    /**
     * Every registration is paired with exactly one release. Pruning, logout and server stop all
     * release or clear.
     */
    private static final PhantomOwnerCapacityTracker<UUID> PHANTOM_PROJECTILE_CAPACITY =
            new PhantomOwnerCapacityTracker<>(2048, 256);
    /**
     * This is an access-ordered LinkedHashMap with an eviction hook, so it acts as an LRU. The
     * 257th key evicts the least recently used one.
     */
    private static final Map<SwordCallbackFailureKey, Long> NEXT_SWORD_CALLBACK_WARNING =
            new LinkedHashMap<>(32, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<SwordCallbackFailureKey, Long> eldest) {
                    return size() > 256;
                }
            };
    private static final Map<BowCallbackFailureKey, Long> NEXT_BOW_CALLBACK_WARNING =
            new LinkedHashMap<>(32, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<BowCallbackFailureKey, Long> eldest) {
                    return size() > 256;
                }
            };

    private record MeleeAttempt(UUID target, long gameTime,
                                PhantomAttackStrengthSnapshot attackStrengthSnapshot,
                                ItemStack mainHandWeapon,
                                PhantomMeleeActionStamp actionStamp,
                                boolean vanillaCriticalCandidate,
                                boolean vanillaSweepMovementCandidate,
                                boolean vanillaSprintKnockbackCandidate) {
    }

    private record WeightedEntry(PhantomEquipmentApi.StoredEntry entry, double weight, ItemStack sourceWeapon) {
    }

    private record ScheduledAction(
            long dueTick,
            UUID attacker,
            BowAimPool aimPool,
            PhantomEquipmentKind kind,
            int storageSlot,
            ItemStack expectedStoredStack,
            ItemStack sourceWeapon,
            net.minecraft.world.item.enchantment.ItemEnchantments durabilityEnchantments,
            boolean fullStoredEnhancements,
            double coreScale,
            boolean allowImpactFeedback,
            PhantomEquipmentRules.DurabilityMode durability,
            int renderScalePercent,
            PhantomEquipmentRules.BowVisualMode bowVisualMode,
            boolean renderEnabled
    ) {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // This only acts on the server. It handles a projectile spawned while a phantom
        // projectile's context is current, such as a split or child shot.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Projectile child)) return;

        PhantomProjectile parent = currentProjectileContext();
        // This skips the parent itself and any projectile already tracked, so a child is never
        // registered twice.
        if (parent == null || child == parent.projectile || PHANTOM_PROJECTILES.containsKey(child.getUUID())) return;

        Entity parentOwner = parent.projectile.getOwner();
        if (!(parentOwner instanceof ServerPlayer attacker)) return;

        Entity childOwner = child.getOwner();
        // An ownerless child is claimed for the attacker. A child owned by someone else is left
        // alone.
        if (childOwner == null) {
            child.setOwner(attacker);
        } else if (childOwner != attacker) {
            return;
        }
        if (child instanceof AbstractArrow arrow) {
            // Children can never be picked up, the same as their phantom parent.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }

        PhantomProjectile inherited = new PhantomProjectile(parent.owner, child,
                attacker.serverLevel().getGameTime() + 200L, parent.weapon,
                parent.attributeProjection,
                parent.fullStoredEnhancements,
                parent.coreScale,
                parent.allowImpactFeedback, parent.renderScalePercent,
                parent.visualMode,
                PhantomVisualDeliveryPolicy.inheritedProjectileMarker(parent.visualPolicy));
        // When the owner has no capacity left, the child is discarded rather than left as an
        // untracked projectile.
        if (!registerPhantomProjectile(inherited)) {
            child.discard();
            return;
        }
        broadcastProjectileVisual(inherited, attacker.serverLevel(), attacker);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // All scheduling in this tick uses overworld game time.
        long now = server.overworld().getGameTime();
        tickSwordSequences(server, now);
        prunePhantomProjectiles(now);
        for (BowAimPool aimPool : ACTIVE_BOW_AIM_POOLS.values()) {
            aimPool.refreshTargets(server);
        }
        // Only actions due by now are polled, under the scheduler's per-tick limits.
        for (ScheduledAction action : SCHEDULED_ACTIONS.pollDue(now, 64, 8)) {
            execute(server, action);
        }
        if (!PENDING_BOW_SYNCS.isEmpty()) {
            // The set is copied before iterating, then cleared in full. Players who went offline
            // are dropped without a sync.
            for (UUID playerId : List.copyOf(PENDING_BOW_SYNCS)) {
                if (server.getPlayerList().getPlayer(playerId) instanceof ServerPlayer player) {
                    PhantomEquipmentSync.syncIfChanged(player);
                }
            }
            PENDING_BOW_SYNCS.clear();
        }
        // Attempts older than two ticks are dropped. triggerSwords only accepts attempts up to one
        // tick old, so nothing usable is lost here.
        MELEE_ATTEMPTS.entrySet().removeIf(entry -> now - entry.getValue().gameTime > 2L);
    }

    private static void prunePhantomProjectiles(long now) {
        Iterator<PhantomProjectile> projectiles = PHANTOM_PROJECTILES.values().iterator();
        while (projectiles.hasNext()) {
            PhantomProjectile marker = projectiles.next();
            Projectile projectile = marker.projectile;
            // A projectile removed by the game only gets untracked. An expired one is discarded
            // first.
            if (projectile.isRemoved()) {
                projectiles.remove();
                PHANTOM_PROJECTILE_CAPACITY.release(marker.owner);
                continue;
            }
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
        // Sequence ids restart from 0 once a server has stopped.
        NEXT_SEQUENCE.set(0L);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().getUUID();
        MELEE_ATTEMPTS.remove(playerId);
        LAST_STARTED_SWORD_ACTIONS.remove(playerId);
        NEXT_SWORD_TRIGGER.remove(playerId);
        // For a ServerPlayer the cancel helpers handle bow and sword state. Otherwise the bow maps
        // and scheduled actions are cleared directly.
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelPendingBowVolley(player, true);
            cancelSwordSequences(player, true);
        } else {
            NEXT_BOW_TRIGGER.remove(playerId);
            ACTIVE_BOW_AIM_POOLS.remove(playerId);
            SCHEDULED_ACTIONS.removeOwner(playerId);
        }
        PENDING_BOW_SYNCS.remove(playerId);
        // The player's projectiles are discarded from the world, not just untracked, and each
        // releases its capacity slot.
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
        // The attempt is removed, not read, so it is used up even when a later check rejects it.
        // One recorded melee attempt can start at most one sequence.
        MeleeAttempt attempt = MELEE_ATTEMPTS.remove(attacker.getUUID());
        // The attempt must match this target and be at most one tick old. Its strength snapshot
        // must be valid, and the per-player trigger cooldown must have passed.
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
        // Strength is checked at the half-tick point against the configured minimum.
        if (attempt.attackStrengthSnapshot.scaleAtHalfTick() < rules.phantomSwordMinimumAttackStrength()) return;
        PhantomMeleeActionStamp lastStartedAction = LAST_STARTED_SWORD_ACTIONS.get(attacker.getUUID());
        // This keeps a single melee action from starting a second sequence, even after the trigger
        // cooldown has passed.
        if (attempt.actionStamp.sameAction(lastStartedAction)) return;
        List<PhantomEquipmentApi.StoredEntry> entries =
                PhantomEquipmentApi.getEffective(evaluationContext, PhantomEquipmentKind.SWORD);
        double scale = PhantomEquipmentCuriosHelper.weaponScale(attacker, PhantomEquipmentKind.SWORD);
        // A non-finite or non-positive curio scale disables phantom swords for this hit.
        if (entries.isEmpty() || !Double.isFinite(scale) || scale <= 0.0D) {
            return;
        }

        List<WeightedEntry> weighted = new ArrayList<>(entries.size());
        List<PhantomEquipmentApi.StoredEntry> visualEntries = new ArrayList<>(entries.size());
        boolean fullStoredEnhancements = rules.useFullStoredEnhancements(PhantomEquipmentKind.SWORD);
        boolean inheritMainHandEnchantments =
                rules.useInheritedMainHandEnchantments(PhantomEquipmentKind.SWORD);
        ItemStack rawMainHandSource = attempt.mainHandWeapon;
        ItemStack enchantmentSource = inheritMainHandEnchantments
                ? PhantomWeaponCombat.gameplayEnchantmentSource(
                attacker.serverLevel(), rawMainHandSource)
                : ItemStack.EMPTY;
        for (PhantomEquipmentApi.StoredEntry entry : entries) {
            // In full-enhancement mode the source weapon is built once here and reused below.
            // Otherwise it is built in the second loop with the full flag false.
            ItemStack weightedWeapon = fullStoredEnhancements
                    ? PhantomWeaponCombat.phantomSourceWeapon(rules, entry.stack(), enchantmentSource, true,
                    inheritMainHandEnchantments)
                    : entry.stack();
            double weight = speedAdjustedSwordWeight(
                    rules, weightedWeapon, attempt.mainHandWeapon, fullStoredEnhancements);
            double scaledDamage = weight * scale;
            // Damage is later cast to float, so the scaled value must be finite, positive and
            // within float range. weighted and visualEntries grow together, so a sword's index
            // matches its visual ordinal.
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
        int launchesPerTick = swordLaunchesPerTick(damageMode);
        int shotIntervalTicks = rules.phantomSwordShotIntervalTicks();
        PhantomEquipmentVisualSettings visualSettings =
                attacker.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).copy();
        // The same id links the visual packet to the server-side sequence.
        long sequence = nextSequenceId();
        PacketPhantomWeaponVisual visualPacket = sendVisual(attacker, target, PhantomEquipmentKind.SWORD,
                sequence, visualEntries,
                ordinal -> swordLaunchDelay(damageMode, ordinal, shotIntervalTicks),
                launchesPerTick, visualSettings);
        PhantomEquipmentRules.DurabilityMode durability = rules.swordDurabilityMode();
        net.minecraft.world.item.enchantment.ItemEnchantments durabilityEnchantments =
                PhantomDurabilityEnchantments.weaponDurabilityEnchantments(
                        attacker.serverLevel(), rawMainHandSource,
                        rules.inheritMainHandDurabilityEnchantments(PhantomEquipmentKind.SWORD));
        List<ActiveSword> activeSwords = new ArrayList<>(weighted.size());
        for (int index = 0; index < weighted.size(); index++) {
            WeightedEntry entry = weighted.get(index);
            // This is the unscaled weight. The curio scale travels separately as finalDamageScale.
            float damage = (float) entry.weight;
            double finalDamageScale = scale;
            ItemStack sourceWeapon = fullStoredEnhancements
                    ? entry.sourceWeapon
                    : PhantomWeaponCombat.phantomSourceWeapon(rules, entry.entry.stack(),
                    enchantmentSource, false, inheritMainHandEnchantments);
            PhantomWeaponAttributeProjection.Snapshot attributeProjection = fullStoredEnhancements
                    ? PhantomWeaponAttributeProjection.capture(attacker, sourceWeapon)
                    : null;
            double intrinsicAttackSpeed = PhantomWeaponAttributeProjection.mainHandAttributeValue(
                    rules, sourceWeapon, Attributes.ATTACK_SPEED,
                    Attributes.ATTACK_SPEED.value().getDefaultValue(), fullStoredEnhancements);
            double projectedAttackSpeed = attributeProjection == null
                    ? intrinsicAttackSpeed
                    : attributeProjection.valueOr(Attributes.ATTACK_SPEED, intrinsicAttackSpeed);
            // Only in full-enhancement mode is strength re-evaluated with the sword's projected
            // attack speed. Otherwise the player's own snapshot is shared.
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
        Vec3 targetAnchor = PhantomSwordPath.targetAnchor(
                target.position(), target.getBbHeight());
        Vec3 playerEndpoint = PhantomSwordPath.playerEndpoint(attacker.position(),
                PhantomSwordPath.attackerAnchorHeight(attacker.getBbHeight()),
                targetAnchor, attacker.getLookAngle());
        Vec3 targetEndpoint = PhantomSwordPath.targetEndpoint(playerEndpoint, targetAnchor);
        // The sword list is frozen with List.copyOf before it is stored.
        ACTIVE_SWORD_SEQUENCES.add(new ActiveSwordSequence(now, attacker.getUUID(),
                attacker.level().dimension(),
                target.getUUID(), sequence, damageMode, List.copyOf(activeSwords), durability,
                attempt.attackStrengthSnapshot,
                attempt.vanillaCriticalCandidate,
                attempt.vanillaSweepMovementCandidate,
                attempt.vanillaSprintKnockbackCandidate,
                rules.allowPhantomSwordImpactFeedback(),
                playerEndpoint, targetEndpoint, targetAnchor, visualPacket));
        // The action stamp and cooldown are only recorded once a sequence has been queued. Any
        // early return above leaves both unchanged.
        LAST_STARTED_SWORD_ACTIONS.put(attacker.getUUID(), attempt.actionStamp);
        NEXT_SWORD_TRIGGER.put(attacker.getUUID(), nextSwordSequenceTick(now,
                rules.phantomSwordMinimumTriggerIntervalTicks()));
    }

    static boolean canStartSwordSequence(long now, long nextTriggerTick) {
        // The trigger is allowed on the tick the cooldown ends.
        return now >= nextTriggerTick;
    }

    static long nextSwordSequenceTick(long now, int configuredMinimumIntervalTicks) {
        // A negative configured interval counts as 0, which allows a new sequence on the same
        // tick. With interval 5 at tick 100, the next trigger is allowed at tick 105.
        return now + Math.max(0, configuredMinimumIntervalTicks);
    }

    private static int swordLaunchesPerTick(PhantomEquipmentRules.SwordDamageMode mode) {
        // MULTI reports one launch per tick, while other modes batch four. This matches
        // swordLaunchDelay's ordinal / 4.
        return mode == PhantomEquipmentRules.SwordDamageMode.MULTI ? 1 : 4;
    }

    private static int swordLaunchDelay(PhantomEquipmentRules.SwordDamageMode mode, int ordinal,
                                        int shotIntervalTicks) {
        int safeOrdinal = Math.max(0, ordinal);
        if (mode != PhantomEquipmentRules.SwordDamageMode.MULTI) {
            return safeOrdinal / 4;
        }
        int safeInterval = Math.max(0, Math.min(10, shotIntervalTicks));
        // MULTI clamps the interval to 0..10 ticks. At 0 it falls back to four per tick, even
        // though swordLaunchesPerTick still reports 1 for MULTI. With ordinal 5 and interval 3 the
        // delay is 15 ticks; any other mode gives 5 / 4 = 1.
        return safeInterval == 0 ? safeOrdinal / 4 : safeOrdinal * safeInterval;
    }
}
