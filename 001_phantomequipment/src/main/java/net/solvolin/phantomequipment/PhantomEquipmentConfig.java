/*
 * Defines the common NeoForge config spec that holds the server's global Phantom Equipment
 * defaults and management settings, upgrades older stored files to the current schema, and serves
 * the values as a cached read-only PhantomEquipmentRules snapshot. The first read, and each load
 * or reload event for this spec, runs migrateExternalConfig before rebuilding the snapshot from
 * the spec. Writes merge the request with the current values under the policy lock state, copy the
 * accepted values into the spec, save, rebuild the snapshot and bump GLOBAL_REVISION. Entity and
 * server lookups layer per-world saved data or client-side rules over the global snapshot, and the
 * can* methods gate in-world viewing and editing.
 */
package net.solvolin.phantomequipment;

import java.util.List;
import java.util.Objects;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A static-only holder: every spec value is created by static initializers that run top to bottom
 * against the shared BUILDER, and SPEC is built from whatever has been defined by that point. A
 * new value must therefore be declared above the SPEC field, or it will not belong to the saved
 * spec.
 */
public final class PhantomEquipmentConfig {
    /**
     * Shared by every field initializer and by the durabilityMode and percent helpers. Each define
     * call adds the next key to the spec, so the order of the declarations below is the order in
     * which the builder receives them.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Null until the first externalRulesView call or a load/reload event for this spec. Afterwards
     * it always holds a readOnlySnapshot that is replaced whole rather than mutated, so a reader
     * sees either the old or the new snapshot. Volatile makes a snapshot published by one thread
     * visible to the others, which the double-checked read in externalRulesView depends on.
     */
    private static volatile PhantomEquipmentRules cachedExternalRules;
    /**
     * Counter raised after each change to the global values: a load or reload event, an accepted
     * rules write, an accepted management write, or a combined write.
     * effectiveRulesView(MinecraftServer) passes it to the world saved data together with the
     * policy revision, so that side can tell when the global defaults have changed.
     */
    private static final java.util.concurrent.atomic.AtomicLong GLOBAL_REVISION =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * The validator accepts many legacy spellings, but configAuthority ignores the stored text and
     * always answers WORLD_SAVED. Migration and applyManagementSettings write world_saved back, so
     * a loaded file converges on that value.
     */
    public static final ModConfigSpec.ConfigValue<String> CONFIG_AUTHORITY = BUILDER
            .comment("Legacy compatibility value. It is normalized to world_saved and no longer selects an implicit write target.",
                    "Worlds now inherit the global defaults until an explicit per-world override is saved.")
            .define("rules.configAuthority", "world_saved", PhantomEquipmentConfig::isConfigAuthorityName);

    /**
     * Read through configEditMode, which trims, lower-cases and maps aliases; the validator here
     * accepts the same alias set, so readonly, read-only and all are also kept as valid input.
     */
    public static final ModConfigSpec.ConfigValue<String> CONFIG_EDIT_MODE = BUILDER
            .comment("Controls who may see Phantom Equipment configuration after entering a world.",
                    "Allowed values: hidden, read_only, operator, everyone.",
                    "read_only lets every player view but blocks every in-world edit.",
                    "everyone lets every player view; edits still require the target-specific permission level.",
                    "This does not control the main-menu Mods config or create-world entry.")
            .define("rules.configEditMode", "operator", PhantomEquipmentConfig::isConfigEditModeName);

    /**
     * Range 2..4 is enforced here; ManagementSettings clamps to the same range again, so requests
     * built outside the spec cannot go below 2 either.
     */
    public static final ModConfigSpec.IntValue CONFIG_EDIT_PERMISSION_LEVEL = BUILDER
            .comment("Administrator permission level required to create, edit, or clear the current world's override.")
            .defineInRange("rules.configEditPermissionLevel", 2, 2, 4);

    /**
     * Defaults to 4, higher than the world-level default of 2, so by default changing the global
     * defaults from inside a world needs a stricter permission than changing one world's override.
     */
    public static final ModConfigSpec.IntValue GLOBAL_CONFIG_EDIT_PERMISSION_LEVEL = BUILDER
            .comment("Administrator permission level required to edit the server's global defaults and management policy from inside a world.")
            .defineInRange("rules.globalConfigEditPermissionLevel", 4, 2, 4);

    /**
     * Read through createWorldConfigMode, which maps off and none to hidden and advanced to full;
     * anything else that passes validation resolves to basic.
     */
    public static final ModConfigSpec.ConfigValue<String> CREATE_WORLD_CONFIG_MODE = BUILDER
            .comment("Controls how much Phantom Equipment configuration is exposed during world creation.",
                    "Allowed values: hidden, basic, full.",
                    "hidden: no create-world entry point.",
                    "basic: show the Overview, Armor, Sword, and Bow pages; each family page includes its own capacity and mod-quota rules.",
                    "full: also show the Advanced Rules page.",
                    "The create-world screen can explicitly switch between this new world and the global defaults.",
                    "Layer and permission management is shown only while the global target is selected.")
            .define("rules.createWorldConfigMode", "basic", PhantomEquipmentConfig::isCreateWorldConfigModeName);

    /** Schema version written once every migration step has run. */
    private static final int CURRENT_EXTERNAL_SCHEMA_VERSION = 16;
    /**
     * Defaults to 0, so a file that lacks this key is treated as the oldest schema and passes
     * through every version-gated step in migrateExternalConfig once, after which the step sets it
     * to the current version.
     */
    private static final ModConfigSpec.IntValue EXTERNAL_SCHEMA_VERSION = BUILDER
            .comment("Internal migration version for Phantom Equipment common rules.")
            .defineInRange("rules.schemaVersion", 0, 0, CURRENT_EXTERNAL_SCHEMA_VERSION);

    /**
     * The validator checks only that each element is a String; the format is left to the
     * PhantomEquipmentRules setters used by canonicalization and by the rules read.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PHANTOM_EQUIPMENT_ALLOWED_MOD_IDS = BUILDER
            .comment("Phantom Equipment mod allow-list. Use [\"*\"] to allow every non-vanilla mod by default.")
            .defineListAllowEmpty("phantomEquipment.allowedModIds", List.of("*"), value -> value instanceof String);

    /**
     * Canonicalization can rewrite this list on any load, because the spec comment on modItemRules
     * describes legacy modid=none entries being moved here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PHANTOM_EQUIPMENT_BLOCKED_MOD_IDS = BUILDER
            .comment("Phantom Equipment mod block-list. Entries here override the allow-list and the vanilla-equipment switch.")
            .defineListAllowEmpty("phantomEquipment.blockedModIds", List.of(), value -> value instanceof String);

    /**
     * Private and only read by the version-below-11 migration step, which copies it into the three
     * per-family switches; nothing writes it afterwards.
     */
    private static final ModConfigSpec.BooleanValue LEGACY_ALLOW_VANILLA_EQUIPMENT = BUILDER
            .comment("Legacy shared vanilla-equipment switch. Version 11 copies it into the three family-specific switches.")
            .define("phantomEquipment.allowVanillaEquipment", false);
    /**
     * Written from the legacy shared switch during the version-below-11 migration and from the
     * accepted rules in applyExternalRules.
     */
    public static final ModConfigSpec.BooleanValue ALLOW_VANILLA_ARMOR = BUILDER
            .comment("Allows minecraft-namespace armor in Phantom Armor slots.",
                    "Other equipment families have independent switches.")
            .define("phantomEquipment.armor.allowVanillaEquipment", false);
    public static final ModConfigSpec.BooleanValue ALLOW_VANILLA_SWORD = BUILDER
            .comment("Allows minecraft-namespace swords in Phantom Sword slots.",
                    "Other equipment families have independent switches.")
            .define("phantomEquipment.sword.allowVanillaEquipment", false);
    public static final ModConfigSpec.BooleanValue ALLOW_VANILLA_BOW = BUILDER
            .comment("Allows minecraft-namespace bows in Phantom Bow slots.",
                    "Other equipment families have independent switches.")
            .define("phantomEquipment.bow.allowVanillaEquipment", false);

    /**
     * Also written from the accepted rules by applyExternalRules, so a write from inside a world
     * can change this global default.
     */
    public static final ModConfigSpec.BooleanValue KEEP_PHANTOM_EQUIPMENT_ON_DEATH = BUILDER
            .comment("Global default for keeping every Phantom Equipment storage slot when a player dies, regardless of the keepInventory game rule.",
                    "Worlds without an override inherit this value dynamically; world rule overrides may set it independently.",
                    "Enabled by default. When disabled, keepInventory=true still keeps the slots; otherwise their contents follow normal death-drop and vanishing-curse behavior.")
            .define("phantomEquipment.keepOnDeath", true);
    /**
     * Validated by PhantomEquipmentRules.isItemFilterModeName; applyExternalRules writes back the
     * serialized name of the parsed mode rather than the raw text.
     */
    public static final ModConfigSpec.ConfigValue<String> ITEM_FILTER_MODE = BUILDER
            .comment("Base item filter used after namespace allow/block checks.",
                    "Allowed values: allow_all, allow_listed.",
                    "allow_all accepts every recognized item unless a blocked selector or per-mod rule rejects it.",
                    "allow_listed requires a match in allowedItemSelectors unless a per-mod item rule overrides it.")
            .define("phantomEquipment.itemFilterMode", "allow_all", PhantomEquipmentRules::isItemFilterModeName);
    /**
     * Each entry must pass PhantomEquipmentRules.isItemSelector, the same check used for the
     * blocked list, so both lists share one selector syntax.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_ITEM_SELECTORS = BUILDER
            .comment("Item selectors used by itemFilterMode=allow_listed.",
                    "Supports exact ids (cataclysm:ignitium_helmet), globs (cataclysm:*_helmet), namespace globs (cataclysm:*),",
                    "and item tags (#c:armors).")
            .defineListAllowEmpty("phantomEquipment.allowedItemSelectors", List.of(), PhantomEquipmentRules::isItemSelector);
    /**
     * The default list comes from PhantomEquipmentRules.DEFAULT_BLOCKED_ITEM_SELECTORS; for files
     * below schema version 9 the migration merges those defaults into the stored list through
     * withDefaultBlockedItemSelectors, not only into new files.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_ITEM_SELECTORS = BUILDER
            .comment("Item selectors that are always rejected. This list overrides every allow rule.",
                    "The built-in entries are ordinary configurable defaults and may be removed after reviewing their compatibility risk.",
                    "Defaults: twilightforest:glass_sword, cataclysm:laser_gatling, irons_spellbooks:autoloader_crossbow.",
                    "Uses the same exact-id, glob, and #item-tag syntax as allowedItemSelectors.")
            .defineListAllowEmpty("phantomEquipment.blockedItemSelectors", PhantomEquipmentRules.DEFAULT_BLOCKED_ITEM_SELECTORS,
                    PhantomEquipmentRules::isItemSelector);
    /**
     * Validated entry by entry with isModItemRuleEntry; canonicalization on load may rewrite
     * entries and compares the result with the stored list before setting it.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MOD_ITEM_RULES = BUILDER
            .comment("Optional per-mod item restrictions. Exact mod entries override itemFilterMode for that namespace.",
                    "Format: modid=selector|selector or modid=*.",
                    "Block an entire namespace with blockedModIds. Legacy modid=none entries are migrated there and are not retained.",
                    "Example: [\"cataclysm=cataclysm:ignitium_*|cataclysm:monstrous_helm\", \"twilightforest=*\"].",
                    "blockedItemSelectors still overrides these rules.")
            .defineListAllowEmpty("phantomEquipment.modItemRules", List.of(), PhantomEquipmentRules::isModItemRuleEntry);
    /**
     * Stored as text and checked with isArmorDuplicatePolicyName; applyExternalRules writes back
     * the parsed policy's serialized name, so aliases become canonical after a write.
     */
    public static final ModConfigSpec.ConfigValue<String> ARMOR_DUPLICATE_POLICY = BUILDER
            .comment("Same-mod policy for Phantom Armor: unlimited, same_mod_set, or per_mod_limit.",
                    "same_mod_set allows one helmet, chestplate, leggings, and boots from each namespace and is the default.",
                    "Only per_mod_limit consults armor.defaultModLimit and matching modLimits entries; the other policies ignore those quota values.",
                    "Armor per-mod limits use set/per-part units.")
            .define("phantomEquipment.armor.duplicatePolicy", "same_mod_set",
                    PhantomEquipmentRules::isArmorDuplicatePolicyName);

