/*
 * Holds all of a player's phantom equipment in one fixed-size item handler, one item per slot, and
 * keeps three derived values in step with the stacks: a bit set of occupied slots, a mask of which
 * kinds hold anything, and a revision counter. Single-slot changes update these through
 * onContentsChanged, while loads, resizes, copies and clears rebuild or reset them wholesale.
 * compareAndSetStackInSlot uses the revision to refuse a write made against stale contents.
 */
package net.solvolin.phantomequipment.armor;

import java.util.BitSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 多类别装备存储，容量固定为 960：
 *   - 盔甲：480（6 列 × 4 行 × 20 页）
 *   - 剑类：240（6 列 × 2 行 × 20 页）
 *   - 弓  ：240（6 列 × 2 行 × 20 页）
 *
 * slotLimit 恒为 1，不允许堆叠。
 * isItemValid 拒绝幻影装备核心标签内的物品。
 */
public class PhantomEquipmentStorage extends ItemStackHandler {
    /**
     * Mirrors which slots hold a non-empty stack, so occupancy scans skip empty slots.
     */
    private final BitSet occupiedSlots = new BitSet(PhantomEquipmentConstants.TOTAL_SLOT_COUNT);
    /**
     * Incremented on content changes and reloads; compareAndSetStackInSlot compares against it.
     */
    private long revision;
    /**
     * Bit i is set when kind i has at least one item, e.g. 0b101 for armor and bow.
     */
    private int storedMask;
    /**
     * True while deserializing; defers the per-slot and onLoad bookkeeping to one rebuild at the
     * end.
     */
    private boolean bulkUpdating;

    public PhantomEquipmentStorage() {
        super(PhantomEquipmentConstants.TOTAL_SLOT_COUNT);
    }

    @Override
    public void setSize(int ignoredSerializedSize) {
        // 忽略传入的 size，始终保持固定容量。
        super.setSize(PhantomEquipmentConstants.TOTAL_SLOT_COUNT);
        // occupiedSlots can be null only if this runs during superclass construction, before field
        // initializers; during bulk loads the rebuild is left to deserializeNBT.
        if (!bulkUpdating && occupiedSlots != null) {
            rebuildOccupiedSlots();
            revision++;
        }
    }

    @Override
    public int getSlotLimit(int ignoredSlot) {
        return 1;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        // A non-empty stack with a count above one is stored as a one-item copy, e.g. 16 arrows
        // become 1.
        ItemStack normalized = stack;
        if (stack != null && !stack.isEmpty() && stack.getCount() != 1) {
            normalized = stack.copyWithCount(1);
        }
        super.setStackInSlot(slot, normalized);
    }

    @Override
    public boolean isItemValid(int ignoredSlot, ItemStack stack) {
        // Rejects only items in the core tag; empty stacks are accepted so slots can be cleared.
        return stack.isEmpty() || !stack.is(PhantomEquipmentConstants.PHANTOM_EQUIPMENT_CORE_TAG);
    }

    public boolean hasAny(PhantomEquipmentKind kind) {
        return nextOccupiedSlot(kind.start(), kind.endExclusive()) >= 0;
    }

    public int storedMask() {
        return storedMask;
    }

    /**
     * Clamps the range to [0, slot count); returns -1 when it is empty or has no occupied slot,
     * e.g. range 470..500 with only slot 520 set gives -1.
     */
    public int nextOccupiedSlot(int fromInclusive, int endExclusive) {
        int from = Math.max(0, fromInclusive);
        int end = Math.min(getSlots(), endExclusive);
        if (from >= end) {
            return -1;
        }
        int slot = occupiedSlots.nextSetBit(from);
        return slot >= 0 && slot < end ? slot : -1;
    }

    public long revision() {
        return revision;
    }

    /**
     * Fails with -1 on a bad slot, a stale revision, or a current stack that does not match
     * expected in item, components and count. A null replacement clears the slot. On success it
     * returns the new revision only when the write bumped it by exactly one; otherwise -1,
     * although the write has already happened.
     */
    long compareAndSetStackInSlot(int slot, long expectedRevision, ItemStack expected, ItemStack replacement) {
        if (slot < 0 || slot >= getSlots() || revision != expectedRevision
                || !ItemStack.matches(getStackInSlot(slot), expected)) {
            return -1L;
        }
        setStackInSlot(slot, replacement == null ? ItemStack.EMPTY : replacement);
        return revision == expectedRevision + 1L ? revision : -1L;
    }

