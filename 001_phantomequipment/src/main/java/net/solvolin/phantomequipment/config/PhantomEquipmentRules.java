package net.solvolin.phantomequipment.config;
import java.util.List;
import java.util.Locale;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;

/**
 * Holds the phantom equipment rules; the field initializers are the defaults. The *_TAG strings
 * are the stored key names, so renaming one leaves values saved under the old key unread.
 */
public final class PhantomEquipmentRules {

    private record LimitEntry(String modId, PhantomEquipmentKind kind, int limit) {
        /**
         * Two entries match on mod id and kind alone, so entries with different limits still count
         * as the same target; a null other never matches.
         */
        private boolean sameTarget(LimitEntry other) {
            return other != null && modId.equals(other.modId) && kind == other.kind;
        }

        private String serialized() {
            // Writes "modId=limit" when kind is null and "modId@kind=limit" otherwise, with the
            // kind's constant name lowercased; mod id "examplemod" with no kind and limit 3 gives
            // "examplemod=3".
            return modId + (kind == null ? "" : "@" + kind.name().toLowerCase(Locale.ROOT)) + "=" + limit;
        }
    }

    public static final int MAX_DUPLICATE_LIMIT = 4096;
    /**
     * 40 ticks is two seconds at the game's 20 ticks per second.
     */
    public static final int MAX_TRIGGER_INTERVAL_TICKS = 40;
    public static final int MAX_RULE_LIST_ENTRIES = 128;
    /**
     * Tied to the per-list cap, so raising MAX_RULE_LIST_ENTRIES raises this total as well.
     */
    public static final int MAX_RULE_TOTAL_LIST_ENTRIES = MAX_RULE_LIST_ENTRIES;
    public static final int MAX_RULE_STRING_LENGTH = 192;
    /**
     * Entries take the "namespace:item" form and also seed blockedItemSelectors.
     */
    public static final List<String> DEFAULT_BLOCKED_ITEM_SELECTORS = List.of(
            "twilightforest:glass_sword",
            "cataclysm:laser_gatling",
            "irons_spellbooks:autoloader_crossbow"
    );

    /**
     * Weapon slot counts may go twice as high as armor slot counts (240 against 120).
     */
    public static final int MAX_ARMOR_CORE_SLOT_COUNT = 120;
    public static final int MAX_WEAPON_CORE_SLOT_COUNT = 240;

