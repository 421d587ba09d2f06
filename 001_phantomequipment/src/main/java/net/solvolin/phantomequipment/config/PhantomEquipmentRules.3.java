package net.solvolin.phantomequipment.config;
import java.util.List;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.minecraft.nbt.CompoundTag;

/**
 * These rule values are loaded from a CompoundTag. Per-kind settings are addressed by
 * PhantomEquipmentKind, and core slot counts by kind and PhantomEquipmentTier.
 */
public final class PhantomEquipmentRules {
    /**
     * This holds the default list until a setter replaces it. Line 359 reads this field directly,
     * so the schema 3 migration sees either the loaded list or this default.
     */
    private List<String> blockedItemSelectors = DEFAULT_BLOCKED_ITEM_SELECTORS;

    // Reads saved rule values from the tag, migrating values written by older rule schema versions.
    public static PhantomEquipmentRules load(CompoundTag tag) {
        // CompoundTag.getInt yields 0 for a missing key. A tag with no RulesSchemaVersion is
        // therefore treated as the oldest schema and goes through every migration below.
        int rulesSchemaVersion = tag.getInt("RulesSchemaVersion");
        // Before schema 1, armor limits were stored per piece. Both DefaultArmorModLimit and
        // ModLimits are converted to sets when this is true. Sword and bow limits are never
        // converted.
        boolean legacyPieceBasedArmorLimits = rulesSchemaVersion < 1;
        // A fresh instance supplies every default. Each key missing from the tag leaves its
        // default untouched, so an empty tag gives defaults plus every version-based migration.
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        if (tag.contains("KeepPhantomEquipmentOnDeath")) {
            rules.setKeepPhantomEquipmentOnDeath(tag.getBoolean("KeepPhantomEquipmentOnDeath"));
        }

        if (tag.contains("AllowedModIds")) {
            rules.setAllowedModIds(readStringList(tag, "AllowedModIds"));
        }

        if (tag.contains("BlockedModIds")) {
            rules.setBlockedModIds(readStringList(tag, "BlockedModIds"));
        }

        if (tag.contains("AllowVanillaArmor")) {
            rules.setAllowVanillaEquipment(PhantomEquipmentKind.ARMOR, tag.getBoolean("AllowVanillaArmor"));
        }

        if (tag.contains("AllowVanillaSword")) {
            rules.setAllowVanillaEquipment(PhantomEquipmentKind.SWORD, tag.getBoolean("AllowVanillaSword"));
        }

        if (tag.contains("AllowVanillaBow")) {
            rules.setAllowVanillaEquipment(PhantomEquipmentKind.BOW, tag.getBoolean("AllowVanillaBow"));
        }

        // The single AllowVanillaEquipment flag is an older form. It is read only when none of the
        // three per-kind keys is present, so it can never override a per-kind value.
        if (!tag.contains("AllowVanillaArmor") && !tag.contains("AllowVanillaSword") && !tag.contains("AllowVanillaBow") && tag.contains("AllowVanillaEquipment")) {
            rules.setAllowVanillaEquipment(tag.getBoolean("AllowVanillaEquipment"));
        }

        if (tag.contains("ItemFilterMode")) {
            rules.setItemFilterModeName(tag.getString("ItemFilterMode"));
        }

        if (tag.contains("AllowedItemSelectors")) {
            rules.setAllowedItemSelectors(readStringList(tag, "AllowedItemSelectors"));
        }

        if (tag.contains("BlockedItemSelectors")) {
            rules.setBlockedItemSelectors(readStringList(tag, "BlockedItemSelectors"));
        }

        if (tag.contains("ModItemRules")) {
            rules.setModItemRules(readStringList(tag, "ModItemRules"));
        }

        if (tag.contains("ArmorDuplicatePolicy")) {
            rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, tag.getString("ArmorDuplicatePolicy"));
        }

        // This runs after ArmorDuplicatePolicy. When both keys are present, this setter's effect
        // on armor is applied last.
        if (tag.contains("AllowDuplicateArmorItems")) {
            rules.setAllowDuplicateArmorItems(tag.getBoolean("AllowDuplicateArmorItems"));
        }

        if (tag.contains("SwordDuplicatePolicy")) {
            rules.setDuplicatePolicyName(PhantomEquipmentKind.SWORD, tag.getString("SwordDuplicatePolicy"));
        }

        if (tag.contains("BowDuplicatePolicy")) {
            rules.setDuplicatePolicyName(PhantomEquipmentKind.BOW, tag.getString("BowDuplicatePolicy"));
        }

        if (tag.contains("CountWornArmorTowardLimit")) {
            rules.setCountWornArmorTowardLimit(tag.getBoolean("CountWornArmorTowardLimit"));
        }

        if (tag.contains("CountHeldSwordTowardLimit")) {
            rules.setCountHeldSwordTowardLimit(tag.getBoolean("CountHeldSwordTowardLimit"));
        }

