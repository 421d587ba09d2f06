/*
 * Merges two rule sets page by page according to a lock state. mergeEffective starts from world
 * rules, or external rules when there are none, and overwrites every locked page with external
 * values. mergeAccepted starts from the current rules and takes requested values only for unlocked
 * pages. Each method writes only to the object returned by copy() or to a new instance. Only five
 * groups are passed to the copy helpers and copySection has no MANAGEMENT branch, so a MANAGEMENT
 * lock never changes which values these merges copy. Null rules become default rules, and a null
 * lock state counts as unlocked.
 */
package net.solvolin.phantomequipment.config;

import java.util.OptionalInt;
import java.util.TreeSet;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;

public final class PhantomEquipmentRuleSections {
    private PhantomEquipmentRuleSections() {
    }

    /**
     * Builds the effective rules: world settings for unlocked pages, and externally owned
     * settings for every locked page. Falls back to the external rules when no world rules exist.
     */
    public static PhantomEquipmentRules mergeEffective(PhantomEquipmentRules external,
                                                       PhantomEquipmentRules rawWorld,
                                                       PhantomEquipmentConfigLockState lockState) {
        // A null external set falls back to default-constructed rules.
        PhantomEquipmentRules source = nonNull(external);
        // Example: ARMOR is locked, world armorEnabled is false and external is true, so the
        // result has true; unlocked SWORD keeps the world values. With no world rules, every page
        // comes from external.
        PhantomEquipmentRules result = (rawWorld == null ? source : rawWorld).copy();
        PhantomEquipmentConfigLockState state = nonNull(lockState);
        copyLockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.OVERVIEW);
        copyLockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.ARMOR);
        copyLockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.SWORD);
        copyLockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.BOW);
        copyLockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.ADVANCED);
        return result;
    }

    /**
     * Copies only the unlocked sections of the requested rules into a copy of the target rules;
     * requested values for locked sections are discarded.
     */
    public static PhantomEquipmentRules mergeAccepted(PhantomEquipmentRules targetRaw,
                                                      PhantomEquipmentRules requested,
                                                      PhantomEquipmentConfigLockState lockState) {
        // Example: ARMOR is locked and the request disables armor, so the target's armor values
        // survive; unlocked BOW takes the requested values.
        PhantomEquipmentRules result = nonNull(targetRaw).copy();
        PhantomEquipmentRules source = nonNull(requested);
        PhantomEquipmentConfigLockState state = nonNull(lockState);
        copyUnlockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.OVERVIEW);
        copyUnlockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.ARMOR);
        copyUnlockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.SWORD);
        copyUnlockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.BOW);
        copyUnlockedSection(result, source, state, PhantomEquipmentConfigLockState.Group.ADVANCED);
        return result;
    }

    /**
     * Complement of copyUnlockedSection; the two differ only in the negated lock test.
     */
    private static void copyLockedSection(PhantomEquipmentRules target, PhantomEquipmentRules source,
                                          PhantomEquipmentConfigLockState state,
                                          PhantomEquipmentConfigLockState.Group group) {
        if (state.isLocked(group)) {
            copySection(target, source, group);
        }
    }

    private static void copyUnlockedSection(PhantomEquipmentRules target, PhantomEquipmentRules source,
                                            PhantomEquipmentConfigLockState state,
                                            PhantomEquipmentConfigLockState.Group group) {
        if (!state.isLocked(group)) {
            copySection(target, source, group);
        }
    }

    /**
     * The overview page copies only the keep-on-death flag; other groups, including MANAGEMENT,
     * reach the empty default and copy nothing.
     */
    private static void copySection(PhantomEquipmentRules target, PhantomEquipmentRules source,
                                    PhantomEquipmentConfigLockState.Group group) {
        switch (group) {
            case OVERVIEW -> target.setKeepPhantomEquipmentOnDeath(source.keepPhantomEquipmentOnDeath());
            case ARMOR -> copyArmor(target, source);
            case SWORD -> copySword(target, source);
            case BOW -> copyBow(target, source);
            case ADVANCED -> copyAdvanced(target, source);
            default -> {
            }
        }
    }

    /**
     * The list of settings that belong to the armor page; a new armor setting left out here is
     * neither protected by a lock nor accepted from a request.
     */
    private static void copyArmor(PhantomEquipmentRules target, PhantomEquipmentRules source) {
        PhantomEquipmentKind kind = PhantomEquipmentKind.ARMOR;
        target.setArmorEnabled(source.armorEnabled());
        target.setCountWornArmorTowardLimit(source.countWornArmorTowardLimit());
        target.setArmorDurabilityMode(source.armorDurabilityMode());
        target.setRequirePhantomArmorCore(source.requirePhantomArmorCore());
        copyCoreSlotCounts(target, source, kind);
        target.setPrimaryPhantomArmorScalePercent(source.primaryPhantomArmorScalePercent());
        target.setIntermediatePhantomArmorScalePercent(source.intermediatePhantomArmorScalePercent());
        target.setAdvancedPhantomArmorScalePercent(source.advancedPhantomArmorScalePercent());
        target.setMaxArmorSlotsPerPart(source.maxArmorSlotsPerPart());
        target.setCorelessPhantomArmorScalePercent(source.corelessPhantomArmorScalePercent());
        target.setUseFullStackEnhancements(kind, source.usesFullStackEnhancements(kind));
        target.setInheritWornArmorDurabilityEnchantments(source.inheritWornArmorDurabilityEnchantments());
        target.setAllowVanillaEquipment(kind, source.allowVanillaEquipment(kind));
        target.setDuplicatePolicy(kind, source.duplicatePolicy(kind));
        target.setAllowDuplicateArmorItems(source.allowDuplicateArmorItems());
        target.setDefaultModLimit(kind, source.defaultModLimit(kind));
        copyFamilyModLimits(target, source, kind);
    }

    /**
     * The sword page's settings; like the armor list, any sword setting not copied here escapes
     * both locking and acceptance.
     */
    private static void copySword(PhantomEquipmentRules target, PhantomEquipmentRules source) {
        PhantomEquipmentKind kind = PhantomEquipmentKind.SWORD;
        target.setSwordEnabled(source.swordEnabled());
        target.setCountHeldSwordTowardLimit(source.countHeldSwordTowardLimit());
        target.setSwordDurabilityMode(source.swordDurabilityMode());
        target.setRequirePhantomSwordCore(source.requirePhantomSwordCore());
        copyCoreSlotCounts(target, source, kind);
        target.setPrimaryPhantomSwordScalePercent(source.primaryPhantomSwordScalePercent());
        target.setIntermediatePhantomSwordScalePercent(source.intermediatePhantomSwordScalePercent());
        target.setAdvancedPhantomSwordScalePercent(source.advancedPhantomSwordScalePercent());
        target.setMaxSwordSlots(source.maxSwordSlots());
        target.setCorelessPhantomSwordScalePercent(source.corelessPhantomSwordScalePercent());
        target.setUseFullStackEnhancements(kind, source.usesFullStackEnhancements(kind));
        target.setAllowPhantomSwordImpactFeedback(source.allowPhantomSwordImpactFeedback());
        target.setAllowAnyItemInPhantomSwordSlots(source.allowAnyItemInPhantomSwordSlots());
        target.setInheritMainHandEnchantments(kind, source.inheritMainHandEnchantments(kind));
        target.setInheritMainHandDurabilityEnchantments(kind, source.inheritMainHandDurabilityEnchantments(kind));
        target.setPhantomSwordMinimumAttackStrengthPercent(source.phantomSwordMinimumAttackStrengthPercent());
        target.setPhantomSwordMinimumTriggerIntervalTicks(source.phantomSwordMinimumTriggerIntervalTicks());
        target.setPhantomSwordShotIntervalTicks(source.phantomSwordShotIntervalTicks());
        target.setAllowVanillaEquipment(kind, source.allowVanillaEquipment(kind));
        target.setDuplicatePolicy(kind, source.duplicatePolicy(kind));
        target.setDefaultModLimit(kind, source.defaultModLimit(kind));
        copyFamilyModLimits(target, source, kind);
    }

    /**
     * The bow page's settings, mirroring the sword list with charge percent in place of attack
     * strength.
     */
    private static void copyBow(PhantomEquipmentRules target, PhantomEquipmentRules source) {
        PhantomEquipmentKind kind = PhantomEquipmentKind.BOW;
        target.setBowEnabled(source.bowEnabled());
        target.setCountHeldBowTowardLimit(source.countHeldBowTowardLimit());
        target.setBowDurabilityMode(source.bowDurabilityMode());
        target.setRequirePhantomBowCore(source.requirePhantomBowCore());
        copyCoreSlotCounts(target, source, kind);
        target.setPrimaryPhantomBowScalePercent(source.primaryPhantomBowScalePercent());
        target.setIntermediatePhantomBowScalePercent(source.intermediatePhantomBowScalePercent());
        target.setAdvancedPhantomBowScalePercent(source.advancedPhantomBowScalePercent());
        target.setMaxBowSlots(source.maxBowSlots());
        target.setCorelessPhantomBowScalePercent(source.corelessPhantomBowScalePercent());
        target.setUseFullStackEnhancements(kind, source.usesFullStackEnhancements(kind));
        target.setAllowPhantomBowImpactFeedback(source.allowPhantomBowImpactFeedback());
        target.setInheritMainHandEnchantments(kind, source.inheritMainHandEnchantments(kind));
        target.setInheritMainHandDurabilityEnchantments(kind, source.inheritMainHandDurabilityEnchantments(kind));
        target.setPhantomBowMinimumChargePercent(source.phantomBowMinimumChargePercent());
        target.setPhantomBowMinimumTriggerIntervalTicks(source.phantomBowMinimumTriggerIntervalTicks());
        target.setPhantomBowShotIntervalTicks(source.phantomBowShotIntervalTicks());
        target.setAllowVanillaEquipment(kind, source.allowVanillaEquipment(kind));
        target.setDuplicatePolicy(kind, source.duplicatePolicy(kind));
        target.setDefaultModLimit(kind, source.defaultModLimit(kind));
        copyFamilyModLimits(target, source, kind);
    }

    /**
     * These settings take no equipment kind, so the advanced page moves them for every kind at
     * once.
     */
    private static void copyAdvanced(PhantomEquipmentRules target, PhantomEquipmentRules source) {
        target.setAllowedModIds(source.allowedModIds());
        target.setBlockedModIds(source.blockedModIds());
        target.setItemFilterMode(source.itemFilterMode());
        target.setAllowedItemSelectors(source.allowedItemSelectors());
        target.setBlockedItemSelectors(source.blockedItemSelectors());
        target.setModItemRules(source.modItemRules());
        target.setDefaultItemLimit(source.defaultItemLimit());
        target.setItemLimits(source.itemLimits());
        target.setModSpecificCompatibilityMask(source.modSpecificCompatibilityMask());
    }

    /**
     * Loops over every tier, so a new tier is copied without changing this method.
     */
    private static void copyCoreSlotCounts(PhantomEquipmentRules target,
                                           PhantomEquipmentRules source,
                                           PhantomEquipmentKind kind) {
        for (PhantomEquipmentTier tier : PhantomEquipmentTier.values()) {
            target.setCoreSlotCount(kind, tier, source.coreSlotCount(kind, tier));
        }
    }

    /**
     * Uses the union of both sides' mod IDs, because clearing only the source's IDs would leave a
     * limit that exists only in the target. Example: target {a:3}, source {b:5} gives a cleared
     * and b set to 5. The TreeSet removes duplicates and fixes the order.
     */
    private static void copyFamilyModLimits(PhantomEquipmentRules target,
                                            PhantomEquipmentRules source,
                                            PhantomEquipmentKind kind) {
        TreeSet<String> subjects = new TreeSet<>();
        subjects.addAll(target.configuredModIds(kind));
        subjects.addAll(source.configuredModIds(kind));
        // Added explicitly so the wildcard entry is cleared and copied even when neither side
        // lists it among its configured IDs.
        subjects.add("*");
        for (String modId : subjects) {
            // Cleared before the lookup, so an ID with no explicit source limit ends with no limit
            // in the target.
            target.clearModLimit(modId, kind);
            OptionalInt limit = source.explicitModLimit(modId, kind);
            if (limit.isPresent()) {
                target.setModLimit(modId, kind, limit.getAsInt());
            }
        }
    }

    /**
     * Lets the merges accept null rules without null checks at each copy.
     */
    private static PhantomEquipmentRules nonNull(PhantomEquipmentRules rules) {
        return rules == null ? new PhantomEquipmentRules() : rules;
    }

    /**
     * A missing lock state is treated as fully unlocked.
     */
    private static PhantomEquipmentConfigLockState nonNull(PhantomEquipmentConfigLockState state) {
        return state == null ? PhantomEquipmentConfigLockState.unlocked() : state;
    }
}
