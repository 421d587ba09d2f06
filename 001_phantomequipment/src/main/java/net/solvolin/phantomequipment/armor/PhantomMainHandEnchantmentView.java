/*
 * Reads an item's enchantments for gameplay and filters them into two disjoint inheritance sets:
 * combat enchantments, and durability enchantments that apply in the main hand.
 */
package net.solvolin.phantomequipment.armor;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class PhantomMainHandEnchantmentView {
    private PhantomMainHandEnchantmentView() {
    }

    /**
     * Null or empty input gives EMPTY; otherwise the stack is asked for all its enchantments
     * through the enchantment registry, and if that throws, the stored enchantments component is
     * used, or EMPTY when it is absent.
     */
    public static ItemEnchantments resolveGameplay(HolderLookup.Provider registries, ItemStack source) {
        if (registries == null || source == null || source.isEmpty()) {
            return ItemEnchantments.EMPTY;
        }
        try {
            return source.getAllEnchantments(registries.lookupOrThrow(Registries.ENCHANTMENT));
        } catch (RuntimeException | LinkageError exception) {
            ItemEnchantments serialized = source.get(DataComponents.ENCHANTMENTS);
            return serialized == null ? ItemEnchantments.EMPTY : serialized;
        }
    }

    /**
     * Filters a mutable copy, so available is not changed; everything not flagged as durability is
     * kept.
     */
    public static ItemEnchantments selectCombatInheritance(ItemEnchantments available, boolean enabled) {
        if (!enabled || available == null || available.isEmpty()) {
            return ItemEnchantments.EMPTY;
        }
        ItemEnchantments.Mutable selected = new ItemEnchantments.Mutable(available);
        selected.removeIf(PhantomDurabilityEnchantments::isDurabilityEnchantment);
        return selected.toImmutable();
    }

    public static ItemEnchantments selectDurabilityInheritance(ItemEnchantments available, boolean enabled) {
        if (!enabled || available == null || available.isEmpty()) {
            return ItemEnchantments.EMPTY;
        }
        ItemEnchantments.Mutable selected = new ItemEnchantments.Mutable(available);
        // Keeps only durability enchantments whose own slot rule covers the main hand; one limited
        // to armor slots is dropped.
        selected.removeIf(enchantment -> !PhantomDurabilityEnchantments.isDurabilityEnchantment(enchantment)
                || !enchantment.value().matchingSlot(EquipmentSlot.MAINHAND));
        return selected.toImmutable();
    }
}
