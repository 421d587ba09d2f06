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
import java.util.Set;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PhantomEquipmentRules {
    public static final List<String> DEFAULT_BLOCKED_ITEM_SELECTORS = List.of(
            "twilightforest:glass_sword",
            "cataclysm:laser_gatling",
            "irons_spellbooks:autoloader_crossbow");
    private List<String> allowedModIds = List.of("*");
    private List<String> blockedModIds = List.of();
    private List<String> allowedItemSelectors = List.of();
    private List<String> blockedItemSelectors = DEFAULT_BLOCKED_ITEM_SELECTORS;
    private List<String> modItemRules = List.of();
    private List<String> modLimits = List.of();
    private List<String> itemLimits = List.of();
    private List<String> swordSlotRenderScales = List.of();
    private List<String> bowSlotRenderScales = List.of();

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

    public enum ItemFilterMode {
        ALLOW_ALL("allow_all"),
        ALLOW_LISTED("allow_listed");

        private final String serializedName;

        ItemFilterMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return this.serializedName;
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
            return this.serializedName;
        }
    }

    private static final List<DurabilityMode> ARMOR_DURABILITY_MODES = List.of(DurabilityMode.NONE,
            DurabilityMode.PER_TRIGGER, DurabilityMode.PER_ITEM, DurabilityMode.VANILLA_LIKE);
    private static final List<DurabilityMode> WEAPON_DURABILITY_MODES = List.of(DurabilityMode.NONE,
            DurabilityMode.PER_TRIGGER, DurabilityMode.PER_ITEM);

    public static List<DurabilityMode> supportedDurabilityModes(PhantomEquipmentKind kind) {
        // Every kind other than ARMOR gets the weapon list, which has no VANILLA_LIKE.
        return kind == PhantomEquipmentKind.ARMOR ? ARMOR_DURABILITY_MODES : WEAPON_DURABILITY_MODES;
    }

    // Weapons have no vanilla-like durability; it falls back to per-item.
    public static DurabilityMode normalizeDurabilityMode(PhantomEquipmentKind kind, DurabilityMode value) {
        // A null mode is treated as NONE before the weapon fallback applies.
        DurabilityMode normalized = value == null ? DurabilityMode.NONE : value;
        if (kind != PhantomEquipmentKind.ARMOR && normalized == DurabilityMode.VANILLA_LIKE) {
            return DurabilityMode.PER_ITEM;
        }
        return normalized;
    }

    public static boolean isSwordTrailModeName(Object value) {
        // A null fallback makes unknown names return null, so any listed alias counts as valid.
        return value instanceof String name && parseSwordTrailMode(name, null) != null;
    }

    public static boolean isSwordSlotRenderScaleEntry(Object value) {
        return value instanceof String entry && parseSlotRenderScaleEntry(entry, PhantomEquipmentKind.SWORD) != null;
    }

    public static boolean isBowSlotRenderScaleEntry(Object value) {
        return value instanceof String entry && parseSlotRenderScaleEntry(entry, PhantomEquipmentKind.BOW) != null;
    }

    public static String normalizeModId(String modId) {
        // Length is checked before trimming. Null or values over 192 characters become "", which
        // the list helpers drop as blank.
        if (modId != null && modId.length() <= 192) {
            return modId.trim().toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Unknown names return null, so callers can tell them apart from a valid policy.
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

    private static ItemFilterMode parseItemFilterMode(String name) {
        if (name == null) {
            return null;
        }
        ItemFilterMode mode;
        // Hyphens become underscores here, so "allow-listed" is accepted.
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
     * Unknown or null names return the fallback rather than null.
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
            // All intensity names, light through heavy, collapse into NORMAL.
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
        if (rawEntry != null && (kind == PhantomEquipmentKind.SWORD || kind == PhantomEquipmentKind.BOW)) {
            String entry = rawEntry.trim();
            int separator = entry.indexOf('=');
            if (separator > 0 && separator < entry.length() - 1) {
                try {
                    int slot = Integer.parseInt(entry.substring(0, separator).trim());
                    double percent = Double.parseDouble(entry.substring(separator + 1).trim());
                    // Double.parseDouble accepts "NaN" and "Infinity", so the isFinite check is
                    // what keeps them out. The slot counts from 1 up to the kind's slot count.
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
        // Rounds up to whole sets of four after clamping to 0..4096. For example, 5 pieces gives
        // (5 + 3) / 4 = 2 sets, 4 gives 1, and 4096 gives 1024. A negative or zero limit stays 0.
        return clamped == 0 ? 0 : (clamped + 4 - 1) / 4;
    }

    public static List<String> withDefaultBlockedItemSelectors(List<? extends String> rawSelectors) {
        List<String> merged = new ArrayList<>(DEFAULT_BLOCKED_ITEM_SELECTORS.size()
                + (rawSelectors == null ? 0 : rawSelectors.size()));
        // Defaults go in first so they come before user selectors when deduplicating. They also
        // survive the 128-entry cap applied by normalizeItemSelectors, so at most 125 user
        // selectors can follow.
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
            // A kind-less legacy entry becomes three entries. For example, "mymod=6" turns into
            // "mymod@armor=2", "mymod@sword=6" and "mymod@bow=6".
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

    private static void addOrReplaceLimit(List<LimitEntry> limits, LimitEntry replacement) {
        // A later entry for the same mod and kind replaces the earlier one and moves to the end. A
        // kind-less entry is a different target from any kind-specific entry.
        limits.removeIf(existing -> existing.sameTarget(replacement));
        limits.add(replacement);
    }

    // Parses "modid[@kind]=limit" (or with ':' as separator) into a limit entry.
    private static LimitEntry parseLimitEntry(String rawEntry) {
        if (rawEntry != null && rawEntry.length() <= 192) {
            String entry = rawEntry.trim();
            int separator = entry.indexOf('=');
            // '=' takes precedence, and ':' is only used as the separator when no '=' appears
            // anywhere in the entry.
            if (separator < 0) {
                separator = entry.indexOf(':');
            }
            // The separator needs text on both sides, so "=3" and "mymod=" are rejected.
            if (separator > 0 && separator < entry.length() - 1) {
                String target = entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                PhantomEquipmentKind kind = null;
                // The kind is taken from after the last '@'. An '@' at the start, or with nothing
                // after it, rejects the whole entry.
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
                    // Same 0..4096 range that clampLimit enforces. Out-of-range values reject the
                    // entry instead of being clamped.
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

    private static List<String> normalizeList(List<String> rawValues) {
        // LinkedHashSet removes duplicates while keeping first-seen order.
        Set<String> values = new LinkedHashSet<>();
        for (String rawValue : limitedValues(rawValues)) {
            String value = normalizeModId(rawValue);
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return List.copyOf(values);
    }

    private static List<String> normalizeItemSelectors(List<String> rawSelectors) {
        List<String> selectors = new ArrayList<>();
        Set<String> uniqueSelectors = new HashSet<>();
        for (String rawSelector : limitedValues(rawSelectors)) {
            String selector = PhantomEquipmentRuleSelectors.normalizeItemSelector(rawSelector);
            // Deduplicates by normalized form and keeps first-seen order. Invalid selectors are
            // dropped, and each kept selector is precompiled once.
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
            // The last entry for a slot wins. Map order does not matter because the values are
            // sorted by slot below.
            entries.remove(parsed.slot());
            entries.put(parsed.slot(), parsed);
        }
        return entries.values().stream().sorted(Comparator.comparingInt(SlotRenderScaleEntry::slot))
                .map(SlotRenderScaleEntry::serialized).toList();
    }

    // Returns per-slot percents indexed from 0; slots without an override hold NaN.
    private static double[] compileSlotRenderScales(List<String> entries, PhantomEquipmentKind kind) {
        // Returns null rather than an array when there are no entries, so callers must treat null
        // as "no overrides".
        if (entries.isEmpty()) {
            return null;
        }
        double[] overrides = new double[kind.endExclusive() - kind.start()];
        Arrays.fill(overrides, Double.NaN);
        for (String rawEntry : entries) {
            SlotRenderScaleEntry entry = parseSlotRenderScaleEntry(rawEntry, kind);
            // Slot 3 with "3=150" stores 150.0 at index 2.
            if (entry != null && entry.slot() <= overrides.length) {
                overrides[entry.slot() - 1] = entry.percent();
            }
        }
        return overrides;
    }

    private static List<String> addItemSelector(List<String> values, String rawSelector) {
        String selector = PhantomEquipmentRuleSelectors.normalizeItemSelector(rawSelector);
        // An invalid or already-present selector leaves the contents unchanged, but an immutable
        // copy is still returned.
        if (PhantomEquipmentRuleSelectors.isItemSelector(selector) && !values.contains(selector)) {
            List<String> updated = new ArrayList<>(values);
            PhantomEquipmentRuleSelectors.precompileNormalizedItemSelector(selector);
            updated.add(selector);
            return List.copyOf(updated);
        }
        return List.copyOf(values);
    }

    private static List<String> removeNormalizedEntry(List<String> values, String normalizedEntry) {
        // Matches by exact equality, so the caller must pass an already normalized entry.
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

    private static List<String> removeListEntry(List<String> values, String entry) {
        String normalized = normalizeModId(entry);
        // Both sides are normalized, so stored values differing only in case or surrounding
        // whitespace are still removed.
        return values.stream().filter(value -> !normalizeModId(value).equals(normalized)).toList();
    }

    private static List<String> copyStrings(List<? extends String> values) {
        // Nulls were already removed by limitedValues.
        return limitedValues(values).stream().map(String::valueOf).toList();
    }

    private static boolean legacyEitherEnabled(CompoundTag tag, String coreKey, String directKey) {
        // && binds tighter than ||. Either key counts when present and true, and a missing key
        // counts as false.
        return tag.contains(coreKey) && tag.getBoolean(coreKey) || tag.contains(directKey) && tag.getBoolean(directKey);
    }

    private static List<String> readStringList(CompoundTag tag, String key) {
        List<String> values = new ArrayList<>();
        // getList with TAG_STRING yields an empty list when the key is missing or holds another
        // element type.
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (Tag entry : list) {
            // The cap counts only kept values, so skipped overlong strings do not use up the 128
            // slots.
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
                // Checked before adding, so the result holds at most 128 values. Null and overlong
                // values are skipped without counting.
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

    private <T> List<T> fitRuleEntries(List<T> values, int replacedEntryCount) {
        // Keeps only the leading entries that fit once the replaced ones are discounted.
        return boundedPrefix(values, availableRuleEntriesReplacing(replacedEntryCount));
    }

    // Room left under the 128-entry total once the replaced entries are taken out.
    private int availableRuleEntriesReplacing(int replacedEntryCount) {
        // For example, with 100 entries configured and 30 being replaced, 70 remain outside,
        // leaving 58 free. The outer max keeps the result at 0 when the total is already over 128.
        int entriesOutsideReplacement = Math.max(0, configuredRuleEntryCount() - replacedEntryCount);
        return Math.max(0, 128 - entriesOutsideReplacement);
    }

    private static <T> List<T> boundedPrefix(List<T> values, int available) {
        if (values != null && !values.isEmpty() && available > 0) {
            // The result never exceeds 128 entries, even when more room is available.
            int size = Math.min(Math.min(values.size(), 128), available);
            return List.copyOf(values.subList(0, size));
        }
        return List.of();
    }

    private int configuredRuleEntryCount() {
        // All nine lists share the single 128-entry budget used by availableRuleEntriesReplacing.
        return allowedModIds.size() + blockedModIds.size() + allowedItemSelectors.size() + blockedItemSelectors.size()
                + modItemRules.size() + modLimits.size() + itemLimits.size() + swordSlotRenderScales.size()
                + bowSlotRenderScales.size();
    }

    private static String limitTargetKey(LimitEntry entry) {
        // Kind-less entries get "*" so their key stays distinct from every kind-specific key of
        // the same mod.
        return entry.modId() + "\0" + (entry.kind() == null ? "*" : entry.kind().name());
    }

    private static ListTag writeStringList(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        return list;
    }

    private static int clampLimit(int limit) {
        return Math.max(0, Math.min(4096, limit));
    }

    private static int clampCoreSlotCount(PhantomEquipmentKind kind, int slots) {
        return Math.max(0, Math.min(maxCoreSlotCount(kind), slots));
    }

    private static double clampPercent(double percent, double fallback) {
        if (!Double.isFinite(percent)) {
            // A non-finite percent uses the fallback clamped to 0..100, or 0 when the fallback is
            // also non-finite.
            return Double.isFinite(fallback) ? Math.max(0.0, Math.min(100.0, fallback)) : 0.0;
        }
        return Math.max(0.0, Math.min(100.0, percent));
    }

    private static double clampRenderScalePercent(double percent, double fallback) {
        if (!Double.isFinite(percent)) {
            // A non-finite percent uses the fallback clamped to 25..200, or 100 when the fallback
            // is also non-finite.
            return Double.isFinite(fallback) ? Math.max(25.0, Math.min(200.0, fallback)) : 100.0;
        }
        return Math.max(25.0, Math.min(200.0, percent));
    }

    private static int clampTriggerTicks(int ticks) {
        // Trigger delay is kept within 0..40 ticks.
        return Math.max(0, Math.min(40, ticks));
    }

    private static double percentToScale(double percent) {
        // Maps a percent to a 0..1 factor. For example, 37.5 gives 0.375, 150 gives 1.0, and NaN
        // gives 0.
        return clampPercent(percent, 0.0) / 100.0;
    }

    public record ItemLimitRule(String selector, int limit) {
        public static ItemLimitRule unlimited() {
            // Integer.MAX_VALUE is the sentinel, and isUnlimited checks only the limit, not the
            // empty selector.
            return new ItemLimitRule("", Integer.MAX_VALUE);
        }

        public boolean isUnlimited() {
            return limit == Integer.MAX_VALUE;
        }
    }

    private record LimitEntry(String modId, PhantomEquipmentKind kind, int limit) {
        private boolean sameTarget(LimitEntry other) {
            return other != null && modId.equals(other.modId) && kind == other.kind;
        }

        private String serialized() {
            // For example, "mymod@bow=4" or, without a kind, "mymod=4". Lowercased kind names
            // match parseKind, so parseLimitEntry reads the output back.
            return modId + (kind == null ? "" : "@" + kind.name().toLowerCase(Locale.ROOT)) + "=" + limit;
        }
    }

    private record SlotRenderScaleEntry(int slot, double percent) {
        // Whole percents are written without a fractional part.
        private String serialized() {
            double rounded = Math.rint(percent);
            // Values within 1e-9 of a whole number are written as integers. For example, 150.0
            // gives "3=150", while 112.5 gives "3=112.5".
            String value = Math.abs(percent - rounded) < 1.0E-9D
                    ? Long.toString((long) rounded)
                    : Double.toString(percent);
            return slot + "=" + value;
        }
    }
}
