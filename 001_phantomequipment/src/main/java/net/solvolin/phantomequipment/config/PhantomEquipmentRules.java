/*
 * Holds the settings for phantom armor, swords and bows: which mods and items may be used, how
 * many of each, core slot counts, scale and charge percents, durability modes and render scales.
 * Values enter through fromExternalConfig or load, pass through setters that clamp, normalize and
 * deduplicate them, and leave through the getters, save and fingerprint. Several list settings are
 * kept twice, as raw strings for saving and fingerprinting and as parsed entries for lookups, and
 * the private store helpers rebuild both forms together. Every list setting draws on one shared
 * budget of 128 entries, and some setters read other fields (blocked lists, the armor duplicate
 * policy), so the order in which setters run changes the result.
 */
package net.solvolin.phantomequipment.config;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;

/**
 * Holds the phantom equipment rules; the field initializers are the defaults. The *_TAG strings
 * are the stored key names, so renaming one leaves values saved under the old key unread.
 * Mutable rule set for phantom armor, swords and bows, gathered into one object:
 * fromExternalConfig fills it from PhantomEquipmentConfig, load(CompoundTag) reads it from NBT
 * and save() writes the NBT form. Snapshots come from readOnlySnapshot() and
 * publicRuntimeSnapshot(). Per-kind settings are addressed by PhantomEquipmentKind, and core
 * slot counts by kind and PhantomEquipmentTier. Armor slot values are per part and are
 * multiplied by four where a total is needed. Every mutator calls ensureMutable before touching
 * state, directly or through setDuplicatePolicy, so a rejected write leaves the rules unchanged.
 */
public final class PhantomEquipmentRules {

    /**
     * A null kind means the limit applies to the mod as a whole, not to one kind.
     * clearModLimit(modId, kind) treats it as covering every kind, and sameTarget treats two null
     * kinds as the same target.
     */
    private record LimitEntry(String modId, PhantomEquipmentKind kind, int limit) {
        /**
         * Compares only the mod id and kind, never the limit, so callers use it to find the entry
         * that a new limit replaces; an entry for "examplemod" with no kind does not match one for
         * "examplemod@sword".
         */
        private boolean sameTarget(LimitEntry other) {
            return other != null && modId.equals(other.modId) && kind == other.kind;
        }

        private String serialized() {
            // Writes "modId=limit" when kind is null and "modId@kind=limit" otherwise, with the
            // kind's constant name lowercased; mod id "examplemod" with no kind and limit 3 gives
            // "examplemod=3", and with SWORD "examplemod@sword=3". Locale.ROOT keeps the lowercase
            // kind name the same in every default locale, and lowercased kind names match
            // parseKind, so parseLimitEntry reads the output back.
            return modId + (kind == null ? "" : "@" + kind.name().toLowerCase(Locale.ROOT)) + "=" + limit;
        }
    }

    /**
     * Ceiling for mod and item limits. clampLimit, parseLimitEntry and publicRuntimeSnapshot spell
     * the same 4096 out as a literal, so keep them in step with this value.
     */
    public static final int MAX_DUPLICATE_LIMIT = 4096;
    /**
     * Ceiling for the minimum trigger interval ticks of swords and bows; clampTriggerTicks spells
     * the same 40 out as a literal.
     */
    public static final int MAX_TRIGGER_INTERVAL_TICKS = 40;
    /**
     * Cap on the entries kept in any one string list. readStringList, limitedValues and
     * boundedPrefix each stop at 128 on their own.
     */
    public static final int MAX_RULE_LIST_ENTRIES = 128;
    /**
     * The total budget across every list counted by configuredRuleEntryCount equals the per-list
     * cap, so a single list can use the whole budget and leave no room for the others.
     */
    public static final int MAX_RULE_TOTAL_LIST_ENTRIES = MAX_RULE_LIST_ENTRIES;
    /**
     * Longest raw string accepted. normalizeModId, parseLimitEntry, readStringList and
     * limitedValues drop or blank out anything longer than 192 characters.
     */
    public static final int MAX_RULE_STRING_LENGTH = 192;
    /**
     * Starts as the blocked-item list of a fresh rule set. withDefaultBlockedItemSelectors also
     * puts it in front of the selectors of rules saved before schema 3.
     */
    public static final List<String> DEFAULT_BLOCKED_ITEM_SELECTORS = List.of(
            "twilightforest:glass_sword",
            "cataclysm:laser_gatling",
            "irons_spellbooks:autoloader_crossbow"
    );

    /**
     * Per-part ceiling for armor core slot counts; it matches the 120-slot per-part bound in
     * setMaxArmorSlotsPerPart. maxCoreSlotCount returns it for ARMOR only.
     */
    public static final int MAX_ARMOR_CORE_SLOT_COUNT = 120;
    /**
     * Ceiling for sword and bow core slot counts. maxCoreSlotCount returns it for every kind other
     * than ARMOR, including null.
     */
    public static final int MAX_WEAPON_CORE_SLOT_COUNT = 240;

    /**
     * The saved version decides which migrations load runs. A tag without this key reads as 0
     * through getInt, so it is treated as the oldest format and goes through every migration.
     */
    private static final String RULES_SCHEMA_VERSION_TAG = "RulesSchemaVersion";
    /**
     * Rules saved below this version counted armor mod limits in pieces, and load turns them into
     * sets of four.
     */
    private static final int ARMOR_SET_LIMIT_SCHEMA_VERSION = 1;
    /**
     * Rules saved below this version get DEFAULT_BLOCKED_ITEM_SELECTORS merged in front of their
     * saved blocked selectors.
     */
    private static final int DEFAULT_BLOCKED_ITEMS_SCHEMA_VERSION = 3;
    /**
     * Rules saved below this version get the slashblade sword admission guard bit forced on after
     * their saved mask is applied.
     */
    private static final int SLASHBLADE_ADMISSION_GUARD_RESTORATION_SCHEMA_VERSION = 12;
    /**
     * save writes 12 as a literal, which equals this value, so rules saved now skip every
     * migration when load reads them back.
     */
    public static final int CURRENT_RULES_SCHEMA_VERSION =
            SLASHBLADE_ADMISSION_GUARD_RESTORATION_SCHEMA_VERSION;
    private static final String KEEP_PHANTOM_EQUIPMENT_ON_DEATH_TAG =
            "KeepPhantomEquipmentOnDeath";
    private static final String ALLOWED_MOD_IDS_TAG = "AllowedModIds";
    private static final String BLOCKED_MOD_IDS_TAG = "BlockedModIds";
    /**
     * Older single flag for all three kinds. load reads it only when none of the three per-kind
     * vanilla flags is present, and save never writes it.
     */
    private static final String ALLOW_VANILLA_EQUIPMENT_TAG = "AllowVanillaEquipment";
    private static final String ALLOW_VANILLA_ARMOR_TAG = "AllowVanillaArmor";
    private static final String ALLOW_VANILLA_SWORD_TAG = "AllowVanillaSword";
    private static final String ALLOW_VANILLA_BOW_TAG = "AllowVanillaBow";
    private static final String ITEM_FILTER_MODE_TAG = "ItemFilterMode";
    private static final String ALLOWED_ITEM_SELECTORS_TAG = "AllowedItemSelectors";
    private static final String BLOCKED_ITEM_SELECTORS_TAG = "BlockedItemSelectors";
    private static final String MOD_ITEM_RULES_TAG = "ModItemRules";
    private static final String ARMOR_DUPLICATE_POLICY_TAG = "ArmorDuplicatePolicy";
    /**
     * Meaningful only while the armor duplicate policy is UNLIMITED; the setters force it to false
     * under any other armor policy.
     */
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
    /**
     * This key and the five below are older core-specific full-stack flags. load reads a pair only
     * when the matching merged flag is missing and turns the pair on if either one is true. save
     * never writes them.
     */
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
    /**
     * Older flag shared by swords and bows. load uses it only when neither per-kind inherit flag
     * is present.
     */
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

    /**
     * Defaults to true; fromExternalConfig and load overwrite it with the configured or saved
     * value.
     */
    private boolean keepPhantomEquipmentOnDeath = true;
    /**
     * The default allow list is the single entry "*" rather than an empty list. "*" allows every
     * non-vanilla mod that is not blocked; blocked ids are kept in a separate list.
     */
    private List<String> allowedModIds = List.of("*");
    /**
     * Checked before the allow list and before the vanilla flags, so an id here wins over "*" in
     * allowedModIds, and "*" here refuses every mod, "minecraft" included.
     */
    private List<String> blockedModIds = List.of();
    /**
     * False by default. A "minecraft" item is refused unless the flag for its kind is set, even
     * when allowedModIds holds "*", because the vanilla check returns before the allow list is
     * read.
     */
    private boolean allowVanillaArmor;
    private boolean allowVanillaSword;
    private boolean allowVanillaBow;
    /**
     * allowedItemSelectors is consulted only in ALLOW_LISTED mode, and only for items whose mod
     * has no entry in parsedModItemRules and when no "*" rule exists.
     */
    private ItemFilterMode itemFilterMode = ItemFilterMode.ALLOW_ALL;
    private List<String> allowedItemSelectors = List.of();
    /**
     * Starts as the shared constant list. Every List.of value here is unmodifiable, so changing a
     * list field means assigning a new list, never adding to the existing one. load(CompoundTag)
     * reads this field directly in its schema 3 migration, so that migration sees either the
     * loaded list or this default.
     */
    private List<String> blockedItemSelectors = DEFAULT_BLOCKED_ITEM_SELECTORS;
    /**
     * Raw text of the mod item rules. Rebuilt from parsedModItemRules by
     * storeNormalizedModAccessState, so it holds each rule's serialized form rather than the text
     * the caller passed.
     */
    private List<String> modItemRules = List.of();
    /**
     * Parsed form of modItemRules; keep the two in step whenever either is replaced. copy() and
     * publicRuntimeSnapshot() always assign the two together. Item checks read only this list;
     * the fingerprint reads only the raw strings.
     */
    private List<PhantomEquipmentRuleSelectors.ModItemRule> parsedModItemRules = List.of();
    /**
     * Armor defaults to allowing duplicates within one mod's set, while swords and bows default to
     * each item being unique. These defaults keep the pairing rule of setDuplicatePolicy: armor
     * never GLOBAL_UNIQUE, sword and bow never SAME_MOD_SET.
     */
    private DuplicatePolicy armorDuplicatePolicy = DuplicatePolicy.SAME_MOD_SET;
    private boolean allowDuplicateArmorItems;
    private DuplicatePolicy swordDuplicatePolicy = DuplicatePolicy.GLOBAL_UNIQUE;
    private DuplicatePolicy bowDuplicatePolicy = DuplicatePolicy.GLOBAL_UNIQUE;
    /**
     * These three flags are stored, saved and fingerprinted here. countHeldWeaponTowardLimit
     * reports the sword and bow flags and always reports false for armor.
     */
    private boolean countWornArmorTowardLimit = true;
    private boolean countHeldSwordTowardLimit = true;
    private boolean countHeldBowTowardLimit = true;
    /**
     * Read only under PER_MOD_LIMIT when no mod limit entry matches; the other duplicate policies
     * return a fixed limit instead. Setters clamp these to 0..4096.
     */
    private int defaultArmorModLimit = 1;
    private int defaultSwordModLimit = 1;
    private int defaultBowModLimit = 1;
    private List<String> modLimits = List.of();
    /**
     * Parsed form of modLimits; keep the two in step whenever either is replaced. All limit
     * lookups read only this list.
     */
    private List<LimitEntry> parsedModLimits = List.of();
    /**
     * Left at 0, unlike the per-mod limits, which default to 1. Zero or below means there is no
     * default per-item limit.
     */
    private int defaultItemLimit;
    /**
     * Raw item limit strings rebuilt from parsedItemLimits by storeNormalizedItemLimitState.
     * Entries with limit 0 never stay here; they move to blockedItemSelectors.
     */
    private List<String> itemLimits = List.of();
    /**
     * Parsed item limits read by phantomEquipmentItemLimit, at most one per selector, in the order
     * they were last set.
     */
    private List<PhantomEquipmentRuleSelectors.ItemLimitEntry> parsedItemLimits = List.of();
    /**
     * Bit mask; every mod-specific compatibility option starts switched on.
     */
    private int modSpecificCompatibilityMask = PhantomModSpecificCompatibility.allEnabledMask();
    /**
     * Core tiers grant 1, 3 and 5 slots by default, and the advanced tier equals the default
     * per-part maximum of 5. The same defaults hold for sword and bow, whose per-weapon maximums
     * below also default to 5.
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
    /**
     * Counted per armor part. maxSlots multiplies it by four, so the default 5 gives 20 slots for
     * a full set. setMaxArmorSlotsPerPart allows 0..120.
     */
    private int maxArmorSlotsPerPart = 5;
    private int maxSwordSlots = 5;
    private int maxBowSlots = 5;
    private boolean requirePhantomArmorCore = true;
    /**
     * Tier and coreless percents are kept in 0..100. The *Scale getters divide by 100, so the
     * default 10.0 becomes a factor of 0.10.
     */
    private double primaryPhantomArmorScalePercent = 10.0;
    private double intermediatePhantomArmorScalePercent = 18.0;
    private double advancedPhantomArmorScalePercent = 25.0;
    private double corelessPhantomArmorScalePercent = 25.0;
    /**
     * One full-stack flag per kind. load fills each from its own key or from the older
     * core-specific pair, and usesFullStackEnhancements picks one by kind.
     */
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
    /**
     * Sword and bow inherit flags default to true. Armor has no inherit flag; the kind-based
     * getters report false for ARMOR.
     */
    private boolean inheritMainHandSwordEnchantments = true;
    private boolean inheritMainHandBowEnchantments = true;
    private boolean inheritMainHandSwordDurabilityEnchantments = true;
    private boolean inheritMainHandBowDurabilityEnchantments = true;
    private boolean inheritWornArmorDurabilityEnchantments = true;
    private boolean allowAnyItemInPhantomSwordSlots;
    /**
     * Every kind starts at NONE. Sword and bow setters turn VANILLA_LIKE into PER_ITEM, so only
     * armor can hold VANILLA_LIKE.
     */
    private DurabilityMode armorDurabilityMode = DurabilityMode.NONE;
    private DurabilityMode swordDurabilityMode = DurabilityMode.NONE;
    private DurabilityMode bowDurabilityMode = DurabilityMode.NONE;
    /**
     * Default trail. The setters turn LIGHT and HEAVY into NORMAL, so this field holds one of the
     * sword values.
     */
    private SwordTrailMode phantomSwordTrailMode = SwordTrailMode.GORGEOUS;
    /**
     * Fallback render percent for sword slots that have no override, kept in 25..200 by
     * clampRenderScalePercent.
     */
    private double swordRenderScalePercent = 100.0;
    /**
     * Sorted "slot=percent" strings; the compiled array below is rebuilt from them every time they
     * are set.
     */
    private List<String> swordSlotRenderScales = List.of();
    /**
     * Null by default, unlike the string lists beside it, so readers must handle a missing array.
     * It stays null until slot render scales are first set. A null array means no per-slot
     * overrides, and every slot uses swordRenderScalePercent. The bow array below works the same
     * way.
     */
    private double[] swordSlotRenderScaleOverrides;
    /**
     * Bow counterpart of swordRenderScalePercent, with the same 25..200 range and the same
     * fallback role.
     */
    private double bowRenderScalePercent = 100.0;
    private List<String> bowSlotRenderScales = List.of();
    private double[] bowSlotRenderScaleOverrides;
    private double primaryPhantomSwordScalePercent = 10.0;
    private double intermediatePhantomSwordScalePercent = 18.0;
    private double advancedPhantomSwordScalePercent = 25.0;
    private double corelessPhantomSwordScalePercent = 25.0;
    /**
     * 70 percent by default. phantomSwordMinimumAttackStrength turns it into the factor 0.70.
     */
    private double phantomSwordMinimumAttackStrengthPercent = 70.0;
    /**
     * Starts at 0, while the bow interval starts at 4. Both are clamped to 0..40 ticks.
     */
    private int phantomSwordMinimumTriggerIntervalTicks;
    /**
     * Clamped to 0..10 ticks by its setter, a tighter range than the trigger interval.
     */
    private int phantomSwordShotIntervalTicks = 3;
    private double primaryPhantomBowScalePercent = 10.0;
    private double intermediatePhantomBowScalePercent = 18.0;
    private double advancedPhantomBowScalePercent = 25.0;
    private double corelessPhantomBowScalePercent = 25.0;
    /**
     * 70 percent by default. phantomBowMinimumCharge turns it into the factor 0.70.
     */
    private double phantomBowMinimumChargePercent = 70.0;
    private int phantomBowMinimumTriggerIntervalTicks = 4;
    private int phantomBowShotIntervalTicks = 3;
    /**
     * Set only by readOnlySnapshot and publicRuntimeSnapshot. Once true, every setter throws from
     * ensureMutable, and copy() starts a new object with it false.
     */
    private boolean readOnly;
    /**
     * Null means the fingerprint must be rebuilt. The snapshots fill it once, and ensureMutable
     * clears it before each change on a mutable rule set.
     */
    private String cachedFingerprint;