    /**
     * Only relevant while armor namespaces inherit the unlimited policy, per the text above; the
     * value is round-tripped by applyExternalRules like the other rule fields.
     */
    public static final ModConfigSpec.BooleanValue ALLOW_DUPLICATE_ARMOR_ITEMS = BUILDER
            .comment("Allows multiple copies of the same item id in Phantom Armor namespaces that inherit the unlimited policy.",
                    "Disabled by default. Advanced item limits can still impose a stricter cap when this is enabled.")
            .define("phantomEquipment.armor.allowDuplicateItems", false);
    /**
     * Swords and bows share isWeaponDuplicatePolicyName, which has global_unique where armor has
     * same_mod_set.
     */
    public static final ModConfigSpec.ConfigValue<String> SWORD_DUPLICATE_POLICY = BUILDER
            .comment("Same-mod policy for Phantom Swords: unlimited, global_unique, or per_mod_limit.",
                    "Only per_mod_limit consults sword.defaultModLimit and matching modLimits entries; the other policies ignore those quota values.")
            .define("phantomEquipment.sword.duplicatePolicy", "global_unique",
                    PhantomEquipmentRules::isWeaponDuplicatePolicyName);
    public static final ModConfigSpec.ConfigValue<String> BOW_DUPLICATE_POLICY = BUILDER
            .comment("Same-mod policy for Phantom Bows: unlimited, global_unique, or per_mod_limit.",
                    "Only per_mod_limit consults bow.defaultModLimit and matching modLimits entries; the other policies ignore those quota values.")
            .define("phantomEquipment.bow.duplicatePolicy", "global_unique",
                    PhantomEquipmentRules::isWeaponDuplicatePolicyName);
    /**
     * Each family has its own count-toward-limit switch; applyExternalRules writes the three back
     * independently from the rules object.
     */
    public static final ModConfigSpec.BooleanValue COUNT_WORN_ARMOR_TOWARD_LIMIT = BUILDER
            .comment("If true, items in the four real vanilla armor slots count toward same-mod and item quotas.",
                    "This preserves the original mutual-exclusion behavior between worn armor and Phantom Armor.")
            .define("phantomEquipment.armor.countWornTowardLimit", true);
    public static final ModConfigSpec.BooleanValue COUNT_HELD_SWORD_TOWARD_LIMIT = BUILDER
            .comment("If true, a real sword in either hand occupies one same-mod Phantom Sword quota.",
                    "Held weapons affect effectiveness only; they never prevent storage or withdrawal.")
            .define("phantomEquipment.sword.countHeldTowardLimit", true);
    public static final ModConfigSpec.BooleanValue COUNT_HELD_BOW_TOWARD_LIMIT = BUILDER
            .comment("If true, a real bow in either hand occupies one same-mod Phantom Bow quota.",
                    "Held weapons affect effectiveness only; they never prevent storage or withdrawal.")
            .define("phantomEquipment.bow.countHeldTowardLimit", true);

    /**
     * Counted in armor sets. Files below schema version 6 stored a piece count, which migration
     * converts with PhantomEquipmentRules.legacyArmorPiecesToSets before the version is raised.
     */
    public static final ModConfigSpec.IntValue DEFAULT_ARMOR_MOD_LIMIT = BUILDER
            .comment("Default Phantom Armor set limit used when armor.duplicatePolicy is per_mod_limit.",
                    "The value is enforced per armor part: 3 means up to 3 helmets, 3 chestplates, 3 leggings, and 3 pairs of boots per namespace.")
            .defineInRange("phantomEquipment.armor.defaultModLimit", 1, 0, 4096);
    public static final ModConfigSpec.IntValue DEFAULT_SWORD_MOD_LIMIT = BUILDER
            .comment("Default Phantom Sword namespace limit used only when sword.duplicatePolicy is per_mod_limit.")
            .defineInRange("phantomEquipment.sword.defaultModLimit", 1, 0, 4096);
    public static final ModConfigSpec.IntValue DEFAULT_BOW_MOD_LIMIT = BUILDER
            .comment("Default Phantom Bow namespace limit used only when bow.duplicatePolicy is per_mod_limit.")
            .defineInRange("phantomEquipment.bow.defaultModLimit", 1, 0, 4096);
    /**
     * Files below schema version 6 have their entries rewritten by
     * migrateLegacyPieceBasedModLimits in the same step that converts the armor default limit.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PHANTOM_EQUIPMENT_MOD_LIMITS = BUILDER
            .comment("Namespace-specific limits consulted only when the matching family's duplicatePolicy is per_mod_limit.",
                    "These entries never override unlimited, same_mod_set, or global_unique.",
                    "Format: modid=count or modid@family=count. Families: armor, sword, bow.",
                    "Armor counts are sets/per-part; sword and bow counts are individual items.",
                    "Example: [\"immersive_armors@armor=3\", \"cataclysm@armor=1\", \"twilightforest=0\", \"*=1\"].",
                    "Within per_mod_limit, priority is exact mod+family, exact mod, wildcard+family, wildcard, then the family defaultModLimit.")
            .defineListAllowEmpty("phantomEquipment.modLimits", List.of(), PhantomEquipmentRules::isLimitEntry);
    /**
     * 0 is the off value, per the comment above; the range allows up to 4096.
     */
    public static final ModConfigSpec.IntValue DEFAULT_ITEM_LIMIT = BUILDER
            .comment("Default maximum number of identical item ids across all Phantom Equipment families.",
                    "0 disables this additional advanced cap. Positive values add a same-item cap on top of the same-mod quota.",
                    "Phantom Armor namespaces that inherit the unlimited policy can still enforce one copy per item while armor.allowDuplicateItems is false.")
            .defineInRange("phantomEquipment.defaultItemLimit", 0, 0, 4096);
    /**
     * Entries must pass isItemLimitEntry; canonicalization may remove legacy zero counts, which
     * the spec comment says move into blockedItemSelectors.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ITEM_LIMITS = BUILDER
            .comment("Positive selector-specific count limits. Format: selector=count.",
                    "Exact item ids win over earlier wildcard/tag matches.",
                    "Block a selector with blockedItemSelectors. Legacy selector=0 entries are migrated there and are not retained.",
                    "Examples: [\"cataclysm:ignitium_helmet=1\", \"cataclysm:*_helmet=2\", \"#c:armors=8\"].")
            .defineListAllowEmpty("phantomEquipment.itemLimits", List.of(), PhantomEquipmentRules::isItemLimitEntry);
    /**
     * Accepts any int, so range checks cannot reject bits; filtering happens instead through
     * PhantomModSpecificCompatibility.normalizeMask in migrateModSpecificCompatibilityMask and via
     * the rules setter during canonicalization.
     */
    public static final ModConfigSpec.IntValue MOD_SPECIFIC_COMPATIBILITY_MASK = BUILDER
            .comment("Enabled optional-mod compatibility features as a stable bit mask.",
                    "The in-game Advanced Rules page exposes the eight named switches. Unknown and retired bits are discarded.")
            .defineInRange("phantomEquipment.modSpecificCompatibilityMask",
                    PhantomModSpecificCompatibility.allEnabledMask(), Integer.MIN_VALUE, Integer.MAX_VALUE);