    public PhantomEquipmentStorage copy() {
        PhantomEquipmentStorage copy = new PhantomEquipmentStorage();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(PhantomEquipmentStorage other) {
        if (other == this) {
            return;
        }
        // Builds a fresh list from the source's occupied slots only, one item each, so no list or
        // stack is shared with the source; a self-copy returns without bumping the revision.
        int slotCount = getSlots();
        NonNullList<ItemStack> copiedStacks = NonNullList.withSize(slotCount, ItemStack.EMPTY);
        BitSet copiedOccupiedSlots = new BitSet(slotCount);
        for (int slot = other.nextOccupiedSlot(0, slotCount);
                slot >= 0;
                slot = other.nextOccupiedSlot(slot + 1, slotCount)) {
            ItemStack copiedStack = other.getStackInSlot(slot).copyWithCount(1);
            if (!copiedStack.isEmpty()) {
                copiedStacks.set(slot, copiedStack);
                copiedOccupiedSlots.set(slot);
            }
        }
        this.stacks = copiedStacks;
        this.occupiedSlots.clear();
        this.occupiedSlots.or(copiedOccupiedSlots);
        this.storedMask = calculateStoredMask();
        this.revision++;
    }

    public void clear() {
        // An already empty storage returns without bumping the revision.
        if (occupiedSlots.isEmpty()) {
            return;
        }
        this.stacks = NonNullList.withSize(getSlots(), ItemStack.EMPTY);
        this.occupiedSlots.clear();
        this.storedMask = 0;
        this.revision++;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        // The previous flag is restored, so a nested call leaves the final rebuild to the outer
        // load.
        boolean wasBulkUpdating = bulkUpdating;
        bulkUpdating = true;
        try {
            super.deserializeNBT(provider, nbt);
            // Saved data with counts above one is cut to one item per slot.
            normalizeDeserializedStackCounts();
        } finally {
            bulkUpdating = wasBulkUpdating;
            if (!wasBulkUpdating) {
                rebuildOccupiedSlots();
                revision++;
            }
        }
    }

    private void normalizeDeserializedStackCounts() {
        for (int slot = 0; slot < stacks.size(); slot++) {
            ItemStack stack = stacks.get(slot);
            if (!stack.isEmpty() && stack.getCount() > 1) {
                ItemStack normalized = stack.copy();
                normalized.setCount(1);
                stacks.set(slot, normalized);
            }
        }
    }

    @Override
    protected void onLoad() {
        // 加载后重建 occupiedSlots 与 storedMask，使其与 stacks 保持一致。
        if (!bulkUpdating) {
            rebuildOccupiedSlots();
            revision++;
        }
    }

    @Override
    protected void onContentsChanged(int slot) {
        if (bulkUpdating) {
            return;
        }
        // The mask is recomputed only when a slot flips between empty and filled; replacing one
        // item with another in a filled slot just bumps the revision.
        boolean wasOccupied = occupiedSlots.get(slot);
        boolean occupied = !stacks.get(slot).isEmpty();
        if (occupied) {
            occupiedSlots.set(slot);
        } else {
            occupiedSlots.clear(slot);
        }
        if (occupied != wasOccupied) {
            storedMask = calculateStoredMask();
        }
        revision++;
    }

    private void rebuildOccupiedSlots() {
        occupiedSlots.clear();
        for (int slot = 0; slot < stacks.size(); slot++) {
            if (!stacks.get(slot).isEmpty()) {
                occupiedSlots.set(slot);
            }
        }
        storedMask = calculateStoredMask();
    }

    /**
     * Derived from the bit set, so occupiedSlots must be current before this runs.
     */
    private int calculateStoredMask() {
        int mask = 0;
        if (hasOccupiedSlot(PhantomEquipmentKind.ARMOR)) mask |= PhantomEquipmentKind.ARMOR.mask();
        if (hasOccupiedSlot(PhantomEquipmentKind.SWORD)) mask |= PhantomEquipmentKind.SWORD.mask();
        if (hasOccupiedSlot(PhantomEquipmentKind.BOW)) mask |= PhantomEquipmentKind.BOW.mask();
        return mask;
    }

    private boolean hasOccupiedSlot(PhantomEquipmentKind kind) {
        // A set bit at or past the kind's end belongs to a later kind and counts as none found.
        int slot = occupiedSlots.nextSetBit(kind.start());
        return slot >= 0 && slot < kind.endExclusive();
    }
}
