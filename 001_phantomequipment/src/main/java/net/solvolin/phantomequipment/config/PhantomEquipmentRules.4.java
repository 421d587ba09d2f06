package net.solvolin.phantomequipment.config;

import java.util.List;
import net.minecraft.nbt.CompoundTag;

/**
 * Mutable rule set for phantom armor, swords and bows. Snapshots come from readOnlySnapshot() and
 * publicRuntimeSnapshot(), and save() writes the NBT form.
 */
public final class PhantomEquipmentRules {
    private boolean keepPhantomEquipmentOnDeath = true;
    /**
     * "*" admits every mod id by default; blocked ids are kept in a separate list.
     */
    private List<String> allowedModIds = List.of("*");
    private List<String> blockedModIds = List.of();
    /**
     * No initializer, so vanilla armor, swords and bows are all off by default.
     */
    private boolean allowVanillaArmor;
    private boolean allowVanillaSword;
    private boolean allowVanillaBow;
    private ItemFilterMode itemFilterMode = ItemFilterMode.ALLOW_ALL;
    private List<String> allowedItemSelectors = List.of();
    /**
     * The default block list is DEFAULT_BLOCKED_ITEM_SELECTORS, not an empty list.
     */
    private List<String> blockedItemSelectors = DEFAULT_BLOCKED_ITEM_SELECTORS;
    private List<String> modItemRules = List.of();
    /**
     * Parsed form of modItemRules. copy() and publicRuntimeSnapshot() always assign the two
     * together, and they must describe the same rules.
     */
    private List<PhantomEquipmentRuleSelectors.ModItemRule> parsedModItemRules = List.of();
    private DuplicatePolicy armorDuplicatePolicy = DuplicatePolicy.SAME_MOD_SET;
    private boolean allowDuplicateArmorItems;
    private DuplicatePolicy swordDuplicatePolicy = DuplicatePolicy.GLOBAL_UNIQUE;
    private DuplicatePolicy bowDuplicatePolicy = DuplicatePolicy.GLOBAL_UNIQUE;
    private boolean countWornArmorTowardLimit = true;
    private boolean countHeldSwordTowardLimit = true;
    private boolean countHeldBowTowardLimit = true;
    private int defaultArmorModLimit = 1;
    private int defaultSwordModLimit = 1;
    private int defaultBowModLimit = 1;
    private List<String> modLimits = List.of();
    /**
     * Parsed form of modLimits, kept in step with it the same way.
     */
    private List<LimitEntry> parsedModLimits = List.of();
    private int defaultItemLimit;
    private List<String> itemLimits = List.of();
    /**
     * Parsed form of itemLimits, kept in step with it the same way.
     */
    private List<PhantomEquipmentRuleSelectors.ItemLimitEntry> parsedItemLimits = List.of();
    /**
     * Bit mask; the default enables every mod-specific compatibility entry.
     */
    private int modSpecificCompatibilityMask = PhantomModSpecificCompatibility.allEnabledMask();
    /**
     * Core slot defaults are 1, 3 and 5 for primary, intermediate and advanced, for armor, sword
     * and bow alike. The per-part and per-weapon maximums below also default to 5.
     */
    private int armorPrimaryCoreSlotCount = 1;
    private int armorIntermediateCoreSlotCount = 3;
    private int armorAdvancedCoreSlotCount = 5;
    private int swordPrimaryCoreSlotCount = 1;
    private int swordIntermediateCoreSlotCount = 3;
    private int swordAdvancedCoreSlotCount = 5;
    private int bowPrimaryCoreSlotCount = 1;
    private int bowIntermediateCoreSlotCount = 3;
    private int bowAdvancedCoreSlotCount = 5;
    private int maxArmorSlotsPerPart = 5;
    private int maxSwordSlots = 5;
    private int maxBowSlots = 5;
    private boolean requirePhantomArmorCore = true;
    /**
     * Scale defaults rise 10, 18 and 25 by core tier, and the coreless value equals the advanced
     * one at 25. Swords and bows use the same numbers.
     */
    private double primaryPhantomArmorScalePercent = 10.0;
    private double intermediatePhantomArmorScalePercent = 18.0;
    private double advancedPhantomArmorScalePercent = 25.0;
    private double corelessPhantomArmorScalePercent = 25.0;
    private boolean useFullStackEnhancementsArmor;
    private boolean useFullStackEnhancementsSword;
    private boolean useFullStackEnhancementsBow;
    private boolean allowPhantomSwordImpactFeedback;
    private boolean allowPhantomBowImpactFeedback;
    private boolean armorEnabled = true;
    private boolean swordEnabled = true;
    private boolean bowEnabled = true;
    private boolean requirePhantomSwordCore = true;
    private boolean requirePhantomBowCore = true;
    private boolean inheritMainHandSwordEnchantments = true;
    private boolean inheritMainHandBowEnchantments = true;
    private boolean inheritMainHandSwordDurabilityEnchantments = true;
    private boolean inheritMainHandBowDurabilityEnchantments = true;
    private boolean inheritWornArmorDurabilityEnchantments = true;
    private boolean allowAnyItemInPhantomSwordSlots;
    private DurabilityMode armorDurabilityMode = DurabilityMode.NONE;
    private DurabilityMode swordDurabilityMode = DurabilityMode.NONE;
    private DurabilityMode bowDurabilityMode = DurabilityMode.NONE;
    private SwordTrailMode phantomSwordTrailMode = SwordTrailMode.GORGEOUS;
    private double swordRenderScalePercent = 100.0;
    private List<String> swordSlotRenderScales = List.of();
    /**
     * No initializer, so this stays null until assigned; bowSlotRenderScaleOverrides behaves the
     * same.
     */
    private double[] swordSlotRenderScaleOverrides;
    private double bowRenderScalePercent = 100.0;
    private List<String> bowSlotRenderScales = List.of();
    private double[] bowSlotRenderScaleOverrides;
    private double primaryPhantomSwordScalePercent = 10.0;
    private double intermediatePhantomSwordScalePercent = 18.0;
    private double advancedPhantomSwordScalePercent = 25.0;
    private double corelessPhantomSwordScalePercent = 25.0;
    /**
     * Default 70 percent attack strength, next to a 0-tick minimum trigger interval and a 3-tick
     * shot interval.
     */
    private double phantomSwordMinimumAttackStrengthPercent = 70.0;
    private int phantomSwordMinimumTriggerIntervalTicks = 0;
    private int phantomSwordShotIntervalTicks = 3;
    private double primaryPhantomBowScalePercent = 10.0;
    private double intermediatePhantomBowScalePercent = 18.0;
    private double advancedPhantomBowScalePercent = 25.0;
    private double corelessPhantomBowScalePercent = 25.0;

