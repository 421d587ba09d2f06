/*
 * Public entry point over a player's attached phantom equipment storage and the core mask read
 * through PhantomEquipmentCuriosHelper. It opens the equipment menu with sizing values computed
 * once on the server and sent unchanged to the client. It returns filtered views of stored stacks
 * that still pass PhantomEquipmentValidator.canRemainEffective, and builds or reconciles weapon
 * stacks while skipping damage and enhancement components. The snapshot records copy their stacks
 * when built and when read, and ArmorColumnSnapshot checks that its entries share one column, hold
 * at most one piece per armor slot and follow storage order.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.gui.PhantomEquipmentMenu;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Public stored/effective equipment API. */
public final class PhantomEquipmentApi {
    /**
     * Static-only holder; never instantiated.
     */
    private PhantomEquipmentApi() {}

    public static PhantomEquipmentStorage storage(Player player) {
        return player.getData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE);
    }

    public static int coreMask(Player player) {
        return PhantomEquipmentCuriosHelper.coreMask(player);
    }

    /**
     * Bitwise union of the installed-core mask and the storage's stored mask, so a bit set in
     * either one is shown; for example core 0b001 and stored 0b100 give 0b101.
     */
    public static int displayMask(Player player) {
        PhantomEquipmentStorage storage = storage(player);
        return coreMask(player) | storage.storedMask();
    }

    /**
     * Same condition as displayMask(player) != 0: a core or a stored mask bit is enough to open.
     */
    public static boolean canOpen(Player player) {
        return coreMask(player) != 0 || storage(player).storedMask() != 0;
    }

    /**
     * All capacities, layout rows, page counts and the panel column count are fixed here and
     * captured by the provider below, so the server menu and the client extra data are built from
     * identical numbers.
     */
    public static boolean openMenu(ServerPlayer player) {
        PhantomEquipmentStorage storage = storage(player);
        int coreMask = coreMask(player);
        int storedMask = storage.storedMask();
        int armorMaxSlots = PhantomEquipmentCuriosHelper.slotCapacity(player, PhantomEquipmentKind.ARMOR);
        int swordMaxSlots = PhantomEquipmentCuriosHelper.slotCapacity(player, PhantomEquipmentKind.SWORD);
        int bowMaxSlots = PhantomEquipmentCuriosHelper.slotCapacity(player, PhantomEquipmentKind.BOW);
        int armorLayoutRows = PhantomEquipmentMenu.calculateLayoutRows(storage, PhantomEquipmentKind.ARMOR, armorMaxSlots);
        int swordLayoutRows = PhantomEquipmentMenu.calculateLayoutRows(storage, PhantomEquipmentKind.SWORD, swordMaxSlots);
        int bowLayoutRows = PhantomEquipmentMenu.calculateLayoutRows(storage, PhantomEquipmentKind.BOW, bowMaxSlots);
        int armorPageCount = PhantomEquipmentMenu.calculatePageCount(storage, PhantomEquipmentKind.ARMOR, armorMaxSlots);
        int swordPageCount = PhantomEquipmentMenu.calculatePageCount(storage, PhantomEquipmentKind.SWORD, swordMaxSlots);
        int bowPageCount = PhantomEquipmentMenu.calculatePageCount(storage, PhantomEquipmentKind.BOW, bowMaxSlots);
        int panelColumns = PhantomEquipmentMenu.calculatePanelColumns(storage, coreMask | storedMask,
                armorMaxSlots, swordMaxSlots, bowMaxSlots);
        // With neither a core nor a stored mask bit, no menu is opened and the values computed
        // above are discarded.
        if (coreMask == 0 && storedMask == 0) {
            return false;
        }

        // The server player's openMenu yields an Optional container id, so isPresent() reports
        // whether the menu actually opened.
        return player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("screen.phantom_equipment.phantom_equipment");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player viewer) {
                return new PhantomEquipmentMenu(id, inventory, storage, coreMask, storedMask,
                        armorMaxSlots, swordMaxSlots, bowMaxSlots, armorLayoutRows, swordLayoutRows, bowLayoutRows,
                        armorPageCount, swordPageCount, bowPageCount, panelColumns);
            }

            @Override
            public boolean shouldTriggerClientSideContainerClosingOnOpen() {
                return false;
            }
        }, buffer -> {
            // Twelve var-ints in a fixed order: two masks, then armor, sword and bow for
            // capacities, layout rows and page counts, then panel columns; anything reading this
            // buffer must consume them in the same sequence.
            buffer.writeVarInt(coreMask);
            buffer.writeVarInt(storedMask);
            buffer.writeVarInt(armorMaxSlots);
            buffer.writeVarInt(swordMaxSlots);
            buffer.writeVarInt(bowMaxSlots);
            buffer.writeVarInt(armorLayoutRows);
            buffer.writeVarInt(swordLayoutRows);
            buffer.writeVarInt(bowLayoutRows);
            buffer.writeVarInt(armorPageCount);
            buffer.writeVarInt(swordPageCount);
            buffer.writeVarInt(bowPageCount);
            buffer.writeVarInt(panelColumns);
        }).isPresent();
    }

    /** Phantom Armor scale, derived from installed phantom armor cores. */
    public static double getPhantomEquipmentScale(Player player) {
        return PhantomEquipmentCuriosHelper.armorScale(player);
    }

    /**
     * Passes null rules through to the enhancement-component checks.
     */
    public static ItemStack purified(ItemStack original) {
        return purified(null, original);
    }

    /**
     * Creates a single-count copy with damage removed and enhancement
     * components hidden.
     */
    public static ItemStack purified(PhantomEquipmentRules rules, ItemStack original) {
        // Null or empty input yields ItemStack.EMPTY rather than a copy.
        if (original == null || original.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The result always has count 1, whatever the original count was.
        ItemStack result = original.copyWithCount(1);
        // Iterates over a copied key list because removing or hiding components while iterating
        // would change the live component map.
        for (DataComponentType<?> componentType : List.copyOf(result.getComponents().keySet())) {
            if (isExcludedPhantomWeaponComponent(rules, original, componentType)) {
                // Damage is dropped outright; every other excluded component is handed to
                // PhantomArmorEffectView along with the original stack.
                if (componentType == DataComponents.DAMAGE) {
                    result.remove(componentType);
                } else {
                    PhantomArmorEffectView.hideBaseEnhancementComponent(result, original, componentType);
                }
            }
        }
        return result;
    }

    /**
     * Copies the non-excluded component state of lifecycleStack onto destination.
     * Returns whether destination changed.
     */
    public static boolean applyAllowedPhantomWeaponState(ItemStack destination, ItemStack lifecycleStack) {
        return applyAllowedPhantomWeaponState(null, destination, lifecycleStack);
    }

    /** Rule-aware variant. */
    public static boolean applyAllowedPhantomWeaponState(
            PhantomEquipmentRules rules,
            ItemStack destination,
            ItemStack lifecycleStack) {
        // A null, empty or different-item destination is left untouched and reported as unchanged.
        if (destination == null || lifecycleStack == null
                || destination.isEmpty() || destination.getItem() != lifecycleStack.getItem()) {
            return false;
        }
        // The patch captured before editing is compared with the patch afterwards to decide the
        // return value.
        DataComponentPatch before = destination.getComponentsPatch();
        DataComponentPatch.Builder reconciliation = DataComponentPatch.builder();

        // First pass: non-excluded components on the destination that the lifecycle stack lacks
        // are queued for removal. For example, if the destination has a custom name and damage and
        // the lifecycle stack has neither, the name is removed but the damage stays.
        for (DataComponentType<?> componentType : List.copyOf(destination.getComponents().keySet())) {
            if (!isExcludedPhantomWeaponComponent(rules, destination, componentType)
                    && !lifecycleStack.has(componentType)) {
                reconciliation.remove(componentType);
            }
        }
        // Second pass: components are copied only when excluded on neither stack and when their
        // value differs, so unchanged values add no entries to the patch.
        for (TypedDataComponent<?> component : lifecycleStack.getComponents()) {
            if (!isExcludedPhantomWeaponComponent(rules, destination, component.type())
                    && !isExcludedPhantomWeaponComponent(rules, lifecycleStack, component.type())
                    && !Objects.equals(destination.get(component.type()), component.value())) {
                reconciliation.set(component);
            }
        }
        // Removals and sets are applied together as one validated patch.
        destination.applyComponentsAndValidate(reconciliation.build());
        return !before.equals(destination.getComponentsPatch());
    }

    /**
     * Components that are never copied as Phantom Weapon base state: damage and
     * enhancement components.
     */
    static boolean isExcludedPhantomWeaponComponent(ItemStack original, DataComponentType<?> componentType) {
        return isExcludedPhantomWeaponComponent(null, original, componentType);
    }

    static boolean isExcludedPhantomWeaponComponent(
            PhantomEquipmentRules rules,
            ItemStack original,
            DataComponentType<?> componentType) {
        // Damage is always excluded; any other type is excluded only when PhantomArmorEffectView
        // classifies it as an enhancement for this stack and rule set.
        return componentType == DataComponents.DAMAGE
                || PhantomArmorEffectView.isEnhancementComponent(original, componentType, rules);
    }

    /** Stored and effective entries of a kind, in slot order. */
    public static List<StoredEntry> getEffective(Player player, PhantomEquipmentKind kind) {
        PhantomEquipmentStorage storage = storage(player);
        return getEffective(PhantomEquipmentValidator.evaluationContext(player, storage), kind);
    }

    /** Effective read for an existing evaluation context. */
    public static List<StoredEntry> getEffective(
            PhantomEquipmentValidator.EvaluationContext context,
            PhantomEquipmentKind kind) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(kind, "kind");
        List<StoredEntry> result = new ArrayList<>();
        // Without a core of this kind, nothing is effective, even if the storage holds stacks in
        // the kind's range.
        if (!context.hasCore(kind)) {
            return List.of();
        }
        PhantomEquipmentStorage storage = context.storage();
        // Walks only occupied slots inside the kind's range; nextOccupiedSlot returning a negative
        // value ends the walk.
        for (int slot = storage.nextOccupiedSlot(kind.start(), kind.endExclusive());
             slot >= 0;
             slot = storage.nextOccupiedSlot(slot + 1, kind.endExclusive())) {
            ItemStack stack = storage.getStackInSlot(slot);
            if (PhantomEquipmentValidator.canRemainEffective(context, slot, stack)) {
                // StoredEntry copies the stack, so the returned list never exposes the stored
                // instance.
                result.add(new StoredEntry(slot, stack));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Effective Phantom Armor stacks for an equipment slot, as copies in page and
     * column order.
     */
    public static List<ItemStack> getPhantomEquipment(Player player, EquipmentSlot slot) {
        PhantomEquipmentStorage storage = storage(player);
        return getPhantomEquipment(PhantomEquipmentValidator.evaluationContext(player, storage), slot);
    }

    /** Effective armor stacks for an existing evaluation context. */
    public static List<ItemStack> getPhantomEquipment(
            PhantomEquipmentValidator.EvaluationContext context,
            EquipmentSlot slot) {
        Objects.requireNonNull(context, "context");
        PhantomEquipmentPart part = PhantomEquipmentPart.fromEquipmentSlot(slot);
        List<ItemStack> result = new ArrayList<>();
        // A null part means the slot has no Phantom Armor part, and without an armor core no slot
        // is effective; both cases return an empty list.
        if (part == null || !context.hasCore(PhantomEquipmentKind.ARMOR)) {
            return List.of();
        }
        PhantomEquipmentStorage storage = context.storage();
        // 20 pages of 6 columns each
        for (int page = 0; page < PhantomEquipmentConstants.MAX_PAGES; page++) {
            for (int column = 0; column < PhantomEquipmentConstants.PAGE_COLUMNS; column++) {
                // armorIndex turns page, part and column into an absolute storage slot, so results
                // come page by page, columns left to right within each page.
                int absoluteSlot = PhantomEquipmentConstants.armorIndex(page, part, column);
                ItemStack stack = storage.getStackInSlot(absoluteSlot);
                // Empty slots are skipped before validation; only stacks that still validate are
                // copied into the result.
                if (!stack.isEmpty()
                        && PhantomEquipmentValidator.canRemainEffective(context, absoluteSlot, stack)) {
                    result.add(stack.copy());
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Effective Phantom Armor columns in storage order. Each snapshot contains the
     * armor pieces whose column matches.
     *
     * <p>Returned stacks are {@link ItemStack#copy() defensive copies}; mutating
     * them does not edit the player's underlying Phantom Storage.
     */
    public static List<ArmorColumnSnapshot> getEffectiveArmorColumns(Player player) {
        Objects.requireNonNull(player, "player");
        return PhantomEquipmentVirtualEquipment.effectiveArmorColumnSnapshots(player);
    }

    /** Effective grouped-armor read for an existing evaluation context. */
    public static List<ArmorColumnSnapshot> getEffectiveArmorColumns(
            PhantomEquipmentValidator.EvaluationContext context) {
        Objects.requireNonNull(context, "context");
        if (!context.hasCore(PhantomEquipmentKind.ARMOR)) {
            return List.of();
        }
        PhantomEquipmentStorage storage = context.storage();
        List<ArmorEntrySnapshot> entries = new ArrayList<>();
        // Scans occupied slots across the whole armor range in ascending storage order.
        for (int absoluteSlot = storage.nextOccupiedSlot(PhantomEquipmentKind.ARMOR.start(),
                PhantomEquipmentKind.ARMOR.endExclusive());
             absoluteSlot >= 0;
             absoluteSlot = storage.nextOccupiedSlot(absoluteSlot + 1, PhantomEquipmentKind.ARMOR.endExclusive())) {
            PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(absoluteSlot);
            // Slots in the armor range with no part are skipped here, because ArmorEntrySnapshot
            // would reject them with an exception.
            if (part == null) {
                continue;
            }
            ItemStack stack = storage.getStackInSlot(absoluteSlot);
            if (PhantomEquipmentValidator.canRemainEffective(context, absoluteSlot, stack)) {
                entries.add(new ArmorEntrySnapshot(absoluteSlot, part.equipmentSlot(), stack));
            }
        }
        // Entries are built in ascending slot order, but grouping re-sorts each column anyway.
        return groupArmorColumnSnapshots(entries);
    }

    /** Groups armor entries by column, each column sorted by storage slot. */
    static List<ArmorColumnSnapshot> groupArmorColumnSnapshots(Iterable<ArmorEntrySnapshot> entries) {
        Objects.requireNonNull(entries, "entries");
        // A TreeMap keeps columns in ascending column index, which becomes the order of the
        // returned list.
        Map<Integer, List<ArmorEntrySnapshot>> grouped = new TreeMap<>();
        for (ArmorEntrySnapshot entry : entries) {
            Objects.requireNonNull(entry, "entry");
            grouped.computeIfAbsent(armorColumn(entry.absoluteSlot()), ignored -> new ArrayList<>()).add(entry);
        }
        List<ArmorColumnSnapshot> result = new ArrayList<>(grouped.size());
        grouped.forEach((column, pieces) -> {
            // Sorting by storage slot satisfies ArmorColumnSnapshot's order check whatever order
            // the input had; two pieces for the same armor slot in one column still make that
            // constructor throw.
            pieces.sort(java.util.Comparator.comparingInt(ArmorEntrySnapshot::absoluteSlot));
            result.add(new ArmorColumnSnapshot(column, pieces));
        });
        return List.copyOf(result);
    }

    /**
     * Maps an armor storage slot to its column index across pages
     * (480 armor slots, 24 per page, 6 columns per page).
     */
    private static int armorColumn(int absoluteSlot) {
        // Slots outside 0..ARMOR_SLOT_COUNT-1 are rejected, so callers also use this method as a
        // range check.
        if (absoluteSlot < 0 || absoluteSlot >= PhantomEquipmentConstants.ARMOR_SLOT_COUNT) {
            throw new IllegalArgumentException("Not a Phantom Armor slot: " + absoluteSlot);
        }
        int page = absoluteSlot / PhantomEquipmentConstants.ARMOR_PAGE_SIZE;
        // The in-page offset modulo the column count gives the column. With a page size of 24 and
        // 6 columns, slot 53 is on page 2 at offset 5, column 5, so the result is 2 * 6 + 5 = 17;
        // offsets 5, 11, 17 and 23 all fall in that same column.
        int column = (absoluteSlot % PhantomEquipmentConstants.ARMOR_PAGE_SIZE) % PhantomEquipmentConstants.PAGE_COLUMNS;
        return page * PhantomEquipmentConstants.PAGE_COLUMNS + column;
    }

    /**
     * Returns whether a stack for the given slot matches the predicate. Armor
     * slots are checked through {@link PhantomArmorProviderFanout}; for any other
     * slot only the real equipped stack is consulted.
     */
    public static boolean isEffectivelyWearing(Player player, EquipmentSlot slot, Predicate<ItemStack> predicate) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(predicate, "predicate");
        // Armor slots go through PhantomArmorProviderFanout; every other slot only tests the real
        // equipped stack.
        if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
            return PhantomArmorProviderFanout.anyMatch(player, slot, predicate);
        }
        ItemStack worn = player.getItemBySlot(slot);
        // An empty equipped stack returns false without calling the predicate.
        return !worn.isEmpty() && predicate.test(worn);
    }

    /** A storage slot plus a defensive copy of its stack. */
    public record StoredEntry(int slot, ItemStack stack) {
        public StoredEntry {
            Objects.requireNonNull(stack, "stack");
            // The stack is copied on construction and again on each read, so neither the creator
            // nor a reader can mutate the held stack; empty stacks are normalized to EMPTY. The
            // slot number is not validated.
            stack = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        }

        @Override
        public ItemStack stack() {
            return stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        }
    }

    /** One stored armor piece with its storage slot. */
    public record ArmorEntrySnapshot(int absoluteSlot, EquipmentSlot slot, ItemStack stack) {
        public ArmorEntrySnapshot {
            Objects.requireNonNull(slot, "slot");
            Objects.requireNonNull(stack, "stack");
            // Rejects a non-armor equipment slot, an absolute slot with no armor part, or a part
            // whose equipment slot differs from the one given.
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
                throw new IllegalArgumentException("Not an armor slot: " + slot);
            }
            PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(absoluteSlot);
            if (part == null || part.equipmentSlot() != slot) {
                throw new IllegalArgumentException("Armor slot " + absoluteSlot + " does not map to " + slot);
            }
            // Called only for its range check; it throws for slots outside the armor range, and
            // its column value is discarded here.
            armorColumn(absoluteSlot);
            stack = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        }

        @Override
        public ItemStack stack() {
            return stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        }
    }

    /**
     * One effective armor column.
     *
     * <p>Every {@link ArmorEntrySnapshot} keeps its own storage slot.
     */
    public record ArmorColumnSnapshot(int armorColumn, List<ArmorEntrySnapshot> entries) {
        public ArmorColumnSnapshot {
            Objects.requireNonNull(entries, "entries");
            if (entries.isEmpty()) {
                throw new IllegalArgumentException("An armor column cannot be empty");
            }
            List<ArmorEntrySnapshot> copied = new ArrayList<>(entries.size());
            EnumSet<EquipmentSlot> occupied = EnumSet.noneOf(EquipmentSlot.class);
            int previousSlot = Integer.MIN_VALUE;
            for (ArmorEntrySnapshot entry : entries) {
                // Rebuilding each entry reruns ArmorEntrySnapshot validation and copies its stack
                // again, so a column never shares stacks with the caller's entries.
                ArmorEntrySnapshot detached = new ArmorEntrySnapshot(entry.absoluteSlot(), entry.slot(), entry.stack());
                if (PhantomEquipmentApi.armorColumn(detached.absoluteSlot()) != armorColumn) {
                    throw new IllegalArgumentException("Armor entry belongs to another column");
                }
                // An EnumSet allows each armor equipment slot at most once per column.
                if (!occupied.add(detached.slot())) {
                    throw new IllegalArgumentException("Duplicate armor slot in one column: " + detached.slot());
                }
                // Storage slots must not decrease; equal slots would already have failed the
                // duplicate check, because one storage slot maps to one part.
                if (detached.absoluteSlot() < previousSlot) {
                    throw new IllegalArgumentException("Armor entries must use storage order");
                }
                previousSlot = detached.absoluteSlot();
                copied.add(detached);
            }
            // The stored list is immutable, so entries cannot be added or replaced after
            // validation.
            entries = List.copyOf(copied);
        }

        /** Returns this column's stored entry for an armor slot, or null if empty. */
        public ArmorEntrySnapshot entry(EquipmentSlot slot) {
            // Null or non-armor slots return null instead of throwing, unlike ArmorEntrySnapshot's
            // constructor.
            if (slot == null || slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
                return null;
            }
            for (ArmorEntrySnapshot entry : entries) {
                if (entry.slot() == slot) {
                    return entry;
                }
            }
            return null;
        }

        /** Returns a copy of this column's stack for an armor slot. */
        public ItemStack stack(EquipmentSlot slot) {
            ArmorEntrySnapshot entry = entry(slot);
            // A missing entry gives ItemStack.EMPTY; otherwise entry.stack() returns a fresh copy.
            return entry == null ? ItemStack.EMPTY : entry.stack();
        }
    }
}
