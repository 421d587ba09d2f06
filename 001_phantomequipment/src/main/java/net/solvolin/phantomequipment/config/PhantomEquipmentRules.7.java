package net.solvolin.phantomequipment.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;

/**
 * Mutable rule set. Every mutator calls ensureMutable before touching state, directly or through
 * setDuplicatePolicy.
 */
public final class PhantomEquipmentRules {
    private List<String> blockedModIds = List.of();
    private boolean allowVanillaArmor;
    private boolean allowVanillaSword;
    private boolean allowVanillaBow;
    private ItemFilterMode itemFilterMode = ItemFilterMode.ALLOW_ALL;
    private List<String> allowedItemSelectors = List.of();
    private List<String> blockedItemSelectors = DEFAULT_BLOCKED_ITEM_SELECTORS;
    private List<String> modItemRules = List.of();
    private List<PhantomEquipmentRuleSelectors.ModItemRule> parsedModItemRules = List.of();
    /**
     * Defaults keep the pairing rule of setDuplicatePolicy: armor never GLOBAL_UNIQUE, sword and
     * bow never SAME_MOD_SET.
     */
    private DuplicatePolicy armorDuplicatePolicy = DuplicatePolicy.SAME_MOD_SET;
    /**
     * Stays false unless armorDuplicatePolicy is UNLIMITED; both setters keep that invariant.
     */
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
    private List<LimitEntry> parsedModLimits = List.of();
    private int defaultItemLimit;
    private List<String> itemLimits = List.of();
    private List<PhantomEquipmentRuleSelectors.ItemLimitEntry> parsedItemLimits = List.of();
    private int modSpecificCompatibilityMask = PhantomModSpecificCompatibility.allEnabledMask();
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

    public void setBlockedModIds(List<String> modIds) {
        ensureMutable();
        // The current parsed mod item rules are passed back in, since both lists are stored
        // together.
        storeNormalizedModAccessState(normalizeList(modIds), parsedModItemRules);
    }

    public void addBlockedModId(String modId) {
        ensureMutable();
        storeNormalizedModAccessState(addListEntry(blockedModIds, modId), parsedModItemRules);
    }

    public void removeBlockedModId(String modId) {
        ensureMutable();
        blockedModIds = removeListEntry(blockedModIds, modId);
    }

    public void clearBlockedModIds() {
        ensureMutable();
        blockedModIds = List.of();
    }

    /**
     * Sets armor, sword and bow to the same value at once.
     */
    public void setAllowVanillaEquipment(boolean allowVanilla) {
        ensureMutable();
        allowVanillaArmor = allowVanilla;
        allowVanillaSword = allowVanilla;
        allowVanillaBow = allowVanilla;
    }

