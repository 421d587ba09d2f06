package net.solvolin.phantomequipment.armor;

import java.util.AbstractList;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A live {@link NonNullList} adapter for Phantom Equipment's armor view.
 *
 * <p>Reads and writes go through the contextual armor view while a player is present, and to the raw
 * armor list otherwise.
 */
public final class PhantomArmorInventoryView extends NonNullList<ItemStack> {
    /**
     * Read on every access, so the view switches to contextual mode as soon as a player is
     * present.
     */
    private final Supplier<? extends Player> playerSupplier;
    private final NonNullList<ItemStack> rawArmor;

    /**
     * Owner-bound constructor. The player is read from {@code owner} on each access instead of being captured.
     */
    public PhantomArmorInventoryView(Inventory owner, NonNullList<ItemStack> rawArmor) {
        // The null check runs inside the supplier, so a null owner fails on first access, not at
        // construction.
        this(
                () -> Objects.requireNonNull(owner, "owner").player,
                rawArmor
        );
    }

    PhantomArmorInventoryView(
            Supplier<? extends Player> playerSupplier,
            NonNullList<ItemStack> rawArmor
    ) {
        // NonNullList forwards element operations to the delegate; the delegate's null checks run
        // before this class's own.
        super(new ContextualDelegate(playerSupplier, rawArmor), ItemStack.EMPTY);
        this.playerSupplier = Objects.requireNonNull(playerSupplier, "playerSupplier");
        this.rawArmor = Objects.requireNonNull(rawArmor, "rawArmor");
    }

    /**
     * Returns the physically stored armor without contextual redirection.
     */
    public ItemStack rawGet(int index) {
        return rawArmor.get(index);
    }

    /**
     * Writes directly to physical slot {@code index}, bypassing contextual redirection.
     */
    public ItemStack rawSet(int index, ItemStack stack) {
        // Writes here reach the stored armor even while a player is present.
        return rawArmor.set(index, stack);
    }

    /**
     * Returns a snapshot of the contextual armor list, or the raw list when no player is present.
     */
    List<ItemStack> compatibilitySnapshot() {
        return iterationSnapshot();
    }

    private List<ItemStack> iterationSnapshot() {
        // With no player, or when the contextual list is the raw list itself, the live raw list is
        // returned, not a copy; otherwise an unmodifiable copy taken now.
        Player player = playerSupplier.get();
        if (player == null) {
            return rawArmor;
        }
        List<ItemStack> contextual = PhantomEquipmentVirtualEquipment.contextualArmorIteration(
                player, rawArmor
        );
        return contextual == rawArmor ? rawArmor : List.copyOf(contextual);
    }

    private static final class ContextualDelegate extends AbstractList<ItemStack> implements RandomAccess {
        private final Supplier<? extends Player> playerSupplier;
        private final NonNullList<ItemStack> rawArmor;

        private ContextualDelegate(
                Supplier<? extends Player> playerSupplier,
                NonNullList<ItemStack> rawArmor
        ) {
            this.playerSupplier = Objects.requireNonNull(playerSupplier, "playerSupplier");
            this.rawArmor = Objects.requireNonNull(rawArmor, "rawArmor");
        }

        @Override
        public ItemStack get(int index) {
            Player player = playerSupplier.get();
            return player == null
                    ? rawArmor.get(index)
                    : PhantomEquipmentVirtualEquipment.contextualArmorGet(player, rawArmor, index);
        }

        @Override
        public ItemStack set(int index, ItemStack stack) {
            Player player = playerSupplier.get();
            return player == null
                    ? rawArmor.set(index, stack)
                    : PhantomEquipmentVirtualEquipment.contextualArmorSet(
                            player, rawArmor, index, stack
                    );
        }

        @Override
        public int size() {
            // Always the raw slot count, with or without a player.
            return rawArmor.size();
        }
    }
}