        if (tag.contains("CountHeldBowTowardLimit")) {
            rules.setCountHeldBowTowardLimit(tag.getBoolean("CountHeldBowTowardLimit"));
        }

        if (tag.contains("DefaultArmorModLimit")) {
            int armorLimit = tag.getInt("DefaultArmorModLimit");
            // Only the armor default limit depends on the schema version. For example, a schema 0
            // tag passes its stored value through legacyArmorPiecesToSets, while a schema 1 tag
            // stores it unchanged.
            rules.setDefaultModLimit(
                    PhantomEquipmentKind.ARMOR,
                    legacyPieceBasedArmorLimits ? legacyArmorPiecesToSets(armorLimit) : armorLimit
            );
        }

        if (tag.contains("DefaultSwordModLimit")) {
            rules.setDefaultModLimit(PhantomEquipmentKind.SWORD, tag.getInt("DefaultSwordModLimit"));
        }

        if (tag.contains("DefaultBowModLimit")) {
            rules.setDefaultModLimit(PhantomEquipmentKind.BOW, tag.getInt("DefaultBowModLimit"));
        }

        if (tag.contains("ModLimits")) {
            List<String> limits = readStringList(tag, "ModLimits");
            // The whole ModLimits string list is rewritten for pre-schema-1 tags, not just its
            // armor entries. That list is passed to migrateLegacyPieceBasedModLimits before being
            // stored.
            rules.setModLimits(legacyPieceBasedArmorLimits ? migrateLegacyPieceBasedModLimits(limits) : limits);
        }

        if (tag.contains("DefaultItemLimit")) {
            rules.setDefaultItemLimit(tag.getInt("DefaultItemLimit"));
        }

        if (tag.contains("ItemLimits")) {
            rules.setItemLimits(readStringList(tag, "ItemLimits"));
        }

        if (tag.contains("ModSpecificCompatibilityMask")) {
            rules.setModSpecificCompatibilityMask(tag.getInt("ModSpecificCompatibilityMask"));
        }

