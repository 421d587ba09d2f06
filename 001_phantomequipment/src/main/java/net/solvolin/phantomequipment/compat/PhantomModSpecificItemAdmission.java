/*
 * Decides whether a sword-kind phantom equipment slot must refuse a stack tagged
 * slashblade:swords. The public overload reduces the stack to that tag check. The package overload
 * combines the check with the kind and the admission-guard toggle, and null rules count as
 * enabled.
 */
package net.solvolin.phantomequipment.compat;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PhantomModSpecificItemAdmission {
    private static final TagKey<Item> SLASHBLADE_SWORDS = ItemTags.create(
            ResourceLocation.fromNamespaceAndPath("slashblade", "swords")
    );

    private PhantomModSpecificItemAdmission() {
    }

    public static boolean blocks(PhantomEquipmentRules rules, PhantomEquipmentKind kind, ItemStack stack) {
        // Null or empty stacks are never tagged, so they are never blocked.
        return blocks(rules, kind, stack != null && !stack.isEmpty() && stack.is(SLASHBLADE_SWORDS));
    }

    /**
     * Example: a tagged stack of kind SWORD with null rules is blocked. The same stack of any
     * other kind passes.
     */
    static boolean blocks(PhantomEquipmentRules rules, PhantomEquipmentKind kind, boolean slashBladeSword) {
        return kind == PhantomEquipmentKind.SWORD
                && slashBladeSword
                && (rules == null
                || rules.isModSpecificCompatibilityEnabled(
                PhantomModSpecificCompatibility.SLASHBLADE_SWORD_ADMISSION_GUARD
        ));
    }

    /**
     * Returns the same tag instance the public overload tests against.
     */
    static TagKey<Item> slashBladeSwordsTag() {
        return SLASHBLADE_SWORDS;
    }
}
