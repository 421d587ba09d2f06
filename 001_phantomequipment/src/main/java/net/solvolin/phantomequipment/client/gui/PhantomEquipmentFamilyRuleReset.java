/*
 * Copies one equipment family's settings from a defaults rule set into a working rule set and
 * leaves the other families as they are. reset first runs a helper for the armor, sword or bow
 * fields. It then restores the settings keyed by family: full-stack enhancements, per-tier core
 * slot counts, duplicate policy, default mod limit and the vanilla-equipment permission.
 * restoreModLimits runs last and clears the per-mod limits, then refills them from defaults. Only
 * working is written; defaults is only read.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.LinkedHashSet;
import java.util.OptionalInt;
import java.util.Set;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;

/** Resets only the rules of one equipment family to their defaults. */
final class PhantomEquipmentFamilyRuleReset {
    private PhantomEquipmentFamilyRuleReset() {
    }

    /**
     * Null arguments make this a no-op. A family without its own switch case skips the
     * family-specific fields but still gets the shared per-family settings and mod limits below.
     */
    static void reset(
            PhantomEquipmentRules working,
            PhantomEquipmentRules defaults,
            PhantomEquipmentKind family) {
        if (working == null || defaults == null || family == null) {
            return;
        }

        switch (family) {
            case ARMOR -> resetArmor(working, defaults);
            case SWORD -> resetSword(working, defaults);
            case BOW -> resetBow(working, defaults);
            default -> {
            }
        }
        working.setUseFullStackEnhancements(family, defaults.usesFullStackEnhancements(family));
        // Walks every tier so that no tier keeps a stale core slot count.
        for (PhantomEquipmentTier tier : PhantomEquipmentTier.values()) {
            working.setCoreSlotCount(family, tier, defaults.coreSlotCount(family, tier));
        }
        working.setDuplicatePolicy(family, defaults.duplicatePolicy(family));
        // The duplicate-armor-items flag is a single setting, not keyed by family, so it is reset
        // only when the armor family is reset.
        if (family == PhantomEquipmentKind.ARMOR) {
            working.setAllowDuplicateArmorItems(defaults.allowDuplicateArmorItems());
        }
        working.setDefaultModLimit(family, defaults.defaultModLimit(family));
        working.setAllowVanillaEquipment(family, defaults.allowVanillaEquipment(family));
        restoreModLimits(working, defaults, family);
    }

    /**
     * Armor inherits durability enchantments from worn armor, so unlike the sword and bow helpers
     * it has no main-hand inheritance settings to restore.
     */
    private static void resetArmor(PhantomEquipmentRules working, PhantomEquipmentRules defaults) {
        working.setArmorEnabled(defaults.armorEnabled());
        working.setCountWornArmorTowardLimit(defaults.countWornArmorTowardLimit());
        working.setRequirePhantomArmorCore(defaults.requirePhantomArmorCore());
        working.setMaxArmorSlotsPerPart(defaults.maxArmorSlotsPerPart());
        working.setArmorDurabilityMode(defaults.armorDurabilityMode());
        working.setInheritWornArmorDurabilityEnchantments(defaults.inheritWornArmorDurabilityEnchantments());
        working.setPrimaryPhantomArmorScalePercent(defaults.primaryPhantomArmorScalePercent());
        working.setIntermediatePhantomArmorScalePercent(defaults.intermediatePhantomArmorScalePercent());
        working.setAdvancedPhantomArmorScalePercent(defaults.advancedPhantomArmorScalePercent());
        working.setCorelessPhantomArmorScalePercent(defaults.corelessPhantomArmorScalePercent());
    }