    private static final String RULES_SCHEMA_VERSION_TAG = "RulesSchemaVersion";
    /**
     * Schema steps ascend (1, 3, 12); keep any new step above the current highest.
     */
    private static final int ARMOR_SET_LIMIT_SCHEMA_VERSION = 1;
    private static final int DEFAULT_BLOCKED_ITEMS_SCHEMA_VERSION = 3;
    private static final int SLASHBLADE_ADMISSION_GUARD_RESTORATION_SCHEMA_VERSION = 12;
    /**
     * Always points at the newest schema step; a new step constant must be larger than the last
     * one and this alias must move to it.
     */
    public static final int CURRENT_RULES_SCHEMA_VERSION =
            SLASHBLADE_ADMISSION_GUARD_RESTORATION_SCHEMA_VERSION;
    private static final String KEEP_PHANTOM_EQUIPMENT_ON_DEATH_TAG =
            "KeepPhantomEquipmentOnDeath";
    private static final String ALLOWED_MOD_IDS_TAG = "AllowedModIds";
    private static final String BLOCKED_MOD_IDS_TAG = "BlockedModIds";
    private static final String ALLOW_VANILLA_EQUIPMENT_TAG = "AllowVanillaEquipment";
    private static final String ALLOW_VANILLA_ARMOR_TAG = "AllowVanillaArmor";
    private static final String ALLOW_VANILLA_SWORD_TAG = "AllowVanillaSword";
    private static final String ALLOW_VANILLA_BOW_TAG = "AllowVanillaBow";
    private static final String ITEM_FILTER_MODE_TAG = "ItemFilterMode";
    private static final String ALLOWED_ITEM_SELECTORS_TAG = "AllowedItemSelectors";
    private static final String BLOCKED_ITEM_SELECTORS_TAG = "BlockedItemSelectors";
    private static final String MOD_ITEM_RULES_TAG = "ModItemRules";
    private static final String ARMOR_DUPLICATE_POLICY_TAG = "ArmorDuplicatePolicy";
    private static final String ALLOW_DUPLICATE_ARMOR_ITEMS_TAG = "AllowDuplicateArmorItems";
    private static final String SWORD_DUPLICATE_POLICY_TAG = "SwordDuplicatePolicy";
    private static final String BOW_DUPLICATE_POLICY_TAG = "BowDuplicatePolicy";
    private static final String COUNT_WORN_ARMOR_TOWARD_LIMIT_TAG =
            "CountWornArmorTowardLimit";
    private static final String COUNT_HELD_SWORD_TOWARD_LIMIT_TAG =
            "CountHeldSwordTowardLimit";
    private static final String COUNT_HELD_BOW_TOWARD_LIMIT_TAG = "CountHeldBowTowardLimit";
    private static final String DEFAULT_ARMOR_MOD_LIMIT_TAG = "DefaultArmorModLimit";
    private static final String DEFAULT_SWORD_MOD_LIMIT_TAG = "DefaultSwordModLimit";
    private static final String DEFAULT_BOW_MOD_LIMIT_TAG = "DefaultBowModLimit";
    private static final String MOD_LIMITS_TAG = "ModLimits";
    private static final String DEFAULT_ITEM_LIMIT_TAG = "DefaultItemLimit";
    private static final String ITEM_LIMITS_TAG = "ItemLimits";
    private static final String MOD_SPECIFIC_COMPATIBILITY_MASK_TAG =
            "ModSpecificCompatibilityMask";
    private static final String ARMOR_PRIMARY_CORE_SLOT_COUNT_TAG =
            "ArmorPrimaryCoreSlotCount";
    private static final String ARMOR_INTERMEDIATE_CORE_SLOT_COUNT_TAG =
            "ArmorIntermediateCoreSlotCount";
    private static final String ARMOR_ADVANCED_CORE_SLOT_COUNT_TAG =
            "ArmorAdvancedCoreSlotCount";
    private static final String SWORD_PRIMARY_CORE_SLOT_COUNT_TAG =
            "SwordPrimaryCoreSlotCount";
    private static final String SWORD_INTERMEDIATE_CORE_SLOT_COUNT_TAG =
            "SwordIntermediateCoreSlotCount";
    private static final String SWORD_ADVANCED_CORE_SLOT_COUNT_TAG =
            "SwordAdvancedCoreSlotCount";
    private static final String BOW_PRIMARY_CORE_SLOT_COUNT_TAG =
            "BowPrimaryCoreSlotCount";
    private static final String BOW_INTERMEDIATE_CORE_SLOT_COUNT_TAG =
            "BowIntermediateCoreSlotCount";
    private static final String BOW_ADVANCED_CORE_SLOT_COUNT_TAG =
            "BowAdvancedCoreSlotCount";
    private static final String MAX_ARMOR_SLOTS_PER_PART_TAG = "MaxArmorSlotsPerPart";
    private static final String MAX_SWORD_SLOTS_TAG = "MaxSwordSlots";
    private static final String MAX_BOW_SLOTS_TAG = "MaxBowSlots";
    private static final String REQUIRE_PHANTOM_ARMOR_CORE_TAG =
            "RequirePhantomArmorCore";
    private static final String PRIMARY_PHANTOM_ARMOR_SCALE_PERCENT_TAG =
            "PrimaryPhantomArmorScalePercent";
    private static final String INTERMEDIATE_PHANTOM_ARMOR_SCALE_PERCENT_TAG =
            "IntermediatePhantomArmorScalePercent";
    private static final String ADVANCED_PHANTOM_ARMOR_SCALE_PERCENT_TAG =
            "AdvancedPhantomArmorScalePercent";
    private static final String CORELESS_PHANTOM_ARMOR_SCALE_PERCENT_TAG =
            "CorelessPhantomArmorScalePercent";
    private static final String USE_FULL_STACK_ENHANCEMENTS_ARMOR_TAG =
            "UseFullStackEnhancementsArmor";
    private static final String USE_FULL_STACK_ENHANCEMENTS_SWORD_TAG =
            "UseFullStackEnhancementsSword";
    private static final String USE_FULL_STACK_ENHANCEMENTS_BOW_TAG =
            "UseFullStackEnhancementsBow";
    private static final String ALLOW_PHANTOM_SWORD_IMPACT_FEEDBACK_TAG =
            "AllowPhantomSwordImpactFeedback";
    private static final String ALLOW_PHANTOM_BOW_IMPACT_FEEDBACK_TAG =
            "AllowPhantomBowImpactFeedback";
    private static final String USE_FULL_STACK_ATTRIBUTES_WITH_ARMOR_CORE_TAG =
            "UseFullStackAttributesWithArmorCore";
    private static final String USE_FULL_STACK_ATTRIBUTES_WITHOUT_ARMOR_CORE_TAG =
            "UseFullStackAttributesWithoutArmorCore";
    private static final String USE_FULL_STACK_ENHANCEMENTS_WITH_SWORD_CORE_TAG =
            "UseFullStackEnhancementsWithSwordCore";
    private static final String USE_FULL_STACK_ENHANCEMENTS_WITHOUT_SWORD_CORE_TAG =
            "UseFullStackEnhancementsWithoutSwordCore";
    private static final String USE_FULL_STACK_ENHANCEMENTS_WITH_BOW_CORE_TAG =
            "UseFullStackEnhancementsWithBowCore";
    private static final String USE_FULL_STACK_ENHANCEMENTS_WITHOUT_BOW_CORE_TAG =
            "UseFullStackEnhancementsWithoutBowCore";
    private static final String ARMOR_ENABLED_TAG = "ArmorEnabled";
    private static final String SWORD_ENABLED_TAG = "SwordEnabled";
    private static final String BOW_ENABLED_TAG = "BowEnabled";
    private static final String REQUIRE_PHANTOM_SWORD_CORE_TAG =
            "RequirePhantomSwordCore";
    private static final String REQUIRE_PHANTOM_BOW_CORE_TAG = "RequirePhantomBowCore";
    private static final String INHERIT_MAIN_HAND_ENCHANTMENTS_TAG =
            "InheritMainHandEnchantments";
    private static final String INHERIT_MAIN_HAND_SWORD_ENCHANTMENTS_TAG =
            "InheritMainHandSwordEnchantments";
    private static final String INHERIT_MAIN_HAND_BOW_ENCHANTMENTS_TAG =
            "InheritMainHandBowEnchantments";
    private static final String INHERIT_MAIN_HAND_SWORD_DURABILITY_ENCHANTMENTS_TAG =
            "InheritMainHandSwordDurabilityEnchantments";
    private static final String INHERIT_MAIN_HAND_BOW_DURABILITY_ENCHANTMENTS_TAG =
            "InheritMainHandBowDurabilityEnchantments";
    private static final String INHERIT_WORN_ARMOR_DURABILITY_ENCHANTMENTS_TAG =
            "InheritWornArmorDurabilityEnchantments";
    private static final String ALLOW_ANY_ITEM_IN_PHANTOM_SWORD_SLOTS_TAG =
            "AllowAnyItemInPhantomSwordSlots";
    private static final String ARMOR_DURABILITY_MODE_TAG = "ArmorDurabilityMode";
    private static final String SWORD_DURABILITY_MODE_TAG = "SwordDurabilityMode";
    private static final String BOW_DURABILITY_MODE_TAG = "BowDurabilityMode";
    private static final String PHANTOM_SWORD_TRAIL_MODE_TAG = "PhantomSwordTrailMode";
    private static final String SWORD_RENDER_SCALE_PERCENT_TAG =
            "SwordRenderScalePercent";
    private static final String SWORD_SLOT_RENDER_SCALES_TAG = "SwordSlotRenderScales";
    private static final String BOW_RENDER_SCALE_PERCENT_TAG = "BowRenderScalePercent";
    private static final String BOW_SLOT_RENDER_SCALES_TAG = "BowSlotRenderScales";
    private static final String PRIMARY_PHANTOM_SWORD_SCALE_PERCENT_TAG =
            "PrimaryPhantomSwordScalePercent";
    private static final String INTERMEDIATE_PHANTOM_SWORD_SCALE_PERCENT_TAG =
            "IntermediatePhantomSwordScalePercent";
    private static final String ADVANCED_PHANTOM_SWORD_SCALE_PERCENT_TAG =
            "AdvancedPhantomSwordScalePercent";
    private static final String CORELESS_PHANTOM_SWORD_SCALE_PERCENT_TAG =
            "CorelessPhantomSwordScalePercent";
    private static final String PHANTOM_SWORD_MINIMUM_ATTACK_STRENGTH_PERCENT_TAG =
            "PhantomSwordMinimumAttackStrengthPercent";
    private static final String PHANTOM_SWORD_MINIMUM_TRIGGER_INTERVAL_TICKS_TAG =
            "PhantomSwordMinimumTriggerIntervalTicks";
    private static final String PHANTOM_SWORD_SHOT_INTERVAL_TICKS_TAG =
            "PhantomSwordShotIntervalTicks";
    private static final String PRIMARY_PHANTOM_BOW_SCALE_PERCENT_TAG =
            "PrimaryPhantomBowScalePercent";
    private static final String INTERMEDIATE_PHANTOM_BOW_SCALE_PERCENT_TAG =
            "IntermediatePhantomBowScalePercent";
    private static final String ADVANCED_PHANTOM_BOW_SCALE_PERCENT_TAG =
            "AdvancedPhantomBowScalePercent";
    private static final String CORELESS_PHANTOM_BOW_SCALE_PERCENT_TAG =
            "CorelessPhantomBowScalePercent";
    private static final String PHANTOM_BOW_MINIMUM_CHARGE_PERCENT_TAG =
            "PhantomBowMinimumChargePercent";
    private static final String PHANTOM_BOW_MINIMUM_TRIGGER_INTERVAL_TICKS_TAG =
            "PhantomBowMinimumTriggerIntervalTicks";
    private static final String PHANTOM_BOW_SHOT_INTERVAL_TICKS_TAG =
            "PhantomBowShotIntervalTicks";