    /**
     * Text forms are what save writes; parseDuplicatePolicy reads them back along with several
     * aliases.
     */
    public enum DuplicatePolicy {
        UNLIMITED("unlimited"),
        SAME_MOD_SET("same_mod_set"),
        GLOBAL_UNIQUE("global_unique"),
        PER_MOD_LIMIT("per_mod_limit");

        /**
         * Kept apart from the constant name so constants can be renamed without changing the
         * stored text; keep these strings stable. The same holds for DurabilityMode.
         */
        private final String serializedName;

        DuplicatePolicy(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    /**
     * ALLOW_ALL lets through any item whose mod passes and that no block or mod item rule refuses.
     * ALLOW_LISTED also requires a match in allowedItemSelectors.
     */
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

    /**
     * Serialized names are written by save and read by parseDurabilityMode. buildFingerprint uses
     * the constant names instead.
     */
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

    /**
     * Armor accepts every durability mode. isDurabilityModeName(kind, value) and
     * supportedDurabilityModes read this list.
     */
    private static final List<DurabilityMode> ARMOR_DURABILITY_MODES = List.of(
            DurabilityMode.NONE,
            DurabilityMode.PER_TRIGGER,
            DurabilityMode.PER_ITEM,
            DurabilityMode.VANILLA_LIKE
    );
    /**
     * Weapons leave out VANILLA_LIKE, matching normalizeDurabilityMode, which maps it to PER_ITEM
     * for any kind other than ARMOR.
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
     * One enum holds both sword trail modes and bow glow modes: OFF, LIGHT and HEAVY are the bow
     * glow values, and OFF, NORMAL, GORGEOUS, AURORA and CHROMATIC are the sword values.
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
         * The sword choices in display order, which differs from declaration order and leaves out
         * the bow-only LIGHT and HEAVY.
         */
        private static final SwordTrailMode[] SWORD_VALUES = {
                OFF, NORMAL, GORGEOUS, AURORA, CHROMATIC
        };

        /**
         * Returns a fresh clone so callers cannot reorder or overwrite the shared array.
         */
        public static SwordTrailMode[] swordValues() {
            return SWORD_VALUES.clone();
        }

        // LIGHT and HEAVY are bow glow modes; for swords they map to NORMAL.
        public static SwordTrailMode normalizeSwordMode(SwordTrailMode value) {
            if (value == null) {
                return GORGEOUS;
            }
            return value == LIGHT || value == HEAVY ? NORMAL : value;
        }

        /**
         * OFF counts as a glow mode as well as a trail mode, so it is valid for both weapons.
         */
        public static boolean isBowGlowMode(SwordTrailMode value) {
            return value == OFF || value == LIGHT || value == HEAVY;
        }

    }

    /**
     * Each mode carries three things: a text name for configs, a small integer id for compact
     * transfer, and a flag for whether it replaces the bow's base model. Only RIFT sets that flag.
     */
    public enum BowVisualMode {
        OFF("off", 0, false),
        SPECTRAL("spectral", 1, false),
        COMET("comet", 2, false),
        ECHO("echo", 3, false),
        ORBIT("orbit", 4, false),
        RIFT("rift", 5, true);

        private final String serializedName;
        private final int wireId;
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
         * Linear search over the six modes. An id that matches none, such as 6 or -1, gives null
         * rather than a fallback, so callers must handle null.
         */
        public static BowVisualMode fromWireId(int wireId) {
            for (BowVisualMode mode : values()) {
                if (mode.wireId == wireId) {
                    return mode;
                }
            }
            return null;
        }

        /**
         * Trims, lowercases with Locale.ROOT and turns '-' into '_' before matching, so "
         * Void-Rift " becomes "void_rift" and gives RIFT. The older glow names "light" and "heavy"
         * map to SPECTRAL and COMET, the same as fromLegacyGlow. Null or unknown text returns the
         * fallback.
         */
        public static BowVisualMode parse(String value, BowVisualMode fallback) {
            if (value == null) {
                return fallback;
            }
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
         * OFF stays OFF and HEAVY becomes COMET. Everything else, LIGHT and null included, becomes
         * SPECTRAL.
         */
        public static BowVisualMode fromLegacyGlow(SwordTrailMode legacyMode) {
            if (legacyMode == SwordTrailMode.OFF) {
                return OFF;
            }
            return legacyMode == SwordTrailMode.HEAVY ? COMET : SPECTRAL;
        }
    }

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
     * Routes every config value through the public setters, so external values get the same
     * clamping and normalization as loaded ones. Call order matters: blocked mod ids come before
     * mod item rules, and blocked item selectors before item limits, because the later setter
     * merges against the earlier list. Lists set earlier also claim the shared 128-entry budget
     * first.
     */
    public static PhantomEquipmentRules fromExternalConfig() {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setKeepPhantomEquipmentOnDeath(PhantomEquipmentConfig.KEEP_PHANTOM_EQUIPMENT_ON_DEATH.get());
        // copyStrings drops null and overlong entries before the setter normalizes what is left.
        rules.setAllowedModIds(copyStrings(PhantomEquipmentConfig.PHANTOM_EQUIPMENT_ALLOWED_MOD_IDS.get()));
        rules.setBlockedModIds(copyStrings(PhantomEquipmentConfig.PHANTOM_EQUIPMENT_BLOCKED_MOD_IDS.get()));
        rules.setAllowVanillaEquipment(PhantomEquipmentKind.ARMOR, PhantomEquipmentConfig.ALLOW_VANILLA_ARMOR.get());
        rules.setAllowVanillaEquipment(PhantomEquipmentKind.SWORD, PhantomEquipmentConfig.ALLOW_VANILLA_SWORD.get());
        rules.setAllowVanillaEquipment(PhantomEquipmentKind.BOW, PhantomEquipmentConfig.ALLOW_VANILLA_BOW.get());
        // An unknown mode name is refused and the field keeps its default, ALLOW_ALL.
        rules.setItemFilterModeName(PhantomEquipmentConfig.ITEM_FILTER_MODE.get());
        rules.setAllowedItemSelectors(copyStrings(PhantomEquipmentConfig.ALLOWED_ITEM_SELECTORS.get()));
        rules.setBlockedItemSelectors(copyStrings(PhantomEquipmentConfig.BLOCKED_ITEM_SELECTORS.get()));
        rules.setModItemRules(copyStrings(PhantomEquipmentConfig.MOD_ITEM_RULES.get()));
        // The armor policy must be set before the duplicate-items flag below, because
        // setAllowDuplicateArmorItems keeps true only while the armor policy is UNLIMITED.
        rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, PhantomEquipmentConfig.ARMOR_DUPLICATE_POLICY.get());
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

    // Reads saved rule values from the tag, migrating values written by older rule schema versions.
    public static PhantomEquipmentRules load(CompoundTag tag) {
        // A missing version reads as 0, so a tag without it gets all three migrations below.
        int rulesSchemaVersion = tag.getInt("RulesSchemaVersion");
        boolean legacyPieceBasedArmorLimits = rulesSchemaVersion < 1;
        // Starts from the field defaults, so every key missing from the tag leaves its default in
        // place.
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

        // The older single vanilla flag applies only when none of the per-kind flags was saved; a
        // tag that has any per-kind flag ignores it.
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
            // Blocked selectors are set before item limits, so the item limit store below merges
            // limits against the loaded block list.
            rules.setBlockedItemSelectors(readStringList(tag, "BlockedItemSelectors"));
        }

        if (tag.contains("ModItemRules")) {
            // Runs after BlockedModIds, so rules for mods that the loaded block list blocks are
            // dropped here.
            rules.setModItemRules(readStringList(tag, "ModItemRules"));
        }

        if (tag.contains("ArmorDuplicatePolicy")) {
            rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, tag.getString("ArmorDuplicatePolicy"));
        }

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
            // Before schema 1 the armor limit counted pieces. For example, a saved 9 becomes (9 +
            // 3) / 4 = 2 sets.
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
            // Older entries pass through the migration first, which splits kind-less entries per
            // kind and converts armor pieces to sets; setModLimits then parses the migrated
            // strings again.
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

        // This must stay after the saved mask is applied above. Otherwise the mask would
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

        // Always called, unlike the keyed blocks around it. When neither the new key nor a true
        // legacy key is present the flag is set to false, which equals its field default.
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

        // Mirrors the vanilla flag migration: the older shared inherit flag applies only when
        // neither per-kind flag was saved.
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
            // The named setter turns unknown text into GORGEOUS, and the older glow names into
            // NORMAL.
            rules.setPhantomSwordTrailModeName(tag.getString("PhantomSwordTrailMode"));
        }

        if (tag.contains("SwordRenderScalePercent")) {
            rules.setSwordRenderScalePercent(tag.getDouble("SwordRenderScalePercent"));
        }

        if (tag.contains("SwordSlotRenderScales")) {
            // The setter also compiles the per-slot override array, which save never writes.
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

        if (rulesSchemaVersion < 3) {
            // Runs last so it merges with whatever blocked selectors were loaded. For example, a
            // saved list holding only a selector that is already a default keeps one copy, placed
            // in the default position.
            rules.setBlockedItemSelectors(withDefaultBlockedItemSelectors(rules.blockedItemSelectors));
        }

        return rules;
    }

    /**
     * Copies field by field, so a field added to the class must also be added here, in save, load
     * and buildFingerprint. readOnly and cachedFingerprint keep their defaults, so a copy of a
     * snapshot can be changed again. Lists and override arrays are shared with the source; this
     * works because the setters in this class always replace them and never write into them.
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

    /**
     * Builds the fingerprint before setting readOnly, since buildFingerprint works on a mutable
     * object too; after this any setter on the snapshot throws before it can clear the cache.
     */
    public PhantomEquipmentRules readOnlySnapshot() {
        PhantomEquipmentRules snapshot = this.copy();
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

        // Raw and parsed lists are reset in pairs here, keeping each raw string list in step with
        // its parsed form.
        projection.allowedModIds = List.of("*");
        projection.blockedModIds = List.of();
        projection.allowVanillaArmor = true;
        projection.allowVanillaSword = true;
        projection.allowVanillaBow = true;
        projection.itemFilterMode = ItemFilterMode.ALLOW_ALL;
        projection.allowedItemSelectors = List.of();
        projection.blockedItemSelectors = List.of();
        projection.modItemRules = List.of();
        projection.parsedModItemRules = List.of();
        projection.armorDuplicatePolicy = DuplicatePolicy.UNLIMITED;
        projection.allowDuplicateArmorItems = true;
        projection.swordDuplicatePolicy = DuplicatePolicy.UNLIMITED;
        projection.bowDuplicatePolicy = DuplicatePolicy.UNLIMITED;
        projection.countWornArmorTowardLimit = false;
        projection.countHeldSwordTowardLimit = false;
        projection.countHeldBowTowardLimit = false;
        // 4096 is the highest value clampLimit allows, so these are the loosest defaults the
        // setters could also produce.
        projection.defaultArmorModLimit = 4096;
        projection.defaultSwordModLimit = 4096;
        projection.defaultBowModLimit = 4096;
        projection.modLimits = List.of();
        projection.parsedModLimits = List.of();
        projection.defaultItemLimit = 4096;
        projection.itemLimits = List.of();
        projection.parsedItemLimits = List.of();
        // Computed after the overrides, so it differs from the fingerprint of readOnlySnapshot
        // whenever the source had narrower filters or limits.
        projection.cachedFingerprint = projection.buildFingerprint();
        projection.readOnly = true;
        return projection;
    }

    /**
     * Writes every current key, but none of the older keys load still reads. The compiled slot
     * override arrays are not written; load rebuilds them from the slot render scale strings
     * through the setters.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Writing the current schema version makes load skip every migration when these values are
        // read back.
        tag.putInt("RulesSchemaVersion", 12);
        tag.putBoolean("KeepPhantomEquipmentOnDeath", this.keepPhantomEquipmentOnDeath);
        tag.put("AllowedModIds", writeStringList(this.allowedModIds));
        tag.put("BlockedModIds", writeStringList(this.blockedModIds));
        tag.putBoolean("AllowVanillaArmor", this.allowVanillaArmor);
        tag.putBoolean("AllowVanillaSword", this.allowVanillaSword);
        tag.putBoolean("AllowVanillaBow", this.allowVanillaBow);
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

    /**
     * Snapshots return the cached string. A mutable rule set rebuilds the string on each call,
     * because ensureMutable clears the cache before every change.
     */
    public String fingerprint() {
        return cachedFingerprint != null ? cachedFingerprint : buildFingerprint();
    }

