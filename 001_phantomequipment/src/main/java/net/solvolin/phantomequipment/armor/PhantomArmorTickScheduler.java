package net.solvolin.phantomequipment.armor;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Plans a budgeted, wrapping window over candidate indices and caches which item classes override inventoryTick. */
final class PhantomArmorTickScheduler {
    static final int DEFAULT_CALLBACK_BUDGET = 128;

    private static final ConcurrentMap<Class<?>, Boolean> INVENTORY_TICK_OVERRIDE_CACHE = new ConcurrentHashMap<>();

    private PhantomArmorTickScheduler() {}

    /**
     * Items whose class does not override {@link Item#inventoryTick} need no lifecycle callback.
     * The lookup resolves the most specific public {@code inventoryTick} implementation for the
     * item's runtime class.
     */
    static boolean needsInventoryTick(ItemStack stack) {
        return !stack.isEmpty() && overridesInventoryTick(stack.getItem().getClass());
    }

    static boolean overridesInventoryTick(Class<?> itemClass) {
        // Results are cached per runtime class with no eviction.
        return INVENTORY_TICK_OVERRIDE_CACHE.computeIfAbsent(itemClass, PhantomArmorTickScheduler::resolveInventoryTickOverride);
    }

    private static boolean resolveInventoryTickOverride(Class<?> itemClass) {
        try {
            // getMethod sees public methods, including inherited ones. A declaring class of Item
            // means no class in the hierarchy overrides it.
            Method method = itemClass.getMethod("inventoryTick", ItemStack.class, Level.class, Entity.class,
                    int.class, boolean.class);
            return method.getDeclaringClass() != Item.class;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Fail open: assume an override when reflection cannot prove inheritance.
            return true;
        }
    }

    static Schedule plan(int candidateCount, int cursor, int budget) {
        if (candidateCount < 0) throw new IllegalArgumentException("candidateCount must be non-negative");
        if (budget <= 0) throw new IllegalArgumentException("budget must be positive");
        // With no candidates, count is zero, so indexAt rejects every offset.
        if (candidateCount == 0) return new Schedule(0, 0, 0, 0, false);

        // floorMod keeps a negative or stale cursor in range; for example, cursor -1 with 5
        // candidates starts at 4.
        int start = Math.floorMod(cursor, candidateCount);
        int count = Math.min(candidateCount, budget);
        // Example: 5 candidates, start 3 and budget 4 give count 4, visiting 3, 4, 0, 1, with next
        // cursor 2. When candidates fit the budget, each index runs once and the cursor stays put.
        int next = (start + count) % candidateCount;
        return new Schedule(candidateCount, start, count, next, candidateCount > budget);
    }

    record Schedule(int candidateCount, int start, int count, int nextCursor, boolean overBudget) {
        int indexAt(int offset) {
            if (offset < 0 || offset >= count) throw new IndexOutOfBoundsException(offset);
            return (start + offset) % candidateCount;
        }
    }

}
