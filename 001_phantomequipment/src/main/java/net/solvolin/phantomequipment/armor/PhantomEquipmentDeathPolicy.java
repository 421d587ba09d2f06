package net.solvolin.phantomequipment.armor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/** Death-drop decisions for phantom equipment storage. */
final class PhantomEquipmentDeathPolicy {
    private PhantomEquipmentDeathPolicy() {
    }

    /**
     * Whether phantom equipment is kept on death.
     *
     * @param configuredRetention configured keep-on-death option
     * @param vanillaInventoryRetention vanilla {@code keepInventory} result
     * @return true when either option keeps the equipment
     */
    static boolean shouldRetain(boolean configuredRetention, boolean vanillaInventoryRetention) {
        return configuredRetention || vanillaInventoryRetention;
    }

    /**
     * Builds an immutable list of copies of the stored stacks that should drop on death.
     *
     * <p>The source storage is not mutated here.
     *
     * @param storage current phantom storage
     * @param preventsDrop predicate matching stacks that must not drop
     * @return immutable copies of the stacks to drop
     */
    static List<ItemStack> copyDeathDrops(PhantomEquipmentStorage storage, Predicate<ItemStack> preventsDrop) {
        Objects.requireNonNull(storage, "storage");
        Objects.requireNonNull(preventsDrop, "preventsDrop");
        List<ItemStack> drops = new ArrayList<>();
        // The loop visits only occupied slots and ends when nextOccupiedSlot returns a negative
        // index. The empty check below still guards each stack.
        for (int slot = storage.nextOccupiedSlot(0, storage.getSlots());
             slot >= 0;
             slot = storage.nextOccupiedSlot(slot + 1, storage.getSlots())) {
            ItemStack stored = storage.getStackInSlot(slot);
            if (!stored.isEmpty() && !preventsDrop.test(stored)) {
                // Copies keep the drop list from sharing stacks with the storage; the storage is
                // left untouched.
                drops.add(stored.copy());
            }
        }
        return List.copyOf(drops);
    }
}