    /**
     * Armor core capacities are capped at 120 and the sword and bow capacities below at 240; each
     * tier is a separate key, and applyExternalRules writes all nine back by kind and tier.
     */
    public static final ModConfigSpec.IntValue ARMOR_PRIMARY_CORE_SLOT_COUNT = BUILDER
            .comment("Armor sets provided by a Primary (tier I) Phantom Armor core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.armor.primary", 1, 0, 120);
    public static final ModConfigSpec.IntValue ARMOR_INTERMEDIATE_CORE_SLOT_COUNT = BUILDER
            .comment("Armor sets provided by an Intermediate (tier II) Phantom Armor core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.armor.intermediate", 3, 0, 120);
    public static final ModConfigSpec.IntValue ARMOR_ADVANCED_CORE_SLOT_COUNT = BUILDER
            .comment("Armor sets provided by an Advanced (tier III) Phantom Armor core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.armor.advanced", 5, 0, 120);
    public static final ModConfigSpec.IntValue SWORD_PRIMARY_CORE_SLOT_COUNT = BUILDER
            .comment("Slots provided by a Primary (tier I) Phantom Sword core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.sword.primary", 1, 0, 240);
    public static final ModConfigSpec.IntValue SWORD_INTERMEDIATE_CORE_SLOT_COUNT = BUILDER
            .comment("Slots provided by an Intermediate (tier II) Phantom Sword core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.sword.intermediate", 3, 0, 240);
    public static final ModConfigSpec.IntValue SWORD_ADVANCED_CORE_SLOT_COUNT = BUILDER
            .comment("Slots provided by an Advanced (tier III) Phantom Sword core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.sword.advanced", 5, 0, 240);
    public static final ModConfigSpec.IntValue BOW_PRIMARY_CORE_SLOT_COUNT = BUILDER
            .comment("Slots provided by a Primary (tier I) Phantom Bow core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.bow.primary", 1, 0, 240);
    public static final ModConfigSpec.IntValue BOW_INTERMEDIATE_CORE_SLOT_COUNT = BUILDER
            .comment("Slots provided by an Intermediate (tier II) Phantom Bow core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.bow.intermediate", 3, 0, 240);
    public static final ModConfigSpec.IntValue BOW_ADVANCED_CORE_SLOT_COUNT = BUILDER
            .comment("Slots provided by an Advanced (tier III) Phantom Bow core.")
            .defineInRange("phantomEquipment.coreSlotCapacity.bow.advanced", 5, 0, 240);
    /**
     * Used only for coreless mode, per the comment; core tiers keep their own capacity keys above.
     */
    public static final ModConfigSpec.IntValue MAX_ARMOR_SLOTS_PER_PART = BUILDER
            .comment("Direct/coreless Phantom Armor sets available when requirePhantomArmorCore is false.",
                    "This does not cap the tier I/II/III core capacities.")
            .defineInRange("phantomEquipment.maxArmorSlotsPerPart", 5, 0, 120);
    public static final ModConfigSpec.IntValue MAX_SWORD_SLOTS = BUILDER
            .comment("Direct/coreless Phantom Sword slots available when sword.requireCore is false.",
                    "This does not cap the tier I/II/III core capacities. Existing overflow remains withdrawable.")
            .defineInRange("phantomEquipment.maxSwordSlots", 5, 0, 240);
    public static final ModConfigSpec.IntValue MAX_BOW_SLOTS = BUILDER
            .comment("Direct/coreless Phantom Bow slots available when bow.requireCore is false.",
                    "This does not cap the tier I/II/III core capacities. Existing overflow remains withdrawable.")
            .defineInRange("phantomEquipment.maxBowSlots", 5, 0, 240);
    public static final ModConfigSpec.BooleanValue REQUIRE_PHANTOM_ARMOR_CORE = BUILDER
            .comment("If true, Phantom Armor slots require an equipped Phantom Armor core, preserving the normal tier behavior.",
                    "If false, the armor page is always active and the button can be opened without a core.")
            .define("phantomEquipment.requirePhantomArmorCore", true);
    /**
     * Percent values in 0..100, one per tier plus a coreless value; applyExternalRules writes all
     * four back from the rules object.
     */
    public static final ModConfigSpec.DoubleValue PRIMARY_PHANTOM_ARMOR_SCALE_PERCENT = BUILDER
            .comment("Armor and armor toughness percent used by Primary Phantom Armor. Every other included attribute keeps its full value.")
            .defineInRange("phantomEquipment.primaryPhantomArmorScalePercent", 10.0, 0.0, 100.0);
    public static final ModConfigSpec.DoubleValue INTERMEDIATE_PHANTOM_ARMOR_SCALE_PERCENT = BUILDER
            .comment("Armor and armor toughness percent used by Intermediate Phantom Armor. Every other included attribute keeps its full value.")
            .defineInRange("phantomEquipment.intermediatePhantomArmorScalePercent", 18.0, 0.0, 100.0);
    public static final ModConfigSpec.DoubleValue ADVANCED_PHANTOM_ARMOR_SCALE_PERCENT = BUILDER
            .comment("Armor and armor toughness percent used by Advanced Phantom Armor. Every other included attribute keeps its full value.")
            .defineInRange("phantomEquipment.advancedPhantomArmorScalePercent", 25.0, 0.0, 100.0);
    public static final ModConfigSpec.DoubleValue CORELESS_PHANTOM_ARMOR_SCALE_PERCENT = BUILDER
            .comment("Armor and armor toughness percent used when requirePhantomArmorCore is false.")
            .defineInRange("phantomEquipment.corelessPhantomArmorScalePercent", 25.0, 0.0, 100.0);
    /**
     * Private legacy switches: only the version-below-12 migration reads them, OR-ing each pair
     * into the single per-family useFullStackEnhancements key.
     */
    private static final ModConfigSpec.BooleanValue LEGACY_USE_FULL_STACK_ATTRIBUTES_WITH_ARMOR_CORE = BUILDER
            .comment("Legacy core-required Phantom Armor enhancement switch.",
                    "Version 12 merges this with the direct-mode value.")
            .define("phantomEquipment.useFullStackAttributesWithArmorCore", false);
    private static final ModConfigSpec.BooleanValue LEGACY_USE_FULL_STACK_ATTRIBUTES_WITHOUT_ARMOR_CORE = BUILDER
            .comment("Legacy direct-mode Phantom Armor enhancement switch.",
                    "Version 12 merges this with the core-required value.")
            .define("phantomEquipment.useFullStackAttributesWithoutArmorCore", false);
    private static final ModConfigSpec.BooleanValue LEGACY_USE_FULL_STACK_ENHANCEMENTS_WITH_SWORD_CORE = BUILDER
            .comment("Legacy core-required Phantom Sword enhancement switch.",
                    "Version 12 merges this with the direct-mode value.")
            .define("phantomEquipment.sword.useFullStackEnhancementsWithCore", false);
    private static final ModConfigSpec.BooleanValue LEGACY_USE_FULL_STACK_ENHANCEMENTS_WITHOUT_SWORD_CORE = BUILDER
            .comment("Legacy direct-mode Phantom Sword enhancement switch.",
                    "Version 12 merges this with the core-required value.")
            .define("phantomEquipment.sword.useFullStackEnhancementsWithoutCore", false);
    private static final ModConfigSpec.BooleanValue LEGACY_USE_FULL_STACK_ENHANCEMENTS_WITH_BOW_CORE = BUILDER
            .comment("Legacy core-required Phantom Bow enhancement switch.",
                    "Version 12 merges this with the direct-mode value.")
            .define("phantomEquipment.bow.useFullStackEnhancementsWithCore", false);
    private static final ModConfigSpec.BooleanValue LEGACY_USE_FULL_STACK_ENHANCEMENTS_WITHOUT_BOW_CORE = BUILDER
            .comment("Legacy direct-mode Phantom Bow enhancement switch.",
                    "Version 12 merges this with the core-required value.")
            .define("phantomEquipment.bow.useFullStackEnhancementsWithoutCore", false);
    /**
     * After migration from below version 12 this is true if it or either legacy armor switch was
     * true; applyExternalRules later overwrites it from the rules object.
     */
    public static final ModConfigSpec.BooleanValue USE_FULL_STACK_ENHANCEMENTS_ARMOR = BUILDER
            .comment("Enable All Attributes for inserted Phantom Armor, regardless of activation mode. Disabled by default.",
                    "False keeps intrinsic item attributes and native worn-item behavior while excluding enchantments, affixes, socketed gems, and other post-item enhancements.",
                    "True admits each inserted armor item's non-durability enchantments, affixes, socketed gems, other non-durability attribute bonuses, and compatible effects.",
                    "Stored durability enchantments and explicit durability enhancements remain excluded.",
                    "Armor and armor toughness alone remain scaled; every other admitted attribute and effect keeps its full value.",
                    "Worn-armor durability enchantments remain controlled by armor.durabilityMode and armor.inheritWornArmorDurabilityEnchantments.")
            .define("phantomEquipment.armor.useFullStackEnhancements", false);
    public static final ModConfigSpec.BooleanValue USE_FULL_STACK_ENHANCEMENTS_SWORD = BUILDER
            .comment("Enable All Attributes for each inserted Phantom Sword, regardless of activation mode. Disabled by default.",
                    "False preserves the original intrinsic-weapon behavior and ignores stored enchantments, affixes, socketed gems, and other post-item enhancements.",
                    "While false, sword.inheritMainHandEnchantments independently decides whether applicable non-durability real-main-hand enchantments are inherited.",
                    "True admits each inserted sword's own non-durability enchantments, affixes, socketed gems, other non-durability attribute bonuses, and compatible attack effects.",
                    "While true, no real-main-hand non-durability enchantments are inherited and the ordinary main-hand option is ignored.",
                    "Stored durability enchantments and explicit durability enhancements remain excluded; real-main-hand durability enchantments are controlled only by sword.durabilityMode and sword.inheritMainHandDurabilityEnchantments.",
                    "Configured Phantom Sword damage scaling still applies.")
            .define("phantomEquipment.sword.useFullStackEnhancements", false);
    public static final ModConfigSpec.BooleanValue USE_FULL_STACK_ENHANCEMENTS_BOW = BUILDER
            .comment("Enable All Attributes for each inserted Phantom Bow, regardless of activation mode. Disabled by default.",
                    "False preserves the original intrinsic-weapon behavior and ignores stored enchantments, affixes, socketed gems, and other post-item enhancements.",
                    "While false, bow.inheritMainHandEnchantments independently decides whether applicable non-durability real-main-hand enchantments are inherited.",
                    "True admits each inserted bow's own non-durability enchantments, affixes, socketed gems, other non-durability attribute bonuses, and compatible firing/projectile effects.",
                    "While true, no real-main-hand non-durability enchantments are inherited and the ordinary main-hand option is ignored.",
                    "Stored durability enchantments and explicit durability enhancements remain excluded; real-main-hand durability enchantments are controlled only by bow.durabilityMode and bow.inheritMainHandDurabilityEnchantments.",
                    "Configured Phantom Bow damage scaling still applies.")
            .define("phantomEquipment.bow.useFullStackEnhancements", false);
    /**
     * Separate sword and bow switches, each written back from its own rules accessor in
     * applyExternalRules.
     */
    public static final ModConfigSpec.BooleanValue ALLOW_PHANTOM_SWORD_IMPACT_FEEDBACK = BUILDER
            .comment("Phantom Sword impact-feedback switch. Disabled by default.",
                    "False suppresses sword knockback and prevents Phantom Sword hits from granting normal invulnerability frames.",
                    "True allows both normal knockback and normal invulnerability frames for Phantom Sword hits.",
                    "Enabling this can make tightly grouped sword hits lose later hits to the target's invulnerability window.")
            .define("phantomEquipment.sword.allowKnockbackAndInvulnerabilityFrames", false);
    public static final ModConfigSpec.BooleanValue ALLOW_PHANTOM_BOW_IMPACT_FEEDBACK = BUILDER
            .comment("Phantom Bow impact-feedback switch. Disabled by default.",
                    "False suppresses projectile knockback and prevents Phantom Bow hits from granting normal invulnerability frames.",
                    "True allows both normal knockback and normal invulnerability frames for Phantom Bow hits.",
                    "Enabling this can make tightly grouped projectile hits lose later hits to the target's invulnerability window.")
            .define("phantomEquipment.bow.allowKnockbackAndInvulnerabilityFrames", false);
    /**
     * Per-family master switches; the rules accessors armorEnabled, swordEnabled and bowEnabled
     * supply the values on write.
     */
    public static final ModConfigSpec.BooleanValue PHANTOM_ARMOR_ENABLED = BUILDER
            .comment("Master switch for the Phantom Armor family. Disabled stored items remain removable but have no effect.")
            .define("phantomEquipment.armor.enabled", true);
    public static final ModConfigSpec.BooleanValue PHANTOM_SWORD_ENABLED = BUILDER
            .comment("Master switch for the Phantom Sword family. Disabled stored items remain removable but have no effect.")
            .define("phantomEquipment.sword.enabled", true);
    public static final ModConfigSpec.BooleanValue PHANTOM_BOW_ENABLED = BUILDER
            .comment("Master switch for the Phantom Bow family. Disabled stored items remain removable but have no effect.")
            .define("phantomEquipment.bow.enabled", true);
    public static final ModConfigSpec.BooleanValue REQUIRE_PHANTOM_SWORD_CORE = BUILDER
            .comment("If true, Phantom Sword effects and insertion require an equipped Phantom Sword core.")
            .define("phantomEquipment.sword.requireCore", true);
    public static final ModConfigSpec.BooleanValue REQUIRE_PHANTOM_BOW_CORE = BUILDER
            .comment("If true, Phantom Bow effects and insertion require an equipped Phantom Bow core.")
            .define("phantomEquipment.bow.requireCore", true);