    private boolean keepPhantomEquipmentOnDeath = true;
    /**
     * The default allow list is the single entry "*" rather than an empty list.
     */
    private List<String> allowedModIds = List.of("*");
    private List<String> blockedModIds = List.of();
    private boolean allowVanillaArmor;
    private boolean allowVanillaSword;
    private boolean allowVanillaBow;
    private ItemFilterMode itemFilterMode = ItemFilterMode.ALLOW_ALL;
    private List<String> allowedItemSelectors = List.of();
    /**
     * Starts as the shared constant list. Every List.of value here is unmodifiable, so changing a
     * list field means assigning a new list, never adding to the existing one.
     */
    private List<String> blockedItemSelectors = DEFAULT_BLOCKED_ITEM_SELECTORS;
    private List<String> modItemRules = List.of();
    /**
     * Parsed form of modItemRules; keep the two in step whenever either is replaced.
     */
    private List<PhantomEquipmentRuleSelectors.ModItemRule> parsedModItemRules = List.of();
    /**
     * Armor defaults to allowing duplicates within one mod's set, while swords and bows default to
     * each item being unique.
     */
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
     * Parsed form of modLimits; keep the two in step whenever either is replaced.
     */
    private List<LimitEntry> parsedModLimits = List.of();
    /**
     * Left at 0, unlike the per-mod limits, which default to 1.
     */
    private int defaultItemLimit;
    private List<String> itemLimits = List.of();
    /**
     * Parsed form of itemLimits; keep the two in step whenever either is replaced.
     */
    private List<PhantomEquipmentRuleSelectors.ItemLimitEntry> parsedItemLimits = List.of();
    /**
     * Every mod-specific compatibility option starts switched on.
     */
    private int modSpecificCompatibilityMask = PhantomModSpecificCompatibility.allEnabledMask();
    /**
     * Core tiers grant 1, 3 and 5 slots by default, and the advanced tier equals the default
     * per-part maximum of 5.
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
     * Null by default, unlike the string lists beside it, so readers must handle a missing array.
     */
    private double[] swordSlotRenderScaleOverrides;
    private double bowRenderScalePercent = 100.0;
    private List<String> bowSlotRenderScales = List.of();
    /**
     * Null by default, unlike the string lists beside it, so readers must handle a missing array.
     */
    private double[] bowSlotRenderScaleOverrides;
    private double primaryPhantomSwordScalePercent = 10.0;
    private double intermediatePhantomSwordScalePercent = 18.0;
    private double advancedPhantomSwordScalePercent = 25.0;
    private double corelessPhantomSwordScalePercent = 25.0;
    private double phantomSwordMinimumAttackStrengthPercent = 70.0;
    /**
     * Left at 0, while the bow's minimum trigger interval defaults to 4 ticks.
     */
    private int phantomSwordMinimumTriggerIntervalTicks;
    private int phantomSwordShotIntervalTicks = 3;
    private double primaryPhantomBowScalePercent = 10.0;
    private double intermediatePhantomBowScalePercent = 18.0;
    private double advancedPhantomBowScalePercent = 25.0;
    private double corelessPhantomBowScalePercent = 25.0;
    private double phantomBowMinimumChargePercent = 70.0;
    private int phantomBowMinimumTriggerIntervalTicks = 4;
    private int phantomBowShotIntervalTicks = 3;
    private boolean readOnly;
    private String cachedFingerprint;