    public void setAllowVanillaEquipment(PhantomEquipmentKind kind, boolean allowVanilla) {
        ensureMutable();
        // A null kind is treated as ARMOR.
        switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> allowVanillaArmor = allowVanilla;
            case SWORD -> allowVanillaSword = allowVanilla;
            case BOW -> allowVanillaBow = allowVanilla;
        }
    }

    public boolean setItemFilterModeName(String mode) {
        ensureMutable();
        // An unrecognised name returns false and keeps the current mode.
        ItemFilterMode parsed = parseItemFilterMode(mode);
        if (parsed == null) {
            return false;
        }
        itemFilterMode = parsed;
        return true;
    }

    public void setItemFilterMode(ItemFilterMode mode) {
        ensureMutable();
        itemFilterMode = mode;
        // Null falls back to ALLOW_ALL, so the field is never null.
        if (itemFilterMode == null) {
            itemFilterMode = ItemFilterMode.ALLOW_ALL;
        }
    }

    public void setAllowedItemSelectors(List<String> selectors) {
        ensureMutable();
        allowedItemSelectors = fitRuleEntries(normalizeItemSelectors(selectors), allowedItemSelectors.size());
    }

    public void addAllowedItemSelector(String selector) {
        ensureMutable();
        allowedItemSelectors = fitRuleEntries(addItemSelector(allowedItemSelectors, selector), allowedItemSelectors.size());
    }

    public void removeAllowedItemSelector(String selector) {
        ensureMutable();
        // The selector is normalized so it matches the stored form.
        allowedItemSelectors = removeNormalizedEntry(allowedItemSelectors, PhantomEquipmentRuleSelectors.normalizeItemSelector(selector));
    }

    public void clearAllowedItemSelectors() {
        ensureMutable();
        allowedItemSelectors = List.of();
    }

    public void setBlockedItemSelectors(List<String> selectors) {
        ensureMutable();
        // Blocked selectors and item limits are stored through one call, with the current limits
        // passed back in.
        storeNormalizedItemLimitState(normalizeItemSelectors(selectors), parsedItemLimits);
    }

    public void addBlockedItemSelector(String selector) {
        ensureMutable();
        storeNormalizedItemLimitState(addItemSelector(blockedItemSelectors, selector), parsedItemLimits);
    }

    public void removeBlockedItemSelector(String selector) {
        ensureMutable();
        blockedItemSelectors = removeNormalizedEntry(blockedItemSelectors, PhantomEquipmentRuleSelectors.normalizeItemSelector(selector));
    }

    public void clearBlockedItemSelectors() {
        ensureMutable();
        blockedItemSelectors = List.of();
    }

    public void setModItemRules(List<String> rules) {
        ensureMutable();
        List<PhantomEquipmentRuleSelectors.ModItemRule> parsed = new ArrayList<>();
        // Entries that do not parse are dropped rather than failing the whole list.
        for (String raw : limitedValues(rules)) {
            PhantomEquipmentRuleSelectors.ModItemRule rule = PhantomEquipmentRuleSelectors.parseModItemRule(raw);
            if (rule != null) {
                parsed.add(rule);
            }
        }
        // Blocked mod ids and mod item rules are stored through one call, with the current blocked
        // ids passed back in.
        storeNormalizedModAccessState(blockedModIds, parsed);
    }

    public void setModItemRule(String modId, String selectors) {
        ensureMutable();
        // Builds the same "mod=selectors" text as a config line, so both go through one parser.
        // Unparseable input changes nothing.
        PhantomEquipmentRuleSelectors.ModItemRule parsed = PhantomEquipmentRuleSelectors.parseModItemRule(modId + "=" + selectors);
        if (parsed == null) {
            return;
        }
        List<PhantomEquipmentRuleSelectors.ModItemRule> next = new ArrayList<>(parsedModItemRules);
        // One rule per mod id: the old rule is dropped and the new one goes last.
        next.removeIf(rule -> rule.modId().equals(parsed.modId()));
        next.add(parsed);
        storeNormalizedModAccessState(blockedModIds, next);
    }

    public void clearModItemRule(String modId) {
        ensureMutable();
        // The id is normalized so it matches the stored rule ids.
        String normalizedModId = normalizeModId(modId);
        List<PhantomEquipmentRuleSelectors.ModItemRule> next = new ArrayList<>(parsedModItemRules);
        next.removeIf(rule -> rule.modId().equals(normalizedModId));
        storeNormalizedModAccessState(blockedModIds, next);
    }

    public void clearModItemRules() {
        ensureMutable();
        // The raw and parsed lists are cleared together so they stay in step.
        modItemRules = List.of();
        parsedModItemRules = List.of();
    }

    public boolean setDuplicatePolicyName(PhantomEquipmentKind kind, String policy) {
        // An unparseable name gives a null policy, which setDuplicatePolicy rejects with false.
        DuplicatePolicy parsed = parseDuplicatePolicy(policy);
        return setDuplicatePolicy(kind, parsed);
    }

    /**
     * Armor may never be GLOBAL_UNIQUE and sword or bow may never be SAME_MOD_SET. A null or
     * disallowed pair returns false and changes nothing.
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
                // Per-item armor duplicates are only allowed under UNLIMITED, so any other armor
                // policy turns that flag off.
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
        // The flag can only be true while the armor policy is UNLIMITED. Call setDuplicatePolicy
        // first, or a true value here is dropped.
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
        int clamped = clampLimit(limit);
        // A null kind is treated as ARMOR.
        switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> defaultArmorModLimit = clamped;
            case SWORD -> defaultSwordModLimit = clamped;
            case BOW -> defaultBowModLimit = clamped;
        }
    }

    public void setModLimits(List<String> limits) {
        ensureMutable();
        // Insertion order is kept, and a later line for the same target replaces an earlier one.
        Map<String, LimitEntry> parsed = new LinkedHashMap<>();
        for (String raw : limitedValues(limits)) {
            LimitEntry entry = parseLimitEntry(raw);
            if (entry != null) {
                String key = limitTargetKey(entry);
                // Removing before put moves the replaced entry to the end, because put on an
                // existing LinkedHashMap key keeps its old position. Example: "a=1", "b=2", "a=3"
                // yields [b=2, a=3].
                parsed.remove(key);
                parsed.put(key, entry);
            }
        }
        storeParsedModLimits(new ArrayList<>(parsed.values()));
    }

    public void setModLimit(String modId, int limit) {
        ensureMutable();
        // The limit is clamped before formatting, so the same parser as config lines reads it. An
        // unparseable mod id leaves the limits unchanged.
        LimitEntry parsed = parseLimitEntry(modId + "=" + clampLimit(limit));
        if (parsed == null) {
            return;
        }
        List<LimitEntry> next = new ArrayList<>(parsedModLimits);
        // Only an entry with the same mod and the same kind, kind-less included, is replaced. The
        // new entry goes last.
        next.removeIf(entry -> entry.sameTarget(parsed));
        next.add(parsed);
        storeParsedModLimits(next);
    }

    /**
     * Adds or replaces the entry for exactly this mod and kind. A null kind or an id that is
     * neither a mod id nor a wildcard is ignored.
     */
    public void setModLimit(String modId, PhantomEquipmentKind kind, int limit) {
        ensureMutable();
        String normalized = normalizeModId(modId);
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
        // The "=0" only makes the text parseable; sameTarget ignores the limit and matches on mod
        // and kind alone.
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
        // If several kind-less entries exist for the mod, the last one in the list supplies the
        // value carried over.
        Integer legacyLimit = null;
        for (LimitEntry entry : parsedModLimits) {
            if (entry.modId().equals(normalized) && entry.kind() == null) {
                legacyLimit = entry.limit();
            }
        }
        List<LimitEntry> next = new ArrayList<>(parsedModLimits);
        // Entries for other kinds are kept. Both the kind-less entry and the entry for the cleared
        // kind go.
        next.removeIf(entry -> entry.modId().equals(normalized) && (entry.kind() == null || entry.kind() == kind));
        // A kind-less limit is split into per-kind entries so the other kinds keep it
        if (legacyLimit != null) {
            for (PhantomEquipmentKind retainedKind : PhantomEquipmentKind.all()) {
                if (retainedKind == kind) {
                    continue;
                }
                // An existing entry for the retained kind wins over the carried-over value.
                // Example: with "foo=3" and "foo@bow=1", clearing foo for SWORD leaves foo@armor=3
                // and foo@bow=1.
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

    /**
     * Removes every entry for the mod, kind-less and per-kind alike.
     */
    public void clearModLimits(String modId) {
        ensureMutable();
        String normalized = normalizeModId(modId);
        if (!PhantomEquipmentRuleSelectors.isModIdOrWildcard(normalized)) {
            return;
        }
        List<LimitEntry> next = new ArrayList<>(parsedModLimits);
        next.removeIf(entry -> entry.modId().equals(normalized));
        storeParsedModLimits(next);
    }

    public void clearModLimits() {
        ensureMutable();
        // The raw and parsed lists are cleared together so they stay in step.
        modLimits = List.of();
        parsedModLimits = List.of();
    }

    public void setDefaultItemLimit(int limit) {
        ensureMutable();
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
        // The current blocked selectors are passed back in, since both lists are stored together.
        storeNormalizedItemLimitState(blockedItemSelectors, parsed);
    }

    public void setItemLimit(String selector, int limit) {
        ensureMutable();
        // The limit is clamped before formatting. An unparseable selector leaves the limits
        // unchanged.
        PhantomEquipmentRuleSelectors.ItemLimitEntry parsed = PhantomEquipmentRuleSelectors.parseItemLimitEntry(selector + "=" + clampLimit(limit));
        if (parsed == null) {
            return;
        }
        List<PhantomEquipmentRuleSelectors.ItemLimitEntry> next = new ArrayList<>(parsedItemLimits);
        // One limit per normalized selector; the new entry goes last.
        next.removeIf(entry -> entry.selector().equals(parsed.selector()));
        next.add(parsed);
        storeNormalizedItemLimitState(blockedItemSelectors, next);
    }

    public void clearItemLimit(String selector) {
        ensureMutable();
        // The selector is normalized so it matches the stored form.
        String normalized = PhantomEquipmentRuleSelectors.normalizeItemSelector(selector);
        List<PhantomEquipmentRuleSelectors.ItemLimitEntry> next = new ArrayList<>(parsedItemLimits);
        next.removeIf(entry -> entry.selector().equals(normalized));
        storeNormalizedItemLimitState(blockedItemSelectors, next);
    }

    public void clearItemLimits() {
        ensureMutable();
        // The raw and parsed lists are cleared together so they stay in step.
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
        // Sets or clears just this compatibility's bit, then the mask is normalized.
        int next = enabled
            ? modSpecificCompatibilityMask | compatibility.bit()
            : modSpecificCompatibilityMask & ~compatibility.bit();
        modSpecificCompatibilityMask = PhantomModSpecificCompatibility.normalizeMask(next);
    }

    public void setCoreSlotCount(PhantomEquipmentKind kind, PhantomEquipmentTier tier, int count) {
        ensureMutable();
        // A null kind or tier is ignored. The count is clamped per kind before storing.
        if (kind == null || tier == null) {
            return;
        }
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
        int physicalPerPartCapacity = 120;
        // Clamped to 0..120 per armor part. Example: 200 gives 120 and -3 gives 0.
        maxArmorSlotsPerPart = Math.max(0, Math.min(physicalPerPartCapacity, slots));
    }

    public void setMaxSwordSlots(int slots) {
        ensureMutable();
        // Clamped to 0..240. Example: 300 gives 240.
        maxSwordSlots = Math.max(0, Math.min(240, slots));
    }

    public void setMaxBowSlots(int slots) {
        ensureMutable();
        // Clamped to 0..240. Example: 300 gives 240.
        maxBowSlots = Math.max(0, Math.min(240, slots));
    }

    public void setRequirePhantomArmorCore(boolean require) {
        ensureMutable();
        requirePhantomArmorCore = require;
    }

    public void setPrimaryPhantomArmorScalePercent(double percent) {
        ensureMutable();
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

    public enum DuplicatePolicy {
        UNLIMITED("unlimited"),
        SAME_MOD_SET("same_mod_set"),
        GLOBAL_UNIQUE("global_unique"),
        PER_MOD_LIMIT("per_mod_limit");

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

    /**
     * A null kind is a limit not tied to one kind. clearModLimit(modId, kind) treats it as
     * covering every kind.
     */
    private record LimitEntry(String modId, PhantomEquipmentKind kind, int limit) {
        /**
         * Compares mod and kind only; the limit value is ignored.
         */
        private boolean sameTarget(LimitEntry other) {
            return other != null && modId.equals(other.modId) && kind == other.kind;
        }

        private String serialized() {
            // Example: "foo@sword=2", or "foo=2" when kind is null. Locale.ROOT keeps the
            // lowercase kind name the same in every default locale.
            return modId + (kind == null ? "" : "@" + kind.name().toLowerCase(Locale.ROOT)) + "=" + limit;
        }
    }
}