    /**
     * Private legacy switch read only by the version-below-11 step, which copies it into both the
     * sword and the bow inheritance switches.
     */
    private static final ModConfigSpec.BooleanValue LEGACY_INHERIT_MAIN_HAND_ENCHANTMENTS = BUILDER
            .comment("Legacy shared main-hand enchantment switch. Version 11 copies it into the Sword and Bow switches.")
            .define("phantomEquipment.inheritMainHandEnchantments", true);
    /**
     * Seeded from the legacy shared switch during migration from below version 11; written back
     * per family by applyExternalRules.
     */
    public static final ModConfigSpec.BooleanValue INHERIT_MAIN_HAND_SWORD_ENCHANTMENTS = BUILDER
            .comment("While sword.useFullStackEnhancements is false, true makes Phantom Sword effects inherit applicable non-durability enchantments from the real main-hand weapon.",
                    "When Enable All Attributes is true, Phantom Swords use their own admitted non-durability enchantments and this option is ignored.",
                    "Unbreaking, Mending, and other durability enchantments are controlled independently by sword.inheritMainHandDurabilityEnchantments.")
            .define("phantomEquipment.sword.inheritMainHandEnchantments", true);
    public static final ModConfigSpec.BooleanValue INHERIT_MAIN_HAND_BOW_ENCHANTMENTS = BUILDER
            .comment("While bow.useFullStackEnhancements is false, true makes Phantom Bow effects inherit applicable non-durability enchantments from the real main-hand weapon.",
                    "When Enable All Attributes is true, Phantom Bows use their own admitted non-durability enchantments and this option is ignored.",
                    "Unbreaking, Mending, and other durability enchantments are controlled independently by bow.inheritMainHandDurabilityEnchantments.")
            .define("phantomEquipment.bow.inheritMainHandEnchantments", true);
    public static final ModConfigSpec.BooleanValue INHERIT_MAIN_HAND_SWORD_DURABILITY_ENCHANTMENTS = BUILDER
            .comment("If true, Phantom Sword durability handling inherits applicable durability enchantments from the real main-hand weapon.",
                    "This covers effects such as Unbreaking and Mending without copying unrelated enchantments.",
                    "It is relevant only when sword.durabilityMode is not none and remains independent from Enable All Attributes and sword.inheritMainHandEnchantments.")
            .define("phantomEquipment.sword.inheritMainHandDurabilityEnchantments", true);
    public static final ModConfigSpec.BooleanValue INHERIT_MAIN_HAND_BOW_DURABILITY_ENCHANTMENTS = BUILDER
            .comment("If true, Phantom Bow durability handling inherits applicable durability enchantments from the real main-hand weapon.",
                    "This covers effects such as Unbreaking and Mending without copying unrelated enchantments.",
                    "It is relevant only when bow.durabilityMode is not none and remains independent from Enable All Attributes and bow.inheritMainHandEnchantments.")
            .define("phantomEquipment.bow.inheritMainHandDurabilityEnchantments", true);
    /**
     * Sword-only switch written back through allowAnyItemInPhantomSwordSlots; bows have no
     * counterpart in this spec.
     */
    public static final ModConfigSpec.BooleanValue ALLOW_ANY_ITEM_IN_PHANTOM_SWORD_SLOTS = BUILDER
            .comment("If true, any non-blacklisted item that passes the other item, quota, capacity, and core rules may enter Phantom Sword slots.",
                    "Each accepted item is attempted as one main-hand-style melee hit; its intrinsic main-hand attributes and hooks still determine the result.")
            .define("phantomEquipment.sword.allowAnyItem", false);
    public static final ModConfigSpec.BooleanValue INHERIT_WORN_ARMOR_DURABILITY_ENCHANTMENTS = BUILDER
            .comment("If true, Phantom Armor durability handling inherits applicable durability enchantments from the physically worn armor item in the matching slot.",
                    "This covers effects such as Unbreaking and Mending without copying unrelated worn-armor enchantments.",
                    "It is relevant only when armor.durabilityMode is not none and remains independent from Enable All Attributes.")
            .define("phantomEquipment.armor.inheritWornArmorDurabilityEnchantments", true);

    /**
     * Built through the durabilityMode helper, so the default is none and validation uses
     * isDurabilityModeName. Armor is not passed to normalizeLegacyWeaponDurabilityMode, so
     * vanilla_like stays a stored armor value.
     */
    public static final ModConfigSpec.ConfigValue<String> PHANTOM_ARMOR_DURABILITY_MODE =
            durabilityMode("phantomEquipment.armor.durabilityMode", "Durability handling for inserted armor: none, per_trigger, per_item, vanilla_like. "
                    + "Worn-armor durability enchantment inheritance is relevant only when this is not none.");

    /**
     * For swords and bows, migrateExternalConfig rewrites a stored vanilla-like value to per_item
     * on every load, even when the schema is already current.
     */
    public static final ModConfigSpec.ConfigValue<String> PHANTOM_SWORD_DURABILITY_MODE =
            durabilityMode("phantomEquipment.sword.durabilityMode",
                    "Durability handling for inserted swords: none, per_trigger, per_item.");
    public static final ModConfigSpec.ConfigValue<String> PHANTOM_BOW_DURABILITY_MODE =
            durabilityMode("phantomEquipment.bow.durabilityMode",
                    "Durability handling for inserted bows: none, per_trigger, per_item.");

    /**
     * The percent helper gives every damage share a 0..100 range with the stated default.
     */
    public static final ModConfigSpec.DoubleValue PRIMARY_PHANTOM_SWORD_SCALE_PERCENT = percent(
            "phantomEquipment.sword.primaryDamagePercent", 10.0,
            "Per-inserted-sword base damage share for the Primary core.");
    public static final ModConfigSpec.DoubleValue INTERMEDIATE_PHANTOM_SWORD_SCALE_PERCENT = percent(
            "phantomEquipment.sword.intermediateDamagePercent", 18.0,
            "Per-inserted-sword base damage share for the Intermediate core.");
    public static final ModConfigSpec.DoubleValue ADVANCED_PHANTOM_SWORD_SCALE_PERCENT = percent(
            "phantomEquipment.sword.advancedDamagePercent", 25.0,
            "Per-inserted-sword base damage share for the Advanced core.");
    public static final ModConfigSpec.DoubleValue CORELESS_PHANTOM_SWORD_SCALE_PERCENT = percent(
            "phantomEquipment.sword.corelessDamagePercent", 25.0,
            "Per-inserted-sword base damage share when no core is required.");
    /**
     * Also built by the percent helper, so the recharge threshold is limited to 0..100 like the
     * damage shares.
     */
    public static final ModConfigSpec.DoubleValue PHANTOM_SWORD_MINIMUM_ATTACK_STRENGTH_PERCENT = percent(
            "phantomEquipment.sword.minimumAttackStrengthPercent", 70.0,
            "Minimum vanilla attack recharge required to trigger phantom swords.");
    /**
     * 0..40 ticks; 0 turns off the extra interval.
     */
    public static final ModConfigSpec.IntValue PHANTOM_SWORD_MINIMUM_TRIGGER_INTERVAL_TICKS = BUILDER
            .comment("Optional extra interval between independent phantom sword sequences after the captured attack-strength requirement passes; 0 disables this extra throttle.")
            .defineInRange("phantomEquipment.sword.minimumTriggerIntervalTicks", 0, 0, 40);
    /**
     * 0..10 ticks between successive swords in one sequence.
     */
    public static final ModConfigSpec.IntValue PHANTOM_SWORD_SHOT_INTERVAL_TICKS = BUILDER
            .comment("Delay between successive phantom swords in a multi-settlement sequence.")
            .defineInRange("phantomEquipment.sword.shotIntervalTicks", 3, 0, 10);
    public static final ModConfigSpec.DoubleValue PRIMARY_PHANTOM_BOW_SCALE_PERCENT = percent(
            "phantomEquipment.bow.primaryDamagePercent", 10.0,
            "Final multiplier applied independently to each retained projectile's natural damage from each inserted bow for the Primary core.");
    public static final ModConfigSpec.DoubleValue INTERMEDIATE_PHANTOM_BOW_SCALE_PERCENT = percent(
            "phantomEquipment.bow.intermediateDamagePercent", 18.0,
            "Final multiplier applied independently to each retained projectile's natural damage from each inserted bow for the Intermediate core.");
    public static final ModConfigSpec.DoubleValue ADVANCED_PHANTOM_BOW_SCALE_PERCENT = percent(
            "phantomEquipment.bow.advancedDamagePercent", 25.0,
            "Final multiplier applied independently to each retained projectile's natural damage from each inserted bow for the Advanced core.");
    public static final ModConfigSpec.DoubleValue CORELESS_PHANTOM_BOW_SCALE_PERCENT = percent(
            "phantomEquipment.bow.corelessDamagePercent", 25.0,
            "Final multiplier applied independently to each retained projectile's natural damage from each inserted bow when no core is required.");
    /**
     * Range 0..100 from the percent helper; per the spec text the same charge value is both the
     * trigger threshold test and a damage multiplier.
     */
    public static final ModConfigSpec.DoubleValue PHANTOM_BOW_MINIMUM_CHARGE_PERCENT = percent(
            "phantomEquipment.bow.minimumChargePercent", 70.0,
            "Minimum captured source-bow charge-power multiplier required for a real projectile hit to trigger Phantom Bows. Each triggered Phantom projectile's natural damage is additionally multiplied by the same charge-power value.");
    /**
     * Defaults to 4 ticks, where the sword counterpart defaults to 0, so bow volleys are throttled
     * unless this is set to 0.
     */
    public static final ModConfigSpec.IntValue PHANTOM_BOW_MINIMUM_TRIGGER_INTERVAL_TICKS = BUILDER
            .comment("Minimum interval between phantom bow volleys from one player; prevents multishot and very fast bows from multiplying volleys.")
            .defineInRange("phantomEquipment.bow.minimumTriggerIntervalTicks", 4, 0, 40);
    /**
     * The bow migration from below schema version 1 rewrites a stored value of exactly 1 to 3;
     * every other value, including 0, is kept.
     */
    public static final ModConfigSpec.IntValue PHANTOM_BOW_SHOT_INTERVAL_TICKS = BUILDER
            .comment("Delay between successive stored bows in interval mode. Whole-volley mode ignores this value and changes launch timing only; every real projectile still resolves its own natural damage independently.")
            .defineInRange("phantomEquipment.bow.shotIntervalTicks", 3, 0, 10);
    /**
     * Built only after every define above, so it contains all the keys in declaration order;
     * reloadExternalRules compares event specs against this instance by identity.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Legacy configuration authority values; only the migration of old config files still reads them.
     */
    public enum ConfigAuthority {
        /**
         * Only these two values exist; the many legacy spellings accepted by isConfigAuthorityName
         * all collapse onto WORLD_SAVED or GLOBAL_OVERRIDE during migration.
         */
        WORLD_SAVED,
        GLOBAL_OVERRIDE;

