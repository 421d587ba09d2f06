package net.solvolin.phantomequipment.config;

import java.util.List;
import java.util.OptionalInt;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PhantomEquipmentRules {
    private boolean keepPhantomEquipmentOnDeath = true;
    /**
     * The "*" default allows every non-vanilla mod that is not blocked.
     */
    private List<String> allowedModIds = List.of("*");
    private List<String> blockedModIds = List.of();
    private boolean allowVanillaArmor = false;
    private boolean allowVanillaSword = false;
    private boolean allowVanillaBow = false;
    private ItemFilterMode itemFilterMode = ItemFilterMode.ALLOW_ALL;
    private List<String> allowedItemSelectors = List.of();
    private List<String> blockedItemSelectors = DEFAULT_BLOCKED_ITEM_SELECTORS;
    private List<String> modItemRules = List.of();
    /**
     * This is the parsed form of modItemRules, and item checks read only this list. The
     * fingerprint reads only the raw strings.
     */
    private List<PhantomEquipmentRuleSelectors.ModItemRule> parsedModItemRules = List.of();
    private DuplicatePolicy armorDuplicatePolicy = DuplicatePolicy.SAME_MOD_SET;
    private boolean allowDuplicateArmorItems = false;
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
     * This is the parsed form of modLimits, and all limit lookups read only this list.
     */
    private List<LimitEntry> parsedModLimits = List.of();
    /**
     * Zero or below means there is no default per-item limit.
     */
    private int defaultItemLimit = 0;
    private List<String> itemLimits = List.of();
    private int modSpecificCompatibilityMask =
            PhantomModSpecificCompatibility.allEnabledMask();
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
    private double primaryPhantomArmorScalePercent = 10.0D;
    private double intermediatePhantomArmorScalePercent = 18.0D;
    private double advancedPhantomArmorScalePercent = 25.0D;
    private double corelessPhantomArmorScalePercent = 25.0D;
    private boolean useFullStackEnhancementsArmor = false;
    private boolean useFullStackEnhancementsSword = false;
    private boolean useFullStackEnhancementsBow = false;
    private boolean allowPhantomSwordImpactFeedback = false;
    private boolean allowPhantomBowImpactFeedback = false;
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
    private boolean allowAnyItemInPhantomSwordSlots = false;
    private DurabilityMode armorDurabilityMode = DurabilityMode.NONE;
    private DurabilityMode swordDurabilityMode = DurabilityMode.NONE;
    private DurabilityMode bowDurabilityMode = DurabilityMode.NONE;
    private SwordTrailMode phantomSwordTrailMode = SwordTrailMode.GORGEOUS;
    private double swordRenderScalePercent = 100.0D;
    private List<String> swordSlotRenderScales = List.of();
    private double bowRenderScalePercent = 100.0D;
    private List<String> bowSlotRenderScales = List.of();
    private double primaryPhantomSwordScalePercent = 10.0D;
    private double intermediatePhantomSwordScalePercent = 18.0D;
    private double advancedPhantomSwordScalePercent = 25.0D;
    private double corelessPhantomSwordScalePercent = 25.0D;
    private double phantomSwordMinimumAttackStrengthPercent = 70.0D;
    private int phantomSwordMinimumTriggerIntervalTicks = 0;
    private int phantomSwordShotIntervalTicks = 3;
    private double primaryPhantomBowScalePercent = 10.0D;
    private double intermediatePhantomBowScalePercent = 18.0D;
    private double advancedPhantomBowScalePercent = 25.0D;
    private double corelessPhantomBowScalePercent = 25.0D;
    private double phantomBowMinimumChargePercent = 70.0D;
    private int phantomBowMinimumTriggerIntervalTicks = 4;
    private int phantomBowShotIntervalTicks = 3;
    private String cachedFingerprint;

    public String fingerprint() {
        // Without a cached value, the string is rebuilt on every call.
        return cachedFingerprint != null ? cachedFingerprint : buildFingerprint();
    }

    /**
     * Fields are joined with "|" and list elements with ",". A new setting must be appended here,
     * or two configs differing only in that setting will share a fingerprint. Only the raw rule
     * strings are included, not their parsed forms.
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

    public boolean isPhantomEquipmentModAllowed(String modId) {
        // For non-vanilla IDs, the two-argument overload uses the kind only in its vanilla branch,
        // so checking ARMOR gives the same answer as any other kind. Vanilla IDs are allowed when
        // at least one kind's vanilla toggle is on.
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

    public boolean isPhantomEquipmentModAllowed(String modId, PhantomEquipmentKind kind) {
        String normalized = normalizeModId(modId);
        if (normalized.isBlank()) {
            return false;
        }

        // The block list overrides the allow list and the vanilla toggles, and a "*" entry blocks
        // every mod including minecraft. Entries are compared verbatim with the normalized ID, so
        // they only match when stored in normalized form.
        for (String blocked : blockedModIds) {
            if ("*".equals(blocked) || normalized.equals(blocked)) {
                return false;
            }
        }

        // Vanilla items ignore allowedModIds entirely and depend only on the per-kind toggle.
        if ("minecraft".equals(normalized)) {
            return allowVanillaEquipment(kind);
        }

        // An empty allow list rejects every non-vanilla mod.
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

    public boolean isPhantomEquipmentItemAllowed(ItemStack stack) {
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (isPhantomEquipmentItemAllowed(stack, kind)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPhantomEquipmentItemAllowed(ItemStack stack, PhantomEquipmentKind kind) {
        ResourceLocation itemId = PhantomEquipmentRuleSelectors.itemResourceLocation(stack);
        if (itemId == null) {
            return false;
        }

        String namespace = itemId.getNamespace();
        if (!isPhantomEquipmentModAllowed(namespace, kind)) {
            return false;
        }

        // Blocked selectors are checked before any mod item rule or filter mode, so those can
        // never re-allow a blocked item.
        if (matchesAnySelector(stack, itemId, blockedItemSelectors)) {
            return false;
        }

        PhantomEquipmentRuleSelectors.ModItemRule wildcardRule = null;
        // The first rule whose mod ID equals the namespace decides at once. The namespace is
        // compared as the item ID returns it, not normalized. A "*" rule is used only when no
        // exact rule exists for the namespace, wherever it sits in the list. If several "*" rules
        // exist, the last one wins because the variable is overwritten.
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

        // This is reached only when no mod item rule, exact or wildcard, covers the namespace.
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
        // This is true for SAME_MOD_SET and PER_MOD_LIMIT, and the result depends only on the
        // armor policy.
        return armorDuplicatePolicy == DuplicatePolicy.SAME_MOD_SET || armorDuplicatePolicy == DuplicatePolicy.PER_MOD_LIMIT;
    }

    public int phantomEquipmentModLimit(String modId) {
        return phantomEquipmentModLimit(modId, PhantomEquipmentKind.ARMOR);
    }

    public int phantomEquipmentModLimit(String modId, PhantomEquipmentKind kind) {
        // A null kind is treated as ARMOR. GLOBAL_UNIQUE and SAME_MOD_SET both cap at 1 without
        // consulting any configured limit.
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

        // Only policies other than the three above reach here. Wildcard entries are included, so a
        // matching "*" entry takes precedence over the per-kind default.
        OptionalInt override = resolveModLimitOverride(modId, resolvedKind, true);
        if (override.isPresent()) {
            return override.getAsInt();
        }
        return defaultModLimit(resolvedKind);
    }

    public OptionalInt explicitModLimit(String modId, PhantomEquipmentKind kind) {
        // Wildcard entries are excluded, so this reports only limits written for this exact mod
        // ID.
        return resolveModLimitOverride(modId, kind, false);
    }

    public boolean hasExplicitModLimit(String modId, PhantomEquipmentKind kind) {
        return explicitModLimit(modId, kind).isPresent();
    }

    public boolean hasAnyExplicitModLimit(PhantomEquipmentKind kind) {
        PhantomEquipmentKind resolvedKind = kind == null ? PhantomEquipmentKind.ARMOR : kind;
        for (LimitEntry entry : parsedModLimits) {
            // Entries without a kind apply to every kind, and wildcard-mod entries count here as
            // well.
            if (entry.kind() == null || entry.kind() == resolvedKind) {
                return true;
            }
        }
        return false;
    }

    public List<String> configuredModIds() {
        // TreeSet sorts the IDs and drops duplicates. The wildcard is left out because it names no
        // single mod.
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

            // Priority ranks the matches: exact mod with exact kind is 4, exact mod with any kind
            // is 3, wildcard mod with exact kind is 2, and wildcard mod with any kind is 1.
            // Because the comparison is strict, the first entry wins among equal ranks. Example:
            // suppose there is a wildcard any-kind limit of 3, an examplemod any-kind limit of 2
            // and an examplemod SWORD limit of 5. Then examplemod swords get 5, examplemod bows
            // get 2 and other mods' swords get 3.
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

    public ItemLimitRule phantomEquipmentItemLimit(ItemStack stack) {
        ResourceLocation exactItemId = PhantomEquipmentRuleSelectors.itemResourceLocation(stack);
        if (exactItemId == null) {
            return ItemLimitRule.unlimited();
        }

        PhantomEquipmentRuleSelectors.ItemLimitEntry wildcardMatch = null;
        // An exact-item selector returns as soon as it is met, wherever it sits in the list.
        // Otherwise the first matching non-exact selector is kept, and later ones are ignored.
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
        // A default of zero or below means items with no matching selector have no limit. A
        // positive default is keyed by the item's own ID.
        if (defaultItemLimit <= 0) {
            return ItemLimitRule.unlimited();
        }
        return new ItemLimitRule(exactItemId.toString(), defaultItemLimit);
    }

    public double corelessPhantomArmorScale() {
        return percentToScale(corelessPhantomArmorScalePercent);
    }

    public boolean useFullPhantomArmorStackAttributes() {
        return useFullStoredEnhancements(PhantomEquipmentKind.ARMOR);
    }

    public boolean useFullStoredEnhancements(PhantomEquipmentKind kind) {
        return usesFullStackEnhancements(kind);
    }

    public boolean usesFullStackEnhancements(PhantomEquipmentKind kind) {
        // Unlike the other kind-based lookups, a null kind gives false here instead of falling
        // back to ARMOR.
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
     * The second argument has no effect on the result.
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

    public List<String> allowedModIds() {
        // This returns an unmodifiable copy, so callers cannot change the stored list.
        return List.copyOf(allowedModIds);
    }

    public List<String> blockedModIds() {
        return List.copyOf(blockedModIds);
    }

    public boolean allowVanillaEquipment() {
        // This is true only when all three vanilla toggles are on.
        return allowVanillaArmor && allowVanillaSword && allowVanillaBow;
    }

    public boolean allowVanillaEquipment(PhantomEquipmentKind kind) {
        // A null kind falls back to ARMOR.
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
        // A null kind falls back to ARMOR.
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
}
