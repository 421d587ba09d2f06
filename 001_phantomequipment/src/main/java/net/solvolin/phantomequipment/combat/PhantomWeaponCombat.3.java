package net.solvolin.phantomequipment.combat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {
    private static final Map<UUID, Long> NEXT_BOW_TRIGGER = new HashMap<>();
    private static final Map<UUID, BowAimPool> ACTIVE_BOW_AIM_POOLS = new HashMap<>();
    private static final PhantomFairActionScheduler<ScheduledAction> SCHEDULED_ACTIONS =
            new PhantomFairActionScheduler<>();
    private static final PhantomOwnerCapacityTracker<UUID> PHANTOM_PROJECTILE_CAPACITY =
            new PhantomOwnerCapacityTracker<>(2_048, 256);
    private static void triggerBows(ServerPlayer attacker, LivingEntity target, Projectile sourceProjectile, DamageSource source) {
        // Projectiles fired by phantom bows, or ones marked to suppress retriggering, never start
        // a volley, so phantom arrows cannot chain into further volleys.
        if (isPhantomProjectile(sourceProjectile)
                || PhantomProjectileProvenance.suppressesPhantomRetrigger(sourceProjectile)) return;
        ItemStack sourceWeapon = resolveBowSourceWeapon(source, sourceProjectile);
        if (sourceWeapon == null || sourceWeapon.isEmpty() || !PhantomEquipmentValidator.isBow(sourceWeapon)) return;
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(attacker);
        PhantomEquipmentValidator.EvaluationContext evaluationContext =
                PhantomEquipmentValidator.evaluationContext(attacker, storage);
        PhantomEquipmentRules rules = evaluationContext.rules();
        PhantomBowChargeSnapshot sourceCharge = PhantomProjectileProvenance.sourceCharge(sourceProjectile);
        if (!sourceCharge.meetsMinimumPercent(rules.phantomBowMinimumChargePercent())) return;
        long now = attacker.serverLevel().getGameTime();
        BowAimPool pendingAimPool = ACTIVE_BOW_AIM_POOLS.get(attacker.getUUID());
        // While a volley still has shots pending, a new hit only adds an aim target for it and
        // never starts a second volley.
        if (pendingAimPool != null && pendingAimPool.hasPendingActions()) {
            pendingAimPool.tryRememberHit(attacker, sourceWeapon, sourceProjectile, target, now);
            return;
        }
        // A pool whose actions have all run is retired here, with its durability settled, before a
        // new volley may replace it.
        if (pendingAimPool != null) {
            ACTIVE_BOW_AIM_POOLS.remove(attacker.getUUID(), pendingAimPool);
            settleBowTriggerDurability(attacker, pendingAimPool);
        }
        if (SCHEDULED_ACTIONS.hasPending(attacker.getUUID())) return;
        // NEXT_BOW_TRIGGER holds the game tick before which this player cannot start another
        // volley.
        if (now < NEXT_BOW_TRIGGER.getOrDefault(attacker.getUUID(), 0L)) return;
        List<PhantomEquipmentApi.StoredEntry> entries =
                PhantomEquipmentApi.getEffective(evaluationContext, PhantomEquipmentKind.BOW);
        double scale = sourceCharge.scaleCore(PhantomEquipmentCuriosHelper.weaponScale(attacker, PhantomEquipmentKind.BOW));
        // Since entries is non-empty past this check, entries.size() - 1 below is at least 0.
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
        long firstLaunchTick = now + bowLaunchDelayTicks(damageMode, interval, 0);
        long lastLaunchTick = now + bowLaunchDelayTicks(damageMode, interval, entries.size() - 1);
        BowAimPool aimPool = new BowAimPool(attacker, sourceWeapon.getItem(), sourceProjectile, target,
                firstLaunchTick, lastLaunchTick, entries.size());
        // The pool is registered before any action is queued, so hits landing during the volley
        // reach tryRememberHit above.
        ACTIVE_BOW_AIM_POOLS.put(attacker.getUUID(), aimPool);
        for (int index = 0; index < entries.size(); index++) {
            PhantomEquipmentApi.StoredEntry entry = entries.get(index);
            long delay = bowLaunchDelayTicks(damageMode, interval, index);
            long dueTick = now + delay;
            ItemStack actionWeapon = phantomSourceWeapon(rules,
                    entry.stack(), enchantmentSource,
                    fullStoredEnhancements, inheritMainHandEnchantments);
            ItemEnchantments durabilityEnchantments =
                    PhantomDurabilityEnchantments.weaponDurabilityEnchantments(attacker.serverLevel(), sourceWeapon,
                            rules.inheritMainHandDurabilityEnchantments(PhantomEquipmentKind.BOW));
            // The copied stored stack is compared with the slot at launch time, so a shot is
            // skipped if the slot's item changed in the meantime.
            SCHEDULED_ACTIONS.add(attacker.getUUID(), dueTick, new ScheduledAction(
                    dueTick, attacker.getUUID(), aimPool, PhantomEquipmentKind.BOW, entry.slot(),
                    entry.stack().copy(), actionWeapon, durabilityEnchantments, fullStoredEnhancements,
                    scale, allowImpactFeedback, durability,
                    weaponRenderScalePercent(visualSettings, PhantomEquipmentKind.BOW, entry.slot()),
                    visualSettings.bowVisualMode(),
                    visualSettings.isSlotVisible(PhantomEquipmentKind.BOW, entry.slot())));
        }
        int volleyTicks = bowVolleyDurationTicks(damageMode, interval, entries.size());
        // The cooldown covers at least the whole volley. For example, 20 bows in SINGLE mode last
        // 3 + ceil(20 / 8) = 6 ticks, and a smaller minimum interval is raised to 6.
        NEXT_BOW_TRIGGER.put(attacker.getUUID(), now + Math.max(
                rules.phantomBowMinimumTriggerIntervalTicks(), volleyTicks));
    }

    /**
     * Lookup order is the damage source's weapon, then the projectile's weapon, then the weapon
     * captured at launch. The last return may give a non-bow item, and the caller's isBow check
     * then rejects it.
     */
    private static ItemStack resolveBowSourceWeapon(DamageSource source, Projectile projectile) {
        ItemStack damageWeapon = source.getWeaponItem();
        if (damageWeapon != null && !damageWeapon.isEmpty() && PhantomEquipmentValidator.isBow(damageWeapon)) {
            return damageWeapon;
        }
        ItemStack projectileWeapon;
        // A projectile whose getWeaponItem throws is handled as if it had no weapon.
        try {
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
        return damageWeapon != null && !damageWeapon.isEmpty() ? damageWeapon : projectileWeapon;
    }

    private static float saturatingPositiveFloat(double value) {
        // NaN and values of zero or less map to 0, and anything at or above Float.MAX_VALUE,
        // infinity included, is clamped to it.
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
        // SINGLE mode ignores the shot interval. Index 17 launches at 3 + 17 / 8 = 5 ticks, and a
        // negative index is treated as 0.
        if (damageMode == PhantomEquipmentRules.BowDamageMode.SINGLE) {
            return 3
                    + Math.max(0, sequenceIndex) / 8;
        }
        // The long cast keeps index times interval from overflowing int. With interval 4, index 5
        // launches at 3 + 20 = 23 ticks.
        return 3L + (shotIntervalTicks == 0
                ? sequenceIndex / 8
                : sequenceIndex * (long) shotIntervalTicks);
    }

    static int bowVolleyDurationTicks(
            PhantomEquipmentRules.BowDamageMode damageMode,
            int shotIntervalTicks,
            int bowCount
    ) {
        if (damageMode == PhantomEquipmentRules.BowDamageMode.SINGLE) {
            // This is a ceiling division, never less than 1, so even zero bows give 4 ticks. For
            // example, 9 bows give 3 + 2 = 5.
            return 3
                    + Math.max(1, (bowCount + 8 - 1) / 8);
        }
        return 3
                + (shotIntervalTicks == 0
                ? Math.max(1, (bowCount + 8 - 1) / 8)
                : Math.max(1, bowCount * shotIntervalTicks));
    }

    static boolean bowImpactFeedbackAllowed(
            PhantomEquipmentRules.BowDamageMode damageMode,
            boolean configAllows
    ) {
        // SINGLE mode disables impact feedback whatever the config says.
        return damageMode != PhantomEquipmentRules.BowDamageMode.SINGLE && configAllows;
    }

    private static void execute(MinecraftServer server, ScheduledAction action) {
        // The result starts as FAILED so that the catch and finally blocks always have a non-null
        // result to read.
        BowSpawnResult result = BowSpawnResult.FAILED;
        try {
            if (action.aimPool.isCanceled()) return;
            ServerPlayer attacker = server.getPlayerList().getPlayer(action.attacker);
            if (attacker == null || !attacker.isAlive()
                    || action.kind != PhantomEquipmentKind.BOW) return;
            // Changing dimension cancels the whole remaining volley, not just this shot.
            if (!action.aimPool.matchesDimension(attacker)) {
                cancelPendingBowVolley(attacker, true);
                return;
            }
            PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(attacker);
            // A slot outside this kind's range is skipped silently.
            if (action.storageSlot < action.kind.start()
                    || action.storageSlot >= action.kind.endExclusive()) {
                return;
            }
            ItemStack current = storage.getStackInSlot(action.storageSlot);
            if (current.isEmpty()
                    || !ItemStack.isSameItemSameComponents(current, action.expectedStoredStack)
                    || !PhantomEquipmentValidator.canRemainEffective(
                            attacker, storage, action.storageSlot, current)) {
                return;
            }
            // No more projectiles spawn once this owner's capacity is used up.
            if (PHANTOM_PROJECTILE_CAPACITY.remaining(attacker.getUUID()) <= 0) return;
            List<PhantomBowTargeting.AimCandidate> aimCandidates = action.aimPool.aimCandidates(attacker);
            if (aimCandidates.isEmpty()) return;
            result = spawnBowProjectiles(attacker, aimCandidates,
                    action.sourceWeapon, action.fullStoredEnhancements,
                    action.coreScale, action.allowImpactFeedback,
                    action.renderScalePercent, action.bowVisualMode,
                    action.renderEnabled);
            if (result.succeeded()) settleSuccessfulBowAction(attacker, storage, action, result);
        } catch (RuntimeException | LinkageError exception) {
            // If settling throws after a successful spawn, the spawned projectiles are rolled
            // back. A throw inside spawning leaves the result at FAILED with no projectiles.
            if (result.succeeded()) rollbackCapturedBowProjectiles(result.projectiles());
            recordBowCallbackFailure(action.sourceWeapon,
                    result.projectiles().isEmpty() ? null : result.projectiles().getFirst(),
                    "scheduled-action", exception, 0L);
        } finally {
            try {
                // Every action counts as complete, skipped or not. Only the last one removes the
                // pool and settles durability. The two-argument remove leaves a newer pool for the
                // same player untouched.
                if (action.aimPool.completeAction()) {
                    ACTIVE_BOW_AIM_POOLS.remove(action.attacker, action.aimPool);
                    settleBowTriggerDurability(server, action.attacker, action.aimPool);
                }
            } catch (RuntimeException | LinkageError exception) {
                // A failed cleanup drops everything still queued for this player, so nothing runs
                // against a pool in an inconsistent state.
                action.aimPool.cancelPendingActions();
                SCHEDULED_ACTIONS.removeOwner(action.attacker);
                ACTIVE_BOW_AIM_POOLS.remove(action.attacker, action.aimPool);
                rollbackCapturedBowProjectiles(result.projectiles());
                recordBowCallbackFailure(action.sourceWeapon, null, "scheduled-cleanup", exception, 0L);
            }
        }
    }

    private record BowSpawnResult(
            boolean succeeded,
            ItemStack weaponState,
            boolean consumedByUseReplacement,
            List<Projectile> projectiles
    ) {
        private static final BowSpawnResult FAILED =
                new BowSpawnResult(false, ItemStack.EMPTY, false, List.of());

        /**
         * The weapon state is normalized to EMPTY or a single-count copy. List.copyOf makes the
         * projectile list immutable and rejects null elements.
         */
        private BowSpawnResult {
            weaponState = weaponState == null || weaponState.isEmpty() ? ItemStack.EMPTY
                    : PhantomArmorEffectView.copyWithCountPreservingNonDurabilityEffectView(
                    weaponState, 1);
            projectiles = projectiles == null ? List.of() : List.copyOf(projectiles);
        }
    }

    /**
     * A snapshot taken when the volley is triggered. Execution checks it against the player's
     * current state before launching.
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

}