        /**
         * Lower-cases with Locale.ROOT so the stored text is independent of the default locale;
         * the enum constants are written in their canonical underscore form.
         */
        public String serializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public enum ConfigTarget {
        GLOBAL,
        WORLD;

        public String serializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Stored via serializedName, so READ_ONLY is written as read_only, which configEditMode maps
     * back to this constant.
     */
    public enum ConfigEditMode {
        HIDDEN,
        READ_ONLY,
        OPERATOR,
        EVERYONE;

        public String serializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public enum CreateWorldConfigMode {
        HIDDEN,
        BASIC,
        FULL;

        /**
         * Only HIDDEN suppresses the entry point; shouldShowCreateWorldConfigButton also consults
         * the policy lock state.
         */
        public boolean showsEntryPoint() {
            return this != HIDDEN;
        }

        /**
         * Only FULL shows the advanced page; BASIC and HIDDEN both return false.
         */
        public boolean showsAdvancedRules() {
            return this == FULL;
        }

        public String serializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Immutable bundle of the four management values, compared with record equals when deciding
     * whether a write changes anything.
     */
    public record ManagementSettings(
            ConfigEditMode editMode,
            int worldEditPermissionLevel,
            int globalEditPermissionLevel,
            CreateWorldConfigMode createWorldConfigMode
    ) {
        /**
         * Null modes throw NullPointerException with the component name, and both levels are
         * clamped into 2..4, so 1 becomes 2 and 7 becomes 4; equals therefore compares already
         * clamped levels.
         */
        public ManagementSettings {
            Objects.requireNonNull(editMode, "editMode");
            Objects.requireNonNull(createWorldConfigMode, "createWorldConfigMode");
            worldEditPermissionLevel = Math.max(2, Math.min(4, worldEditPermissionLevel));
            globalEditPermissionLevel = Math.max(2, Math.min(4, globalEditPermissionLevel));
        }

        /**
         * Mirrors the spec defaults (operator, 2, 4, basic); acceptedManagementSettings falls back
         * to it when no current settings are supplied.
         */
        public static ManagementSettings defaults() {
            return new ManagementSettings(
                    ConfigEditMode.OPERATOR,
                    2,
                    4,
                    CreateWorldConfigMode.BASIC);
        }

        /**
         * Joins the four values with '|', for example operator|2|4|basic for the defaults; the
         * levels used are the clamped ones.
         */
        public String fingerprint() {
            return editMode.serializedName() + '|' + worldEditPermissionLevel + '|' + globalEditPermissionLevel + '|'
                    + createWorldConfigMode.serializedName();
        }
    }

    /**
     * Returns the constant regardless of the stored CONFIG_AUTHORITY text.
     */
    public static ConfigAuthority configAuthority() {
        return ConfigAuthority.WORLD_SAVED;
    }

    /**
     * The stored text is trimmed and lower-cased before matching; "operator" and any other
     * unmatched value fall into the default branch, so OPERATOR is also the result for unexpected
     * input.
     */
    public static ConfigEditMode configEditMode() {
        return switch (CONFIG_EDIT_MODE.get().trim().toLowerCase(java.util.Locale.ROOT)) {
            case "hidden" -> ConfigEditMode.HIDDEN;
            case "read_only", "readonly", "read-only" -> ConfigEditMode.READ_ONLY;
            case "everyone", "all" -> ConfigEditMode.EVERYONE;
            default -> ConfigEditMode.OPERATOR;
        };
    }

    /**
     * Same lenient parsing: "Off", " NONE " and "hidden" all give HIDDEN; "basic" and any
     * unmatched text give BASIC.
     */
    public static CreateWorldConfigMode createWorldConfigMode() {
        return switch (CREATE_WORLD_CONFIG_MODE.get().trim().toLowerCase(java.util.Locale.ROOT)) {
            case "hidden", "off", "none" -> CreateWorldConfigMode.HIDDEN;
            case "full", "advanced" -> CreateWorldConfigMode.FULL;
            default -> CreateWorldConfigMode.BASIC;
        };
    }

    /**
     * Returns copy() of the shared snapshot; callers that only read should prefer
     * externalRulesView, which returns the cached snapshot itself.
     */
    public static PhantomEquipmentRules externalRules() {
        return externalRulesView().copy();
    }

    /**
     * Double-checked lazy initialization: the unlocked read handles the common case, and under the
     * class lock the field is re-read so only the first caller migrates and builds the snapshot.
     * migrateExternalConfig is static synchronized on the same class monitor, which the holding
     * thread re-enters without blocking. Migration runs before fromExternalConfig so the snapshot
     * is built from upgraded values.
     */
    public static PhantomEquipmentRules externalRulesView() {
        PhantomEquipmentRules snapshot = cachedExternalRules;
        if (snapshot == null) {
            synchronized (PhantomEquipmentConfig.class) {
                snapshot = cachedExternalRules;
                if (snapshot == null) {
                    migrateExternalConfig();
                    snapshot = PhantomEquipmentRules.fromExternalConfig().readOnlySnapshot();
                    cachedExternalRules = snapshot;
                }
            }
        }
        return snapshot;
    }

    /**
     * Registered for the loading event; shares reloadExternalRules with the reloading handler.
     */
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        reloadExternalRules(event);
    }

    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        reloadExternalRules(event);
    }

    /**
     * Events for any other spec are ignored. Migration runs first so the snapshot reflects
     * upgraded values, then the snapshot is replaced and the revision raised before online players
     * are refreshed. When a server is running, the refresh is queued with server.execute so it
     * runs on the server thread whatever thread delivered the event; with no server only the cache
     * and revision change.
     */
    private static void reloadExternalRules(ModConfigEvent event) {
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        migrateExternalConfig();
        cachedExternalRules = PhantomEquipmentRules.fromExternalConfig().readOnlySnapshot();
        GLOBAL_REVISION.incrementAndGet();
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            server.execute(() -> net.solvolin.phantomequipment.config.PhantomEquipmentRuleService.refreshOnlinePlayers(server));
        }
    }

    /**
     * Synchronized on the class so concurrent first reads and events cannot interleave steps.
     * Legacy weapon durability values are normalized before the version check, so that rewrite
     * happens in both branches. A current file takes the short branch and saves only when
     * something changed; an older file runs each version-gated step in ascending order, then
     * always sets the current version and saves.
     */
    private static synchronized void migrateExternalConfig() {
        int version = EXTERNAL_SCHEMA_VERSION.get();
        boolean legacyAuthorityNeedsNormalization = !CONFIG_AUTHORITY.get().trim()
                .equalsIgnoreCase(ConfigAuthority.WORLD_SAVED.serializedName());
        boolean legacySwordDurabilityNeedsNormalization = normalizeLegacyWeaponDurabilityMode(PHANTOM_SWORD_DURABILITY_MODE);
        boolean legacyBowDurabilityNeedsNormalization = normalizeLegacyWeaponDurabilityMode(PHANTOM_BOW_DURABILITY_MODE);
        boolean legacyWeaponDurabilityNeedsNormalization = legacySwordDurabilityNeedsNormalization
                || legacyBowDurabilityNeedsNormalization;

        // Current-schema path: advanced rules are canonicalized and the authority normalized, but
        // no version-gated step runs. saveSpec is called only if at least one of the three
        // normalizations reported a change, so an unchanged file is not rewritten on each load.
        if (version >= CURRENT_EXTERNAL_SCHEMA_VERSION) {
            boolean legacyAdvancedRulesNeedNormalization = canonicalizeLegacyAdvancedRuleAliases();
            if (legacyAuthorityNeedsNormalization) {
                CONFIG_AUTHORITY.set(ConfigAuthority.WORLD_SAVED.serializedName());
            }
            if (legacyAuthorityNeedsNormalization || legacyWeaponDurabilityNeedsNormalization
                    || legacyAdvancedRulesNeedNormalization) {
                saveSpec();
            }
            return;
        }

        if (version < 1 && PHANTOM_BOW_SHOT_INTERVAL_TICKS.get() == 1) {
            PHANTOM_BOW_SHOT_INTERVAL_TICKS.set(3);
        }
        // The three hidden-override spellings also set the edit mode and create-world mode to
        // hidden. Because the version-below-8 step later sets the authority to world_saved anyway,
        // a file upgraded from below 3 ends with authority world_saved while keeping the hidden
        // edit and create-world modes.
        if (version < 3) {
            String legacyAuthority = CONFIG_AUTHORITY.get().trim().toLowerCase(java.util.Locale.ROOT);
            if (legacyAuthority.equals("global_hidden") || legacyAuthority.equals("globalhidden")
                    || legacyAuthority.equals("hidden_override")) {
                CONFIG_AUTHORITY.set(ConfigAuthority.GLOBAL_OVERRIDE.serializedName());
                CONFIG_EDIT_MODE.set(ConfigEditMode.HIDDEN.serializedName());
                CREATE_WORLD_CONFIG_MODE.set(CreateWorldConfigMode.HIDDEN.serializedName());
            } else {
                CONFIG_AUTHORITY.set(configAuthority().serializedName());
            }
        }
        // The casts to List<String> are unchecked; they rely on the list validators having
        // admitted only String elements.
        if (version < 6) {
            DEFAULT_ARMOR_MOD_LIMIT.set(PhantomEquipmentRules.legacyArmorPiecesToSets(DEFAULT_ARMOR_MOD_LIMIT.get()));
            PHANTOM_EQUIPMENT_MOD_LIMITS.set(PhantomEquipmentRules.migrateLegacyPieceBasedModLimits(
                    (List<String>) PHANTOM_EQUIPMENT_MOD_LIMITS.get()));
        }
        if (version < 8) {
            CONFIG_AUTHORITY.set(ConfigAuthority.WORLD_SAVED.serializedName());
        }
        if (version < 9) {
            BLOCKED_ITEM_SELECTORS.set(PhantomEquipmentRules.withDefaultBlockedItemSelectors(
                    (List<String>) BLOCKED_ITEM_SELECTORS.get()));
        }
        // The per-family values are overwritten, not merged: a file below version 11 ends with all
        // three vanilla switches equal to the legacy shared one, and both main-hand switches equal
        // to the legacy shared enchantment switch.
        if (version < 11) {
            boolean allowVanilla = LEGACY_ALLOW_VANILLA_EQUIPMENT.get();
            ALLOW_VANILLA_ARMOR.set(allowVanilla);
            ALLOW_VANILLA_SWORD.set(allowVanilla);
            ALLOW_VANILLA_BOW.set(allowVanilla);

            boolean inheritMainHand = LEGACY_INHERIT_MAIN_HAND_ENCHANTMENTS.get();
            INHERIT_MAIN_HAND_SWORD_ENCHANTMENTS.set(inheritMainHand);
            INHERIT_MAIN_HAND_BOW_ENCHANTMENTS.set(inheritMainHand);
        }
        // OR merge: a family ends enabled if its current key or either legacy core/coreless key
        // was true; for example false, true, false gives true.
        if (version < 12) {
            USE_FULL_STACK_ENHANCEMENTS_ARMOR.set(USE_FULL_STACK_ENHANCEMENTS_ARMOR.get()
                    || LEGACY_USE_FULL_STACK_ATTRIBUTES_WITH_ARMOR_CORE.get()
                    || LEGACY_USE_FULL_STACK_ATTRIBUTES_WITHOUT_ARMOR_CORE.get());
            USE_FULL_STACK_ENHANCEMENTS_SWORD.set(USE_FULL_STACK_ENHANCEMENTS_SWORD.get()
                    || LEGACY_USE_FULL_STACK_ENHANCEMENTS_WITH_SWORD_CORE.get()
                    || LEGACY_USE_FULL_STACK_ENHANCEMENTS_WITHOUT_SWORD_CORE.get());
            USE_FULL_STACK_ENHANCEMENTS_BOW.set(USE_FULL_STACK_ENHANCEMENTS_BOW.get()
                    || LEGACY_USE_FULL_STACK_ENHANCEMENTS_WITH_BOW_CORE.get()
                    || LEGACY_USE_FULL_STACK_ENHANCEMENTS_WITHOUT_BOW_CORE.get());
        }
        // Runs for every file below the current schema, after the version-gated steps, so the mask
        // is normalized even when no earlier step touched it.
        MOD_SPECIFIC_COMPATIBILITY_MASK.set(migrateModSpecificCompatibilityMask(
                version, MOD_SPECIFIC_COMPATIBILITY_MASK.get()));
        // Its change report is not needed here because saveSpec runs unconditionally just below.
        canonicalizeLegacyAdvancedRuleAliases();
        // Set last, just before saving, so the stored version claims completion only after all the
        // steps above have run.
        EXTERNAL_SCHEMA_VERSION.set(CURRENT_EXTERNAL_SCHEMA_VERSION);
        saveSpec();
    }

