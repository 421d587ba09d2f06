package net.solvolin.phantomequipment.combat;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentEffectPreview;
import net.solvolin.phantomequipment.armor.PhantomMainHandEnchantmentView;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {
    /**
     * Static state shared by every caller on the server; projectile markers are keyed by the
     * projectile's UUID.
     */
    private static final List<ActiveSwordSequence> ACTIVE_SWORD_SEQUENCES = new ArrayList<>();
    private static final Map<UUID, PhantomProjectile> PHANTOM_PROJECTILES = new HashMap<>();
    private static final PhantomOwnerCapacityTracker<UUID> PHANTOM_PROJECTILE_CAPACITY = new PhantomOwnerCapacityTracker<>(2048, 256);

    private record BowSpawnResult(
        boolean succeeded,
        ItemStack weaponState,
        boolean consumedByUseReplacement,
        List<Projectile> projectiles
    ) {
        private static final BowSpawnResult FAILED = new BowSpawnResult(false, ItemStack.EMPTY, false, List.of());

        /**
         * Normalizes every result: a null or empty weapon becomes EMPTY, any other weapon becomes
         * a single-count effect-view copy, and the projectile list is made immutable.
         */
        private BowSpawnResult {
            weaponState = weaponState == null || weaponState.isEmpty()
                ? ItemStack.EMPTY
                : PhantomArmorEffectView.copyWithCountPreservingNonDurabilityEffectView(weaponState, 1);
            projectiles = projectiles == null ? List.of() : List.copyOf(projectiles);
        }
    }

    private record LootingSnapshot(int level) {}

    private static float enchantmentModifiedDamage(ServerPlayer attacker, LivingEntity target, DamageSource source, ItemStack weapon, float damage) {
        // Non-finite or non-positive damage returns 0 without running the modifiers, and a
        // non-finite or non-positive modified result is also clamped to 0.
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
        // The push sits outside the try, so a failed push is never followed by a pop; once pushed,
        // the finally always pops, even if a modifier throws.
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
        // Builds the source weapon with null rules.
        return phantomSourceWeapon(null, stored, enchantmentSource, fullStoredEnhancements, inheritMainHandEnchantments);
    }

    static ItemStack phantomSourceWeapon(
        PhantomEquipmentRules rules,
        ItemStack stored,
        ItemStack enchantmentSource,
        boolean fullStoredEnhancements,
        boolean inheritMainHandEnchantments
    ) {
        // Full mode copies every non-durability enhancement of the stored stack; otherwise the
        // purified stored stack is used.
        ItemStack source = fullStoredEnhancements
            ? PhantomArmorEffectView.copyWithAllNonDurabilityEnhancements(rules, stored)
            : PhantomEquipmentApi.purified(rules, stored);
        PhantomArmorEffectView.markNonDurabilityEffectView(source);
        if (fullStoredEnhancements && !source.isEmpty()) {
            // The combat view always represents a single item.
            source.setCount(1);
        }
        // Main-hand inheritance applies only in purified mode, with the flag set and both stacks
        // non-empty; otherwise the stored view is returned as built.
        if (source.isEmpty()
            || fullStoredEnhancements
            || !inheritMainHandEnchantments
            || enchantmentSource.isEmpty()) {
            return source;
        }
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
            // upgrade keeps the higher of the two levels, so inheritance can only raise the copy's
            // enchantments. Example: own level 2 with inherited 4 gives 4; own 5 with inherited 3
            // stays 5.
            merged.upgrade(entry.getKey(), entry.getIntValue());
        }
        ItemEnchantments visible = merged.toImmutable();
        // An empty merge removes the component rather than storing an empty enchantment set.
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
        if (level == null || source == null || source.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The copy is made before resolving, so if the lookup throws, the returned copy still
        // holds the stack's serialized enchantments.
        ItemStack result = source.copy();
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

    /**
     * Fires the bow through a firing session, re-aims and tracks each captured projectile, and
     * returns FAILED unless at least one projectile was registered.
     */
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
        // Capacity is checked before the firing session, so an owner with no free slots never
        // fires at all.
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
        PhantomBowFiringSession.LifecycleResult lifecycle = PhantomWeaponAttributeProjection.callWith(
            attacker,
            attributeProjection,
            () -> PhantomBowFiringSession.fire(attacker, bow)
        );
        if (!lifecycle.succeeded()) {
            return BowSpawnResult.FAILED;
        }
        Vec3 facing = attacker.getLookAngle();
        Vec3 horizontalFacing = new Vec3(facing.x, 0.0, facing.z);
        // A look vector that is nearly vertical has no usable horizontal part; fall back to the
        // direction of the first aim candidate, and then to +Z.
        if (horizontalFacing.lengthSqr() < 1.0e-5 && !aimCandidates.isEmpty()) {
            Vec3 towardTarget = aimCandidates.getFirst().aimPoint().subtract(attacker.position());
            horizontalFacing = new Vec3(towardTarget.x, 0.0, towardTarget.z);
        }
        if (horizontalFacing.lengthSqr() < 1.0e-5) {
            horizontalFacing = new Vec3(0.0, 0.0, 1.0);
        }
        // The origin sits at mid-height, half the hitbox width plus 0.35 in front. Example: a
        // width of 0.6 puts it 0.65 blocks ahead.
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
        for (Projectile projectile : projectiles) {
            // Only projectiles still present in the level count; removed ones or ones never added
            // are ignored.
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
            // A non-finite captured speed, or one below 0.1, falls back to 4.5 for the plain shoot
            // path.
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
                launchBridge.phantomEquipment$redirectTrackingTarget(liveTrackingTarget);
            }

            // Owner, position and pickup are set before launch so the launch starts from the
            // phantom origin.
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
                // A non-finite or non-positive estimate from the native launch becomes 0.1, the
                // same floor used for the travel-time estimate.
                travelSpeed = Double.isFinite(estimatedSpeed) && estimatedSpeed > 0.0
                    ? estimatedSpeed
                    : 0.1;
            } else {
                projectile.shoot(aim.x, aim.y, aim.z, velocity, 0.0F);
                travelSpeed = velocity;
            }
            // Estimated flight time is the aim vector's length over the speed, with speed floored
            // at 0.1. Example: length 30 at speed 3 gives 10 ticks, so the expiry is now + max(28,
            // min(200, 30)) = now + 30. The window always stays within 28 to 200 ticks.
            long travelTicks = (long) Math.ceil(aim.length() / Math.max(
                0.1,
                travelSpeed
            ));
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
            // Registration fails on a client-side level, a UUID already tracked, or an owner with
            // no capacity left.
            if (!registerPhantomProjectile(marker)) {
                // An unregistered projectile is discarded rather than left untracked.
                projectile.discard();
                continue;
            }
            // The visual is sent only after registration succeeds, so no packet is sent for a
            // discarded projectile.
            broadcastProjectileVisual(marker, level, attacker);
            registered++;
            registeredProjectiles.add(projectile);
        }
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

    /**
     * Unregisters and discards each projectile independently; a failure on one does not stop the
     * rest, and null entries are skipped.
     */
    private static void rollbackCapturedBowProjectiles(List<Projectile> projectiles) {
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
                // remove(key, value) only drops the entry if it still maps to this exact marker,
                // so a different registration under the same UUID is left alone, and capacity is
                // released only when something was actually removed.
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

    /**
     * Removes a marker from tracking, releases its owner's slot and discards its projectile if it
     * is still live.
     */
    private static void quarantinePhantomProjectile(PhantomProjectile marker) {
        if (marker == null) {
            return;
        }
        // Same conditional removal as in rollback: release capacity only when this marker was the
        // mapped one, so a slot is never released twice.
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
        // The capacity slot is acquired last, so a marker rejected for being client-side or for a
        // duplicate UUID never takes a slot; every successful acquire must be matched by one
        // release when the marker leaves the map.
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
        if (marker == null || level == null || !marker.visualPolicy.publish()) {
            return;
        }
        PacketPhantomProjectileVisual packet = marker.visualPacket();
        // Copied into a set so the owner can be added without mutating the chunk map's collection.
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
        if (level == null
            || aimCandidate == null
            || !aimCandidate.liveTrackingAllowed()) {
            return null;
        }
        Entity candidate = level.getEntity(aimCandidate.targetId());
        // Returns null unless the target is allowed, resolvable in this level, alive and not
        // removed.
        return candidate instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
            ? living
            : null;
    }

    static int retainedProjectileCount(int availableCapacity, int capturedProjectiles) {
        // Negative inputs count as 0, so the result is never negative. Example: capacity -1 with 4
        // captured gives 0.
        return Math.max(0, Math.min(Math.max(0, availableCapacity), Math.max(0, capturedProjectiles)));
    }

    // Sends the projectile visual to a player who starts tracking a still-live
    // phantom projectile.
    public static void syncProjectileVisualTo(ServerPlayer recipient, Entity target) {
        if (recipient == null || !(target instanceof Projectile projectile)) {
            return;
        }
        PhantomProjectile marker = authoritativePhantomProjectile(projectile);
        // Nothing is sent for unregistered, unpublished, removed or expired projectiles.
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
        for (ActiveSwordSequence sequence : ACTIVE_SWORD_SEQUENCES) {
            // Cancelled sequences, other dimensions and packets with no render-enabled entry are
            // not replayed.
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
        // Any non-finite or non-positive input gives 0, which also keeps the division below from
        // dividing by zero.
        if (!Double.isFinite(damage) || damage <= 0.0
            || !Double.isFinite(attackSpeed) || attackSpeed <= 0.0
            || !Double.isFinite(mainHandAttackSpeed) || mainHandAttackSpeed <= 0.0) {
            return 0.0;
        }
        // Example: damage 8 at attack speed 1.6 against a main-hand speed of 0.8 gives 8 * 1.6 /
        // 0.8 = 16.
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
        // A non-finite or non-positive scale yields an all-zero preview, but the scale itself is
        // still passed through.
        if (!Double.isFinite(damageScale) || damageScale <= 0.0) {
            return PhantomEquipmentEffectPreview.swordDamagePreview(0.0, 0.0, 0.0, damageScale);
        }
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

    /**
     * Per-thread re-entrancy guard, keyed by player UUID, for armor durability application.
     */
    private static final ThreadLocal<Set<UUID>> APPLYING_ARMOR_DURABILITY = new ThreadLocal<>();

    private static void applyArmorDurability(ServerPlayer player) {
        Set<UUID> activePlayers = APPLYING_ARMOR_DURABILITY.get();
        if (activePlayers == null) {
            activePlayers = new HashSet<>();
            APPLYING_ARMOR_DURABILITY.set(activePlayers);
        }
        // A nested call for a player already being processed on this thread returns without
        // applying durability a second time.
        if (!activePlayers.add(player.getUUID())) {
            return;
        }
        try {
            applyArmorDurabilityOnce(player);
        } finally {
            activePlayers.remove(player.getUUID());
            // The thread-local is cleared once no player is active, so no empty set stays attached
            // to the thread.
            if (activePlayers.isEmpty()) {
                APPLYING_ARMOR_DURABILITY.remove();
            }
        }
    }

}
