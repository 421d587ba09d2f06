package net.solvolin.phantomequipment.combat;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * All state lives in nested helper types. The budget and settlement scope methods are synchronized
 * on their EffectBudgetContext instance.
 */
@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {

    private record WeaponDurabilityCandidate(
            int storageSlot,
            ItemStack expectedStoredStack,
            ItemEnchantments durabilityEnchantments,
            boolean fullStoredEnhancements
    ) {
    }

    private static final class ActiveSword {
        private final int visualIndex;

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

        private final double finalDamageScale;

        private double aoeProcessedUntil;

        private Vec3 aoePlayerEndpoint;

        private Vec3 aoeTargetEndpoint;

        private boolean allowedStateDirty;

        private boolean designatedTargetSettlementAttempted;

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
            // NaN, infinite and non-positive scales become 0.
            this.finalDamageScale = Double.isFinite(finalDamageScale) && finalDamageScale > 0.0D
                    ? finalDamageScale
                    : 0.0D;
            this.aoeProcessedUntil = 0.0D;
        }

        /**
         * A null set means no target has been hit yet. The set is created lazily on the first hit.
         */
        private boolean hasHit(UUID target) {
            return this.hitTargets != null && this.hitTargets.contains(target);
        }

        private void rememberHit(UUID target) {
            if (this.hitTargets == null) {
                this.hitTargets = new HashSet<>();
            }
            this.hitTargets.add(target);
        }

        /**
         * Dropping the set, rather than clearing it, lets the same targets be hit again.
         */
        private void clearHitTargets() {
            this.hitTargets = null;
        }

        /**
         * The dirty flag is OR-ed, so once any capture reports a change it stays set. Runtime and
         * linkage failures are logged at debug level and leave the flag as it was.
         */
        private void captureAllowedState(ItemStack lifecycleStack) {
            try {
                this.allowedStateDirty |= PhantomEquipmentApi.applyAllowedPhantomWeaponState(
                        this.rules,
                        this.sourceWeapon,
                        lifecycleStack
                );
            } catch (RuntimeException | LinkageError exception) {
                PhantomEquipment.LOGGER.debug(
                        "Ignored invalid in-flight sword state for {}",
                        this.sourceWeapon.getItem(),
                        exception
                );
            }
        }
    }

    private static final class BowAimPool {
        private final ResourceKey<Level> dimension;

        private final Item sourceItem;

        private final Set<UUID> sourceProjectiles = new HashSet<>();

        private final PhantomBowTargeting.TargetPool targets = new PhantomBowTargeting.TargetPool();

        private final long sourceSpawnTick;

        private final long firstLaunchTick;

        private final long lastLaunchTick;

        private final PhantomDurabilitySelection.TriggerPool<WeaponDurabilityCandidate> durabilityCandidates =
                new PhantomDurabilitySelection.TriggerPool<>();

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
            this.sourceSpawnTick = PhantomBowTargeting.estimatedSpawnTick(
                    attacker.serverLevel().getGameTime(),
                    sourceProjectile.tickCount
            );
            this.firstLaunchTick = firstLaunchTick;
            this.lastLaunchTick = lastLaunchTick;
            // Negative action counts are clamped to zero, which leaves the pool with nothing
            // pending from the start.
            this.pendingActions = Math.max(0, pendingActions);
            this.sourceProjectiles.add(sourceProjectile.getUUID());
            this.rememberTarget(firstTarget);
        }

        /**
         * Hits are accepted only while actions are pending, both entities are in the pool's
         * dimension and the last launch tick has not passed. A projectile not seen before must
         * come from the same item. It must also share the source launch window, unless the first
         * launch tick has not yet passed. The pool tracks at most 256 projectiles.
         */
        private boolean tryRememberHit(
                ServerPlayer attacker,
                ItemStack sourceWeapon,
                Projectile sourceProjectile,
                LivingEntity target,
                long now
        ) {
            if (this.pendingActions <= 0
                    || !attacker.serverLevel().dimension().equals(this.dimension)
                    || !target.level().dimension().equals(this.dimension)
                    || now > this.lastLaunchTick) {
                return false;
            }

            UUID projectileId = sourceProjectile.getUUID();
            boolean knownProjectile = this.sourceProjectiles.contains(projectileId);
            if (!knownProjectile
                    && (sourceWeapon == null || sourceWeapon.isEmpty() || sourceWeapon.getItem() != this.sourceItem)) {
                return false;
            }
            if (!knownProjectile) {
                if (!PhantomBowTargeting.sharesLaunchWindow(
                        this.sourceSpawnTick,
                        now,
                        sourceProjectile.tickCount
                ) && now > this.firstLaunchTick) {
                    return false;
                }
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

        /**
         * Only targets already in the pool and in the pool's dimension are frozen. Other calls are
         * ignored.
         */
        private void freezeDeathLocation(LivingEntity target) {
            if (!target.level().dimension().equals(this.dimension)
                    || !this.targets.contains(target.getUUID())) {
                return;
            }
            this.targets.freezeDeath(
                    target.getUUID(),
                    PhantomBowTargeting.aimAnchor(target.position(), target.getBbHeight())
            );
        }

        /**
         * Targets whose death location is frozen are skipped. A target that cannot be found,
         * because its level or entity lookup returns null, keeps its last snapshot. A target that
         * is dead or removed is frozen at its current anchor.
         */
        private void refreshTargets(MinecraftServer server) {
            for (PhantomBowTargeting.Snapshot snapshot : this.targets.snapshotsView()) {
                if (snapshot.deathLocationFrozen()) {
                    continue;
                }
                ServerLevel level = server.getLevel(snapshot.dimension());
                Entity entity = level == null ? null : level.getEntity(snapshot.targetId());
                if (entity instanceof LivingEntity target) {
                    Vec3 anchor = PhantomBowTargeting.aimAnchor(target.position(), target.getBbHeight());
                    if (target.isAlive() && !target.isRemoved()) {
                        this.targets.updateLive(snapshot.targetId(), anchor);
                    } else {
                        this.targets.freezeDeath(snapshot.targetId(), anchor);
                    }
                }
            }
        }

        /**
         * An attacker who has changed dimension gets no candidates.
         */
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

        /**
         * Returns true whenever the count is zero after the decrement, so repeated calls after the
         * last action keep returning true. A canceled pool always returns false, so a cancel is
         * never mistaken for completion.
         */
        private boolean completeAction() {
            if (this.canceled) {
                return false;
            }
            if (this.pendingActions > 0) {
                this.pendingActions--;
            }
            return this.pendingActions == 0;
        }

        private void cancelPendingActions() {
            this.canceled = true;
            this.pendingActions = 0;
        }

        private void rememberDurabilityCandidate(WeaponDurabilityCandidate candidate) {
            this.durabilityCandidates.remember(candidate);
        }

        private WeaponDurabilityCandidate takeDurabilityCandidate(IntUnaryOperator randomIndex) {
            return this.durabilityCandidates.takeRandomOne(randomIndex);
        }
    }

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
            this.weapon = PhantomArmorEffectView.copyPreservingNonDurabilityEffectView(weapon);
            this.attributeProjection = attributeProjection;
            this.fullStoredEnhancements = fullStoredEnhancements;
            // NaN, infinite and non-positive scales become 0.
            this.coreScale = Double.isFinite(coreScale) && coreScale > 0.0D ? coreScale : 0.0D;
            this.allowImpactFeedback = allowImpactFeedback;
            this.renderScalePercent = renderScalePercent;
            this.visualMode = visualMode;
            // Rejected here because visualPacket reads this policy every time a packet is built.
            this.visualPolicy = Objects.requireNonNull(visualPolicy, "visualPolicy");
        }

        private PacketPhantomProjectileVisual visualPacket() {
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

        private float maximumFinalDamage = Float.NaN;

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

    private record WeaponContext(
            ItemStack weapon,
            PhantomAttackStrengthSnapshot attackStrengthSnapshot,
            PhantomWeaponAttributeProjection.Snapshot attributeProjection
    ) {
    }

    private record LootingSnapshot(int level) {
    }

    private record LootingContext(
            LivingEntity target,
            ItemStack visibleWeapon,
            ItemStack damageSourceWeapon,
            int level
    ) {
    }

    public record RestoredDamageState(float lastHurt, DamageSource lastDamageSource, long lastDamageStamp) {
    }

    /**
     * Damage budget shared by the settlements of one phantom attack. Amounts are reserved first and
     * then committed or released; a single-settlement budget is fully consumed by its first commit.
     */
    static final class EffectBudgetContext {
        private float initial;
        private final boolean singleSettlement;
        private float remaining;
        private float reserved;
        private boolean settlementClaimed;
        private LivingEntity settlementTarget;
        private DamageSource settlementSource;
        private boolean settlementOpen;
        private SettlementScope activeSettlementScope;
        private boolean aborted;
        /**
         * Keyed by identity, so each reservation object is tracked separately even if two hold the
         * same amount.
         */
        private final IdentityHashMap<DamageReservation, Boolean> activeDamageReservations =
                new IdentityHashMap<>();

        private EffectBudgetContext(float budget) {
            this(budget, false);
        }

        private EffectBudgetContext(float budget, boolean singleSettlement) {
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

        /**
         * Reservations draw on remaining minus reserved, so overlapping reservations can never
         * promise more than the budget. For example, remaining 10 with 4 already reserved and a
         * request of 8 reserves only 6. A single-settlement budget allows at most one outstanding
         * reservation and none once it has been claimed.
         */
        synchronized DamageReservation reserveDamage(float requested) {
            float available = this.availableRemaining();
            if (this.aborted || available <= 0.0F || !Float.isFinite(requested) || requested <= 0.0F
                    || this.singleSettlement && (this.settlementClaimed || !this.activeDamageReservations.isEmpty())) {
                return null;
            }
            float allowed = Math.min(requested, available);
            if (!Float.isFinite(allowed) || allowed <= 0.0F) {
                return null;
            }
            DamageReservation reservation = new DamageReservation(allowed);
            this.activeDamageReservations.put(reservation, Boolean.TRUE);
            // The sum is done in double before converting back to float.
            this.reserved = PhantomWeaponCombat.saturatingPositiveFloat((double) this.reserved + allowed);
            return reservation;
        }

        /**
         * The reservation is removed from the map before anything else, so a second commit of the
         * same reservation returns false. After an abort the reserved amount is still given back,
         * but nothing is spent and false is returned. In single-settlement mode any commit empties
         * the budget, whatever the amount. In multi mode, remaining 10 and a commit of 6 leave 4.
         */
        synchronized boolean commitDamage(DamageReservation reservation) {
            if (reservation == null || !reservation.active
                    || this.activeDamageReservations.remove(reservation) == null) {
                return false;
            }
            reservation.active = false;
            this.reserved = Math.max(0.0F, this.reserved - reservation.amount);
            if (this.aborted) {
                return false;
            }
            if (this.singleSettlement) {
                this.settlementClaimed = true;
                this.remaining = 0.0F;
            } else {
                this.remaining = Math.max(0.0F, this.remaining - reservation.amount);
            }
            return true;
        }

        /**
         * Returns the reserved amount to the pool without spending it. Unknown or inactive
         * reservations are ignored.
         */
        synchronized void releaseDamage(DamageReservation reservation) {
            if (reservation == null || !reservation.active
                    || this.activeDamageReservations.remove(reservation) == null) {
                return;
            }
            reservation.active = false;
            this.reserved = Math.max(0.0F, this.reserved - reservation.amount);
        }

        /**
         * Spends directly without a reservation, but still respects amounts reserved by others. In
         * single-settlement mode the first positive claim ends the budget.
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

        /**
         * NaN, infinite and negative values in remaining or reserved are reset to zero here.
         * Because this mutates fields, it is only called from synchronized methods.
         */
        private float availableRemaining() {
            if (!Float.isFinite(this.remaining) || this.remaining <= 0.0F) {
                this.remaining = 0.0F;
            }
            if (!Float.isFinite(this.reserved) || this.reserved <= 0.0F) {
                this.reserved = 0.0F;
            }
            return Math.max(0.0F, this.remaining - this.reserved);
        }

        /**
         * Only committed or claimed damage counts as spent. Amounts that are reserved but not yet
         * committed are excluded.
         */
        synchronized float spent() {
            float safeInitial = finitePositiveOrZero(this.initial);
            float safeRemaining = finitePositiveOrZero(this.remaining);
            return Math.max(0.0F, safeInitial - safeRemaining);
        }

        /**
         * Unlike abort, this leaves scopes and the aborted flag untouched. Only the remaining
         * amount and the outstanding reservations are dropped.
         */
        private synchronized void exhaust() {
            this.remaining = 0.0F;
            this.cancelDamageReservations();
        }

        synchronized void abort() {
            this.abortInternal();
        }

        /**
         * Besides zeroing the budget, an abort marks every scope on the chain closed and clears
         * the settlement state. After that, isOpenFor is false and later closeSettlement calls
         * return false.
         */
        private void abortInternal() {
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

        /**
         * Each reservation is marked inactive, so a later commit or release by whoever holds it
         * becomes a no-op.
         */
        private void cancelDamageReservations() {
            for (DamageReservation reservation : this.activeDamageReservations.keySet()) {
                reservation.active = false;
            }
            this.activeDamageReservations.clear();
            this.reserved = 0.0F;
        }

        private static float finitePositiveOrZero(float value) {
            return Float.isFinite(value) && value > 0.0F ? value : 0.0F;
        }

        /**
         * Scopes exist only for single-settlement budgets. A multi-settlement budget returns null,
         * and its isOpenFor does not need a scope.
         */
        synchronized SettlementScope openSettlement(LivingEntity target, DamageSource source) {
            if (this.aborted || !this.singleSettlement) {
                return null;
            }
            return pushSettlementScope(target, source);
        }

        /**
         * The current target, source and open flag are saved in the new scope so closing it
         * restores the enclosing settlement.
         */
        private SettlementScope pushSettlementScope(LivingEntity target, DamageSource source) {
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

        /**
         * Scopes must be closed innermost first. Closing any scope other than the active one
         * aborts the whole budget, so an out-of-order close cannot restore a stale target or
         * source. A null or already-closed scope changes nothing and only reports whether the
         * budget is still live.
         */
        synchronized boolean closeSettlement(SettlementScope scope) {
            if (scope == null || scope.closed) {
                return !this.aborted;
            }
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

        /**
         * A multi-settlement budget is open for every target and source until it is aborted. A
         * single-settlement budget needs an open scope whose target and source match by identity,
         * where a null target or source matches anything.
         */
        synchronized boolean isOpenFor(LivingEntity target, DamageSource source) {
            return !this.aborted && (!this.singleSettlement
                    || this.settlementOpen
                    && (this.settlementTarget == null || this.settlementTarget == target)
                    && (this.settlementSource == null || this.settlementSource == source));
        }

        /**
         * Starts active. It becomes inactive once it is committed, released or canceled by the
         * owning budget.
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
         * Forms a stack through previous and remembers the settlement state to restore when this
         * scope is closed.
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

    private static final class PhantomDamageSource extends DamageSource {
        private final ItemStack weapon;

        /**
         * The attacker is used as both the direct and the causing entity.
         */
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

        /**
         * Returns the stack stored at construction, not whatever the attacker is currently
         * holding.
         */
        @Override
        public ItemStack getWeaponItem() {
            return this.weapon;
        }
    }
}