    /**
     * The main-hand inheritance setters are keyed by SWORD, so the bow's values stay as they are.
     * The any-item slot permission exists only for swords.
     */
    private static void resetSword(PhantomEquipmentRules working, PhantomEquipmentRules defaults) {
        working.setSwordEnabled(defaults.swordEnabled());
        working.setCountHeldSwordTowardLimit(defaults.countHeldSwordTowardLimit());
        working.setRequirePhantomSwordCore(defaults.requirePhantomSwordCore());
        working.setMaxSwordSlots(defaults.maxSwordSlots());
        working.setSwordDurabilityMode(defaults.swordDurabilityMode());
        working.setAllowPhantomSwordImpactFeedback(defaults.allowPhantomSwordImpactFeedback());
        working.setInheritMainHandDurabilityEnchantments(
                PhantomEquipmentKind.SWORD,
                defaults.inheritMainHandDurabilityEnchantments(PhantomEquipmentKind.SWORD));
        working.setInheritMainHandEnchantments(
                PhantomEquipmentKind.SWORD,
                defaults.inheritMainHandEnchantments(PhantomEquipmentKind.SWORD));
        working.setAllowAnyItemInPhantomSwordSlots(defaults.allowAnyItemInPhantomSwordSlots());
        working.setPrimaryPhantomSwordScalePercent(defaults.primaryPhantomSwordScalePercent());
        working.setIntermediatePhantomSwordScalePercent(defaults.intermediatePhantomSwordScalePercent());
        working.setAdvancedPhantomSwordScalePercent(defaults.advancedPhantomSwordScalePercent());
        working.setCorelessPhantomSwordScalePercent(defaults.corelessPhantomSwordScalePercent());
        working.setPhantomSwordMinimumAttackStrengthPercent(defaults.phantomSwordMinimumAttackStrengthPercent());
        working.setPhantomSwordMinimumTriggerIntervalTicks(defaults.phantomSwordMinimumTriggerIntervalTicks());
        working.setPhantomSwordShotIntervalTicks(defaults.phantomSwordShotIntervalTicks());
    }

    /**
     * Mirrors resetSword for the bow, with a minimum charge percent in place of the minimum attack
     * strength and no any-item slot setting.
     */
    private static void resetBow(PhantomEquipmentRules working, PhantomEquipmentRules defaults) {
        working.setBowEnabled(defaults.bowEnabled());
        working.setCountHeldBowTowardLimit(defaults.countHeldBowTowardLimit());
        working.setRequirePhantomBowCore(defaults.requirePhantomBowCore());
        working.setMaxBowSlots(defaults.maxBowSlots());
        working.setBowDurabilityMode(defaults.bowDurabilityMode());
        working.setAllowPhantomBowImpactFeedback(defaults.allowPhantomBowImpactFeedback());
        working.setInheritMainHandDurabilityEnchantments(
                PhantomEquipmentKind.BOW,
                defaults.inheritMainHandDurabilityEnchantments(PhantomEquipmentKind.BOW));
        working.setInheritMainHandEnchantments(
                PhantomEquipmentKind.BOW,
                defaults.inheritMainHandEnchantments(PhantomEquipmentKind.BOW));
        working.setPrimaryPhantomBowScalePercent(defaults.primaryPhantomBowScalePercent());
        working.setIntermediatePhantomBowScalePercent(defaults.intermediatePhantomBowScalePercent());
        working.setAdvancedPhantomBowScalePercent(defaults.advancedPhantomBowScalePercent());
        working.setCorelessPhantomBowScalePercent(defaults.corelessPhantomBowScalePercent());
        working.setPhantomBowMinimumChargePercent(defaults.phantomBowMinimumChargePercent());
        working.setPhantomBowMinimumTriggerIntervalTicks(defaults.phantomBowMinimumTriggerIntervalTicks());
        working.setPhantomBowShotIntervalTicks(defaults.phantomBowShotIntervalTicks());
    }

    /**
     * Each id known to either rule set is cleared in working and then given the default's explicit
     * limit, if it has one. For working {a:3} and defaults {b:5}, a is removed, b becomes 5, and
     * the wildcard follows defaults.
     */
    private static void restoreModLimits(
            PhantomEquipmentRules working,
            PhantomEquipmentRules defaults,
            PhantomEquipmentKind family) {
        // LinkedHashSet drops ids that appear in both sets, so each id is handled once, in a
        // stable order.
        Set<String> targets = new LinkedHashSet<>();
        targets.addAll(working.configuredModIds(family));
        targets.addAll(defaults.configuredModIds(family));
        // The wildcard id is always processed, so its limit is reset even when neither set lists
        // it.
        targets.add("*");
        for (String modId : targets) {
            working.clearModLimit(modId, family);
            OptionalInt inherited = defaults.explicitModLimit(modId, family);
            if (inherited.isPresent()) {
                working.setModLimit(modId, family, inherited.getAsInt());
            }
        }
    }
}