    public enum DuplicatePolicy {
        UNLIMITED("unlimited"),
        SAME_MOD_SET("same_mod_set"),
        GLOBAL_UNIQUE("global_unique"),
        PER_MOD_LIMIT("per_mod_limit");

        /**
         * Kept apart from the constant name so constants can be renamed without changing the
         * stored text; keep these strings stable.
         */
        private final String serializedName;

        DuplicatePolicy(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    public enum ItemFilterMode {
        ALLOW_ALL("allow_all"),
        ALLOW_LISTED("allow_listed");

        private final String serializedName;

        ItemFilterMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    public enum DurabilityMode {
        NONE("none"),
        PER_TRIGGER("per_trigger"),
        PER_ITEM("per_item"),
        VANILLA_LIKE("vanilla_like");

        private final String serializedName;

        DurabilityMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    private static final List<DurabilityMode> ARMOR_DURABILITY_MODES = List.of(
            DurabilityMode.NONE,
            DurabilityMode.PER_TRIGGER,
            DurabilityMode.PER_ITEM,
            DurabilityMode.VANILLA_LIKE
    );
    /**
     * Weapons accept every durability mode except VANILLA_LIKE, which only armor may use.
     */
    private static final List<DurabilityMode> WEAPON_DURABILITY_MODES = List.of(
            DurabilityMode.NONE,
            DurabilityMode.PER_TRIGGER,
            DurabilityMode.PER_ITEM
    );

    public enum SwordDamageMode {
        SINGLE("single"),
        MULTI("multi");

        private final String serializedName;

        SwordDamageMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    /**
     * One enum serves both sword trails and bow glow, so a stored value may belong to either set
     * and is narrowed by normalizeSwordMode or isBowGlowMode.
     */
    public enum SwordTrailMode {
        OFF("off"),
        LIGHT("light"),
        HEAVY("heavy"),
        GORGEOUS("gorgeous"),
        CHROMATIC("chromatic"),
        NORMAL("normal"),
        AURORA("aurora");

        private final String serializedName;

        SwordTrailMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Kept in this order rather than declaration order, and without LIGHT and HEAVY, which are
         * bow glow modes only; anything that walks or indexes sword modes sees this sequence.
         */
        private static final SwordTrailMode[] SWORD_VALUES = {
                OFF, NORMAL, GORGEOUS, AURORA, CHROMATIC
        };

        public static SwordTrailMode[] swordValues() {
            // Returns a copy so callers cannot reorder or overwrite the shared array.
            return SWORD_VALUES.clone();
        }

        // LIGHT and HEAVY are bow glow modes; for swords they map to NORMAL.
        public static SwordTrailMode normalizeSwordMode(SwordTrailMode value) {
            if (value == null) {
                // A missing value falls back to GORGEOUS, the same default as the
                // phantomSwordTrailMode field.
                return GORGEOUS;
            }
            return value == LIGHT || value == HEAVY ? NORMAL : value;
        }

        public static boolean isBowGlowMode(SwordTrailMode value) {
            // OFF counts as a bow glow mode and is also in the sword list, so it is the one value
            // valid for both; NORMAL, GORGEOUS, AURORA and CHROMATIC are never bow glow modes.
            return value == OFF || value == LIGHT || value == HEAVY;
        }

    }

}
