/*
 * Parses, validates and matches the item selectors used in rule entries. A selector is "*" for any
 * item, "#ns:path" for an item tag, an exact "ns:path" id, or an "ns:path" pattern containing '*'
 * wildcards. Raw text is normalized, checked by isItemSelector, then compiled once into a
 * CompiledItemSelector held in a shared access-ordered cache that every match call goes through.
 * Config strings of the form "modid=sel|sel" and "sel=limit" become ModItemRule and ItemLimitEntry
 * records, and their selectors are precompiled while parsing. All cache access is synchronized on
 * the class.
 */
package net.solvolin.phantomequipment.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PhantomEquipmentRuleSelectors {

    /**
     * Upper bound on cached compiled selectors; compiledItemSelector evicts the least recently
     * used entries until the map is back at or below this size.
     */
    static final int MAX_COMPILED_SELECTOR_CACHE_ENTRIES = 2_048;

    /**
     * The third constructor argument true makes iteration follow access order, so the first key is
     * the least recently used one. Because get() reorders the map, every access must hold the
     * class lock.
     */
    private static final Map<String, CompiledItemSelector> COMPILED_ITEM_SELECTORS = new LinkedHashMap<>(256, 0.75F, true);

    private PhantomEquipmentRuleSelectors() {
    }

    public static String normalizeItemSelector(String rawSelector) {
        // The length check runs before trim, so surrounding whitespace counts toward the 192
        // limit. The "" returned here has no ':' and fails isItemSelector.
        if (rawSelector == null || rawSelector.length() > 192) {
            return "";
        }
        return rawSelector.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isItemSelector(Object value) {
        if (!(value instanceof String rawSelector)) {
            return false;
        }
        String selector = normalizeItemSelector(rawSelector);
        if (selector.equals("*")) {
            return true;
        }
        if (selector.startsWith("#")) {
            // Tags may not contain '*'. Beyond that, the text after '#' is accepted whenever
            // ResourceLocation.tryParse accepts it.
            return selector.indexOf('*') < 0 && ResourceLocation.tryParse(selector.substring(1)) != null;
        }
        int separator = selector.indexOf(':');
        // Requires exactly one ':' with text on both sides: "minecraft:" (separator 9, length 10)
        // and "a:b:c" are both rejected.
        if (separator <= 0 || separator >= selector.length() - 1 || selector.indexOf(':', separator + 1) >= 0) {
            return false;
        }
        String namespace = selector.substring(0, separator);
        String path = selector.substring(separator + 1);
        // '*' is allowed in both halves and '/' only in the path, so "create:*_gear" and
        // "*:iron_*" are valid.
        return namespace.matches("[a-z0-9_.*-]+") && path.matches("[a-z0-9/._*-]+");
    }

    public static boolean matches(ItemStack stack, String rawSelector) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String selector = normalizeItemSelector(rawSelector);
        if (!isItemSelector(selector)) {
            return false;
        }
        return matchesNormalized(stack, selector);
    }

    /**
     * The selector is compiled exactly as given, so the caller must pass text that is already
     * normalized and validated.
     */
    public static boolean matchesNormalized(ItemStack stack, String selector) {
        if (stack == null || stack.isEmpty() || selector == null || selector.isEmpty()) {
            return false;
        }
        return compiledItemSelector(selector).matches(stack);
    }

    /**
     * Takes an item id the caller has already resolved, so one registry lookup can serve many
     * selectors, as ModItemRule.allows(stack, itemId) does.
     */
    static boolean matchesNormalized(ItemStack stack, ResourceLocation itemId, String selector) {
        if (stack == null || stack.isEmpty() || selector == null || selector.isEmpty()) {
            return false;
        }
        return compiledItemSelector(selector).matches(stack, itemId);
    }

    /**
     * True only for a selector compiled as EXACT; a wildcard or tag that happens to cover itemId
     * still gives false.
     */
    static boolean isExactItemSelector(String selector, ResourceLocation itemId) {
        return selector != null && !selector.isEmpty()
                && itemId != null
                && compiledItemSelector(selector).isExact(itemId);
    }

    /**
     * Compiles the selector only to populate the cache; both parse methods call this for each
     * accepted selector.
     */
    static void precompileNormalizedItemSelector(String selector) {
        if (selector == null || selector.isEmpty()) {
            return;
        }
        compiledItemSelector(selector);
    }

    public static String itemId(ItemStack stack) {
        ResourceLocation itemId = itemResourceLocation(stack);
        return itemId == null ? "" : itemId.toString();
    }

    static ResourceLocation itemResourceLocation(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /**
     * Splits at the first '='. For example "create=create:*|#c:gears" gives mod "create" with two
     * selectors, and "create=none" gives a deny-all rule. Returns null for any malformed entry.
     */
    public static ModItemRule parseModItemRule(String rawEntry) {
        if (rawEntry == null || rawEntry.length() > 192) {
            return null;
        }
        String entry = rawEntry.trim().toLowerCase(Locale.ROOT);
        int separator = entry.indexOf('=');
        if (separator <= 0 || separator >= entry.length() - 1) {
            return null;
        }
        String modId = PhantomEquipmentRules.normalizeModId(entry.substring(0, separator));
        if (!isModIdOrWildcard(modId)) {
            return null;
        }
        String rawSelectors = entry.substring(separator + 1).trim();
        if (rawSelectors.equals("none")) {
            return new ModItemRule(modId, List.of(), true);
        }
        List<String> selectors = new ArrayList<>();
        Set<String> uniqueSelectors = new LinkedHashSet<>();
        // A single invalid selector rejects the whole entry. Duplicates are dropped while keeping
        // first-seen order. After 128 distinct selectors the loop stops, so later ones are neither
        // kept nor validated.
        for (String rawSelector : rawSelectors.split("\\|")) {
            String selector = normalizeItemSelector(rawSelector);
            if (!isItemSelector(selector)) {
                return null;
            }
            if (uniqueSelectors.add(selector)) {
                precompileNormalizedItemSelector(selector);
                selectors.add(selector);
                if (selectors.size() >= 128) {
                    break;
                }
            }
        }
        // An entry like "mod=|" splits into no selectors and lands here as null.
        return selectors.isEmpty() ? null : new ModItemRule(modId, List.copyOf(selectors), false);
    }

    public static boolean isModItemRuleEntry(Object value) {
        return value instanceof String entry && parseModItemRule(entry) != null;
    }

    /**
     * Uses the last '='. For example "#c:ingots=16" gives selector "#c:ingots" with limit 16.
     * Limits outside 0..4096 and non-numeric limits return null.
     */
    public static ItemLimitEntry parseItemLimitEntry(String rawEntry) {
        if (rawEntry == null || rawEntry.length() > 192) {
            return null;
        }
        String entry = rawEntry.trim().toLowerCase(Locale.ROOT);
        int separator = entry.lastIndexOf('=');
        if (separator <= 0 || separator >= entry.length() - 1) {
            return null;
        }
        String selector = normalizeItemSelector(entry.substring(0, separator));
        if (!isItemSelector(selector)) {
            return null;
        }
        try {
            int limit = Integer.parseInt(entry.substring(separator + 1).trim());
            if (limit < 0 || limit > 4_096) {
                return null;
            }
            precompileNormalizedItemSelector(selector);
            return new ItemLimitEntry(selector, limit);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    public static boolean isItemLimitEntry(Object value) {
        return value instanceof String entry && parseItemLimitEntry(entry) != null;
    }

    public static boolean isModIdOrWildcard(String value) {
        String normalized = PhantomEquipmentRules.normalizeModId(value);
        // Either the lone wildcard "*" or a plain id; a '*' mixed with other characters fails the
        // character class.
        return normalized.equals("*") || normalized.matches("[a-z0-9_.-]+");
    }

    /**
     * On a miss this compiles the selector, inserts it and trims the oldest entries. Since each
     * miss adds only one key, the loop removes at most one entry unless the cap has been lowered.
     */
    private static synchronized CompiledItemSelector compiledItemSelector(String selector) {
        CompiledItemSelector cached = COMPILED_ITEM_SELECTORS.get(selector);
        if (cached == null) {
            cached = compileItemSelector(selector);
            COMPILED_ITEM_SELECTORS.put(selector, cached);
            while (COMPILED_ITEM_SELECTORS.size() > MAX_COMPILED_SELECTOR_CACHE_ENTRIES) {
                String eldest = COMPILED_ITEM_SELECTORS.keySet().iterator().next();
                COMPILED_ITEM_SELECTORS.remove(eldest);
            }
        }
        return cached;
    }

    static synchronized int compiledSelectorCacheSize() {
        return COMPILED_ITEM_SELECTORS.size();
    }

    static synchronized void clearCompiledSelectorCacheForTests() {
        COMPILED_ITEM_SELECTORS.clear();
    }

    /**
     * Checks run in order: "*" gives ALL, a leading '#' gives TAG or INVALID, star-free text with
     * a ':' after position 0 gives EXACT if it parses, and anything else falls through to
     * WILDCARD.
     */
    private static CompiledItemSelector compileItemSelector(String selector) {
        if ("*".equals(selector)) {
            return new CompiledItemSelector(SelectorKind.ALL, null, null, null);
        }
        if (selector.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.tryParse(selector.substring(1));
            return tagId == null
                    ? new CompiledItemSelector(SelectorKind.INVALID, null, null, null)
                    : new CompiledItemSelector(SelectorKind.TAG, null, null, TagKey.create(Registries.ITEM, tagId));
        }
        if (selector.indexOf('*') < 0 && selector.indexOf(':') > 0) {
            ResourceLocation itemId = ResourceLocation.tryParse(selector);
            if (itemId != null) {
                return new CompiledItemSelector(SelectorKind.EXACT, null, itemId, null);
            }
        }
        return new CompiledItemSelector(SelectorKind.WILDCARD, selector, null, null);
    }

    /**
     * Glob match that backtracks to the most recent '*'. It runs over the virtual string namespace
     * + ':' + path without building it. For "minecraft:*_sword" against "minecraft:iron_sword",
     * the star first absorbs nothing, fails on 'i' versus '_', and is then retried absorbing "i",
     * "ir" and so on until "iron" lets "_sword" match.
     */
    private static boolean wildcardMatch(ResourceLocation value, String pattern) {
        String namespace = value.getNamespace();
        String path = value.getPath();
        int namespaceLength = namespace.length();
        int valueLength = namespaceLength + 1 + path.length();
        int valueIndex = 0;
        int patternIndex = 0;
        int lastStar = -1;
        int valueAfterStar = -1;

        while (valueIndex < valueLength) {
            if (patternIndex < pattern.length() && pattern.charAt(patternIndex) == resourceCharAt(namespace, path, namespaceLength, valueIndex)) {
                valueIndex++;
                patternIndex++;
                continue;
            }
            if (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
                lastStar = patternIndex++;
                valueAfterStar = valueIndex;
                continue;
            }
            if (lastStar < 0) {
                return false;
            }
            patternIndex = lastStar + 1;
            // Restarts right after the star and lets it absorb one more value character than last
            // time.
            valueIndex = ++valueAfterStar;
        }

        // Trailing stars match the empty remainder, so "minecraft:*" matches "minecraft:stone".
        while (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
            patternIndex++;
        }
        return patternIndex == pattern.length();
    }

    /**
     * Index namespaceLength is the virtual ':' separator, and later indexes map into the path.
     */
    private static char resourceCharAt(String namespace, String path, int namespaceLength, int index) {
        if (index < namespaceLength) {
            return namespace.charAt(index);
        }
        if (index == namespaceLength) {
            return ':';
        }
        return path.charAt(index - namespaceLength - 1);
    }

    private enum SelectorKind {
        ALL,
        TAG,
        EXACT,
        WILDCARD,
        INVALID
    }

    /**
     * Only the field that kind needs is set: pattern for WILDCARD, exactItemId for EXACT, tag for
     * TAG. The others are null.
     */
    private record CompiledItemSelector(
            SelectorKind kind,
            String pattern,
            ResourceLocation exactItemId,
            TagKey<Item> tag
    ) {
        private boolean matches(ItemStack stack) {
            return switch (kind) {
                case ALL -> true;
                case TAG -> stack.is(tag);
                // EXACT and WILDCARD need the registry id, so it is looked up here and the
                // two-argument overload does the comparison.
                case EXACT, WILDCARD -> matches(stack, itemResourceLocation(stack));
                case INVALID -> false;
            };
        }

        private boolean matches(ItemStack stack, ResourceLocation itemId) {
            return switch (kind) {
                case ALL -> true;
                case TAG -> stack.is(tag);
                case EXACT -> itemId != null && exactItemId.equals(itemId);
                case WILDCARD -> itemId != null && wildcardMatch(itemId, pattern);
                case INVALID -> false;
            };
        }

        private boolean isExact(ResourceLocation itemId) {
            return kind == SelectorKind.EXACT && exactItemId.equals(itemId);
        }
    }

    /**
     * denyAll is set only for the "none" form, and its selectors list is empty.
     */
    public record ModItemRule(String modId, List<String> selectors, boolean denyAll) {

        /**
         * Produces the same text form that parseModItemRule accepts.
         */
        public String serialized() {
            return modId + "=" + (denyAll ? "none" : String.join("|", selectors));
        }

        /**
         * Any matching selector allows the stack; checks stop at the first match.
         */
        public boolean allows(ItemStack stack) {
            if (denyAll) {
                return false;
            }
            for (String selector : selectors) {
                if (matchesNormalized(stack, selector)) {
                    return true;
                }
            }
            return false;
        }

        boolean allows(ItemStack stack, ResourceLocation itemId) {
            if (denyAll) {
                return false;
            }
            for (String selector : selectors) {
                if (matchesNormalized(stack, itemId, selector)) {
                    return true;
                }
            }
            return false;
        }
    }

    public record ItemLimitEntry(String selector, int limit) {

        public String serialized() {
            return selector + "=" + limit;
        }
    }

}
