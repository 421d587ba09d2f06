/*
 * Builds the summary that Guided Mode shows for the shared mod and item rules, and copies those
 * shared rules from one rule set to another. summarize reduces the lists to counts and flags.
 * copySharedAdvancedRules snapshots the source values, clears the target's lists and then writes
 * the snapshot in.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.List;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;

/** Helpers for the Guided Mode view of the rules. */
final class PhantomEquipmentGuidedRules {
    private PhantomEquipmentGuidedRules() {
    }

    /**
     * A null rule set yields an all-zero summary in selected-only, allow-listed mode.
     */
    static Summary summarize(PhantomEquipmentRules rules) {
        if (rules == null) {
            return new Summary(
                    ModAdmission.SELECTED_ONLY,
                    0,
                    0,
                    PhantomEquipmentRules.ItemFilterMode.ALLOW_LISTED,
                    false,
                    0,
                    0,
                    0,
                    false,
                    0,
                    0);
        }

        // All third-party mods are admitted only when the wildcard is allowed and not also
        // blocked, so allowed {*, x} with blocked {*} still counts as selected-only.
        ModAdmission admission = rules.allowedModIds().contains("*")
                && !rules.blockedModIds().contains("*")
                ? ModAdmission.ALL_THIRD_PARTY
                : ModAdmission.SELECTED_ONLY;
        // The wildcard is not counted, so allowed {*, a, b} gives 2. The blocked count below does
        // include it.
        int explicitlyAllowedMods = (int) rules.allowedModIds().stream()
                .filter(value -> !"*".equals(value))
                .count();
        // Items count as all blocked when the blocked selectors contain the wildcard. Quantity
        // limits count as enabled when the default item limit is above zero or any selector limit
        // exists.
        return new Summary(
                admission,
                explicitlyAllowedMods,
                rules.blockedModIds().size(),
                rules.itemFilterMode(),
                rules.blockedItemSelectors().contains("*"),
                rules.allowedItemSelectors().size(),
                rules.blockedItemSelectors().size(),
                rules.modItemRules().size(),
                rules.defaultItemLimit() > 0 || !rules.itemLimits().isEmpty(),
                rules.defaultItemLimit(),
                rules.itemLimits().size());
    }

    /**
     * Does nothing for null arguments or when both are the same object. Every value is captured as
     * an immutable copy before the target changes, then written back in.
     */
    static void copySharedAdvancedRules(PhantomEquipmentRules target, PhantomEquipmentRules source) {
        if (target == null || source == null || target == source) {
            return;
        }

        List<String> allowedMods = List.copyOf(source.allowedModIds());
        List<String> blockedMods = List.copyOf(source.blockedModIds());
        PhantomEquipmentRules.ItemFilterMode itemFilterMode = source.itemFilterMode();
        List<String> allowedItems = List.copyOf(source.allowedItemSelectors());
        List<String> blockedItems = List.copyOf(source.blockedItemSelectors());
        List<String> perModRules = List.copyOf(source.modItemRules());
        int defaultItemLimit = source.defaultItemLimit();
        List<String> itemLimits = List.copyOf(source.itemLimits());
        int modSpecificCompatibilityMask = source.modSpecificCompatibilityMask();

        // The six list rules are cleared before the setters refill them. The filter mode, default
        // limit and compatibility mask are single values that are simply overwritten.
        clearSharedRuleLists(target);
        target.setItemFilterMode(itemFilterMode);
        target.setDefaultItemLimit(defaultItemLimit);
        target.setAllowedModIds(allowedMods);
        target.setBlockedModIds(blockedMods);
        target.setAllowedItemSelectors(allowedItems);
        target.setBlockedItemSelectors(blockedItems);
        target.setModItemRules(perModRules);
        target.setItemLimits(itemLimits);
        target.setModSpecificCompatibilityMask(modSpecificCompatibilityMask);
    }

    private static void clearSharedRuleLists(PhantomEquipmentRules rules) {
        rules.clearAllowedModIds();
        rules.clearBlockedModIds();
        rules.clearAllowedItemSelectors();
        rules.clearBlockedItemSelectors();
        rules.clearModItemRules();
        rules.clearItemLimits();
    }

    /** The coarse mod admission mode shown by Guided Mode. */
    enum ModAdmission {
        ALL_THIRD_PARTY,
        SELECTED_ONLY
    }

    record Summary(
            ModAdmission modAdmission,
            int explicitlyAllowedMods,
            int blockedMods,
            PhantomEquipmentRules.ItemFilterMode itemFilterMode,
            boolean allItemsBlocked,
            int allowedItemSelectors,
            int blockedItemSelectors,
            int perModItemRules,
            boolean quantityLimitsEnabled,
            int defaultItemLimit,
            int selectorItemLimits) {
    }
}
