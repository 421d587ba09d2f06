package net.solvolin.phantomequipment.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;

public final class PhantomEquipmentRules {
    private List<String> blockedModIds = List.of();
    private List<String> blockedItemSelectors = PhantomEquipmentRules.DEFAULT_BLOCKED_ITEM_SELECTORS;
    private List<String> modItemRules = List.of();
    private List<PhantomEquipmentRuleSelectors.ModItemRule> parsedModItemRules = List.of();
    private List<String> modLimits = List.of();
    private List<LimitEntry> parsedModLimits = List.of();
    private List<String> itemLimits = List.of();
    private List<PhantomEquipmentRuleSelectors.ItemLimitEntry> parsedItemLimits = List.of();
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
    private double swordRenderScalePercent = 100.0;
    private List<String> swordSlotRenderScales = List.of();
    /**
     * Stays null until slot render scales are first set.
     */
    private double[] swordSlotRenderScaleOverrides = null;
    private double bowRenderScalePercent = 100.0;
    private List<String> bowSlotRenderScales = List.of();
    private double[] bowSlotRenderScaleOverrides = null;
    private double primaryPhantomSwordScalePercent = 10.0;
    private double intermediatePhantomSwordScalePercent = 18.0;
    private double advancedPhantomSwordScalePercent = 25.0;
    private double corelessPhantomSwordScalePercent = 25.0;
    private double phantomSwordMinimumAttackStrengthPercent = 70.0;
    private int phantomSwordMinimumTriggerIntervalTicks = 0;
    private int phantomSwordShotIntervalTicks = 3;
    private double primaryPhantomBowScalePercent = 10.0;
    private double intermediatePhantomBowScalePercent = 18.0;
    private double advancedPhantomBowScalePercent = 25.0;
    private double corelessPhantomBowScalePercent = 25.0;
    private double phantomBowMinimumChargePercent = 70.0;
    private int phantomBowMinimumTriggerIntervalTicks = 4;
    private int phantomBowShotIntervalTicks = 3;
    /**
     * Once this is set, every setter throws instead of mutating the snapshot.
     */
    private boolean readOnly = false;
    /**
     * Cleared by every mutation and rebuilt lazily when next needed.
     */
    private String cachedFingerprint;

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
            return this.serializedName;
        }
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
            return this.serializedName;
        }
    }

    /**
     * A null kind means the limit applies to the mod as a whole. sameTarget treats two null kinds
     * as the same target.
     */
    private record LimitEntry(String modId, PhantomEquipmentKind kind, int limit) {
        private boolean sameTarget(LimitEntry other) {
            return other != null
                    && this.modId.equals(other.modId)
                    && this.kind == other.kind;
        }

        /**
         * Example: mod "examplemod" with SWORD and limit 3 gives "examplemod@sword=3". With a null
         * kind it gives "examplemod=3".
         */
        private String serialized() {
            return this.modId + (this.kind == null ? "" : "@" + this.kind.name().toLowerCase(Locale.ROOT)) + "=" + this.limit;
        }
    }

    /**
     * A null kind is treated as ARMOR.
     */
    public void setUseFullStackEnhancements(PhantomEquipmentKind kind, boolean value) {
        this.ensureMutable();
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

    /**
     * Both this setter and its "without core" counterpart write the same armor flag, so whichever
     * is called last decides the value.
     */
    @Deprecated(forRemoval = false)
    public void setUseFullStackAttributesWithArmorCore(boolean useFullStackAttributesWithArmorCore) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.ARMOR, useFullStackAttributesWithArmorCore);
    }

    @Deprecated(forRemoval = false)
    public void setUseFullStackAttributesWithoutArmorCore(boolean useFullStackAttributesWithoutArmorCore) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.ARMOR, useFullStackAttributesWithoutArmorCore);
    }

    /**
     * The "with" and "without" core variants for swords share one flag; the later call overrides
     * the earlier one.
     */
    @Deprecated(forRemoval = false)
    public void setUseFullStackEnhancementsWithSwordCore(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.SWORD, value);
    }

    @Deprecated(forRemoval = false)
    public void setUseFullStackEnhancementsWithoutSwordCore(boolean value) {
        this.setUseFullStackEnhancements(PhantomEquipmentKind.SWORD, value);
    }

    /**
     * The "with" and "without" core variants for bows share one flag; the later call overrides the
     * earlier one.
     */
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
     * Sets sword and bow together. Armor has no main-hand enchantment flag.
     */
    public void setInheritMainHandEnchantments(boolean value) {
        this.ensureMutable();
        this.inheritMainHandSwordEnchantments = value;
        this.inheritMainHandBowEnchantments = value;
    }

    /**
     * A null kind means SWORD. ARMOR is accepted but changes nothing.
     */
    public void setInheritMainHandEnchantments(PhantomEquipmentKind kind, boolean value) {
        this.ensureMutable();
        switch (kind == null ? PhantomEquipmentKind.SWORD : kind) {
            case ARMOR -> {
            }
            case SWORD -> this.inheritMainHandSwordEnchantments = value;
            case BOW -> this.inheritMainHandBowEnchantments = value;
            default -> {
            }
        }
    }

    /**
     * A null kind means SWORD. ARMOR is ignored here; worn armor uses
     * setInheritWornArmorDurabilityEnchantments instead.
     */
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

    /**
     * An unrecognised name falls back to NONE before the per-kind normalisation runs.
     */
    public void setArmorDurabilityModeName(String name) {
        this.ensureMutable();
        this.armorDurabilityMode = normalizeDurabilityMode(PhantomEquipmentKind.ARMOR,
                parseDurabilityMode(name, DurabilityMode.NONE));
    }

    public void setSwordDurabilityModeName(String name) {
        this.ensureMutable();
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
        this.phantomSwordTrailMode = parseSwordTrailMode(name, SwordTrailMode.GORGEOUS);
    }

    /**
     * The value is always normalised for the kind, so an enum passed directly cannot bypass the
     * per-kind rules that the name setters apply.
     */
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
        this.phantomSwordTrailMode = SwordTrailMode.normalizeSwordMode(value);
    }

    /**
     * The current value is passed as the fallback for the clamp.
     */
    public void setSwordRenderScalePercent(double value) {
        this.ensureMutable();
        this.swordRenderScalePercent = clampRenderScalePercent(value, this.swordRenderScalePercent);
    }

    /**
     * The override array is compiled from the stored, fitted list rather than from the raw input,
     * so the overrides always match what is serialised.
     */
    public void setSwordSlotRenderScales(List<String> values) {
        this.ensureMutable();
        this.swordSlotRenderScales = fitRuleEntries(normalizeSlotRenderScales(values, PhantomEquipmentKind.SWORD),
                this.swordSlotRenderScales.size());
        this.swordSlotRenderScaleOverrides = compileSlotRenderScales(this.swordSlotRenderScales, PhantomEquipmentKind.SWORD);
    }

    public void setBowRenderScalePercent(double value) {
        this.ensureMutable();
        this.bowRenderScalePercent = clampRenderScalePercent(value, this.bowRenderScalePercent);
    }

    /**
     * Like the sword variant, the overrides are compiled from the stored list after it has been
     * fitted.
     */
    public void setBowSlotRenderScales(List<String> values) {
        this.ensureMutable();
        this.bowSlotRenderScales = fitRuleEntries(normalizeSlotRenderScales(values, PhantomEquipmentKind.BOW),
                this.bowSlotRenderScales.size());
        this.bowSlotRenderScaleOverrides = compileSlotRenderScales(this.bowSlotRenderScales, PhantomEquipmentKind.BOW);
    }

    /**
     * The current value is passed as the fallback for the clamp. The other scale and threshold
     * setters follow the same pattern.
     */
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
        this.phantomSwordMinimumTriggerIntervalTicks = clampTriggerTicks(value);
    }

    /**
     * Clamped to the range 0 to 10 ticks; for example, 15 is stored as 10 and -2 as 0.
     */
    public void setPhantomSwordShotIntervalTicks(int value) {
        this.ensureMutable();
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

    /**
     * Clamped to the range 0 to 10 ticks, the same as the sword shot interval.
     */
    public void setPhantomBowShotIntervalTicks(int value) {
        this.ensureMutable();
        this.phantomBowShotIntervalTicks = Math.max(0, Math.min(10, value));
    }

    /**
     * Returns false for anything that is not a String, including null.
     */
    public static boolean isDuplicatePolicyName(Object value) {
        return value instanceof String name && parseDuplicatePolicy(name) != null;
    }

    /**
     * Every mutator calls this first. It rejects writes to read-only snapshots and drops the
     * cached fingerprint so it is recomputed after the change.
     */
    private void ensureMutable() {
        if (this.readOnly) {
            throw new IllegalStateException("Read-only Phantom Equipment rules snapshot");
        }
        this.cachedFingerprint = null;
    }

    /**
     * Folds mod-item rules into the blocked mod list and stores both within one shared entry
     * budget. Blocked ids are filled first, and rules only get what is left, so a large block list
     * can push rules out entirely.
     */
    private void storeNormalizedModAccessState(
            List<String> requestedBlockedModIds,
            List<PhantomEquipmentRuleSelectors.ModItemRule> requestedModItemRules) {
        // Any mod with a deny-all rule becomes a plain block. Every other rule for that mod is
        // then dropped, even ones listed before the deny-all.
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
                if (rule == null || rule.denyAll() || migratedBlocks.contains(rule.modId())) {
                    continue;
                }
                // Removing before putting makes the last rule for a mod win and also moves that
                // mod to the end of the order. For example, [b:x, c:y, b:z] keeps c:y then b:z.
                byModId.remove(rule.modId());
                byModId.put(rule.modId(), rule);
            }
        }

        List<PhantomEquipmentRuleSelectors.ModItemRule> retainedRules = new ArrayList<>(byModId.values());
        Set<String> allBlocks = new LinkedHashSet<>(migratedBlocks);
        allBlocks.addAll(normalizeList(requestedBlockedModIds));
        int available = this.availableRuleEntriesReplacing(this.blockedModIds.size() + this.modItemRules.size());
        this.blockedModIds = boundedPrefix(new ArrayList<>(allBlocks), available);
        // A "*" block clears every retained mod-item rule, not only rules whose mod id is
        // literally "*".
        boolean blocksEveryMod = this.blockedModIds.contains("*");
        retainedRules.removeIf(rule -> blocksEveryMod || this.blockedModIds.contains(rule.modId()));
        // Example: with 5 available entries and 4 blocked ids, only the first retained rule
        // survives.
        int remaining = available - this.blockedModIds.size();
        this.parsedModItemRules = boundedPrefix(retainedRules, remaining);
        List<String> serialized = new ArrayList<>(this.parsedModItemRules.size());
        for (PhantomEquipmentRuleSelectors.ModItemRule rule : this.parsedModItemRules) {
            serialized.add(rule.serialized());
        }
        // The string list is rebuilt from the parsed rules so that both lists always hold the same
        // entries in the same order.
        this.modItemRules = List.copyOf(serialized);
    }

    /**
     * The string form is regenerated from the fitted entries, so modLimits and parsedModLimits
     * stay index-aligned.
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
     * Mirrors the mod access logic for items. A limit of 0 is treated as a block on that selector,
     * and the remaining positive limits share the budget left after the blocks.
     */
    private void storeNormalizedItemLimitState(
            List<String> requestedBlockedItemSelectors,
            List<PhantomEquipmentRuleSelectors.ItemLimitEntry> requestedItemLimits) {
        Set<String> migratedBlocks = new LinkedHashSet<>();
        if (requestedItemLimits != null) {
            for (PhantomEquipmentRuleSelectors.ItemLimitEntry entry : requestedItemLimits) {
                // Any zero limit for a selector blocks it, and all its positive limits are
                // discarded, whatever their position.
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
                // Remove then put, so the last positive limit for a selector wins and is moved to
                // the end of the order.
                bySelector.remove(entry.selector());
                bySelector.put(entry.selector(), entry);
            }
        }

        List<PhantomEquipmentRuleSelectors.ItemLimitEntry> positiveLimits = new ArrayList<>(bySelector.values());
        Set<String> allBlocks = new LinkedHashSet<>(migratedBlocks);
        allBlocks.addAll(normalizeItemSelectors(requestedBlockedItemSelectors));
        int available = this.availableRuleEntriesReplacing(this.blockedItemSelectors.size() + this.itemLimits.size());
        this.blockedItemSelectors = boundedPrefix(new ArrayList<>(allBlocks), available);
        // Only exact selector matches are removed here; "*" gets no special treatment on the item
        // side.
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
     * Armor accepts every duplicate policy except GLOBAL_UNIQUE.
     */
    public static boolean isArmorDuplicatePolicyName(Object value) {
        return value instanceof String name
                && parseDuplicatePolicy(name) != null
                && parseDuplicatePolicy(name) != DuplicatePolicy.GLOBAL_UNIQUE;
    }

    /**
     * Weapons accept every duplicate policy except SAME_MOD_SET.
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

    /**
     * Passing null as the fallback is what makes an unknown name return false instead of resolving
     * to a default.
     */
    public static boolean isDurabilityModeName(Object value) {
        return value instanceof String name && parseDurabilityMode(name, null) != null;
    }

    /**
     * The name must both parse and be supported for the given kind. A mode that is valid in
     * general can still be rejected here.
     */
    public static boolean isDurabilityModeName(PhantomEquipmentKind kind, Object value) {
        if (value instanceof String name) {
            DurabilityMode parsed = parseDurabilityMode(name, null);
            return parsed != null && supportedDurabilityModes(kind).contains(parsed);
        }
        return false;
    }
}
