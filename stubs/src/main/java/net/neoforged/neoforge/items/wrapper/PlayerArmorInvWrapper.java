// Stand-in for NeoForge's item handler over a player's four armor slots (slot 0 is the feet), as automation uses it.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class PlayerArmorInvWrapper {
    private final Inventory inventoryPlayer;

    public PlayerArmorInvWrapper(Inventory inventory) {
        this.inventoryPlayer = inventory;
    }

    public Inventory getInventoryPlayer() {
        return inventoryPlayer;
    }

    /** Puts one piece into the empty armor slot it is worn in; returns what was not inserted. */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        EquipmentSlot target = null;
        for (EquipmentSlot candidate : EquipmentSlot.values()) {
            if (candidate.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && candidate.getIndex() == slot) {
                target = candidate;
            }
        }
        int index = Inventory.INVENTORY_SIZE + slot;
        if (target == null || stack.isEmpty() || !stack.canEquip(target, inventoryPlayer.player) || !inventoryPlayer.getItem(index).isEmpty()) {
            return stack;
        }
        if (!simulate) {
            inventoryPlayer.setItem(index, stack.copyWithCount(1));
        }
        return stack.copyWithCount(stack.getCount() - 1);
    }
}