    /**
     * Shallow copy. Lists and the two render-scale override arrays are shared by reference with
     * this object, so an in-place change to an override array shows up in both. Each raw string
     * list is copied together with its parsed form, so the pairs stay in agreement without
     * re-parsing. cachedFingerprint and readOnly are not copied; the snapshot methods set them
     * afterwards.
     */
    public PhantomEquipmentRules copy() {
        PhantomEquipmentRules copy = new PhantomEquipmentRules();
        copy.keepPhantomEquipmentOnDeath = this.keepPhantomEquipmentOnDeath;
        copy.allowedModIds = this.allowedModIds;
        copy.blockedModIds = this.blockedModIds;
        copy.allowVanillaArmor = this.allowVanillaArmor;
        copy.allowVanillaSword = this.allowVanillaSword;
        copy.allowVanillaBow = this.allowVanillaBow;
        copy.itemFilterMode = this.itemFilterMode;
        copy.allowedItemSelectors = this.allowedItemSelectors;
        copy.blockedItemSelectors = this.blockedItemSelectors;
        copy.modItemRules = this.modItemRules;
        copy.parsedModItemRules = this.parsedModItemRules;
        copy.armorDuplicatePolicy = this.armorDuplicatePolicy;
        copy.allowDuplicateArmorItems = this.allowDuplicateArmorItems;
        copy.swordDuplicatePolicy = this.swordDuplicatePolicy;
        copy.bowDuplicatePolicy = this.bowDuplicatePolicy;
        copy.countWornArmorTowardLimit = this.countWornArmorTowardLimit;
        copy.countHeldSwordTowardLimit = this.countHeldSwordTowardLimit;
        copy.countHeldBowTowardLimit = this.countHeldBowTowardLimit;
        copy.defaultArmorModLimit = this.defaultArmorModLimit;
        copy.defaultSwordModLimit = this.defaultSwordModLimit;
        copy.defaultBowModLimit = this.defaultBowModLimit;
        copy.modLimits = this.modLimits;
        copy.parsedModLimits = this.parsedModLimits;
        copy.defaultItemLimit = this.defaultItemLimit;
        copy.itemLimits = this.itemLimits;
        copy.parsedItemLimits = this.parsedItemLimits;
        copy.modSpecificCompatibilityMask = this.modSpecificCompatibilityMask;
        copy.armorPrimaryCoreSlotCount = this.armorPrimaryCoreSlotCount;
        copy.armorIntermediateCoreSlotCount = this.armorIntermediateCoreSlotCount;
        copy.armorAdvancedCoreSlotCount = this.armorAdvancedCoreSlotCount;
        copy.swordPrimaryCoreSlotCount = this.swordPrimaryCoreSlotCount;
        copy.swordIntermediateCoreSlotCount = this.swordIntermediateCoreSlotCount;
        copy.swordAdvancedCoreSlotCount = this.swordAdvancedCoreSlotCount;
        copy.bowPrimaryCoreSlotCount = this.bowPrimaryCoreSlotCount;
        copy.bowIntermediateCoreSlotCount = this.bowIntermediateCoreSlotCount;
        copy.bowAdvancedCoreSlotCount = this.bowAdvancedCoreSlotCount;
        copy.maxArmorSlotsPerPart = this.maxArmorSlotsPerPart;
        copy.maxSwordSlots = this.maxSwordSlots;
        copy.maxBowSlots = this.maxBowSlots;
        copy.requirePhantomArmorCore = this.requirePhantomArmorCore;
        copy.primaryPhantomArmorScalePercent = this.primaryPhantomArmorScalePercent;
        copy.intermediatePhantomArmorScalePercent = this.intermediatePhantomArmorScalePercent;
        copy.advancedPhantomArmorScalePercent = this.advancedPhantomArmorScalePercent;
        copy.corelessPhantomArmorScalePercent = this.corelessPhantomArmorScalePercent;
        copy.useFullStackEnhancementsArmor = this.useFullStackEnhancementsArmor;
        copy.useFullStackEnhancementsSword = this.useFullStackEnhancementsSword;
        copy.useFullStackEnhancementsBow = this.useFullStackEnhancementsBow;
        copy.allowPhantomSwordImpactFeedback = this.allowPhantomSwordImpactFeedback;
        copy.allowPhantomBowImpactFeedback = this.allowPhantomBowImpactFeedback;
        copy.armorEnabled = this.armorEnabled;
        copy.swordEnabled = this.swordEnabled;
        copy.bowEnabled = this.bowEnabled;
        copy.requirePhantomSwordCore = this.requirePhantomSwordCore;
        copy.requirePhantomBowCore = this.requirePhantomBowCore;
        copy.inheritMainHandSwordEnchantments = this.inheritMainHandSwordEnchantments;
        copy.inheritMainHandBowEnchantments = this.inheritMainHandBowEnchantments;
        copy.inheritMainHandSwordDurabilityEnchantments = this.inheritMainHandSwordDurabilityEnchantments;
        copy.inheritMainHandBowDurabilityEnchantments = this.inheritMainHandBowDurabilityEnchantments;
        copy.inheritWornArmorDurabilityEnchantments = this.inheritWornArmorDurabilityEnchantments;
        copy.allowAnyItemInPhantomSwordSlots = this.allowAnyItemInPhantomSwordSlots;
        copy.armorDurabilityMode = this.armorDurabilityMode;
        copy.swordDurabilityMode = this.swordDurabilityMode;
        copy.bowDurabilityMode = this.bowDurabilityMode;
        copy.phantomSwordTrailMode = this.phantomSwordTrailMode;
        copy.swordRenderScalePercent = this.swordRenderScalePercent;
        copy.swordSlotRenderScales = this.swordSlotRenderScales;
        // Assigns the same array instance, not a clone; the same holds for the bow override array
        // below.
        copy.swordSlotRenderScaleOverrides = this.swordSlotRenderScaleOverrides;
        copy.bowRenderScalePercent = this.bowRenderScalePercent;
        copy.bowSlotRenderScales = this.bowSlotRenderScales;
        copy.bowSlotRenderScaleOverrides = this.bowSlotRenderScaleOverrides;
        copy.primaryPhantomSwordScalePercent = this.primaryPhantomSwordScalePercent;
        copy.intermediatePhantomSwordScalePercent = this.intermediatePhantomSwordScalePercent;
        copy.advancedPhantomSwordScalePercent = this.advancedPhantomSwordScalePercent;
        copy.corelessPhantomSwordScalePercent = this.corelessPhantomSwordScalePercent;
        copy.phantomSwordMinimumAttackStrengthPercent = this.phantomSwordMinimumAttackStrengthPercent;
        copy.phantomSwordMinimumTriggerIntervalTicks = this.phantomSwordMinimumTriggerIntervalTicks;
        copy.phantomSwordShotIntervalTicks = this.phantomSwordShotIntervalTicks;
        copy.primaryPhantomBowScalePercent = this.primaryPhantomBowScalePercent;
        copy.intermediatePhantomBowScalePercent = this.intermediatePhantomBowScalePercent;
        copy.advancedPhantomBowScalePercent = this.advancedPhantomBowScalePercent;
        copy.corelessPhantomBowScalePercent = this.corelessPhantomBowScalePercent;
        copy.phantomBowMinimumChargePercent = this.phantomBowMinimumChargePercent;
        copy.phantomBowMinimumTriggerIntervalTicks = this.phantomBowMinimumTriggerIntervalTicks;
        copy.phantomBowShotIntervalTicks = this.phantomBowShotIntervalTicks;
        return copy;
    }

