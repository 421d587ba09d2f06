/*
 * Freezes one moment of an entity's armor: the four physical armor stacks read from a slot
 * function, plus a set of phantom provider stacks keyed by PhantomArmorProviderId. Each stack is
 * kept as the domain's own copy, unless the caller hands over stacks that are already detached.
 * The constructor orders providers by absolute slot and numbers them both globally and within
 * their armor slot. It then groups them into columns by the key's armor column, and each column
 * holds at most one provider per armor slot. Owner-thread accessors expose the internal stacks
 * directly or resolve a column's stack per slot, falling back to physical armor, while snapshot()
 * builds a copy-on-read view. The capturing thread owns the domain, and the stack-reading methods
 * and snapshot() check it first.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Capture of physical armor and effective phantom armor providers, owned by the capturing thread. */
public final class PhantomEffectiveEquipmentDomain {

    public static final int PHYSICAL_ARMOR_COLUMN = -1;

    /**
     * Fixed order of the four armor slots; its length sizes every per-slot array, while entries
     * are stored by armorIndex, not by position in this array.
     */
    private static final EquipmentSlot[] ARMOR_ORDER = new EquipmentSlot[] {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD };

    /**
     * Thread that ran the constructor; assertOwnerThread compares against it by identity.
     */
    private final Thread ownerThread;
    private final long generation;
    /**
     * Tick the capture was scoped to, or Integer.MIN_VALUE from the unscoped factories; only
     * matchesCacheScope reads it.
     */
    private final int captureTick;
    /**
     * Compared by reference, not equals; null marks an unscoped capture, which
     * acceptsSourceIdentity lets match any source.
     */
    private final Object sourceIdentity;
    /**
     * Indexed by armorIndex; each entry is a detached copy or ItemStack.EMPTY, never null.
     */
    private final ItemStack[] physicalArmor;
    /**
     * Indexed by global ordinal, so position follows the ascending absolute-slot sort.
     */
    private final ProviderNode[] providers;
    /**
     * Per armor index, that slot's providers in global order, so an element's position equals its
     * slot ordinal.
     */
    private final ProviderNode[][] providersBySlot;
    private final CoherentColumn[] columns;
    /**
     * Maps an armor column value to its position in columns, which runs in ascending column order.
     */
    private final Map<Integer, Integer> columnIndices;
    private final Map<PhantomArmorProviderId, ProviderNode> providersByKey;
    private final Set<PhantomArmorProviderId> frozenMembership;
    private final List<ProviderDescriptor> descriptors;
    private final List<List<ProviderDescriptor>> descriptorsBySlot;
    private final List<ColumnDescriptor> columnDescriptors;
    /**
     * Built once on demand by legacyColumnSnapshots; volatile so the unsynchronized first read
     * sees a fully built list.
     */
    private volatile List<PhantomEquipmentApi.ArmorColumnSnapshot> legacyColumnSnapshots;

