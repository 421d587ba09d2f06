/*
 * Decides whether an item may be put into a slot that stands for one of a player's physical armor
 * slots. Null, empty and non-armor cases are always allowed, while armor slots are passed to
 * PhantomEquipmentValidator.mayEquipPhysicalArmor. identify does the mapping: a slot's inventory
 * index must equal Inventory.INVENTORY_SIZE plus an armor slot's index. A slot on some other
 * container only counts if the player's own inventory menu has a slot at that index that reports
 * the same inventory. Every call on a Slot goes through a wrapper that treats a thrown error as
 * "not an armor slot", so unusual slot implementations fall back to allowing placement.
 */
package net.solvolin.phantomequipment.armor;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PhantomPhysicalArmorSlotAdmission {
    private PhantomPhysicalArmorSlotAdmission() {
    }

    /**
     * Uses the player's inventory and the slots of their own inventoryMenu as the reference for
     * which slots are armor.
     */
    public static boolean mayPlace(@Nullable Player player, @Nullable Slot target, @Nullable ItemStack candidate) {
        if (player == null || target == null || candidate == null || candidate.isEmpty()) {
            return true;
        }
        EquipmentSlot equipmentSlot = identify(target, player.getInventory(), player.inventoryMenu.slots);
        return equipmentSlot == null
                || PhantomEquipmentValidator.mayEquipPhysicalArmor(player, equipmentSlot, candidate);
    }

    /**
     * Without a menu, the player can only be found through a slot backed by an Inventory. Any
     * other slot is allowed.
     */
    public static boolean mayPlaceDirect(@Nullable Slot target, @Nullable ItemStack candidate) {
        if (target != null && target.container instanceof Inventory inventory) {
            return mayPlace(inventory.player, target, candidate);
        }
        return true;
    }

    public static boolean mayPlace(
            @Nullable AbstractContainerMenu menu,
            @Nullable Slot target,
            @Nullable ItemStack candidate) {
        if (menu == null || target == null || candidate == null || candidate.isEmpty()) {
            return true;
        }
        // A slot that sits directly on a player Inventory already names its player, so the scan
        // below is skipped.
        if (target.container instanceof Inventory inventory) {
            return mayPlace(inventory.player, target, candidate);
        }
        // Searches the menu for a player inventory whose owner currently has this menu open, then
        // tries to identify the target against that player. The first player whose armor slot
        // matches decides. If none match, placement is allowed.
        for (Slot menuSlot : menu.slots) {
            if (menuSlot.container instanceof Inventory inventory
                    && inventory.player.containerMenu == menu) {
                EquipmentSlot equipmentSlot = identify(target, inventory, inventory.player.inventoryMenu.slots);
                if (equipmentSlot != null) {
                    return PhantomEquipmentValidator.mayEquipPhysicalArmor(
                            inventory.player, equipmentSlot, candidate);
                }
            }
        }
        return true;
    }

    @Nullable
    static EquipmentSlot identify(
            @Nullable Slot target,
            @Nullable Container playerInventory,
            @Nullable Iterable<? extends Slot> canonicalSlots) {
        // Inactive or fake slots are never treated as armor.
        if (target == null || playerInventory == null
                || !safeIsActive(target) || !safeIsReal(target)) {
            return null;
        }
        // In vanilla, INVENTORY_SIZE is 36 and FEET has index 0, so an inventory index of 36 maps
        // to FEET and 39 maps to HEAD. Any other index gives null.
        EquipmentSlot equipmentSlot = equipmentSlotForInventoryIndex(safeSlotIndex(target));
        if (equipmentSlot == null) {
            return null;
        }
        // A slot that points at the player inventory object itself needs no further check.
        if (target.container == playerInventory) {
            return equipmentSlot;
        }
        // A slot on another container is accepted only if the canonical slot at the same inventory
        // index exists and the two slots report the same inventory.
        Slot canonical = findCanonicalSlot(
                canonicalSlots, playerInventory, Inventory.INVENTORY_SIZE + equipmentSlot.getIndex());
        return canonical != null && safeSameInventory(target, canonical) ? equipmentSlot : null;
    }

    @Nullable
    private static EquipmentSlot equipmentSlotForInventoryIndex(int index) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Only HUMANOID_ARMOR slots qualify, so hand slots and other slot types never match.
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    && Inventory.INVENTORY_SIZE + slot.getIndex() == index) {
                return slot;
            }
        }
        return null;
    }

    @Nullable
    private static Slot findCanonicalSlot(
            @Nullable Iterable<? extends Slot> canonicalSlots,
            Container playerInventory,
            int inventoryIndex) {
        if (canonicalSlots == null) {
            return null;
        }
        // Returns the first slot on the given inventory with the wanted index. Null entries are
        // skipped.
        for (Slot slot : canonicalSlots) {
            if (slot != null && slot.container == playerInventory
                    && safeSlotIndex(slot) == inventoryIndex) {
                return slot;
            }
        }
        return null;
    }

    private static int safeSlotIndex(Slot slot) {
        try {
            return slot.getSlotIndex();
        } catch (RuntimeException | LinkageError ignored) {
            // Integer.MIN_VALUE never equals INVENTORY_SIZE plus an armor index, so a slot that
            // throws here is not treated as armor.
            return Integer.MIN_VALUE;
        }
    }

    private static boolean safeIsActive(Slot slot) {
        try {
            return slot.isActive();
        } catch (RuntimeException | LinkageError ignored) {
            // A failure counts as inactive, which makes identify return null.
            return false;
        }
    }

    private static boolean safeIsReal(Slot slot) {
        try {
            return !slot.isFake();
        } catch (RuntimeException | LinkageError ignored) {
            // A failure counts as fake, which also excludes the slot.
            return false;
        }
    }

    private static boolean safeSameInventory(Slot slot, Slot canonical) {
        try {
            // The check is tried in both directions because either Slot implementation may
            // override isSameInventory. The reverse call runs whether the first call returns false
            // or throws.
            if (slot.isSameInventory(canonical)) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            return canonical.isSameInventory(slot);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
