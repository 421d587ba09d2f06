/*
 * Makes stored Phantom Armor pieces act as worn armor for code that reads a player's armor slots,
 * while the physical armor list itself is left alone. Thread-local contexts decide what each read
 * sees: a render pass, a worn-armor render with hidden slots, a coverage view, a suppression
 * depth, the resolving flag, or a stack of callback frames that lay one Phantom column over the
 * physical slots. Effective pieces are resolved per player, cached for one tick behind an input
 * stamp, and exposed as a domain that lookups, iteration, elytra flight and rendering share. Item
 * callbacks such as inventoryTick, flight ticks and equipment-change events run on working stacks
 * inside a frame, and reconcileArmorCallbackFrame writes changes back only where the stored or
 * worn stack is still the one captured before the callback. Server ticks call
 * detectPhantomArmorChanges and tickPhantomArmorItems, which compare the resolution with a
 * lifecycle attachment to announce transitions and run cleanup callbacks.
 */
package net.solvolin.phantomequipment.armor;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.PhantomEquipmentClientStateBridge;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.PhantomEquipmentTransitionPayloadBarrier;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

/**
 * All state is static and held in thread-locals, so a context opened on one thread is invisible to
 * other threads. The scoped helpers undo their push in a finally block and remove the thread-local
 * once its deque empties. suppressVirtualSlots is the exception: its callers must pair it with
 * restoreVirtualSlots themselves.
 */
public final class PhantomEquipmentVirtualEquipment {

    /**
     * Foot-to-head order. A slot's position in this array equals its vanilla armor index (FEET 0
     * up to HEAD 3). That lets armorSlotForInventoryIndex map an index back to a slot, and lets
     * the four-element arrays and lists in this class be indexed by getIndex().
     */
    private static final EquipmentSlot[] ARMOR_ITERATION_ORDER = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    /**
     * Marks a frame slot whose view stack comes from the physical armor list rather than from a
     * Phantom storage slot. It is also used as the column of single-piece render passes, where a
     * negative column turns off the column check in PhantomArmorRenderPass.
     */
    private static final int PHYSICAL_ARMOR_SOURCE = -1;
    /**
     * Squared distances are compared with viewerDistanceSquared, so no square root is needed: 16
     * blocks squared is 256, and 32 blocks squared below is 1024.
     */
    private static final double NEAR_ARMOR_RENDER_DISTANCE_SQUARED = 16.0 * 16.0;
    private static final double MID_ARMOR_RENDER_DISTANCE_SQUARED = 32.0 * 32.0;
    /**
     * Each budget is (max pieces, max passes), and farther viewers get smaller caps. For example,
     * a viewer at distance squared 400 (20 blocks) falls past the near bound of 256 but within
     * 1024, so the mid budget of 52 pieces and 13 passes applies.
     */
    private static final ArmorRenderBudget NEAR_ARMOR_RENDER_BUDGET = new ArmorRenderBudget(64, 16);
    private static final ArmorRenderBudget MID_ARMOR_RENDER_BUDGET = new ArmorRenderBudget(52, 13);
    private static final ArmorRenderBudget FAR_ARMOR_RENDER_BUDGET = new ArmorRenderBudget(44, 11);
    /**
     * Shared read-only fallback that storageForRead returns on the client for every player other
     * than the local owner.
     */
    private static final PhantomEquipmentStorage EMPTY_STORAGE = new PhantomEquipmentStorage();
    /**
     * Set while effective armor is being resolved. Contextual reads then return raw slots, so
     * resolution does not recurse into the virtual view, and withResolving refuses to nest.
     */
    private static final ThreadLocal<Boolean> RESOLVING = new ThreadLocal<>();
    /**
     * Nesting depth of suppressVirtualSlots. Any positive depth makes contextual reads and
     * iteration fall back to the raw armor.
     */
    private static final ThreadLocal<Integer> SUPPRESSING_VIRTUAL_SLOTS = new ThreadLocal<>();
    /**
     * The active single render pass. For the matching player its pieces replace the armor on
     * reads, and writes are answered with the pass's stack without changing anything.
     */
    private static final ThreadLocal<PhantomArmorContext> ACTIVE_RENDER_ARMOR = new ThreadLocal<>();
    /**
     * The player whose worn armor is being rendered. Slots the client marks invisible read as
     * empty while this is set.
     */
    private static final ThreadLocal<Player> ACTIVE_WORN_ARMOR_RENDER = new ThreadLocal<>();
    /**
     * Render-layer probe frames, newest first. A frame records whether a render layer claimed a
     * replay for some armor slots and whether it then acted.
     */
    private static final ThreadLocal<Deque<ArmorRenderLayerProbeFrame>> ARMOR_RENDER_LAYER_PROBES = new ThreadLocal<>();
    /**
     * Callback frames, newest first, because ArrayDeque.push adds at the head. callbackFrame
     * returns the newest frame whose player matches by reference.
     */
    private static final ThreadLocal<Deque<ArmorCallbackFrame>> ACTIVE_CALLBACK_ARMOR = new ThreadLocal<>();
    /**
     * Pre-action copies of worn armor, searched newest first by wornArmorDurabilityStack.
     */
    private static final ThreadLocal<Deque<WornArmorDurabilitySnapshot>> WORN_ARMOR_DURABILITY_SNAPSHOTS = new ThreadLocal<>();
    /**
     * Synthetic equipment-change events currently being posted, innermost on top. Listeners use
     * this to tell a Phantom change apart from a vanilla one.
     */
    private static final ThreadLocal<Deque<LivingEquipmentChangeEvent>> POSTING_PHANTOM_EQUIPMENT_CHANGES = new ThreadLocal<>();
    /**
     * Players whose change detection is running on this thread. Detection is not re-entered for a
     * player already in this deque.
     */
    private static final ThreadLocal<Deque<Player>> DETECTING_PHANTOM_ARMOR_CHANGES = new ThreadLocal<>();
    /**
     * Elytra providers recorded by prepareAnyElytraFlight. tickPreparedElytraFlight consumes them
     * once.
     */
    private static final ThreadLocal<List<ElytraProvider>> PREPARED_ELYTRA_PROVIDERS = new ThreadLocal<>();
    private static final ThreadLocal<Player> ACTIVE_ARMOR_COVERAGE = new ThreadLocal<>();
    /**
     * Scratch counters indexed by armorColumn, used to sort tick entries by column size.
     * resolveArmor zeroes them after each use. Any column index must stay below the array length,
     * or the count update throws.
     */
    private static final ThreadLocal<int[]> ARMOR_COLUMN_COUNTS = ThreadLocal.withInitial(() -> new int[120]);
    /**
     * Per-thread resolution cache. The player key is weakly held by the WeakHashMap and the value
     * by a WeakReference, so either can be collected and force a fresh resolution.
     */
    private static final ThreadLocal<Map<Player, WeakReference<ArmorResolution>>> ARMOR_RESOLUTIONS = ThreadLocal.withInitial(WeakHashMap::new);
    /**
     * Round-robin cursor and warning timestamps per player UUID. Entries stay until
     * forgetArmorTickBudget or clearArmorTickBudgets removes them.
     */
    private static final ThreadLocal<Map<UUID, ArmorTickBudgetState>> ARMOR_TICK_BUDGET_STATES = ThreadLocal.withInitial(HashMap::new);
    /**
     * Client render snapshots for players other than the local owner, keyed weakly so entries
     * vanish with the player object.
     */
    private static final ThreadLocal<Map<Player, RemoteArmorRenderSnapshot>> REMOTE_ARMOR_RENDER_SNAPSHOTS = ThreadLocal.withInitial(WeakHashMap::new);
    private static final ArmorRenderSnapshot EMPTY_ARMOR_RENDER_SNAPSHOT = new ArmorRenderSnapshot(List.of(), List.of());

    private PhantomEquipmentVirtualEquipment() {
    }

    /**
     * Returns the physical armor stack in a slot, bypassing the contextual armor view.
     */
    public static ItemStack rawArmorStack(Player player, EquipmentSlot slot) {
        // Only the four humanoid armor slots have a physical entry, so hands and body slots read
        // as empty here.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return ItemStack.EMPTY;
        return rawArmorStack(player, slot.getIndex());
    }

    /**
     * Bypasses the contextual view. A PhantomArmorInventoryView hands out its underlying entry
     * through rawGet. Otherwise, inside a callback frame, the frame's rootPhysicalArmor is used:
     * it holds the references taken when the frame was built, not the live list.
     */
    private static ItemStack rawArmorStack(Player player, int armorIndex) {
        net.minecraft.core.NonNullList<ItemStack> armor = player.getInventory().armor;
        if (armor instanceof PhantomArmorInventoryView view) {
            return view.rawGet(armorIndex);
        }
        ArmorCallbackFrame frame = callbackFrame(player);
        return frame == null ? armor.get(armorIndex) : frame.rootPhysicalArmor().get(armorIndex);
    }

    /**
     * Writes straight into the physical list, skipping contextual routing. Reconciliation uses
     * this to commit callback changes to worn armor without the write being redirected into a
     * frame view.
     */
    private static ItemStack rawArmorSet(Player player, int armorIndex, ItemStack stack) {
        net.minecraft.core.NonNullList<ItemStack> armor = player.getInventory().armor;
        if (armor instanceof PhantomArmorInventoryView view) {
            return view.rawSet(armorIndex, stack);
        }
        return armor.set(armorIndex, stack);
    }