    private PhantomEffectiveEquipmentDomain(long generation,
                                            int captureTick,
                                            Object sourceIdentity,
                                            Function<EquipmentSlot, ItemStack> physicalSource,
                                            Iterable<ResolvedProvider> resolvedProviders,
                                            boolean adoptDetachedProviderStacks) {
        ownerThread = Thread.currentThread();
        this.generation = generation;
        this.captureTick = captureTick;
        this.sourceIdentity = sourceIdentity;
        Objects.requireNonNull(physicalSource, "physicalSource");
        Objects.requireNonNull(resolvedProviders, "resolvedProviders");

        physicalArmor = new ItemStack[ARMOR_ORDER.length];
        for (EquipmentSlot slot : ARMOR_ORDER) {
            // A null from the source aborts the capture; an empty stack is allowed and is stored
            // as ItemStack.EMPTY.
            ItemStack stack = Objects.requireNonNull(physicalSource.apply(slot),
                    "physical armor stack for " + slot);
            physicalArmor[armorIndex(slot)] = detachedCopy(stack);
        }

        List<ResolvedProvider> ordered = new ArrayList<>();
        resolvedProviders.forEach(provider -> ordered.add(Objects.requireNonNull(provider, "provider")));
        // List.sort is stable, so providers sharing an absolute slot keep the caller's iteration
        // order; e.g. absolute slots 7, 2, 5 come out as 2, 5, 7 with global ordinals 0, 1, 2.
        ordered.sort(Comparator.comparingInt(provider -> provider.key().absoluteSlot()));

        providers = new ProviderNode[ordered.size()];
        providersBySlot = new ProviderNode[ARMOR_ORDER.length][];
        Map<PhantomArmorProviderId, ProviderNode> keyed = new LinkedHashMap<>();
        List<List<ProviderNode>> nodesBySlot = new ArrayList<>(ARMOR_ORDER.length);
        for (int index = 0; index < ARMOR_ORDER.length; index++) nodesBySlot.add(new ArrayList<>());

        for (int globalOrdinal = 0; globalOrdinal < ordered.size(); globalOrdinal++) {
            ResolvedProvider resolved = ordered.get(globalOrdinal);
            PhantomArmorProviderId key = resolved.key();
            ItemStack sourceStack = resolved.stack();
            // Unlike physical armor, a provider must hold an item; a slot without one is expressed
            // by leaving the provider out.
            if (sourceStack.isEmpty()) {
                throw new IllegalArgumentException("An effective provider cannot be empty: " + key);
            }
            // Keys compare by equals, so the whole capture fails on the second occurrence of a
            // key.
            if (keyed.containsKey(key)) {
                throw new IllegalArgumentException("Duplicate effective provider: " + key);
            }
            int slotIndex = armorIndex(key.equipmentSlot());
            // The slot ordinal is the count of providers already placed in this armor slot;
            // because iteration follows global order, slot ordinals rise with absolute slot.
            int slotOrdinal = nodesBySlot.get(slotIndex).size();
            ProviderDescriptor descriptor = new ProviderDescriptor(key, globalOrdinal, slotOrdinal);
            // Adopting skips the copy, so the caller must not keep mutating those stacks;
            // captureDetachedColumns is the only factory that passes true.
            ItemStack ownedStack = adoptDetachedProviderStacks ? sourceStack : detachedCopy(sourceStack);
            ProviderNode node = new ProviderNode(descriptor, ownedStack);
            providers[globalOrdinal] = node;
            nodesBySlot.get(slotIndex).add(node);
            keyed.put(key, node);
        }

        List<List<ProviderDescriptor>> descriptorSlots = new ArrayList<>(ARMOR_ORDER.length);
        for (int slotIndex = 0; slotIndex < ARMOR_ORDER.length; slotIndex++) {
            List<ProviderNode> slotNodes = nodesBySlot.get(slotIndex);
            providersBySlot[slotIndex] = slotNodes.toArray(ProviderNode[]::new);
            descriptorSlots.add(slotNodes.stream().map(ProviderNode::descriptor).toList());
        }
        // The flat and per-slot descriptor lists are unmodifiable and are shared as-is with every
        // ReadOnlySnapshot.
        descriptorsBySlot = List.copyOf(descriptorSlots);
        descriptors = Arrays.stream(providers).map(ProviderNode::descriptor).toList();
        providersByKey = Collections.unmodifiableMap(keyed);
        // Membership gets its own set in global insertion order, separate from the key-to-node
        // map.
        frozenMembership = Collections.unmodifiableSet(new LinkedHashSet<>(keyed.keySet()));

        // TreeMap makes column order ascending by armor column; within a column providers stay in
        // global order because providers is iterated in that order.
        TreeMap<Integer, List<ProviderNode>> grouped = new TreeMap<>();
        for (ProviderNode provider : providers) {
            grouped.computeIfAbsent(provider.descriptor().armorColumn(), __ -> new ArrayList<>()).add(provider);
        }
        columns = new CoherentColumn[grouped.size()];
        Map<Integer, Integer> indices = new LinkedHashMap<>();
        List<ColumnDescriptor> publicColumns = new ArrayList<>(grouped.size());
        int columnIndex = 0;
        for (Map.Entry<Integer, List<ProviderNode>> entry : grouped.entrySet()) {
            // CoherentColumn throws if two providers in one column share an armor slot, which
            // fails the whole capture.
            CoherentColumn column = new CoherentColumn(entry.getKey(), entry.getValue());
            columns[columnIndex] = column;
            indices.put(entry.getKey(), columnIndex);
            publicColumns.add(column.descriptor());
            columnIndex++;
        }
        columnIndices = Collections.unmodifiableMap(indices);
        columnDescriptors = List.copyOf(publicColumns);
    }