        // This must stay after the saved mask is applied at line 118. Otherwise the mask would
        // overwrite the flag it sets. Rules saved before schema 12 always get
        // SLASHBLADE_SWORD_ADMISSION_GUARD turned on, whatever their mask held.
        if (rulesSchemaVersion < 12) {
            rules.setModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility.SLASHBLADE_SWORD_ADMISSION_GUARD, true);
        }

        if (tag.contains("ArmorPrimaryCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.PRIMARY, tag.getInt("ArmorPrimaryCoreSlotCount"));
        }

        if (tag.contains("ArmorIntermediateCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.INTERMEDIATE, tag.getInt("ArmorIntermediateCoreSlotCount"));
        }

        if (tag.contains("ArmorAdvancedCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.ADVANCED, tag.getInt("ArmorAdvancedCoreSlotCount"));
        }

        if (tag.contains("SwordPrimaryCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.PRIMARY, tag.getInt("SwordPrimaryCoreSlotCount"));
        }

        if (tag.contains("SwordIntermediateCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.INTERMEDIATE, tag.getInt("SwordIntermediateCoreSlotCount"));
        }

        if (tag.contains("SwordAdvancedCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.ADVANCED, tag.getInt("SwordAdvancedCoreSlotCount"));
        }

        if (tag.contains("BowPrimaryCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.PRIMARY, tag.getInt("BowPrimaryCoreSlotCount"));
        }

        if (tag.contains("BowIntermediateCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.INTERMEDIATE, tag.getInt("BowIntermediateCoreSlotCount"));
        }

        if (tag.contains("BowAdvancedCoreSlotCount")) {
            rules.setCoreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.ADVANCED, tag.getInt("BowAdvancedCoreSlotCount"));
        }

        if (tag.contains("MaxArmorSlotsPerPart")) {
            rules.setMaxArmorSlotsPerPart(tag.getInt("MaxArmorSlotsPerPart"));
        }

        if (tag.contains("MaxSwordSlots")) {
            rules.setMaxSwordSlots(tag.getInt("MaxSwordSlots"));
        }

        if (tag.contains("MaxBowSlots")) {
            rules.setMaxBowSlots(tag.getInt("MaxBowSlots"));
        }

        if (tag.contains("RequirePhantomArmorCore")) {
            rules.setRequirePhantomArmorCore(tag.getBoolean("RequirePhantomArmorCore"));
        }

        if (tag.contains("PrimaryPhantomArmorScalePercent")) {
            rules.setPrimaryPhantomArmorScalePercent(tag.getDouble("PrimaryPhantomArmorScalePercent"));
        }

        if (tag.contains("IntermediatePhantomArmorScalePercent")) {
            rules.setIntermediatePhantomArmorScalePercent(tag.getDouble("IntermediatePhantomArmorScalePercent"));
        }

        if (tag.contains("AdvancedPhantomArmorScalePercent")) {
            rules.setAdvancedPhantomArmorScalePercent(tag.getDouble("AdvancedPhantomArmorScalePercent"));
        }

        if (tag.contains("CorelessPhantomArmorScalePercent")) {
            rules.setCorelessPhantomArmorScalePercent(tag.getDouble("CorelessPhantomArmorScalePercent"));
        }

        // Unlike the other rules, the three full-stack settings are always set, even when no key
        // is present. When the per-kind key is missing, the value comes from the two older
        // with-core and without-core keys given to legacyEitherEnabled.
        rules.setUseFullStackEnhancements(
                PhantomEquipmentKind.ARMOR,
                tag.contains("UseFullStackEnhancementsArmor")
                        ? tag.getBoolean("UseFullStackEnhancementsArmor")
                        : legacyEitherEnabled(tag, "UseFullStackAttributesWithArmorCore", "UseFullStackAttributesWithoutArmorCore")
        );

        rules.setUseFullStackEnhancements(
                PhantomEquipmentKind.SWORD,
                tag.contains("UseFullStackEnhancementsSword")
                        ? tag.getBoolean("UseFullStackEnhancementsSword")
                        : legacyEitherEnabled(tag, "UseFullStackEnhancementsWithSwordCore", "UseFullStackEnhancementsWithoutSwordCore")
        );

        rules.setUseFullStackEnhancements(
                PhantomEquipmentKind.BOW,
                tag.contains("UseFullStackEnhancementsBow")
                        ? tag.getBoolean("UseFullStackEnhancementsBow")
                        : legacyEitherEnabled(tag, "UseFullStackEnhancementsWithBowCore", "UseFullStackEnhancementsWithoutBowCore")
        );

        if (tag.contains("AllowPhantomSwordImpactFeedback")) {
            rules.setAllowPhantomSwordImpactFeedback(tag.getBoolean("AllowPhantomSwordImpactFeedback"));
        }

        if (tag.contains("AllowPhantomBowImpactFeedback")) {
            rules.setAllowPhantomBowImpactFeedback(tag.getBoolean("AllowPhantomBowImpactFeedback"));
        }

        if (tag.contains("ArmorEnabled")) {
            rules.setArmorEnabled(tag.getBoolean("ArmorEnabled"));
        }

        if (tag.contains("SwordEnabled")) {
            rules.setSwordEnabled(tag.getBoolean("SwordEnabled"));
        }

        if (tag.contains("BowEnabled")) {
            rules.setBowEnabled(tag.getBoolean("BowEnabled"));
        }

        if (tag.contains("RequirePhantomSwordCore")) {
            rules.setRequirePhantomSwordCore(tag.getBoolean("RequirePhantomSwordCore"));
        }

        if (tag.contains("RequirePhantomBowCore")) {
            rules.setRequirePhantomBowCore(tag.getBoolean("RequirePhantomBowCore"));
        }

        if (tag.contains("InheritMainHandSwordEnchantments")) {
            rules.setInheritMainHandEnchantments(PhantomEquipmentKind.SWORD, tag.getBoolean("InheritMainHandSwordEnchantments"));
        }

        if (tag.contains("InheritMainHandBowEnchantments")) {
            rules.setInheritMainHandEnchantments(PhantomEquipmentKind.BOW, tag.getBoolean("InheritMainHandBowEnchantments"));
        }

        // The combined InheritMainHandEnchantments flag follows the same rule as
        // AllowVanillaEquipment. It is used only when neither the sword key nor the bow key
        // exists.
        if (!tag.contains("InheritMainHandSwordEnchantments") && !tag.contains("InheritMainHandBowEnchantments") && tag.contains("InheritMainHandEnchantments")) {
            rules.setInheritMainHandEnchantments(tag.getBoolean("InheritMainHandEnchantments"));
        }

        if (tag.contains("InheritMainHandSwordDurabilityEnchantments")) {
            rules.setInheritMainHandDurabilityEnchantments(PhantomEquipmentKind.SWORD, tag.getBoolean("InheritMainHandSwordDurabilityEnchantments"));
        }

        if (tag.contains("InheritMainHandBowDurabilityEnchantments")) {
            rules.setInheritMainHandDurabilityEnchantments(PhantomEquipmentKind.BOW, tag.getBoolean("InheritMainHandBowDurabilityEnchantments"));
        }

        if (tag.contains("InheritWornArmorDurabilityEnchantments")) {
            rules.setInheritWornArmorDurabilityEnchantments(tag.getBoolean("InheritWornArmorDurabilityEnchantments"));
        }

        if (tag.contains("AllowAnyItemInPhantomSwordSlots")) {
            rules.setAllowAnyItemInPhantomSwordSlots(tag.getBoolean("AllowAnyItemInPhantomSwordSlots"));
        }

        if (tag.contains("ArmorDurabilityMode")) {
            rules.setArmorDurabilityModeName(tag.getString("ArmorDurabilityMode"));
        }

        if (tag.contains("SwordDurabilityMode")) {
            rules.setSwordDurabilityModeName(tag.getString("SwordDurabilityMode"));
        }

        if (tag.contains("BowDurabilityMode")) {
            rules.setBowDurabilityModeName(tag.getString("BowDurabilityMode"));
        }

        if (tag.contains("PhantomSwordTrailMode")) {
            rules.setPhantomSwordTrailModeName(tag.getString("PhantomSwordTrailMode"));
        }

        if (tag.contains("SwordRenderScalePercent")) {
            rules.setSwordRenderScalePercent(tag.getDouble("SwordRenderScalePercent"));
        }

        if (tag.contains("SwordSlotRenderScales")) {
            rules.setSwordSlotRenderScales(readStringList(tag, "SwordSlotRenderScales"));
        }

        if (tag.contains("BowRenderScalePercent")) {
            rules.setBowRenderScalePercent(tag.getDouble("BowRenderScalePercent"));
        }

        if (tag.contains("BowSlotRenderScales")) {
            rules.setBowSlotRenderScales(readStringList(tag, "BowSlotRenderScales"));
        }

        if (tag.contains("PrimaryPhantomSwordScalePercent")) {
            rules.setPrimaryPhantomSwordScalePercent(tag.getDouble("PrimaryPhantomSwordScalePercent"));
        }

        if (tag.contains("IntermediatePhantomSwordScalePercent")) {
            rules.setIntermediatePhantomSwordScalePercent(tag.getDouble("IntermediatePhantomSwordScalePercent"));
        }

        if (tag.contains("AdvancedPhantomSwordScalePercent")) {
            rules.setAdvancedPhantomSwordScalePercent(tag.getDouble("AdvancedPhantomSwordScalePercent"));
        }

        if (tag.contains("CorelessPhantomSwordScalePercent")) {
            rules.setCorelessPhantomSwordScalePercent(tag.getDouble("CorelessPhantomSwordScalePercent"));
        }

        if (tag.contains("PhantomSwordMinimumAttackStrengthPercent")) {
            rules.setPhantomSwordMinimumAttackStrengthPercent(tag.getDouble("PhantomSwordMinimumAttackStrengthPercent"));
        }

        if (tag.contains("PhantomSwordMinimumTriggerIntervalTicks")) {
            rules.setPhantomSwordMinimumTriggerIntervalTicks(tag.getInt("PhantomSwordMinimumTriggerIntervalTicks"));
        }

        if (tag.contains("PhantomSwordShotIntervalTicks")) {
            rules.setPhantomSwordShotIntervalTicks(tag.getInt("PhantomSwordShotIntervalTicks"));
        }

        if (tag.contains("PrimaryPhantomBowScalePercent")) {
            rules.setPrimaryPhantomBowScalePercent(tag.getDouble("PrimaryPhantomBowScalePercent"));
        }

        if (tag.contains("IntermediatePhantomBowScalePercent")) {
            rules.setIntermediatePhantomBowScalePercent(tag.getDouble("IntermediatePhantomBowScalePercent"));
        }

        if (tag.contains("AdvancedPhantomBowScalePercent")) {
            rules.setAdvancedPhantomBowScalePercent(tag.getDouble("AdvancedPhantomBowScalePercent"));
        }

        if (tag.contains("CorelessPhantomBowScalePercent")) {
            rules.setCorelessPhantomBowScalePercent(tag.getDouble("CorelessPhantomBowScalePercent"));
        }

        if (tag.contains("PhantomBowMinimumChargePercent")) {
            rules.setPhantomBowMinimumChargePercent(tag.getDouble("PhantomBowMinimumChargePercent"));
        }

        if (tag.contains("PhantomBowMinimumTriggerIntervalTicks")) {
            rules.setPhantomBowMinimumTriggerIntervalTicks(tag.getInt("PhantomBowMinimumTriggerIntervalTicks"));
        }

        if (tag.contains("PhantomBowShotIntervalTicks")) {
            rules.setPhantomBowShotIntervalTicks(tag.getInt("PhantomBowShotIntervalTicks"));
        }

        // This must run after BlockedItemSelectors is read. That way the saved list is extended
        // rather than replaced. If no list was saved, the field still holds
        // DEFAULT_BLOCKED_ITEM_SELECTORS from its initializer, and that is what gets passed in.
        if (rulesSchemaVersion < 3) {
            rules.setBlockedItemSelectors(withDefaultBlockedItemSelectors(rules.blockedItemSelectors));
        }

        return rules;
    }
}
