/*
 * Records which bow fired each server-side projectile and at what draw power, so impact handling
 * can later recover that source. Callers open scopes on a per-thread stack with beginItemAction,
 * beginItemReleaseAction or pushSourceAction, and close them in reverse order. While a scope is
 * innermost, onArrowLoose fills in its charge, and onEntityJoinLevel copies its weapon, charge and
 * suppression flag onto joining projectiles, both into weak-keyed maps and into the projectile's
 * persistent data. beginProjectileImpact later reads that lineage back through sourceWeapon and
 * sourceCharge and reopens it as a scope. onServerStopped clears both caches.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Tracks which bow a projectile was fired from. While an action scope is open on the current
 * thread, projectiles joining the level with the acting owner are tagged with the scoped source
 * weapon, its charge and the retrigger-suppression flag, both in an in-memory cache and in the
 * projectile's persistent data.
 */
@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomProjectileProvenance {
    /** Persistent-data key holding the saved source weapon stack. */
    private static final String SOURCE_WEAPON_TAG = "phantom_equipment_source_weapon";

    /** Persistent-data key holding the source bow's draw power. */
    private static final String SOURCE_CHARGE_POWER_TAG = "phantom_equipment_source_charge_power";

    /** Persistent-data flag marking projectiles that must not trigger further phantom effects. */
    private static final String SUPPRESS_PHANTOM_RETRIGGER_TAG =
        "phantom_equipment_suppress_phantom_retrigger";

    /** Persistent-data flag marking projectiles whose bow lineage was captured. */
    private static final String CAPTURED_LINEAGE_TAG = "phantom_equipment_captured_bow_lineage";

    /**
     * Per-thread stack of open actions, with the head as the innermost scope. The deque is created
     * on first push and the ThreadLocal is removed when the last scope closes, so an idle thread
     * holds no deque.
     */
    private static final ThreadLocal<Deque<SourceAction>> ACTIONS = new ThreadLocal<>();
    /**
     * Weak keys let an entry disappear once the projectile is otherwise unreferenced. The code
     * below also synchronizes on the map itself, which is the lock Collections.synchronizedMap
     * uses, so its get-then-put steps do not interleave.
     */
    private static final Map<Projectile, ItemStack> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed like SOURCES, and remember writes both maps together; sourceCharge may also fill this
     * map from persistent data.
     */
    private static final Map<Projectile, PhantomBowChargeSnapshot> SOURCE_CHARGES =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Shared scope with no deque and no action. Its close returns at once, so callers can use
     * try-with-resources even when nothing was pushed; its closed flag is therefore never set.
     */
    private static final Scope NOOP_SCOPE = new Scope(null, null);

    private PhantomProjectileProvenance() {
    }

    /**
     * The charge comes from PhantomBowChargeSnapshot.fromUse, applied to the weapon at the moment
     * the scope opens.
     */
    public static Scope beginItemAction(LivingEntity actor, ItemStack sourceWeapon) {
        return beginItemAction(
            actor,
            sourceWeapon,
            PhantomBowChargeSnapshot.fromUse(sourceWeapon)
        );
    }

    /**
     * Starts a scope for a bow release; the charge starts as UNKNOWN and is filled in by
     * {@link #onArrowLoose(ArrowLooseEvent)}.
     */
    public static Scope beginItemReleaseAction(LivingEntity actor, ItemStack sourceWeapon) {
        return beginItemAction(actor, sourceWeapon, PhantomBowChargeSnapshot.UNKNOWN);
    }

    private static Scope beginItemAction(
        LivingEntity actor,
        ItemStack sourceWeapon,
        PhantomBowChargeSnapshot charge
    ) {
        // Client-side calls, null or empty weapons and actors already inside a
        // PhantomBowFiringSession get the no-op scope instead of null, so try-with-resources
        // callers need no null check.
        if (
            actor == null ||
            actor.level().isClientSide() ||
            sourceWeapon == null ||
            sourceWeapon.isEmpty() ||
            PhantomBowFiringSession.hasActiveSession(actor)
        ) {
            return NOOP_SCOPE;
        }
        try {
            // A scope opens only for a stack the validator calls a bow, held by an actor with a
            // non-empty effective phantom bow. Any runtime or class-linkage failure in these
            // checks also yields the no-op scope instead of propagating.
            if (!PhantomEquipmentValidator.isBow(sourceWeapon) || !hasEffectivePhantomBow(actor)) {
                return NOOP_SCOPE;
            }
            return pushSourceAction(actor, sourceWeapon, false, charge);
        } catch (RuntimeException | LinkageError ignored) {
            return NOOP_SCOPE;
        }
    }

    private static boolean hasEffectivePhantomBow(LivingEntity actor) {
        // Only server players can have an effective phantom bow here; every other entity gets
        // false.
        if (!(actor instanceof ServerPlayer player)) {
            return false;
        }
        try {
            return !PhantomEquipmentApi.getEffective(player, PhantomEquipmentKind.BOW).isEmpty();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Re-opens the projectile's recorded source as an action scope while its impact is handled.
     */
    public static Scope beginProjectileImpact(Projectile projectile) {
        // Lineage counts if the projectile is a phantom projectile, is in the in-memory cache or
        // carries the persisted marker; anything else gets no scope.
        if (projectile == null || projectile.level().isClientSide() || !hasCapturedLineage(projectile)) {
            return NOOP_SCOPE;
        }
        ItemStack source = sourceWeapon(projectile);
        if (source.isEmpty()) {
            return NOOP_SCOPE;
        }
        Entity owner = projectile.getOwner();
        // A missing or non-living owner leaves no actor, so no scope is reopened.
        LivingEntity actor = owner instanceof LivingEntity livingOwner ? livingOwner : null;
        if (actor == null) {
            return NOOP_SCOPE;
        }
        try {
            // The reopened scope carries the projectile's own suppression flag and stored charge,
            // so effects handled during impact see the launch source. Any action nested inside it
            // inherits suppression.
            return pushSourceAction(
                actor,
                source,
                suppressesPhantomRetrigger(projectile),
                sourceCharge(projectile)
            );
        } catch (RuntimeException | LinkageError ignored) {
            return NOOP_SCOPE;
        }
    }

    /**
     * Convenience overloads default suppression to false and the charge to FULL.
     */
    static Scope pushSourceAction(LivingEntity actor, ItemStack sourceWeapon) {
        return pushSourceAction(actor, sourceWeapon, false, PhantomBowChargeSnapshot.FULL);
    }

    static Scope pushSourceAction(
        LivingEntity actor,
        ItemStack sourceWeapon,
        boolean suppressPhantomRetrigger
    ) {
        return pushSourceAction(
            actor,
            sourceWeapon,
            suppressPhantomRetrigger,
            PhantomBowChargeSnapshot.FULL
        );
    }

    static Scope pushSourceAction(
        LivingEntity actor,
        ItemStack sourceWeapon,
        boolean suppressPhantomRetrigger,
        PhantomBowChargeSnapshot charge
    ) {
        // An empty weapon is rejected here as well, because the impact and package-private callers
        // skip beginItemAction's checks.
        if (sourceWeapon == null || sourceWeapon.isEmpty()) {
            return NOOP_SCOPE;
        }
        // Suppression only ever escalates. For example, if the head action suppresses and a nested
        // push passes false, the new action still gets true.
        Deque<SourceAction> actions = ACTIONS.get();
        // Nested actions inherit suppression from the enclosing action.
        boolean inheritedSuppression =
            actions != null && !actions.isEmpty() && actions.peek().suppressPhantomRetrigger;
        // Stores a one-item copy, so the action does not share the caller's stack object.
        ItemStack stack = sourceWeapon.copyWithCount(1);
        boolean suppress = suppressPhantomRetrigger || inheritedSuppression;
        // A null charge is normalized to UNKNOWN, so readers of action.charge never see null.
        SourceAction action = new SourceAction(
            actor,
            stack,
            suppress,
            charge == null ? PhantomBowChargeSnapshot.UNKNOWN : charge
        );
        if (actions == null) {
            actions = new ArrayDeque<>();
            ACTIONS.set(actions);
        }
        actions.push(action);
        // The Scope keeps both the deque and its own action, so close can verify that this action
        // is still the head.
        return new Scope(actions, action);
    }

    /** Returns a copy of the innermost open scope's source weapon, or empty if none is open. */
    static ItemStack currentScopedSource() {
        Deque<SourceAction> actions = ACTIONS.get();
        if (actions == null || actions.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Returns a copy so callers cannot alter the stack held by the open action.
        return actions.peek().sourceWeapon.copyWithCount(1);
    }

    static boolean currentScopedSuppressesPhantomRetrigger() {
        Deque<SourceAction> actions = ACTIONS.get();
        // Reports the head action's flag, which already includes any suppression inherited at push
        // time.
        return actions != null && !actions.isEmpty() && actions.peek().suppressPhantomRetrigger;
    }

    /** Returns the innermost open scope's charge, or UNKNOWN if none is open. */
    static PhantomBowChargeSnapshot currentScopedCharge() {
        Deque<SourceAction> actions = ACTIONS.get();
        return actions == null || actions.isEmpty()
            ? PhantomBowChargeSnapshot.UNKNOWN
            : actions.peek().charge;
    }

    /**
     * LOWEST priority means other listeners have already adjusted the charge. receiveCanceled lets
     * a canceled release still reset the open action's charge to UNKNOWN.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onArrowLoose(ArrowLooseEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        Deque<SourceAction> actions = ACTIONS.get();
        if (actions == null || actions.isEmpty()) {
            return;
        }
        SourceAction action = actions.peek();
        ItemStack bow = event.getBow();
        // A release matches by actor identity and item type, not by stack identity. A release by
        // another entity, or with a different item, leaves the head action untouched.
        if (action.actor != event.getEntity() || bow == null || bow.isEmpty()
            || action.sourceWeapon.getItem() != bow.getItem()) {
            // The release does not belong to the open action.
            return;
        }
        // A negative charge is treated like a canceled event. Crossbows count as FULL, and BowItem
        // ticks are converted by fromBowChargeTicks. Any other item that passed the bow check gets
        // UNKNOWN.
        if (!event.isCanceled() && event.getCharge() >= 0) {
            if (bow.getItem() instanceof CrossbowItem) {
                // A crossbow shot is treated as full power.
                action.charge = PhantomBowChargeSnapshot.FULL;
            } else if (bow.getItem() instanceof BowItem) {
                action.charge = PhantomBowChargeSnapshot.fromBowChargeTicks(event.getCharge());
            } else {
                action.charge = PhantomBowChargeSnapshot.UNKNOWN;
            }
        } else {
            action.charge = PhantomBowChargeSnapshot.UNKNOWN;
        }
    }

    public static boolean suppressesPhantomRetrigger(Projectile projectile) {
        if (projectile == null) {
            return false;
        }
        // Phantom projectiles always suppress. Other projectiles suppress only when the persisted
        // marker is set, and a failure while reading it counts as false.
        if (PhantomWeaponCombat.isPhantomProjectile(projectile)) {
            return true;
        }
        try {
            return hasSuppressPhantomRetriggerMarker(projectile.getPersistentData());
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    static boolean hasSuppressPhantomRetriggerMarker(CompoundTag data) {
        // CompoundTag.getBoolean returns false for a missing key, so an unmarked projectile reads
        // as not suppressing.
        return data != null && data.getBoolean(SUPPRESS_PHANTOM_RETRIGGER_TAG);
    }

    static void propagateSuppressPhantomRetriggerMarker(CompoundTag data, boolean suppress) {
        // The flag is only ever set, never cleared. Writing false to an already marked projectile
        // leaves it marked.
        if (data != null && suppress) {
            data.putBoolean(SUPPRESS_PHANTOM_RETRIGGER_TAG, true);
        }
    }

    static boolean hasCapturedLineageMarker(CompoundTag data) {
        return data != null && data.getBoolean(CAPTURED_LINEAGE_TAG);
    }

    private static boolean hasCapturedLineage(Projectile projectile) {
        if (projectile == null) {
            return false;
        }
        // Checks in order: the phantom projectile registry, then the in-memory cache, then the
        // persisted marker. The marker still works after the cache has been cleared, because
        // persistent data is saved with the entity.
        if (PhantomWeaponCombat.isPhantomProjectile(projectile)) {
            return true;
        }
        synchronized (SOURCES) {
            if (SOURCES.containsKey(projectile)) {
                return true;
            }
        }
        try {
            return hasCapturedLineageMarker(projectile.getPersistentData());
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Resolution order: a registered phantom weapon as-is; then the projectile's self-reported
     * weapon if it is a recognized bow; then the cached stack; then the persisted tag, which is
     * parsed and cached. For example, a projectile with no weapon of its own that was tagged at
     * launch returns a copy of the cached bow.
     */
    static ItemStack sourceWeapon(Projectile projectile) {
        if (projectile == null) {
            return ItemStack.EMPTY;
        }
        ItemStack registered = PhantomWeaponCombat.registeredPhantomProjectileWeapon(projectile);
        if (!registered.isEmpty()) {
            return registered; // registered phantom projectile
        }
        ItemStack selfReported = selfReportedWeapon(projectile);
        // Passing EMPTY as the fallback makes this a check of the self-reported stack alone.
        ItemStack authoritative = preferRecognizedProjectileBow(selfReported, ItemStack.EMPTY);
        if (!authoritative.isEmpty()) {
            return authoritative;
        }
        ItemStack cached;
        synchronized (SOURCES) {
            cached = SOURCES.get(projectile);
        }
        if (cached != null && !cached.isEmpty()) {
            // At this point selfReported is known not to be a recognized bow, so this returns a
            // copy of the cached stack if that is still a bow, and empty otherwise.
            return preferRecognizedProjectileBow(selfReported, cached);
        }
        try {
            CompoundTag data = projectile.getPersistentData();
            if (!data.contains(SOURCE_WEAPON_TAG)) {
                return ItemStack.EMPTY; // no saved source
            }
            ItemStack restored =
                ItemStack.parseOptional(projectile.registryAccess(), data.getCompound(SOURCE_WEAPON_TAG));
            // A restored stack that fails the bow check, including an empty parse result, is
            // treated as no source and is not cached.
            if (!isRecognizedBow(restored)) {
                return ItemStack.EMPTY;
            }
            // Caches the restored stack so the next lookup skips parsing, and returns a separate
            // copy so callers cannot alter the cached entry.
            ItemStack isolated = restored.copyWithCount(1);
            synchronized (SOURCES) {
                SOURCES.put(projectile, isolated);
            }
            return isolated.copyWithCount(1);
        } catch (RuntimeException | LinkageError ignored) {
            return ItemStack.EMPTY;
        }
    }

    static PhantomBowChargeSnapshot sourceCharge(Projectile projectile) {
        if (projectile == null) {
            return PhantomBowChargeSnapshot.UNKNOWN;
        }
        PhantomBowChargeSnapshot cached;
        synchronized (SOURCE_CHARGES) {
            cached = SOURCE_CHARGES.get(projectile);
        }
        // A cached snapshot wins, even an UNKNOWN one stored by remember.
        if (cached != null) {
            return cached;
        }
        try {
            PhantomBowChargeSnapshot restored =
                readChargeSnapshot(projectile.getPersistentData());
            // Only a known restored charge is cached, so an UNKNOWN read is retried from
            // persistent data on the next call.
            if (restored.known()) {
                synchronized (SOURCE_CHARGES) {
                    SOURCE_CHARGES.put(projectile, restored);
                }
            }
            return restored;
        } catch (RuntimeException | LinkageError ignored) {
            return PhantomBowChargeSnapshot.UNKNOWN;
        }
    }

    /** Returns a copy of the weapon the projectile itself reports, or empty. */
    private static ItemStack selfReportedWeapon(Projectile projectile) {
        // Any runtime or linkage failure in the projectile's own weapon lookup counts as no
        // weapon.
        try {
            ItemStack direct = projectile.getWeaponItem();
            return direct != null && !direct.isEmpty() ? direct.copyWithCount(1) : ItemStack.EMPTY;
        } catch (RuntimeException | LinkageError ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Prefers the self-reported weapon if it is a recognized bow, then the action-scoped one;
     * otherwise returns empty.
     */
    static ItemStack preferRecognizedProjectileBow(
        ItemStack selfReported,
        ItemStack actionScoped
    ) {
        // The self-reported stack wins over the scoped one because it comes from the projectile
        // itself.
        if (isRecognizedBow(selfReported)) {
            return selfReported.copyWithCount(1);
        }
        return isRecognizedBow(actionScoped) ? actionScoped.copyWithCount(1) : ItemStack.EMPTY;
    }

    private static boolean isRecognizedBow(ItemStack candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        try {
            // Validator failures count as not a bow, so lookup callers fall through to empty
            // instead of throwing.
            return PhantomEquipmentValidator.isBow(candidate);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Records the open action's source on projectiles that join the level while the action is
     * open and are owned by its actor (or ownerless, if the action suppresses retriggers).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (
            event.getLevel().isClientSide() ||
            !(event.getEntity() instanceof Projectile projectile)
        ) {
            return;
        }
        // Only the head action is considered, so an outer scope never claims spawns while a nested
        // scope is open.
        Deque<SourceAction> actions = ACTIONS.get();
        if (actions == null || actions.isEmpty()) {
            return;
        }
        SourceAction action = actions.peek();
        Entity owner = projectile.getOwner();
        boolean sameOpenAction = owner == action.actor;
        // Ownerless projectiles are accepted only under a suppressing action; they are tagged but
        // cannot retrigger phantom effects.
        boolean ownerlessShortLivedBridge =
            owner == null && action.suppressPhantomRetrigger;
        // The actor null check matters. Without it, an ownerless projectile would compare equal to
        // an action pushed with a null actor.
        if (action.actor == null || (!sameOpenAction && !ownerlessShortLivedBridge)) {
            return; // spawn not tied to the open action
        }
        remember(projectile, action.sourceWeapon, action.suppressPhantomRetrigger, action.charge);
    }

    /**
     * Writes the markers and charge to persistent data first, then updates both caches, then saves
     * the weapon stack. Each persistent write is isolated, so a failure there does not stop the
     * cache update.
     */
    private static void remember(
        Projectile projectile,
        ItemStack sourceWeapon,
        boolean suppressPhantomRetrigger,
        PhantomBowChargeSnapshot charge
    ) {
        ItemStack isolated = sourceWeapon.copyWithCount(1);
        try {
            CompoundTag data = projectile.getPersistentData();
            // This marker lets hasCapturedLineage succeed after the in-memory cache is empty, such
            // as once the server has stopped and the projectile is loaded again.
            data.putBoolean(CAPTURED_LINEAGE_TAG, true);
            propagateSuppressPhantomRetriggerMarker(data, suppressPhantomRetrigger);
            writeChargeSnapshot(data, charge);
        } catch (RuntimeException | LinkageError ignored) {
            // Persistent markers are best-effort; the in-memory cache below still records the source.
        }
        synchronized (SOURCES) {
            SOURCES.put(projectile, isolated);
        }
        synchronized (SOURCE_CHARGES) {
            SOURCE_CHARGES.put(
                projectile,
                charge == null ? PhantomBowChargeSnapshot.UNKNOWN : charge
            );
        }
        try {
            // Saved with the projectile's registry access under the same key that sourceWeapon
            // parses it back from.
            projectile.getPersistentData().put(
                SOURCE_WEAPON_TAG,
                isolated.saveOptional(projectile.registryAccess())
            );
        } catch (RuntimeException | LinkageError ignored) {
            // The in-memory cache remains usable.
        }
    }

    /**
     * Clears both caches. ACTIONS.remove affects only the thread that runs this event.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        synchronized (SOURCES) {
            SOURCES.clear();
        }
        synchronized (SOURCE_CHARGES) {
            SOURCE_CHARGES.clear();
        }
        ACTIONS.remove();
    }

    static void writeChargeSnapshot(CompoundTag data, PhantomBowChargeSnapshot charge) {
        if (data == null) {
            return;
        }
        // The old power is removed first, so writing UNKNOWN clears a previously stored value
        // instead of leaving it behind.
        data.remove(SOURCE_CHARGE_POWER_TAG);
        if (charge == null || !charge.known()) {
            return;
        }
        data.putDouble(SOURCE_CHARGE_POWER_TAG, charge.power());
    }

    static PhantomBowChargeSnapshot readChargeSnapshot(CompoundTag data) {
        // A missing key reads as UNKNOWN; a stored value becomes a snapshot with that power.
        if (data == null || !data.contains(SOURCE_CHARGE_POWER_TAG)) {
            return PhantomBowChargeSnapshot.UNKNOWN;
        }
        return new PhantomBowChargeSnapshot(data.getDouble(SOURCE_CHARGE_POWER_TAG));
    }

    /**
     * One open action on the stack. Its charge is mutable so that onArrowLoose can set it after
     * the push; the other fields are fixed.
     */
    private static final class SourceAction {
        private final LivingEntity actor;
        private final ItemStack sourceWeapon;
        private final boolean suppressPhantomRetrigger;
        private PhantomBowChargeSnapshot charge;

        private SourceAction(
            LivingEntity actor,
            ItemStack sourceWeapon,
            boolean suppressPhantomRetrigger,
            PhantomBowChargeSnapshot charge
        ) {
            this.actor = actor;
            this.sourceWeapon = sourceWeapon;
            this.suppressPhantomRetrigger = suppressPhantomRetrigger;
            this.charge = charge;
        }
    }

    /**
     * Handle returned by every begin and push method. Closing it pops its own action.
     */
    public static final class Scope implements AutoCloseable {
        private final Deque<SourceAction> actions;
        private final SourceAction action;
        private boolean closed;

        private Scope(Deque<SourceAction> actions, SourceAction action) {
            this.actions = actions;
            this.action = action;
        }

        @Override
        public void close() {
            // Closing twice, or closing the no-op scope, does nothing.
            if (closed || action == null) {
                return;
            }
            // Scopes must close in LIFO order. Closing while a later scope is still open throws
            // and leaves the stack unchanged.
            if (actions == null || actions.isEmpty() || actions.peek() != action) {
                throw new IllegalStateException("Projectile provenance scopes must close in LIFO order");
            }
            actions.pop();
            if (actions.isEmpty()) {
                // Once the stack is empty the ThreadLocal value is dropped, and the next push
                // creates a fresh deque.
                ACTIONS.remove();
            }
            closed = true;
        }
    }
}