    /**
     * Unscoped capture: with the Integer.MIN_VALUE tick and null source, matchesCacheScope only
     * matches a candidate passing that same tick and null, while acceptsSourceIdentity accepts any
     * source.
     */
    static PhantomEffectiveEquipmentDomain capture(long generation,
                                                   Function<EquipmentSlot, ItemStack> physicalSource,
                                                   Iterable<ResolvedProvider> providers) {
        return new PhantomEffectiveEquipmentDomain(generation, Integer.MIN_VALUE, null,
                physicalSource, providers, false);
    }

    /**
     * Scoped capture for cache reuse; the source identity is mandatory and is later compared by
     * reference.
     */
    static PhantomEffectiveEquipmentDomain captureScoped(long generation,
                                                         int captureTick,
                                                         Object sourceIdentity,
                                                         Function<EquipmentSlot, ItemStack> physicalSource,
                                                         Iterable<ResolvedProvider> providers) {
        return new PhantomEffectiveEquipmentDomain(generation, captureTick,
                Objects.requireNonNull(sourceIdentity, "sourceIdentity"),
                physicalSource, providers, false);
    }

    /**
     * Rebuilds a domain from exported column snapshots, adopting their entry stacks without
     * copying them.
     */
    static PhantomEffectiveEquipmentDomain captureDetachedColumns(long generation,
                                                                  Function<EquipmentSlot, ItemStack> physicalSource,
                                                                  Iterable<PhantomEquipmentApi.ArmorColumnSnapshot> detachedColumns) {
        Objects.requireNonNull(detachedColumns, "detachedColumns");
        List<ResolvedProvider> providers = new ArrayList<>();
        for (PhantomEquipmentApi.ArmorColumnSnapshot column : detachedColumns) {
            Objects.requireNonNull(column, "column");
            for (PhantomEquipmentApi.ArmorEntrySnapshot entry : column.entries()) {
                // Each entry's column comes from the key rebuilt from its absolute slot and
                // equipment slot, not from column.armorColumn(), so the regrouping depends only on
                // what the key reports.
                providers.add(new ResolvedProvider(PhantomArmorProviderId.of(entry.absoluteSlot(), entry.slot()),
                        entry.stack()));
            }
        }
        return new PhantomEffectiveEquipmentDomain(generation, Integer.MIN_VALUE, null,
                physicalSource, providers, true);
    }

    /**
     * Builds a constructor input; a null stack is rejected by ResolvedProvider, while emptiness is
     * only rejected later during capture.
     */
    static ResolvedProvider resolvedProvider(int absoluteSlot, EquipmentSlot slot, ItemStack stack) {
        return new ResolvedProvider(PhantomArmorProviderId.of(absoluteSlot, slot), stack);
    }

    public long generation() {
        return generation;
    }

    /**
     * All three must agree, with the source identity compared by reference; an unscoped capture
     * only matches candidates passing Integer.MIN_VALUE and null.
     */
    boolean matchesCacheScope(long candidateGeneration, int candidateTick, Object candidateSourceIdentity) {
        return generation == candidateGeneration && captureTick == candidateTick
                && sourceIdentity == candidateSourceIdentity;
    }

    /**
     * A scoped domain accepts only the exact same source object; an unscoped one accepts any,
     * including null.
     */
    boolean acceptsSourceIdentity(Object candidateSourceIdentity) {
        return sourceIdentity == null || sourceIdentity == candidateSourceIdentity;
    }

    public boolean isOwnerThread() {
        return Thread.currentThread() == ownerThread;
    }

    /**
     * Throws rather than returning false; it guards every method that hands out internal stacks or
     * descriptors by slot.
     */
    public void assertOwnerThread() {
        if (!isOwnerThread()) {
            throw new IllegalStateException("Effective equipment domain belongs to thread "
                    + ownerThread.getName() + ", not " + Thread.currentThread().getName());
        }
    }

    public int providerCount() {
        return providers.length;
    }

    /**
     * A non-armor slot throws IllegalArgumentException via armorIndex.
     */
    public int providerCount(EquipmentSlot slot) {
        return providersBySlot[armorIndex(slot)].length;
    }

    public int columnCount() {
        return columns.length;
    }

    public List<ProviderDescriptor> descriptors() {
        return descriptors;
    }

    public List<ProviderDescriptor> descriptors(EquipmentSlot slot) {
        return descriptorsBySlot.get(armorIndex(slot));
    }

    public List<ColumnDescriptor> columnDescriptors() {
        return columnDescriptors;
    }

