package net.solvolin.phantomequipment.config;

import java.util.List;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;

/**
 * Rule settings for phantom armor, sword and bow. Armor slot values are per part and are
 * multiplied by four where a total is needed. Setters call ensureMutable before writing, so a
 * rejected write leaves the rules unchanged.
 */
public final class PhantomEquipmentRules {
    private boolean keepPhantomEquipmentOnDeath = true;
    private List<String> allowedModIds = List.of("*");
    private DuplicatePolicy bowDuplicatePolicy = DuplicatePolicy.GLOBAL_UNIQUE;
    private boolean countWornArmorTowardLimit = true;
    private boolean countHeldSwordTowardLimit = true;
    private boolean countHeldBowTowardLimit = true;
    private int defaultArmorModLimit = 1;
    private int defaultSwordModLimit = 1;
    private int defaultBowModLimit = 1;
    private List<String> modLimits = List.of();
    private int defaultItemLimit = 0;
    private List<String> itemLimits = List.of();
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
    /**
     * A null array means no per-slot overrides, and every slot uses swordRenderScalePercent. The
     * bow array below works the same way.
     */
    private double[] swordSlotRenderScaleOverrides = null;
    private double bowRenderScalePercent = 100.0D;
    private List<String> bowSlotRenderScales = List.of();
    private double[] bowSlotRenderScaleOverrides = null;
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

    /**
     * Each serializedName is set separately from the constant name, so renaming a constant does
     * not change its serialized form. The same holds for DurabilityMode.
     */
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

    public DuplicatePolicy bowDuplicatePolicy() {
        return bowDuplicatePolicy;
    }

    public boolean countWornArmorTowardLimit() {
        return countWornArmorTowardLimit;
    }

    /**
     * A null kind is treated as armor and gives false. Worn armor is counted through
     * countWornArmorTowardLimit instead.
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
     * A null kind falls back to the armor limit.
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

    /**
     * Callers get an unmodifiable copy, so changing the returned list cannot alter these rules.
     */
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
     * A null feature always gives false. Otherwise the feature's bit is tested against the mask.
     */
    public boolean isModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility feature) {
        return feature != null && (modSpecificCompatibilityMask & feature.bit()) != 0;
    }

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
     * Armor has four parts, so a per-part count becomes a total. For example, intermediate armor
     * with 3 slots gives 12, while an intermediate sword with 3 slots gives 3. A null kind or tier
     * gives 0.
     */
    public int coreSlotCapacity(PhantomEquipmentKind kind, PhantomEquipmentTier tier) {
        int slots = coreSlotCount(kind, tier);
        return kind == PhantomEquipmentKind.ARMOR ? slots * 4 : slots;
    }

    /**
     * Returns the largest per-tier count, with no armor multiplier, so with the defaults every
     * kind gives 5. It is only compared against zero in needsCoreSlot.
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
     * This is a fixed ceiling that ignores this instance's settings. Armor gets 30 per part times
     * four parts, which is 120; sword and bow get 240.
     */
    public static int maxCoreSlotCount(PhantomEquipmentKind kind) {
        return kind == PhantomEquipmentKind.ARMOR ? 30 * 4 : 240;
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
     * kind must not be null, because the switch throws NullPointerException. Armor gives the
     * per-part cap times four, so the default is 20.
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
     * The core and coreless variants of these aliases all read the single per-kind full-stack
     * flag, so both return the same value.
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
     * kind must not be null. The same holds for requiresCore and durabilityMode.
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
     * The null check must stay first. enabled and requiresCore switch on kind directly and would
     * throw NullPointerException on null.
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
     * This counts kinds, not slots. Each kind that needs a core adds one whatever its tier counts
     * are, so with the defaults the result is 3.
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

    /**
     * True only when both the sword flag and the bow flag are set.
     */
    public boolean inheritMainHandEnchantments() {
        return inheritMainHandSwordEnchantments && inheritMainHandBowEnchantments;
    }

    /**
     * Unlike the limit methods, a null kind here falls back to the sword setting. Armor never
     * inherits main-hand enchantments.
     */
    public boolean inheritMainHandEnchantments(PhantomEquipmentKind kind) {
        return switch (kind == null ? PhantomEquipmentKind.SWORD : kind) {
            case ARMOR -> false;
            case SWORD -> inheritMainHandSwordEnchantments;
            case BOW -> inheritMainHandBowEnchantments;
        };
    }

    /**
     * Inherited enchantments apply only while full stored enhancements are off for the same kind.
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

    /**
     * A null kind falls back to the sword setting. Armor uses
     * inheritWornArmorDurabilityEnchantments instead.
     */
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
     * Returns the value converted from the percent setting.
     * phantomSwordMinimumAttackStrengthPercent returns the raw percent.
     */
    public double phantomSwordMinimumAttackStrength() {
        return percentToScale(phantomSwordMinimumAttackStrengthPercent);
    }

    public double phantomBowMinimumCharge() {
        return percentToScale(phantomBowMinimumChargePercent);
    }

    /**
     * Returns the render scale percent for one absolute slot. Kinds other than sword and bow
     * always get 100.0. Slots outside the kind's range get the kind-wide percent.
     */
    public double weaponRenderScalePercent(PhantomEquipmentKind kind, int absoluteSlot) {
        if (kind != PhantomEquipmentKind.SWORD && kind != PhantomEquipmentKind.BOW) {
            return 100.0D;
        }
        double fallback = kind == PhantomEquipmentKind.SWORD
            ? swordRenderScalePercent
            : bowRenderScalePercent;
        // This gives a 1-based slot within the kind. For example, if start() were 10, absolute
        // slot 10 gives local slot 1 and override index 0.
        int localSlot = absoluteSlot - kind.start() + 1;
        if (localSlot <= 0 || absoluteSlot >= kind.endExclusive()) {
            return fallback;
        }
        double[] compiledOverrides = kind == PhantomEquipmentKind.SWORD
            ? swordSlotRenderScaleOverrides
            : bowSlotRenderScaleOverrides;
        // A null override array, or one shorter than the local slot, falls back to the kind-wide
        // percent rather than failing with an index error.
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
        // The size of the current list is read before the field is replaced, so fitRuleEntries
        // sees the old size.
        this.allowedModIds = fitRuleEntries(normalizeList(allowedModIds), this.allowedModIds.size());
    }

    public void addAllowedModId(String modId) {
        ensureMutable();
        this.allowedModIds = fitRuleEntries(addListEntry(this.allowedModIds, modId), this.allowedModIds.size());
    }

    public void removeAllowedModId(String modId) {
        ensureMutable();
        // Unlike adding or setting, removal does not go through fitRuleEntries.
        this.allowedModIds = removeListEntry(this.allowedModIds, modId);
    }

    public void clearAllowedModIds() {
        ensureMutable();
        // This leaves an empty list, not the default single "*" entry.
        this.allowedModIds = List.of();
    }

}