    /**
     * For schemas below 16 the SLASHBLADE_SWORD_ADMISSION_GUARD bit is OR-ed in, so a version-15
     * file with that bit cleared gets it set; the result always passes through normalizeMask, for
     * current versions too.
     */
    static int migrateModSpecificCompatibilityMask(int externalSchemaVersion, int mask) {
        int migrated = mask;
        if (externalSchemaVersion < 16) {
            migrated |= PhantomModSpecificCompatibility.SLASHBLADE_SWORD_ADMISSION_GUARD.bit();
        }
        return PhantomModSpecificCompatibility.normalizeMask(migrated);
    }

    /**
     * Rewrites the stored advanced-rule lists and compatibility mask into the canonical form produced by
     * {@link PhantomEquipmentRules}; returns whether any stored value changed.
     */
    static boolean canonicalizeLegacyAdvancedRuleAliases() {
        // Each stored list is copied into a plain String list with nulls dropped, then passed
        // through the pure overload. Only the blocked mod ids, mod item rules, blocked selectors,
        // item limits and mask are compared and written back; the other inputs are supplied so the
        // rules object is filled in when those values are derived.
        CanonicalAdvancedRuleAliases canonical = canonicalizeLegacyAdvancedRuleAliases(
                new AdvancedRuleAliasInput(
                        copyConfigStrings(PHANTOM_EQUIPMENT_ALLOWED_MOD_IDS.get()),
                        copyConfigStrings(PHANTOM_EQUIPMENT_BLOCKED_MOD_IDS.get()),
                        copyConfigStrings(ALLOWED_ITEM_SELECTORS.get()),
                        copyConfigStrings(BLOCKED_ITEM_SELECTORS.get()),
                        copyConfigStrings(MOD_ITEM_RULES.get()),
                        copyConfigStrings(PHANTOM_EQUIPMENT_MOD_LIMITS.get()),
                        DEFAULT_ITEM_LIMIT.get(),
                        copyConfigStrings(ITEM_LIMITS.get()),
                        MOD_SPECIFIC_COMPATIBILITY_MASK.get()));
        // Accumulates with |= rather than || so every setter still runs after an earlier one has
        // reported a change; short-circuiting would leave later lists uncanonicalized.
        boolean changed = false;
        changed |= setCanonicalStringList(PHANTOM_EQUIPMENT_BLOCKED_MOD_IDS, canonical.blockedModIds());
        changed |= setCanonicalStringList(MOD_ITEM_RULES, canonical.modItemRules());
        changed |= setCanonicalStringList(BLOCKED_ITEM_SELECTORS, canonical.blockedItemSelectors());
        changed |= setCanonicalStringList(ITEM_LIMITS, canonical.itemLimits());
        int canonicalMask = canonical.compatibilityMask();
        if (MOD_SPECIFIC_COMPATIBILITY_MASK.get() != canonicalMask) {
            MOD_SPECIFIC_COMPATIBILITY_MASK.set(canonicalMask);
            changed = true;
        }

        return changed;
    }

    /**
     * Has no access to the spec: a fresh PhantomEquipmentRules receives every input through its
     * setters, and the values are read back only after all setters have run, so any entry a setter
     * moves into another list shows up in the result. Null input throws NullPointerException.
     */
    static CanonicalAdvancedRuleAliases canonicalizeLegacyAdvancedRuleAliases(AdvancedRuleAliasInput input) {
        Objects.requireNonNull(input, "input");
        PhantomEquipmentRules canonical = new PhantomEquipmentRules();
        canonical.setAllowedModIds(input.allowedModIds());
        canonical.setBlockedModIds(input.blockedModIds());
        canonical.setAllowedItemSelectors(input.allowedItemSelectors());
        canonical.setBlockedItemSelectors(input.blockedItemSelectors());
        canonical.setModItemRules(input.modItemRules());
        canonical.setModLimits(input.modLimits());
        canonical.setDefaultItemLimit(input.defaultItemLimit());
        canonical.setItemLimits(input.itemLimits());
        canonical.setModSpecificCompatibilityMask(input.compatibilityMask());

        return new CanonicalAdvancedRuleAliases(
                canonical.blockedModIds(),
                canonical.modItemRules(),
                canonical.blockedItemSelectors(),
                canonical.itemLimits(),
                canonical.defaultItemLimit(),
                canonical.modSpecificCompatibilityMask());
    }

    /**
     * List.equals compares elements in order regardless of list implementation, so a stored list
     * equal to the canonical one is left alone and reported unchanged; a mere reordering counts as
     * a change.
     */
    private static boolean setCanonicalStringList(ModConfigSpec.ConfigValue<List<? extends String>> target,
                                                 List<String> canonical) {
        if (target.get().equals(canonical)) {
            return false;
        }
        target.set(canonical);
        return true;
    }

    /**
     * Null or empty input yields List.of(); otherwise null elements are dropped and Stream.toList
     * returns an unmodifiable list.
     */
    private static List<String> copyConfigStrings(List<? extends String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        return values.stream()
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .toList();
    }

    /**
     * Package-private input for the pure canonicalization overload.
     */
    record AdvancedRuleAliasInput(
            List<String> allowedModIds,
            List<String> blockedModIds,
            List<String> allowedItemSelectors,
            List<String> blockedItemSelectors,
            List<String> modItemRules,
            List<String> modLimits,
            int defaultItemLimit,
            List<String> itemLimits,
            int compatibilityMask
    ) {
        /**
         * Null lists become empty and the rest are copied with List.copyOf, which is unmodifiable
         * and rejects null elements; copyConfigStrings has already removed nulls from spec-derived
         * input.
         */
        AdvancedRuleAliasInput {
            allowedModIds = PhantomEquipmentConfig.immutableStrings(allowedModIds);
            blockedModIds = PhantomEquipmentConfig.immutableStrings(blockedModIds);
            allowedItemSelectors = PhantomEquipmentConfig.immutableStrings(allowedItemSelectors);
            blockedItemSelectors = PhantomEquipmentConfig.immutableStrings(blockedItemSelectors);
            modItemRules = PhantomEquipmentConfig.immutableStrings(modItemRules);
            modLimits = PhantomEquipmentConfig.immutableStrings(modLimits);
            itemLimits = PhantomEquipmentConfig.immutableStrings(itemLimits);
        }
    }

    /**
     * Package-private result of the pure canonicalization; its compact constructor gives the same
     * null-to-empty, immutable-copy guarantee for the four lists.
     */
    record CanonicalAdvancedRuleAliases(
            List<String> blockedModIds,
            List<String> modItemRules,
            List<String> blockedItemSelectors,
            List<String> itemLimits,
            int defaultItemLimit,
            int compatibilityMask
    ) {
        CanonicalAdvancedRuleAliases {
            blockedModIds = PhantomEquipmentConfig.immutableStrings(blockedModIds);
            modItemRules = PhantomEquipmentConfig.immutableStrings(modItemRules);
            blockedItemSelectors = PhantomEquipmentConfig.immutableStrings(blockedItemSelectors);
            itemLimits = PhantomEquipmentConfig.immutableStrings(itemLimits);
        }
    }

    /**
     * Shared by both record constructors: null becomes List.of(), anything else List.copyOf.
     */
    private static List<String> immutableStrings(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }

    /**
     * The externalRulesView call is made for its side effect: it guarantees migration has run
     * before the management values are read, so legacy values such as a pre-version-3 hidden
     * override are already translated.
     */
    public static ManagementSettings managementSettings() {
        externalRulesView();
        return new ManagementSettings(
                configEditMode(),
                CONFIG_EDIT_PERMISSION_LEVEL.get(),
                GLOBAL_CONFIG_EDIT_PERMISSION_LEVEL.get(),
                createWorldConfigMode());
    }

    public static PhantomEquipmentRules effectiveRules(MinecraftServer server) {
        return effectiveRulesView(server).copy();
    }

    /**
     * A null server falls back to the global snapshot. Otherwise the world saved data receives the
     * global snapshot, the global revision, the current lock state and the policy revision, and
     * returns the view to use.
     */
    public static PhantomEquipmentRules effectiveRulesView(MinecraftServer server) {
        if (server == null) {
            return externalRulesView();
        }
        return PhantomEquipmentRulesSavedData.get(server).effectiveRulesView(
                externalRulesView(), globalRevision(), PhantomEquipmentPolicy.state(), PhantomEquipmentPolicy.revision());
    }

    public static PhantomEquipmentRules effectiveRules(LivingEntity entity) {
        return effectiveRulesView(entity).copy();
    }

    /**
     * On the client, rules supplied through PhantomEquipmentClientStateBridge win when non-null.
     * Otherwise the lookup continues with entity.getServer(), and a null server yields the global
     * snapshot; a null entity gets the global snapshot directly.
     */
    public static PhantomEquipmentRules effectiveRulesView(LivingEntity entity) {
        if (entity == null) {
            return externalRulesView();
        }
        if (entity.level().isClientSide()) {
            PhantomEquipmentRules clientRules = PhantomEquipmentClientStateBridge.rulesView(entity);
            if (clientRules != null) {
                return clientRules;
            }
        }
        return effectiveRulesView(entity.getServer());
    }

    /**
     * mergeAccepted combines the request with the current snapshot under the policy lock state.
     * Equal fingerprints mean nothing accepted differs, so there is no write and no revision bump.
     * On a change, the snapshot is rebuilt from the spec after saving rather than taken from the
     * accepted object, so the cache holds what the spec values now contain.
     */
    public static void writeExternalRules(PhantomEquipmentRules rules) {
        PhantomEquipmentRules current = externalRulesView();
        PhantomEquipmentRules accepted = net.solvolin.phantomequipment.config.PhantomEquipmentRuleSections.mergeAccepted(
                current, rules, PhantomEquipmentPolicy.state());
        if (current.fingerprint().equals(accepted.fingerprint())) {
            return;
        }
        applyExternalRules(accepted);
        saveSpec();
        cachedExternalRules = PhantomEquipmentRules.fromExternalConfig().readOnlySnapshot();
        GLOBAL_REVISION.incrementAndGet();
    }