    /**
     * Returns null for a column that has no providers, whereas the private column() throws in that
     * case.
     */
    public ColumnDescriptor columnDescriptor(int armorColumn) {
        Integer index = columnIndices.get(armorColumn);
        return index == null ? null : columns[index].descriptor();
    }

    public Set<PhantomArmorProviderId> frozenMembership() {
        return frozenMembership;
    }

    /**
     * Accepts null and does no owner-thread check, since it reads only the unmodifiable key map.
     */
    public boolean contains(PhantomArmorProviderId key) {
        return key != null && providersByKey.containsKey(key);
    }

    /**
     * Compares the live stack with the frozen copy using ItemStack.matches; an unknown key or a
     * null argument yields false rather than an exception.
     */
    boolean matchesFrozenProvider(PhantomArmorProviderId key, ItemStack liveStack) {
        assertOwnerThread();
        if (key == null || liveStack == null) return false;
        ProviderNode provider = providersByKey.get(key);
        return provider != null && ItemStack.matches(liveStack, provider.stack());
    }

    /**
     * Copies each stack once, then shares each ProviderSnapshot across the flat, per-slot and
     * per-column views, so a provider is the same object in all three.
     */
    public ReadOnlySnapshot snapshot() {
        assertOwnerThread();
        // One array of physical copies is shared by the snapshot and every ColumnSnapshot; nothing
        // writes to it afterwards, and readers receive further copies.
        ItemStack[] physicalCopies = copyStacks(physicalArmor);
        ProviderSnapshot[] providerCopies = new ProviderSnapshot[providers.length];
        for (ProviderNode provider : providers) {
            int ordinal = provider.descriptor().globalOrdinal();
            // Stored at its global ordinal, which matches the loop position because providers is
            // indexed by it.
            providerCopies[ordinal] = new ProviderSnapshot(provider.descriptor(), detachedCopy(provider.stack()));
        }
        ProviderSnapshot[][] snapshotsBySlot = new ProviderSnapshot[ARMOR_ORDER.length][];
        for (int slotIndex = 0; slotIndex < ARMOR_ORDER.length; slotIndex++) {
            ProviderNode[] slotProviders = providersBySlot[slotIndex];
            ProviderSnapshot[] slotCopies = new ProviderSnapshot[slotProviders.length];
            for (int index = 0; index < slotProviders.length; index++) {
                slotCopies[index] = providerCopies[slotProviders[index].descriptor().globalOrdinal()];
            }
            snapshotsBySlot[slotIndex] = slotCopies;
        }
        List<ColumnSnapshot> columnCopies = new ArrayList<>(columns.length);
        for (CoherentColumn column : columns) {
            // Slots without a phantom provider stay null, which ColumnSnapshot reads as a fallback
            // to physical armor.
            ProviderSnapshot[] phantomBySlot = new ProviderSnapshot[ARMOR_ORDER.length];
            for (EquipmentSlot slot : ARMOR_ORDER) {
                ProviderNode provider = column.provider(slot);
                if (provider != null) {
                    phantomBySlot[armorIndex(slot)] = providerCopies[provider.descriptor().globalOrdinal()];
                }
            }
            columnCopies.add(new ColumnSnapshot(column.descriptor(), physicalCopies, phantomBySlot));
        }
        return new ReadOnlySnapshot(generation, physicalCopies, providerCopies, snapshotsBySlot,
                columnCopies, descriptors, descriptorsBySlot, frozenMembership);
    }

    // These accessors return the internal stacks themselves, not copies.
    ItemStack physicalStackReference(EquipmentSlot slot) {
        assertOwnerThread();
        return physicalArmor[armorIndex(slot)];
    }

    /**
     * providerIndex is the slot ordinal; an index outside that slot's provider count throws
     * ArrayIndexOutOfBoundsException.
     */
    ProviderDescriptor providerDescriptor(EquipmentSlot slot, int providerIndex) {
        assertOwnerThread();
        return providersBySlot[armorIndex(slot)][providerIndex].descriptor();
    }

    ItemStack providerStackReference(EquipmentSlot slot, int providerIndex) {
        assertOwnerThread();
        return providersBySlot[armorIndex(slot)][providerIndex].stack();
    }

    /**
     * An unknown or null key yields ItemStack.EMPTY rather than null.
     */
    ItemStack providerStackReference(PhantomArmorProviderId key) {
        assertOwnerThread();
        ProviderNode provider = providersByKey.get(key);
        return provider == null ? ItemStack.EMPTY : provider.stack();
    }

