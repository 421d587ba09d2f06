package net.solvolin.phantomequipment.armor;

import java.util.Objects;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Discovery surface for Phantom-owned armor providers.
 */
public final class PhantomArmorDiscovery {
    private PhantomArmorDiscovery() {
    }

    /**
     * Visits the current Phantom-owned armor providers with their provider identities.
     */
    public static void visitEffectiveProviders(Player player, Visitor visitor) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(visitor, "visitor");
        // Player and visitor are checked before the fanout runs, and each provider arrives with
        // its id and stack.
        PhantomArmorProviderFanout.visitDiscoveryProviders(player, visitor::accept);
    }

    @FunctionalInterface
    public interface Visitor {
        void accept(PhantomArmorProviderId providerId, ItemStack stack);
    }
}
