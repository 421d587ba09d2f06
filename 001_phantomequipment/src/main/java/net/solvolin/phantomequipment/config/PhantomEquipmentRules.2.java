package net.solvolin.phantomequipment.config;

import java.util.List;
import java.util.Locale;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;

/**
 * Gathers the phantom equipment settings into one object. fromExternalConfig fills it from
 * PhantomEquipmentConfig.
 */
public final class PhantomEquipmentRules {
    /**
     * Visual styles for the phantom bow. serializedName is the text form, and wireId is the
     * numeric form read back by fromWireId.
     */
    public enum BowVisualMode {
        OFF("off", 0, false),
        SPECTRAL("spectral", 1, false),
        COMET("comet", 2, false),
        ECHO("echo", 3, false),
        ORBIT("orbit", 4, false),
        RIFT("rift", 5, true);

        private final String serializedName;
        /**
         * These ids must stay unique, because fromWireId returns the first mode whose id matches.
         */
        private final int wireId;
        /**
         * Only RIFT sets this to true.
         */
        private final boolean replacesBaseModel;

        BowVisualMode(String serializedName, int wireId, boolean replacesBaseModel) {
            this.serializedName = serializedName;
            this.wireId = wireId;
            this.replacesBaseModel = replacesBaseModel;
        }

        public String serializedName() {
            return this.serializedName;
        }

        public int wireId() {
            return this.wireId;
        }

        public boolean replacesBaseModel() {
            return this.replacesBaseModel;
        }

        /**
         * Unlike parse, an unknown id returns null rather than a fallback, so callers decoding an
         * id must handle null. This is a linear scan over the six values.
         */
        public static BowVisualMode fromWireId(int wireId) {
            for (BowVisualMode mode : values()) {
                if (mode.wireId == wireId) {
                    return mode;
                }
            }
            return null;
        }

        public static BowVisualMode parse(String value, BowVisualMode fallback) {
            // A missing value yields the caller's fallback unchanged, and that fallback may itself
            // be null.
            if (value == null) {
                return fallback;
            }
            // Input is trimmed, lowercased with Locale.ROOT so the result does not depend on the
            // default locale, and has hyphens turned into underscores, so "Ghost-Shell " matches
            // "ghost_shell". Each mode accepts several aliases. Anything not listed returns
            // fallback.
            return switch (value.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
                case "off", "none", "disabled" -> OFF;
                case "spectral", "ghost", "ghost_shell", "light", "soft", "low" -> SPECTRAL;
                case "comet", "comet_tail", "ribbon", "heavy", "medium", "strong" -> COMET;
                case "echo", "afterimage", "after_image", "temporal_echo" -> ECHO;
                case "orbit", "halo", "rune", "rune_halo" -> ORBIT;
                case "rift", "void", "void_rift", "rift_arrow" -> RIFT;
                default -> fallback;
            };
        }

        /**
         * Maps a SwordTrailMode setting onto a bow mode. OFF stays OFF and HEAVY becomes COMET.
         * Any other value, including null, becomes SPECTRAL.
         */
        public static BowVisualMode fromLegacyGlow(SwordTrailMode legacyMode) {
            if (legacyMode == SwordTrailMode.OFF) {
                return OFF;
            }
            return legacyMode == SwordTrailMode.HEAVY ? COMET : SPECTRAL;
        }
    }

    /**
     * serializedName gives the lowercase text form of each damage mode.
     */
    public enum BowDamageMode {
        SINGLE("single"),
        MULTI("multi");

        private final String serializedName;

        BowDamageMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return this.serializedName;
        }
    }




    /**
     * Builds a new rules instance by reading every PhantomEquipmentConfig value once, when this is
     * called. The result reflects the config as it stood at that moment. Each list value passes
     * through copyStrings before it reaches its setter.
     */
    public static PhantomEquipmentRules fromExternalConfig() {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setKeepPhantomEquipmentOnDeath(PhantomEquipmentConfig.KEEP_PHANTOM_EQUIPMENT_ON_DEATH.get());
        rules.setAllowedModIds(copyStrings(PhantomEquipmentConfig.PHANTOM_EQUIPMENT_ALLOWED_MOD_IDS.get()));
        rules.setBlockedModIds(copyStrings(PhantomEquipmentConfig.PHANTOM_EQUIPMENT_BLOCKED_MOD_IDS.get()));
        rules.setAllowVanillaEquipment(PhantomEquipmentKind.ARMOR, PhantomEquipmentConfig.ALLOW_VANILLA_ARMOR.get());
        rules.setAllowVanillaEquipment(PhantomEquipmentKind.SWORD, PhantomEquipmentConfig.ALLOW_VANILLA_SWORD.get());
        rules.setAllowVanillaEquipment(PhantomEquipmentKind.BOW, PhantomEquipmentConfig.ALLOW_VANILLA_BOW.get());
        rules.setItemFilterModeName(PhantomEquipmentConfig.ITEM_FILTER_MODE.get());
        rules.setAllowedItemSelectors(copyStrings(PhantomEquipmentConfig.ALLOWED_ITEM_SELECTORS.get()));
        rules.setBlockedItemSelectors(copyStrings(PhantomEquipmentConfig.BLOCKED_ITEM_SELECTORS.get()));
        rules.setModItemRules(copyStrings(PhantomEquipmentConfig.MOD_ITEM_RULES.get()));
        rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, PhantomEquipmentConfig.ARMOR_DUPLICATE_POLICY.get());
        // The duplicate setting for armor is applied through two calls: the named policy above and
        // this boolean flag.
        rules.setAllowDuplicateArmorItems(PhantomEquipmentConfig.ALLOW_DUPLICATE_ARMOR_ITEMS.get());
        rules.setDuplicatePolicyName(PhantomEquipmentKind.SWORD, PhantomEquipmentConfig.SWORD_DUPLICATE_POLICY.get());
        rules.setDuplicatePolicyName(PhantomEquipmentKind.BOW, PhantomEquipmentConfig.BOW_DUPLICATE_POLICY.get());
        rules.setCountWornArmorTowardLimit(PhantomEquipmentConfig.COUNT_WORN_ARMOR_TOWARD_LIMIT.get());
        rules.setCountHeldSwordTowardLimit(PhantomEquipmentConfig.COUNT_HELD_SWORD_TOWARD_LIMIT.get());
        rules.setCountHeldBowTowardLimit(PhantomEquipmentConfig.COUNT_HELD_BOW_TOWARD_LIMIT.get());
        rules.setDefaultModLimit(PhantomEquipmentKind.ARMOR, PhantomEquipmentConfig.DEFAULT_ARMOR_MOD_LIMIT.get());
        rules.setDefaultModLimit(PhantomEquipmentKind.SWORD, PhantomEquipmentConfig.DEFAULT_SWORD_MOD_LIMIT.get());
        rules.setDefaultModLimit(PhantomEquipmentKind.BOW, PhantomEquipmentConfig.DEFAULT_BOW_MOD_LIMIT.get());
        rules.setModLimits(copyStrings(PhantomEquipmentConfig.PHANTOM_EQUIPMENT_MOD_LIMITS.get()));
        rules.setDefaultItemLimit(PhantomEquipmentConfig.DEFAULT_ITEM_LIMIT.get());
        rules.setItemLimits(copyStrings(PhantomEquipmentConfig.ITEM_LIMITS.get()));
        rules.setModSpecificCompatibilityMask(PhantomEquipmentConfig.MOD_SPECIFIC_COMPATIBILITY_MASK.get());
        // Core slot counts are set for each of the three kinds at each of the three tiers, nine
        // values in all.
        rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.PRIMARY, PhantomEquipmentConfig.ARMOR_PRIMARY_CORE_SLOT_COUNT.get());
        rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.INTERMEDIATE, PhantomEquipmentConfig.ARMOR_INTERMEDIATE_CORE_SLOT_COUNT.get());
        rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.ADVANCED, PhantomEquipmentConfig.ARMOR_ADVANCED_CORE_SLOT_COUNT.get());
        rules.setCoreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.PRIMARY, PhantomEquipmentConfig.SWORD_PRIMARY_CORE_SLOT_COUNT.get());
        rules.setCoreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.INTERMEDIATE, PhantomEquipmentConfig.SWORD_INTERMEDIATE_CORE_SLOT_COUNT.get());
        rules.setCoreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.ADVANCED, PhantomEquipmentConfig.SWORD_ADVANCED_CORE_SLOT_COUNT.get());
        rules.setCoreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.PRIMARY, PhantomEquipmentConfig.BOW_PRIMARY_CORE_SLOT_COUNT.get());
        rules.setCoreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.INTERMEDIATE, PhantomEquipmentConfig.BOW_INTERMEDIATE_CORE_SLOT_COUNT.get());
        rules.setCoreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.ADVANCED, PhantomEquipmentConfig.BOW_ADVANCED_CORE_SLOT_COUNT.get());
        rules.setMaxArmorSlotsPerPart(PhantomEquipmentConfig.MAX_ARMOR_SLOTS_PER_PART.get());
        rules.setMaxSwordSlots(PhantomEquipmentConfig.MAX_SWORD_SLOTS.get());
        rules.setMaxBowSlots(PhantomEquipmentConfig.MAX_BOW_SLOTS.get());
        rules.setRequirePhantomArmorCore(PhantomEquipmentConfig.REQUIRE_PHANTOM_ARMOR_CORE.get());
        // Armor, sword and bow each get one scale percent per tier, plus a separate one for
        // coreless equipment.
        rules.setPrimaryPhantomArmorScalePercent(PhantomEquipmentConfig.PRIMARY_PHANTOM_ARMOR_SCALE_PERCENT.get());
        rules.setIntermediatePhantomArmorScalePercent(PhantomEquipmentConfig.INTERMEDIATE_PHANTOM_ARMOR_SCALE_PERCENT.get());
        rules.setAdvancedPhantomArmorScalePercent(PhantomEquipmentConfig.ADVANCED_PHANTOM_ARMOR_SCALE_PERCENT.get());
        rules.setCorelessPhantomArmorScalePercent(PhantomEquipmentConfig.CORELESS_PHANTOM_ARMOR_SCALE_PERCENT.get());
        rules.setUseFullStackEnhancements(PhantomEquipmentKind.ARMOR, PhantomEquipmentConfig.USE_FULL_STACK_ENHANCEMENTS_ARMOR.get());
        rules.setUseFullStackEnhancements(PhantomEquipmentKind.SWORD, PhantomEquipmentConfig.USE_FULL_STACK_ENHANCEMENTS_SWORD.get());
        rules.setUseFullStackEnhancements(PhantomEquipmentKind.BOW, PhantomEquipmentConfig.USE_FULL_STACK_ENHANCEMENTS_BOW.get());
        rules.setAllowPhantomSwordImpactFeedback(PhantomEquipmentConfig.ALLOW_PHANTOM_SWORD_IMPACT_FEEDBACK.get());
        rules.setAllowPhantomBowImpactFeedback(PhantomEquipmentConfig.ALLOW_PHANTOM_BOW_IMPACT_FEEDBACK.get());
        rules.setArmorEnabled(PhantomEquipmentConfig.PHANTOM_ARMOR_ENABLED.get());
        rules.setSwordEnabled(PhantomEquipmentConfig.PHANTOM_SWORD_ENABLED.get());
        rules.setBowEnabled(PhantomEquipmentConfig.PHANTOM_BOW_ENABLED.get());
        rules.setRequirePhantomSwordCore(PhantomEquipmentConfig.REQUIRE_PHANTOM_SWORD_CORE.get());
        rules.setRequirePhantomBowCore(PhantomEquipmentConfig.REQUIRE_PHANTOM_BOW_CORE.get());
        rules.setInheritMainHandEnchantments(PhantomEquipmentKind.SWORD, PhantomEquipmentConfig.INHERIT_MAIN_HAND_SWORD_ENCHANTMENTS.get());
        rules.setInheritMainHandEnchantments(PhantomEquipmentKind.BOW, PhantomEquipmentConfig.INHERIT_MAIN_HAND_BOW_ENCHANTMENTS.get());
        rules.setInheritMainHandDurabilityEnchantments(PhantomEquipmentKind.SWORD, PhantomEquipmentConfig.INHERIT_MAIN_HAND_SWORD_DURABILITY_ENCHANTMENTS.get());
        rules.setInheritMainHandDurabilityEnchantments(PhantomEquipmentKind.BOW, PhantomEquipmentConfig.INHERIT_MAIN_HAND_BOW_DURABILITY_ENCHANTMENTS.get());
        rules.setInheritWornArmorDurabilityEnchantments(PhantomEquipmentConfig.INHERIT_WORN_ARMOR_DURABILITY_ENCHANTMENTS.get());
        rules.setAllowAnyItemInPhantomSwordSlots(PhantomEquipmentConfig.ALLOW_ANY_ITEM_IN_PHANTOM_SWORD_SLOTS.get());
        rules.setArmorDurabilityModeName(PhantomEquipmentConfig.PHANTOM_ARMOR_DURABILITY_MODE.get());
        rules.setSwordDurabilityModeName(PhantomEquipmentConfig.PHANTOM_SWORD_DURABILITY_MODE.get());
        rules.setBowDurabilityModeName(PhantomEquipmentConfig.PHANTOM_BOW_DURABILITY_MODE.get());
        rules.setPrimaryPhantomSwordScalePercent(PhantomEquipmentConfig.PRIMARY_PHANTOM_SWORD_SCALE_PERCENT.get());
        rules.setIntermediatePhantomSwordScalePercent(PhantomEquipmentConfig.INTERMEDIATE_PHANTOM_SWORD_SCALE_PERCENT.get());
        rules.setAdvancedPhantomSwordScalePercent(PhantomEquipmentConfig.ADVANCED_PHANTOM_SWORD_SCALE_PERCENT.get());
        rules.setCorelessPhantomSwordScalePercent(PhantomEquipmentConfig.CORELESS_PHANTOM_SWORD_SCALE_PERCENT.get());
        rules.setPhantomSwordMinimumAttackStrengthPercent(PhantomEquipmentConfig.PHANTOM_SWORD_MINIMUM_ATTACK_STRENGTH_PERCENT.get());
        rules.setPhantomSwordMinimumTriggerIntervalTicks(PhantomEquipmentConfig.PHANTOM_SWORD_MINIMUM_TRIGGER_INTERVAL_TICKS.get());
        rules.setPhantomSwordShotIntervalTicks(PhantomEquipmentConfig.PHANTOM_SWORD_SHOT_INTERVAL_TICKS.get());
        rules.setPrimaryPhantomBowScalePercent(PhantomEquipmentConfig.PRIMARY_PHANTOM_BOW_SCALE_PERCENT.get());
        rules.setIntermediatePhantomBowScalePercent(PhantomEquipmentConfig.INTERMEDIATE_PHANTOM_BOW_SCALE_PERCENT.get());
        rules.setAdvancedPhantomBowScalePercent(PhantomEquipmentConfig.ADVANCED_PHANTOM_BOW_SCALE_PERCENT.get());
        rules.setCorelessPhantomBowScalePercent(PhantomEquipmentConfig.CORELESS_PHANTOM_BOW_SCALE_PERCENT.get());
        rules.setPhantomBowMinimumChargePercent(PhantomEquipmentConfig.PHANTOM_BOW_MINIMUM_CHARGE_PERCENT.get());
        rules.setPhantomBowMinimumTriggerIntervalTicks(PhantomEquipmentConfig.PHANTOM_BOW_MINIMUM_TRIGGER_INTERVAL_TICKS.get());
        rules.setPhantomBowShotIntervalTicks(PhantomEquipmentConfig.PHANTOM_BOW_SHOT_INTERVAL_TICKS.get());
        return rules;
    }

}
