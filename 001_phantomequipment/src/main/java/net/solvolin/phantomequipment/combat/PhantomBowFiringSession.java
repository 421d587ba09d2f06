/*
 * Fires a stored bow or crossbow for a server player against a virtual loadout instead of the
 * player's real hands. fire copies the weapon, picks one virtual ammo stack, then pushes a Session
 * onto a per-thread stack. While that session is on top, the public visible, contains, redirect
 * and isolate hooks report the session's weapon in the main hand and its ammo in the offhand. The
 * player's use state and selected slot are cleared before the run and restored after it, and
 * sessions must be popped in the reverse order they were pushed. Projectiles spawned for the
 * player during the run are captured by onEntityJoinLevel and returned in a LifecycleResult.
 * Weapons that fail are tracked by item and component hash, and repeated failures pause them.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.mixin.LivingEntityUseStateAccessor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Synchronously runs a stored Bow/Crossbow against a complete virtual loadout.
 */
@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomBowFiringSession {
    /**
     * Draw length for a non-crossbow when the started use duration is zero or above
     * MAX_FINITE_USE_DURATION_TICKS. It is 20 ticks, which is one second at the game's 20 ticks
     * per second, the same divisor recordFailure uses for seconds.
     */
    private static final int VANILLA_BOW_DRAW_TICKS = 20;
    /**
     * Largest use duration taken as a real draw length; a longer one, such as 72000, is treated as
     * open-ended and replaced by VANILLA_BOW_DRAW_TICKS.
     */
    private static final int MAX_FINITE_USE_DURATION_TICKS = 200;
    /**
     * Consecutive failures of one signature at which FailureState starts pausing. Because the
     * counter is only reset by removing the entry on success, every failure after the third pauses
     * again.
     */
    private static final int FAILURE_CIRCUIT_THRESHOLD = 3;
    /**
     * Length of a pause: a third failure at tick 1000 blocks fire until tick 1200.
     */
    private static final long FAILURE_RETRY_DELAY_TICKS = 200L;
    /**
     * 60 * 20 = 1200 ticks, so a signature warns at most once per minute of game time.
     */
    private static final long FAILURE_WARNING_INTERVAL_TICKS = 60L * 20L;
    /**
     * Cap for both access-ordered caches; inserting the 513th entry evicts the least recently used
     * one.
     */
    private static final int MAX_FAILURE_SIGNATURES = 512;
    /**
     * Projectiles one release may capture. hasSynchronousCaptureCapacity admits counts 0 to 31, so
     * the 33rd spawn is cancelled and marks the lifecycle as overflowed.
     */
    private static final int MAX_CAPTURED_PROJECTILES_PER_LIFECYCLE = 32;
    private static final int MAX_DERIVED_AMMO_CACHE_ENTRIES = 512;
    /**
     * Per-thread stack of active sessions; only the top session answers the hooks, and the deque
     * is removed once its last session is popped.
     */
    private static final ThreadLocal<Deque<Session>> SESSIONS = new ThreadLocal<>();
    /**
     * Failure state per weapon signature, kept in access order so both the get in fireGuarded and
     * the computeIfAbsent in recordFailure refresh an entry before eviction.
     */
    private static final Map<FailureSignature, FailureState> FAILURES =
        new LinkedHashMap<>(32, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<FailureSignature, FailureState> eldest) {
                return this.size() > MAX_FAILURE_SIGNATURES;
            }
        };
    /**
     * Derived ammo per weapon item, including EMPTY results, so the registry is scanned at most
     * once per item until a tag reload or server stop clears the cache; every access synchronizes
     * on the map.
     */
    private static final Map<Item, ItemStack> DERIVED_AMMO = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Item, ItemStack> eldest) {
            return this.size() > MAX_DERIVED_AMMO_CACHE_ENTRIES;
        }
    };

    private PhantomBowFiringSession() {
    }

    /**
     * True only when this exact stack object is a weapon alias of some session on this thread, so
     * an equal copy is not matched. All nested sessions are checked, newest first.
     */
    public static boolean suppressesDurabilityEnchantments(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        final Deque<Session> sessions = SESSIONS.get();
        if (sessions == null || sessions.isEmpty()) {
            return false;
        }
        for (final Session session : sessions) {
            if (session.ownsVirtualWeaponIdentity(stack)) {
                return true;
            }
        }
        return false;
    }

    /** Executes one complete synchronous lifecycle using only stack snapshots. */
    static LifecycleResult fire(final ServerPlayer player, final ItemStack sourceWeapon) {
        // The attempt exists before the guarded run so the catch below can reach the session, once
        // fireGuarded has attached it, and discard what it captured.
        final FireAttempt attempt = new FireAttempt();
        try {
            return fireGuarded(player, sourceWeapon, attempt);
        } catch (RuntimeException | LinkageError exception) {
            // Any throw that escapes fireGuarded lands here, including popSession's LIFO check.
            // The attempt then ends with its captured projectiles removed and an EMPTY result.
            attempt.discardCapturedProjectiles();
            try {
                recordFailure(
                    player,
                    sourceWeapon,
                    "threw outside its isolated synchronous lifecycle",
                    exception
                );
            } catch (RuntimeException | LinkageError loggingFailure) {
                // If recording the failure throws too, the error is only logged, so fire still
                // returns EMPTY instead of propagating.
                PhantomEquipment.LOGGER.error(
                    "Stored bow fail-closed reporting also failed; the captured phantom projectiles were discarded.",
                    loggingFailure
                );
            }
            return LifecycleResult.EMPTY;
        }
    }

    /**
     * Runs one lifecycle and decides its outcome. An empty weapon or a paused signature gives
     * EMPTY before any session runs. After the run, a throw, a capture overflow, an incompatible
     * weapon replacement or zero live projectiles each record a failure and drop any captures.
     * Only a success clears the signature's failure state.
     */
    private static LifecycleResult fireGuarded(
        final ServerPlayer player,
        final ItemStack sourceWeapon,
        final FireAttempt attempt
    ) {
        if (sourceWeapon.isEmpty()) {
            return LifecycleResult.EMPTY;
        }
        final long now = player.serverLevel().getGameTime();
        final FailureSignature failureSignature = failureSignature(sourceWeapon);
        final FailureState failureState = FAILURES.get(failureSignature);
        // A paused signature short-circuits before any copy or ammo lookup; the pause ends once
        // game time reaches retryAfterTick.
        if (failureState != null && failureState.isPaused(now)) {
            return LifecycleResult.EMPTY;
        }
        // The run works on this copy rather than on the stored stack passed in.
        final ItemStack virtualWeapon =
            PhantomArmorEffectView.copyPreservingNonDurabilityEffectView(sourceWeapon);
        // Ammo discovery runs under its own temporary session, which is popped before the firing
        // session below is pushed.
        final ItemStack virtualAmmo = selectVirtualAmmoWithVirtualMainHand(player, virtualWeapon);
        if (virtualAmmo.isEmpty()) {
            return LifecycleResult.EMPTY;
        }
        // The real use state and the selected hotbar slot are saved here and written back in the
        // finally block, whatever the outcome.
        final UseStateSnapshot useState = UseStateSnapshot.capture(player);
        final int selectedSlot = player.getInventory().selected;
        final Session session = new Session(player, virtualWeapon, virtualAmmo);
        // Attached before anything can be captured, so the outer catch in fire can discard
        // projectiles taken by this session.
        attempt.session = session;
        // Read before the run because use() may replace or empty the weapon; consumedByUse below
        // compares the final weapon against these values.
        final boolean initiallyDamageable = virtualWeapon.isDamageableItem();
        final int initialCount = virtualWeapon.getCount();
        boolean failed = false;

        pushSession(session);
        try {
            // Clearing happens inside the try so the weapon starts from an idle player, with no
            // use item and no remaining ticks.
            useState.clear(player);
            session.fireLifecycle();
        } catch (RuntimeException | LinkageError exception) {
            failed = true;
            recordFailure(
                player,
                sourceWeapon,
                "threw during its synchronous release lifecycle",
                exception
            );
        } finally {
            // The nested finally pops the session even if restoring throws, so the thread's stack
            // never keeps a finished session.
            try {
                useState.restore(player);
                player.getInventory().selected = selectedSlot;
            } finally {
                popSession(session);
            }
        }

        // Captures that were discarded or never added to the level during the run are dropped, and
        // capture order is kept.
        final List<Projectile> projectiles =
            usableSynchronousCaptures(
                session.captured,
                candidate -> candidate.isAddedToLevel() && !candidate.isRemoved()
            );
        // A throw already recorded its own failure, so overflow is only reported for an otherwise
        // clean run. This keeps one attempt from counting twice.
        if (session.captureOverflow && !failed) {
            recordFailure(
                player,
                sourceWeapon,
                "created more than " + MAX_CAPTURED_PROJECTILES_PER_LIFECYCLE
                    + " synchronous projectiles in one release",
                null
            );
        }
        if (failed || session.captureOverflow) {
            for (final Projectile projectile : projectiles) {
                projectile.discard();
            }
            return LifecycleResult.EMPTY;
        }
        // A flagged replacement fails the run even when projectiles were fired, so none of them
        // reach the caller.
        if (session.incompatibleUseReplacement) {
            for (final Projectile projectile : projectiles) {
                projectile.discard();
            }
            recordFailure(
                player,
                sourceWeapon,
                "returned a different non-empty item from use(); "
                    + "replacing the stored item type is unsupported",
                null
            );
            return LifecycleResult.EMPTY;
        }
        // Rejects runs that leave no live captured projectile by the time the session has ended.
        if (!isSuccessfulSynchronousCapture(projectiles)) {
            recordFailure(
                player,
                sourceWeapon,
                "produced no synchronous Projectile; asynchronous and non-projectile weapons "
                    + "are unsupported",
                null
            );
            return LifecycleResult.EMPTY;
        }

        // Success removes the signature, so its consecutive-failure count starts over.
        FAILURES.remove(failureSignature);
        final ItemStack finalWeapon = session.weapon;
        // Consumption is either flagged during use or inferred for a non-damageable weapon whose
        // count fell. A count-2 stack ending at 1, or ending empty, counts as consumed. A
        // damageable weapon that ends empty counts only if the session flagged it.
        final boolean consumedByUse = session.consumedByUseReplacement
            || (!initiallyDamageable
            && initialCount > 0
            && (finalWeapon.isEmpty() || finalWeapon.getCount() < initialCount));
        return new LifecycleResult(projectiles, finalWeapon, consumedByUse);
    }

    /**
     * Filters in capture order and returns an unmodifiable copy, so the result does not change if
     * more captures arrive later.
     */
    static <T> List<T> usableSynchronousCaptures(
        final List<T> captured,
        final Predicate<? super T> usable) {
        final List<T> result = new ArrayList<>(captured.size());
        for (final T value : captured) {
            if (usable.test(value)) {
                result.add(value);
            }
        }
        return List.copyOf(result);
    }

    static boolean isSuccessfulSynchronousCapture(final List<?> projectiles) {
        return projectiles != null && !projectiles.isEmpty();
    }

    /**
     * Checked before each admission: a count of 31 still admits one more, while 32 or any negative
     * count does not.
     */
    static boolean hasSynchronousCaptureCapacity(final int capturedCount) {
        return capturedCount >= 0 && capturedCount < MAX_CAPTURED_PROJECTILES_PER_LIFECYCLE;
    }

    /**
     * Accepts a {@code use(...)} return that can safely replace the virtual weapon in place.
     * A different non-empty item type is rejected with {@code null}.
     */
    static ItemStack compatibleUseReplacement(final ItemStack used, final ItemStack returned) {
        // Null on either side is reported as incompatible, which useWeapon turns into a failed
        // run.
        if (used == null || returned == null) {
            return null;
        }
        // An empty return means the weapon was used up; a same-item return is accepted whatever
        // its count or components.
        if (returned.isEmpty() || returned.getItem() == used.getItem()) {
            // Same identity may be a charged/changed-count variant of the current normal stack.
            return returned;
        }
        return null;
    }

    /**
     * Validates a {@code use(...)} return; a new non-empty replacement is copied and inherits the
     * used stack's non-durability effect view.
     */
    static ItemStack isolatedUseReplacement(final ItemStack used, final ItemStack returned) {
        // The original stack, an empty return and a rejection pass through unchanged. Only a new
        // non-empty object is copied, so the session never holds the object use() returned.
        final ItemStack compatible = compatibleUseReplacement(used, returned);
        if (compatible == null || compatible == used || compatible.isEmpty()) {
            return compatible;
        }
        final ItemStack isolated = compatible.copy();
        PhantomArmorEffectView.inheritNonDurabilityEffectView(used, isolated);
        return isolated;
    }

    /**
     * True when a non-empty used stack was replaced by an empty one, meaning the use consumed the
     * current virtual item.
     */
    static boolean isExplicitConsumptionReplacement(
        final ItemStack used,
        final ItemStack replacement
    ) {
        // useWeapon calls this only for a replacement that is a different object; a used stack
        // that emptied itself in place is handled separately there.
        return used != null
            && !used.isEmpty()
            && replacement != null
            && replacement.isEmpty();
    }

    /**
     * Main-hand reads return the session weapon and offhand reads its ammo, but only for the
     * player of the top session on this thread. Any other entity, or no session, gets the original
     * stack.
     */
    public static ItemStack visibleHand(
        final LivingEntity entity,
        final InteractionHand hand,
        final ItemStack original
    ) {
        final Session session = currentSession(entity);
        if (session == null) {
            return original;
        }
        return hand == InteractionHand.MAIN_HAND ? session.weapon : session.ammo;
    }

    /**
     * Returns true when the session took the write instead of the entity; with no matching session
     * it returns false and stores nothing.
     */
    public static boolean redirectHandWrite(
        final LivingEntity entity,
        final InteractionHand hand,
        final ItemStack replacement
    ) {
        final Session session = currentSession(entity);
        if (session == null) {
            return false;
        }
        session.replaceVisibleHand(hand, replacement);
        return true;
    }

    public static boolean hasActiveSession(final LivingEntity entity) {
        return currentSession(entity) != null;
    }

    /**
     * Armor and other slots are not virtualised and always show the real stack.
     */
    public static ItemStack visibleItemBySlot(
        final Player player,
        final EquipmentSlot slot,
        final ItemStack original
    ) {
        if (slot == EquipmentSlot.MAINHAND) {
            return visibleHand(player, InteractionHand.MAIN_HAND, original);
        }
        if (slot == EquipmentSlot.OFFHAND) {
            return visibleHand(player, InteractionHand.OFF_HAND, original);
        }
        return original;
    }

    /**
     * During a session the selected hotbar item is always the virtual weapon, whatever slot index
     * is selected.
     */
    public static ItemStack visibleSelected(final Inventory inventory, final ItemStack original) {
        final Session session = currentSession(inventory.player);
        return session == null ? original : session.weapon;
    }

    /**
     * Searches only the two-stack virtual inventory, weapon then ammo, matching item and
     * components but not count; empty entries never match.
     */
    public static boolean containsVirtualStack(
        final Inventory inventory,
        final ItemStack queried
    ) {
        final Session session = currentSession(inventory.player);
        if (session == null) {
            return false;
        }
        for (final ItemStack stack : session.virtualInventory) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, queried)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by tag over the same two virtual stacks; without a session this reports false.
     */
    public static boolean containsVirtualTag(
        final Inventory inventory,
        final TagKey<Item> tag
    ) {
        final Session session = currentSession(inventory.player);
        if (session == null) {
            return false;
        }
        for (final ItemStack stack : session.virtualInventory) {
            if (stack.is(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The predicate is tested on both entries, including an empty ammo slot.
     */
    public static boolean containsVirtualPredicate(
        final Inventory inventory,
        final Predicate<ItemStack> predicate
    ) {
        final Session session = currentSession(inventory.player);
        if (session == null) {
            return false;
        }
        for (final ItemStack stack : session.virtualInventory) {
            if (predicate.test(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A projectile stack taken for a weapon the session owns, by identity or by equal item and
     * components, is copied; any other call returns the same object unchanged.
     */
    public static ItemStack isolateProjectile(
        final Player player,
        final ItemStack weapon,
        final ItemStack projectile
    ) {
        final Session session = currentSession(player);
        if (session == null || projectile.isEmpty() || !session.ownsVirtualWeapon(weapon)) {
            return projectile;
        }
        // Hand the virtual weapon its own copy so it never aliases a real stack.
        return projectile.copy();
    }

    /**
     * LOWEST priority places this after other listeners. It captures only projectiles joining the
     * session's level whose owner is unset or is the session player, and it skips one already
     * captured.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(final EntityJoinLevelEvent event) {
        final Session session = currentSession();
        if (session == null
            || event.getLevel() != session.level
            || !(event.getEntity() instanceof final Projectile projectile)) {
            return;
        }
        final Entity owner = projectile.getOwner();
        if (owner != null && owner != session.player) {
            return;
        }
        for (final Projectile existing : session.captured) {
            if (existing == projectile) {
                return;
            }
        }
        // With 32 already captured, this spawn is cancelled and the flag makes fireGuarded discard
        // every capture and record a failure.
        if (!hasSynchronousCaptureCapacity(session.captured.size())) {
            // Block spawns beyond the capture limit and let the lifecycle fail.
            session.captureOverflow = true;
            event.setCanceled(true);
            return;
        }
        // Each admitted projectile is passed to the pickup policy before being stored.
        PhantomArrowPickupPolicy.markCapturedProjectile(projectile);
        session.captured.add(projectile);
    }

    /**
     * Clears both caches; SESSIONS.remove only affects the thread that delivers this event.
     */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Failure records must not cross server lifetimes.
        FAILURES.clear();
        clearDerivedAmmoCache();
        SESSIONS.remove();
    }

    /**
     * Supported-ammo predicates can read item tags, so derived ammo is recomputed after a tag
     * reload.
     */
    @SubscribeEvent
    public static void onTagsUpdated(final TagsUpdatedEvent event) {
        clearDerivedAmmoCache();
    }

    /**
     * Counts the failure, then warns at most once per signature per 1200 ticks; a stack trace,
     * when given, goes only to debug. Because nextWarningTick starts at 0, the first failure of a
     * new state always warns.
     */
    private static void recordFailure(
        final ServerPlayer player,
        final ItemStack sourceWeapon,
        final String reason,
        final Throwable exception
    ) {
        final long now = player.serverLevel().getGameTime();
        final FailureSignature signature = failureSignature(sourceWeapon);
        final FailureState state = FAILURES.computeIfAbsent(
            signature,
            ignored -> new FailureState()
        );
        state.recordFailure(now);
        if (now >= state.nextWarningTick) {
            final ResourceLocation id =
                BuiltInRegistries.ITEM.getKey(sourceWeapon.getItem());
            // The pause message applies when the retry tick is still ahead. (retry - now + 19) /
            // 20 rounds up to whole seconds, so 200 ticks give 10 and 181 ticks also give 10.
            if (state.retryAfterTick > now) {
                PhantomEquipment.LOGGER.warn(
                    "Temporarily paused phantom firing for stored bow {} (state {}) after {}; "
                        + "retrying in {} seconds.",
                    id,
                    signature.componentHash(),
                    reason,
                    (state.retryAfterTick - now + 19L) / 20L
                );
            } else {
                PhantomEquipment.LOGGER.warn(
                    "Stored bow {} (state {}) failed phantom firing because {}; repeated failures "
                        + "will be rate-limited.",
                    id,
                    signature.componentHash(),
                    reason
                );
            }
            // A warning at tick 5000 moves the next one to tick 6200; failures in between are
            // counted silently.
            state.nextWarningTick = now + FAILURE_WARNING_INTERVAL_TICKS;
        }
        // Keep the full exception chain out of the normal error stream for incompatible weapons.
        if (exception != null) {
            PhantomEquipment.LOGGER.debug(
                "Stored bow virtual lifecycle failure detail for {}",
                sourceWeapon.getItem(),
                exception
            );
        }
    }

    /**
     * Stores only a hash copy and never retains the real stack. A faulty custom data component's
     * {@code hashCode()}/{@code equals()} therefore cannot execute inside a {@code HashMap}.
     */
    record FailureSignature(ResourceLocation itemId, int componentHash) {
        /**
         * Shared fallback for empty stacks and for items whose registry lookup throws, so all such
         * stacks count against one failure state.
         */
        private static final FailureSignature EMPTY =
            new FailureSignature(ResourceLocation.fromNamespaceAndPath("minecraft", "air"), 0);
    }

    /**
     * Combines the item id with ItemStack.hashItemAndComponents, so two stacks of one item with
     * different components get separate failure states.
     */
    static FailureSignature failureSignature(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return FailureSignature.EMPTY;
        }
        final ResourceLocation itemId;
        try {
            // A broken item may throw during the registry lookup.
            itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        } catch (RuntimeException | LinkageError exception) {
            return FailureSignature.EMPTY;
        }
        return failureSignature(
            itemId,
            () -> ItemStack.hashItemAndComponents(stack)
        );
    }

    /** A throwing component-hash supplier falls back to a hash of 0. */
    static FailureSignature failureSignature(
        final ResourceLocation itemId,
        final IntSupplier componentHashSupplier
    ) {
        // A throwing hash collapses to 0, so the stack shares its state with any other stack of
        // that item whose hash is also 0.
        int componentHash;
        try {
            componentHash = componentHashSupplier.getAsInt();
        } catch (RuntimeException | LinkageError exception) {
            componentHash = 0;
        }
        return new FailureSignature(itemId, componentHash);
    }

    /**
     * Mutable per-signature record. consecutiveFailures is never decremented, so only removal from
     * FAILURES resets a signature.
     */
    static final class FailureState {
        private int consecutiveFailures;
        /**
         * Tick before which fireGuarded skips this signature; it stays 0 until the threshold is
         * reached.
         */
        private long retryAfterTick;
        /**
         * Earliest tick for the next warning; it starts at 0.
         */
        private long nextWarningTick;

        /**
         * Failures 1 and 2 are only counted; from the third on, each failure sets retryAfterTick
         * to now + 200.
         */
        void recordFailure(final long now) {
            this.consecutiveFailures++;
            if (this.consecutiveFailures >= FAILURE_CIRCUIT_THRESHOLD) {
                this.retryAfterTick = now + FAILURE_RETRY_DELAY_TICKS;
            }
        }

        boolean isPaused(final long now) {
            return this.retryAfterTick > now;
        }
    }

    /**
     * Tries, in order, the player's own ammo lookup under the discovery session, then the weapon's
     * default creative ammo if its own predicate accepts it, then the first registry item that
     * predicate accepts, and finally one arrow. Whichever source wins is returned as a
     * single-count copy.
     */
    private static ItemStack selectVirtualAmmo(final ServerPlayer player, final ItemStack weaponStack) {
        ItemStack ammo = ItemStack.EMPTY;
        // Try the player's real-inventory ammo lookup first.
        try {
            // A throw is logged at debug and falls through to the next source with ammo still
            // empty.
            ammo = player.getProjectile(weaponStack);
        } catch (RuntimeException | LinkageError exception) {
            PhantomEquipment.LOGGER.debug(
                "Stored bow {} rejected real-inventory ammo discovery.",
                weaponStack.getItem(),
                exception
            );
        }
        // Generic discovery applies only to ProjectileWeaponItem weapons; other items with no ammo
        // go straight to the arrow fallback.
        if (ammo.isEmpty() && weaponStack.getItem() instanceof final ProjectileWeaponItem weapon) {
            try {
                final Predicate<ItemStack> supported = weapon.getAllSupportedProjectiles();
                // The default ammo is used only if the weapon's supported predicate accepts it.
                final ItemStack defaultAmmo = weapon.getDefaultCreativeAmmo(player, weaponStack);
                if (defaultAmmo != null
                    && !defaultAmmo.isEmpty()
                    && supported.test(defaultAmmo)) {
                    ammo = defaultAmmo;
                }
                if (ammo.isEmpty()) {
                    ammo = cachedDerivedAmmo(weapon, supported);
                }
            } catch (RuntimeException | LinkageError exception) {
                PhantomEquipment.LOGGER.debug(
                    "Stored bow {} rejected generic supported-ammo discovery.",
                    weaponStack.getItem(),
                    exception
                );
            }
        }
        if (ammo.isEmpty()) {
            ammo = new ItemStack(Items.ARROW);
        }
        // The session holds this single-count copy, not the stack returned by any lookup.
        return ammo.copyWithCount(1);
    }

    /**
     * Runs ammo discovery inside a session so hand and inventory reads see the virtual weapon
     * and an empty offhand instead of the real stacks.
     */
    private static ItemStack selectVirtualAmmoWithVirtualMainHand(
        final ServerPlayer player,
        final ItemStack weaponStack
    ) {
        // Popped in the finally block, so it is off the stack before fireGuarded pushes the firing
        // session.
        final Session discovery = new Session(player, weaponStack, ItemStack.EMPTY);
        pushSession(discovery);
        try {
            return selectVirtualAmmo(player, weaponStack);
        } finally {
            popSession(discovery);
        }
    }

    /**
     * Returns a fresh single-count copy on every call, so callers never hold the cached stack. An
     * item already known to have no supported ammo gets EMPTY without a rescan, and the scan runs
     * inside the lock.
     */
    private static ItemStack cachedDerivedAmmo(
        final ProjectileWeaponItem weapon,
        final Predicate<ItemStack> supported
    ) {
        synchronized (DERIVED_AMMO) {
            // containsKey tells a cached EMPTY apart from an item never scanned.
            if (DERIVED_AMMO.containsKey(weapon)) {
                final ItemStack cached = DERIVED_AMMO.get(weapon);
                return cached.isEmpty() ? ItemStack.EMPTY : cached.copyWithCount(1);
            }
            final ItemStack discovered =
                firstSupportedAmmo(supported, BuiltInRegistries.ITEM);
            final ItemStack cached = discovered.isEmpty()
                ? ItemStack.EMPTY
                : discovered.copyWithCount(1);
            DERIVED_AMMO.put(weapon, cached);
            return cached.isEmpty() ? ItemStack.EMPTY : cached.copyWithCount(1);
        }
    }

    static int maxDerivedAmmoCacheEntries() {
        return MAX_DERIVED_AMMO_CACHE_ENTRIES;
    }

    private static void clearDerivedAmmoCache() {
        synchronized (DERIVED_AMMO) {
            DERIVED_AMMO.clear();
        }
    }

    /**
     * Returns the first candidate item accepted by the predicate, or empty when none is or the
     * predicate throws.
     */
    static ItemStack firstSupportedAmmo(
        final Predicate<ItemStack> supported,
        final Iterable<Item> candidates
    ) {
        // Null inputs return EMPTY, and null or air candidates are skipped. Iteration order
        // decides the winner, so with BuiltInRegistries.ITEM the result is the first accepted item
        // in registry order.
        if (supported == null || candidates == null) {
            return ItemStack.EMPTY;
        }
        try {
            for (final Item candidateItem : candidates) {
                if (candidateItem == null || candidateItem == Items.AIR) {
                    continue;
                }
                final ItemStack candidate = new ItemStack(candidateItem);
                if (supported.test(candidate)) {
                    return candidate;
                }
            }
        } catch (RuntimeException | LinkageError exception) {
            // A predicate throw on any candidate abandons the whole scan rather than trying later
            // items.
            return ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    private static Session currentSession() {
        final Deque<Session> sessions = SESSIONS.get();
        return sessions == null ? null : sessions.peek();
    }

    /**
     * The deque is created on the first push for this thread.
     */
    private static void pushSession(final Session session) {
        Deque<Session> sessions = SESSIONS.get();
        if (sessions == null) {
            sessions = new ArrayDeque<>();
            SESSIONS.set(sessions);
        }
        sessions.push(session);
    }

    /**
     * Pops only the expected top session; any mismatch throws before the stack is changed.
     */
    private static void popSession(final Session expected) {
        final Deque<Session> sessions = SESSIONS.get();
        if (sessions == null || sessions.isEmpty() || sessions.peek() != expected) {
            throw new IllegalStateException("Stored-bow firing sessions must close in LIFO order");
        }
        sessions.pop();
        // Removing the empty deque leaves no per-thread state between lifecycles.
        if (sessions.isEmpty()) {
            SESSIONS.remove();
        }
    }

    /**
     * Hooks act only for the player who owns the top session; a nested session for another player
     * hides the outer one.
     */
    private static Session currentSession(final LivingEntity entity) {
        final Session session = currentSession();
        return session != null && session.player == entity ? session : null;
    }

    /**
     * Holds the session once fireGuarded creates it, so the outer catch in fire can reach its
     * captures.
     */
    private static final class FireAttempt {
        private Session session;

        /** Best-effort cleanup of the captured projectiles after a lifecycle fault. */
        private void discardCapturedProjectiles() {
            if (this.session == null || this.session.captured.isEmpty()) {
                return;
            }
            // One failing discard must not stop the remaining projectiles from being discarded.
            for (final Projectile projectile : List.copyOf(this.session.captured)) {
                try {
                    projectile.discard();
                } catch (RuntimeException | LinkageError exception) {
                    PhantomEquipment.LOGGER.error(
                        "Failed to discard a projectile after an isolated stored-bow lifecycle fault.",
                        exception
                    );
                }
            }
        }
    }

    /**
     * Virtual state for one run: the current weapon and every stack object it has been, the
     * offhand ammo, the two-entry virtual inventory, the captured projectiles, and flags that
     * fireGuarded reads after the run.
     */
    private static final class Session {
        private final ServerPlayer player;
        private final ServerLevel level;
        private ItemStack weapon;
        /**
         * Every stack object the weapon has been during this session, in order. Entries are added
         * on each replacement and never removed, so older objects still count as owned.
         */
        private final List<ItemStack> weaponAliases = new ArrayList<>(3);
        private ItemStack ammo;
        /**
         * Immutable weapon-then-ammo list, rebuilt whenever either changes so the contains hooks
         * see the current stacks.
         */
        private List<ItemStack> virtualInventory;
        private final List<Projectile> captured = new ArrayList<>();
        /**
         * Set when a spawn was refused at the capture limit.
         */
        private boolean captureOverflow;
        /**
         * Set when use() returned null or a different item, or when a main-hand write tried
         * another item type.
         */
        private boolean incompatibleUseReplacement;
        /**
         * Set when use() emptied a non-damageable weapon in place or returned an empty
         * replacement.
         */
        private boolean consumedByUseReplacement;

        private Session(final ServerPlayer player, final ItemStack weapon, final ItemStack ammo) {
            this.player = player;
            this.level = player.serverLevel();
            this.weapon = weapon;
            this.weaponAliases.add(weapon);
            this.ammo = ammo;
            this.refreshVirtualInventory();
        }

        /**
         * Drives one use and release. If use() fires, the lifecycle ends there. Otherwise, if
         * use() started a draw, the remaining use ticks are wound forward and the item is
         * released. A crossbow that has still captured nothing is used once more, which fires a
         * charged crossbow.
         */
        private void fireLifecycle() {
            final int beforeUse = this.captured.size();
            if (!this.useWeapon()) {
                return;
            }
            if (this.captured.size() > beforeUse) {
                // use() itself already fired a projectile synchronously.
                return;
            }
            // Only a weapon that started using takes the draw-and-release path; one that did
            // neither captures nothing unless the crossbow step below fires.
            if (this.player.isUsingItem()) {
                final LivingEntityUseStateAccessor accessor =
                    (LivingEntityUseStateAccessor) (Object) this.player;
                // Negative remaining ticks are treated as 0.
                final int startedDuration = Math.max(
                    0,
                    accessor.phantomEquipment$getUseItemRemaining()
                );
                final int drawTicks;
                // A crossbow with use duration 28 and charge duration 25 draws 25 ticks, leaving 3
                // remaining; a charge longer than the use duration is cut down to it.
                if (this.weapon.getItem() instanceof CrossbowItem) {
                    final int required =
                        Math.max(0, CrossbowItem.getChargeDuration(this.weapon, this.player));
                    // Release after the crossbow's charge duration, capped at the started duration.
                    drawTicks = Math.min(startedDuration, required);
                } else {
                    // Missing or oversized use durations fall back to a full vanilla bow draw.
                    drawTicks = startedDuration > 0
                        && startedDuration <= MAX_FINITE_USE_DURATION_TICKS
                        ? startedDuration
                        : VANILLA_BOW_DRAW_TICKS;
                }
                // With a bow reporting 72000, drawTicks is 20 and remaining becomes 71980, so the
                // release computes 20 ticks of draw; a started duration of 0 stays 0.
                accessor.phantomEquipment$setUseItemRemaining(
                    Math.max(0, startedDuration - Math.min(startedDuration, drawTicks))
                );
                // The release runs while the session is on top, so it reads the virtual weapon and
                // ammo.
                this.player.releaseUsingItem();
            }
            // Applies only when nothing was captured at all; the second use goes through useWeapon
            // and can set the same flags.
            if (this.captured.isEmpty()
                && this.weapon.getItem() instanceof CrossbowItem
                && !this.useWeapon()) {
                return;
            }
        }

        /**
         * Runs the weapon's use in the main hand and applies the returned stack. It returns false
         * only for a null result or an incompatible item, which stops the lifecycle.
         */
        private boolean useWeapon() {
            final ItemStack used = this.weapon;
            final boolean damageableBeforeUse = used.isDamageableItem();
            final InteractionResultHolder<ItemStack> result =
                used.use(this.level, this.player, InteractionHand.MAIN_HAND);
            final ItemStack replacement = result == null
                ? null
                : isolatedUseReplacement(used, result.getObject());
            if (replacement == null) {
                this.incompatibleUseReplacement = true;
                return false;
            }
            // A damageable stack that reaches empty in place is not flagged here, so it is not
            // reported as consumed.
            if (replacement == used
                && replacement.isEmpty()
                && !damageableBeforeUse) {
                // The non-damageable used stack itself was emptied by use().
                this.consumedByUseReplacement = true;
            }
            if (replacement != used) {
                this.consumedByUseReplacement |=
                    isExplicitConsumptionReplacement(used, replacement);
                if (this.player.isUsingItem()) {
                    final LivingEntityUseStateAccessor accessor =
                        (LivingEntityUseStateAccessor) (Object) this.player;
                    // If the started use still points at the old object, it is switched to the
                    // replacement so the release acts on the stack the session now holds.
                    if (accessor.phantomEquipment$getUseItemRaw() == used) {
                        accessor.phantomEquipment$setUseItemRaw(replacement);
                    }
                }
                this.weapon = replacement;
                // The new object joins the aliases, so ownership checks recognise both the old and
                // the new stack.
                this.weaponAliases.add(replacement);
                this.refreshVirtualInventory();
            }
            return true;
        }

        /** Matches any alias of the virtual weapon by identity or by same item and components. */
        private boolean ownsVirtualWeapon(final ItemStack candidate) {
            for (final ItemStack alias : this.weaponAliases) {
                if (alias == candidate || ItemStack.isSameItemSameComponents(alias, candidate)) {
                    return true;
                }
            }
            return false;
        }

        /** Matches only the exact alias objects; an equal item is not ownership. */
        private boolean ownsVirtualWeaponIdentity(final ItemStack candidate) {
            for (final ItemStack alias : this.weaponAliases) {
                if (alias == candidate) {
                    return true;
                }
            }
            return false;
        }

        private void refreshVirtualInventory() {
            this.virtualInventory = List.of(this.weapon, this.ammo);
        }

        /**
         * Hand writes land here. The offhand always becomes the ammo. The main hand accepts an
         * empty stack or the same item type; anything else only raises incompatibleUseReplacement
         * and keeps the current weapon.
         */
        private void replaceVisibleHand(final InteractionHand hand, final ItemStack replacement) {
            // The session stores a copy of the written stack, keeping its non-durability effect
            // view, never the object passed in.
            final ItemStack isolated = replacement == null || replacement.isEmpty()
                ? ItemStack.EMPTY
                : PhantomArmorEffectView.copyPreservingNonDurabilityEffectView(replacement);
            if (hand == InteractionHand.OFF_HAND) {
                this.ammo = isolated;
                this.refreshVirtualInventory();
                return;
            }
            // Once the weapon is empty this check no longer applies, so any item can then be
            // written.
            if (!isolated.isEmpty()
                && !this.weapon.isEmpty()
                && isolated.getItem() != this.weapon.getItem()) {
                // Replacing the weapon with a different item type is unsupported; fail closed.
                this.incompatibleUseReplacement = true;
                return;
            }
            this.weapon = isolated;
            this.weaponAliases.add(isolated);
            this.refreshVirtualInventory();
        }
    }

    /**
     * Raw use fields plus the using-item state and used hand, captured before a run and written
     * back after it.
     */
    private record UseStateSnapshot(
        ItemStack useItem,
        int remainingTicks,
        boolean usingItem,
        InteractionHand usedHand
    ) {
        private static UseStateSnapshot capture(final ServerPlayer player) {
            final LivingEntityUseStateAccessor accessor =
                (LivingEntityUseStateAccessor) (Object) player;
            return new UseStateSnapshot(
                accessor.phantomEquipment$getUseItemRaw(),
                accessor.phantomEquipment$getUseItemRemaining(),
                player.isUsingItem(),
                player.getUsedItemHand()
            );
        }

        private void clear(final ServerPlayer player) {
            final LivingEntityUseStateAccessor accessor =
                (LivingEntityUseStateAccessor) (Object) player;
            // Empties the use item, zeroes the remaining ticks and turns off both flags that
            // restore later rebuilds from usingItem and usedHand.
            accessor.phantomEquipment$setUseItemRaw(ItemStack.EMPTY);
            accessor.phantomEquipment$setUseItemRemaining(0);
            accessor.phantomEquipment$setLivingEntityFlag(1, false);
            accessor.phantomEquipment$setLivingEntityFlag(2, false);
        }

        private void restore(final ServerPlayer player) {
            final LivingEntityUseStateAccessor accessor =
                (LivingEntityUseStateAccessor) (Object) player;
            accessor.phantomEquipment$setUseItemRaw(this.useItem);
            accessor.phantomEquipment$setUseItemRemaining(this.remainingTicks);
            // Flag 2 is set from whether the saved hand was the offhand, and flag 1 from the saved
            // using-item state, so the saved values come back whatever the run changed.
            accessor.phantomEquipment$setLivingEntityFlag(
                2,
                this.usedHand == InteractionHand.OFF_HAND
            );
            accessor.phantomEquipment$setLivingEntityFlag(1, this.usingItem);
        }
    }

    /**
     * Result of one lifecycle. {@code projectiles} contains only captures admitted by this
     * synchronous lifecycle. {@code weaponState} is a single-count copy of the final virtual
     * weapon, or empty.
     */
    record LifecycleResult(
        List<Projectile> projectiles,
        ItemStack weaponState,
        boolean consumedByUseReplacement
    ) {
        /**
         * Shared result for every failure path: no projectiles, an empty weapon and no
         * consumption.
         */
        private static final LifecycleResult EMPTY =
            new LifecycleResult(List.of(), ItemStack.EMPTY, false);

        /**
         * Normalises every result: the projectile list becomes an unmodifiable copy, and the
         * weapon becomes a count-1 copy that keeps its non-durability effect view, or EMPTY for
         * null or empty input.
         */
        LifecycleResult {
            projectiles = List.copyOf(projectiles);
            weaponState = weaponState == null || weaponState.isEmpty()
                ? ItemStack.EMPTY
                : PhantomArmorEffectView.copyWithCountPreservingNonDurabilityEffectView(
                    weaponState,
                    1
                );
        }

        /**
         * Success depends only on having at least one projectile; the weapon state plays no part.
         */
        boolean succeeded() {
            return !this.projectiles.isEmpty();
        }
    }
}