    /**
     * acceptedManagementSettings may keep the current values when management is locked, and record
     * equals then detects a no-op. The rules snapshot is not rebuilt here; only the spec values,
     * the file and the revision change.
     */
    public static void writeManagementSettings(ManagementSettings settings) {
        ManagementSettings current = managementSettings();
        ManagementSettings accepted = acceptedManagementSettings(current, settings);
        if (current.equals(accepted)) {
            return;
        }
        applyManagementSettings(accepted);
        saveSpec();
        GLOBAL_REVISION.incrementAndGet();
    }

    /**
     * Combined form of the two writes above: both merges run against the current state first, and
     * the call returns only when neither part changed. Otherwise both parts are applied, the file
     * is saved once, the snapshot is rebuilt and the revision is raised once.
     */
    public static void writeConfiguration(PhantomEquipmentRules rules, ManagementSettings settings) {
        PhantomEquipmentRules currentRules = externalRulesView();
        ManagementSettings currentManagement = managementSettings();
        PhantomEquipmentRules acceptedRules = net.solvolin.phantomequipment.config.PhantomEquipmentRuleSections.mergeAccepted(
                currentRules, rules, PhantomEquipmentPolicy.state());
        ManagementSettings acceptedManagement = acceptedManagementSettings(currentManagement, settings);
        if (currentRules.fingerprint().equals(acceptedRules.fingerprint())
                && currentManagement.equals(acceptedManagement)) {
            return;
        }
        applyExternalRules(acceptedRules);
        applyManagementSettings(acceptedManagement);
        saveSpec();
        cachedExternalRules = PhantomEquipmentRules.fromExternalConfig().readOnlySnapshot();
        GLOBAL_REVISION.incrementAndGet();
    }

    public static long globalRevision() {
        return GLOBAL_REVISION.get();
    }

