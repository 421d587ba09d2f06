/*
 * Finds the screen position of the slot that shows a given worn armor piece in whichever container
 * screen is open. find computes the player-inventory index for the part and, if a second slot list
 * is given, picks a reference slot for that index from it. It then scans the screen's slots, keeps
 * the best-scoring match, and returns that slot's x and y as a SlotAnchor, or null when nothing
 * matches. Every call on a Slot goes through a safe* wrapper that turns runtime and linkage errors
 * into a non-matching answer, so a slot that throws is skipped and the scan continues.
 */
package net.solvolin.phantomequipment.client.gui;

import javax.annotation.Nullable;

import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

public final class WornArmorSlotLayout {
    private WornArmorSlotLayout() {
    }

    @Nullable
    public static SlotAnchor find(
            Iterable<? extends Slot> slots,
            Container playerInventory,
            PhantomEquipmentPart part
    ) {
        return find(slots, playerInventory, null, part);
    }

    @Nullable
    public static SlotAnchor find(
            Iterable<? extends Slot> slots,
            Container playerInventory,
            @Nullable Iterable<? extends Slot> canonicalSlots,
            PhantomEquipmentPart part
    ) {
        if (slots == null || playerInventory == null || part == null) {
            return null;
        }
        // Armor uses inventory indices from 36 upward; an equipment index of 3 gives 39.
        int inventoryIndex = 36 + part.equipmentSlot().getIndex();
        Slot canonical = findCanonicalSlot(canonicalSlots, playerInventory, inventoryIndex);
        Slot best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Slot slot : slots) {
            if (!isCandidate(slot, playerInventory, canonical, inventoryIndex)) {
                continue;
            }
            // Non-fake slots outrank fake ones and being highlightable breaks ties, giving scores
            // from 0 to 3; with the strict comparison, the first slot to reach the top score wins.
            int score = (safeIsFake(slot) ? 0 : 2) + (safeIsHighlightable(slot) ? 1 : 0);
            if (best == null || score > bestScore) {
                best = slot;
                bestScore = score;
            }
        }
        return best == null ? null : new SlotAnchor(best.x, best.y);
    }

    @Nullable
    private static Slot findCanonicalSlot(
            @Nullable Iterable<? extends Slot> canonicalSlots,
            Container playerInventory,
            int inventoryIndex
    ) {
        if (canonicalSlots == null) {
            return null;
        }
        // Returns the first slot in the reference list that belongs to the player inventory at the
        // wanted index.
        for (Slot slot : canonicalSlots) {
            if (slot != null && slot.container == playerInventory && safeSlotIndex(slot) == inventoryIndex) {
                return slot;
            }
        }
        return null;
    }

    private static boolean isCandidate(
            @Nullable Slot slot,
            Container playerInventory,
            @Nullable Slot canonical,
            int inventoryIndex
    ) {
        if (slot == null || safeSlotIndex(slot) != inventoryIndex || !safeIsActive(slot)) {
            return false;
        }
        // Slots backed by another container still count if they report the same inventory as the
        // reference slot, which requires canonicalSlots to have produced one.
        if (slot.container == playerInventory) {
            return true;
        }
        return canonical != null && safeSameInventory(slot, canonical);
    }

    private static int safeSlotIndex(Slot slot) {
        try {
            return slot.getSlotIndex();
        } catch (RuntimeException | LinkageError ignored) {
            // MIN_VALUE makes a slot that throws fail the index comparison in isCandidate and
            // findCanonicalSlot.
            return Integer.MIN_VALUE;
        }
    }

    private static boolean safeIsActive(Slot slot) {
        try {
            return slot.isActive();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean safeIsFake(Slot slot) {
        try {
            return slot.isFake();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean safeIsHighlightable(Slot slot) {
        try {
            return slot.isHighlightable();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean safeSameInventory(Slot slot, Slot canonical) {
        // Asks both slots in turn, since either implementation may answer or throw.
        try {
            if (slot.isSameInventory(canonical)) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to comparing from the other side.
        }
        try {
            return canonical.isSameInventory(slot);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public record SlotAnchor(int x, int y) {
        /**
         * Returns a new anchor shifted by the offsets and leaves this one unchanged.
         */
        public SlotAnchor offset(int xOffset, int yOffset) {
            return new SlotAnchor(x + xOffset, y + yOffset);
        }
    }
}