    /**
     * Throws for an unknown column; returns null when the column leaves this slot to physical
     * armor.
     */
    ProviderDescriptor coherentColumnProvider(int armorColumn, EquipmentSlot slot) {
        assertOwnerThread();
        CoherentColumn column = column(armorColumn);
        ProviderNode provider = column.provider(slot);
        return provider == null ? null : provider.descriptor();
    }

    /**
     * Resolves what a column wears in one slot: e.g. a column with only a CHEST provider returns
     * that provider's stack for CHEST and the physical stacks for FEET, LEGS and HEAD.
     */
    ItemStack coherentColumnStackReference(int armorColumn, EquipmentSlot slot) {
        assertOwnerThread();
        CoherentColumn column = column(armorColumn);
        ProviderNode provider = column.provider(slot);
        return provider == null ? physicalArmor[armorIndex(slot)] : provider.stack();
    }

    /**
     * The first call builds the list and later calls return the cached one; entries carry the
     * domain's own provider stacks, not copies, in global order within each column.
     */
    List<PhantomEquipmentApi.ArmorColumnSnapshot> legacyColumnSnapshots() {
        assertOwnerThread();
        List<PhantomEquipmentApi.ArmorColumnSnapshot> cached = legacyColumnSnapshots;
        if (cached != null) return cached;
        synchronized (this) {
            // Rechecks inside the lock so that two callers arriving together build the list only
            // once.
            if (legacyColumnSnapshots != null) return legacyColumnSnapshots;
            List<PhantomEquipmentApi.ArmorColumnSnapshot> snapshots = new ArrayList<>(columns.length);
            for (CoherentColumn column : columns) {
                List<PhantomEquipmentApi.ArmorEntrySnapshot> entries = new ArrayList<>(column.descriptor().providerCount());
                for (ProviderDescriptor provider : column.descriptor().providers()) {
                    entries.add(new PhantomEquipmentApi.ArmorEntrySnapshot(provider.absoluteSlot(),
                            provider.equipmentSlot(), providersByKey.get(provider.key()).stack()));
                }
                snapshots.add(new PhantomEquipmentApi.ArmorColumnSnapshot(column.descriptor().armorColumn(), entries));
            }
            legacyColumnSnapshots = List.copyOf(snapshots);
            return legacyColumnSnapshots;
        }
    }

    private CoherentColumn column(int armorColumn) {
        Integer index = columnIndices.get(armorColumn);
        if (index == null) throw new IllegalArgumentException("Unknown effective armor column: " + armorColumn);
        return columns[index];
    }

    /**
     * Rejects null and any slot that PhantomEquipmentPart does not map, then uses the slot's own
     * index, which must lie in 0..3 to fit the four-element arrays here.
     */
    private static int armorIndex(EquipmentSlot slot) {
        PhantomEquipmentPart part = PhantomEquipmentPart.fromEquipmentSlot(Objects.requireNonNull(slot, "slot"));
        if (part == null) throw new IllegalArgumentException("Not a humanoid armor slot: " + slot);
        return slot.getIndex();
    }