    /**
     * Copies every rule value from the rules object into its spec key in memory; the legacy keys
     * and schema version are untouched. Saving and rebuilding the snapshot are left to the caller.
     */
    private static void applyExternalRules(PhantomEquipmentRules rules) {
        Objects.requireNonNull(rules, "rules");
        KEEP_PHANTOM_EQUIPMENT_ON_DEATH.set(rules.keepPhantomEquipmentOnDeath());
        PHANTOM_EQUIPMENT_ALLOWED_MOD_IDS.set(rules.allowedModIds());
        PHANTOM_EQUIPMENT_BLOCKED_MOD_IDS.set(rules.blockedModIds());
        ALLOW_VANILLA_ARMOR.set(rules.allowVanillaEquipment(PhantomEquipmentKind.ARMOR));
        ALLOW_VANILLA_SWORD.set(rules.allowVanillaEquipment(PhantomEquipmentKind.SWORD));
        ALLOW_VANILLA_BOW.set(rules.allowVanillaEquipment(PhantomEquipmentKind.BOW));
        ITEM_FILTER_MODE.set(rules.itemFilterMode().serializedName());
        ALLOWED_ITEM_SELECTORS.set(rules.allowedItemSelectors());
        BLOCKED_ITEM_SELECTORS.set(rules.blockedItemSelectors());
        MOD_ITEM_RULES.set(rules.modItemRules());
        ARMOR_DUPLICATE_POLICY.set(rules.armorDuplicatePolicy().serializedName());
        ALLOW_DUPLICATE_ARMOR_ITEMS.set(rules.allowDuplicateArmorItems());
        SWORD_DUPLICATE_POLICY.set(rules.swordDuplicatePolicy().serializedName());
        BOW_DUPLICATE_POLICY.set(rules.bowDuplicatePolicy().serializedName());
        COUNT_WORN_ARMOR_TOWARD_LIMIT.set(rules.countWornArmorTowardLimit());
        COUNT_HELD_SWORD_TOWARD_LIMIT.set(rules.countHeldSwordTowardLimit());
        COUNT_HELD_BOW_TOWARD_LIMIT.set(rules.countHeldBowTowardLimit());
        DEFAULT_ARMOR_MOD_LIMIT.set(rules.defaultArmorModLimit());
        DEFAULT_SWORD_MOD_LIMIT.set(rules.defaultSwordModLimit());
        DEFAULT_BOW_MOD_LIMIT.set(rules.defaultBowModLimit());
        PHANTOM_EQUIPMENT_MOD_LIMITS.set(rules.modLimits());
        DEFAULT_ITEM_LIMIT.set(rules.defaultItemLimit());
        ITEM_LIMITS.set(rules.itemLimits());
        MOD_SPECIFIC_COMPATIBILITY_MASK.set(rules.modSpecificCompatibilityMask());
        ARMOR_PRIMARY_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.PRIMARY));
        ARMOR_INTERMEDIATE_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.INTERMEDIATE));
        ARMOR_ADVANCED_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.ADVANCED));
        SWORD_PRIMARY_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.PRIMARY));
        SWORD_INTERMEDIATE_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.INTERMEDIATE));
        SWORD_ADVANCED_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.SWORD, PhantomEquipmentTier.ADVANCED));
        BOW_PRIMARY_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.PRIMARY));
        BOW_INTERMEDIATE_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.INTERMEDIATE));
        BOW_ADVANCED_CORE_SLOT_COUNT.set(rules.coreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.ADVANCED));
        MAX_ARMOR_SLOTS_PER_PART.set(rules.maxArmorSlotsPerPart());
        MAX_SWORD_SLOTS.set(rules.maxSwordSlots());
        MAX_BOW_SLOTS.set(rules.maxBowSlots());
        REQUIRE_PHANTOM_ARMOR_CORE.set(rules.requirePhantomArmorCore());
        PRIMARY_PHANTOM_ARMOR_SCALE_PERCENT.set(rules.primaryPhantomArmorScalePercent());
        INTERMEDIATE_PHANTOM_ARMOR_SCALE_PERCENT.set(rules.intermediatePhantomArmorScalePercent());
        ADVANCED_PHANTOM_ARMOR_SCALE_PERCENT.set(rules.advancedPhantomArmorScalePercent());
        CORELESS_PHANTOM_ARMOR_SCALE_PERCENT.set(rules.corelessPhantomArmorScalePercent());
        USE_FULL_STACK_ENHANCEMENTS_ARMOR.set(rules.usesFullStackEnhancements(PhantomEquipmentKind.ARMOR));
        USE_FULL_STACK_ENHANCEMENTS_SWORD.set(rules.usesFullStackEnhancements(PhantomEquipmentKind.SWORD));
        USE_FULL_STACK_ENHANCEMENTS_BOW.set(rules.usesFullStackEnhancements(PhantomEquipmentKind.BOW));
        ALLOW_PHANTOM_SWORD_IMPACT_FEEDBACK.set(rules.allowPhantomSwordImpactFeedback());
        ALLOW_PHANTOM_BOW_IMPACT_FEEDBACK.set(rules.allowPhantomBowImpactFeedback());
        PHANTOM_ARMOR_ENABLED.set(rules.armorEnabled());
        PHANTOM_SWORD_ENABLED.set(rules.swordEnabled());
        PHANTOM_BOW_ENABLED.set(rules.bowEnabled());
        REQUIRE_PHANTOM_SWORD_CORE.set(rules.requirePhantomSwordCore());
        REQUIRE_PHANTOM_BOW_CORE.set(rules.requirePhantomBowCore());
        INHERIT_MAIN_HAND_SWORD_ENCHANTMENTS.set(rules.inheritMainHandEnchantments(PhantomEquipmentKind.SWORD));
        INHERIT_MAIN_HAND_BOW_ENCHANTMENTS.set(rules.inheritMainHandEnchantments(PhantomEquipmentKind.BOW));
        INHERIT_MAIN_HAND_SWORD_DURABILITY_ENCHANTMENTS.set(rules.inheritMainHandDurabilityEnchantments(PhantomEquipmentKind.SWORD));
        INHERIT_MAIN_HAND_BOW_DURABILITY_ENCHANTMENTS.set(rules.inheritMainHandDurabilityEnchantments(PhantomEquipmentKind.BOW));
        INHERIT_WORN_ARMOR_DURABILITY_ENCHANTMENTS.set(rules.inheritWornArmorDurabilityEnchantments());
        ALLOW_ANY_ITEM_IN_PHANTOM_SWORD_SLOTS.set(rules.allowAnyItemInPhantomSwordSlots());
        PHANTOM_ARMOR_DURABILITY_MODE.set(rules.armorDurabilityMode().serializedName());
        PHANTOM_SWORD_DURABILITY_MODE.set(rules.swordDurabilityMode().serializedName());
        PHANTOM_BOW_DURABILITY_MODE.set(rules.bowDurabilityMode().serializedName());
        PRIMARY_PHANTOM_SWORD_SCALE_PERCENT.set(rules.primaryPhantomSwordScalePercent());
        INTERMEDIATE_PHANTOM_SWORD_SCALE_PERCENT.set(rules.intermediatePhantomSwordScalePercent());
        ADVANCED_PHANTOM_SWORD_SCALE_PERCENT.set(rules.advancedPhantomSwordScalePercent());
        CORELESS_PHANTOM_SWORD_SCALE_PERCENT.set(rules.corelessPhantomSwordScalePercent());
        PHANTOM_SWORD_MINIMUM_ATTACK_STRENGTH_PERCENT.set(rules.phantomSwordMinimumAttackStrengthPercent());
        PHANTOM_SWORD_MINIMUM_TRIGGER_INTERVAL_TICKS.set(rules.phantomSwordMinimumTriggerIntervalTicks());
        PHANTOM_SWORD_SHOT_INTERVAL_TICKS.set(rules.phantomSwordShotIntervalTicks());
        PRIMARY_PHANTOM_BOW_SCALE_PERCENT.set(rules.primaryPhantomBowScalePercent());
        INTERMEDIATE_PHANTOM_BOW_SCALE_PERCENT.set(rules.intermediatePhantomBowScalePercent());
        ADVANCED_PHANTOM_BOW_SCALE_PERCENT.set(rules.advancedPhantomBowScalePercent());
        CORELESS_PHANTOM_BOW_SCALE_PERCENT.set(rules.corelessPhantomBowScalePercent());
        PHANTOM_BOW_MINIMUM_CHARGE_PERCENT.set(rules.phantomBowMinimumChargePercent());
        PHANTOM_BOW_MINIMUM_TRIGGER_INTERVAL_TICKS.set(rules.phantomBowMinimumTriggerIntervalTicks());
        PHANTOM_BOW_SHOT_INTERVAL_TICKS.set(rules.phantomBowShotIntervalTicks());
    }

    /**
     * Also resets the authority to world_saved on every management write, so a stale legacy
     * authority cannot survive one.
     */
    private static void applyManagementSettings(ManagementSettings settings) {
        Objects.requireNonNull(settings, "settings");
        CONFIG_AUTHORITY.set(ConfigAuthority.WORLD_SAVED.serializedName());
        CONFIG_EDIT_MODE.set(settings.editMode().serializedName());
        CONFIG_EDIT_PERMISSION_LEVEL.set(settings.worldEditPermissionLevel());
        GLOBAL_CONFIG_EDIT_PERMISSION_LEVEL.set(settings.globalEditPermissionLevel());
        CREATE_WORLD_CONFIG_MODE.set(settings.createWorldConfigMode().serializedName());
    }

    /**
     * A null current falls back to defaults, and a null request means keep the current values.
     * When the MANAGEMENT group is locked, every field comes from the current settings: a request
     * for everyone/3/4/full against a locked operator/2/4/basic gives back operator/2/4/basic,
     * which the callers then treat as no change.
     */
    private static ManagementSettings acceptedManagementSettings(ManagementSettings current,
                                                                 ManagementSettings requested) {
        ManagementSettings resolvedCurrent = current == null ? ManagementSettings.defaults() : current;
        ManagementSettings resolvedRequested = requested == null ? resolvedCurrent : requested;
        PhantomEquipmentConfigLockState lockState = PhantomEquipmentPolicy.state();
        boolean managementLocked = lockState.isLocked(PhantomEquipmentConfigLockState.Group.MANAGEMENT);
        return new ManagementSettings(
                managementLocked ? resolvedCurrent.editMode() : resolvedRequested.editMode(),
                managementLocked ? resolvedCurrent.worldEditPermissionLevel() : resolvedRequested.worldEditPermissionLevel(),
                managementLocked ? resolvedCurrent.globalEditPermissionLevel() : resolvedRequested.globalEditPermissionLevel(),
                managementLocked ? resolvedCurrent.createWorldConfigMode() : resolvedRequested.createWorldConfigMode());
    }

    /**
     * An IllegalStateException from SPEC.save is logged as a warning instead of propagating, so
     * callers continue with the in-memory values already set.
     */
    private static void saveSpec() {
        try {
            SPEC.save();
        } catch (IllegalStateException exception) {
            PhantomEquipment.LOGGER.warn("Unable to save Phantom Equipment external config immediately.", exception);
        }
    }

    /**
     * Overloads without an entity consult only the global snapshot; the entity overloads below go
     * through effectiveRulesView and so see world overrides and client-side rules.
     */
    public static boolean isPhantomEquipmentModAllowed(String modId) {
        return externalRulesView().isPhantomEquipmentModAllowed(modId);
    }

    public static boolean isPhantomEquipmentModAllowed(String modId, PhantomEquipmentKind kind) {
        return externalRulesView().isPhantomEquipmentModAllowed(modId, kind);
    }

    public static boolean isPhantomEquipmentModAllowed(LivingEntity entity, String modId) {
        return effectiveRulesView(entity).isPhantomEquipmentModAllowed(modId);
    }

    public static boolean isPhantomEquipmentModAllowed(LivingEntity entity, String modId, PhantomEquipmentKind kind) {
        return effectiveRulesView(entity).isPhantomEquipmentModAllowed(modId, kind);
    }

    /**
     * Global snapshot only; there is no entity-aware variant of this lookup in this class.
     */
    public static PhantomEquipmentRules.DuplicatePolicy duplicatePolicy(PhantomEquipmentKind kind) {
        return externalRulesView().duplicatePolicy(kind);
    }

    public static boolean isDuplicatePolicyUnlimited(LivingEntity entity, PhantomEquipmentKind kind) {
        return effectiveRulesView(entity).isDuplicatePolicyUnlimited(kind);
    }

    /**
     * Single-line pass-throughs: the one without an entity reads the global snapshot, and each
     * entity form reads the effective view for that entity.
     */
    public static boolean requiresPhantomArmorCore() { return externalRulesView().requirePhantomArmorCore(); }
    public static boolean requiresPhantomArmorCore(LivingEntity entity) { return effectiveRulesView(entity).requirePhantomArmorCore(); }
    public static double corelessPhantomArmorScale(LivingEntity entity) { return effectiveRulesView(entity).corelessPhantomArmorScale(); }
    public static boolean useFullPhantomArmorStackAttributes(LivingEntity entity) { return effectiveRulesView(entity).useFullPhantomArmorStackAttributes(); }
    public static double primaryPhantomArmorScale(LivingEntity entity) { return effectiveRulesView(entity).primaryPhantomArmorScale(); }
    public static double intermediatePhantomArmorScale(LivingEntity entity) { return effectiveRulesView(entity).intermediatePhantomArmorScale(); }
    public static double advancedPhantomArmorScale(LivingEntity entity) { return effectiveRulesView(entity).advancedPhantomArmorScale(); }
    public static int phantomEquipmentModLimit(String modId) { return externalRulesView().phantomEquipmentModLimit(modId); }
    public static int phantomEquipmentModLimit(LivingEntity entity, String modId) { return effectiveRulesView(entity).phantomEquipmentModLimit(modId); }

    public static int phantomEquipmentModLimit(LivingEntity entity, String modId, PhantomEquipmentKind kind) {
        return effectiveRulesView(entity).phantomEquipmentModLimit(modId, kind);
    }

    /**
     * Shown only when the create-world mode is not hidden and the policy is either not fully
     * locked or fully locked with the NOTICE UI behavior.
     */
    public static boolean shouldShowCreateWorldConfigButton() {
        PhantomEquipmentConfigLockState lockState = PhantomEquipmentPolicy.state();
        return managementSettings().createWorldConfigMode().showsEntryPoint()
                && (!lockState.isFullyLocked()
                || lockState.uiBehavior() == PhantomEquipmentConfigLockState.UiBehavior.NOTICE);
    }

    /**
     * A full policy lock denies everyone, including sources without an entity. Otherwise
     * entity-less sources such as the server console may view. For OPERATOR mode the lower of the
     * two edit levels is required: with world level 2 and global level 4, a level-2 operator may
     * view.
     */
    public static boolean canViewConfig(net.minecraft.commands.CommandSourceStack source) {
        if (PhantomEquipmentPolicy.state().isFullyLocked()) {
            return false;
        }
        if (source.getEntity() == null) {
            return true;
        }
        return switch (configEditMode()) {
            case HIDDEN -> false;
            case READ_ONLY, EVERYONE -> true;
            case OPERATOR -> source.hasPermission(Math.min(
                    CONFIG_EDIT_PERMISSION_LEVEL.get(),
                    GLOBAL_CONFIG_EDIT_PERMISSION_LEVEL.get()));
        };
    }

    /**
     * HIDDEN and READ_ONLY block in-world edits for players. EVERYONE still requires the world
     * permission level, and Math.max keeps the required level at least 2 even if the stored value
     * were lower.
     */
    public static boolean canEditWorldConfig(net.minecraft.commands.CommandSourceStack source) {
        if (PhantomEquipmentPolicy.state().isFullyLocked()) {
            return false;
        }
        if (source.getEntity() == null) {
            return true;
        }
        return switch (configEditMode()) {
            case HIDDEN, READ_ONLY -> false;
            case OPERATOR, EVERYONE -> source.hasPermission(Math.max(2, CONFIG_EDIT_PERMISSION_LEVEL.get()));
        };
    }

    /**
     * Same gating as the world check, but against the global permission level, which defaults to
     * 4.
     */
    public static boolean canEditGlobalConfig(net.minecraft.commands.CommandSourceStack source) {
        if (PhantomEquipmentPolicy.state().isFullyLocked()) {
            return false;
        }
        if (source.getEntity() == null) {
            return true;
        }
        return switch (configEditMode()) {
            case HIDDEN, READ_ONLY -> false;
            case OPERATOR, EVERYONE -> source.hasPermission(Math.max(2, GLOBAL_CONFIG_EDIT_PERMISSION_LEVEL.get()));
        };
    }

    /**
     * Generic edit checks resolve to the world-override permission, never the stricter global one.
     */
    public static boolean canEditConfig(net.minecraft.commands.CommandSourceStack source) {
        return canEditWorldConfig(source);
    }

    /**
     * Validator for the legacy authority key: after trimming and lower-casing, any of these
     * spellings passes, and non-String values fail. Only the hidden-override spellings are treated
     * specially by migration.
     */
    private static boolean isConfigAuthorityName(Object value) {
        if (value instanceof String name) {
            String normalized = name.trim().toLowerCase(java.util.Locale.ROOT);
            return normalized.equals("world_saved") || normalized.equals("worldsaved")
                    || normalized.equals("world_create") || normalized.equals("worldcreate")
                    || normalized.equals("global_default") || normalized.equals("globaldefault")
                    || normalized.equals("default")
                    || normalized.equals("global_override") || normalized.equals("globaloverride")
                    || normalized.equals("override") || normalized.equals("external")
                    || normalized.equals("global_hidden") || normalized.equals("globalhidden")
                    || normalized.equals("hidden_override");
        }
        return false;
    }

    /**
     * Accepts exactly the spellings createWorldConfigMode understands, so validation and parsing
     * agree.
     */
    private static boolean isCreateWorldConfigModeName(Object value) {
        if (value instanceof String name) {
            String normalized = name.trim().toLowerCase(java.util.Locale.ROOT);
            return normalized.equals("hidden") || normalized.equals("off") || normalized.equals("none")
                    || normalized.equals("basic") || normalized.equals("full") || normalized.equals("advanced");
        }
        return false;
    }

    /**
     * Accepts exactly the spellings configEditMode maps, with operator handled by its default
     * branch.
     */
    private static boolean isConfigEditModeName(Object value) {
        if (value instanceof String name) {
            String normalized = name.trim().toLowerCase(java.util.Locale.ROOT);
            return normalized.equals("hidden") || normalized.equals("read_only") || normalized.equals("readonly")
                    || normalized.equals("read-only") || normalized.equals("operator")
                    || normalized.equals("everyone") || normalized.equals("all");
        }
        return false;
    }

    /**
     * Defines a durability key with default none and the shared isDurabilityModeName validator,
     * appending it to BUILDER at the point of the calling field's initializer.
     */
    private static ModConfigSpec.ConfigValue<String> durabilityMode(String path, String comment) {
        return BUILDER.comment(comment).define(path, "none", PhantomEquipmentRules::isDurabilityModeName);
    }

    /** Rewrites a legacy vanilla-like weapon durability value to per_item and reports whether it changed. */
    private static boolean normalizeLegacyWeaponDurabilityMode(ModConfigSpec.ConfigValue<String> value) {
        // Matching trims, lower-cases and turns hyphens into underscores, so "Vanilla-Like" and "
        // vanilla " both count and are rewritten to per_item. A null value or any other mode is
        // left alone and reported unchanged.
        String current = value.get();
        if (current == null) {
            return false;
        }
        String normalized = current.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_');
        if (!normalized.equals("vanilla_like") && !normalized.equals("vanillalike") && !normalized.equals("vanilla")) {
            return false;
        }
        value.set(PhantomEquipmentRules.DurabilityMode.PER_ITEM.serializedName());
        return true;
    }

    /**
     * Defines a percent key in 0..100 with the given default and comment, appended to BUILDER like
     * a direct define.
     */
    private static ModConfigSpec.DoubleValue percent(String path, double defaultValue, String comment) {
        return BUILDER.comment(comment).defineInRange(path, defaultValue, 0.0D, 100.0D);
    }

    /**
     * Private so the holder cannot be instantiated.
     */
    private PhantomEquipmentConfig() {
    }
}