    /**
     * Joins the fields with "|" and each list's entries with ",". Only raw string lists take part;
     * the parsed lists and override arrays are left out because they are built from them.
     * Durability and trail modes appear by constant name, such as "PER_ITEM", not by serialized
     * name.
     */
    private String buildFingerprint() {
        return keepPhantomEquipmentOnDeath + "|" + String.join(",", allowedModIds) + "|" +
                String.join(",", blockedModIds) + "|" +
                allowVanillaArmor + "|" + allowVanillaSword + "|" + allowVanillaBow + "|" + itemFilterMode.serializedName() + "|" +
                String.join(",", allowedItemSelectors) + "|" + String.join(",", blockedItemSelectors) + "|" +
                String.join(",", modItemRules) + "|" +
                armorDuplicatePolicy.serializedName() + "|" + allowDuplicateArmorItems + "|" +
                swordDuplicatePolicy.serializedName() + "|" + bowDuplicatePolicy.serializedName() + "|" +
                countWornArmorTowardLimit + "|" +
                countHeldSwordTowardLimit + "|" + countHeldBowTowardLimit + "|" + defaultArmorModLimit + "|" + defaultSwordModLimit + "|" + defaultBowModLimit + "|" +
                String.join(",", modLimits) + "|" + defaultItemLimit + "|" + String.join(",", itemLimits) + "|" + modSpecificCompatibilityMask + "|" +
                armorPrimaryCoreSlotCount + "|" + armorIntermediateCoreSlotCount + "|" + armorAdvancedCoreSlotCount + "|" +
                swordPrimaryCoreSlotCount + "|" + swordIntermediateCoreSlotCount + "|" + swordAdvancedCoreSlotCount + "|" +
                bowPrimaryCoreSlotCount + "|" + bowIntermediateCoreSlotCount + "|" + bowAdvancedCoreSlotCount + "|" +
                maxArmorSlotsPerPart + "|" + maxSwordSlots + "|" + maxBowSlots + "|" + requirePhantomArmorCore + "|" + primaryPhantomArmorScalePercent + "|" + intermediatePhantomArmorScalePercent + "|" +
                advancedPhantomArmorScalePercent + "|" + corelessPhantomArmorScalePercent + "|" + useFullStackEnhancementsArmor + "|" + useFullStackEnhancementsSword + "|" + useFullStackEnhancementsBow + "|" +
                allowPhantomSwordImpactFeedback + "|" + allowPhantomBowImpactFeedback + "|" + armorEnabled + "|" + swordEnabled + "|" + bowEnabled + "|" + requirePhantomSwordCore + "|" + requirePhantomBowCore + "|" +
                inheritMainHandSwordEnchantments + "|" + inheritMainHandBowEnchantments + "|" +
                inheritMainHandSwordDurabilityEnchantments + "|" + inheritMainHandBowDurabilityEnchantments + "|" +
                inheritWornArmorDurabilityEnchantments + "|" + allowAnyItemInPhantomSwordSlots + "|" +
                armorDurabilityMode + "|" + swordDurabilityMode + "|" + bowDurabilityMode + "|" +
                phantomSwordTrailMode + "|" + swordRenderScalePercent + "|" + String.join(",", swordSlotRenderScales) + "|" + bowRenderScalePercent + "|" + String.join(",", bowSlotRenderScales) + "|" +
                primaryPhantomSwordScalePercent + "|" + intermediatePhantomSwordScalePercent + "|" +
                advancedPhantomSwordScalePercent + "|" + corelessPhantomSwordScalePercent + "|" +
                phantomSwordMinimumAttackStrengthPercent + "|" + phantomSwordMinimumTriggerIntervalTicks + "|" + phantomSwordShotIntervalTicks + "|" +
                primaryPhantomBowScalePercent + "|" + intermediatePhantomBowScalePercent + "|" +
                advancedPhantomBowScalePercent + "|" + corelessPhantomBowScalePercent + "|" +
                phantomBowMinimumChargePercent + "|" + phantomBowMinimumTriggerIntervalTicks + "|" + phantomBowShotIntervalTicks;
    }

    /**
     * Mod access lists do not vary by kind, so a non-vanilla mod is checked once, with ARMOR
     * standing for any kind. Only "minecraft" depends on the per-kind vanilla flags, so it passes
     * if any kind allows vanilla; for example, allowVanillaSword alone makes "minecraft" allowed.
     */
    public boolean isPhantomEquipmentModAllowed(String modId) {
        if (!"minecraft".equals(normalizeModId(modId))) {
            return isPhantomEquipmentModAllowed(modId, PhantomEquipmentKind.ARMOR);
        }

        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (isPhantomEquipmentModAllowed(modId, kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order: a null, overlong or blank id is refused; any blocked match, or "*" in the
     * block list, refuses; "minecraft" then follows the vanilla flag for the kind; an empty allow
     * list refuses; finally "*" or an exact id allows. With allow ["*"] and block ["examplemod"],
     * " ExampleMod " normalizes to "examplemod" and is refused.
     */
    public boolean isPhantomEquipmentModAllowed(String modId, PhantomEquipmentKind kind) {
        String normalized = normalizeModId(modId);
        if (normalized.isBlank()) {
            return false;
        }

        for (String blocked : blockedModIds) {
            if ("*".equals(blocked) || normalized.equals(blocked)) {
                return false;
            }
        }

        if ("minecraft".equals(normalized)) {
            return allowVanillaEquipment(kind);
        }

        if (allowedModIds.isEmpty()) {
            return false;
        }

        for (String allowed : allowedModIds) {
            if ("*".equals(allowed) || normalized.equals(allowed)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any kind accepts the item, so an item that only the sword rules allow still passes
     * here.
     */
    public boolean isPhantomEquipmentItemAllowed(ItemStack stack) {
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (isPhantomEquipmentItemAllowed(stack, kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An item must clear the mod gate, then the blocked selectors, then the mod item rules, then
     * the filter mode. A rule for the item's own namespace decides the result outright; a "*" rule
     * decides only when no such rule exists; only then does the filter mode apply.
     */
    public boolean isPhantomEquipmentItemAllowed(ItemStack stack, PhantomEquipmentKind kind) {
        ResourceLocation itemId = PhantomEquipmentRuleSelectors.itemResourceLocation(stack);
        if (itemId == null) {
            return false;
        }

        String namespace = itemId.getNamespace();
        if (!isPhantomEquipmentModAllowed(namespace, kind)) {
            return false;
        }

        if (matchesAnySelector(stack, itemId, blockedItemSelectors)) {
            return false;
        }

        // The store keeps at most one rule per mod id, so the loop finds at most one exact rule
        // and one "*" rule.
        PhantomEquipmentRuleSelectors.ModItemRule wildcardRule = null;
        for (PhantomEquipmentRuleSelectors.ModItemRule rule : parsedModItemRules) {
            if (rule.modId().equals(namespace)) {
                return rule.allows(stack, itemId);
            }
            if (rule.modId().equals("*")) {
                wildcardRule = rule;
            }
        }

        if (wildcardRule != null) {
            return wildcardRule.allows(stack, itemId);
        }

        // In ALLOW_LISTED mode an item must match an allowed selector; under ALLOW_ALL it passes.
        return itemFilterMode == ItemFilterMode.ALLOW_ALL
                || matchesAnySelector(stack, itemId, allowedItemSelectors);
    }

    public boolean isDuplicatePolicyUnlimited(PhantomEquipmentKind kind) {
        return duplicatePolicy(kind) == DuplicatePolicy.UNLIMITED;
    }

    public boolean usesSameModArmorSet() {
        return armorDuplicatePolicy == DuplicatePolicy.SAME_MOD_SET;
    }

    public boolean usesArmorSetLimit(String modId) {
        return armorDuplicatePolicy == DuplicatePolicy.SAME_MOD_SET || armorDuplicatePolicy == DuplicatePolicy.PER_MOD_LIMIT;
    }

    public int phantomEquipmentModLimit(String modId) {
        return phantomEquipmentModLimit(modId, PhantomEquipmentKind.ARMOR);
    }

    /**
     * A null kind means ARMOR. UNLIMITED gives Integer.MAX_VALUE, GLOBAL_UNIQUE and SAME_MOD_SET
     * give 1, and only PER_MOD_LIMIT reads the configured limits. For example, under PER_MOD_LIMIT
     * for swords with ["*=4", "examplemod@sword=2"], examplemod gets 2, any other mod gets 4, and
     * with no entries the default sword limit applies.
     */
    public int phantomEquipmentModLimit(String modId, PhantomEquipmentKind kind) {
        PhantomEquipmentKind resolvedKind = kind == null ? PhantomEquipmentKind.ARMOR : kind;
        DuplicatePolicy policy = duplicatePolicy(resolvedKind);
        if (policy == DuplicatePolicy.UNLIMITED) {
            return Integer.MAX_VALUE;
        }
        if (policy == DuplicatePolicy.GLOBAL_UNIQUE) {
            return 1;
        }
        if (policy == DuplicatePolicy.SAME_MOD_SET) {
            return 1;
        }

        OptionalInt override = resolveModLimitOverride(modId, resolvedKind, true);
        if (override.isPresent()) {
            return override.getAsInt();
        }
        return defaultModLimit(resolvedKind);
    }

    /**
     * Leaves out "*" entries, so with only "*=4" configured, examplemod has no explicit limit even
     * though phantomEquipmentModLimit would give it 4.
     */
    public OptionalInt explicitModLimit(String modId, PhantomEquipmentKind kind) {
        return resolveModLimitOverride(modId, kind, false);
    }

    public boolean hasExplicitModLimit(String modId, PhantomEquipmentKind kind) {
        return explicitModLimit(modId, kind).isPresent();
    }

    /**
     * Unlike explicitModLimit, this counts "*" entries too. An entry with no kind counts for every
     * kind.
     */
    public boolean hasAnyExplicitModLimit(PhantomEquipmentKind kind) {
        PhantomEquipmentKind resolvedKind = kind == null ? PhantomEquipmentKind.ARMOR : kind;
        for (LimitEntry entry : parsedModLimits) {
            if (entry.kind() == null || entry.kind() == resolvedKind) {
                return true;
            }
        }
        return false;
    }

    /**
     * The TreeSet sorts and deduplicates, so a mod with both an armor and a bow entry appears
     * once. The "*" entries are left out.
     */
    public List<String> configuredModIds() {
        java.util.TreeSet<String> modIds = new java.util.TreeSet<>();
        for (LimitEntry entry : parsedModLimits) {
            if (!"*".equals(entry.modId())) {
                modIds.add(entry.modId());
            }
        }
        return List.copyOf(modIds);
    }

    public List<String> configuredModIds(PhantomEquipmentKind kind) {
        PhantomEquipmentKind resolvedKind = kind == null ? PhantomEquipmentKind.ARMOR : kind;
        java.util.TreeSet<String> modIds = new java.util.TreeSet<>();
        for (LimitEntry entry : parsedModLimits) {
            if (!"*".equals(entry.modId()) && (entry.kind() == null || entry.kind() == resolvedKind)) {
                modIds.add(entry.modId());
            }
        }
        return List.copyOf(modIds);
    }

    private OptionalInt resolveModLimitOverride(
            String modId,
            PhantomEquipmentKind kind,
            boolean includeWildcard) {
        PhantomEquipmentKind resolvedKind = kind == null ? PhantomEquipmentKind.ARMOR : kind;
        String normalized = normalizeModId(modId);

        Integer resolved = null;
        int resolvedPriority = -1;
        for (LimitEntry entry : parsedModLimits) {
            boolean exactMod = entry.modId().equals(normalized);
            boolean wildcardMod = includeWildcard && entry.modId().equals("*");
            boolean exactKind = entry.kind() == resolvedKind;
            boolean anyKind = entry.kind() == null;
            if (!exactMod && !wildcardMod) {
                continue;
            }
            if (!exactKind && !anyKind) {
                continue;
            }

            int priority = exactMod
                    ? (exactKind ? 4 : 3)
                    : (exactKind ? 2 : 1);
            if (priority > resolvedPriority) {
                resolvedPriority = priority;
                resolved = entry.limit();
            }
        }

        return resolved == null ? OptionalInt.empty() : OptionalInt.of(resolved);
    }

    /**
     * An exact-item selector returns as soon as it is found. Otherwise the first matching broader
     * selector wins, in list order. Failing both, a positive default item limit applies with the
     * item id as its selector, for example ("examplemod:blade", 2). A default of zero or below, or
     * an item with no id, gives unlimited. Zero limits never reach parsedItemLimits, so every
     * configured limit returned here is positive.
     */
    public ItemLimitRule phantomEquipmentItemLimit(ItemStack stack) {
        ResourceLocation exactItemId = PhantomEquipmentRuleSelectors.itemResourceLocation(stack);
        if (exactItemId == null) {
            return ItemLimitRule.unlimited();
        }

        PhantomEquipmentRuleSelectors.ItemLimitEntry wildcardMatch = null;
        for (PhantomEquipmentRuleSelectors.ItemLimitEntry entry : parsedItemLimits) {
            if (!PhantomEquipmentRuleSelectors.matchesNormalized(stack, exactItemId, entry.selector())) {
                continue;
            }

            if (PhantomEquipmentRuleSelectors.isExactItemSelector(entry.selector(), exactItemId)) {
                return new ItemLimitRule(entry.selector(), entry.limit());
            }
            if (wildcardMatch == null) {
                wildcardMatch = entry;
            }
        }

        if (wildcardMatch != null) {
            return new ItemLimitRule(wildcardMatch.selector(), wildcardMatch.limit());
        }
        if (defaultItemLimit <= 0) {
            return ItemLimitRule.unlimited();
        }
        return new ItemLimitRule(exactItemId.toString(), defaultItemLimit);
    }

    /**
     * All the scale getters go through percentToScale, which clamps to 0..100 again, so the result
     * stays within 0.0..1.0.
     */
    public double corelessPhantomArmorScale() {
        return percentToScale(corelessPhantomArmorScalePercent);
    }

    public boolean useFullPhantomArmorStackAttributes() {
        return useFullStoredEnhancements(PhantomEquipmentKind.ARMOR);
    }

    public boolean useFullStoredEnhancements(PhantomEquipmentKind kind) {
        return usesFullStackEnhancements(kind);
    }

    /**
     * Null gives false; the switch covers all three kinds.
     */
    public boolean usesFullStackEnhancements(PhantomEquipmentKind kind) {
        if (kind == null) {
            return false;
        }

        return switch (kind) {
            case ARMOR -> useFullStackEnhancementsArmor;
            case SWORD -> useFullStackEnhancementsSword;
            case BOW -> useFullStackEnhancementsBow;
        };
    }

    /**
     * ignoredCoreMode is not read; the result depends only on the kind, since the full-stack flags
     * are no longer split by core mode.
     */
    public boolean usesFullStackEnhancements(PhantomEquipmentKind kind, boolean ignoredCoreMode) {
        return usesFullStackEnhancements(kind);
    }

    public boolean useFullPhantomArmorStackEffects() {
        return useFullStoredEnhancements(PhantomEquipmentKind.ARMOR);
    }

    public double primaryPhantomArmorScale() {
        return percentToScale(primaryPhantomArmorScalePercent);
    }

    public double intermediatePhantomArmorScale() {
        return percentToScale(intermediatePhantomArmorScalePercent);
    }

    public double advancedPhantomArmorScale() {
        return percentToScale(advancedPhantomArmorScalePercent);
    }

    public boolean keepPhantomEquipmentOnDeath() {
        return keepPhantomEquipmentOnDeath;
    }

    /**
     * Returns an unmodifiable list, so callers must use the setters to change it.
     */
    public List<String> allowedModIds() {
        return List.copyOf(allowedModIds);
    }

    public List<String> blockedModIds() {
        return List.copyOf(blockedModIds);
    }

    /**
     * True only when all three per-kind vanilla flags are on; one kind switched off makes it
     * false.
     */
    public boolean allowVanillaEquipment() {
        return allowVanillaArmor && allowVanillaSword && allowVanillaBow;
    }

    public boolean allowVanillaEquipment(PhantomEquipmentKind kind) {
        return switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> allowVanillaArmor;
            case SWORD -> allowVanillaSword;
            case BOW -> allowVanillaBow;
        };
    }

    public boolean allowVanillaArmor() {
        return allowVanillaArmor;
    }

    public boolean allowVanillaSword() {
        return allowVanillaSword;
    }

    public boolean allowVanillaBow() {
        return allowVanillaBow;
    }

    public ItemFilterMode itemFilterMode() {
        return itemFilterMode;
    }

    public List<String> allowedItemSelectors() {
        return List.copyOf(allowedItemSelectors);
    }

    public List<String> blockedItemSelectors() {
        return List.copyOf(blockedItemSelectors);
    }

    public List<String> modItemRules() {
        return List.copyOf(modItemRules);
    }

    public DuplicatePolicy duplicatePolicy(PhantomEquipmentKind kind) {
        return switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> armorDuplicatePolicy;
            case SWORD -> swordDuplicatePolicy;
            case BOW -> bowDuplicatePolicy;
        };
    }

    public DuplicatePolicy armorDuplicatePolicy() {
        return armorDuplicatePolicy;
    }

    public boolean allowDuplicateArmorItems() {
        return allowDuplicateArmorItems;
    }

    public DuplicatePolicy swordDuplicatePolicy() {
        return swordDuplicatePolicy;
    }

    public DuplicatePolicy bowDuplicatePolicy() {
        return bowDuplicatePolicy;
    }

    public boolean countWornArmorTowardLimit() {
        return countWornArmorTowardLimit;
    }

    /**
     * Armor always reports false here, including for a null kind, which is read as ARMOR; worn
     * armor has its own flag, countWornArmorTowardLimit.
     */
    public boolean countHeldWeaponTowardLimit(PhantomEquipmentKind kind) {
        return switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> false;
            case SWORD -> countHeldSwordTowardLimit;
            case BOW -> countHeldBowTowardLimit;
        };
    }

    public boolean countHeldSwordTowardLimit() {
        return countHeldSwordTowardLimit;
    }

    public boolean countHeldBowTowardLimit() {
        return countHeldBowTowardLimit;
    }

    /**
     * A null kind reads as ARMOR, like most kind-based getters here; the inherit getters default
     * to SWORD instead.
     */
    public int defaultModLimit(PhantomEquipmentKind kind) {
        return switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> defaultArmorModLimit;
            case SWORD -> defaultSwordModLimit;
            case BOW -> defaultBowModLimit;
        };
    }

    public int defaultArmorModLimit() {
        return defaultArmorModLimit;
    }

    public int defaultSwordModLimit() {
        return defaultSwordModLimit;
    }

    public int defaultBowModLimit() {
        return defaultBowModLimit;
    }

    public List<String> modLimits() {
        return List.copyOf(modLimits);
    }

    public int defaultItemLimit() {
        return defaultItemLimit;
    }

    public List<String> itemLimits() {
        return List.copyOf(itemLimits);
    }

    public int modSpecificCompatibilityMask() {
        return modSpecificCompatibilityMask;
    }

    /**
     * Tests the feature's bit in the mask; a null feature gives false rather than throwing.
     */
    public boolean isModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility feature) {
        return feature != null && (modSpecificCompatibilityMask & feature.bit()) != 0;
    }

    /**
     * A null kind or tier gives 0, which needsCoreSlot treats as no core slot needed.
     */
    public int coreSlotCount(PhantomEquipmentKind kind, PhantomEquipmentTier tier) {
        if (kind == null || tier == null) {
            return 0;
        }
        return switch (kind) {
            case ARMOR -> switch (tier) {
                case PRIMARY -> armorPrimaryCoreSlotCount;
                case INTERMEDIATE -> armorIntermediateCoreSlotCount;
                case ADVANCED -> armorAdvancedCoreSlotCount;
            };
            case SWORD -> switch (tier) {
                case PRIMARY -> swordPrimaryCoreSlotCount;
                case INTERMEDIATE -> swordIntermediateCoreSlotCount;
                case ADVANCED -> swordAdvancedCoreSlotCount;
            };
            case BOW -> switch (tier) {
                case PRIMARY -> bowPrimaryCoreSlotCount;
                case INTERMEDIATE -> bowIntermediateCoreSlotCount;
                case ADVANCED -> bowAdvancedCoreSlotCount;
            };
        };
    }

    /**
     * Armor counts are per part, so the full-set capacity multiplies by four: the default advanced
     * 5 gives 20 and primary 1 gives 4. Weapon counts are returned unchanged.
     */
    public int coreSlotCapacity(PhantomEquipmentKind kind, PhantomEquipmentTier tier) {
        int slots = coreSlotCount(kind, tier);
        return kind == PhantomEquipmentKind.ARMOR ? slots * 4 : slots;
    }

    /**
     * The tiers are set independently and need not grow with tier, so this takes the largest of
     * the three rather than the advanced one; counts 6, 3 and 2 give 6.
     */
    public int maximumCoreSlotCount(PhantomEquipmentKind kind) {
        return Math.max(
            coreSlotCount(kind, PhantomEquipmentTier.PRIMARY),
            Math.max(
                coreSlotCount(kind, PhantomEquipmentTier.INTERMEDIATE),
                coreSlotCount(kind, PhantomEquipmentTier.ADVANCED)
            )
        );
    }

    /**
     * Every kind other than ARMOR, null included, gets the weapon ceiling of 240.
     */
    public static int maxCoreSlotCount(PhantomEquipmentKind kind) {
        return kind == PhantomEquipmentKind.ARMOR ? MAX_ARMOR_CORE_SLOT_COUNT : MAX_WEAPON_CORE_SLOT_COUNT;
    }

    public int maxArmorSlotsPerPart() {
        return maxArmorSlotsPerPart;
    }

    public int maxSwordSlots() {
        return maxSwordSlots;
    }

    public int maxBowSlots() {
        return maxBowSlots;
    }

    /**
     * Armor is stored per part and multiplied by four here; the default 5 gives 20. A null kind
     * throws NullPointerException from the switch.
     */
    public int maxSlots(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> maxArmorSlotsPerPart * 4;
            case SWORD -> maxSwordSlots;
            case BOW -> maxBowSlots;
        };
    }

    public boolean requirePhantomArmorCore() {
        return requirePhantomArmorCore;
    }

    public double primaryPhantomArmorScalePercent() {
        return primaryPhantomArmorScalePercent;
    }

    public double intermediatePhantomArmorScalePercent() {
        return intermediatePhantomArmorScalePercent;
    }

    public double advancedPhantomArmorScalePercent() {
        return advancedPhantomArmorScalePercent;
    }

    public double corelessPhantomArmorScalePercent() {
        return corelessPhantomArmorScalePercent;
    }

    public boolean useFullStackEnhancementsArmor() {
        return useFullStackEnhancementsArmor;
    }

    public boolean useFullStackEnhancementsSword() {
        return useFullStackEnhancementsSword;
    }

    public boolean useFullStackEnhancementsBow() {
        return useFullStackEnhancementsBow;
    }

    public boolean allowPhantomSwordImpactFeedback() {
        return allowPhantomSwordImpactFeedback;
    }

    public boolean allowPhantomBowImpactFeedback() {
        return allowPhantomBowImpactFeedback;
    }

    /**
     * The six deprecated getters below return the merged per-kind flag, so the "with core" and
     * "without core" variants of a kind always agree.
     */
    @Deprecated(forRemoval = false)
    public boolean useFullStackAttributesWithArmorCore() {
        return useFullStackEnhancementsArmor;
    }

    @Deprecated(forRemoval = false)
    public boolean useFullStackAttributesWithoutArmorCore() {
        return useFullStackEnhancementsArmor;
    }

    @Deprecated(forRemoval = false)
    public boolean useFullStackEnhancementsWithSwordCore() {
        return useFullStackEnhancementsSword;
    }

    @Deprecated(forRemoval = false)
    public boolean useFullStackEnhancementsWithoutSwordCore() {
        return useFullStackEnhancementsSword;
    }

    @Deprecated(forRemoval = false)
    public boolean useFullStackEnhancementsWithBowCore() {
        return useFullStackEnhancementsBow;
    }

    @Deprecated(forRemoval = false)
    public boolean useFullStackEnhancementsWithoutBowCore() {
        return useFullStackEnhancementsBow;
    }

    /**
     * Unlike most kind-based getters, this one and requiresCore do not map null to a kind; a null
     * kind throws NullPointerException from the switch.
     */
    public boolean enabled(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> armorEnabled;
            case SWORD -> swordEnabled;
            case BOW -> bowEnabled;
        };
    }

    public boolean requiresCore(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> requirePhantomArmorCore;
            case SWORD -> requirePhantomSwordCore;
            case BOW -> requirePhantomBowCore;
        };
    }

    /**
     * All four conditions must hold. Setting every tier of a kind to 0 removes the need for a core
     * slot even while cores are required; the null check comes first so enabled and requiresCore
     * never see null.
     */
    public boolean needsCoreSlot(PhantomEquipmentKind kind) {
        return kind != null
            && enabled(kind)
            && requiresCore(kind)
            && maximumCoreSlotCount(kind) > 0;
    }

    public boolean needsCoreSlot(PhantomEquipmentKind kind, PhantomEquipmentTier tier) {
        return kind != null
            && tier != null
            && enabled(kind)
            && requiresCore(kind)
            && coreSlotCount(kind, tier) > 0;
    }

    /**
     * Counts kinds, not slots: each kind in PhantomEquipmentKind.all() that passes needsCoreSlot
     * adds one.
     */
    public int requiredCoreSlotCount() {
        int count = 0;
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (needsCoreSlot(kind)) {
                count++;
            }
        }
        return count;
    }

