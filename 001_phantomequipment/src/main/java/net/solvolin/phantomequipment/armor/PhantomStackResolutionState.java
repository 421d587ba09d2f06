/*
 * Takes a snapshot of an ItemStack's item, count and component patch so later code can tell
 * whether a stack is still exactly the same. All null or empty stacks share one EMPTY snapshot.
 */
package net.solvolin.phantomequipment.armor;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class PhantomStackResolutionState {
    /**
     * The EMPTY sentinel is recognised in matches by a null item together with a zero signature.
     */
    private static final PhantomStackResolutionState EMPTY =
            new PhantomStackResolutionState(null, 0, DataComponentPatch.EMPTY, 0);

    private final Item item;
    private final int count;
    private final DataComponentPatch components;
    private final int signature;

    private PhantomStackResolutionState(
            Item item,
            int count,
            DataComponentPatch components,
            int signature) {
        this.item = item;
        this.count = count;
        this.components = components;
        this.signature = signature;
    }

    static PhantomStackResolutionState capture(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return EMPTY;
        }

        // For example, an item-and-components hash of 10 with a count of 3 gives 313. matches does
        // not rely on this value and compares each field exactly.
        int signature = 31 * ItemStack.hashItemAndComponents(stack) + stack.getCount();
        DataComponentPatch components = stack.getComponentsPatch();
        return new PhantomStackResolutionState(stack.getItem(), stack.getCount(), components, signature);
    }

    boolean matches(ItemStack stack) {
        // A captured non-empty stack always has a non-null item, so only EMPTY takes this branch,
        // and it matches only null or empty stacks.
        if (signature == 0 && item == null) {
            return stack == null || stack.isEmpty();
        }

        return stack != null
                && !stack.isEmpty()
                && stack.getItem() == item
                && stack.getCount() == count
                && components.equals(stack.getComponentsPatch());
    }

    int signature() {
        return signature;
    }
}