    /**
     * Turns every empty stack into the shared ItemStack.EMPTY and copies anything else.
     */
    private static ItemStack detachedCopy(ItemStack stack) {
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    private static ItemStack[] copyStacks(ItemStack[] stacks) {
        ItemStack[] result = new ItemStack[stacks.length];
        for (int index = 0; index < stacks.length; index++) result[index] = detachedCopy(stacks[index]);
        return result;
    }

    /**
     * Constructor input; only null checks happen here, while emptiness and duplicate keys are
     * checked during capture.
     */
    record ResolvedProvider(PhantomArmorProviderId key, ItemStack stack) {
        ResolvedProvider {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(stack, "stack");
        }
    }

    /**
     * A provider's place in the capture: the global ordinal counts over all providers and the slot
     * ordinal within its armor slot; column, slot and external key come from the key.
     */
    public record ProviderDescriptor(PhantomArmorProviderId key,
                                     int globalOrdinal,
                                     int slotOrdinal) {
        public ProviderDescriptor {
            Objects.requireNonNull(key, "key");
            if (globalOrdinal < 0 || slotOrdinal < 0) {
                throw new IllegalArgumentException("Provider ordinals must be non-negative");
            }
        }

        public int absoluteSlot() {
            return key.absoluteSlot();
        }

        public int armorColumn() {
            return key.armorColumn();
        }

        public EquipmentSlot equipmentSlot() {
            return key.equipmentSlot();
        }

        public String stableExternalKey() {
            return key.stableExternalKey();
        }
    }

    /**
     * Public view of one column: its providers in global order, a per-slot lookup, and a bit mask
     * of occupied armor indices.
     */
    public static final class ColumnDescriptor {
        private final int armorColumn;
        private final int occupiedSlotMask;
        private final List<ProviderDescriptor> providers;
        private final ProviderDescriptor[] providersBySlot;

        private ColumnDescriptor(int armorColumn,
                                 ProviderDescriptor[] providersBySlot,
                                 List<ProviderDescriptor> providers) {
            this.armorColumn = armorColumn;
            // Cloned so that later writes to the caller's array cannot change the descriptor.
            this.providersBySlot = providersBySlot.clone();
            this.providers = List.copyOf(providers);
            int mask = 0;
            for (EquipmentSlot slot : ARMOR_ORDER) {
                if (providersBySlot[armorIndex(slot)] != null) {
                    // Bit n is set when armor index n has a provider; e.g. providers at indices 0
                    // and 2 give 1 | 4 = 5.
                    mask |= 1 << armorIndex(slot);
                }
            }
            occupiedSlotMask = mask;
        }

        public int armorColumn() {
            return armorColumn;
        }

        public int occupiedSlotMask() {
            return occupiedSlotMask;
        }

        public int providerCount() {
            return providers.size();
        }

        public List<ProviderDescriptor> providers() {
            return providers;
        }

        /**
         * Null means the column uses physical armor in this slot.
         */
        public ProviderDescriptor provider(EquipmentSlot slot) {
            return providersBySlot[armorIndex(slot)];
        }

        public boolean usesPhantomProvider(EquipmentSlot slot) {
            return provider(slot) != null;
        }
    }

    /**
     * Holds a private detached stack and returns a new copy on each stack() call, so callers
     * cannot alter what the snapshot holds.
     */
    public static final class ProviderSnapshot {
        private final ProviderDescriptor descriptor;
        private final ItemStack stack;

        private ProviderSnapshot(ProviderDescriptor descriptor, ItemStack ownedStack) {
            this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
            stack = Objects.requireNonNull(ownedStack, "ownedStack");
        }

        public ProviderDescriptor descriptor() {
            return descriptor;
        }

        public ItemStack stack() {
            return detachedCopy(stack);
        }
    }

    /**
     * A column's resolved view over the snapshot's shared physical copies and its provider
     * entries.
     */
    public static final class ColumnSnapshot {
        private final ColumnDescriptor descriptor;
        private final ItemStack[] physicalArmor;
        private final ProviderSnapshot[] phantomBySlot;

        private ColumnSnapshot(ColumnDescriptor descriptor,
                               ItemStack[] physicalArmor,
                               ProviderSnapshot[] phantomBySlot) {
            this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
            this.physicalArmor = Objects.requireNonNull(physicalArmor, "physicalArmor");
            this.phantomBySlot = Objects.requireNonNull(phantomBySlot, "phantomBySlot");
        }

        public ColumnDescriptor descriptor() {
            return descriptor;
        }

        public ProviderSnapshot phantomProvider(EquipmentSlot slot) {
            return phantomBySlot[armorIndex(slot)];
        }

        public boolean usesPhantomProvider(EquipmentSlot slot) {
            return phantomProvider(slot) != null;
        }

        /**
         * Returns the provider's copy where the column has one, otherwise a copy of the physical
         * stack; either way the caller gets its own stack.
         */
        public ItemStack stack(EquipmentSlot slot) {
            int index = armorIndex(slot);
            ProviderSnapshot provider = phantomBySlot[index];
            return provider == null ? detachedCopy(physicalArmor[index]) : provider.stack();
        }
    }

    /**
     * Copy-based result of snapshot(); it records no owner thread and its accessors do no thread
     * checks.
     */
    public static final class ReadOnlySnapshot {
        private final long generation;
        private final ItemStack[] physicalArmor;
        private final List<ProviderSnapshot> providers;
        private final List<List<ProviderSnapshot>> providersBySlot;
        private final List<ColumnSnapshot> columns;
        private final List<ProviderDescriptor> descriptors;
        private final List<List<ProviderDescriptor>> descriptorsBySlot;
        private final Set<PhantomArmorProviderId> frozenMembership;

        private ReadOnlySnapshot(long generation,
                                 ItemStack[] physicalArmor,
                                 ProviderSnapshot[] providers,
                                 ProviderSnapshot[][] providersBySlot,
                                 List<ColumnSnapshot> columns,
                                 List<ProviderDescriptor> descriptors,
                                 List<List<ProviderDescriptor>> descriptorsBySlot,
                                 Set<PhantomArmorProviderId> frozenMembership) {
            this.generation = generation;
            this.physicalArmor = physicalArmor;
            // List.copyOf rejects null elements, which holds here because snapshot() fills every
            // global ordinal from 0 to the provider count minus one.
            this.providers = List.copyOf(Arrays.asList(providers));
            List<List<ProviderSnapshot>> slotProviders = new ArrayList<>(ARMOR_ORDER.length);
            // Every slot array was fully filled from providerCopies, so each copy succeeds; slots
            // with no providers become empty lists.
            for (ProviderSnapshot[] slot : providersBySlot) slotProviders.add(List.copyOf(Arrays.asList(slot)));
            this.providersBySlot = List.copyOf(slotProviders);
            this.columns = List.copyOf(columns);
            this.descriptors = descriptors;
            this.descriptorsBySlot = descriptorsBySlot;
            this.frozenMembership = frozenMembership;
        }

        public long generation() {
            return generation;
        }

        public ItemStack physicalStack(EquipmentSlot slot) {
            return detachedCopy(physicalArmor[armorIndex(slot)]);
        }

        /**
         * Listed by armor index, each element a fresh copy.
         */
        public List<ItemStack> physicalArmor() {
            List<ItemStack> result = new ArrayList<>(ARMOR_ORDER.length);
            for (ItemStack stack : physicalArmor) result.add(detachedCopy(stack));
            return List.copyOf(result);
        }

        public List<ProviderSnapshot> providers() {
            return providers;
        }

        public List<ProviderSnapshot> providers(EquipmentSlot slot) {
            return providersBySlot.get(armorIndex(slot));
        }

        public List<ColumnSnapshot> columns() {
            return columns;
        }

        public List<ProviderDescriptor> descriptors() {
            return descriptors;
        }

        public List<ProviderDescriptor> descriptors(EquipmentSlot slot) {
            return descriptorsBySlot.get(armorIndex(slot));
        }

        public Set<PhantomArmorProviderId> frozenMembership() {
            return frozenMembership;
        }
    }

    /**
     * Pairs a descriptor with the domain-owned stack; the reference accessors return this exact
     * stack object.
     */
    private record ProviderNode(ProviderDescriptor descriptor, ItemStack stack) {
    }

    /**
     * Internal column that gives node access to the reference accessors; its ColumnDescriptor is
     * what public callers see.
     */
    private static final class CoherentColumn {
        private final ProviderNode[] providersBySlot = new ProviderNode[ARMOR_ORDER.length];
        private final ColumnDescriptor descriptor;

        private CoherentColumn(int armorColumn, List<ProviderNode> providers) {
            List<ProviderDescriptor> descriptors = new ArrayList<>(providers.size());
            for (ProviderNode provider : providers) {
                ProviderDescriptor descriptor = provider.descriptor();
                // The domain constructor groups providers by this same value, so the check holds
                // for every column it builds.
                if (descriptor.armorColumn() != armorColumn) {
                    throw new IllegalArgumentException("Provider belongs to another column");
                }
                int slotIndex = armorIndex(descriptor.equipmentSlot());
                // Each armor slot may appear once per column; a second provider for the same slot
                // throws.
                if (providersBySlot[slotIndex] != null) {
                    throw new IllegalArgumentException("Duplicate armor slot in column " + armorColumn);
                }
                providersBySlot[slotIndex] = provider;
                descriptors.add(descriptor);
            }
            ProviderDescriptor[] publicBySlot = new ProviderDescriptor[ARMOR_ORDER.length];
            for (int index = 0; index < providersBySlot.length; index++) {
                ProviderNode provider = providersBySlot[index];
                if (provider != null) publicBySlot[index] = provider.descriptor();
            }
            descriptor = new ColumnDescriptor(armorColumn, publicBySlot, descriptors);
        }

        private ProviderNode provider(EquipmentSlot slot) {
            return providersBySlot[armorIndex(slot)];
        }

        private ColumnDescriptor descriptor() {
            return descriptor;
        }
    }
}