    public DurabilityMode durabilityMode(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> armorDurabilityMode;
            case SWORD -> swordDurabilityMode;
            case BOW -> bowDurabilityMode;
        };
    }

    public boolean armorEnabled() {
        return armorEnabled;
    }

    public boolean swordEnabled() {
        return swordEnabled;
    }

    public boolean bowEnabled() {
        return bowEnabled;
    }

    public boolean requirePhantomSwordCore() {
        return requirePhantomSwordCore;
    }

    public boolean requirePhantomBowCore() {
        return requirePhantomBowCore;
    }

    public boolean inheritMainHandEnchantments() {
        return inheritMainHandSwordEnchantments && inheritMainHandBowEnchantments;
    }

    /**
     * A null kind reads as SWORD here, unlike the getters above that read null as ARMOR. Armor
     * never inherits main-hand enchantments.
     */
    public boolean inheritMainHandEnchantments(PhantomEquipmentKind kind) {
        return switch (kind == null ? PhantomEquipmentKind.SWORD : kind) {
            case ARMOR -> false;
            case SWORD -> inheritMainHandSwordEnchantments;
            case BOW -> inheritMainHandBowEnchantments;
        };
    }

    /**
     * Main-hand enchantments apply only when full-stack enhancements are off for that kind, so
     * turning full stack on overrides inheritance.
     */
    public boolean useInheritedMainHandEnchantments(PhantomEquipmentKind kind) {
        return inheritMainHandEnchantments(kind) && !useFullStoredEnhancements(kind);
    }

    public boolean inheritMainHandSwordEnchantments() {
        return inheritMainHandSwordEnchantments;
    }

    public boolean inheritMainHandBowEnchantments() {
        return inheritMainHandBowEnchantments;
    }

    public boolean inheritMainHandDurabilityEnchantments(PhantomEquipmentKind kind) {
        return switch (kind == null ? PhantomEquipmentKind.SWORD : kind) {
            case ARMOR -> false;
            case SWORD -> inheritMainHandSwordDurabilityEnchantments;
            case BOW -> inheritMainHandBowDurabilityEnchantments;
        };
    }

    public boolean inheritWornArmorDurabilityEnchantments() {
        return inheritWornArmorDurabilityEnchantments;
    }

    public boolean allowAnyItemInPhantomSwordSlots() {
        return allowAnyItemInPhantomSwordSlots;
    }

    public DurabilityMode armorDurabilityMode() {
        return armorDurabilityMode;
    }

    public DurabilityMode swordDurabilityMode() {
        return swordDurabilityMode;
    }

    public DurabilityMode bowDurabilityMode() {
        return bowDurabilityMode;
    }

    public SwordTrailMode phantomSwordTrailMode() {
        return phantomSwordTrailMode;
    }

    public double swordRenderScalePercent() {
        return swordRenderScalePercent;
    }

    public List<String> swordSlotRenderScales() {
        return List.copyOf(swordSlotRenderScales);
    }

    public double bowRenderScalePercent() {
        return bowRenderScalePercent;
    }

    public List<String> bowSlotRenderScales() {
        return List.copyOf(bowSlotRenderScales);
    }

    public double primaryPhantomSwordScalePercent() {
        return primaryPhantomSwordScalePercent;
    }

    public double intermediatePhantomSwordScalePercent() {
        return intermediatePhantomSwordScalePercent;
    }

    public double advancedPhantomSwordScalePercent() {
        return advancedPhantomSwordScalePercent;
    }

    public double corelessPhantomSwordScalePercent() {
        return corelessPhantomSwordScalePercent;
    }

    public double phantomSwordMinimumAttackStrengthPercent() {
        return phantomSwordMinimumAttackStrengthPercent;
    }

    public int phantomSwordMinimumTriggerIntervalTicks() {
        return phantomSwordMinimumTriggerIntervalTicks;
    }

    public int phantomSwordShotIntervalTicks() {
        return phantomSwordShotIntervalTicks;
    }

    public double primaryPhantomBowScalePercent() {
        return primaryPhantomBowScalePercent;
    }

    public double intermediatePhantomBowScalePercent() {
        return intermediatePhantomBowScalePercent;
    }

    public double advancedPhantomBowScalePercent() {
        return advancedPhantomBowScalePercent;
    }

    public double corelessPhantomBowScalePercent() {
        return corelessPhantomBowScalePercent;
    }

    public double phantomBowMinimumChargePercent() {
        return phantomBowMinimumChargePercent;
    }

    public int phantomBowMinimumTriggerIntervalTicks() {
        return phantomBowMinimumTriggerIntervalTicks;
    }

    public int phantomBowShotIntervalTicks() {
        return phantomBowShotIntervalTicks;
    }

    /**
     * Converts the stored percent to a factor, so the default 70 gives 0.70 and an out-of-range
     * value is clamped to 0.0..1.0.
     */
    public double phantomSwordMinimumAttackStrength() {
        return percentToScale(phantomSwordMinimumAttackStrengthPercent);
    }

    public double phantomBowMinimumCharge() {
        return percentToScale(phantomBowMinimumChargePercent);
    }

    /**
     * Armor and null get 100. Weapon slots are counted in a shared absolute range, and the kind
     * occupies start() up to endExclusive(); the slot is turned into a 1-based local index. For a
     * kind starting at 10, absolute slot 12 gives local slot 3 and reads overrides[2].
     */
    public double weaponRenderScalePercent(PhantomEquipmentKind kind, int absoluteSlot) {
        if (kind != PhantomEquipmentKind.SWORD && kind != PhantomEquipmentKind.BOW) {
            return 100.0D;
        }
        double fallback = kind == PhantomEquipmentKind.SWORD
            ? swordRenderScalePercent
            : bowRenderScalePercent;
        int localSlot = absoluteSlot - kind.start() + 1;
        // Slots outside the kind's range use the kind's base render percent instead of an
        // override.
        if (localSlot <= 0 || absoluteSlot >= kind.endExclusive()) {
            return fallback;
        }
        double[] compiledOverrides = kind == PhantomEquipmentKind.SWORD
            ? swordSlotRenderScaleOverrides
            : bowSlotRenderScaleOverrides;
        // A null array means no overrides at all, and the length check stops a short array from
        // being read out of bounds.
        if (compiledOverrides != null && localSlot <= compiledOverrides.length) {
            // NaN marks a slot without its own override
            double override = compiledOverrides[localSlot - 1];
            if (!Double.isNaN(override)) {
                return override;
            }
        }
        return fallback;
    }

    public void setKeepPhantomEquipmentOnDeath(boolean value) {
        ensureMutable();
        this.keepPhantomEquipmentOnDeath = value;
    }

    public void setAllowedModIds(List<String> allowedModIds) {
        ensureMutable();
        // this.allowedModIds.size() is read before the assignment, so the old entries count as
        // freed room. With 121 configured entries of which 1 is the old allow list, room is 128 -
        // 120 = 8, and only the first 8 of 10 new ids are kept.
        this.allowedModIds = fitRuleEntries(normalizeList(allowedModIds), this.allowedModIds.size());
    }

    public void addAllowedModId(String modId) {
        ensureMutable();
        // The new id goes at the end, so when the budget is already full it is the entry that
        // fitting drops.
        this.allowedModIds = fitRuleEntries(addListEntry(this.allowedModIds, modId), this.allowedModIds.size());
    }

    public void removeAllowedModId(String modId) {
        ensureMutable();
        // Compares normalized forms on both sides, so " ExampleMod " removes "examplemod".
        this.allowedModIds = removeListEntry(this.allowedModIds, modId);
    }

    public void clearAllowedModIds() {
        ensureMutable();
        // An empty allow list refuses every non-vanilla mod, unlike the default ["*"], which
        // allows them.
        this.allowedModIds = List.of();
    }

    public void setBlockedModIds(List<String> modIds) {
        ensureMutable();
        // Goes through the shared store so mod item rules for newly blocked mods are dropped along
        // with the change.
        storeNormalizedModAccessState(normalizeList(modIds), parsedModItemRules);
    }

    public void addBlockedModId(String modId) {
        ensureMutable();
        storeNormalizedModAccessState(addListEntry(blockedModIds, modId), parsedModItemRules);
    }

    public void removeBlockedModId(String modId) {
        ensureMutable();
        // Removing a block does not bring back mod item rules that the block dropped earlier.
        blockedModIds = removeListEntry(blockedModIds, modId);
    }

    public void clearBlockedModIds() {
        ensureMutable();
        blockedModIds = List.of();
    }

    /**
     * Sets all three per-kind flags together; the combined getter reads true only when all three
     * are true.
     */
    public void setAllowVanillaEquipment(boolean allowVanilla) {
        ensureMutable();
        allowVanillaArmor = allowVanilla;
        allowVanillaSword = allowVanilla;
        allowVanillaBow = allowVanilla;
    }

    public void setAllowVanillaEquipment(PhantomEquipmentKind kind, boolean allowVanilla) {
        ensureMutable();
        switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> allowVanillaArmor = allowVanilla;
            case SWORD -> allowVanillaSword = allowVanilla;
            case BOW -> allowVanillaBow = allowVanilla;
        }
    }

    /**
     * ensureMutable runs before parsing, so even a refused name clears the cached fingerprint.
     * Unknown or null text returns false and leaves the mode unchanged.
     */
    public boolean setItemFilterModeName(String mode) {
        ensureMutable();
        ItemFilterMode parsed = parseItemFilterMode(mode);
        if (parsed == null) {
            return false;
        }
        itemFilterMode = parsed;
        return true;
    }

    /**
     * Null falls back to ALLOW_ALL so itemFilterMode is never null for save or buildFingerprint.
     */
    public void setItemFilterMode(ItemFilterMode mode) {
        ensureMutable();
        itemFilterMode = mode;
        if (itemFilterMode == null) {
            itemFilterMode = ItemFilterMode.ALLOW_ALL;
        }
    }

    public void setAllowedItemSelectors(List<String> selectors) {
        ensureMutable();
        // normalizeItemSelectors drops invalid and repeated selectors and precompiles the rest
        // before they are fitted into the budget.
        allowedItemSelectors = fitRuleEntries(normalizeItemSelectors(selectors), allowedItemSelectors.size());
    }

    public void addAllowedItemSelector(String selector) {
        ensureMutable();
        allowedItemSelectors = fitRuleEntries(addItemSelector(allowedItemSelectors, selector), allowedItemSelectors.size());
    }

    public void removeAllowedItemSelector(String selector) {
        ensureMutable();
        // The argument is normalized first, so it removes the same stored form that add or set
        // produced.
        allowedItemSelectors = removeNormalizedEntry(allowedItemSelectors, PhantomEquipmentRuleSelectors.normalizeItemSelector(selector));
    }

    public void clearAllowedItemSelectors() {
        ensureMutable();
        allowedItemSelectors = List.of();
    }

    public void setBlockedItemSelectors(List<String> selectors) {
        ensureMutable();
        // Goes through the item limit store with the current limits, so a selector that is both
        // blocked and limited ends up only blocked.
        storeNormalizedItemLimitState(normalizeItemSelectors(selectors), parsedItemLimits);
    }

    public void addBlockedItemSelector(String selector) {
        ensureMutable();
        storeNormalizedItemLimitState(addItemSelector(blockedItemSelectors, selector), parsedItemLimits);
    }

    public void removeBlockedItemSelector(String selector) {
        ensureMutable();
        // Removing a block does not bring back an item limit that the block dropped earlier.
        blockedItemSelectors = removeNormalizedEntry(blockedItemSelectors, PhantomEquipmentRuleSelectors.normalizeItemSelector(selector));
    }

    public void clearBlockedItemSelectors() {
        ensureMutable();
        blockedItemSelectors = List.of();
    }

    /**
     * Unparseable entries are skipped. The store then turns deny-all rules into blocked mod ids
     * and keeps one rule per mod.
     */
    public void setModItemRules(List<String> rules) {
        ensureMutable();
        List<PhantomEquipmentRuleSelectors.ModItemRule> parsed = new ArrayList<>();
        for (String raw : limitedValues(rules)) {
            PhantomEquipmentRuleSelectors.ModItemRule rule = PhantomEquipmentRuleSelectors.parseModItemRule(raw);
            if (rule != null) {
                parsed.add(rule);
            }
        }
        storeNormalizedModAccessState(blockedModIds, parsed);
    }

    public void setModItemRule(String modId, String selectors) {
        ensureMutable();
        // Builds the same "modId=selectors" text that a config entry uses, so the single-rule path
        // shares the list parser. The new rule replaces any rule for the same mod and goes to the
        // end.
        PhantomEquipmentRuleSelectors.ModItemRule parsed = PhantomEquipmentRuleSelectors.parseModItemRule(modId + "=" + selectors);
        if (parsed == null) {
            return;
        }
        List<PhantomEquipmentRuleSelectors.ModItemRule> next = new ArrayList<>(parsedModItemRules);
        next.removeIf(rule -> rule.modId().equals(parsed.modId()));
        next.add(parsed);
        storeNormalizedModAccessState(blockedModIds, next);
    }

    public void clearModItemRule(String modId) {
        ensureMutable();
        String normalizedModId = normalizeModId(modId);
        List<PhantomEquipmentRuleSelectors.ModItemRule> next = new ArrayList<>(parsedModItemRules);
        next.removeIf(rule -> rule.modId().equals(normalizedModId));
        storeNormalizedModAccessState(blockedModIds, next);
    }

    /**
     * Clears only the rules; mod ids that deny-all rules moved into blockedModIds stay blocked.
     */
    public void clearModItemRules() {
        ensureMutable();
        modItemRules = List.of();
        parsedModItemRules = List.of();
    }

    /**
     * Unknown text parses to null, which setDuplicatePolicy refuses with false; the refusal still
     * passes through ensureMutable.
     */
    public boolean setDuplicatePolicyName(PhantomEquipmentKind kind, String policy) {
        DuplicatePolicy parsed = parseDuplicatePolicy(policy);
        return setDuplicatePolicy(kind, parsed);
    }

    /**
     * Armor cannot use GLOBAL_UNIQUE, and swords and bows cannot use SAME_MOD_SET; such pairs and
     * nulls return false and change nothing. Moving armor away from UNLIMITED clears
     * allowDuplicateArmorItems, and moving back does not restore it.
     */
    public boolean setDuplicatePolicy(PhantomEquipmentKind kind, DuplicatePolicy policy) {
        ensureMutable();
        if (kind == null || policy == null
            || kind == PhantomEquipmentKind.ARMOR && policy == DuplicatePolicy.GLOBAL_UNIQUE
            || kind != PhantomEquipmentKind.ARMOR && policy == DuplicatePolicy.SAME_MOD_SET) {
            return false;
        }
        switch (kind) {
            case ARMOR -> {
                armorDuplicatePolicy = policy;
                if (policy != DuplicatePolicy.UNLIMITED) {
                    allowDuplicateArmorItems = false;
                }
            }
            case SWORD -> swordDuplicatePolicy = policy;
            case BOW -> bowDuplicatePolicy = policy;
        }
        return true;
    }

    public void setAllowDuplicateArmorItems(boolean allow) {
        ensureMutable();
        // The flag is kept only while the armor policy is UNLIMITED; otherwise it is stored as
        // false whatever was passed.
        allowDuplicateArmorItems = allow && armorDuplicatePolicy == DuplicatePolicy.UNLIMITED;
    }

    public void setCountWornArmorTowardLimit(boolean countWornArmor) {
        ensureMutable();
        countWornArmorTowardLimit = countWornArmor;
    }

    public void setCountHeldSwordTowardLimit(boolean countHeldSword) {
        ensureMutable();
        countHeldSwordTowardLimit = countHeldSword;
    }

    public void setCountHeldBowTowardLimit(boolean countHeldBow) {
        ensureMutable();
        countHeldBowTowardLimit = countHeldBow;
    }

    public void setDefaultModLimit(PhantomEquipmentKind kind, int limit) {
        ensureMutable();
        // Values are clamped to 0..4096 here, while parseLimitEntry refuses out-of-range text
        // entries outright.
        int clamped = clampLimit(limit);
        switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> defaultArmorModLimit = clamped;
            case SWORD -> defaultSwordModLimit = clamped;
            case BOW -> defaultBowModLimit = clamped;
        }
    }

    /**
     * Entries are keyed by mod and kind, and each repeat is removed and put again, so the last one
     * wins and moves to its last position. For example, ["a=1", "b=2", "a=3"] gives b=2 then a=3.
     * Invalid entries are dropped.
     */
    public void setModLimits(List<String> limits) {
        ensureMutable();
        Map<String, LimitEntry> parsed = new LinkedHashMap<>();
        for (String raw : limitedValues(limits)) {
            LimitEntry entry = parseLimitEntry(raw);
            if (entry != null) {
                String key = limitTargetKey(entry);
                parsed.remove(key);
                parsed.put(key, entry);
            }
        }
        storeParsedModLimits(new ArrayList<>(parsed.values()));
    }

    public void setModLimit(String modId, int limit) {
        ensureMutable();
        // The mod id goes through the entry parser, so "examplemod@bow" sets the bow limit and
        // plain "examplemod" sets the kind-less one. The limit is clamped first so the parser's
        // 0..4096 check never refuses it.
        LimitEntry parsed = parseLimitEntry(modId + "=" + clampLimit(limit));
        if (parsed == null) {
            return;
        }
        List<LimitEntry> next = new ArrayList<>(parsedModLimits);
        next.removeIf(entry -> entry.sameTarget(parsed));
        next.add(parsed);
        storeParsedModLimits(next);
    }

    public void setModLimit(String modId, PhantomEquipmentKind kind, int limit) {
        ensureMutable();
        String normalized = normalizeModId(modId);
        // A null kind or an invalid mod id is ignored silently.
        if (kind == null || !PhantomEquipmentRuleSelectors.isModIdOrWildcard(normalized)) {
            return;
        }
        LimitEntry parsed = new LimitEntry(normalized, kind, clampLimit(limit));
        List<LimitEntry> next = new ArrayList<>(parsedModLimits);
        next.removeIf(entry -> entry.sameTarget(parsed));
        next.add(parsed);
        storeParsedModLimits(next);
    }

    public void clearModLimit(String modId) {
        ensureMutable();
        // Parses "modId=0" only to reuse the id and kind parsing; the 0 is never stored. Plain
        // "examplemod" removes just the kind-less entry, and "examplemod@bow" removes just the bow
        // entry.
        LimitEntry target = parseLimitEntry(modId + "=0");
        if (target == null) {
            return;
        }
        List<LimitEntry> next = new ArrayList<>(parsedModLimits);
        next.removeIf(entry -> entry.sameTarget(target));
        storeParsedModLimits(next);
    }

    public void clearModLimit(String modId, PhantomEquipmentKind kind) {
        ensureMutable();
        String normalized = normalizeModId(modId);
        if (kind == null || !PhantomEquipmentRuleSelectors.isModIdOrWildcard(normalized)) {
            return;
        }
        // Targets are unique, so at most one kind-less entry exists for the mod, and this loop
        // finds its limit.
        Integer legacyLimit = null;
        for (LimitEntry entry : parsedModLimits) {
            if (entry.modId().equals(normalized) && entry.kind() == null) {
                legacyLimit = entry.limit();
            }
        }
        List<LimitEntry> next = new ArrayList<>(parsedModLimits);
        // Removes both the kind-less entry and the entry for this kind. For ["examplemod=2",
        // "examplemod@bow=5"], clearing sword leaves the bow entry at 5 and appends
        // examplemod@armor=2.
        next.removeIf(entry -> entry.modId().equals(normalized) && (entry.kind() == null || entry.kind() == kind));
        // A kind-less limit is split into per-kind entries so the other kinds keep it
        if (legacyLimit != null) {
            for (PhantomEquipmentKind retainedKind : PhantomEquipmentKind.all()) {
                if (retainedKind == kind) {
                    continue;
                }
                boolean hasSpecific = next.stream().anyMatch(entry ->
                    entry.modId().equals(normalized) && entry.kind() == retainedKind
                );
                if (!hasSpecific) {
                    next.add(new LimitEntry(normalized, retainedKind, legacyLimit));
                }
            }
        }
        storeParsedModLimits(next);
    }

    public void clearModLimits(String modId) {
        ensureMutable();
        String normalized = normalizeModId(modId);
        if (!PhantomEquipmentRuleSelectors.isModIdOrWildcard(normalized)) {
            return;
        }
        List<LimitEntry> next = new ArrayList<>(parsedModLimits);
        // Removes every entry for the mod, whatever its kind. Passing "*" clears only the wildcard
        // entries, since ids are compared exactly.
        next.removeIf(entry -> entry.modId().equals(normalized));
        storeParsedModLimits(next);
    }

    public void clearModLimits() {
        ensureMutable();
        modLimits = List.of();
        parsedModLimits = List.of();
    }

    public void setDefaultItemLimit(int limit) {
        ensureMutable();
        // Clamped to 0..4096; 0 turns off the default per-item limit.
        defaultItemLimit = clampLimit(limit);
    }

    public void setItemLimits(List<String> limits) {
        ensureMutable();
        List<PhantomEquipmentRuleSelectors.ItemLimitEntry> parsed = new ArrayList<>();
        for (String raw : limitedValues(limits)) {
            PhantomEquipmentRuleSelectors.ItemLimitEntry entry = PhantomEquipmentRuleSelectors.parseItemLimitEntry(raw);
            if (entry != null) {
                parsed.add(entry);
            }
        }
        // Zero limits are kept in the list handed to the store, which moves them into
        // blockedItemSelectors.
        storeNormalizedItemLimitState(blockedItemSelectors, parsed);
    }

    public void setItemLimit(String selector, int limit) {
        ensureMutable();
        // A limit of 0 blocks the selector instead of storing a limit; for example, a 0 for
        // "examplemod:blade" adds that selector to blockedItemSelectors.
        PhantomEquipmentRuleSelectors.ItemLimitEntry parsed = PhantomEquipmentRuleSelectors.parseItemLimitEntry(selector + "=" + clampLimit(limit));
        if (parsed == null) {
            return;
        }
        List<PhantomEquipmentRuleSelectors.ItemLimitEntry> next = new ArrayList<>(parsedItemLimits);
        next.removeIf(entry -> entry.selector().equals(parsed.selector()));
        next.add(parsed);
        storeNormalizedItemLimitState(blockedItemSelectors, next);
    }

    public void clearItemLimit(String selector) {
        ensureMutable();
        String normalized = PhantomEquipmentRuleSelectors.normalizeItemSelector(selector);
        List<PhantomEquipmentRuleSelectors.ItemLimitEntry> next = new ArrayList<>(parsedItemLimits);
        // Only the limit is removed; a selector that a zero limit moved into the block list stays
        // blocked.
        next.removeIf(entry -> entry.selector().equals(normalized));
        storeNormalizedItemLimitState(blockedItemSelectors, next);
    }

    public void clearItemLimits() {
        ensureMutable();
        itemLimits = List.of();
        parsedItemLimits = List.of();
    }

    public void setModSpecificCompatibilityMask(int mask) {
        ensureMutable();
        modSpecificCompatibilityMask = PhantomModSpecificCompatibility.normalizeMask(mask);
    }

    public void setModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility compatibility, boolean enabled) {
        ensureMutable();
        if (compatibility == null) {
            return;
        }
        // Sets or clears a single bit and leaves the others. For example, mask 0b0101 with bit
        // 0b0010 enabled gives 0b0111, then the result is normalized.
        int next = enabled
            ? modSpecificCompatibilityMask | compatibility.bit()
            : modSpecificCompatibilityMask & ~compatibility.bit();
        modSpecificCompatibilityMask = PhantomModSpecificCompatibility.normalizeMask(next);
    }

    public void setCoreSlotCount(PhantomEquipmentKind kind, PhantomEquipmentTier tier, int count) {
        ensureMutable();
        if (kind == null || tier == null) {
            return;
        }
        // Armor counts are clamped to 0..120 per part and weapon counts to 0..240; a null kind or
        // tier is ignored.
        int clamped = clampCoreSlotCount(kind, count);
        switch (kind) {
            case ARMOR -> {
                switch (tier) {
                    case PRIMARY -> armorPrimaryCoreSlotCount = clamped;
                    case INTERMEDIATE -> armorIntermediateCoreSlotCount = clamped;
                    case ADVANCED -> armorAdvancedCoreSlotCount = clamped;
                }
            }
            case SWORD -> {
                switch (tier) {
                    case PRIMARY -> swordPrimaryCoreSlotCount = clamped;
                    case INTERMEDIATE -> swordIntermediateCoreSlotCount = clamped;
                    case ADVANCED -> swordAdvancedCoreSlotCount = clamped;
                }
            }
            case BOW -> {
                switch (tier) {
                    case PRIMARY -> bowPrimaryCoreSlotCount = clamped;
                    case INTERMEDIATE -> bowIntermediateCoreSlotCount = clamped;
                    case ADVANCED -> bowAdvancedCoreSlotCount = clamped;
                }
            }
        }
    }

    public void setMaxArmorSlotsPerPart(int slots) {
        ensureMutable();
        // Per part, so the cap of 120 allows up to 480 slots through maxSlots.
        int physicalPerPartCapacity = 120;
        maxArmorSlotsPerPart = Math.max(0, Math.min(physicalPerPartCapacity, slots));
    }

    public void setMaxSwordSlots(int slots) {
        ensureMutable();
        // Capped at the sword slot count from PhantomEquipmentConstants and floored at 0.
        maxSwordSlots = Math.max(0, Math.min(PhantomEquipmentConstants.SWORD_SLOT_COUNT, slots));
    }

    public void setMaxBowSlots(int slots) {
        ensureMutable();
        maxBowSlots = Math.max(0, Math.min(PhantomEquipmentConstants.BOW_SLOT_COUNT, slots));
    }

    public void setRequirePhantomArmorCore(boolean require) {
        ensureMutable();
        requirePhantomArmorCore = require;
    }

    public void setPrimaryPhantomArmorScalePercent(double percent) {
        ensureMutable();
        // Passing the current value as fallback means NaN or infinity leaves the field unchanged;
        // 150 becomes 100 and -5 becomes 0.
        primaryPhantomArmorScalePercent = clampPercent(percent, primaryPhantomArmorScalePercent);
    }

    public void setIntermediatePhantomArmorScalePercent(double percent) {
        ensureMutable();
        intermediatePhantomArmorScalePercent = clampPercent(percent, intermediatePhantomArmorScalePercent);
    }

    public void setAdvancedPhantomArmorScalePercent(double percent) {
        ensureMutable();
        advancedPhantomArmorScalePercent = clampPercent(percent, advancedPhantomArmorScalePercent);
    }

    public void setCorelessPhantomArmorScalePercent(double percent) {
        ensureMutable();
        corelessPhantomArmorScalePercent = clampPercent(percent, corelessPhantomArmorScalePercent);
    }

    public void setUseFullStackEnhancements(PhantomEquipmentKind kind, boolean value) {
        this.ensureMutable();
        // A null kind reads as ARMOR here.
        switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> this.useFullStackEnhancementsArmor = value;
            case SWORD -> this.useFullStackEnhancementsSword = value;
            case BOW -> this.useFullStackEnhancementsBow = value;
            default -> { }
        }
    }

    public void setUseFullStackEnhancementsArmor(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.ARMOR, value);
    }

    public void setUseFullStackEnhancementsSword(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.SWORD, value);
    }

    public void setUseFullStackEnhancementsBow(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.BOW, value);
    }

    public void setAllowPhantomSwordImpactFeedback(boolean value) {
        this.ensureMutable();
        this.allowPhantomSwordImpactFeedback = value;
    }

    public void setAllowPhantomBowImpactFeedback(boolean value) {
        this.ensureMutable();
        this.allowPhantomBowImpactFeedback = value;
    }

    @Deprecated(forRemoval = false)
    public void setUseFullStackAttributesWithArmorCore(boolean useFullStackAttributesWithArmorCore) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.ARMOR, useFullStackAttributesWithArmorCore);
    }

    @Deprecated(forRemoval = false)
    public void setUseFullStackAttributesWithoutArmorCore(boolean useFullStackAttributesWithoutArmorCore) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.ARMOR, useFullStackAttributesWithoutArmorCore);
    }

    @Deprecated(forRemoval = false)
    public void setUseFullStackEnhancementsWithSwordCore(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.SWORD, value);
    }

    @Deprecated(forRemoval = false)
    public void setUseFullStackEnhancementsWithoutSwordCore(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.SWORD, value);
    }

    @Deprecated(forRemoval = false)
    public void setUseFullStackEnhancementsWithBowCore(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.BOW, value);
    }

    @Deprecated(forRemoval = false)
    public void setUseFullStackEnhancementsWithoutBowCore(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.BOW, value);
    }

    public void setArmorEnabled(boolean value) {
        this.ensureMutable();
        this.armorEnabled = value;
    }

    public void setSwordEnabled(boolean value) {
        this.ensureMutable();
        this.swordEnabled = value;
    }

    public void setBowEnabled(boolean value) {
        this.ensureMutable();
        this.bowEnabled = value;
    }

    public void setRequirePhantomSwordCore(boolean value) {
        this.ensureMutable();
        this.requirePhantomSwordCore = value;
    }

    public void setRequirePhantomBowCore(boolean value) {
        this.ensureMutable();
        this.requirePhantomBowCore = value;
    }

    /**
     * Sets both weapons together; the combined getter reports true only when both are true.
     */
    public void setInheritMainHandEnchantments(boolean value) {
        this.ensureMutable();
        this.inheritMainHandSwordEnchantments = value;
        this.inheritMainHandBowEnchantments = value;
    }

    public void setInheritMainHandEnchantments(PhantomEquipmentKind kind, boolean value) {
        this.ensureMutable();
        // A null kind reads as SWORD, and ARMOR is accepted but changes nothing.
        switch (kind == null ? PhantomEquipmentKind.SWORD : kind) {
            case ARMOR -> {
            }
            case SWORD -> this.inheritMainHandSwordEnchantments = value;
            case BOW -> this.inheritMainHandBowEnchantments = value;
            default -> {
            }
        }
    }

    public void setInheritMainHandDurabilityEnchantments(PhantomEquipmentKind kind, boolean value) {
        this.ensureMutable();
        switch (kind == null ? PhantomEquipmentKind.SWORD : kind) {
            case ARMOR -> {
            }
            case SWORD -> this.inheritMainHandSwordDurabilityEnchantments = value;
            case BOW -> this.inheritMainHandBowDurabilityEnchantments = value;
            default -> {
            }
        }
    }

    public void setInheritWornArmorDurabilityEnchantments(boolean value) {
        this.ensureMutable();
        this.inheritWornArmorDurabilityEnchantments = value;
    }

    public void setAllowAnyItemInPhantomSwordSlots(boolean value) {
        this.ensureMutable();
        this.allowAnyItemInPhantomSwordSlots = value;
    }

    public void setArmorDurabilityModeName(String name) {
        this.ensureMutable();
        // Unknown text falls back to NONE, so a misspelled name turns durability off rather than
        // keeping the current mode.
        this.armorDurabilityMode = normalizeDurabilityMode(PhantomEquipmentKind.ARMOR,
                parseDurabilityMode(name, DurabilityMode.NONE));
    }

    public void setSwordDurabilityModeName(String name) {
        this.ensureMutable();
        // For swords, "vanilla" parses to VANILLA_LIKE and is then stored as PER_ITEM.
        this.swordDurabilityMode = normalizeDurabilityMode(PhantomEquipmentKind.SWORD,
                parseDurabilityMode(name, DurabilityMode.NONE));
    }

    public void setBowDurabilityModeName(String name) {
        this.ensureMutable();
        this.bowDurabilityMode = normalizeDurabilityMode(PhantomEquipmentKind.BOW,
                parseDurabilityMode(name, DurabilityMode.NONE));
    }

    public void setPhantomSwordTrailModeName(String name) {
        this.ensureMutable();
        // The parser maps the older glow names to NORMAL and never returns LIGHT or HEAVY, so the
        // named path stores only sword values; unknown text gives GORGEOUS.
        this.phantomSwordTrailMode = parseSwordTrailMode(name, SwordTrailMode.GORGEOUS);
    }

    public void setArmorDurabilityMode(DurabilityMode value) {
        this.ensureMutable();
        this.armorDurabilityMode = normalizeDurabilityMode(PhantomEquipmentKind.ARMOR, value);
    }

    public void setSwordDurabilityMode(DurabilityMode value) {
        this.ensureMutable();
        this.swordDurabilityMode = normalizeDurabilityMode(PhantomEquipmentKind.SWORD, value);
    }

    public void setBowDurabilityMode(DurabilityMode value) {
        this.ensureMutable();
        this.bowDurabilityMode = normalizeDurabilityMode(PhantomEquipmentKind.BOW, value);
    }

    public void setPhantomSwordTrailMode(SwordTrailMode value) {
        this.ensureMutable();
        // normalizeSwordMode turns LIGHT and HEAVY into NORMAL and null into GORGEOUS, so the enum
        // path ends in the same set of values as the named one.
        this.phantomSwordTrailMode = SwordTrailMode.normalizeSwordMode(value);
    }

    public void setSwordRenderScalePercent(double value) {
        this.ensureMutable();
        // Clamped to 25..200; NaN or infinity keeps the current value.
        this.swordRenderScalePercent = clampRenderScalePercent(value, this.swordRenderScalePercent);
    }

    public void setSwordSlotRenderScales(List<String> values) {
        this.ensureMutable();
        // Parses, deduplicates by slot and sorts before fitting into the budget, and the old list
        // size counts as freed room.
        this.swordSlotRenderScales = fitRuleEntries(normalizeSlotRenderScales(values, PhantomEquipmentKind.SWORD),
                this.swordSlotRenderScales.size());
        // Compiled from the fitted list, so the array holds exactly the stored entries; an empty
        // list gives a null array.
        this.swordSlotRenderScaleOverrides = compileSlotRenderScales(this.swordSlotRenderScales, PhantomEquipmentKind.SWORD);
    }

    public void setBowRenderScalePercent(double value) {
        this.ensureMutable();
        this.bowRenderScalePercent = clampRenderScalePercent(value, this.bowRenderScalePercent);
    }

    public void setBowSlotRenderScales(List<String> values) {
        this.ensureMutable();
        this.bowSlotRenderScales = fitRuleEntries(normalizeSlotRenderScales(values, PhantomEquipmentKind.BOW),
                this.bowSlotRenderScales.size());
        this.bowSlotRenderScaleOverrides = compileSlotRenderScales(this.bowSlotRenderScales, PhantomEquipmentKind.BOW);
    }

    public void setPrimaryPhantomSwordScalePercent(double value) {
        this.ensureMutable();
        this.primaryPhantomSwordScalePercent = clampPercent(value, this.primaryPhantomSwordScalePercent);
    }

    public void setIntermediatePhantomSwordScalePercent(double value) {
        this.ensureMutable();
        this.intermediatePhantomSwordScalePercent = clampPercent(value, this.intermediatePhantomSwordScalePercent);
    }

    public void setAdvancedPhantomSwordScalePercent(double value) {
        this.ensureMutable();
        this.advancedPhantomSwordScalePercent = clampPercent(value, this.advancedPhantomSwordScalePercent);
    }

    public void setCorelessPhantomSwordScalePercent(double value) {
        this.ensureMutable();
        this.corelessPhantomSwordScalePercent = clampPercent(value, this.corelessPhantomSwordScalePercent);
    }

    public void setPhantomSwordMinimumAttackStrengthPercent(double value) {
        this.ensureMutable();
        this.phantomSwordMinimumAttackStrengthPercent = clampPercent(value, this.phantomSwordMinimumAttackStrengthPercent);
    }

    public void setPhantomSwordMinimumTriggerIntervalTicks(int value) {
        this.ensureMutable();
        // Clamped to 0..40 ticks, the range behind MAX_TRIGGER_INTERVAL_TICKS.
        this.phantomSwordMinimumTriggerIntervalTicks = clampTriggerTicks(value);
    }

    public void setPhantomSwordShotIntervalTicks(int value) {
        this.ensureMutable();
        // Clamped to 0..10 ticks.
        this.phantomSwordShotIntervalTicks = Math.max(0, Math.min(10, value));
    }

    public void setPrimaryPhantomBowScalePercent(double value) {
        this.ensureMutable();
        this.primaryPhantomBowScalePercent = clampPercent(value, this.primaryPhantomBowScalePercent);
    }

    public void setIntermediatePhantomBowScalePercent(double value) {
        this.ensureMutable();
        this.intermediatePhantomBowScalePercent = clampPercent(value, this.intermediatePhantomBowScalePercent);
    }

    public void setAdvancedPhantomBowScalePercent(double value) {
        this.ensureMutable();
        this.advancedPhantomBowScalePercent = clampPercent(value, this.advancedPhantomBowScalePercent);
    }

    public void setCorelessPhantomBowScalePercent(double value) {
        this.ensureMutable();
        this.corelessPhantomBowScalePercent = clampPercent(value, this.corelessPhantomBowScalePercent);
    }

    public void setPhantomBowMinimumChargePercent(double value) {
        this.ensureMutable();
        this.phantomBowMinimumChargePercent = clampPercent(value, this.phantomBowMinimumChargePercent);
    }

    public void setPhantomBowMinimumTriggerIntervalTicks(int value) {
        this.ensureMutable();
        this.phantomBowMinimumTriggerIntervalTicks = clampTriggerTicks(value);
    }

    public void setPhantomBowShotIntervalTicks(int value) {
        this.ensureMutable();
        this.phantomBowShotIntervalTicks = Math.max(0, Math.min(10, value));
    }

    /**
     * Accepts any object; a non-String gives false. It does not check the kind pairing that
     * setDuplicatePolicy enforces.
     */
    public static boolean isDuplicatePolicyName(Object value) {
        return value instanceof String name && parseDuplicatePolicy(name) != null;
    }

    /**
     * The guard every setter calls first. On a snapshot it throws before any field changes;
     * otherwise it clears the cached fingerprint so the next fingerprint() call reflects the
     * change.
     */
    private void ensureMutable() {
        if (this.readOnly) {
            throw new IllegalStateException("Read-only Phantom Equipment rules snapshot");
        }
        this.cachedFingerprint = null;
    }

    /**
     * Rebuilds blockedModIds and the mod item rules together. Mods with a deny-all rule become
     * blocked ids; the remaining rules keep the last one per mod; blocks take the budget first;
     * rules for blocked mods, or all rules once "*" is blocked, are dropped; the rest fill the
     * room left. For rules [examplemod deny-all, othermod allow], blocked gains examplemod and
     * only the othermod rule stays.
     */
    private void storeNormalizedModAccessState(
            List<String> requestedBlockedModIds,
            List<PhantomEquipmentRuleSelectors.ModItemRule> requestedModItemRules) {
        Set<String> migratedBlocks = new LinkedHashSet<>();
        if (requestedModItemRules != null) {
            for (PhantomEquipmentRuleSelectors.ModItemRule rule : requestedModItemRules) {
                if (rule != null && rule.denyAll()) {
                    migratedBlocks.add(rule.modId());
                }
            }
        }

        Map<String, PhantomEquipmentRuleSelectors.ModItemRule> byModId = new LinkedHashMap<>();
        if (requestedModItemRules != null) {
            for (PhantomEquipmentRuleSelectors.ModItemRule rule : requestedModItemRules) {
                // A mod that has a deny-all rule anywhere in the list loses all its other rules
                // too, whatever their order.
                if (rule == null || rule.denyAll() || migratedBlocks.contains(rule.modId())) {
                    continue;
                }
                byModId.remove(rule.modId());
                byModId.put(rule.modId(), rule);
            }
        }

        List<PhantomEquipmentRuleSelectors.ModItemRule> retainedRules = new ArrayList<>(byModId.values());
        Set<String> allBlocks = new LinkedHashSet<>(migratedBlocks);
        allBlocks.addAll(normalizeList(requestedBlockedModIds));
        // Both lists are rebuilt here, so both count as freed room. When space is short, blocks
        // are kept and rules are cut first.
        int available = this.availableRuleEntriesReplacing(this.blockedModIds.size() + this.modItemRules.size());
        this.blockedModIds = boundedPrefix(new ArrayList<>(allBlocks), available);
        boolean blocksEveryMod = this.blockedModIds.contains("*");
        retainedRules.removeIf(rule -> blocksEveryMod || this.blockedModIds.contains(rule.modId()));
        int remaining = available - this.blockedModIds.size();
        this.parsedModItemRules = boundedPrefix(retainedRules, remaining);
        List<String> serialized = new ArrayList<>(this.parsedModItemRules.size());
        for (PhantomEquipmentRuleSelectors.ModItemRule rule : this.parsedModItemRules) {
            serialized.add(rule.serialized());
        }
        this.modItemRules = List.copyOf(serialized);
    }

    /**
     * Trims the entries to the budget and then regenerates the raw strings from the kept entries,
     * so modLimits always matches parsedModLimits one to one.
     */
    private void storeParsedModLimits(List<LimitEntry> limits) {
        this.parsedModLimits = fitRuleEntries(limits, this.parsedModLimits.size());
        List<String> serialized = new ArrayList<>(this.parsedModLimits.size());
        for (LimitEntry entry : this.parsedModLimits) {
            serialized.add(entry.serialized());
        }
        this.modLimits = List.copyOf(serialized);
    }

    /**
     * Same scheme as the mod access store. Item limits of 0 become blocked selectors, positive
     * limits keep the last entry per selector, blocks take the budget first, and limits whose
     * selector is exactly blocked are dropped.
     */
    private void storeNormalizedItemLimitState(
            List<String> requestedBlockedItemSelectors,
            List<PhantomEquipmentRuleSelectors.ItemLimitEntry> requestedItemLimits) {
        Set<String> migratedBlocks = new LinkedHashSet<>();
        if (requestedItemLimits != null) {
            for (PhantomEquipmentRuleSelectors.ItemLimitEntry entry : requestedItemLimits) {
                if (entry != null && entry.limit() == 0) {
                    migratedBlocks.add(entry.selector());
                }
            }
        }

        Map<String, PhantomEquipmentRuleSelectors.ItemLimitEntry> bySelector = new LinkedHashMap<>();
        if (requestedItemLimits != null) {
            for (PhantomEquipmentRuleSelectors.ItemLimitEntry entry : requestedItemLimits) {
                if (entry == null || entry.limit() == 0 || migratedBlocks.contains(entry.selector())) {
                    continue;
                }
                bySelector.remove(entry.selector());
                bySelector.put(entry.selector(), entry);
            }
        }

        List<PhantomEquipmentRuleSelectors.ItemLimitEntry> positiveLimits = new ArrayList<>(bySelector.values());
        Set<String> allBlocks = new LinkedHashSet<>(migratedBlocks);
        allBlocks.addAll(normalizeItemSelectors(requestedBlockedItemSelectors));
        int available = this.availableRuleEntriesReplacing(this.blockedItemSelectors.size() + this.itemLimits.size());
        this.blockedItemSelectors = boundedPrefix(new ArrayList<>(allBlocks), available);
        // Compares selector strings exactly, so a limit is dropped only when the identical
        // selector is blocked, not when a broader block covers it.
        positiveLimits.removeIf(entry -> this.blockedItemSelectors.contains(entry.selector()));
        int remaining = available - this.blockedItemSelectors.size();
        this.parsedItemLimits = boundedPrefix(positiveLimits, remaining);
        List<String> serialized = new ArrayList<>(this.parsedItemLimits.size());
        for (PhantomEquipmentRuleSelectors.ItemLimitEntry entry : this.parsedItemLimits) {
            serialized.add(entry.serialized());
        }
        this.itemLimits = List.copyOf(serialized);
    }

    /**
     * Mirrors the pairing rule in setDuplicatePolicy: any known name except one that parses to
     * GLOBAL_UNIQUE.
     */
    public static boolean isArmorDuplicatePolicyName(Object value) {
        return value instanceof String name
                && parseDuplicatePolicy(name) != null
                && parseDuplicatePolicy(name) != DuplicatePolicy.GLOBAL_UNIQUE;
    }

    /**
     * Any known name except one that parses to SAME_MOD_SET, matching what setDuplicatePolicy
     * accepts for swords and bows.
     */
    public static boolean isWeaponDuplicatePolicyName(Object value) {
        return value instanceof String name
                && parseDuplicatePolicy(name) != null
                && parseDuplicatePolicy(name) != DuplicatePolicy.SAME_MOD_SET;
    }

    public static boolean isItemFilterModeName(Object value) {
        return value instanceof String name && parseItemFilterMode(name) != null;
    }

    public static boolean isLimitEntry(Object value) {
        return value instanceof String entry && parseLimitEntry(entry) != null;
    }

    public static boolean isItemSelector(Object value) {
        return PhantomEquipmentRuleSelectors.isItemSelector(value);
    }

    public static boolean isModItemRuleEntry(Object value) {
        return PhantomEquipmentRuleSelectors.isModItemRuleEntry(value);
    }

    public static boolean isItemLimitEntry(Object value) {
        return PhantomEquipmentRuleSelectors.isItemLimitEntry(value);
    }

    public static boolean isDurabilityModeName(Object value) {
        return value instanceof String name && parseDurabilityMode(name, null) != null;
    }

    /**
     * Checks the kind's supported list, so "vanilla" is refused for swords even though the sword
     * setter would accept it and store PER_ITEM.
     */
    public static boolean isDurabilityModeName(PhantomEquipmentKind kind, Object value) {
        if (value instanceof String name) {
            DurabilityMode parsed = parseDurabilityMode(name, null);
            return parsed != null && supportedDurabilityModes(kind).contains(parsed);
        }
        return false;
    }

    public static List<DurabilityMode> supportedDurabilityModes(PhantomEquipmentKind kind) {
        // A null kind gets the weapon list, since only ARMOR selects the full one.
        return kind == PhantomEquipmentKind.ARMOR ? ARMOR_DURABILITY_MODES : WEAPON_DURABILITY_MODES;
    }

    // Weapons have no vanilla-like durability; it falls back to per-item.
    public static DurabilityMode normalizeDurabilityMode(PhantomEquipmentKind kind, DurabilityMode value) {
        DurabilityMode normalized = value == null ? DurabilityMode.NONE : value;
        if (kind != PhantomEquipmentKind.ARMOR && normalized == DurabilityMode.VANILLA_LIKE) {
            return DurabilityMode.PER_ITEM;
        }
        return normalized;
    }

    public static boolean isSwordTrailModeName(Object value) {
        return value instanceof String name && parseSwordTrailMode(name, null) != null;
    }

    public static boolean isSwordSlotRenderScaleEntry(Object value) {
        return value instanceof String entry && parseSlotRenderScaleEntry(entry, PhantomEquipmentKind.SWORD) != null;
    }

    public static boolean isBowSlotRenderScaleEntry(Object value) {
        return value instanceof String entry && parseSlotRenderScaleEntry(entry, PhantomEquipmentKind.BOW) != null;
    }

    /**
     * The length check runs on the raw text before trimming, and only trimming and Locale.ROOT
     * lowercasing are applied. Null or longer than 192 characters gives "", which the callers
     * treat as blank.
     */
    public static String normalizeModId(String modId) {
        if (modId != null && modId.length() <= 192) {
            return modId.trim().toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Unlike the filter mode and trail parsers, '-' is not turned into '_' here, so "same-mod-set"
     * gives null while "same_mod_set" and "samemodset" both work.
     */
    private static DuplicatePolicy parseDuplicatePolicy(String name) {
        if (name == null) {
            return null;
        }
        DuplicatePolicy policy;
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "unlimited":
                policy = DuplicatePolicy.UNLIMITED;
                break;
            case "same_mod_set":
            case "samemodset":
            case "armor_set":
            case "set":
                policy = DuplicatePolicy.SAME_MOD_SET;
                break;
            case "global_unique":
            case "globalunique":
            case "unique":
            case "one_per_mod":
                policy = DuplicatePolicy.GLOBAL_UNIQUE;
                break;
            case "per_mod_limit":
            case "permodlimit":
            case "mod_limit":
            case "limit":
                policy = DuplicatePolicy.PER_MOD_LIMIT;
                break;
            default:
                policy = null;
                break;
        }
        return policy;
    }

    /**
     * Trims, lowercases and turns '-' into '_', so "Allow-Listed" gives ALLOW_LISTED; unknown text
     * gives null.
     */
    private static ItemFilterMode parseItemFilterMode(String name) {
        if (name == null) {
            return null;
        }
        ItemFilterMode mode;
        switch (name.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "allow_all":
            case "allowall":
            case "all":
                mode = ItemFilterMode.ALLOW_ALL;
                break;
            case "allow_listed":
            case "allowlisted":
            case "allow_list":
            case "listed":
                mode = ItemFilterMode.ALLOW_LISTED;
                break;
            default:
                mode = null;
                break;
        }
        return mode;
    }

    /**
     * No '-' handling. Callers pass NONE as fallback when setting, and null when only validating.
     */
    private static DurabilityMode parseDurabilityMode(String name, DurabilityMode fallback) {
        if (name == null) {
            return fallback;
        }
        DurabilityMode mode;
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "none":
            case "off":
            case "disabled":
                mode = DurabilityMode.NONE;
                break;
            case "per_trigger":
            case "pertrigger":
            case "one_per_trigger":
                mode = DurabilityMode.PER_TRIGGER;
                break;
            case "per_item":
            case "peritem":
            case "one_per_effect":
                mode = DurabilityMode.PER_ITEM;
                break;
            case "vanilla_like":
            case "vanillalike":
            case "vanilla":
                mode = DurabilityMode.VANILLA_LIKE;
                break;
            default:
                mode = fallback;
                break;
        }
        return mode;
    }

    /**
     * Every intensity alias, from "light" to "high", becomes NORMAL, so LIGHT and HEAVY never come
     * out of this parser.
     */
    private static SwordTrailMode parseSwordTrailMode(String name, SwordTrailMode fallback) {
        if (name == null) {
            return fallback;
        }
        SwordTrailMode mode;
        switch (name.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "off":
            case "none":
            case "disabled":
                mode = SwordTrailMode.OFF;
                break;
            case "light":
            case "soft":
            case "low":
            case "heavy":
            case "medium":
            case "normal":
            case "strong":
            case "high":
                mode = SwordTrailMode.NORMAL;
                break;
            case "gorgeous":
            case "ornate":
            case "spectacular":
            case "ultra":
                mode = SwordTrailMode.GORGEOUS;
                break;
            case "chromatic":
            case "iridescent":
            case "rainbow":
            case "prismatic":
                mode = SwordTrailMode.CHROMATIC;
                break;
            case "aurora":
            case "aurora_lance":
            case "polar_light":
            case "plume":
            case "feather":
            case "feathered":
            case "spectral_plumage":
            case "phantom_plume":
                mode = SwordTrailMode.AURORA;
                break;
            default:
                mode = fallback;
                break;
        }
        return mode;
    }

    // Parses "slot=percent" with a 1-based slot within the kind's range and a percent in [25, 200].
    private static SlotRenderScaleEntry parseSlotRenderScaleEntry(String rawEntry, PhantomEquipmentKind kind) {
        // Splits at the first '='. For "3=150", slot 3 and percent 150 pass. "0=100", "3=20" and
        // "3=NaN" fail: NaN and infinity parse as doubles but are not finite. The slot bound is
        // the kind's slot count.
        if (rawEntry != null && (kind == PhantomEquipmentKind.SWORD || kind == PhantomEquipmentKind.BOW)) {
            String entry = rawEntry.trim();
            int separator = entry.indexOf('=');
            if (separator > 0 && separator < entry.length() - 1) {
                try {
                    int slot = Integer.parseInt(entry.substring(0, separator).trim());
                    double percent = Double.parseDouble(entry.substring(separator + 1).trim());
                    if (slot <= 0 || slot > kind.endExclusive() - kind.start() || !Double.isFinite(percent)
                            || percent < 25.0 || percent > 200.0) {
                        return null;
                    }
                    return new SlotRenderScaleEntry(slot, percent);
                } catch (NumberFormatException exception) {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    // Converts a legacy limit counted in armor pieces to whole sets of four, rounding up.
    public static int legacyArmorPiecesToSets(int pieceLimit) {
        int clamped = clampLimit(pieceLimit);
        // Rounds up, so 5 pieces give 2 sets and 4 give 1. A negative value clamps to 0, and 0
        // stays 0.
        return clamped == 0 ? 0 : (clamped + 4 - 1) / 4;
    }

    /**
     * Defaults go first, so on duplicates the default copy is kept. normalizeItemSelectors caps
     * the merged list at 128, so the defaults count toward that cap.
     */
    public static List<String> withDefaultBlockedItemSelectors(List<? extends String> rawSelectors) {
        List<String> merged = new ArrayList<>(DEFAULT_BLOCKED_ITEM_SELECTORS.size()
                + (rawSelectors == null ? 0 : rawSelectors.size()));
        merged.addAll(DEFAULT_BLOCKED_ITEM_SELECTORS);
        if (rawSelectors != null) {
            merged.addAll(limitedValues(rawSelectors));
        }
        return normalizeItemSelectors(merged);
    }

    // Entries without a kind are split per kind; armor limits are converted from pieces to sets.
    public static List<String> migrateLegacyPieceBasedModLimits(List<? extends String> rawLimits) {
        List<LimitEntry> migrated = new ArrayList<>();
        if (rawLimits == null) {
            return List.of();
        }
        for (String rawEntry : rawLimits) {
            LimitEntry entry = parseLimitEntry(rawEntry);
            if (entry == null) {
                continue;
            }
            if (entry.kind() == null) {
                addOrReplaceLimit(migrated,
                        new LimitEntry(entry.modId(), PhantomEquipmentKind.ARMOR,
                        legacyArmorPiecesToSets(entry.limit())));
                addOrReplaceLimit(migrated, new LimitEntry(entry.modId(), PhantomEquipmentKind.SWORD, entry.limit()));
                addOrReplaceLimit(migrated, new LimitEntry(entry.modId(), PhantomEquipmentKind.BOW, entry.limit()));
                continue;
            }
            if (entry.kind() == PhantomEquipmentKind.ARMOR) {
                addOrReplaceLimit(migrated,
                        new LimitEntry(entry.modId(), PhantomEquipmentKind.ARMOR,
                        legacyArmorPiecesToSets(entry.limit())));
                continue;
            }
            addOrReplaceLimit(migrated, entry);
        }
        return migrated.stream().map(LimitEntry::serialized).toList();
    }

    /**
     * The replacement is always appended at the end, so a target that repeats moves to its last
     * position.
     */
    private static void addOrReplaceLimit(List<LimitEntry> limits, LimitEntry replacement) {
        limits.removeIf(existing -> existing.sameTarget(replacement));
        limits.add(replacement);
    }

    // Parses "modid[@kind]=limit" (or with ':' as separator) into a limit entry.
    private static LimitEntry parseLimitEntry(String rawEntry) {
        // Uses '=' if present and ':' only when no '=' exists. The kind follows the last '@'.
        // "ExampleMod@Sword = 3" gives mod "examplemod", kind SWORD, limit 3, and "examplemod:3"
        // gives a kind-less limit of 3. Limits outside 0..4096 are refused rather than clamped.
        if (rawEntry != null && rawEntry.length() <= 192) {
            String entry = rawEntry.trim();
            int separator = entry.indexOf('=');
            if (separator < 0) {
                separator = entry.indexOf(':');
            }
            if (separator > 0 && separator < entry.length() - 1) {
                String target = entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                PhantomEquipmentKind kind = null;
                int kindSeparator = target.lastIndexOf('@');
                if (kindSeparator >= 0) {
                    if (kindSeparator == 0 || kindSeparator >= target.length() - 1) {
                        return null;
                    }
                    kind = parseKind(target.substring(kindSeparator + 1));
                    if (kind == null) {
                        return null;
                    }
                    target = target.substring(0, kindSeparator);
                }
                String modId = normalizeModId(target);
                if (!PhantomEquipmentRuleSelectors.isModIdOrWildcard(modId)) {
                    return null;
                }
                try {
                    int limit = Integer.parseInt(entry.substring(separator + 1).trim());
                    if (limit < 0 || limit > 4096) {
                        return null;
                    }
                    return new LimitEntry(modId, kind, limit);
                } catch (NumberFormatException exception) {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Accepts "armour", "melee" and "ranged" as aliases; anything else gives null, which makes
     * parseLimitEntry refuse the whole entry.
     */
    private static PhantomEquipmentKind parseKind(String value) {
        PhantomEquipmentKind kind;
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "armor":
            case "armour":
                kind = PhantomEquipmentKind.ARMOR;
                break;
            case "sword":
            case "melee":
                kind = PhantomEquipmentKind.SWORD;
                break;
            case "bow":
            case "ranged":
                kind = PhantomEquipmentKind.BOW;
                break;
            default:
                kind = null;
                break;
        }
        return kind;
    }

    /**
     * The LinkedHashSet keeps the first occurrence of each normalized id in input order, and blank
     * results are left out.
     */
    private static List<String> normalizeList(List<String> rawValues) {
        Set<String> values = new LinkedHashSet<>();
        for (String rawValue : limitedValues(rawValues)) {
            String value = normalizeModId(rawValue);
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return List.copyOf(values);
    }

    /**
     * Normalizes each selector, keeps valid ones once, in first-seen order, and precompiles each
     * kept selector.
     */
    private static List<String> normalizeItemSelectors(List<String> rawSelectors) {
        List<String> selectors = new ArrayList<>();
        Set<String> uniqueSelectors = new HashSet<>();
        for (String rawSelector : limitedValues(rawSelectors)) {
            String selector = PhantomEquipmentRuleSelectors.normalizeItemSelector(rawSelector);
            if (PhantomEquipmentRuleSelectors.isItemSelector(selector) && uniqueSelectors.add(selector)) {
                PhantomEquipmentRuleSelectors.precompileNormalizedItemSelector(selector);
                selectors.add(selector);
            }
        }
        return List.copyOf(selectors);
    }

    // Keeps the last entry per slot and returns them sorted by slot.
    private static List<String> normalizeSlotRenderScales(List<String> rawEntries, PhantomEquipmentKind kind) {
        Map<Integer, SlotRenderScaleEntry> entries = new LinkedHashMap<>();
        for (String rawEntry : limitedValues(rawEntries)) {
            SlotRenderScaleEntry parsed = parseSlotRenderScaleEntry(rawEntry, kind);
            if (parsed == null) {
                continue;
            }
            entries.remove(parsed.slot());
            entries.put(parsed.slot(), parsed);
        }
        return entries.values().stream().sorted(Comparator.comparingInt(SlotRenderScaleEntry::slot))
                .map(SlotRenderScaleEntry::serialized).toList();
    }

    // Returns per-slot percents indexed from 0; slots without an override hold NaN.
    private static double[] compileSlotRenderScales(List<String> entries, PhantomEquipmentKind kind) {
        // Entries were validated when stored, but are parsed again here; the length check also
        // guards the array bounds.
        if (entries.isEmpty()) {
            return null;
        }
        double[] overrides = new double[kind.endExclusive() - kind.start()];
        Arrays.fill(overrides, Double.NaN);
        for (String rawEntry : entries) {
            SlotRenderScaleEntry entry = parseSlotRenderScaleEntry(rawEntry, kind);
            if (entry != null && entry.slot() <= overrides.length) {
                overrides[entry.slot() - 1] = entry.percent();
            }
        }
        return overrides;
    }

    /**
     * Returns a new unmodifiable list even when nothing was added, and precompiles only a selector
     * that is actually added.
     */
    private static List<String> addItemSelector(List<String> values, String rawSelector) {
        String selector = PhantomEquipmentRuleSelectors.normalizeItemSelector(rawSelector);
        if (PhantomEquipmentRuleSelectors.isItemSelector(selector) && !values.contains(selector)) {
            List<String> updated = new ArrayList<>(values);
            PhantomEquipmentRuleSelectors.precompileNormalizedItemSelector(selector);
            updated.add(selector);
            return List.copyOf(updated);
        }
        return List.copyOf(values);
    }

    /**
     * Exact string match, so callers must normalize the entry first, as the remove methods do.
     */
    private static List<String> removeNormalizedEntry(List<String> values, String normalizedEntry) {
        return values.stream().filter(value -> !value.equals(normalizedEntry)).toList();
    }

    private static boolean matchesAnySelector(ItemStack stack, ResourceLocation itemId, List<String> selectors) {
        for (String selector : selectors) {
            if (PhantomEquipmentRuleSelectors.matchesNormalized(stack, itemId, selector)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> addListEntry(List<String> values, String entry) {
        List<String> updated = new ArrayList<>(values);
        String normalized = normalizeModId(entry);
        if (!normalized.isBlank() && !updated.contains(normalized)) {
            updated.add(normalized);
        }
        return List.copyOf(updated);
    }

    /**
     * Normalizes both the stored value and the argument before comparing.
     */
    private static List<String> removeListEntry(List<String> values, String entry) {
        String normalized = normalizeModId(entry);
        return values.stream().filter(value -> !normalizeModId(value).equals(normalized)).toList();
    }

    /**
     * Drops null and overlong entries and caps the list at 128 before the setters normalize the
     * rest.
     */
    private static List<String> copyStrings(List<? extends String> values) {
        return limitedValues(values).stream().map(String::valueOf).toList();
    }

    /**
     * True when either legacy key is present and true; a missing key counts as false.
     */
    private static boolean legacyEitherEnabled(CompoundTag tag, String coreKey, String directKey) {
        return tag.contains(coreKey) && tag.getBoolean(coreKey) || tag.contains(directKey) && tag.getBoolean(directKey);
    }

    private static List<String> readStringList(CompoundTag tag, String key) {
        List<String> values = new ArrayList<>();
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (Tag entry : list) {
            // Overlong entries are skipped without counting toward the 128 cap, so later short
            // entries can still fill it.
            if (values.size() >= 128) {
                break;
            }
            if (entry instanceof StringTag stringTag) {
                String value = stringTag.getAsString();
                if (value.length() <= 192) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    // Drops null and overlong values and caps the list at 128 entries.
    private static List<String> limitedValues(List<? extends String> values) {
        if (values != null && !values.isEmpty()) {
            List<String> limited = new ArrayList<>(Math.min(values.size(), 128));
            for (String value : values) {
                if (limited.size() >= 128) {
                    break;
                }
                if (value != null && value.length() <= 192) {
                    limited.add(value);
                }
            }
            return limited;
        }
        return List.of();
    }

    /**
     * Cuts values to the room left when replacedEntryCount existing entries are freed.
     */
    private <T> List<T> fitRuleEntries(List<T> values, int replacedEntryCount) {
        return boundedPrefix(values, availableRuleEntriesReplacing(replacedEntryCount));
    }

    // Room left under the 128-entry total once the replaced entries are taken out.
    private int availableRuleEntriesReplacing(int replacedEntryCount) {
        int entriesOutsideReplacement = Math.max(0, configuredRuleEntryCount() - replacedEntryCount);
        return Math.max(0, 128 - entriesOutsideReplacement);
    }

    /**
     * Keeps the front of the list and drops the tail. A null or empty list, or no room, gives an
     * empty list; otherwise the result is an unmodifiable copy of at most 128 entries.
     */
    private static <T> List<T> boundedPrefix(List<T> values, int available) {
        if (values != null && !values.isEmpty() && available > 0) {
            int size = Math.min(Math.min(values.size(), 128), available);
            return List.copyOf(values.subList(0, size));
        }
        return List.of();
    }

    /**
     * Counts only the raw string lists; each parsed list mirrors one of them and would count
     * twice.
     */
    private int configuredRuleEntryCount() {
        return allowedModIds.size() + blockedModIds.size() + allowedItemSelectors.size() + blockedItemSelectors.size()
                + modItemRules.size() + modLimits.size() + itemLimits.size() + swordSlotRenderScales.size()
                + bowSlotRenderScales.size();
    }

    /**
     * Joins the mod id and the kind name, or "*" for no kind, with a NUL character, so
     * "examplemod" and "examplemod@sword" map to different keys.
     */
    private static String limitTargetKey(LimitEntry entry) {
        return entry.modId() + "\0" + (entry.kind() == null ? "*" : entry.kind().name());
    }

    private static ListTag writeStringList(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        return list;
    }

    /**
     * Clamps any int into 0..4096, the range parseLimitEntry accepts.
     */
    private static int clampLimit(int limit) {
        return Math.max(0, Math.min(4096, limit));
    }

    private static int clampCoreSlotCount(PhantomEquipmentKind kind, int slots) {
        return Math.max(0, Math.min(maxCoreSlotCount(kind), slots));
    }

    /**
     * A finite value is clamped to 0..100. A non-finite value uses the fallback, itself clamped,
     * or 0 when the fallback is also non-finite.
     */
    private static double clampPercent(double percent, double fallback) {
        if (!Double.isFinite(percent)) {
            return Double.isFinite(fallback) ? Math.max(0.0, Math.min(100.0, fallback)) : 0.0;
        }
        return Math.max(0.0, Math.min(100.0, percent));
    }

    /**
     * Same scheme as clampPercent with a 25..200 range, falling back to 100 when both values are
     * non-finite.
     */
    private static double clampRenderScalePercent(double percent, double fallback) {
        if (!Double.isFinite(percent)) {
            return Double.isFinite(fallback) ? Math.max(25.0, Math.min(200.0, fallback)) : 100.0;
        }
        return Math.max(25.0, Math.min(200.0, percent));
    }

    private static int clampTriggerTicks(int ticks) {
        return Math.max(0, Math.min(40, ticks));
    }

    /**
     * Clamps to 0..100 with a fallback of 0 and divides by 100, so 250 gives 1.0 and NaN gives
     * 0.0.
     */
    private static double percentToScale(double percent) {
        return clampPercent(percent, 0.0) / 100.0;
    }

    /**
     * The limit and the selector that produced it. isUnlimited looks only at the limit, treating
     * Integer.MAX_VALUE as no limit.
     */
    public record ItemLimitRule(String selector, int limit) {
        public static ItemLimitRule unlimited() {
            return new ItemLimitRule("", Integer.MAX_VALUE);
        }

        public boolean isUnlimited() {
            return limit == Integer.MAX_VALUE;
        }
    }

    /**
     * One per-slot override, a 1-based slot and a percent in 25..200; the normalized slot render
     * scale lists are built from these.
     */
    private record SlotRenderScaleEntry(int slot, double percent) {
        // Whole percents are written without a fractional part.
        private String serialized() {
            // A percent within 1e-9 of a whole number is written without a fraction, so slot 3 at
            // 150.0 gives "3=150", while 112.5 gives "3=112.5".
            double rounded = Math.rint(percent);
            String value = Math.abs(percent - rounded) < 1.0E-9D
                    ? Long.toString((long) rounded)
                    : Double.toString(percent);
            return slot + "=" + value;
        }
    }

}