    /**
     * Runs the action with a copy of the player's physical armor recorded, so durability handling can
     * look up the worn stacks as they were before the action.
     */
    public static void runWithWornArmorDurabilitySnapshot(Player player, Runnable action) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(action, "action");
        // Four EMPTY placeholders are laid down first, so each slot's copy can then be set at its
        // getIndex() position regardless of iteration order.
        List<ItemStack> armor = new ArrayList<>(ARMOR_ITERATION_ORDER.length);
        for (int index = 0; index < ARMOR_ITERATION_ORDER.length; index++) armor.add(ItemStack.EMPTY);
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) armor.set(slot.getIndex(), rawArmorStack(player, slot).copy());
        WornArmorDurabilitySnapshot snapshot = new WornArmorDurabilitySnapshot(player, List.copyOf(armor));
        Deque<WornArmorDurabilitySnapshot> snapshots = WORN_ARMOR_DURABILITY_SNAPSHOTS.get();
        if (snapshots == null) {
            snapshots = new ArrayDeque<>();
            WORN_ARMOR_DURABILITY_SNAPSHOTS.set(snapshots);
        }
        snapshots.push(snapshot);
        try {
            action.run();
        } finally {
            // A nested action may leave other snapshots above this one. Removal is by identity, so
            // an unbalanced inner scope cannot make this pop the wrong entry.
            if (snapshots.isEmpty() || snapshots.peek() != snapshot) {
                for (Iterator<WornArmorDurabilitySnapshot> iterator = snapshots.iterator(); iterator.hasNext(); ) {
                    if (iterator.next() == snapshot) {
                        iterator.remove();
                        break;
                    }
                }
            } else {
                snapshots.pop();
            }
            // Removing the empty deque means the thread keeps no value once the outermost action
            // ends.
            if (snapshots.isEmpty()) WORN_ARMOR_DURABILITY_SNAPSHOTS.remove();
        }
    }

    /**
     * Returns the newest snapshot recorded for this player (matched by reference). A durability
     * lookup made during a snapshot action therefore sees the pre-action copy; with no snapshot
     * active it falls back to the raw worn stack.
     */
    public static ItemStack wornArmorDurabilityStack(Player player, EquipmentSlot slot) {
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return ItemStack.EMPTY;
        Deque<WornArmorDurabilitySnapshot> snapshots = WORN_ARMOR_DURABILITY_SNAPSHOTS.get();
        if (snapshots != null) {
            for (WornArmorDurabilitySnapshot snapshot : snapshots) {
                if (snapshot.player() == player) return snapshot.armor().get(slot.getIndex());
            }
        }
        return rawArmorStack(player, slot);
    }

    /**
     * Returns the armor stack visible in the current context: render pass, hidden worn armor or callback frame.
     */
    static ItemStack contextualArmorGet(Player player, net.minecraft.core.NonNullList<ItemStack> rawArmor, int armorIndex) {
        // Precedence: resolving returns raw; a matching render pass returns its piece; a hidden
        // worn-armor slot reads empty; suppression returns raw; a callback frame returns its view
        // entry; otherwise raw. An index outside 0..3 maps to a null slot, which
        // isWornArmorHiddenForRender treats as not hidden.
        EquipmentSlot armorSlot = armorSlotForInventoryIndex(armorIndex);
        if (isResolving()) return rawArmor.get(armorIndex);
        PhantomArmorContext renderContext = ACTIVE_RENDER_ARMOR.get();
        if (renderContext != null && renderContext.matches(player)) {
            return renderContext.stackAt(armorIndex);
        }
        if (isWornArmorHiddenForRender(player, armorSlot)) return ItemStack.EMPTY;
        if (suppressionDepth() > 0) return rawArmor.get(armorIndex);
        ArmorCallbackFrame frame = callbackFrame(player);
        return frame == null ? rawArmor.get(armorIndex) : frame.armorView().get(armorIndex);
    }

    /**
     * Writes follow the same precedence as reads, but both render contexts drop the write and just
     * return the current stack. Inside a frame the write lands in the frame's view, which
     * reconcileArmorCallbackFrame later compares with storage and the worn slots.
     */
    static ItemStack contextualArmorSet(Player player, net.minecraft.core.NonNullList<ItemStack> rawArmor, int armorIndex, ItemStack stack) {
        if (isResolving()) return rawArmor.set(armorIndex, stack);
        PhantomArmorContext renderContext = ACTIVE_RENDER_ARMOR.get();
        if (renderContext != null && renderContext.matches(player)) return renderContext.stackAt(armorIndex);
        if (ACTIVE_WORN_ARMOR_RENDER.get() == player) return rawArmor.get(armorIndex);
        if (suppressionDepth() > 0) return rawArmor.set(armorIndex, stack);
        ArmorCallbackFrame frame = callbackFrame(player);
        if (frame == null) return rawArmor.set(armorIndex, stack);
        // The frame's cached aggregate iteration is cleared because the view it was built from has
        // just changed. The next iteration rebuilds it.
        frame.aggregateIteration().set(null);
        return frame.armorView().set(armorIndex, stack);
    }

    /**
     * The coverage view wins over everything, even resolving. After that the order mirrors
     * contextualArmorGet, except that a worn-armor render returns the four raw stacks with hidden
     * slots emptied.
     */
    static List<ItemStack> contextualArmorIteration(Player player, net.minecraft.core.NonNullList<ItemStack> rawArmor) {
        if (ACTIVE_ARMOR_COVERAGE.get() == player) return armorCoverageSlots(player);
        if (isResolving()) return rawArmor;
        PhantomArmorContext renderContext = ACTIVE_RENDER_ARMOR.get();
        if (renderContext != null && renderContext.matches(player)) return renderContext.armorView();
        if (ACTIVE_WORN_ARMOR_RENDER.get() == player) return wornArmorRenderView(player);
        if (suppressionDepth() > 0) return rawArmor;
        ArmorCallbackFrame frame = callbackFrame(player);
        if (frame != null) {
            // An exclusive frame (built without physical fallback) exposes only its own four-slot
            // view, as an immutable copy.
            List<ItemStack> exclusive = exclusiveCallbackArmorView(frame.exclusiveProjection(), frame.armorView());
            if (exclusive != null) return exclusive;
            // Non-exclusive frames reuse the aggregate computed earlier in the same frame until a
            // contextual write clears it.
            List<ItemStack> cached = frame.aggregateIteration().get();
            if (cached != null) return cached;
        }
        // With no frame and no visible armor core there is nothing to overlay, so the raw list is
        // returned as-is.
        if (frame == null && !hasVisibleArmorCore(player)) return rawArmor;
        // The effective domain is resolved before RESOLVING is set; resolved under it, its provider
        // scan would be skipped and an empty domain attached to the player.
        PhantomEffectiveEquipmentDomain domain = frame == null || frame.frozenDomain() == null
            ? effectiveEquipmentDomain(player)
            : frame.frozenDomain();
        // RESOLVING is set so that any armor read triggered while aggregating hits the raw slots
        // instead of recursing here.
        RESOLVING.set(true);
        try {
            List<ItemStack> aggregate = aggregatePhantomArmorForIteration(player, rawArmor, frame, domain);
            if (frame != null) {
                // Stored as an immutable copy, so callers of the cached value cannot alter it.
                // Without a frame the mutable list is returned and not kept.
                aggregate = List.copyOf(aggregate);
                frame.aggregateIteration().set(aggregate);
            }
            return aggregate;
        } finally {
            RESOLVING.remove();
        }
    }

    /**
     * Builds one flat list of physical and Phantom pieces, picking per armor material the
     * projection with the most pieces. Example: physical armor is only an iron helmet, and column
     * 0 holds diamond boots, leggings and chestplate. Projecting column 0 fills all four slots, so
     * a complete view exists and empty physical slots are dropped. Iron ties at 1 between physical
     * and the projection; below four the tie keeps only physical, so the helmet is emitted.
     * Diamond scores 3 in the projection, so its three pieces follow. Result: helmet, boots,
     * leggings, chestplate.
     */
    private static List<ItemStack> aggregatePhantomArmorForIteration(
        Player player,
        net.minecraft.core.NonNullList<ItemStack> rawArmor,
        ArmorCallbackFrame frame,
        PhantomEffectiveEquipmentDomain domain
    ) {
        // Physical stacks by armor index. Inside a frame, physically sourced slots take the
        // frame's view, so contextual writes made during the callback are counted.
        ItemStack[] physical = new ItemStack[ARMOR_ITERATION_ORDER.length];
        List<Holder<ArmorMaterial>> materials = new ArrayList<>();
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
            int armorIndex = slot.getIndex();
            ItemStack stack = frame != null && frame.sourceSlots()[armorIndex] == PHYSICAL_ARMOR_SOURCE
                ? frame.armorView().get(armorIndex)
                : rawArmor.get(armorIndex);
            physical[slot.getIndex()] = stack;
            // Materials are recorded in first-seen order, physical feet to head first, then
            // Phantom columns. This order fixes the emission order of the material pass below.
            addArmorMaterialIdentity(materials, stack);
        }
        // The TreeMap keeps columns in ascending column order. Each value holds one stack per
        // armor index, with null where the column has no piece.
        Map<Integer, ItemStack[]> columns = new TreeMap<>();
        boolean hasArmorCore = hasVisibleArmorCore(player);
        if (hasArmorCore) {
            PhantomEquipmentStorage storage = storageForRead(player);
            // A validation context is needed only to recheck live storage inside a frame. Without
            // a frame, the domain's resolved stacks are used directly.
            PhantomEquipmentValidator.EvaluationContext validation = frame == null
                ? null
                : PhantomEquipmentValidator.evaluationContext(player, storage);
            if (frame != null) {
                // Phantom pieces the frame already projects are taken from its view, which may
                // hold callback changes not yet written to storage.
                for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
                    int armorIndex = slot.getIndex();
                    int absoluteSlot = frame.sourceSlots()[armorIndex];
                    if (absoluteSlot >= PhantomEquipmentKind.ARMOR.start()
                        && absoluteSlot < PhantomEquipmentKind.ARMOR.endExclusive()) {
                        ItemStack stored = frame.armorView().get(armorIndex);
                        if (!stored.isEmpty()) {
                            columns.computeIfAbsent(armorColumn(absoluteSlot), ignored -> new ItemStack[ARMOR_ITERATION_ORDER.length])[armorIndex] = stored;
                        }
                    }
                }
            }
            // Inside a frame the domain is frozen. If the current storage is not one the domain
            // accepts as its source, no further providers are read.
            boolean canReadFrozenStorage = frame == null || domain.acceptsSourceIdentity(storage);
            for (PhantomEffectiveEquipmentDomain.ProviderDescriptor descriptor : domain.descriptors()) {
                if (!canReadFrozenStorage) break;
                int absoluteSlot = descriptor.absoluteSlot();
                int armorIndex = descriptor.equipmentSlot().getIndex();
                // Skips a provider whose slot the frame already placed above, so the same piece is
                // not added twice from two sources.
                boolean projectedByFrame = frame != null && frame.sourceSlots()[armorIndex] == absoluteSlot;
                if (projectedByFrame) {
                    continue;
                }
                ItemStack stored;
                if (frame == null) {
                    stored = domain.providerStackReference(descriptor.key());
                } else {
                    // Live storage is rechecked against the frozen provider and the validator.
                    // Pieces that changed or stopped being effective since the domain was captured
                    // are dropped.
                    stored = storage.getStackInSlot(absoluteSlot);
                    if (!domain.matchesFrozenProvider(descriptor.key(), stored)
                        || !PhantomEquipmentValidator.canRemainEffective(validation, absoluteSlot, stored)) {
                        continue;
                    }
                }
                ItemStack compatibilityStack = visibleCopy(player, stored);
                columns.computeIfAbsent(armorColumn(absoluteSlot), ignored -> new ItemStack[ARMOR_ITERATION_ORDER.length])[armorIndex] = compatibilityStack;
            }
            // Materials of Phantom pieces are added column by column in PhantomEquipmentPart.all()
            // order, after the physical ones.
            for (ItemStack[] column : columns.values()) {
                for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
                    ItemStack stack = column[part.equipmentSlot().getIndex()];
                    if (stack != null) addArmorMaterialIdentity(materials, stack);
                }
            }
        }
        // Without Phantom columns the result is the four physical stacks, empties included, in a
        // fresh mutable list.
        if (!hasArmorCore || columns.isEmpty()) return new ArrayList<>(List.of(physical));

        List<ItemStack> result = new ArrayList<>();
        List<ItemStack> emitted = new ArrayList<>();
        // A complete view means some projection, physical alone or physical overlaid with one
        // column, fills all four slots with non-empty stacks.
        boolean hasCompleteView = isCompleteArmorView(physical);
        for (ItemStack[] phantomColumn : columns.values()) {
            if (hasCompleteView) break;
            hasCompleteView = isCompleteArmorView(projectArmorColumn(physical, phantomColumn));
        }
        for (ItemStack stack : physical) {
            // Physical non-armor stacks lead; empty physical slots are kept only while no complete view exists.
            if (!hasCompleteView && stack.isEmpty() || !stack.isEmpty() && !(stack.getItem() instanceof ArmorItem)) {
                result.add(stack);
                if (!stack.isEmpty()) emitted.add(stack);
            }
        }

        // For each armor material, emit the projection holding the most pieces of it; ties are kept only
        // for complete sets. Stacks are deduplicated by identity.
        for (Holder<ArmorMaterial> material : materials) {
            // Physical is the first candidate, so on a tie below four it is the view that is kept.
            List<ItemStack[]> bestViews = new ArrayList<>();
            bestViews.add(physical);
            int bestCount = countArmorMaterial(physical, material);
            for (ItemStack[] phantomColumn : columns.values()) {
                ItemStack[] candidate = projectArmorColumn(physical, phantomColumn);
                int candidateCount = countArmorMaterial(candidate, material);
                if (candidateCount > bestCount) {
                    bestCount = candidateCount;
                    bestViews.clear();
                    bestViews.add(candidate);
                } else if (candidateCount == bestCount) {
                    bestViews.add(candidate);
                }
            }
            // Ties survive only at a count of four. For example, two columns each holding a full
            // diamond set both score 4, both are kept, and eight diamond stacks are emitted.
            if (bestCount < ARMOR_ITERATION_ORDER.length && bestViews.size() > 1) {
                bestViews.subList(1, bestViews.size()).clear();
            }
            for (ItemStack[] bestView : bestViews) {
                for (ItemStack stack : bestView) {
                    // Identity deduplication stops a physical stack shared by several projections
                    // from being emitted more than once.
                    if (hasArmorMaterial(stack, material) && !containsIdentity(emitted, stack)) {
                        emitted.add(stack);
                        result.add(stack);
                    }
                }
            }
        }
        // Complete projections that contain at least one non-armor item are emitted whole.
        for (ItemStack[] phantomColumn : columns.values()) {
            ItemStack[] candidate = projectArmorColumn(physical, phantomColumn);
            if (!isCompleteArmorViewWithOpaqueStack(candidate)) continue;
            for (ItemStack stack : candidate) {
                if (!containsIdentity(emitted, stack)) {
                    emitted.add(stack);
                    result.add(stack);
                }
            }
        }
        return result;
    }

    /**
     * Overlay rule: a Phantom piece replaces the physical stack at its index, and a null or empty
     * Phantom entry leaves the physical stack showing.
     */
    private static ItemStack[] projectArmorColumn(ItemStack[] physical, ItemStack[] phantomColumn) {
        ItemStack[] result = new ItemStack[physical.length];
        for (int armorIndex = 0; armorIndex < physical.length; armorIndex++) {
            ItemStack phantom = phantomColumn[armorIndex];
            result[armorIndex] = phantom == null || phantom.isEmpty() ? physical[armorIndex] : phantom;
        }
        return result;
    }

    /**
     * Materials are compared by Holder reference rather than equals, here and in hasArmorMaterial.
     */
    private static void addArmorMaterialIdentity(List<Holder<ArmorMaterial>> materials, ItemStack stack) {
        if (!(stack.getItem() instanceof ArmorItem armorItem)) return;
        Holder<ArmorMaterial> material = armorItem.getMaterial();
        for (Holder<ArmorMaterial> known : materials) {
            if (known == material) return;
        }
        materials.add(material);
    }

    private static int countArmorMaterial(ItemStack[] stacks, Holder<ArmorMaterial> material) {
        int count = 0;
        for (ItemStack stack : stacks) if (hasArmorMaterial(stack, material)) count++;
        return count;
    }

    private static boolean hasArmorMaterial(ItemStack stack, Holder<ArmorMaterial> material) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof ArmorItem armorItem
            && armorItem.getMaterial() == material;
    }

    private static boolean containsIdentity(List<ItemStack> stacks, ItemStack candidate) {
        for (ItemStack stack : stacks) if (stack == candidate) return true;
        return false;
    }

    /**
     * True only when all four slots are filled and at least one filled stack is not an ArmorItem.
     */
    private static boolean isCompleteArmorViewWithOpaqueStack(ItemStack[] stacks) {
        boolean hasOpaqueStack = false;
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) return false;
            hasOpaqueStack |= !(stack.getItem() instanceof net.minecraft.world.item.ArmorItem);
        }
        return hasOpaqueStack;
    }

    private static boolean isCompleteArmorView(ItemStack[] stacks) {
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Returns the armor stack visible for a slot; an empty physical slot falls back to the first effective
     * Phantom Armor piece.
     */
    public static ItemStack visibleItemBySlot(Player player, EquipmentSlot slot, ItemStack vanillaStack) {
        // Contexts are checked in the same precedence as contextualArmorGet. With none active, an
        // occupied physical slot wins; only an empty one falls back to the first Phantom provider
        // of the slot, passed through visibleCopy.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR || isResolving()) return vanillaStack;
        PhantomArmorContext context = ACTIVE_RENDER_ARMOR.get();
        if (context != null && context.matches(player)) return context.stack(slot);
        if (isWornArmorHiddenForRender(player, slot)) return ItemStack.EMPTY;
        if (suppressionDepth() > 0) return vanillaStack;
        ArmorCallbackFrame frame = callbackFrame(player);
        if (frame != null) {
            return frame.armorView().get(slot.getIndex());
        }
        if (!vanillaStack.isEmpty()) return vanillaStack;
        ItemStack phantomStack = firstEffectivePhantomArmor(player, slot);
        return phantomStack.isEmpty() ? vanillaStack : visibleCopy(player, phantomStack);
    }

    /**
     * Returns a copy of the callback frame's armor view when the frame is an exclusive projection, otherwise null.
     */
    static List<ItemStack> exclusiveCallbackArmorView(boolean exclusiveProjection, List<ItemStack> frameArmorView) {
        // Null tells the caller to carry on with its non-exclusive handling.
        Objects.requireNonNull(frameArmorView, "frameArmorView");
        return exclusiveProjection ? List.copyOf(frameArmorView) : null;
    }

    /**
     * Returns the armor iterable visible in the current context, adding effective Phantom Armor providers
     * after the vanilla slots when the player has an armor core.
     */
    public static Iterable<ItemStack> visibleArmorSlots(Player player, Iterable<ItemStack> vanillaArmorSlots) {
        if (ACTIVE_ARMOR_COVERAGE.get() == player) {
            // The coverage view applies only when the caller passed the player's own armor list;
            // any other iterable is returned untouched.
            return vanillaArmorSlots == player.getInventory().armor ? armorCoverageSlots(player) : vanillaArmorSlots;
        }
        if (isResolving()) return vanillaArmorSlots;
        net.minecraft.core.NonNullList<ItemStack> armor = player.getInventory().armor;
        ArmorCallbackFrame frame = callbackFrame(player);
        PhantomArmorContext renderContext = ACTIVE_RENDER_ARMOR.get();
        if (renderContext != null && renderContext.matches(player)) return renderContext.armorView();
        if (ACTIVE_WORN_ARMOR_RENDER.get() == player) return wornArmorRenderView(player);
        if (suppressionDepth() > 0) return vanillaArmorSlots;
        if (frame != null) {
            List<ItemStack> exclusive = exclusiveCallbackArmorView(frame.exclusiveProjection(), frame.armorView());
            if (exclusive != null) return exclusive;
            // A non-exclusive frame is surfaced through the inventory view's compatibility
            // snapshot, and only when the caller iterates the armor list itself.
            return armor instanceof PhantomArmorInventoryView view && vanillaArmorSlots == armor
                ? view.compatibilitySnapshot()
                : vanillaArmorSlots;
        }
        if (!hasVisibleArmorCore(player)) return vanillaArmorSlots;

        List<ArmorIterableProvider> providers = new ArrayList<>();
        // When iterating the armor list itself, raw stacks are taken directly. Another iterable is
        // walked under suppression, so contextual reads it triggers return raw armor instead of
        // recursing into this method.
        if (vanillaArmorSlots == armor) {
            for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
                providers.add(new ArmorIterableProvider(rawArmorStack(player, slot), null));
            }
        } else {
            suppressVirtualSlots();
            try {
                vanillaArmorSlots.forEach(stack -> providers.add(new ArmorIterableProvider(stack, null)));
            } finally {
                restoreVirtualSlots();
            }
        }
        // The snapshot fixes storage, generation, validation and domain, so the returned iterable
        // can later reject providers whose storage has moved on.
        EffectiveArmorProviderSnapshot snapshot = effectiveArmorProviderSnapshot(player);
        PhantomEffectiveEquipmentDomain domain = snapshot.domain();
        // Phantom providers follow all vanilla entries, grouped foot to head. Each keeps its
        // descriptor so forEach and spliterator can revalidate it before use.
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
            for (PhantomEffectiveEquipmentDomain.ProviderDescriptor descriptor : domain.descriptors(slot)) {
                ItemStack providerStack = domain.providerStackReference(descriptor.key());
                providers.add(new ArmorIterableProvider(visibleCopy(player, providerStack), descriptor));
            }
        }
        return new ReconciledArmorIterable(player, snapshot, providers);
    }

    /**
     * Example: a physical iron chestplate, empty feet and legs, a Phantom diamond helmet provider
     * and no other providers give [EMPTY, EMPTY, iron chestplate, visibleCopy of the helmet].
     * Slots are ordered foot to head.
     */
    private static List<ItemStack> armorCoverageSlots(Player player) {
        List<ItemStack> result = new ArrayList<>(ARMOR_ITERATION_ORDER.length);
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
            ItemStack physical = rawArmorStack(player, slot);
            if (!physical.isEmpty()) {
                result.add(physical);
                continue;
            }
            ItemStack phantom = domain.providerCount(slot) == 0 ? ItemStack.EMPTY : domain.providerStackReference(slot, 0);
            result.add(phantom.isEmpty() ? ItemStack.EMPTY : visibleCopy(player, phantom));
        }
        return List.copyOf(result);
    }

    /**
     * Runs the action with the player's armor iteration replaced by a four-slot coverage view: occupied
     * physical slots keep their raw stack, empty ones show the first effective Phantom Armor piece or stay empty.
     */
    public static <T> T withArmorCoverageView(Player player, java.util.function.Supplier<T> action) {
        // Saving and restoring the previous player allows nesting, including for a different
        // player.
        Player previous = ACTIVE_ARMOR_COVERAGE.get();
        ACTIVE_ARMOR_COVERAGE.set(player);
        try {
            return action.get();
        } finally {
            if (previous == null) ACTIVE_ARMOR_COVERAGE.remove();
            else ACTIVE_ARMOR_COVERAGE.set(previous);
        }
    }

    public static boolean isPostingPhantomEquipmentChange(LivingEquipmentChangeEvent event) {
        Deque<LivingEquipmentChangeEvent> events = POSTING_PHANTOM_EQUIPMENT_CHANGES.get();
        // Only the innermost event being posted counts, so an event from an outer posting is not
        // reported while a nested one is on top.
        return events != null && events.peek() == event;
    }

    public static boolean isPostingPhantomEquipmentChange(Player player) {
        Deque<LivingEquipmentChangeEvent> events = POSTING_PHANTOM_EQUIPMENT_CHANGES.get();
        LivingEquipmentChangeEvent current = events == null ? null : events.peek();
        // Compares the innermost posting event's entity with the player by reference.
        return current != null && current.getEntity() == player;
    }

    public static void detectPhantomArmorChanges(Player player) {
        // Client levels are skipped, and detection already running for this player on this thread
        // is not re-entered.
        if (player.level().isClientSide() || !beginPhantomArmorChangeDetection(player)) return;
        try {
            detectPhantomArmorChangesNow(player);
        } finally {
            endPhantomArmorChangeDetection();
        }
    }

    private static void detectPhantomArmorChangesNow(Player player) {
        List<PhantomArmorTickEntry> currentEntries = effectivePhantomArmorForTick(player);
        // A player with nothing effective and no lifecycle attachment has nothing to announce.
        // Returning here avoids creating the attachment through getData.
        if (currentEntries.isEmpty() && !player.hasData(PhantomEquipmentAttachments.PHANTOM_ARMOR_LIFECYCLE)) return;

        PhantomArmorLifecycleState lifecycle = player.getData(PhantomEquipmentAttachments.PHANTOM_ARMOR_LIFECYCLE);
        // An idle lifecycle with nothing effective needs no work either.
        if (currentEntries.isEmpty() && lifecycle.isIdle()) return;

        ServerPlayer serverPlayer = player instanceof ServerPlayer candidate ? candidate : null;
        // A try-with-resources resource may be null, in which case nothing is closed; players that
        // are not ServerPlayers get no payload batch.
        try (PhantomEquipmentTransitionPayloadBarrier.TransitionBatch batch = serverPlayer == null
            ? null : PhantomEquipmentTransitionPayloadBarrier.begin(serverPlayer)) {
            if (announcePhantomArmorTransitions(player, lifecycle, currentEntries)) {
                // Attributes are reapplied and state synced only after at least one transition
                // event was posted.
                PhantomEquipmentAttributeProjector.reapply(player);
                if (serverPlayer != null) {
                    PhantomEquipmentSync.syncIfChanged(serverPlayer);
                }
            }
            if (batch != null) batch.releaseAfterAuthoritativeSync();
        }
    }

    private static boolean beginPhantomArmorChangeDetection(Player player) {
        // The deque is scanned by reference; finding the player means detection is already in
        // progress for them.
        Deque<Player> players = DETECTING_PHANTOM_ARMOR_CHANGES.get();
        if (players == null) {
            players = new ArrayDeque<>();
            DETECTING_PHANTOM_ARMOR_CHANGES.set(players);
        } else {
            for (Player detectingPlayer : players) if (detectingPlayer == player) return false;
        }
        players.push(player);
        return true;
    }

    private static void endPhantomArmorChangeDetection() {
        // Pops the newest entry, which is the one beginPhantomArmorChangeDetection pushed, since
        // the two calls pair through the finally in detectPhantomArmorChanges.
        Deque<Player> players = DETECTING_PHANTOM_ARMOR_CHANGES.get();
        if (players == null || players.isEmpty()) return;
        players.pop();
        if (players.isEmpty()) DETECTING_PHANTOM_ARMOR_CHANGES.remove();
    }

    /**
     * Returns whether the last announced Phantom Armor state and enhancement mode still match the
     * currently effective pieces.
     */
    public static boolean isPhantomArmorAnnouncementCurrent(Player player) {
        List<PhantomArmorTickEntry> currentEntries = effectivePhantomArmorForTick(player);
        // Without a lifecycle attachment nothing was announced, so the announcement is current
        // only when nothing is effective now.
        if (!player.hasData(PhantomEquipmentAttachments.PHANTOM_ARMOR_LIFECYCLE)) return currentEntries.isEmpty();

        PhantomArmorLifecycleState lifecycle = player.getData(PhantomEquipmentAttachments.PHANTOM_ARMOR_LIFECYCLE);
        boolean fullEnhancements = usesFullArmorEnhancements(player);
        // Both the enhancement mode and the exact stack components must match the announced
        // snapshot.
        return lifecycle.announcedModeMatches(fullEnhancements)
            && matchesLifecycleSnapshot(lifecycle.announced(), currentEntries, true);
    }

    public static void tickPhantomArmorItems(Player player) {
        // Order within one tick: run cleanup for pieces that left the active set, re-resolve if
        // that ran a callback, pick the candidates needing inventoryTick, run a round-robin slice
        // of them inside callback frames, re-resolve if inputs changed, queue cleanup for pieces
        // lost during callbacks, then store the new active set.
        List<PhantomArmorTickEntry> beforeEntries = effectivePhantomArmorForTick(player);
        if (beforeEntries.isEmpty() && !player.hasData(PhantomEquipmentAttachments.PHANTOM_ARMOR_LIFECYCLE)) return;

        PhantomArmorLifecycleState lifecycle = player.getData(PhantomEquipmentAttachments.PHANTOM_ARMOR_LIFECYCLE);
        if (beforeEntries.isEmpty() && lifecycle.isIdle()) return;

        // Cleanup callbacks may change storage, so the list to schedule is re-resolved whenever
        // one ran.
        boolean ranInactiveCallback = runInactiveArmorCleanup(player, lifecycle, beforeEntries);
        List<PhantomArmorTickEntry> scheduledEntries = ranInactiveCallback ? effectivePhantomArmorForTick(player) : beforeEntries;
        List<PhantomArmorTickEntry> callbackCandidates = inventoryTickCandidates(scheduledEntries);
        PhantomArmorTickScheduler.Schedule schedule = scheduleInventoryTicks(player, callbackCandidates);
        List<PhantomArmorTickEntry> afterEntries = scheduledEntries;
        if (schedule.count() > 0) {
            // The stamp taken before callbacks covers storage, occupied armor slots, rules, cores,
            // worn armor and hands. Comparing it afterwards shows whether any callback changed
            // those inputs.
            long resolutionStamp = armorResolutionStamp(player);
            // One batch per tick shares its validation and frozen domain across all scheduled
            // callbacks.
            PhantomArmorCallbackBatch callbackBatch = PhantomArmorCallbackBatch.capture(player);
            for (int offset = 0; offset < schedule.count(); offset++) {
                PhantomArmorTickEntry entry = callbackCandidates.get(schedule.indexAt(offset));
                PhantomEquipmentValidator.EvaluationContext callbackValidation = callbackBatch.validation();
                runStoredArmorCallback(
                    player,
                    callbackValidation,
                    entry.slot(),
                    entry.absoluteSlot(),
                    entry.stack(),
                    null,
                    callbackBatch.domain(),
                    callbackBatch,
                    working -> working.inventoryTick(player.level(), player, entry.inventorySlot(), false)
                );
            }
            // Re-resolve only when the callbacks changed the resolution inputs.
            afterEntries = resolutionStamp == armorResolutionStamp(player)
                ? scheduledEntries
                : effectivePhantomArmorForTick(player);
        }
        // Pieces present before callbacks but gone or replaced afterwards are queued, so the next
        // tick's cleanup runs for them.
        queuePostCallbackCleanup(lifecycle, beforeEntries, afterEntries);
        // The active snapshot is replaced only when exact components differ, which avoids copying
        // every stack every tick.
        if (!matchesLifecycleSnapshot(lifecycle.active(), afterEntries, true)) {
            lifecycle.replaceActive(snapshotBySlot(afterEntries));
        }
    }

    /**
     * Posts LivingEquipmentChangeEvent for every Phantom Armor slot whose effective stack changed since the
     * last announcement, and records the new announced state.
     */
    private static boolean announcePhantomArmorTransitions(
        Player player,
        PhantomArmorLifecycleState lifecycle,
        List<PhantomArmorTickEntry> currentEntries
    ) {
        Map<Integer, ItemStack> previous = lifecycle.announced();
        boolean fullEnhancements = usesFullArmorEnhancements(player);
        boolean previousFullEnhancements = lifecycle.announcedFullEnhancements(fullEnhancements);
        boolean effectModeChanged = !lifecycle.announcedModeMatches(fullEnhancements);
        // Nothing to do when the mode is unchanged and every effective slot still exactly matches
        // what was announced.
        if (!effectModeChanged && matchesLifecycleSnapshot(previous, currentEntries, true)) return false;

        Map<Integer, ItemStack> current = snapshotBySlot(currentEntries);
        // The union of previously announced and current slots covers both removals and insertions,
        // in ascending slot order.
        TreeMap<Integer, ItemStack> orderedSlots = new TreeMap<>();
        orderedSlots.putAll(previous);
        orderedSlots.putAll(current);
        Map<Integer, Integer> currentColumnSizes = new HashMap<>();
        // Counts current pieces per column; the count is the second sort key below.
        for (int absoluteSlot : current.keySet()) currentColumnSizes.merge(armorColumn(absoluteSlot), 1, Integer::sum);

        // Removals come first; insertions are ordered by column size, column, then foot-to-head within a column.
        List<Integer> transitionSlots = new ArrayList<>();
        for (int absoluteSlot : orderedSlots.keySet()) {
            // A mode change forces a transition for every known slot, even unchanged ones, so
            // listeners see the new effect view.
            if (effectModeChanged || !ItemStack.matches(
                previous.getOrDefault(absoluteSlot, ItemStack.EMPTY),
                current.getOrDefault(absoluteSlot, ItemStack.EMPTY)
            )) {
                transitionSlots.add(absoluteSlot);
            }
        }
        // Example: a piece removed from column 2, a lone new piece in column 0 and a new pair in
        // column 1 sort as the removal first, then column 0's piece (size 1), then column 1's
        // pair, feet before head. Slots without an armor part sort last within their group.
        transitionSlots.sort(java.util.Comparator
            .comparingInt((Integer slot) -> current.getOrDefault(slot, ItemStack.EMPTY).isEmpty() ? 0 : 1)
            .thenComparingInt(slot -> currentColumnSizes.getOrDefault(armorColumn(slot), 0))
            .thenComparingInt(PhantomEquipmentVirtualEquipment::armorColumn)
            .thenComparingInt(slot -> {
                PhantomEquipmentPart armorPart = PhantomEquipmentValidator.armorPartForSlot(slot);
                return armorPart == null ? Integer.MAX_VALUE : armorPart.equipmentSlot().getIndex();
            }));

        Map<Integer, ItemStack> announcedAfter = new HashMap<>();
        // Starts from copies of the previous announcement, so slots whose transition is not
        // emitted keep their previous value.
        previous.forEach((slot, stack) -> announcedAfter.put(slot, stack.copy()));
        boolean emittedAnyTransition = false;
        Set<Holder<Enchantment>> affectedLocationEnchantments = new HashSet<>();
        // One batch for all transitions shares the frozen domain and validation between them.
        PhantomArmorCallbackBatch transitionBatch = PhantomArmorCallbackBatch.capture(player);
        for (int absoluteSlot : transitionSlots) {
            PhantomEquipmentValidator.EvaluationContext transitionValidation = transitionBatch.validation();
            ItemStack from = previous.getOrDefault(absoluteSlot, ItemStack.EMPTY);
            ItemStack to = current.getOrDefault(absoluteSlot, ItemStack.EMPTY);
            PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(absoluteSlot);
            // Slots that map to no armor part are skipped and stay as previously announced.
            if (part == null) continue;
            ArmorTransitionResult result = runPhantomArmorTransitionPhaseOne(
                player,
                transitionValidation,
                transitionBatch,
                part.equipmentSlot(),
                absoluteSlot,
                from,
                to,
                previousFullEnhancements,
                fullEnhancements,
                effectModeChanged,
                affectedLocationEnchantments
            );
            if (!result.emitted()) continue;
            emittedAnyTransition = true;
            // An emitted transition to empty removes the slot from the announced state; otherwise
            // the announced value is the stack the transition settled on.
            if (result.announcedTo().isEmpty()) {
                announcedAfter.remove(absoluteSlot);
            } else {
                announcedAfter.put(absoluteSlot, result.announcedTo().copy());
            }
        }

        if (emittedAnyTransition && !affectedLocationEnchantments.isEmpty()) {
            // Restart the affected location-changed effects once after all transitions, then pick up
            // component changes they made.
            Map<Integer, ItemStack> beforeRestart = snapshotBySlot(effectivePhantomArmorForTick(player));
            restartAffectedLocationEffects(player, affectedLocationEnchantments);
            refreshAnnouncedComponentsAfterLocationRestart(player, announcedAfter, beforeRestart);
        }
        // Stored unconditionally once past the early return, together with the current enhancement
        // mode.
        lifecycle.replaceAnnounced(announcedAfter, fullEnhancements);
        return emittedAnyTransition;
    }

    /**
     * Runs one slot's transition and returns whether an event was posted and which stack to record
     * as announced. An insertion or change posts the event inside a callback frame on the working
     * copy of the new stack. A removal first looks for a stored, effective replacement to treat as
     * the new target; otherwise the removal event is posted inside a frame for the slot's column.
     */
    private static ArmorTransitionResult runPhantomArmorTransitionPhaseOne(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        PhantomArmorCallbackBatch callbackBatch,
        EquipmentSlot slot,
        int absoluteSlot,
        ItemStack from,
        ItemStack to,
        boolean fromFullEnhancements,
        boolean toFullEnhancements,
        boolean forceEffectTransition,
        Set<Holder<Enchantment>> affectedLocationEnchantments
    ) {
        if (!to.isEmpty()) {
            java.util.concurrent.atomic.AtomicReference<ItemStack> announcedTo = new java.util.concurrent.atomic.AtomicReference<>();
            PhantomEquipmentStorage transitionStorage = validation.storage();
            ItemStack beforeLive = transitionStorage.getStackInSlot(absoluteSlot);
            // The announced piece is still stored unchanged and effective, so nothing actually
            // moved, unless a mode change forces an event.
            if (!from.isEmpty()
                && !forceEffectTransition
                && ItemStack.matches(from, beforeLive)
                && PhantomEquipmentValidator.canRemainEffective(validation, absoluteSlot, beforeLive)) {
                return new ArmorTransitionResult(false, from.copy());
            }
            // runStoredArmorCallback declines when the stored stack no longer matches or is not
            // effective. The result is then not emitted and the caller keeps the previous
            // announced value.
            boolean emitted = runStoredArmorCallback(
                player,
                validation,
                slot,
                absoluteSlot,
                to,
                null,
                callbackBatch.domain(),
                callbackBatch,
                working -> {
                    firePhantomArmorTransitionAndStopPrevious(
                        player,
                        slot,
                        from.copy(),
                        working,
                        fromFullEnhancements,
                        validation.rules(),
                        affectedLocationEnchantments
                    );
                    // The working stack as left by listeners is the value that was broadcast as
                    // the new piece.
                    announcedTo.set(working);
                }
            );
            ItemStack expectedTo = emitted && announcedTo.get() != null ? announcedTo.get() : ItemStack.EMPTY;
            // In the check below, && binds tighter than ||: its last alternative needs a
            // durability mode other than VANILLA_LIKE and live still matching the pre-callback
            // stack. Every alternative also requires an emitted event and a live stack of the
            // target's item.
            ItemStack live = transitionStorage.getStackInSlot(absoluteSlot);
            // Accept the live stored stack as the announced value when reconciliation left it equivalent
            // to the broadcast stack or to the pre-callback stack.
            boolean normalizedByReconcile = emitted && !live.isEmpty()
                && live.getItem() == to.getItem()
                && (live == beforeLive
                    || live == expectedTo
                    || ItemStack.matches(live, expectedTo)
                    || ItemStack.matches(PhantomArmorEffectView.copy(live, toFullEnhancements, validation.rules()), expectedTo)
                    || PhantomEquipmentConfig.effectiveRulesView(player).armorDurabilityMode()
                        != PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE
                        && ItemStack.matches(live, beforeLive));
            // Location enchantments of the accepted live stack are collected too, so their effects
            // are restarted after all transitions.
            if (normalizedByReconcile) collectLocationEnchantments(player, slot, PhantomArmorEffectView.copy(live, toFullEnhancements, validation.rules()), affectedLocationEnchantments);
            // The live copy is recorded when accepted, otherwise the broadcast working stack, or
            // EMPTY when nothing was emitted.
            return new ArmorTransitionResult(emitted, normalizedByReconcile ? live.copy() : expectedTo.copy());
        }

        // Removal path: the slot was announced but is not in the current resolution.
        PhantomEquipmentStorage storage = validation.storage();
        ItemStack replacement = storage.getStackInSlot(absoluteSlot);
        if (!replacement.isEmpty()) {
            PhantomEquipmentValidator.EvaluationContext replacementValidation = callbackBatch.validation();
            // A replacement that is stored and effective turns the removal into a change to that
            // replacement. The recursion enters the non-empty branch, so it goes at most one level
            // deep.
            if (PhantomEquipmentValidator.canRemainEffective(replacementValidation, absoluteSlot, replacement)) {
                // An effective replacement identical to the old stack is not a transition.
                if (ItemStack.matches(from, replacement)) return new ArmorTransitionResult(false, from.copy());
                return runPhantomArmorTransitionPhaseOne(
                    player,
                    replacementValidation,
                    callbackBatch,
                    slot,
                    absoluteSlot,
                    from,
                    replacement,
                    fromFullEnhancements,
                    toFullEnhancements,
                    forceEffectTransition,
                    affectedLocationEnchantments
                );
            }
        }
        // includeFocal is false, so the frame shows physical armor plus the column's other
        // effective pieces, not the removed stack. Listeners thus see the armor as it is without
        // that piece.
        ItemStack previousWorking = from.copy();
        ArmorCallbackFrame frame = createArmorCallbackFrame(
            player,
            validation,
            absoluteSlot,
            previousWorking,
            false,
            null,
            callbackBatch.domain(),
            callbackBatch
        );
        withArmorCallbackFrame(frame, () -> firePhantomArmorTransitionAndStopPrevious(
            player,
            slot,
            previousWorking,
            ItemStack.EMPTY,
            fromFullEnhancements,
            validation.rules(),
            affectedLocationEnchantments
        ));
        // Reconciles writes that listeners made to the frame view.
        reconcileArmorCallbackFrame(player, storage, frame);
        return new ArmorTransitionResult(true, ItemStack.EMPTY);
    }

    private static void firePhantomArmorTransitionAndStopPrevious(
        Player player,
        EquipmentSlot slot,
        ItemStack from,
        ItemStack to,
        boolean fromFullEnhancements,
        net.solvolin.phantomequipment.config.PhantomEquipmentRules rules,
        Set<Holder<Enchantment>> affectedLocationEnchantments
    ) {
        // The old stack is shown to listeners as its effect view under the previous enhancement
        // mode. The new one is the working stack, which runStoredArmorCallback already built with
        // PhantomArmorEffectView.copy.
        ItemStack fromEffectView = PhantomArmorEffectView.copy(from, fromFullEnhancements, rules);
        ItemStack toEffectView = to;
        postPhantomEquipmentChange(player, slot, fromEffectView, toEffectView);
        if (!fromEffectView.isEmpty()) {
            collectLocationEnchantments(player, slot, fromEffectView, affectedLocationEnchantments);
            // Stopping effects on the old effect view ends location-based enchantment effects tied
            // to this slot; they are restarted once all transitions are done.
            EnchantmentHelper.stopLocationBasedEffects(fromEffectView, player, slot);
        }
        if (!toEffectView.isEmpty()) {
            collectLocationEnchantments(player, slot, toEffectView, affectedLocationEnchantments);
        }
    }

    private static void postPhantomEquipmentChange(Player player, EquipmentSlot slot, ItemStack from, ItemStack to) {
        LivingEquipmentChangeEvent event = new LivingEquipmentChangeEvent(player, slot, from, to);
        Deque<LivingEquipmentChangeEvent> events = POSTING_PHANTOM_EQUIPMENT_CHANGES.get();
        if (events == null) {
            events = new ArrayDeque<>();
            POSTING_PHANTOM_EQUIPMENT_CHANGES.set(events);
        }
        // Pushing before posting lets listeners recognise the event through
        // isPostingPhantomEquipmentChange, and the pop in finally keeps the stack balanced if a
        // listener throws.
        events.push(event);
        try (PhantomEquipmentTransitionPayloadBarrier.SyntheticEventScope ignored =
                 player instanceof ServerPlayer serverPlayer ? PhantomEquipmentTransitionPayloadBarrier.enterSyntheticEvent(serverPlayer) : null) {
            NeoForge.EVENT_BUS.post(event);
        } finally {
            events.pop();
            if (events.isEmpty()) POSTING_PHANTOM_EQUIPMENT_CHANGES.remove();
        }
    }

    private static void collectLocationEnchantments(
        Player player,
        EquipmentSlot slot,
        ItemStack stack,
        Set<Holder<Enchantment>> destination
    ) {
        EnchantmentHelper.runIterationOnItem(stack, slot, player, (enchantment, level, item) -> {
            // Only enchantments with location-changed effect components are recorded, because only
            // those need a restart.
            if (enchantment.value().effects().has(EnchantmentEffectComponents.LOCATION_CHANGED)) destination.add(enchantment);
        });
    }

    private static void restartAffectedLocationEffects(Player player, Set<Holder<Enchantment>> affectedLocationEnchantments) {
        // Location-changed effects run on the server level only.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        // Runs over the player's equipment as EnchantmentHelper reports it, restarting only the
        // enchantments collected during transitions.
        EnchantmentHelper.runIterationOnEquipment(player, (enchantment, level, item) -> {
            if (affectedLocationEnchantments.contains(enchantment)) {
                enchantment.value().runLocationChangedEffects(serverLevel, level, item, player);
            }
        });
    }

    private static void refreshAnnouncedComponentsAfterLocationRestart(
        Player player,
        Map<Integer, ItemStack> announcedAfter,
        Map<Integer, ItemStack> beforeRestart
    ) {
        PhantomEquipmentStorage storage = storageForRead(player);
        PhantomEquipmentValidator.EvaluationContext validation = PhantomEquipmentValidator.evaluationContext(player, storage);
        // Iterates over a copy of the entries while put replaces values in the map.
        for (var entry : List.copyOf(announcedAfter.entrySet())) {
            int absoluteSlot = entry.getKey();
            ItemStack expected = entry.getValue();
            ItemStack before = beforeRestart.get(absoluteSlot);
            ItemStack live = storage.getStackInSlot(absoluteSlot);
            // Only slots that were unchanged going into the restart, and whose live stack is still
            // the same item and still effective, take the live components.
            if (before != null
                && ItemStack.matches(before, expected)
                && !live.isEmpty()
                && live.getItem() == expected.getItem()
                && PhantomEquipmentValidator.canRemainEffective(validation, absoluteSlot, live)) {
                // Carry components changed by the restarted effects into the announced snapshot.
                announcedAfter.put(absoluteSlot, live.copy());
            }
        }
    }

    private static boolean runInactiveArmorCleanup(
        Player player,
        PhantomArmorLifecycleState lifecycle,
        List<PhantomArmorTickEntry> currentEntries
    ) {
        // Skips when nothing is pending and each active slot still holds the same item. Changes
        // that only touch components do not trigger cleanup.
        if (!lifecycle.hasPending() && matchesLifecycleSnapshot(lifecycle.active(), currentEntries, false)) return false;
        PhantomEquipmentStorage storage = storageForRead(player);
        Set<Integer> cleanedSlots = new HashSet<>();
        boolean ranCallback = false;
        // Pending entries were queued by earlier ticks. cleanedSlots makes sure a slot that is
        // both pending and missing from the current set is cleaned once.
        for (PhantomArmorLifecycleState.Snapshot pending : lifecycle.drainPending()) {
            ranCallback |= runLiveInactiveArmorCleanup(player, storage, pending.absoluteSlot(), pending.stack(), cleanedSlots);
        }
        Map<Integer, ItemStack> current = snapshotBySlot(currentEntries);
        for (Map.Entry<Integer, ItemStack> oldEntry : lifecycle.active().entrySet()) {
            ItemStack replacement = current.get(oldEntry.getKey());
            // Active pieces with no same-item piece at their slot now have left the effective set.
            if (replacement == null || !sameLifecycleIdentity(replacement, oldEntry.getValue())) {
                ranCallback |= runLiveInactiveArmorCleanup(player, storage, oldEntry.getKey(), oldEntry.getValue(), cleanedSlots);
            }
        }
        return ranCallback;
    }

    private static boolean runLiveInactiveArmorCleanup(
        Player player,
        PhantomEquipmentStorage storage,
        int absoluteSlot,
        ItemStack previousStack,
        Set<Integer> cleanedSlots
    ) {
        if (cleanedSlots.contains(absoluteSlot)) return false;
        ItemStack live = storage.getStackInSlot(absoluteSlot);
        boolean effective = !live.isEmpty() && PhantomEquipmentValidator.canRemainEffective(player, storage, absoluteSlot, live);
        // Cleanup applies only to a stored piece of the same item that is no longer effective; a
        // removed or swapped piece gets none.
        if (!isStoredInactiveCleanupCandidate(previousStack, live, effective)) return false;
        // The slot counts as cleaned even when no tick callback is needed, so later entries for it
        // are skipped.
        cleanedSlots.add(absoluteSlot);
        if (!PhantomArmorTickScheduler.needsInventoryTick(live)) return false;
        runInactiveArmorCallback(player, storage, absoluteSlot, live);
        // true tells the caller that storage may have changed and resolution should be redone.
        return true;
    }

    private static List<PhantomArmorTickEntry> inventoryTickCandidates(List<PhantomArmorTickEntry> entries) {
        if (entries.isEmpty()) return List.of();
        List<PhantomArmorTickEntry> candidates = new ArrayList<>();
        for (PhantomArmorTickEntry entry : entries) {
            // Only stacks for which the scheduler reports a needed inventoryTick become
            // candidates.
            if (PhantomArmorTickScheduler.needsInventoryTick(entry.stack())) candidates.add(entry);
        }
        return List.copyOf(candidates);
    }

    private static PhantomArmorTickScheduler.Schedule scheduleInventoryTicks(
        Player player,
        List<PhantomArmorTickEntry> candidates
    ) {
        // A different candidate set resets the round-robin cursor to the start, so an old cursor
        // cannot point past a shorter list.
        long signature = inventoryTickCandidateSignature(candidates);
        ArmorTickBudgetState state = armorTickBudgetState(player);
        if (state.candidateSignature != signature) {
            state.candidateSignature = signature;
            state.cursor = 0;
        }
        // 128 is passed to the plan as its per-call limit, and planning resumes at the saved
        // cursor.
        PhantomArmorTickScheduler.Schedule schedule = PhantomArmorTickScheduler.plan(
            candidates.size(),
            state.cursor,
            128
        );
        state.cursor = schedule.nextCursor();
        if (schedule.overBudget()) {
            long gameTime = player.level().getGameTime();
            // Warns at most once per 1200 game ticks. A game time below the last warning time also
            // allows a new warning.
            if (state.lastWarningGameTime == Long.MIN_VALUE || gameTime < state.lastWarningGameTime
                || gameTime - state.lastWarningGameTime >= 1_200L) {
                state.lastWarningGameTime = gameTime;
                PhantomEquipment.LOGGER.warn(
                    "Phantom Armor player {} has {} custom inventoryTick providers; processing {} per tick with fair round-robin scheduling. All equipment, attribute, enchantment and validation semantics remain active.",
                    player.getScoreboardName(), candidates.size(), schedule.count()
                );
            }
        }
        return schedule;
    }

    private static ArmorTickBudgetState armorTickBudgetState(Player player) {
        // Creates the state on first use for a player UUID.
        return ARMOR_TICK_BUDGET_STATES.get().computeIfAbsent(player.getUUID(), ignored -> new ArmorTickBudgetState());
    }

    public static void forgetArmorTickBudget(UUID playerId) {
        if (playerId == null) return;
        Map<UUID, ArmorTickBudgetState> states = ARMOR_TICK_BUDGET_STATES.get();
        states.remove(playerId);
        // Removing the empty map leaves no thread-local value behind.
        if (states.isEmpty()) ARMOR_TICK_BUDGET_STATES.remove();
    }

    public static void clearArmorTickBudgets() {
        ARMOR_TICK_BUDGET_STATES.remove();
    }

    public static void forgetArmorResolution(Player player) {
        if (player == null) return;
        Map<Player, WeakReference<ArmorResolution>> resolutions = ARMOR_RESOLUTIONS.get();
        resolutions.remove(player);
        // Removing the empty map leaves no thread-local value behind.
        if (resolutions.isEmpty()) ARMOR_RESOLUTIONS.remove();
    }

    public static void clearArmorResolutionCache() {
        ARMOR_RESOLUTIONS.remove();
    }

    private static long inventoryTickCandidateSignature(List<PhantomArmorTickEntry> candidates) {
        // Example: one candidate at slot 5 gives 31·1 + 5 = 36, then 31·36 plus the item's
        // identity hash. A change in order, slot or item changes the value unless hashes collide.
        long signature = candidates.size();
        for (PhantomArmorTickEntry entry : candidates) {
            signature = 31L * signature + entry.absoluteSlot();
            signature = 31L * signature + System.identityHashCode(entry.stack().getItem());
        }
        return signature;
    }

    static boolean isStoredInactiveCleanupCandidate(ItemStack previousStack, ItemStack liveStack, boolean currentlyEffective) {
        // A stored stack of the same item that is no longer effective still gets its cleanup callback.
        return !currentlyEffective
            && !previousStack.isEmpty()
            && !liveStack.isEmpty()
            && previousStack.getItem() == liveStack.getItem();
    }

    private static void queuePostCallbackCleanup(
        PhantomArmorLifecycleState lifecycle,
        List<PhantomArmorTickEntry> beforeEntries,
        List<PhantomArmorTickEntry> afterEntries
    ) {
        // Nothing was lost when both lists hold the same items at the same slots.
        if (sameLifecycleEntries(beforeEntries, afterEntries)) return;
        Map<Integer, ItemStack> after = snapshotBySlot(afterEntries);
        for (PhantomArmorTickEntry before : beforeEntries) {
            ItemStack replacement = after.get(before.absoluteSlot());
            if (replacement == null || !sameLifecycleIdentity(replacement, before.stack())) {
                lifecycle.queuePending(before.absoluteSlot(), before.stack());
            }
        }
    }

    private static Map<Integer, ItemStack> snapshotBySlot(List<PhantomArmorTickEntry> entries) {
        Map<Integer, ItemStack> snapshot = new HashMap<>();
        // Copies, so later changes to stored stacks do not alter the snapshot.
        for (PhantomArmorTickEntry entry : entries) snapshot.put(entry.absoluteSlot(), entry.stack().copy());
        return snapshot;
    }

    private static boolean matchesLifecycleSnapshot(
        Map<Integer, ItemStack> snapshot,
        List<PhantomArmorTickEntry> entries,
        boolean exactComponents
    ) {
        // The size check first means extra or missing slots mismatch without lookups. Exact mode
        // compares components and count; otherwise only the item.
        if (snapshot.size() != entries.size()) return false;
        for (PhantomArmorTickEntry entry : entries) {
            ItemStack previous = snapshot.get(entry.absoluteSlot());
            if (previous == null) return false;
            if (exactComponents ? !ItemStack.matches(previous, entry.stack()) : !sameLifecycleIdentity(previous, entry.stack())) return false;
        }
        return true;
    }

    private static boolean sameLifecycleEntries(List<PhantomArmorTickEntry> beforeEntries, List<PhantomArmorTickEntry> afterEntries) {
        if (beforeEntries.size() != afterEntries.size()) return false;
        Map<Integer, ItemStack> afterBySlot = new HashMap<>(Math.max(16, afterEntries.size() * 2));
        // The live references are kept, since only item identity is compared.
        for (PhantomArmorTickEntry after : afterEntries) afterBySlot.put(after.absoluteSlot(), after.stack());
        for (PhantomArmorTickEntry before : beforeEntries) {
            ItemStack after = afterBySlot.get(before.absoluteSlot());
            if (after == null || !sameLifecycleIdentity(before.stack(), after)) return false;
        }
        return true;
    }

    private static boolean sameLifecycleIdentity(ItemStack left, ItemStack right) {
        // Two empty stacks match only when they are the same object, and a non-empty stack does
        // not match an empty one.
        return left == right || !left.isEmpty() && !right.isEmpty() && left.getItem() == right.getItem();
    }

    private static long armorResolutionStamp(Player player) {
        return armorResolutionStamp(player, storageForRead(player));
    }

    private static long armorResolutionStamp(Player player, PhantomEquipmentStorage storage) {
        // Folds the storage revision, each occupied armor slot's index and contents, client flags
        // for the local owner, rules, cores, worn armor and both hands into one 31-based hash.
        long stamp = storage.revision();
        for (int slot = storage.nextOccupiedSlot(PhantomEquipmentKind.ARMOR.start(), PhantomEquipmentKind.ARMOR.endExclusive());
             slot >= 0;
             slot = storage.nextOccupiedSlot(slot + 1, PhantomEquipmentKind.ARMOR.endExclusive())) {
            stamp = 31L * stamp + slot;
            stamp = 31L * stamp + stackResolutionSignature(storage.getStackInSlot(slot));
        }
        if (player.level().isClientSide() && PhantomEquipmentClientStateBridge.owns(player)) {
            stamp = 31L * stamp + PhantomEquipmentClientStateBridge.flags();
        }
        stamp = 31L * stamp + PhantomEquipmentConfig.effectiveRulesView(player).fingerprint().hashCode();
        PhantomEquipmentCuriosHelper.CoreState cores = PhantomEquipmentCuriosHelper.coreState(player);
        // ordinal()+1 keeps a missing core (0) distinct from the first enum constant (1).
        stamp = 31L * stamp + (cores.armor() == null ? 0 : cores.armor().ordinal() + 1);
        stamp = 31L * stamp + (cores.sword() == null ? 0 : cores.sword().ordinal() + 1);
        stamp = 31L * stamp + (cores.bow() == null ? 0 : cores.bow().ordinal() + 1);
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
            stamp = 31L * stamp + stackResolutionSignature(rawArmorStack(player, slot));
        }
        stamp = 31L * stamp + stackResolutionSignature(player.getInventory().getSelected());
        ItemStack offHand = player.getInventory().offhand.isEmpty() ? ItemStack.EMPTY : player.getInventory().offhand.getFirst();
        return 31L * stamp + stackResolutionSignature(offHand);
    }

    private static int stackResolutionSignature(ItemStack stack) {
        // Empty stacks contribute 0; otherwise the item-and-components hash is mixed with the
        // count.
        return stack.isEmpty() ? 0 : 31 * ItemStack.hashItemAndComponents(stack) + stack.getCount();
    }

    private static void runInactiveArmorCallback(Player player, PhantomEquipmentStorage storage, int absoluteSlot, ItemStack liveStack) {
        // Runs inventoryTick on a working copy of a piece that is stored but no longer effective.
        // The frame is built without the focal piece, and the result is committed only if storage
        // still holds the pre-callback stack.
        PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(absoluteSlot);
        if (part == null || liveStack.isEmpty()) return;
        ItemStack expected = liveStack.copy();
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(player);
        boolean fullEnhancements = PhantomArmorEffectView.usesFullEnhancements(rules);
        ItemStack working = PhantomArmorEffectView.copy(liveStack, fullEnhancements, rules);
        ArmorCallbackFrame frame = createArmorCallbackFrame(player, absoluteSlot, working, false);
        withArmorCallbackFrame(
            frame,
            () -> working.inventoryTick(player.level(), player, 36 + part.equipmentSlot().getIndex(), false)
        );
        ItemStack current = storage.getStackInSlot(absoluteSlot);
        // Storage changed by something else during the tick, so the working result is dropped.
        if (!ItemStack.matches(current, expected)) return;
        ItemStack reconciled = working;
        if (rules.armorDurabilityMode() != PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE) {
            // In durability modes other than VANILLA_LIKE, damage taken during the tick is undone.
            reconciled = restoreIntrinsicDurability(expected, working);
        }
        reconciled = PhantomArmorEffectView.reconcileLifecycle(expected, reconciled, fullEnhancements, rules);
        // A write happens only when the reconciled result differs from what is stored, and only if
        // the network budget admits it.
        if (!ItemStack.matches(current, reconciled)) {
            commitArmorCallbackMutation(
                storage,
                absoluteSlot,
                expected,
                reconciled,
                canAdmitArmorCallbackMutation(player, storage, absoluteSlot, reconciled)
            );
        }
    }

    private static ItemStack firstEffectivePhantomArmor(Player player, EquipmentSlot slot) {
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return ItemStack.EMPTY;
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        // The first provider of the slot in domain order is the fallback piece.
        return domain.providerCount(slot) == 0 ? ItemStack.EMPTY : domain.providerStackReference(slot, 0);
    }

    public static List<ItemStack> effectivePhantomArmor(Player player, EquipmentSlot slot) {
        List<ItemStack> result = new ArrayList<>();
        // Each entry's stack goes through visibleCopy, so callers get the visible form rather than
        // the stored reference.
        for (PhantomArmorEntry entry : effectivePhantomArmorEntries(player, slot)) result.add(visibleCopy(player, entry.stack()));
        return List.copyOf(result);
    }

    /**
     * Visits effect-view copies of every current effective Phantom Armor provider. Does nothing while
     * resolving, while virtual slots are suppressed or while an armor projection is active.
     */
    public static void visitReadOnlyEffectivePhantomArmor(Player player, ReadOnlyPhantomArmorVisitor visitor) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(visitor, "visitor");
        if (isResolving() || suppressionDepth() > 0 || hasActiveArmorProjection(player)) return;

        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        // All providers are built before any visitor call, so a visitor that changes storage does
        // not change which providers are visited.
        List<ReadOnlyPhantomArmorProvider> providers = new ArrayList<>(domain.providerCount());
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(player);
        boolean fullEnhancements = PhantomArmorEffectView.usesFullEnhancements(rules);
        for (PhantomEffectiveEquipmentDomain.ProviderDescriptor descriptor : domain.descriptors()) {
            providers.add(new ReadOnlyPhantomArmorProvider(
                descriptor.absoluteSlot(),
                descriptor.equipmentSlot(),
                PhantomArmorEffectView.copy(domain.providerStackReference(descriptor.key()), fullEnhancements, rules)
            ));
        }
        for (ReadOnlyPhantomArmorProvider provider : providers) {
            visitor.accept(provider.absoluteSlot(), provider.slot(), provider.stack());
        }
    }

    public static List<PhantomArmorEntry> effectivePhantomArmorEntries(Player player, EquipmentSlot slot) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return List.of();
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        List<PhantomArmorEntry> result = new ArrayList<>(domain.providerCount(slot));
        for (PhantomEffectiveEquipmentDomain.ProviderDescriptor descriptor : domain.descriptors(slot)) {
            // PhantomArmorEntry copies the stack on construction and again on every read.
            result.add(new PhantomArmorEntry(
                descriptor.absoluteSlot(),
                descriptor.equipmentSlot(),
                domain.providerStackReference(descriptor.key())
            ));
        }
        return List.copyOf(result);
    }

    public static List<PhantomArmorEntry> effectivePhantomArmorEntries(PhantomEquipmentValidator.EvaluationContext validation, EquipmentSlot slot) {
        // Scans storage directly with the given validation instead of the cached domain, in
        // ascending slot order. Called while already resolving, withResolving skips the scan and
        // the result is empty.
        List<PhantomArmorEntry> result = new ArrayList<>();
        Player player = validation.player();
        if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && hasVisibleArmorCore(player)) {
            withResolving(() -> {
                PhantomEquipmentPart part = PhantomEquipmentPart.fromEquipmentSlot(slot);
                if (part == null) return;
                PhantomEquipmentStorage storage = validation.storage();
                for (int absoluteSlot = storage.nextOccupiedSlot(PhantomEquipmentKind.ARMOR.start(), PhantomEquipmentKind.ARMOR.endExclusive());
                    absoluteSlot >= 0;
                    absoluteSlot = storage.nextOccupiedSlot(absoluteSlot + 1, PhantomEquipmentKind.ARMOR.endExclusive())) {
                    if (PhantomEquipmentValidator.armorPartForSlot(absoluteSlot) != part) continue;
                    ItemStack stack = storage.getStackInSlot(absoluteSlot);
                    if (!PhantomEquipmentValidator.canRemainEffective(validation, absoluteSlot, stack)) continue;
                    result.add(new PhantomArmorEntry(absoluteSlot, slot, stack));
                }
            });
            return List.copyOf(result);
        }
        return List.of();
    }

    public static boolean anyArmorStackMatches(
        Player player,
        EquipmentSlot slot,
        ItemStack selectedStack,
        java.util.function.Predicate<ItemStack> predicate
    ) {
        return PhantomArmorProviderFanout.anyMatch(player, slot, selectedStack, predicate);
    }

    /**
     * Returns whether the selected stack, the physical armor stack or any effective Phantom Armor provider
     * in the slot is the expected item. Stacks are inspected in place without copying.
     */
    public static boolean anyEffectiveArmorItemIs(
        Player player,
        EquipmentSlot slot,
        ItemStack selectedStack,
        Holder<Item> expectedItem
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selectedStack, "selectedStack");
        Objects.requireNonNull(expectedItem, "expectedItem");
        // The selected stack is tested first, in every context.
        if (selectedStack.is(expectedItem)) return true;
        // In resolving, suppressed or projected contexts only the selected stack counts.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR
            || isResolving() || suppressionDepth() > 0 || hasActiveArmorProjection(player)) return false;
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        ItemStack physical = domain.physicalStackReference(slot);
        // The physical stack is tested only when it differs in item or components from the
        // selected stack, which was already tested; providers are skipped the same way.
        if (!sameItemAndComponents(selectedStack, physical) && !physical.isEmpty() && physical.is(expectedItem)) return true;
        int providerCount = domain.providerCount(slot);
        for (int index = 0; index < providerCount; index++) {
            ItemStack provider = domain.providerStackReference(slot, index);
            if (!sameItemAndComponents(selectedStack, provider) && provider.is(expectedItem)) return true;
        }
        return false;
    }

    /**
     * Same as {@link #anyEffectiveArmorItemIs(Player, EquipmentSlot, ItemStack, Holder)} with a caller-supplied item test.
     */
    public static boolean anyEffectiveArmorItemIs(
        Player player,
        EquipmentSlot slot,
        ItemStack selectedStack,
        Holder<Item> expectedItem,
        BiPredicate<ItemStack, Holder<Item>> itemTest
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selectedStack, "selectedStack");
        Objects.requireNonNull(expectedItem, "expectedItem");
        Objects.requireNonNull(itemTest, "itemTest");
        // Same flow as the Holder overload, with itemTest replacing the item comparison.
        if (itemTest.test(selectedStack, expectedItem)) return true;
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR
            || isResolving() || suppressionDepth() > 0 || hasActiveArmorProjection(player)) return false;
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        ItemStack physical = domain.physicalStackReference(slot);
        if (!sameItemAndComponents(selectedStack, physical) && !physical.isEmpty() && itemTest.test(physical, expectedItem)) {
            return true;
        }
        int providerCount = domain.providerCount(slot);
        for (int index = 0; index < providerCount; index++) {
            ItemStack provider = domain.providerStackReference(slot, index);
            if (!sameItemAndComponents(selectedStack, provider) && itemTest.test(provider, expectedItem)) return true;
        }
        return false;
    }

    /**
     * Same as {@link #anyEffectiveArmorItemIs(Player, EquipmentSlot, ItemStack, Holder)} for a plain Item.
     */
    public static boolean anyEffectiveArmorItemIs(
        Player player,
        EquipmentSlot slot,
        ItemStack selectedStack,
        Item expectedItem
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selectedStack, "selectedStack");
        Objects.requireNonNull(expectedItem, "expectedItem");
        // Same flow as the Holder overload, comparing against a plain Item.
        if (selectedStack.is(expectedItem)) return true;
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR
            || isResolving() || suppressionDepth() > 0 || hasActiveArmorProjection(player)) return false;
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        ItemStack physical = domain.physicalStackReference(slot);
        if (!sameItemAndComponents(selectedStack, physical) && !physical.isEmpty() && physical.is(expectedItem)) return true;
        int providerCount = domain.providerCount(slot);
        for (int index = 0; index < providerCount; index++) {
            ItemStack provider = domain.providerStackReference(slot, index);
            if (!sameItemAndComponents(selectedStack, provider) && provider.is(expectedItem)) return true;
        }
        return false;
    }

    public static boolean anyEffectiveArmorItemInstanceOf(
        Player player,
        EquipmentSlot slot,
        ItemStack selectedStack,
        Class<?> expectedClass
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selectedStack, "selectedStack");
        Objects.requireNonNull(expectedClass, "expectedClass");
        // Tests the item's class, so subclasses of expectedClass also match.
        if (expectedClass.isInstance(selectedStack.getItem())) return true;
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR
            || isResolving() || suppressionDepth() > 0 || hasActiveArmorProjection(player)) return false;
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        ItemStack physical = domain.physicalStackReference(slot);
        if (!sameItemAndComponents(selectedStack, physical) && !physical.isEmpty()
            && expectedClass.isInstance(physical.getItem())) return true;
        int providerCount = domain.providerCount(slot);
        for (int index = 0; index < providerCount; index++) {
            ItemStack provider = domain.providerStackReference(slot, index);
            if (!sameItemAndComponents(selectedStack, provider) && expectedClass.isInstance(provider.getItem())) return true;
        }
        return false;
    }

    public static boolean anyEffectiveArmorItemIs(
        Player player,
        EquipmentSlot slot,
        ItemStack selectedStack,
        net.minecraft.tags.TagKey<Item> expectedTag
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selectedStack, "selectedStack");
        Objects.requireNonNull(expectedTag, "expectedTag");
        // Same flow as the Holder overload, testing tag membership.
        if (selectedStack.is(expectedTag)) return true;
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR
            || isResolving() || suppressionDepth() > 0 || hasActiveArmorProjection(player)) return false;
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        ItemStack physical = domain.physicalStackReference(slot);
        if (!sameItemAndComponents(selectedStack, physical) && !physical.isEmpty() && physical.is(expectedTag)) return true;
        int providerCount = domain.providerCount(slot);
        for (int index = 0; index < providerCount; index++) {
            ItemStack provider = domain.providerStackReference(slot, index);
            if (!sameItemAndComponents(selectedStack, provider) && provider.is(expectedTag)) return true;
        }
        return false;
    }

    public static boolean isEffectiveArmorSlotEmpty(Player player, EquipmentSlot slot, ItemStack selectedStack) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(selectedStack, "selectedStack");
        // Outside the virtual view only the selected stack decides.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR
            || isResolving() || suppressionDepth() > 0 || hasActiveArmorProjection(player)) {
            return selectedStack.isEmpty();
        }
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        // Empty only when the selected stack, the physical stack and all Phantom providers of the
        // slot are absent.
        return selectedStack.isEmpty()
            && domain.physicalStackReference(slot).isEmpty()
            && domain.providerCount(slot) == 0;
    }

    private static boolean sameItemAndComponents(ItemStack first, ItemStack second) {
        // The reference check avoids the component comparison for the common case of the same
        // object.
        return first == second || net.minecraft.world.item.ItemStack.isSameItemSameComponents(first, second);
    }

    public static boolean canAnyElytraFly(LivingEntity entity, ItemStack selectedStack) {
        return canAnyElytraFly(entity, selectedStack, candidate -> candidate.canElytraFly(entity));
    }

    /**
     * Returns whether the physical chest stack, any effective Phantom chest provider or the selected stack
     * passes the given capability test.
     */
    public static boolean canAnyElytraFly(
        LivingEntity entity,
        ItemStack selectedStack,
        java.util.function.Predicate<ItemStack> capability
    ) {
        // stopAfterFirst avoids collecting the rest once one provider qualifies.
        return !findElytraProviders(entity, selectedStack, capability, true).isEmpty();
    }

    /**
     * Records every chest provider that passes the capability test, for the following
     * {@link #tickPreparedElytraFlight} call on this thread.
     */
    public static boolean prepareAnyElytraFlight(
        LivingEntity entity,
        ItemStack selectedStack,
        java.util.function.Predicate<ItemStack> capability
    ) {
        // Any earlier preparation is dropped first, so a failed preparation leaves nothing for the
        // tick to use.
        PREPARED_ELYTRA_PROVIDERS.remove();
        List<ElytraProvider> providers = findElytraProviders(entity, selectedStack, capability, false);
        if (providers.isEmpty()) return false;
        PREPARED_ELYTRA_PROVIDERS.set(List.copyOf(providers));
        return true;
    }

    private static List<ElytraProvider> findElytraProviders(
        LivingEntity entity,
        ItemStack selectedStack,
        java.util.function.Predicate<ItemStack> capability,
        boolean stopAfterFirst
    ) {
        List<ElytraProvider> providers = new ArrayList<>();
        if (entity instanceof Player player) {
            ItemStack physical = rawArmorStack(player, EquipmentSlot.CHEST);
            if (!physical.isEmpty() && PhantomArmorProviderFanout.readOnlyCandidateMatches(player, EquipmentSlot.CHEST, physical, capability)) {
                // The physical chest counts as SELECTED when it is the selected stack object
                // itself.
                ElytraProviderKind kind = physical == selectedStack
                    ? ElytraProviderKind.SELECTED
                    : ElytraProviderKind.PHYSICAL;
                providers.add(ElytraProvider.of(entity, kind, -1, physical));
                if (stopAfterFirst) return providers;
            }
            PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
            // The selected stack is represented when it equals, by item and components, the
            // physical chest or any Phantom chest provider.
            boolean selectedRepresented = selectedStack == physical || ItemStack.isSameItemSameComponents(selectedStack, physical);
            for (PhantomEffectiveEquipmentDomain.ProviderDescriptor entry : domain.descriptors(EquipmentSlot.CHEST)) {
                ItemStack providerStack = domain.providerStackReference(entry.key());
                selectedRepresented |= ItemStack.isSameItemSameComponents(selectedStack, providerStack);
                if (PhantomArmorProviderFanout.readOnlyProviderMatches(player, entry.key(), capability)) {
                    providers.add(ElytraProvider.of(entity, ElytraProviderKind.PHANTOM, entry.absoluteSlot(), providerStack));
                    if (stopAfterFirst) return providers;
                }
            }
            // The selected stack counts on its own only if neither the physical stack nor a provider represents it.
            if (!selectedRepresented
                && !selectedStack.isEmpty()
                && PhantomArmorProviderFanout.readOnlyCandidateMatches(player, EquipmentSlot.CHEST, selectedStack, capability)) {
                providers.add(ElytraProvider.of(entity, ElytraProviderKind.SELECTED, -1, selectedStack));
            }
            return providers;
        }
        // Non-players have no Phantom storage. The capability sees a copy of the selected stack,
        // while the provider records the original.
        if (capability.test(selectedStack.copy())) {
            providers.add(ElytraProvider.of(entity, ElytraProviderKind.SELECTED, -1, selectedStack));
        }
        return providers;
    }

    public static boolean tickAnyElytraFlight(LivingEntity entity, ItemStack selectedStack, int flightTicks) {
        return tickAnyElytraFlight(entity, selectedStack, flightTicks, candidate -> candidate.elytraFlightTick(entity, flightTicks));
    }

    /**
     * Runs the flight tick on every chest provider that can fly; returns whether any of them keeps flying.
     */
    public static boolean tickAnyElytraFlight(
        LivingEntity entity,
        ItemStack selectedStack,
        int flightTicks,
        java.util.function.Predicate<ItemStack> flightTick
    ) {
        if (entity instanceof Player player) {
            // Flags live in one-element arrays because the lambda cannot assign local variables.
            boolean[] anyFlying = new boolean[1];
            boolean[] selectedRepresented = new boolean[1];
            PhantomArmorProviderFanout.visit(player, EquipmentSlot.CHEST, PhantomArmorProviderFanout.AccessMode.RECONCILED, provider -> {
                if (provider.isEmpty()) return;
                selectedRepresented[0] |= provider == selectedStack || ItemStack.isSameItemSameComponents(selectedStack, provider);
                // Every provider that can fly gets its flight tick; a success does not stop later
                // providers from being ticked.
                if (provider.canElytraFly(entity) && flightTick.test(provider)) anyFlying[0] = true;
            });
            if (!selectedRepresented[0]
                && !selectedStack.isEmpty()
                && selectedStack.canElytraFly(entity)
                && flightTick.test(selectedStack)) {
                anyFlying[0] = true;
            }
            return anyFlying[0];
        }
        return flightTick.test(selectedStack);
    }

    /**
     * Runs the flight tick on the providers recorded by {@link #prepareAnyElytraFlight}. Phantom providers
     * are only ticked while their stored stack is unchanged and still effective. Without a matching
     * prepared set this falls back to {@link #tickAnyElytraFlight(LivingEntity, ItemStack, int, java.util.function.Predicate)}.
     */
    public static boolean tickPreparedElytraFlight(
        LivingEntity entity,
        ItemStack selectedStack,
        int flightTicks,
        java.util.function.Predicate<ItemStack> flightTick
    ) {
        List<ElytraProvider> providers = PREPARED_ELYTRA_PROVIDERS.get();
        // The prepared set is consumed before use, so it serves one tick call at most.
        PREPARED_ELYTRA_PROVIDERS.remove();
        // The prepared set belongs to the entity of its first entry. A different or collected
        // entity falls back to a fresh scan.
        if (providers == null || providers.isEmpty() || !providers.getFirst().matches(entity)) {
            return tickAnyElytraFlight(entity, selectedStack, flightTicks, flightTick);
        }
        // flightBatch is null for non-players. PHANTOM entries are created only for players, and
        // the guard below yields false otherwise.
        PhantomArmorCallbackBatch flightBatch = entity instanceof Player player
            ? PhantomArmorCallbackBatch.capture(player)
            : null;
        boolean anyFlying = false;
        for (ElytraProvider provider : providers) {
            boolean flying = switch (provider.kind()) {
                case SELECTED -> flightTick.test(provider.stack());
                case PHYSICAL -> flightTick.test(provider.stack());
                case PHANTOM -> {
                    if (!(entity instanceof Player phantomPlayer)) yield false;
                    PhantomEquipmentValidator.EvaluationContext validation = flightBatch.validation();
                    PhantomEquipmentStorage storage = validation.storage();
                    ItemStack current = storage.getStackInSlot(provider.absoluteSlot());
                    // A Phantom provider is skipped when its stored stack changed since
                    // preparation or stopped being effective.
                    if (!ItemStack.matches(current, provider.stack())
                        || !PhantomEquipmentValidator.canRemainEffective(validation, provider.absoluteSlot(), current)) {
                        yield false;
                    }
                    boolean[] result = new boolean[1];
                    runStoredArmorCallback(
                        phantomPlayer,
                        validation,
                        EquipmentSlot.CHEST,
                        provider.absoluteSlot(),
                        provider.stack(),
                        null,
                        flightBatch.domain(),
                        flightBatch,
                        working -> result[0] = flightTick.test(working)
                    );
                    yield result[0];
                }
            };
            // |= keeps every provider's tick running regardless of earlier results.
            anyFlying |= flying;
        }
        return anyFlying;
    }

    public static boolean hasActiveArmorCallback(Player player) {
        return callbackFrame(player) != null;
    }

    /**
     * Finds the active callback frame whose Phantom-sourced armor view holds exactly this stack and returns
     * its durability context, or null.
     */
    static ActiveArmorDurabilityContext activeArmorDurabilityContext(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        Deque<ArmorCallbackFrame> frames = ACTIVE_CALLBACK_ARMOR.get();
        if (frames == null || frames.isEmpty()) return null;
        // Frames are searched newest first. The stack is matched by reference, and only against
        // Phantom-sourced slots.
        for (ArmorCallbackFrame frame : frames) {
            for (EquipmentSlot candidate : ARMOR_ITERATION_ORDER) {
                int armorIndex = candidate.getIndex();
                int sourceSlot = frame.sourceSlots()[armorIndex];
                if (sourceSlot < PhantomEquipmentKind.ARMOR.start()
                    || sourceSlot >= PhantomEquipmentKind.ARMOR.endExclusive()
                    || frame.armorView().get(armorIndex) != stack) continue;
                PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(frame.player());
                return new ActiveArmorDurabilityContext(
                    frame.player(),
                    candidate,
                    rules.armorDurabilityMode(),
                    rules.inheritWornArmorDurabilityEnchantments(),
                    wornArmorDurabilityStack(frame.player(), candidate)
                );
            }
        }
        return null;
    }

    static boolean hasActiveArmorProjection(Player player) {
        return hasActiveArmorCallback(player)
            || isPhantomArmorRenderContext(player)
            || hasActiveArmorRenderLayerProbe(player);
    }

    /**
     * Returns whether a callback frame, render context or render-layer probe currently projects armor for the player.
     */
    public static boolean isArmorProjectionActive(Player player) {
        return hasActiveArmorProjection(player);
    }

    /**
     * Returns true on the client when the player is the local owner or has a synced Phantom Armor appearance.
     */
    public static boolean shouldCustomizeArmorRendering(Player player) {
        // Server-side and null players never customise; on the client, the local owner or a player
        // with a synced appearance does.
        return player != null && player.level().isClientSide()
            && (PhantomEquipmentClientStateBridge.owns(player)
                || PhantomEquipmentClientStateBridge.hasArmorAppearance(player));
    }

    /**
     * Returns the visible Phantom Armor pieces for rendering, limited by the viewer-distance render budget.
     */
    public static List<PhantomArmorRenderEntry> visiblePhantomArmorForRendering(Player player) {
        return visiblePhantomArmorRenderSnapshot(player).entries();
    }

    /**
     * Returns the visible Phantom Armor pieces grouped into one render pass per armor column.
     */
    public static List<PhantomArmorRenderPass> visiblePhantomArmorRenderPasses(Player player) {
        return visiblePhantomArmorRenderSnapshot(player).passes();
    }

    private static ArmorRenderSnapshot visiblePhantomArmorRenderSnapshot(Player player) {
        if (!shouldCustomizeArmorRendering(player)) return EMPTY_ARMOR_RENDER_SNAPSHOT;
        ArmorRenderBudget renderBudget = armorRenderBudget(PhantomEquipmentClientStateBridge.viewerDistanceSquared(player));
        // Remote players use the synced appearance list. The cached snapshot is reused while the
        // same list object and an equal budget are in place.
        if (!PhantomEquipmentClientStateBridge.owns(player)) {
            List<PhantomArmorRenderEntry> appearance = PhantomEquipmentClientStateBridge.armorAppearanceView(player);
            Map<Player, RemoteArmorRenderSnapshot> cache = REMOTE_ARMOR_RENDER_SNAPSHOTS.get();
            RemoteArmorRenderSnapshot cached = cache.get(player);
            if (cached != null && cached.sourceEntries() == appearance && cached.renderBudget().equals(renderBudget)) {
                return cached.snapshot();
            }
            ArmorRenderSnapshot snapshot = armorRenderSnapshot(
                limitArmorRenderEntries(appearance, renderBudget)
            );
            cache.put(player, new RemoteArmorRenderSnapshot(appearance, renderBudget, snapshot));
            return snapshot;
        }
        // The local owner's snapshot is cached on the current ArmorResolution, so a new resolution
        // (new tick or changed inputs) rebuilds it.
        ArmorResolution resolution = armorResolution(player);
        PhantomEquipmentVisualSettings settings = PhantomEquipmentClientStateBridge.visualSettingsView();
        String visibilityFingerprint = settings.armorVisibilityFingerprint();
        // The settings must be the same object and the visibility fingerprint equal, in addition
        // to an equal budget.
        if (resolution.renderSnapshot != null
            && resolution.renderSettings == settings
            && renderBudget.equals(resolution.renderBudget)
            && visibilityFingerprint.equals(resolution.armorVisibilityFingerprint)) {
            return resolution.renderSnapshot;
        }

        List<PhantomArmorRenderEntry> visible = new ArrayList<>();
        for (PhantomArmorTickEntry entry : resolution.entriesBySlot) {
            if (!settings.isArmorSlotVisible(entry.absoluteSlot())) continue;
            // Copies keep the render entries independent of the resolution's stacks.
            visible.add(new PhantomArmorRenderEntry(entry.absoluteSlot(), entry.slot(), entry.stack().copy()));
        }
        ArmorRenderSnapshot snapshot = armorRenderSnapshot(limitArmorRenderEntries(visible, renderBudget));
        resolution.renderSettings = settings;
        resolution.renderBudget = renderBudget;
        resolution.armorVisibilityFingerprint = visibilityFingerprint;
        resolution.renderSnapshot = snapshot;
        return snapshot;
    }

    private static ArmorRenderSnapshot armorRenderSnapshot(List<PhantomArmorRenderEntry> entries) {
        // An empty list shares the constant empty snapshot, and no pass is built, since a pass
        // cannot be empty.
        if (entries.isEmpty()) return EMPTY_ARMOR_RENDER_SNAPSHOT;
        return new ArmorRenderSnapshot(entries, groupPhantomArmorRenderPasses(entries));
    }

    /** Groups render entries into one pass per armor column, in column order. */
    static List<PhantomArmorRenderPass> groupPhantomArmorRenderPasses(List<PhantomArmorRenderEntry> entries) {
        // Grouping through a TreeMap yields passes in ascending column order. Each pass's
        // constructor rejects duplicate slots and entries of another column.
        Map<Integer, List<PhantomArmorRenderEntry>> grouped = groupArmorRenderEntryColumns(entries);
        List<PhantomArmorRenderPass> result = new ArrayList<>(grouped.size());
        grouped.forEach((column, pieces) -> result.add(new PhantomArmorRenderPass(column, pieces)));
        return List.copyOf(result);
    }

    private static Map<Integer, List<PhantomArmorRenderEntry>> groupArmorRenderEntryColumns(
        List<PhantomArmorRenderEntry> entries
    ) {
        Map<Integer, List<PhantomArmorRenderEntry>> grouped = new TreeMap<>();
        for (PhantomArmorRenderEntry entry : entries) {
            grouped.computeIfAbsent(armorColumn(entry.absoluteSlot()), ignored -> new ArrayList<>()).add(entry);
        }
        return grouped;
    }

    /**
     * Keeps whole columns, in column order, while staying within the pass and piece budget for the
     * viewer distance.
     */
    static List<PhantomArmorRenderEntry> limitArmorRenderEntries(
        List<PhantomArmorRenderEntry> entries,
        double viewerDistanceSquared
    ) {
        return limitArmorRenderEntries(entries, armorRenderBudget(viewerDistanceSquared));
    }

    private static List<PhantomArmorRenderEntry> limitArmorRenderEntries(
        List<PhantomArmorRenderEntry> entries,
        ArmorRenderBudget budget
    ) {
        Map<Integer, List<PhantomArmorRenderEntry>> columns = groupArmorRenderEntryColumns(entries);
        // Under budget, all entries are kept in their original order.
        if (columns.size() <= budget.maxPasses() && entries.size() <= budget.maxPieces()) return List.copyOf(entries);

        List<PhantomArmorRenderEntry> selected = new ArrayList<>(Math.min(entries.size(), budget.maxPieces()));
        int passCount = 0;
        // Example at the near budget (64 pieces, 16 passes) with 20 full columns of 4: sixteen
        // columns give 64 pieces, then the pass cap stops the loop. Selection stops at the first
        // column that would exceed a cap; smaller later columns are not tried.
        for (List<PhantomArmorRenderEntry> pieces : columns.values()) {
            if (passCount >= budget.maxPasses()) break;
            if (selected.size() + pieces.size() > budget.maxPieces()) break;
            selected.addAll(pieces);
            passCount++;
        }
        return List.copyOf(selected);
    }

    private static ArmorRenderBudget armorRenderBudget(double viewerDistanceSquared) {
        // A non-finite distance (NaN or infinite) fails both tests and gets the far budget.
        if (Double.isFinite(viewerDistanceSquared) && viewerDistanceSquared <= NEAR_ARMOR_RENDER_DISTANCE_SQUARED) {
            return NEAR_ARMOR_RENDER_BUDGET;
        }
        if (Double.isFinite(viewerDistanceSquared) && viewerDistanceSquared <= MID_ARMOR_RENDER_DISTANCE_SQUARED) {
            return MID_ARMOR_RENDER_BUDGET;
        }
        return FAR_ARMOR_RENDER_BUDGET;
    }

    /**
     * Returns copies of the effective Phantom Armor pieces the player's visual settings mark visible, for
     * syncing to clients. Server side only.
     */
    public static List<PhantomArmorRenderEntry> visiblePhantomArmorForSync(Player player) {
        // Only the server builds sync entries, and only for players with an armor core.
        if (player == null || player.level().isClientSide() || !hasVisibleArmorCore(player)) return List.of();
        return collectVisiblePhantomArmor(player, player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS));
    }

    private static List<PhantomArmorRenderEntry> collectVisiblePhantomArmor(Player player, PhantomEquipmentVisualSettings settings) {
        List<PhantomArmorRenderEntry> result = new ArrayList<>();
        PhantomEffectiveEquipmentDomain domain = effectiveEquipmentDomain(player);
        for (PhantomEffectiveEquipmentDomain.ProviderDescriptor descriptor : domain.descriptors()) {
            // Providers the player's visual settings hide are left out; the rest are copied.
            if (!settings.isArmorSlotVisible(descriptor.absoluteSlot())) continue;
            result.add(new PhantomArmorRenderEntry(
                descriptor.absoluteSlot(),
                descriptor.equipmentSlot(),
                domain.providerStackReference(descriptor.key()).copy()
            ));
        }
        return List.copyOf(result);
    }

    public static void suppressVirtualSlots() {
        // Each call must be paired with restoreVirtualSlots, as visibleArmorSlots does in a
        // finally block.
        SUPPRESSING_VIRTUAL_SLOTS.set(suppressionDepth() + 1);
    }

    public static void restoreVirtualSlots() {
        int depth = suppressionDepth();
        // At depth one or below the thread-local is removed, so an extra restore cannot drive the
        // depth negative.
        if (depth <= 1) SUPPRESSING_VIRTUAL_SLOTS.remove();
        else SUPPRESSING_VIRTUAL_SLOTS.set(depth - 1);
    }

    static boolean virtualSlotsSuppressed() {
        return suppressionDepth() > 0;
    }

    public static boolean isPhantomArmorRenderContext(Player player) {
        return activePhantomArmorRenderPass(player) != null;
    }

    /**
     * Returns the render pass of the active Phantom Armor render context for this player, or null.
     */
    static PhantomArmorRenderPass activePhantomArmorRenderPass(Player player) {
        PhantomArmorContext context = ACTIVE_RENDER_ARMOR.get();
        return context != null && context.matches(player) ? context.pass() : null;
    }

    private static List<PhantomArmorTickEntry> effectivePhantomArmorForTick(Player player) {
        return armorResolution(player).tickEntries;
    }

    /**
     * Returns whether the player has any effective Phantom Armor piece, without copying stacks.
     */
    public static boolean hasEffectivePhantomArmor(Player player) {
        // Checks entriesBySlot directly, so no stack is copied.
        return player != null && !armorResolution(player).entriesBySlot.isEmpty();
    }

    private static ArmorResolution armorResolution(Player player) {
        // Cache lookup, cheapest first. matchesCheap compares each recorded input with live
        // values; failing that, a new fast snapshot is built and its stamp compared; only then is
        // armor resolved again. Both matches require the same tickCount and storage object, so a
        // resolution is not reused across ticks.
        PhantomEquipmentStorage storage = storageForRead(player);
        int tickCount = player.tickCount;
        if (!isResolving()) {
            Map<Player, WeakReference<ArmorResolution>> cache = ARMOR_RESOLUTIONS.get();
            WeakReference<ArmorResolution> cachedReference = cache.get(player);
            ArmorResolution cached = cachedReference == null ? null : cachedReference.get();
            if (cached != null && cached.matchesCheap(tickCount, player, storage)) return cached;
            ArmorResolutionFastSnapshot fastSnapshot = armorResolutionFastSnapshot(player, storage);
            if (cached != null && cached.matchesFast(tickCount, fastSnapshot.stamp(), storage)) {
                // The stamp matched though a recorded input differed, so the newer inputs are kept
                // for the next cheap check.
                cached.refreshFastInputs(fastSnapshot.inputs());
                return cached;
            }
            ArmorResolution resolution = resolveArmor(player, storage, tickCount, fastSnapshot);
            cache.put(player, new WeakReference<>(resolution));
            return resolution;
        }
        // While resolving, the result is neither read from nor stored in the cache.
        ArmorResolutionFastSnapshot fastSnapshot = armorResolutionFastSnapshot(player, storage);
        return resolveArmor(player, storage, tickCount, fastSnapshot);
    }

    private static ArmorResolution resolveArmor(
        Player player,
        PhantomEquipmentStorage storage,
        int tickCount,
        ArmorResolutionFastSnapshot fastSnapshot
    ) {
        long fastStamp = fastSnapshot.stamp();
        // Without a visible armor core nothing is effective; validation stays null.
        if (!hasVisibleArmorCore(player)) {
            return new ArmorResolution(tickCount, fastStamp, fastSnapshot.inputs(), storage, null, List.of(), List.of());
        }
        // Skip building a validation context when no armor slot is occupied.
        int firstOccupiedSlot = storage.nextOccupiedSlot(PhantomEquipmentKind.ARMOR.start(), PhantomEquipmentKind.ARMOR.endExclusive());
        if (firstOccupiedSlot < 0) {
            return new ArmorResolution(tickCount, fastStamp, fastSnapshot.inputs(), storage, null, List.of(), List.of());
        }
        List<PhantomArmorTickEntry> result = new ArrayList<>();
        PhantomEquipmentValidator.EvaluationContext validation = PhantomEquipmentValidator.evaluationContext(player, storage);
        // If already resolving, withResolving skips this scan and the resolution comes out empty.
        withResolving(() -> {
            for (int absoluteSlot = firstOccupiedSlot; absoluteSlot >= 0; absoluteSlot = storage.nextOccupiedSlot(
                absoluteSlot + 1,
                PhantomEquipmentKind.ARMOR.endExclusive()
            )) {
                ItemStack stack = storage.getStackInSlot(absoluteSlot);
                if (!PhantomEquipmentValidator.canRemainEffective(validation, absoluteSlot, stack)) continue;
                PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(absoluteSlot);
                if (part == null) continue;
                result.add(new PhantomArmorTickEntry(
                    absoluteSlot,
                    part.equipmentSlot(),
                    36 + part.equipmentSlot().getIndex(),
                    stack
                ));
            }
        });
        // entriesBySlot keeps ascending storage-slot order; result is then sorted into tick order.
        List<PhantomArmorTickEntry> entriesBySlot = List.copyOf(result);
        int[] columnSizes = ARMOR_COLUMN_COUNTS.get();
        // Example: two pieces in column 5 and one in column 2 give counts 2 and 1, so column 2's
        // piece ticks first, then column 5's pieces feet to head.
        for (PhantomArmorTickEntry entry : result) columnSizes[armorColumn(entry.absoluteSlot())]++;
        result.sort(Comparator
            .comparingInt((PhantomArmorTickEntry tickEntry) -> columnSizes[armorColumn(tickEntry.absoluteSlot())])
            .thenComparingInt(tickEntry -> armorColumn(tickEntry.absoluteSlot()))
            .thenComparingInt(tickEntry -> tickEntry.slot().getIndex()));
        // The shared counters are zeroed so the next resolution on this thread starts from zero.
        Arrays.fill(columnSizes, 0);
        return new ArmorResolution(tickCount, fastStamp, fastSnapshot.inputs(), storage, validation, entriesBySlot, List.copyOf(result));
    }

    static EffectiveArmorProviderSnapshot effectiveArmorProviderSnapshot(Player player) {
        ArmorResolution resolution = armorResolution(player);
        // The generation is the resolution's fast stamp. Validation is null when no core or no
        // occupied armor slot was found.
        return new EffectiveArmorProviderSnapshot(
            resolution.storage,
            resolution.fastStamp,
            resolution.validation,
            resolution.effectiveDomain(player)
        );
    }

    static List<PhantomEquipmentApi.ArmorColumnSnapshot> effectiveArmorColumnSnapshots(Player player) {
        return effectiveEquipmentDomain(player).legacyColumnSnapshots();
    }

    static PhantomEffectiveEquipmentDomain effectiveEquipmentDomain(Player player) {
        return armorResolution(player).effectiveDomain(player);
    }

    private static ArmorResolutionFastSnapshot armorResolutionFastSnapshot(Player player, PhantomEquipmentStorage storage) {
        // The stamp combines the same inputs the returned ArmorResolutionFastInputs records, so
        // matchesCheap and matchesFast judge the same state.
        long storageRevision = storage.revision();
        long stamp = storageRevision;
        boolean clientFlagsIncluded = player.level().isClientSide() && PhantomEquipmentClientStateBridge.owns(player);
        int clientFlags = clientFlagsIncluded ? PhantomEquipmentClientStateBridge.flags() : 0;
        if (clientFlagsIncluded) stamp = 31L * stamp + clientFlags;
        int rulesFingerprint = PhantomEquipmentConfig.effectiveRulesView(player).fingerprint().hashCode();
        stamp = 31L * stamp + rulesFingerprint;
        PhantomEquipmentCuriosHelper.CoreState cores = PhantomEquipmentCuriosHelper.coreState(player);
        int armorCore = cores.armor() == null ? 0 : cores.armor().ordinal() + 1;
        int swordCore = cores.sword() == null ? 0 : cores.sword().ordinal() + 1;
        int bowCore = cores.bow() == null ? 0 : cores.bow().ordinal() + 1;
        stamp = 31L * stamp + armorCore;
        stamp = 31L * stamp + swordCore;
        stamp = 31L * stamp + bowCore;
        PhantomStackResolutionState feet = PhantomStackResolutionState.capture(rawArmorStack(player, EquipmentSlot.FEET));
        PhantomStackResolutionState legs = PhantomStackResolutionState.capture(rawArmorStack(player, EquipmentSlot.LEGS));
        PhantomStackResolutionState chest = PhantomStackResolutionState.capture(rawArmorStack(player, EquipmentSlot.CHEST));
        PhantomStackResolutionState head = PhantomStackResolutionState.capture(rawArmorStack(player, EquipmentSlot.HEAD));
        stamp = 31L * stamp + feet.signature();
        stamp = 31L * stamp + legs.signature();
        stamp = 31L * stamp + chest.signature();
        stamp = 31L * stamp + head.signature();
        PhantomStackResolutionState mainHand = PhantomStackResolutionState.capture(player.getInventory().getSelected());
        stamp = 31L * stamp + mainHand.signature();
        ItemStack offHand = player.getInventory().offhand.isEmpty() ? ItemStack.EMPTY : player.getInventory().offhand.getFirst();
        PhantomStackResolutionState offHandState = PhantomStackResolutionState.capture(offHand);
        stamp = 31L * stamp + offHandState.signature();
        return new ArmorResolutionFastSnapshot(
            stamp,
            new ArmorResolutionFastInputs(
                storageRevision,
                clientFlagsIncluded,
                clientFlags,
                rulesFingerprint,
                armorCore,
                swordCore,
                bowCore,
                feet,
                legs,
                chest,
                head,
                mainHand,
                offHandState
            )
        );
    }

    private static long armorResolutionFastStamp(Player player, PhantomEquipmentStorage storage) {
        // Same input order as armorResolutionFastSnapshot's stamp, but hashing stacks with
        // stackResolutionSignature.
        long stamp = storage.revision();
        if (player.level().isClientSide() && PhantomEquipmentClientStateBridge.owns(player)) {
            stamp = 31L * stamp + PhantomEquipmentClientStateBridge.flags();
        }
        stamp = 31L * stamp + PhantomEquipmentConfig.effectiveRulesView(player).fingerprint().hashCode();
        PhantomEquipmentCuriosHelper.CoreState cores = PhantomEquipmentCuriosHelper.coreState(player);
        stamp = 31L * stamp + (cores.armor() == null ? 0 : cores.armor().ordinal() + 1);
        stamp = 31L * stamp + (cores.sword() == null ? 0 : cores.sword().ordinal() + 1);
        stamp = 31L * stamp + (cores.bow() == null ? 0 : cores.bow().ordinal() + 1);
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
            stamp = 31L * stamp + stackResolutionSignature(rawArmorStack(player, slot));
        }
        stamp = 31L * stamp + stackResolutionSignature(player.getInventory().getSelected());
        ItemStack offHand = player.getInventory().offhand.isEmpty() ? ItemStack.EMPTY : player.getInventory().offhand.getFirst();
        return 31L * stamp + stackResolutionSignature(offHand);
    }

    static long armorProviderGeneration(Player player, PhantomEquipmentStorage storage) {
        return armorResolutionFastStamp(player, storage);
    }

    public static int armorColumn(int absoluteSlot) {
        // Slots of one page whose in-page offset has the same remainder modulo PAGE_COLUMNS share
        // a column, and each page adds PAGE_COLUMNS new columns. For example, offsets c,
        // c+PAGE_COLUMNS and c+2·PAGE_COLUMNS on page p all give p·PAGE_COLUMNS + c.
        int page = absoluteSlot / PhantomEquipmentConstants.ARMOR_PAGE_SIZE;
        int column = (absoluteSlot % PhantomEquipmentConstants.ARMOR_PAGE_SIZE) % PhantomEquipmentConstants.PAGE_COLUMNS;
        return page * PhantomEquipmentConstants.PAGE_COLUMNS + column;
    }

    private static boolean hasVisibleArmorCore(Player player) {
        // On the client the local owner also counts the synced ARMOR flag bit; other players rely
        // on the curios core check alone.
        if (player.level().isClientSide()) {
            return PhantomEquipmentClientStateBridge.owns(player)
                ? (PhantomEquipmentClientStateBridge.flags() & PhantomEquipmentKind.ARMOR.mask()) != 0
                || PhantomEquipmentCuriosHelper.hasArmorCore(player)
                : PhantomEquipmentCuriosHelper.hasArmorCore(player);
        }
        return PhantomEquipmentCuriosHelper.hasArmorCore(player);
    }

    static PhantomEquipmentStorage storageForRead(Player player) {
        // Players other than the local owner read the shared empty storage on the client, so no
        // Phantom pieces resolve for them locally.
        if (player.level().isClientSide()) {
            return PhantomEquipmentClientStateBridge.owns(player)
                ? PhantomEquipmentClientStateBridge.storage()
                : EMPTY_STORAGE;
        }
        return PhantomEquipmentApi.storage(player);
    }

    private static ItemStack visibleCopy(Player player, ItemStack stack) {
        return PhantomArmorEffectView.forEntity(player, stack);
    }

    private static boolean usesFullArmorEnhancements(Player player) {
        return PhantomArmorEffectView.usesFullEnhancements(PhantomEquipmentConfig.effectiveRulesView(player));
    }

    private static void withResolving(Runnable runnable) {
        // Nested use does nothing: the inner runnable is skipped, not run.
        if (isResolving()) return;
        RESOLVING.set(true);
        try {
            runnable.run();
        } finally {
            RESOLVING.remove();
        }
    }

    private static <T> T withResolving(java.util.function.Supplier<T> supplier, T fallback) {
        // Nested use returns the fallback without calling the supplier.
        if (isResolving()) return fallback;
        RESOLVING.set(true);
        try {
            return supplier.get();
        } finally {
            RESOLVING.remove();
        }
    }

    private static boolean isResolving() {
        // Boolean.TRUE.equals treats an unset thread-local as false.
        return Boolean.TRUE.equals(RESOLVING.get());
    }

    private static int suppressionDepth() {
        Integer depth = SUPPRESSING_VIRTUAL_SLOTS.get();
        return depth == null ? 0 : depth;
    }

    public static void runWithPhantomArmorContext(Player player, EquipmentSlot slot, ItemStack stack, Runnable runnable) {
        runWithPhantomArmorRenderContext(player, slot, stack, runnable);
    }

    /**
     * Runs the action with the player's worn armor rendered as physical armor, hiding slots the client
     * settings mark invisible. Nested calls restore the previous context.
     */
    public static void runWithWornArmorRenderContext(Player player, Runnable runnable) {
        java.util.Objects.requireNonNull(player, "player");
        java.util.Objects.requireNonNull(runnable, "runnable");
        // Saving and restoring the previous player allows nested worn-armor renders.
        Player previous = ACTIVE_WORN_ARMOR_RENDER.get();
        ACTIVE_WORN_ARMOR_RENDER.set(player);
        try {
            runnable.run();
        } finally {
            if (previous == null) ACTIVE_WORN_ARMOR_RENDER.remove();
            else ACTIVE_WORN_ARMOR_RENDER.set(previous);
        }
    }

    public static ArmorRenderLayerProbeResult probeArmorRenderLayer(Player player, Object renderLayer, Runnable runnable) {
        java.util.Objects.requireNonNull(runnable, "runnable");
        ArmorRenderLayerProbeFrame frame = new ArmorRenderLayerProbeFrame(player, renderLayer);
        Deque<ArmorRenderLayerProbeFrame> frames = ARMOR_RENDER_LAYER_PROBES.get();
        if (frames == null) {
            frames = new ArrayDeque<>();
            ARMOR_RENDER_LAYER_PROBES.set(frames);
        }
        // Claims and actions made by the render layer during the runnable are recorded on this
        // frame and read back as the result.
        frames.push(frame);
        try {
            runnable.run();
            return frame.result();
        } finally {
            // Removal by identity also works when an inner probe was left unbalanced above this
            // frame.
            if (!frames.isEmpty() && frames.peek() == frame) frames.pop();
            else frames.removeFirstOccurrence(frame);
            if (frames.isEmpty()) ARMOR_RENDER_LAYER_PROBES.remove();
        }
    }

    public static void claimVisualRenderLayer(Player player, Object renderLayer, int armorSlotMask) {
        // Claims outside a matching probe for this player and layer are ignored.
        ArmorRenderLayerProbeFrame frame = activeArmorRenderLayerProbe(player, renderLayer);
        if (frame == null) return;
        frame.claim(armorSlotMask);
    }

    public static void markVisualRenderLayerAction(Player player, Object renderLayer) {
        // Actions outside a matching probe are ignored.
        ArmorRenderLayerProbeFrame frame = activeArmorRenderLayerProbe(player, renderLayer);
        if (frame == null) return;
        frame.markAction();
    }

    public static boolean isArmorRenderLayerProbeActive(Player player, Object renderLayer) {
        return activeArmorRenderLayerProbe(player, renderLayer) != null;
    }

    private static boolean hasActiveArmorRenderLayerProbe(Player player) {
        // Any probe for the player counts, whatever its render layer.
        Deque<ArmorRenderLayerProbeFrame> frames = ARMOR_RENDER_LAYER_PROBES.get();
        if (frames == null) return false;
        for (ArmorRenderLayerProbeFrame frame : frames) {
            if (frame.matchesPlayer(player)) return true;
        }
        return false;
    }

    private static ArmorRenderLayerProbeFrame activeArmorRenderLayerProbe(Player player, Object renderLayer) {
        Deque<ArmorRenderLayerProbeFrame> frames = ARMOR_RENDER_LAYER_PROBES.get();
        if (frames == null) return null;
        for (ArmorRenderLayerProbeFrame frame : frames) {
            if (frame.matches(player, renderLayer)) return frame;
        }
        return null;
    }

    /**
     * Runs the action with a single armor piece exposed as the player's render armor.
     */
    public static void runWithPhantomArmorRenderContext(
        Player player, EquipmentSlot slot, ItemStack stack, Runnable runnable
    ) {
        // The -1 column marks a single-piece pass, which is exempt from the column check.
        runWithPhantomArmorRenderContext(
            player,
            new PhantomArmorRenderPass(PHYSICAL_ARMOR_SOURCE, List.of(new PhantomArmorRenderEntry(
                PHYSICAL_ARMOR_SOURCE,
                slot,
                stack
            ))),
            runnable
        );
    }

    /**
     * Runs the action with the pieces of one render pass exposed as the player's render armor.
     */
    public static void runWithPhantomArmorRenderContext(
        Player player, PhantomArmorRenderPass pass, Runnable runnable
    ) {
        // The previous context is restored afterwards, so nested render contexts unwind correctly.
        PhantomArmorContext previous = ACTIVE_RENDER_ARMOR.get();
        ACTIVE_RENDER_ARMOR.set(new PhantomArmorContext(player, pass));
        try {
            runnable.run();
        } finally {
            if (previous == null) ACTIVE_RENDER_ARMOR.remove();
            else ACTIVE_RENDER_ARMOR.set(previous);
        }
    }

    private static boolean isWornArmorHiddenForRender(Player player, EquipmentSlot slot) {
        // Hides a slot only during a worn-armor render for this exact player and only where the
        // client marks the slot invisible.
        return player != null
            && slot != null
            && ACTIVE_WORN_ARMOR_RENDER.get() == player
            && !PhantomEquipmentClientStateBridge.isWornArmorSlotVisible(player, slot);
    }

    private static List<ItemStack> wornArmorRenderView(Player player) {
        List<ItemStack> result = new ArrayList<>(ARMOR_ITERATION_ORDER.length);
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
            // Hidden slots become EMPTY; visible ones show the raw worn stack.
            result.add(isWornArmorHiddenForRender(player, slot) ? ItemStack.EMPTY : rawArmorStack(player, slot));
        }
        return List.copyOf(result);
    }

    private static EquipmentSlot armorSlotForInventoryIndex(int armorIndex) {
        // Positions in ARMOR_ITERATION_ORDER match vanilla armor indices, so the array lookup maps
        // index to slot; out-of-range indices give null.
        return armorIndex >= 0 && armorIndex < ARMOR_ITERATION_ORDER.length
            ? ARMOR_ITERATION_ORDER[armorIndex]
            : null;
    }

    /**
     * Returns render passes built from copies of all effective Phantom Armor pieces, without opening a callback frame.
     */
    public static List<PhantomArmorRenderPass> readOnlyEffectiveArmorRenderPasses(Player player) {
        if (player == null) return List.of();
        // Uses entriesBySlot, so passes come straight from all effective pieces, ignoring visual
        // settings and render budgets.
        return copyArmorRenderPasses(armorResolution(player).entriesBySlot);
    }

    /**
     * Returns render passes built from copies of the Phantom Armor pieces currently visible for rendering.
     */
    public static List<PhantomArmorRenderPass> readOnlyVisibleArmorRenderPasses(Player player) {
        if (player == null) return List.of();
        return copyArmorRenderPasses(visiblePhantomArmorForRendering(player));
    }

    static List<PhantomArmorRenderPass> copyArmorRenderPasses(
        Iterable<? extends ArmorRenderSource> sourceEntries
    ) {
        // Every stack is copied before grouping, so the passes share nothing with the source
        // entries.
        Objects.requireNonNull(sourceEntries, "sourceEntries");
        List<PhantomArmorRenderEntry> copiedEntries = new ArrayList<>();
        for (ArmorRenderSource entry : sourceEntries) {
            copiedEntries.add(new PhantomArmorRenderEntry(
                entry.absoluteSlot(),
                entry.slot(),
                entry.stack().copy()
            ));
        }
        return groupPhantomArmorRenderPasses(copiedEntries);
    }

    public static boolean runStoredArmorCallback(
        Player player,
        EquipmentSlot slot,
        int absoluteSlot,
        ItemStack storedStack,
        Consumer<ItemStack> callback
    ) {
        // A callback already running for this exact slot reuses that frame's view instead of
        // opening a nested frame.
        ArmorCallbackFrame active = callbackFrame(player);
        if (active != null && active.sourceSlots()[slot.getIndex()] == absoluteSlot) {
            callback.accept(active.armorView().get(slot.getIndex()));
            return true;
        }
        PhantomEquipmentStorage storage = storageForRead(player);
        // Builds a fresh validation for the player's current storage.
        return runStoredArmorCallback(player, PhantomEquipmentValidator.evaluationContext(player, storage), slot, absoluteSlot, storedStack, callback);
    }

    public static boolean runStoredArmorCallback(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        EquipmentSlot slot,
        int absoluteSlot,
        ItemStack storedStack,
        Consumer<ItemStack> callback
    ) {
        return runStoredArmorCallback(player, validation, slot, absoluteSlot, storedStack, null, null, callback);
    }

    static boolean runStoredArmorCallback(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        EquipmentSlot slot,
        int absoluteSlot,
        ItemStack storedStack,
        Set<Integer> allowedPhantomSlots,
        PhantomEffectiveEquipmentDomain frozenDomain,
        Consumer<ItemStack> callback
    ) {
        return runStoredArmorCallback(player, validation, slot, absoluteSlot, storedStack, allowedPhantomSlots, frozenDomain, null, callback);
    }

    static boolean runStoredArmorCallback(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        EquipmentSlot slot,
        int absoluteSlot,
        ItemStack storedStack,
        Set<Integer> allowedPhantomSlots,
        PhantomEffectiveEquipmentDomain frozenDomain,
        PhantomArmorCallbackBatch callbackBatch,
        Consumer<ItemStack> callback
    ) {
        return runStoredArmorCallback(player, validation, slot, absoluteSlot, storedStack, allowedPhantomSlots, frozenDomain, callbackBatch, true, callback);
    }

    static boolean runStoredArmorCallback(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        EquipmentSlot slot,
        int absoluteSlot,
        ItemStack storedStack,
        Set<Integer> allowedPhantomSlots,
        PhantomEffectiveEquipmentDomain frozenDomain,
        PhantomArmorCallbackBatch callbackBatch,
        boolean includePhysicalFallback,
        Consumer<ItemStack> callback
    ) {
        // A missing validation, or one built for another player, is rejected without running the
        // callback.
        if (validation == null || validation.player() != player) return false;
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(storedStack, "storedStack");
        Objects.requireNonNull(callback, "callback");
        // A restricted call runs only for slots in the allowed set.
        if (allowedPhantomSlots != null && !allowedPhantomSlots.contains(absoluteSlot)) return false;
        ArmorCallbackFrame active = callbackFrame(player);
        // Reusing the active frame keeps nested callbacks for the same slot working on the same
        // view entry.
        if (active != null && active.sourceSlots()[slot.getIndex()] == absoluteSlot) {
            callback.accept(active.armorView().get(slot.getIndex()));
            return true;
        }
        // Without a frozen domain the current effective domain is used.
        if (frozenDomain == null) frozenDomain = effectiveEquipmentDomain(player);
        PhantomEquipmentStorage storage = validation.storage();
        // Storage replaced since the validation was built, or storage the domain does not accept
        // as its source, aborts.
        if (storageForRead(player) != storage
            || (frozenDomain != null && !frozenDomain.acceptsSourceIdentity(storage))) return false;

        ItemStack current = storage.getStackInSlot(absoluteSlot);
        // The callback runs on the live stored stack, not on storedStack. storedStack must be the
        // same item and, with a frozen domain, match the live stack exactly.
        if (current.isEmpty() || current.getItem() != storedStack.getItem()) return false;
        if (frozenDomain != null) {
            PhantomArmorProviderId key = PhantomArmorProviderId.of(absoluteSlot);
            if (!frozenDomain.matchesFrozenProvider(key, current)) return false;
        }
        if (!ItemStack.matches(current, storedStack) && frozenDomain != null) return false;
        if (!PhantomEquipmentValidator.canRemainEffective(validation, absoluteSlot, current)) return false;

        ItemStack source = current;
        boolean fullEnhancements = PhantomArmorEffectView.usesFullEnhancements(validation.rules());
        // Callbacks receive PhantomArmorEffectView.copy of the live stack, and their changes reach
        // storage through reconcileArmorCallbackFrame.
        ItemStack working = PhantomArmorEffectView.copy(source, fullEnhancements, validation.rules());
        ArmorCallbackFrame frame = createArmorCallbackFrame(
            player,
            validation,
            absoluteSlot,
            working,
            true,
            allowedPhantomSlots,
            frozenDomain,
            callbackBatch,
            includePhysicalFallback
        );
        // With a batch, the callback also runs inside the batch's side-effect scope for this slot.
        if (callbackBatch == null) {
            withArmorCallbackFrame(frame, () -> callback.accept(working));
        } else {
            try (PhantomArmorSideEffectGate.Scope ignored = callbackBatch.enterSideEffectScope(absoluteSlot)) {
                withArmorCallbackFrame(frame, () -> callback.accept(working));
            }
        }
        // Reconciles only after the frame is popped, so the reconcile's own reads are not
        // redirected into the frame.
        reconcileArmorCallbackFrame(player, storage, frame);
        return true;
    }

    private static ArmorCallbackFrame createArmorCallbackFrame(Player player, int focalAbsoluteSlot, ItemStack focalWorking, boolean includeFocal) {
        PhantomEquipmentStorage storage = storageForRead(player);
        return createArmorCallbackFrame(
            player,
            PhantomEquipmentValidator.evaluationContext(player, storage),
            focalAbsoluteSlot,
            focalWorking,
            includeFocal,
            null,
            null,
            null
        );
    }

    private static ArmorCallbackFrame createArmorCallbackFrame(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        int focalAbsoluteSlot,
        ItemStack focalWorking,
        boolean includeFocal
    ) {
        return createArmorCallbackFrame(player, validation, focalAbsoluteSlot, focalWorking, includeFocal, null, null, null);
    }

    private static ArmorCallbackFrame createArmorCallbackFrame(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        int focalAbsoluteSlot,
        ItemStack focalWorking,
        boolean includeFocal,
        Set<Integer> allowedPhantomSlots,
        PhantomEffectiveEquipmentDomain frozenDomain,
        PhantomArmorCallbackBatch callbackBatch
    ) {
        return createArmorCallbackFrame(player, validation, focalAbsoluteSlot, focalWorking, includeFocal, allowedPhantomSlots, frozenDomain, callbackBatch, true);
    }

    /**
     * Builds the armor view for a callback rooted at one Phantom slot: physical armor (or empty slots) overlaid
     * with the still-effective pieces of the focal slot's column.
     */
    private static ArmorCallbackFrame createArmorCallbackFrame(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        int focalAbsoluteSlot,
        ItemStack focalWorking,
        boolean includeFocal,
        Set<Integer> allowedPhantomSlots,
        PhantomEffectiveEquipmentDomain frozenDomain,
        PhantomArmorCallbackBatch callbackBatch,
        boolean includePhysicalFallback
    ) {
        // Without a frozen domain the current effective domain is used.
        if (frozenDomain == null) frozenDomain = effectiveEquipmentDomain(player);
        List<ItemStack> physical = new ArrayList<>(ARMOR_ITERATION_ORDER.length);
        List<ItemStack> view = new ArrayList<>(ARMOR_ITERATION_ORDER.length);
        List<ItemStack> sourceOriginals = new ArrayList<>(ARMOR_ITERATION_ORDER.length);
        int[] sourceSlots = new int[ARMOR_ITERATION_ORDER.length];
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
            ItemStack raw = rawArmorStack(player, slot);
            physical.add(raw);
            // An exclusive frame (no physical fallback) starts with empty slots and empty
            // originals, so reconciliation compares against EMPTY there.
            ItemStack projectedPhysical = includePhysicalFallback ? raw.copy() : ItemStack.EMPTY;
            view.add(projectedPhysical);
            sourceOriginals.add(includePhysicalFallback ? raw.copy() : ItemStack.EMPTY);
            sourceSlots[slot.getIndex()] = PHYSICAL_ARMOR_SOURCE;
        }
        // The focal slot's page and in-page column select the four slots of its column through
        // armorIndex.
        int page = focalAbsoluteSlot / PhantomEquipmentConstants.ARMOR_PAGE_SIZE;
        int column = (focalAbsoluteSlot % PhantomEquipmentConstants.ARMOR_PAGE_SIZE) % PhantomEquipmentConstants.PAGE_COLUMNS;
        PhantomEquipmentStorage storage = validation.storage();
        boolean fullEnhancements = PhantomArmorEffectView.usesFullEnhancements(validation.rules());
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            int absoluteSlot = PhantomEquipmentConstants.armorIndex(page, part, column);
            if (allowedPhantomSlots != null && !allowedPhantomSlots.contains(absoluteSlot)) continue;
            ItemStack stored = storage.getStackInSlot(absoluteSlot);
            ItemStack projected;
            // With includeFocal the caller's working stack is placed as-is; otherwise the focal
            // slot is treated like the others and must pass the checks below.
            if (includeFocal && absoluteSlot == focalAbsoluteSlot) projected = focalWorking;
            else {
                if (stored.isEmpty()
                    || (frozenDomain != null && !frozenDomain.matchesFrozenProvider(PhantomArmorProviderId.of(absoluteSlot), stored))
                    || !PhantomEquipmentValidator.canRemainEffective(validation, absoluteSlot, stored)) continue;
                // Non-focal pieces are shown as effect-view copies, so writes to the view do not
                // touch the stored stack.
                projected = PhantomArmorEffectView.copy(stored, fullEnhancements, validation.rules());
            }
            int armorIndex = part.equipmentSlot().getIndex();
            view.set(armorIndex, projected);
            // The stored copy is what reconciliation later compares live storage against.
            sourceOriginals.set(armorIndex, stored.copy());
            sourceSlots[armorIndex] = absoluteSlot;
        }
        // The view stays a mutable list so contextual writes in a callback can change it; the
        // physical list and originals are immutable.
        return new ArmorCallbackFrame(
            player,
            validation,
            callbackBatch,
            List.copyOf(physical),
            view,
            List.copyOf(sourceOriginals),
            sourceSlots,
            fullEnhancements,
            frozenDomain,
            !includePhysicalFallback,
            new java.util.concurrent.atomic.AtomicReference<>()
        );
    }

    static List<ItemStack> activeArmorCallbackView(Player player) {
        ArmorCallbackFrame frame = callbackFrame(player);
        // Returns an immutable copy of the frame view, or an empty list without a frame.
        return frame == null ? List.of() : List.copyOf(frame.armorView());
    }

    /**
     * Returns a bitmask, by armor slot index, of the slots the active callback frame sources from Phantom
     * Armor, or zero when no frame is active.
     */
    static int activeArmorCallbackPhantomSlotMask(Player player) {
        // Example: a frame sourcing CHEST (index 2) and HEAD (index 3) from Phantom slots gives
        // 0b1100, which is 12.
        ArmorCallbackFrame frame = callbackFrame(player);
        if (frame == null) return 0;
        int mask = 0;
        for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) {
            int absoluteSlot = frame.sourceSlots()[slot.getIndex()];
            if (absoluteSlot >= PhantomEquipmentKind.ARMOR.start()
                && absoluteSlot < PhantomEquipmentKind.ARMOR.endExclusive()) {
                mask |= 1 << slot.getIndex();
            }
        }
        return mask;
    }

    /**
     * Returns the single Phantom column projected by the active callback frame, or
     * {@link Integer#MIN_VALUE} when there is no frame, no Phantom source or more than one column.
     */
    static int activeArmorCallbackPhantomColumn(Player player) {
        // Example: sources in columns 4 and 4 give 4; sources in columns 4 and 7 give
        // Integer.MIN_VALUE.
        ArmorCallbackFrame frame = callbackFrame(player);
        if (frame == null) return Integer.MIN_VALUE;
        int projectedColumn = Integer.MIN_VALUE;
        for (int absoluteSlot : frame.sourceSlots()) {
            if (absoluteSlot < PhantomEquipmentKind.ARMOR.start()
                || absoluteSlot >= PhantomEquipmentKind.ARMOR.endExclusive()) continue;
            int column = armorColumn(absoluteSlot);
            if (projectedColumn != Integer.MIN_VALUE && projectedColumn != column) return Integer.MIN_VALUE;
            projectedColumn = column;
        }
        return projectedColumn;
    }

    private static void reconcileArmorCallbackFrame(Player player, PhantomEquipmentStorage storage, ArmorCallbackFrame frame) {
        // Storage replaced since the callback, or not accepted by the frozen domain, means nothing
        // is written back.
        if (storageForRead(player) != storage
            || (frame.frozenDomain() != null && !frame.frozenDomain().acceptsSourceIdentity(storage))) return;
        PhantomEquipmentRules.DurabilityMode durabilityMode =
            PhantomEquipmentConfig.effectiveRulesView(player).armorDurabilityMode();
        for (int armorIndex = 0; armorIndex < frame.sourceSlots().length; armorIndex++) {
            int sourceSlot = frame.sourceSlots()[armorIndex];
            ItemStack expected = frame.sourceOriginals().get(armorIndex);
            ItemStack result = frame.armorView().get(armorIndex);
            if (sourceSlot == PHYSICAL_ARMOR_SOURCE) {
                // A physical slot is written back only if the worn stack still matches the
                // pre-callback copy and the callback changed it; a change made meanwhile by
                // someone else wins.
                ItemStack current = rawArmorStack(player, armorIndex);
                if (ItemStack.matches(current, expected) && !ItemStack.matches(current, result)) {
                    rawArmorSet(player, armorIndex, result.isEmpty() ? ItemStack.EMPTY : result.copy());
                }
                continue;
            }

            ItemStack current = storage.getStackInSlot(sourceSlot);
            // A Phantom slot is written only if storage still matches its pre-callback original.
            if (!ItemStack.matches(current, expected)) continue;
            if (durabilityMode != PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE) {
                result = restoreIntrinsicDurability(expected, result);
            }
            // Reconciling against the original keeps lifecycle-related parts of the stored stack
            // consistent with the enhancement mode used for the view.
            result = PhantomArmorEffectView.reconcileLifecycle(expected, result, frame.fullEnhancements(), frame.validation().rules());
            if (!ItemStack.matches(current, result)) {
                // A batch's mutation session gets the first try; without a session, or if it does
                // not report COMMITTED, the direct commit below runs.
                PhantomArmorMutationSession mutationSession = frame.callbackBatch() == null
                    ? null : frame.callbackBatch().mutationSession(frame.validation());
                if (mutationSession == null
                    || mutationSession.tryCommit(player, storage, sourceSlot, expected, result)
                        != PhantomArmorMutationSession.CommitResult.COMMITTED) {
                    commitArmorCallbackMutation(
                        storage,
                        sourceSlot,
                        expected,
                        result,
                        canAdmitArmorCallbackMutation(player, storage, sourceSlot, result)
                    );
                }
            }
        }
    }

    private static boolean canAdmitArmorCallbackMutation(
        Player player,
        PhantomEquipmentStorage storage,
        int absoluteSlot,
        ItemStack candidate
    ) {
        // The stack network budget decides whether the new stored stack may be accepted.
        boolean admitted = net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget
            .canAdmitStorageMutation(player, storage, absoluteSlot, candidate);
        if (admitted) return true;
        ArmorTickBudgetState state = armorTickBudgetState(player);
        long gameTime = player.level().getGameTime();
        // Rejections are logged at most once per 1200 game ticks per player; a game time below the
        // last warning time also allows a new warning.
        if (state.lastRejectedWriteWarningGameTime == Long.MIN_VALUE
            || gameTime < state.lastRejectedWriteWarningGameTime
            || gameTime - state.lastRejectedWriteWarningGameTime >= 1_200L) {
            state.lastRejectedWriteWarningGameTime = gameTime;
            PhantomEquipment.LOGGER.warn(
                "Rejected an oversized Phantom Armor callback mutation for player {} in slot {}; the stored stack was left unchanged.",
                player.getScoreboardName(), absoluteSlot
            );
        }
        return false;
    }

    static boolean commitArmorCallbackMutation(
        PhantomEquipmentStorage storage,
        int absoluteSlot,
        ItemStack expected,
        ItemStack candidate,
        boolean admitted
    ) {
        if (!admitted) return false;
        // Null and empty candidates both become EMPTY; others are copied so later changes to the
        // candidate do not reach storage.
        ItemStack normalized = candidate == null || candidate.isEmpty() ? ItemStack.EMPTY : candidate.copy();
        ItemStack current = storage.getStackInSlot(absoluteSlot);
        // Write only if the stored stack is still the one captured before the callback.
        if (ItemStack.matches(current, expected) && !ItemStack.matches(current, normalized)) {
            storage.setStackInSlot(absoluteSlot, normalized);
            return true;
        }
        return false;
    }

    private static void withArmorCallbackFrame(ArmorCallbackFrame frame, Runnable runnable) {
        Deque<ArmorCallbackFrame> frames = ACTIVE_CALLBACK_ARMOR.get();
        if (frames == null) {
            frames = new ArrayDeque<>();
            ACTIVE_CALLBACK_ARMOR.set(frames);
        }
        frames.push(frame);
        try {
            runnable.run();
        } finally {
            // Pops the head; nested frames finish innermost first, so the head is this frame.
            frames.pop();
            if (frames.isEmpty()) ACTIVE_CALLBACK_ARMOR.remove();
        }
    }

    private static ArmorCallbackFrame callbackFrame(Player player) {
        Deque<ArmorCallbackFrame> frames = ACTIVE_CALLBACK_ARMOR.get();
        if (frames == null) return null;
        for (ArmorCallbackFrame frame : frames) {
            // The newest frame for this player wins when frames for several players are open.
            if (frame.player() == player) return frame;
        }
        return null;
    }

    private static ItemStack restoreIntrinsicDurability(ItemStack original, ItemStack working) {
        // Undamageable items are returned unchanged.
        if (!original.isDamageableItem()) return working;
        // Keep the original count and damage at least; a different item falls back to the original.
        if (working.isEmpty() || working.getItem() != original.getItem()) return original.copy();
        // Example: original count 1 and damage 10, working count 1 and damage 25, gives damage 10.
        // Working damage 5 is kept, so repairs during the callback stay. working is changed in
        // place.
        working.setCount(Math.max(original.getCount(), working.getCount()));
        if (working.getDamageValue() > original.getDamageValue()) working.setDamageValue(original.getDamageValue());
        return working;
    }

    /**
     * One effective Phantom piece: storage slot, armor slot, the inventory slot number passed to
     * inventoryTick (36 plus the armor index), and the stored stack reference.
     */
    private record PhantomArmorTickEntry(int absoluteSlot, EquipmentSlot slot, int inventorySlot, ItemStack stack)
        implements ArmorRenderSource {
    }

    private record ReadOnlyPhantomArmorProvider(int absoluteSlot, EquipmentSlot slot, ItemStack stack) {
    }

    private record ArmorResolutionFastSnapshot(long stamp, ArmorResolutionFastInputs inputs) {
    }

    /**
     * Recorded inputs of a fast stamp, kept separately so matches can compare each one with live
     * values instead of recomputing the hash.
     */
    private static final class ArmorResolutionFastInputs {
        private final long storageRevision;
        private final boolean clientFlagsIncluded;
        private final int clientFlags;
        private final int rulesFingerprint;
        private final int armorCore;
        private final int swordCore;
        private final int bowCore;
        private final PhantomStackResolutionState feet;
        private final PhantomStackResolutionState legs;
        private final PhantomStackResolutionState chest;
        private final PhantomStackResolutionState head;
        private final PhantomStackResolutionState mainHand;
        private final PhantomStackResolutionState offHand;

        private ArmorResolutionFastInputs(
            long storageRevision,
            boolean clientFlagsIncluded,
            int clientFlags,
            int rulesFingerprint,
            int armorCore,
            int swordCore,
            int bowCore,
            PhantomStackResolutionState feet,
            PhantomStackResolutionState legs,
            PhantomStackResolutionState chest,
            PhantomStackResolutionState head,
            PhantomStackResolutionState mainHand,
            PhantomStackResolutionState offHand
        ) {
            this.storageRevision = storageRevision;
            this.clientFlagsIncluded = clientFlagsIncluded;
            this.clientFlags = clientFlags;
            this.rulesFingerprint = rulesFingerprint;
            this.armorCore = armorCore;
            this.swordCore = swordCore;
            this.bowCore = bowCore;
            this.feet = feet;
            this.legs = legs;
            this.chest = chest;
            this.head = head;
            this.mainHand = mainHand;
            this.offHand = offHand;
        }

        private boolean matches(Player player, PhantomEquipmentStorage storage) {
            // Checks run cheapest first and stop at the first difference.
            if (storage.revision() != storageRevision) return false;
            boolean currentClientFlagsIncluded = player.level().isClientSide() && PhantomEquipmentClientStateBridge.owns(player);
            if (currentClientFlagsIncluded != clientFlagsIncluded) return false;
            if (currentClientFlagsIncluded && PhantomEquipmentClientStateBridge.flags() != clientFlags) return false;
            if (PhantomEquipmentConfig.effectiveRulesView(player).fingerprint().hashCode() != rulesFingerprint) return false;

            PhantomEquipmentCuriosHelper.CoreState cores = PhantomEquipmentCuriosHelper.coreState(player);
            if ((cores.armor() == null ? 0 : cores.armor().ordinal() + 1) != armorCore
                || (cores.sword() == null ? 0 : cores.sword().ordinal() + 1) != swordCore
                || (cores.bow() == null ? 0 : cores.bow().ordinal() + 1) != bowCore) return false;

            if (!feet.matches(PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.FEET))
                || !legs.matches(PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.LEGS))
                || !chest.matches(PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.CHEST))
                || !head.matches(PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.HEAD))
                || !mainHand.matches(player.getInventory().getSelected())) return false;
            ItemStack currentOffHand = player.getInventory().offhand.isEmpty()
                ? ItemStack.EMPTY
                : player.getInventory().offhand.getFirst();
            return offHand.matches(currentOffHand);
        }
    }

    private static final class ArmorResolution {
        /**
         * One resolved view of a player's effective Phantom Armor, valid for one tick and one
         * storage object, plus lazily built render and domain caches.
         */
        private final int tickCount;
        private final long fastStamp;
        private ArmorResolutionFastInputs fastInputs;
        private final PhantomEquipmentStorage storage;
        private final PhantomEquipmentValidator.EvaluationContext validation;
        private final List<PhantomArmorTickEntry> entriesBySlot;
        private final List<PhantomArmorTickEntry> tickEntries;
        /**
         * Volatile for the double-checked lazy build below.
         */
        private volatile PhantomEffectiveEquipmentDomain effectiveDomain;
        /**
         * The render cache fields are filled by visiblePhantomArmorRenderSnapshot and reset with
         * each new resolution.
         */
        private PhantomEquipmentVisualSettings renderSettings;
        private ArmorRenderBudget renderBudget;
        private String armorVisibilityFingerprint;
        private ArmorRenderSnapshot renderSnapshot;

        private ArmorResolution(
            int tickCount,
            long fastStamp,
            ArmorResolutionFastInputs fastInputs,
            PhantomEquipmentStorage storage,
            PhantomEquipmentValidator.EvaluationContext validation,
            List<PhantomArmorTickEntry> entriesBySlot,
            List<PhantomArmorTickEntry> tickEntries
        ) {
            this.tickCount = tickCount;
            this.fastStamp = fastStamp;
            this.fastInputs = fastInputs;
            this.storage = storage;
            this.validation = validation;
            this.entriesBySlot = entriesBySlot;
            this.tickEntries = tickEntries;
        }

        private PhantomEffectiveEquipmentDomain effectiveDomain(Player player) {
            // A domain already built for this resolution is returned after checking it belongs to
            // this thread.
            PhantomEffectiveEquipmentDomain cached = effectiveDomain;
            if (cached != null) {
                cached.assertOwnerThread();
                return cached;
            }
            // The cast requires the player object to implement the carrier interface; otherwise it
            // throws ClassCastException.
            PhantomEffectiveEquipmentDomainCarrier carrier = (PhantomEffectiveEquipmentDomainCarrier) player;
            PhantomEffectiveEquipmentDomain attached = carrier.phantomEquipment$getEffectiveEquipmentDomain();
            // A domain attached to the player earlier is reused when its scope (stamp, tick,
            // storage) matches and it belongs to this thread.
            if (attached != null
                && attached.matchesCacheScope(fastStamp, tickCount, storage)
                && attached.isOwnerThread()) {
                effectiveDomain = attached;
                return attached;
            }
            // Rechecked under the lock so two threads do not both build and attach a domain.
            synchronized (this) {
                if (effectiveDomain != null) {
                    effectiveDomain.assertOwnerThread();
                    return effectiveDomain;
                }
                List<PhantomEffectiveEquipmentDomain.ResolvedProvider> providers = new ArrayList<>(entriesBySlot.size());
                for (PhantomArmorTickEntry entry : entriesBySlot) {
                    providers.add(PhantomEffectiveEquipmentDomain.resolvedProvider(entry.absoluteSlot(), entry.slot(), entry.stack()));
                }
                effectiveDomain = PhantomEffectiveEquipmentDomain.captureScoped(
                    fastStamp,
                    tickCount,
                    storage,
                    slot -> PhantomEquipmentVirtualEquipment.rawArmorStack(player, slot),
                    providers
                );
                // Attaching the domain to the player lets a later resolution with the same scope
                // reuse it.
                carrier.phantomEquipment$setEffectiveEquipmentDomain(effectiveDomain);
                return effectiveDomain;
            }
        }

        private boolean matchesFast(int candidateTickCount, long candidateFastStamp, PhantomEquipmentStorage candidateStorage) {
            // Matches the stamp only, without looking at individual inputs.
            return tickCount == candidateTickCount
                && fastStamp == candidateFastStamp
                && storage == candidateStorage;
        }

        private boolean matchesCheap(int candidateTickCount, Player player, PhantomEquipmentStorage candidateStorage) {
            // Matches each recorded input against live values, skipping the fast-snapshot build.
            return tickCount == candidateTickCount
                && storage == candidateStorage
                && fastInputs.matches(player, candidateStorage);
        }

        private void refreshFastInputs(ArmorResolutionFastInputs replacement) {
            fastInputs = replacement;
        }
    }

    record EffectiveArmorProviderSnapshot(
        PhantomEquipmentStorage storage,
        long generation,
        PhantomEquipmentValidator.EvaluationContext validation,
        PhantomEffectiveEquipmentDomain domain
    ) {
        EffectiveArmorProviderSnapshot {
            Objects.requireNonNull(storage, "storage");
            Objects.requireNonNull(domain, "domain");
        }
    }

    private static final class ArmorTickBudgetState {
        /**
         * Long.MIN_VALUE marks that no signature or warning has been recorded yet.
         */
        private long candidateSignature = Long.MIN_VALUE;
        private int cursor;
        private long lastWarningGameTime = Long.MIN_VALUE;
        private long lastRejectedWriteWarningGameTime = Long.MIN_VALUE;
    }

    private record ArmorRenderSnapshot(List<PhantomArmorRenderEntry> entries, List<PhantomArmorRenderPass> passes) {
    }

    private record RemoteArmorRenderSnapshot(
        List<PhantomArmorRenderEntry> sourceEntries,
        ArmorRenderBudget renderBudget,
        ArmorRenderSnapshot snapshot
    ) {
    }

    private record ArmorRenderBudget(int maxPieces, int maxPasses) {
    }

    public record PhantomArmorEntry(int absoluteSlot, EquipmentSlot slot, ItemStack stack) {
        /**
         * Public entry that keeps its own copy of the stack.
         */
        public PhantomArmorEntry {
            // Copies on construction and returns a fresh copy on each read, so callers cannot
            // change the entry's stack.
            Objects.requireNonNull(slot, "slot");
            Objects.requireNonNull(stack, "stack");
            stack = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        }

        @Override
        public ItemStack stack() {
            return stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        }
    }

    public record PhantomArmorRenderEntry(
        int absoluteSlot,
        EquipmentSlot slot,
        ItemStack stack
    ) implements ArmorRenderSource {
    }

    /**
     * Visitor for read-only Phantom Armor providers.
     */
    @FunctionalInterface
    public interface ReadOnlyPhantomArmorVisitor {
        void accept(int absoluteSlot, EquipmentSlot slot, ItemStack stack);
    }

    interface ArmorRenderSource {
        /**
         * Common shape of tick and render entries, which lets copyArmorRenderPasses accept either.
         */
        int absoluteSlot();

        EquipmentSlot slot();

        ItemStack stack();
    }

    public record PhantomArmorRenderPass(
        int armorColumn,
        List<PhantomArmorRenderEntry> entries
    ) {
        public PhantomArmorRenderPass {
            // Rejects empty passes, non-armor slots, entries from another column (unless the
            // column is negative) and duplicate slots.
            List<PhantomArmorRenderEntry> copiedEntries = List.copyOf(entries);
            if (copiedEntries.isEmpty()) throw new IllegalArgumentException("A Phantom Armor render pass cannot be empty");
            EnumSet<EquipmentSlot> occupiedSlots = EnumSet.noneOf(EquipmentSlot.class);
            ItemStack[] armorView = new ItemStack[ARMOR_ITERATION_ORDER.length];
            Arrays.fill(armorView, ItemStack.EMPTY);
            for (PhantomArmorRenderEntry entry : copiedEntries) {
                if (entry.slot().getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
                    throw new IllegalArgumentException("A Phantom Armor render pass cannot contain " + entry.slot());
                }
                // A negative column skips the column check.
                if (armorColumn >= 0 && PhantomEquipmentVirtualEquipment.armorColumn(entry.absoluteSlot()) != armorColumn) {
                    throw new IllegalArgumentException("Phantom Armor render entry belongs to a different column");
                }
                if (!occupiedSlots.add(entry.slot())) {
                    throw new IllegalArgumentException("A Phantom Armor render pass cannot contain duplicate "
                        + entry.slot() + " pieces");
                }
                armorView[entry.slot().getIndex()] = entry.stack();
            }
            List<ItemStack> immutableArmorView = new ArrayList<>(ARMOR_ITERATION_ORDER.length);
            for (EquipmentSlot slot : ARMOR_ITERATION_ORDER) immutableArmorView.add(armorView[slot.getIndex()]);
            // entries is replaced with a RenderPassEntries list that also carries the foot-to-head
            // armor view; armorView() relies on this cast.
            entries = new RenderPassEntries(copiedEntries, List.copyOf(immutableArmorView));
        }

        PhantomArmorRenderEntry entry(EquipmentSlot slot) {
            // Non-armor slots have no entry; armor slots are found by a linear scan of at most
            // four entries.
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return null;
            for (PhantomArmorRenderEntry entry : entries) if (entry.slot() == slot) return entry;
            return null;
        }

        public ItemStack stack(EquipmentSlot slot) {
            PhantomArmorRenderEntry entry = entry(slot);
            return entry == null ? ItemStack.EMPTY : entry.stack();
        }

        public List<ItemStack> armorView() {
            return ((RenderPassEntries) entries).armorView();
        }
    }

    private static final class RenderPassEntries extends AbstractList<PhantomArmorRenderEntry> {
        /**
         * Read-only list of the pass's entries that also holds the four-slot armor view;
         * AbstractList rejects add and set by default.
         */
        private final List<PhantomArmorRenderEntry> entries;
        private final List<ItemStack> armorView;

        private RenderPassEntries(List<PhantomArmorRenderEntry> entries, List<ItemStack> armorView) {
            this.entries = entries;
            this.armorView = armorView;
        }

        @Override
        public PhantomArmorRenderEntry get(int index) {
            return entries.get(index);
        }

        @Override
        public int size() {
            return entries.size();
        }

        private List<ItemStack> armorView() {
            return armorView;
        }
    }

    private record ArmorIterableProvider(ItemStack visibleStack, PhantomEffectiveEquipmentDomain.ProviderDescriptor phantomProvider) {
    }

    private static final class ReconciledArmorIterable implements Iterable<ItemStack> {
        /**
         * Iterable returned by visibleArmorSlots. Plain iteration yields the captured stacks,
         * while forEach and spliterator revalidate Phantom providers against live storage and run
         * the action inside a callback frame.
         */
        private final Player player;
        private final PhantomEffectiveEquipmentDomain domain;
        private final PhantomEquipmentStorage frozenStorage;
        private final long initialGeneration;
        private final PhantomEquipmentValidator.EvaluationContext initialValidation;
        private final List<ArmorIterableProvider> providers;

        private ReconciledArmorIterable(Player player, EffectiveArmorProviderSnapshot snapshot, List<ArmorIterableProvider> providers) {
            this.player = Objects.requireNonNull(player, "player");
            Objects.requireNonNull(snapshot, "snapshot");
            this.domain = snapshot.domain();
            this.frozenStorage = snapshot.storage();
            this.initialGeneration = snapshot.generation();
            this.initialValidation = snapshot.validation();
            this.domain.assertOwnerThread();
            this.providers = List.copyOf(providers);
        }

        @Override
        public Iterator<ItemStack> iterator() {
            // Plain iteration returns the visible stacks captured at creation, without
            // revalidation or callbacks.
            return new Iterator<>() {
                private int index;

                @Override
                public boolean hasNext() {
                    return index < providers.size();
                }

                @Override
                public ItemStack next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return providers.get(index++).visibleStack();
                }
            };
        }

        @Override
        public void forEach(Consumer<? super ItemStack> action) {
            Objects.requireNonNull(action, "action");
            // One batch per forEach call shares validation across all providers.
            PhantomArmorCallbackBatch callbackBatch = newCallbackBatch();
            for (ArmorIterableProvider provider : providers) {
                acceptProvider(callbackBatch, provider, action);
            }
        }

        @Override
        public Spliterator<ItemStack> spliterator() {
            // The batch is created when the spliterator is created and shared by all of its
            // advances.
            PhantomArmorCallbackBatch callbackBatch = newCallbackBatch();
            return new Spliterators.AbstractSpliterator<>(providers.size(), Spliterator.ORDERED | Spliterator.NONNULL) {
                private int index;

                @Override
                public boolean tryAdvance(Consumer<? super ItemStack> action) {
                    Objects.requireNonNull(action, "action");
                    while (index < providers.size()) {
                        // Rejected providers are skipped, so one advance may consume several
                        // entries.
                        if (acceptProvider(callbackBatch, providers.get(index++), action)) return true;
                    }
                    return false;
                }

                @Override
                public Spliterator<ItemStack> trySplit() {
                    // No splitting: providers are processed in order on one thread.
                    return null;
                }
            };
        }

        private boolean acceptProvider(
            PhantomArmorCallbackBatch callbackBatch,
            ArmorIterableProvider provider,
            Consumer<? super ItemStack> action
        ) {
            PhantomEffectiveEquipmentDomain.ProviderDescriptor descriptor = provider.phantomProvider();
            if (descriptor == null) {
                action.accept(provider.visibleStack());
                return true;
            }
            PhantomEquipmentStorage storage = storageForRead(player);
            // Storage replaced since the snapshot, or not accepted by the domain, rejects the
            // provider.
            if (storage != frozenStorage || !domain.acceptsSourceIdentity(storage)) return false;
            PhantomEquipmentValidator.EvaluationContext validation = callbackBatch.validation();
            ItemStack live = storage.getStackInSlot(descriptor.absoluteSlot());
            // The live stack must still match the frozen provider and remain effective.
            if (!domain.matchesFrozenProvider(descriptor.key(), live)
                || !PhantomEquipmentValidator.canRemainEffective(validation, descriptor.absoluteSlot(), live)) {
                return false;
            }
            PhantomEffectiveEquipmentDomain.ColumnDescriptor column = domain.columnDescriptor(descriptor.armorColumn());
            if (column == null) return false;
            // allowed holds the column's siblings that still match and are effective, limiting
            // which slots the callback frame projects.
            Set<Integer> allowed = new HashSet<>();
            for (PhantomEffectiveEquipmentDomain.ProviderDescriptor sibling : column.providers()) {
                ItemStack siblingStack = storage.getStackInSlot(sibling.absoluteSlot());
                if (domain.matchesFrozenProvider(sibling.key(), siblingStack)
                    && PhantomEquipmentValidator.canRemainEffective(validation, sibling.absoluteSlot(), siblingStack)) {
                    allowed.add(sibling.absoluteSlot());
                }
            }
            return runStoredArmorCallback(
                player,
                validation,
                descriptor.equipmentSlot(),
                descriptor.absoluteSlot(),
                live,
                Set.copyOf(allowed),
                domain,
                callbackBatch,
                action::accept
            );
        }

        private PhantomArmorCallbackBatch newCallbackBatch() {
            // Each batch starts from the validation and generation captured with the snapshot.
            return new PhantomArmorCallbackBatch(player, domain, frozenStorage, initialGeneration, initialValidation);
        }
    }

    private record ArmorTransitionResult(boolean emitted, ItemStack announcedTo) {
    }

    private record ArmorCallbackFrame(
        Player player,
        PhantomEquipmentValidator.EvaluationContext validation,
        PhantomArmorCallbackBatch callbackBatch,
        List<ItemStack> rootPhysicalArmor,
        List<ItemStack> armorView,
        List<ItemStack> sourceOriginals,
        int[] sourceSlots,
        boolean fullEnhancements,
        PhantomEffectiveEquipmentDomain frozenDomain,
        boolean exclusiveProjection,
        java.util.concurrent.atomic.AtomicReference<List<ItemStack>> aggregateIteration
    ) {
    }

    record ActiveArmorDurabilityContext(
        Player player,
        EquipmentSlot slot,
        PhantomEquipmentRules.DurabilityMode durabilityMode,
        boolean inheritWornArmorDurabilityEnchantments,
        ItemStack wornArmorStack
    ) {
    }

    private record WornArmorDurabilitySnapshot(Player player, List<ItemStack> armor) {
    }

    /**
     * Result of a render-layer probe: whether a replay was claimed, whether an action ran after the claim,
     * and the claimed armor slot mask.
     */
    public record ArmorRenderLayerProbeResult(boolean replayClaimed, boolean actionExecuted, int armorSlotMask) {
        public ArmorRenderLayerProbeResult {
            // Keeps only the four armor bits; for example 0b10110 becomes 0b0110.
            armorSlotMask &= 0b1111;
        }
    }

    private static final class ArmorRenderLayerProbeFrame {
        /**
         * Mutable state of one probe; claims accumulate into the mask, and an action counts only
         * after a claim.
         */
        private final Player player;
        private final Object renderLayer;
        private int armorSlotMask;
        private boolean replayClaimed;
        private boolean actionExecuted;

        private ArmorRenderLayerProbeFrame(Player player, Object renderLayer) {
            this.player = player;
            this.renderLayer = renderLayer;
        }

        private boolean matches(Player candidatePlayer, Object candidateLayer) {
            return player == candidatePlayer && renderLayer == candidateLayer;
        }

        private boolean matchesPlayer(Player candidate) {
            return player == candidate;
        }

        private void claim(int slotMask) {
            // Only the low four bits are kept, and a claim with none of them set is ignored, so it
            // cannot mark a replay.
            int sanitized = slotMask & 0b1111;
            if (sanitized == 0) return;
            replayClaimed = true;
            armorSlotMask |= sanitized;
        }

        private void markAction() {
            // Actions before any claim are not recorded.
            if (replayClaimed) actionExecuted = true;
        }

        private ArmorRenderLayerProbeResult result() {
            return new ArmorRenderLayerProbeResult(replayClaimed, actionExecuted, armorSlotMask);
        }
    }

    private record PhantomArmorContext(Player player, PhantomArmorRenderPass pass) {
        /**
         * A single render pass bound to one player, matched by reference.
         */
        boolean matches(Player candidate) {
            return player == candidate;
        }

        ItemStack stack(EquipmentSlot slot) {
            return pass.stack(slot);
        }

        ItemStack stackAt(int armorIndex) {
            // Indices outside 0..3 read as empty.
            if (armorIndex < 0 || armorIndex >= ARMOR_ITERATION_ORDER.length) return ItemStack.EMPTY;
            return stack(ARMOR_ITERATION_ORDER[armorIndex]);
        }

        List<ItemStack> armorView() {
            return pass.armorView();
        }
    }

    private record ElytraProvider(
        WeakReference<LivingEntity> entityReference,
        ElytraProviderKind kind,
        int absoluteSlot,
        ItemStack stack
    ) {
        private static ElytraProvider of(LivingEntity entity, ElytraProviderKind kind, int absoluteSlot, ItemStack stack) {
            return new ElytraProvider(new WeakReference<>(entity), kind, absoluteSlot, stack);
        }

        private boolean matches(LivingEntity entity) {
            return entityReference.get() == entity;
        }
    }

    private enum ElytraProviderKind {
        /**
         * SELECTED is the caller's stack, PHYSICAL the worn chest stack, and PHANTOM a stored
         * provider that is revalidated before ticking.
         */
        SELECTED,
        PHYSICAL,
        PHANTOM
    }
}
