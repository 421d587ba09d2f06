/*
 * Decides whether each equipment rule setting can have any effect under a given
 * PhantomEquipmentRules. Most checks build on familyEnabled and familyCanHaveEffectiveItems. A
 * kind matters only when it is enabled and can hold at least one slot, counted as core slots when
 * the kind requires a core and as direct slots otherwise. Global checks look across
 * PhantomEquipmentKind.all() and add namespace and item-filter conditions. A "*" entry in blocked
 * mod IDs or blocked item selectors switches off the settings that depend on it.
 */
package net.solvolin.phantomequipment.client.gui;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;

/**
 * Static predicates only. A null rules or kind makes familyEnabled false, so any check routed
 * through it returns false before touching rules.
 */
final class PhantomEquipmentRuleApplicability {
    private PhantomEquipmentRuleApplicability() {
    }

    /**
     * The null guards run first so that later rules calls in this class never see a null rules or
     * kind.
     */
    static boolean familyEnabled(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return rules != null && kind != null && rules.enabled(kind);
    }

    /**
     * A condition computed by the caller counts only while the family is enabled.
     */
    static boolean familyControlApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind, boolean controlApplies) {
        return familyEnabled(rules, kind) && controlApplies;
    }

    /**
     * Core and direct capacity split an enabled family: exactly one of this and
     * directCapacityApplies holds for it, and neither holds when it is disabled.
     */
    static boolean coreCapacityApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyEnabled(rules, kind) && rules.requiresCore(kind);
    }

    static boolean directCapacityApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyEnabled(rules, kind) && !rules.requiresCore(kind);
    }

    /**
     * A core kind whose tier grants 0 core slots gives false here, even though core capacity
     * applies; a null tier also gives false.
     */
    static boolean coreTierEffectsApply(PhantomEquipmentRules rules, PhantomEquipmentKind kind, PhantomEquipmentTier tier) {
        return coreCapacityApplies(rules, kind) && tier != null && rules.coreSlotCount(kind, tier) > 0;
    }

    static boolean directEffectsApply(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return directCapacityApplies(rules, kind) && rules.maxSlots(kind) > 0;
    }

    static boolean storedEnhancementToggleApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyCanHaveEffectiveItems(rules, kind);
    }

    /**
     * The boolean flag is not read, so this always answers the same as the two-argument form.
     */
    static boolean storedEnhancementToggleApplies(
            PhantomEquipmentRules rules,
            PhantomEquipmentKind kind,
            boolean ignoredCoreMode
    ) {
        return storedEnhancementToggleApplies(rules, kind);
    }

    /**
     * Example: an enabled core kind with maximumCoreSlotCount 0 gives false, and an enabled direct
     * kind with maxSlots 3 gives true.
     */
    static boolean familyCanHaveEffectiveItems(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyEnabled(rules, kind)
                && (rules.requiresCore(kind)
                        ? rules.maximumCoreSlotCount(kind) > 0
                        : rules.maxSlots(kind) > 0);
    }

    /**
     * Uses the same branching as familyCanHaveEffectiveItems, but the threshold is more than one
     * slot, so maxSlots 1 gives false.
     */
    static boolean multipleEffectiveSlotsPossible(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyEnabled(rules, kind)
                && (rules.requiresCore(kind)
                        ? rules.maximumCoreSlotCount(kind) > 1
                        : rules.maxSlots(kind) > 1);
    }

    static boolean duplicatePolicyApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyCanHaveEffectiveItems(rules, kind);
    }

    /**
     * Armor offers SAME_MOD_SET where other kinds offer GLOBAL_UNIQUE. UNLIMITED comes first and
     * PER_MOD_LIMIT last in both, and each call builds a new array.
     */
    static PhantomEquipmentRules.DuplicatePolicy[] duplicatePolicyValues(PhantomEquipmentKind kind) {
        if (kind == PhantomEquipmentKind.ARMOR) {
            return new PhantomEquipmentRules.DuplicatePolicy[] {
                    PhantomEquipmentRules.DuplicatePolicy.UNLIMITED,
                    PhantomEquipmentRules.DuplicatePolicy.SAME_MOD_SET,
                    PhantomEquipmentRules.DuplicatePolicy.PER_MOD_LIMIT
            };
        }
        return new PhantomEquipmentRules.DuplicatePolicy[] {
                PhantomEquipmentRules.DuplicatePolicy.UNLIMITED,
                PhantomEquipmentRules.DuplicatePolicy.GLOBAL_UNIQUE,
                PhantomEquipmentRules.DuplicatePolicy.PER_MOD_LIMIT
        };
    }

    /**
     * The default per-mod limit counts only under PER_MOD_LIMIT, and only while no explicit limit
     * is set for the mod id "*".
     */
    static boolean defaultModLimitApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return duplicatePolicyApplies(rules, kind)
                && rules.duplicatePolicy(kind) == PhantomEquipmentRules.DuplicatePolicy.PER_MOD_LIMIT
                && !hasWildcardModLimit(rules, kind);
    }

    static boolean duplicateArmorItemsApply(PhantomEquipmentRules rules) {
        return duplicatePolicyApplies(rules, PhantomEquipmentKind.ARMOR)
                && rules.isDuplicatePolicyUnlimited(PhantomEquipmentKind.ARMOR);
    }

    /**
     * Worn armor matters if item limits are in force, or if armor itself is restricted, meaning
     * its policy is not unlimited or duplicate armor items are disallowed.
     */
    static boolean wornArmorCountingApplies(PhantomEquipmentRules rules) {
        if (rules == null) {
            return false;
        }
        // Item limits are in force when some kind can have effective items and there is a positive
        // default limit or at least one listed limit.
        boolean itemLimitCanUseWornArmor = globalEquipmentRulesApply(rules) && hasItemLimits(rules);
        // When armor can hold no effective items, the armor quota cannot apply, so only item
        // limits decide.
        if (!familyCanHaveEffectiveItems(rules, PhantomEquipmentKind.ARMOR)) {
            return itemLimitCanUseWornArmor;
        }
        // Example: policy UNLIMITED with allowDuplicateArmorItems true gives false here, leaving
        // the result to the item limits.
        boolean armorQuotaCanUseWornArmor = !rules.isDuplicatePolicyUnlimited(PhantomEquipmentKind.ARMOR)
                || !rules.allowDuplicateArmorItems();
        return armorQuotaCanUseWornArmor || itemLimitCanUseWornArmor;
    }

    /**
     * Applies to swords and bows only, and held weapons are counted only when duplicates are
     * restricted.
     */
    static boolean heldWeaponCountingApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return (kind == PhantomEquipmentKind.SWORD || kind == PhantomEquipmentKind.BOW)
                && familyCanHaveEffectiveItems(rules, kind)
                && !rules.isDuplicatePolicyUnlimited(kind);
    }

    /**
     * Inheritance is skipped when the kind uses full-stack enhancements.
     */
    static boolean weaponEnchantmentInheritanceApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return (kind == PhantomEquipmentKind.SWORD || kind == PhantomEquipmentKind.BOW)
                && familyCanHaveEffectiveItems(rules, kind)
                && !rules.usesFullStackEnhancements(kind);
    }

    /**
     * Applies to any kind whose durability mode is not NONE.
     */
    static boolean durabilityEnchantmentInheritanceApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyCanHaveEffectiveItems(rules, kind)
                && rules.durabilityMode(kind) != PhantomEquipmentRules.DurabilityMode.NONE;
    }

    static boolean wornArmorDurabilityEnchantmentInheritanceApplies(PhantomEquipmentRules rules) {
        return durabilityEnchantmentInheritanceApplies(rules, PhantomEquipmentKind.ARMOR);
    }

    /**
     * True as soon as one kind can have effective items; false for null rules or when no kind can.
     */
    static boolean globalEquipmentRulesApply(PhantomEquipmentRules rules) {
        if (rules == null) {
            return false;
        }
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (familyCanHaveEffectiveItems(rules, kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking "*" or "minecraft" leaves no vanilla items to toggle.
     */
    static boolean vanillaEquipmentToggleApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyCanHaveEffectiveItems(rules, kind)
                && !rules.blockedModIds().contains("*")
                && !rules.blockedModIds().contains("minecraft");
    }

    /**
     * The allowed-mods list has no effect once "*" is blocked.
     */
    static boolean allowedModsApply(PhantomEquipmentRules rules) {
        return globalEquipmentRulesApply(rules) && !rules.blockedModIds().contains("*");
    }

    static boolean itemNamespaceRulesApply(PhantomEquipmentRules rules) {
        return globalEquipmentRulesApply(rules) && hasAnyAllowedNamespace(rules);
    }

    /**
     * The base filter has nothing to decide once the "*" selector blocks items, or once any
     * mod-item rule begins with "*=".
     */
    static boolean baseItemFilterApplies(PhantomEquipmentRules rules) {
        return itemNamespaceRulesApply(rules)
                && !rules.blockedItemSelectors().contains("*")
                && rules.modItemRules().stream().noneMatch(entry -> entry.startsWith("*="));
    }

    static boolean allowListedItemsApply(PhantomEquipmentRules rules) {
        return baseItemFilterApplies(rules)
                && rules.itemFilterMode() == PhantomEquipmentRules.ItemFilterMode.ALLOW_LISTED;
    }

    /**
     * Follows the same pattern as baseItemFilterApplies, but checks itemLimits for a "*=" entry
     * instead of modItemRules.
     */
    static boolean defaultItemLimitApplies(PhantomEquipmentRules rules) {
        return itemNamespaceRulesApply(rules)
                && !rules.blockedItemSelectors().contains("*")
                && rules.itemLimits().stream().noneMatch(entry -> entry.startsWith("*="));
    }

    static boolean downstreamItemRulesApply(PhantomEquipmentRules rules) {
        return itemNamespaceRulesApply(rules) && !rules.blockedItemSelectors().contains("*");
    }

    /**
     * Under PER_MOD_LIMIT, with no "*" item selector blocked, the mod id "*" asks whether any
     * namespace is allowed for the kind. A concrete id defers to isPhantomEquipmentModAllowed.
     */
    static boolean modQuotaApplies(PhantomEquipmentRules rules, String modId, PhantomEquipmentKind kind) {
        if (!familyCanHaveEffectiveItems(rules, kind)
                || rules.duplicatePolicy(kind) != PhantomEquipmentRules.DuplicatePolicy.PER_MOD_LIMIT
                || rules.blockedItemSelectors().contains("*")) {
            return false;
        }
        // Normalizing first lets the wildcard comparison and the allow lookup see the same form of
        // the id.
        String normalized = PhantomEquipmentRules.normalizeModId(modId);
        if ("*".equals(normalized)) {
            return hasAnyAllowedNamespace(rules, kind);
        }
        return rules.isPhantomEquipmentModAllowed(normalized, kind);
    }

    /**
     * Unlike modQuotaApplies, this ignores blocked item selectors and any particular mod id.
     */
    static boolean modQuotaEditorApplies(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return familyCanHaveEffectiveItems(rules, kind)
                && rules.duplicatePolicy(kind) == PhantomEquipmentRules.DuplicatePolicy.PER_MOD_LIMIT;
    }

    private static boolean hasWildcardModLimit(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return rules.explicitModLimit("*", kind).isPresent();
    }

    private static boolean hasItemLimits(PhantomEquipmentRules rules) {
        return rules.defaultItemLimit() > 0 || !rules.itemLimits().isEmpty();
    }

    private static boolean hasAnyAllowedNamespace(PhantomEquipmentRules rules) {
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (hasAnyAllowedNamespace(rules, kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blocked "*" rules out every namespace. Vanilla counts when allowed for this kind and
     * "minecraft" is not blocked. Any allowed id that is not blocked also counts, and "*" always
     * counts at this point. Example: allowed ["foo"] with blocked ["foo"] gives false.
     */
    private static boolean hasAnyAllowedNamespace(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        if (rules.blockedModIds().contains("*")) {
            return false;
        }
        if (rules.allowVanillaEquipment(kind) && !rules.blockedModIds().contains("minecraft")) {
            return true;
        }
        for (String allowed : rules.allowedModIds()) {
            if (!"*".equals(allowed) && rules.blockedModIds().contains(allowed)) {
                continue;
            }
            return true;
        }
        return false;
    }
}