    public PhantomEquipmentRules readOnlySnapshot() {
        PhantomEquipmentRules snapshot = this.copy();
        // The fingerprint is built only after every field has been copied, so it reflects exactly
        // this snapshot's values. It is stored before the snapshot is flagged read-only.
        snapshot.cachedFingerprint = snapshot.buildFingerprint();
        snapshot.readOnly = true;
        return snapshot;
    }

    /**
     * Returns a read-only copy with all mod/item filters, duplicate policies and
     * limits opened up, keeping the remaining settings as they are.
     */
    public PhantomEquipmentRules publicRuntimeSnapshot() {
        PhantomEquipmentRules projection = this.copy();

        projection.allowedModIds = List.of("*");
        projection.blockedModIds = List.of();
        projection.allowVanillaArmor = true;
        projection.allowVanillaSword = true;
        projection.allowVanillaBow = true;
        projection.itemFilterMode = ItemFilterMode.ALLOW_ALL;
        projection.allowedItemSelectors = List.of();
        projection.blockedItemSelectors = List.of();
        projection.modItemRules = List.of();
        // The raw and parsed lists are cleared together, so the parsed form never keeps rules that
        // the raw form no longer lists. The same pairing applies to mod limits and item limits
        // below.
        projection.parsedModItemRules = List.of();
        projection.armorDuplicatePolicy = DuplicatePolicy.UNLIMITED;
        projection.allowDuplicateArmorItems = true;
        projection.swordDuplicatePolicy = DuplicatePolicy.UNLIMITED;
        projection.bowDuplicatePolicy = DuplicatePolicy.UNLIMITED;
        // With counting off, worn armor and a held sword or bow use up none of the limit.
        projection.countWornArmorTowardLimit = false;
        projection.countHeldSwordTowardLimit = false;
        projection.countHeldBowTowardLimit = false;
        // 4096 acts as the effectively unlimited cap for the per-mod and per-item defaults. The
        // per-mod and per-item override lists are emptied, so no lower entry can apply.
        projection.defaultArmorModLimit = 4096;
        projection.defaultSwordModLimit = 4096;
        projection.defaultBowModLimit = 4096;
        projection.modLimits = List.of();
        projection.parsedModLimits = List.of();
        projection.defaultItemLimit = 4096;
        projection.itemLimits = List.of();
        projection.parsedItemLimits = List.of();
        // Built after all the overrides above, so the fingerprint describes the opened-up rules
        // and not the source rules. Two rule sets that differ only in filters, duplicate policies
        // or limits give projections with identical field values.
        projection.cachedFingerprint = projection.buildFingerprint();
        projection.readOnly = true;
        return projection;
    }

