package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntUnaryOperator;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentSync;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {
    /** Source of monotonically increasing visual sequence ids. */
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();
    /** Authoritative tracked phantom projectiles keyed by stable entity UUID. */
    private static final Map<UUID, PhantomProjectile> PHANTOM_PROJECTILES = new HashMap<>();
    /** Per-thread nesting depth of phantom effects. */
    private static final ThreadLocal<Integer> PHANTOM_EFFECT_DEPTH = new ThreadLocal<>();
    /** Whether the current phantom cause may emit item-hurt and knockback feedback. */
    private static final ThreadLocal<Deque<Boolean>> IMPACT_FEEDBACK_CONTEXTS = new ThreadLocal<>();
    /** Target motion captured at the first impact in each phantom-effect scope. */
    private static final ThreadLocal<Deque<IdentityHashMap<LivingEntity, ProjectileTargetMotionState>>> IMPACT_MOTION_CONTEXTS = new ThreadLocal<>();
    /** Per-player weapon views. */
    private static final PhantomContextStack<Player, WeaponContext> WEAPON_CONTEXTS = new PhantomContextStack<>();
    /** Current effect-dispatch budget accounts. */
    private static final ThreadLocal<Deque<EffectBudgetContext>> EFFECT_BUDGETS = new ThreadLocal<>();
    /** Current phantom drop-owner contexts. */
    private static final ThreadLocal<Deque<LootingContext>> LOOTING_CONTEXTS = new ThreadLocal<>();
    /** Entities whose drops are being produced under a looting context. */
    private static final ThreadLocal<Deque<LivingEntity>> LOOT_DROP_TARGETS = new ThreadLocal<>();

    private static final class PhantomDamageSource extends DamageSource {
        private final ItemStack weapon;

        private PhantomDamageSource(Holder<DamageType> type, Player attacker, ItemStack weapon) {
            // The attacker is both the direct and the causing entity.
            this(type, attacker, attacker, weapon);
        }

        private PhantomDamageSource(
                Holder<DamageType> type,
                Entity directEntity,
                Entity causingEntity,
                ItemStack weapon
        ) {
            super(type, directEntity, causingEntity);
            // getWeaponItem returns the stack made here, not the argument passed in.
            this.weapon = PhantomArmorEffectView.copyPreservingNonDurabilityEffectView(weapon);
        }

        @Override
        public ItemStack getWeaponItem() {
            return weapon;
        }
    }

    private static void applyArmorDurabilityOnce(ServerPlayer player) {
        // This cheap check skips building an evaluation context when durability is off or
        // vanilla-like.
        PhantomEquipmentRules.DurabilityMode mode = PhantomEquipmentConfig.effectiveRulesView(player).armorDurabilityMode();
        if (mode == PhantomEquipmentRules.DurabilityMode.NONE || mode == PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE) {
            return;
        }
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        PhantomEquipmentValidator.EvaluationContext context = PhantomEquipmentValidator.evaluationContext(player, storage);
        PhantomEquipmentRules rules = context.rules();
        // The mode is read again from the evaluation context's rules, because those are the rules
        // the damage step uses.
        mode = rules.armorDurabilityMode();
        if (mode == PhantomEquipmentRules.DurabilityMode.NONE || mode == PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE) {
            return;
        }
        List<PhantomEquipmentApi.StoredEntry> entries = PhantomEquipmentApi.getEffective(context, PhantomEquipmentKind.ARMOR);
        if (entries.isEmpty()) {
            return;
        }
        // PER_TRIGGER damages at most one damageable entry per armor part; the other modes damage
        // every effective entry by 1.
        if (mode == PhantomEquipmentRules.DurabilityMode.PER_TRIGGER) {
            List<PhantomEquipmentApi.StoredEntry> selectedEntries = selectPerTriggerArmorEntries(
                    entries,
                    bound -> player.getRandom().nextInt(bound)
            );
            if (selectedEntries.isEmpty()) {
                return;
            }
            // One replacement budget session is shared by all entries damaged in this trigger.
            PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget =
                    PhantomEquipmentStackNetworkBudget.beginReplacementSession(player, storage);
            boolean changed = false;
            for (PhantomEquipmentApi.StoredEntry entry : selectedEntries) {
                // The non-short-circuit |= makes every selected entry take damage even after one
                // has changed.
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
        // Null or empty input yields an immutable empty list.
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        List<PhantomEquipmentApi.StoredEntry> selected = new ArrayList<>(4);
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            List<PhantomEquipmentApi.StoredEntry> candidates = new ArrayList<>();
            for (PhantomEquipmentApi.StoredEntry entry : entries) {
                // Null entries, non-damageable stacks and slots mapping to another part or none
                // are never candidates.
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
        // The result is immutable and holds at most one entry per part.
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
        // Zero or negative amounts and non-damageable stacks are a no-op.
        if (amount <= 0 || entry.stack().isEmpty() || !entry.stack().isDamageableItem()) {
            return false;
        }
        ItemStack stack = storage.getStackInSlot(entry.slot());
        // The entry may be a stale snapshot; the live slot must still hold the same item and
        // components and still be allowed to stay effective.
        if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, entry.stack())
                || !PhantomEquipmentValidator.canRemainEffective(context, entry.slot(), stack)) {
            return false;
        }
        // The copy is taken before the transaction so the later matches check can detect a slot
        // that changed meanwhile.
        ItemStack expected = stack.copy();
        PhantomWeaponStateTransaction.Prepared prepared = PhantomWeaponStateTransaction.prepare(
                expected,
                ItemStack.EMPTY,
                working -> {
                    PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(entry.slot());
                    // With no armor part the working stack is left untouched but still goes
                    // through prepare and commit.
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
        // A lifecycle failure is only logged; the commit check below then rejects the change.
        if (prepared.lifecycleFailure() != null) {
            PhantomEquipment.LOGGER.debug(
                    "Ignored invalid stored-armor durability mutation for {}",
                    expected.getItem(),
                    prepared.lifecycleFailure()
            );
        }
        // The budget commit is tested last, so its slot is only committed once the transaction
        // succeeded and the slot still holds exactly the stack copied before it.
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
        // The rendered count is capped by the packet limit, while the full entry count is still
        // sent as a separate field.
        int count = Math.min(PacketPhantomWeaponVisual.maxVisualItems(kind.id()), entries.size());
        List<ItemStack> visualStacks = new ArrayList<>(count);
        List<Integer> renderScalePercents = new ArrayList<>(count);
        List<Integer> delays = new ArrayList<>(count);
        List<Boolean> renderEnabled = new ArrayList<>(count);
        boolean fullSwordSequence = kind == PhantomEquipmentKind.SWORD;
        // The (int) cast may wrap a large sequence to a negative value; floorMod keeps the offset
        // in 0 to size-1. Non-sword kinds need at least one entry here.
        int offset = fullSwordSequence
                ? 0
                : Math.floorMod((int) sequence, entries.size());
        // Swords take the entries in order; other kinds spread evenly over the entries
        // starting at an offset that rotates with the sequence id.
        for (int visual = 0; visual < count; visual++) {
            // Example: 10 entries, 4 visuals, sequence 7 gives offset 7 and picks entries 7, 9, 2
            // and 4.
            int selected = fullSwordSequence
                    ? visual
                    : (offset + (int) Math.floor((double) visual * entries.size() / count)) % entries.size();
            PhantomEquipmentApi.StoredEntry entry = entries.get(selected);
            boolean enabled = visualSettings.isSlotVisible(kind, entry.slot());
            // Hidden slots still take a position with an empty stack, so the four per-visual lists
            // stay index-aligned.
            visualStacks.add(enabled ? entry.stack().copyWithCount(1) : ItemStack.EMPTY);
            renderScalePercents.add(weaponRenderScalePercent(visualSettings, kind, entry.slot()));
            // The delay is looked up by entry index, not visual index, and negative delays are
            // clamped to 0.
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
            // Snapshots are taken so each halving round thins from the original frames rather than
            // from the previous round's result.
            List<ItemStack> originalVisualStacks = List.copyOf(visualStacks);
            List<Boolean> originalRenderEnabled = List.copyOf(renderEnabled);
            int retainedCount = count;
            // Example: 8 visuals and sequence 11 give rotationStart 3, so the first halving keeps
            // visuals 3 to 6 and drops the rest.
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
        // Nothing is sent when no frame is renderable, which also covers count 0 and halving all
        // the way down to zero.
        if (!packet.renderEnabled().contains(Boolean.TRUE)) {
            return packet;
        }
        ServerLevel level = attacker.serverLevel();
        // The set removes duplicates among watchers, attacker and target so each recipient gets
        // one packet.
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
        // Example: a configured 87.6 rounds to 88 before clamping.
        return PacketPhantomWeaponVisual.clampRenderScalePercent((int) Math.round(configuredPercent));
    }

    private static long nextSequenceId() {
        // incrementAndGet makes the first id 1 and keeps ids unique across threads.
        return NEXT_SEQUENCE.incrementAndGet();
    }

    private static int phantomEffectDepth() {
        Integer depth = PHANTOM_EFFECT_DEPTH.get();
        return depth == null ? 0 : depth;
    }

    /**
     * Depth, feedback flag and motion map are pushed together; every call must be paired with
     * exitPhantomEffect.
     */
    private static void enterPhantomEffect(boolean allowImpactFeedback) {
        PHANTOM_EFFECT_DEPTH.set(phantomEffectDepth() + 1);
        pushThreadContext(IMPACT_FEEDBACK_CONTEXTS, allowImpactFeedback);
        pushThreadContext(IMPACT_MOTION_CONTEXTS, new IdentityHashMap<>());
    }

    /**
     * Captured motions are restored before the feedback flag and depth unwind; the finally block
     * keeps those two stacks balanced even if a restore throws.
     */
    private static void exitPhantomEffect() {
        IdentityHashMap<LivingEntity, ProjectileTargetMotionState> motions =
                popThreadContext(IMPACT_MOTION_CONTEXTS);
        try {
            if (motions != null) {
                for (ProjectileTargetMotionState state : motions.values()) {
                    restoreTargetMotion(state);
                }
            }
        } finally {
            popThreadContext(IMPACT_FEEDBACK_CONTEXTS);
            Integer depth = PHANTOM_EFFECT_DEPTH.get();
            // At depth 1 or less the ThreadLocal is removed rather than set to 0, matching
            // phantomEffectDepth treating null as 0.
            if (depth == null || depth <= 1) {
                PHANTOM_EFFECT_DEPTH.remove();
            } else {
                PHANTOM_EFFECT_DEPTH.set(depth - 1);
            }
        }
    }

    private static boolean currentImpactFeedbackAllowed() {
        return Boolean.TRUE.equals(currentThreadContext(IMPACT_FEEDBACK_CONTEXTS));
    }

    private static void rememberImpactMotion(LivingEntity target) {
        IdentityHashMap<LivingEntity, ProjectileTargetMotionState> motions =
                currentThreadContext(IMPACT_MOTION_CONTEXTS);
        if (motions != null && target != null) {
            // computeIfAbsent keeps the motion from the first impact in this scope, so later hits
            // in the same scope cannot overwrite what is restored on exit.
            motions.computeIfAbsent(target, ProjectileTargetMotionState::capture);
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

    private static <T> void pushThreadContext(ThreadLocal<Deque<T>> holder, T value) {
        Deque<T> contexts = holder.get();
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

    /**
     * Popping an empty or absent stack returns null instead of failing; the ThreadLocal is removed
     * once its stack empties so no empty deque lingers.
     */
    private static <T> T popThreadContext(ThreadLocal<Deque<T>> holder) {
        Deque<T> contexts = holder.get();
        if (contexts == null || contexts.isEmpty()) {
            holder.remove();
            return null;
        }
        T context = contexts.pop();
        if (contexts.isEmpty()) {
            holder.remove();
        }
        return context;
    }

    private static void pushWeaponContext(Player player, ItemStack weapon, PhantomAttackStrengthSnapshot attackStrengthSnapshot) {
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
        // The weapon context is pushed first; if the projection push fails it is popped again so
        // both stacks stay in step.
        try {
            PhantomWeaponAttributeProjection.push(player, attributeProjection);
        } catch (RuntimeException | LinkageError exception) {
            WEAPON_CONTEXTS.pop();
            throw exception;
        }
    }

    private static void popWeaponContext() {
        WeaponContext context = WEAPON_CONTEXTS.pop();
        // A null context still pops the projection stack, with a null snapshot.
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
        // Drop targets are only pushed inside a looting context; a pop with nothing pushed is
        // harmless.
        if (currentThreadContext(LOOTING_CONTEXTS) != null) {
            pushThreadContext(LOOT_DROP_TARGETS, target);
        }
    }

    public static void endLootDrops() {
        popThreadContext(LOOT_DROP_TARGETS);
    }

    public static ItemStack visibleMainHand(Player player, ItemStack vanillaStack) {
        WeaponContext context = currentWeaponContext(player);
        // While a weapon context is active, the context weapon replaces the vanilla main-hand
        // stack.
        return context == null ? vanillaStack : context.weapon;
    }

    public static boolean hasVisibleMainHand(Player player) {
        return currentWeaponContext(player) != null;
    }

    public static boolean suppressContextualHandWrite(Player player, InteractionHand hand) {
        // Main-hand writes are suppressed only while a weapon context exists; the off hand is
        // never affected.
        return hand == InteractionHand.MAIN_HAND && currentWeaponContext(player) != null;
    }

    public static Float contextualAttackStrengthScale(Player player, float adjustTicks) {
        WeaponContext context = currentWeaponContext(player);
        // A null result means no override, so callers keep the vanilla value.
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
        // Damage is phantom if its source type is phantom or its direct entity is a registered
        // phantom projectile.
        return source instanceof PhantomDamageSource
                || direct instanceof Projectile projectile && authoritativePhantomProjectile(projectile) != null;
    }

    private static boolean impactFeedbackAllowedFor(DamageSource source) {
        // Inside a phantom-effect scope the scope's flag decides; outside one, only a registered
        // projectile's own flag can allow feedback.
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
        // Client-side projectiles never count, since the registry is only trusted on the server.
        if (projectile == null || projectile.level().isClientSide()) {
            return null;
        }
        PhantomProjectile marker = PHANTOM_PROJECTILES.get(projectile.getUUID());
        // The marker must refer to this exact entity instance; another entity carrying the same
        // UUID is not treated as a phantom projectile.
        return marker != null && marker.projectile == projectile ? marker : null;
    }

    public static boolean isPhantomProjectile(Projectile projectile) {
        return authoritativePhantomProjectile(projectile) != null;
    }

    static ItemStack registeredPhantomProjectileWeapon(Projectile projectile) {
        PhantomProjectile marker = authoritativePhantomProjectile(projectile);
        // A count-1 copy is returned so callers cannot change the registered weapon; unregistered
        // projectiles give an empty stack.
        return marker == null ? ItemStack.EMPTY : marker.weapon.copyWithCount(1);
    }

    private record WeaponContext(
            ItemStack weapon,
            PhantomAttackStrengthSnapshot attackStrengthSnapshot,
            PhantomWeaponAttributeProjection.Snapshot attributeProjection
    ) {
    }

    private record LootingContext(LivingEntity target, ItemStack visibleWeapon, ItemStack damageSourceWeapon,
                                  int level) {
    }
}