    /**
     * Writes only raw settings. Parsed lists, the render-scale override arrays, cachedFingerprint
     * and readOnly are not stored, so anything held only in those fields has to be rebuilt after
     * loading.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Marks the layout of the keys below and is written on every save. The key strings form
        // the stored format: renaming one means values saved earlier are no longer found under it.
        tag.putInt("RulesSchemaVersion", 12);
        tag.putBoolean("KeepPhantomEquipmentOnDeath", this.keepPhantomEquipmentOnDeath);
        tag.put("AllowedModIds", writeStringList(this.allowedModIds));
        tag.put("BlockedModIds", writeStringList(this.blockedModIds));
        tag.putBoolean("AllowVanillaArmor", this.allowVanillaArmor);
        tag.putBoolean("AllowVanillaSword", this.allowVanillaSword);
        tag.putBoolean("AllowVanillaBow", this.allowVanillaBow);
        // Enums are stored by serializedName, not by ordinal. Reordering constants leaves saved
        // data unchanged, but changing a serialized name does not.
        tag.putString("ItemFilterMode", this.itemFilterMode.serializedName());
        tag.put("AllowedItemSelectors", writeStringList(this.allowedItemSelectors));
        tag.put("BlockedItemSelectors", writeStringList(this.blockedItemSelectors));
        tag.put("ModItemRules", writeStringList(this.modItemRules));
        tag.putString("ArmorDuplicatePolicy", this.armorDuplicatePolicy.serializedName());
        tag.putBoolean("AllowDuplicateArmorItems", this.allowDuplicateArmorItems);
        tag.putString("SwordDuplicatePolicy", this.swordDuplicatePolicy.serializedName());
        tag.putString("BowDuplicatePolicy", this.bowDuplicatePolicy.serializedName());
        tag.putBoolean("CountWornArmorTowardLimit", this.countWornArmorTowardLimit);
        tag.putBoolean("CountHeldSwordTowardLimit", this.countHeldSwordTowardLimit);
        tag.putBoolean("CountHeldBowTowardLimit", this.countHeldBowTowardLimit);
        tag.putInt("DefaultArmorModLimit", this.defaultArmorModLimit);
        tag.putInt("DefaultSwordModLimit", this.defaultSwordModLimit);
        tag.putInt("DefaultBowModLimit", this.defaultBowModLimit);
        // Only the raw strings are written here; parsedModLimits is not stored.
        tag.put("ModLimits", writeStringList(this.modLimits));
        tag.putInt("DefaultItemLimit", this.defaultItemLimit);
        tag.put("ItemLimits", writeStringList(this.itemLimits));
        tag.putInt("ModSpecificCompatibilityMask", this.modSpecificCompatibilityMask);
        tag.putInt("ArmorPrimaryCoreSlotCount", this.armorPrimaryCoreSlotCount);
        tag.putInt("ArmorIntermediateCoreSlotCount", this.armorIntermediateCoreSlotCount);
        tag.putInt("ArmorAdvancedCoreSlotCount", this.armorAdvancedCoreSlotCount);
        tag.putInt("SwordPrimaryCoreSlotCount", this.swordPrimaryCoreSlotCount);
        tag.putInt("SwordIntermediateCoreSlotCount", this.swordIntermediateCoreSlotCount);
        tag.putInt("SwordAdvancedCoreSlotCount", this.swordAdvancedCoreSlotCount);
        tag.putInt("BowPrimaryCoreSlotCount", this.bowPrimaryCoreSlotCount);
        tag.putInt("BowIntermediateCoreSlotCount", this.bowIntermediateCoreSlotCount);
        tag.putInt("BowAdvancedCoreSlotCount", this.bowAdvancedCoreSlotCount);
        tag.putInt("MaxArmorSlotsPerPart", this.maxArmorSlotsPerPart);
        tag.putInt("MaxSwordSlots", this.maxSwordSlots);
        tag.putInt("MaxBowSlots", this.maxBowSlots);
        tag.putBoolean("RequirePhantomArmorCore", this.requirePhantomArmorCore);
        tag.putDouble("PrimaryPhantomArmorScalePercent", this.primaryPhantomArmorScalePercent);
        tag.putDouble("IntermediatePhantomArmorScalePercent", this.intermediatePhantomArmorScalePercent);
        tag.putDouble("AdvancedPhantomArmorScalePercent", this.advancedPhantomArmorScalePercent);
        tag.putDouble("CorelessPhantomArmorScalePercent", this.corelessPhantomArmorScalePercent);
        tag.putBoolean("UseFullStackEnhancementsArmor", this.useFullStackEnhancementsArmor);
        tag.putBoolean("UseFullStackEnhancementsSword", this.useFullStackEnhancementsSword);
        tag.putBoolean("UseFullStackEnhancementsBow", this.useFullStackEnhancementsBow);
        tag.putBoolean("AllowPhantomSwordImpactFeedback", this.allowPhantomSwordImpactFeedback);
        tag.putBoolean("AllowPhantomBowImpactFeedback", this.allowPhantomBowImpactFeedback);
        tag.putBoolean("ArmorEnabled", this.armorEnabled);
        tag.putBoolean("SwordEnabled", this.swordEnabled);
        tag.putBoolean("BowEnabled", this.bowEnabled);
        tag.putBoolean("RequirePhantomSwordCore", this.requirePhantomSwordCore);
        tag.putBoolean("RequirePhantomBowCore", this.requirePhantomBowCore);
        tag.putBoolean("InheritMainHandSwordEnchantments", this.inheritMainHandSwordEnchantments);
        tag.putBoolean("InheritMainHandBowEnchantments", this.inheritMainHandBowEnchantments);
        tag.putBoolean("InheritMainHandSwordDurabilityEnchantments", this.inheritMainHandSwordDurabilityEnchantments);
        tag.putBoolean("InheritMainHandBowDurabilityEnchantments", this.inheritMainHandBowDurabilityEnchantments);
        tag.putBoolean("InheritWornArmorDurabilityEnchantments", this.inheritWornArmorDurabilityEnchantments);
        tag.putBoolean("AllowAnyItemInPhantomSwordSlots", this.allowAnyItemInPhantomSwordSlots);
        tag.putString("ArmorDurabilityMode", this.armorDurabilityMode.serializedName());
        tag.putString("SwordDurabilityMode", this.swordDurabilityMode.serializedName());
        tag.putString("BowDurabilityMode", this.bowDurabilityMode.serializedName());
        tag.putString("PhantomSwordTrailMode", this.phantomSwordTrailMode.serializedName());
        tag.putDouble("SwordRenderScalePercent", this.swordRenderScalePercent);
        // Only the string list is stored; swordSlotRenderScaleOverrides is not written.
        tag.put("SwordSlotRenderScales", writeStringList(this.swordSlotRenderScales));
        tag.putDouble("BowRenderScalePercent", this.bowRenderScalePercent);
        tag.put("BowSlotRenderScales", writeStringList(this.bowSlotRenderScales));
        tag.putDouble("PrimaryPhantomSwordScalePercent", this.primaryPhantomSwordScalePercent);
        tag.putDouble("IntermediatePhantomSwordScalePercent", this.intermediatePhantomSwordScalePercent);
        tag.putDouble("AdvancedPhantomSwordScalePercent", this.advancedPhantomSwordScalePercent);
        tag.putDouble("CorelessPhantomSwordScalePercent", this.corelessPhantomSwordScalePercent);
        tag.putDouble("PhantomSwordMinimumAttackStrengthPercent", this.phantomSwordMinimumAttackStrengthPercent);
        tag.putInt("PhantomSwordMinimumTriggerIntervalTicks", this.phantomSwordMinimumTriggerIntervalTicks);
        tag.putInt("PhantomSwordShotIntervalTicks", this.phantomSwordShotIntervalTicks);
        tag.putDouble("PrimaryPhantomBowScalePercent", this.primaryPhantomBowScalePercent);
        tag.putDouble("IntermediatePhantomBowScalePercent", this.intermediatePhantomBowScalePercent);
        tag.putDouble("AdvancedPhantomBowScalePercent", this.advancedPhantomBowScalePercent);
        tag.putDouble("CorelessPhantomBowScalePercent", this.corelessPhantomBowScalePercent);
        tag.putDouble("PhantomBowMinimumChargePercent", this.phantomBowMinimumChargePercent);
        tag.putInt("PhantomBowMinimumTriggerIntervalTicks", this.phantomBowMinimumTriggerIntervalTicks);
        tag.putInt("PhantomBowShotIntervalTicks", this.phantomBowShotIntervalTicks);
        return tag;
    }

}
