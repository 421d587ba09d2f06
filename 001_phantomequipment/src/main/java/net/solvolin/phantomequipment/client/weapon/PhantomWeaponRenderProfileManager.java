/*
 * Loads JSON render profiles from the "phantom_weapon_render_profiles" resource folder on each
 * reload and answers which profile applies to a held item. The apply method parses every file into
 * a ProfileEntry, drops files that fail to parse, sorts the rest by PROFILE_ORDER and publishes
 * them as one immutable list, then clears the visual manager's render caches. The resolve method
 * walks that list front to back and returns the first entry whose compatibility toggle, renderer
 * kind and item selector all match, so list order is the precedence rule. When nothing matches, or
 * the stack is empty, the default profile is used.
 */
package net.solvolin.phantomequipment.client.weapon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.client.PhantomWeaponVisualManager;
import net.solvolin.phantomequipment.config.PhantomEquipmentRuleSelectors;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class PhantomWeaponRenderProfileManager extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Inclusive priority bounds checked in parseEntry; a file outside them is rejected as a whole
     * rather than clamped.
     */
    private static final int MIN_PRIORITY = -10_000;
    private static final int MAX_PRIORITY = 10_000;
    /**
     * Bundled profiles keyed by source location that a mod-specific compatibility toggle can
     * switch off; entries whose source is not in this map are never gated.
     */
    private static final java.util.Map<ResourceLocation, PhantomModSpecificCompatibility> BUNDLED_MOD_SPECIFIC_PROFILES = java.util.Map.of(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "cataclysm_the_incinerator"),
            PhantomModSpecificCompatibility.CATACLYSM_INCINERATOR_RENDER_PROFILE
    );
    /**
     * Precedence: higher priority first, then higher selector specificity, then BAKED or CUSTOM
     * before ANY, then the source id text as a final tie breaker, so equal entries still sort the
     * same way on every reload. With equal priority, "minecraft:diamond_sword" (400023) wins over
     * "#minecraft:swords" (200017).
     */
    private static final Comparator<ProfileEntry> PROFILE_ORDER = Comparator
            .comparingInt(ProfileEntry::priority)
            .reversed()
            .thenComparing(Comparator.comparingInt(ProfileEntry::specificity).reversed())
            .thenComparing(Comparator.comparingInt(PhantomWeaponRenderProfileManager::rendererSpecificity).reversed())
            .thenComparing(entry -> entry.source().toString());

    public static final PhantomWeaponRenderProfileManager INSTANCE = new PhantomWeaponRenderProfileManager();

    /**
     * Replaced wholesale by apply and read by resolve; volatile makes the new reference visible to
     * readers, and each reader iterates whichever immutable list it read.
     */
    private volatile List<ProfileEntry> profiles = List.of();

    private PhantomWeaponRenderProfileManager() {
        // The folder name given to the superclass decides which JSON files reach apply, keyed by
        // their resource location.
        super(GSON, "phantom_weapon_render_profiles");
    }

    public PhantomWeaponRenderProfile resolve(ItemStack stack, BakedModel model) {
        if (stack == null || stack.isEmpty()) {
            return PhantomWeaponRenderProfile.DEFAULT;
        }

        // A null model counts as not using a custom renderer.
        boolean customRenderer = model != null && model.isCustomRenderer();
        // Rules are read once per call, so every entry in one lookup is checked against the same
        // rules.
        PhantomEquipmentRules rules = PhantomEquipmentClientState.rulesView();
        for (ProfileEntry entry : profiles) {
            if (isCompatibilityEnabled(entry, rules)
                    && entry.rendererKind().matches(customRenderer)
                    && PhantomEquipmentRuleSelectors.matches(stack, entry.selector())) {
                return entry.profile();
            }
        }
        return PhantomWeaponRenderProfile.DEFAULT;
    }

    /**
     * Returns true when either argument is null, so a missing rules view never hides a profile.
     */
    static boolean isCompatibilityEnabled(ProfileEntry entry, PhantomEquipmentRules rules) {
        if (entry == null || rules == null) {
            return true;
        }

        PhantomModSpecificCompatibility compatibility = BUNDLED_MOD_SPECIFIC_PROFILES.get(entry.source());
        return compatibility == null || rules.isModSpecificCompatibilityEnabled(compatibility);
    }

    @Override
    protected void apply(
            Map<ResourceLocation, JsonElement> objects,
            ResourceManager resourceManager,
            ProfilerFiller profiler
    ) {
        // Parsing in key order keeps the error log order stable from reload to reload; the final
        // order comes from PROFILE_ORDER.
        List<Map.Entry<ResourceLocation, JsonElement>> sortedObjects = new ArrayList<>(objects.entrySet());
        sortedObjects.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));

        List<ProfileEntry> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> object : sortedObjects) {
            // A bad file is logged and skipped, so one broken profile does not stop the others
            // from loading.
            try {
                loaded.add(parseEntry(object.getKey(), object.getValue()));
            } catch (RuntimeException exception) {
                PhantomEquipment.LOGGER.error(
                        "Failed to load phantom weapon render profile {}",
                        object.getKey(),
                        exception
                );
            }
        }

        // Sort before publishing so resolve only ever sees an ordered list; caches are cleared
        // after the swap so they refill from the new profiles.
        loaded.sort(PROFILE_ORDER);
        profiles = List.copyOf(loaded);
        PhantomWeaponVisualManager.clearRenderCaches();
        // The count covers only entries that parsed, not files found.
        PhantomEquipment.LOGGER.info("Loaded {} phantom weapon render profiles", loaded.size());
    }

    /**
     * Normalizes the selector before checking it, so the error shows the normalized text; a
     * missing priority is 0 and a missing renderer_kind is "any". Specificity is computed once
     * here and stored for sorting.
     */
    static ProfileEntry parseEntry(ResourceLocation source, JsonElement element) {
        JsonObject root = GsonHelper.convertToJsonObject(element, "phantom weapon render profile");
        String selector = PhantomEquipmentRuleSelectors.normalizeItemSelector(requiredString(root, "selector"));
        if (!PhantomEquipmentRuleSelectors.isItemSelector(selector)) {
            throw new JsonParseException("Invalid item selector: " + selector);
        }
        int priority = optionalInt(root, "priority", 0);
        if (priority < MIN_PRIORITY || priority > MAX_PRIORITY) {
            throw new JsonParseException("priority must be between -10000 and 10000");
        }
        PhantomWeaponRenderProfile.RendererKind rendererKind = parseRendererKind(
                optionalString(root, "renderer_kind", "any")
        );
        PhantomWeaponRenderProfile profile = parseProfile(root);
        return new ProfileEntry(source, selector, rendererKind, profile, priority, selectorSpecificity(selector));
    }

    /**
     * Every missing field falls back to the default profile's value, so a file holding only a
     * selector yields a copy of the default profile for the items it selects.
     */
    static PhantomWeaponRenderProfile parseProfile(JsonObject root) {
        PhantomWeaponRenderProfile fallback = PhantomWeaponRenderProfile.DEFAULT;
        ItemDisplayContext displayContext = parseDisplayContext(
                optionalString(root, "display_context", fallback.displayContext().getSerializedName())
        );
        Vec3 handleToTipAxis = optionalVector(root, "handle_to_tip_axis", fallback.handleToTipAxis());
        Vec3 faceNormal = optionalVector(root, "face_normal", fallback.faceNormal());
        Vec3 anchorOffset = optionalVector(root, "anchor_offset", fallback.anchorOffset());
        float scaleMultiplier = optionalFloat(root, "scale_multiplier", fallback.scaleMultiplier());
        float rollDegrees = optionalFloat(root, "roll_degrees", fallback.rollDegrees());
        return new PhantomWeaponRenderProfile(
                displayContext,
                handleToTipAxis,
                faceNormal,
                anchorOffset,
                scaleMultiplier,
                rollDegrees
        );
    }

    private static ItemDisplayContext parseDisplayContext(String rawValue) {
        // Matching ignores case and surrounding spaces: " GUI " becomes "gui" and is compared with
        // each context's serialized name.
        String value = rawValue.trim().toLowerCase(Locale.ROOT);
        for (ItemDisplayContext context : ItemDisplayContext.values()) {
            if (context.getSerializedName().equals(value)) {
                return context;
            }
        }
        throw new JsonParseException("Unknown item display context: " + rawValue);
    }

    private static PhantomWeaponRenderProfile.RendererKind parseRendererKind(String rawValue) {
        // The renderer kind is likewise trimmed and lower-cased; any spelling other than any,
        // baked or custom rejects the file.
        return switch (rawValue.trim().toLowerCase(Locale.ROOT)) {
            case "any" -> PhantomWeaponRenderProfile.RendererKind.ANY;
            case "baked" -> PhantomWeaponRenderProfile.RendererKind.BAKED;
            case "custom" -> PhantomWeaponRenderProfile.RendererKind.CUSTOM;
            default -> throw new JsonParseException("Unknown renderer_kind: " + rawValue);
        };
    }

    /**
     * A present field must be an array of exactly three elements; an element that can't be read as
     * a double, such as a nested object, is rethrown as a parse error naming the field.
     */
    private static Vec3 optionalVector(JsonObject root, String name, Vec3 fallback) {
        if (!root.has(name)) {
            return fallback;
        }
        JsonElement element = root.get(name);
        if (!element.isJsonArray()) {
            throw new JsonParseException(name + " must be a three-number array");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 3) {
            throw new JsonParseException(name + " must contain exactly three numbers");
        }
        try {
            return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
        } catch (RuntimeException exception) {
            throw new JsonParseException(name + " must contain three numbers", exception);
        }
    }

    /**
     * Accepts only a JSON string primitive; a number or boolean is rejected even though Gson could
     * turn it into text.
     */
    private static String requiredString(JsonObject root, String name) {
        if (!root.has(name) || !root.get(name).isJsonPrimitive() || !root.getAsJsonPrimitive(name).isString()) {
            throw new JsonParseException("Missing string field: " + name);
        }
        try {
            return root.get(name).getAsString();
        } catch (RuntimeException exception) {
            throw new JsonParseException(name + " must be a string", exception);
        }
    }

    private static String optionalString(JsonObject root, String name, String fallback) {
        // Only an absent field uses the fallback; a present value that is not a string throws.
        return root.has(name) ? requiredString(root, name) : fallback;
    }

    /**
     * Accepts any JSON number whose value is integral and fits an int: 5.0 gives 5, while 5.5, NaN
     * or 3e10 throw. A JsonParseException raised inside the try is rethrown as is, so its message
     * is not wrapped twice.
     */
    private static int optionalInt(JsonObject root, String name, int fallback) {
        if (!root.has(name)) {
            return fallback;
        }
        try {
            if (!root.get(name).isJsonPrimitive()
                    || !root.getAsJsonPrimitive(name).isNumber()) {
                throw new JsonParseException(name + " must be an integer");
            }
            double value = root.get(name).getAsDouble();
            if (!Double.isFinite(value)
                    || value != Math.rint(value)
                    || value < Integer.MIN_VALUE
                    || value > Integer.MAX_VALUE) {
                throw new JsonParseException(name + " must be an integer");
            }
            return (int) value;
        } catch (RuntimeException exception) {
            if (exception instanceof JsonParseException jsonParseException) {
                throw jsonParseException;
            }
            throw new JsonParseException(name + " must be an integer", exception);
        }
    }

    /**
     * A present field must be a JSON number primitive; a numeric string such as "1.5" is rejected.
     */
    private static float optionalFloat(JsonObject root, String name, float fallback) {
        if (!root.has(name)) {
            return fallback;
        }
        try {
            if (!root.get(name).isJsonPrimitive()
                    || !root.getAsJsonPrimitive(name).isNumber()) {
                throw new JsonParseException(name + " must be a number");
            }
            return root.get(name).getAsFloat();
        } catch (RuntimeException exception) {
            if (exception instanceof JsonParseException jsonParseException) {
                throw jsonParseException;
            }
            throw new JsonParseException(name + " must be a number", exception);
        }
    }

    /**
     * Bands keep any exact id above any tag and any tag above any wildcard pattern, while longer
     * text wins inside a band. "*" gives 0; "minecraft:*_sword" has 17 characters with one star,
     * so 100000 + 16 = 100016; "#minecraft:swords" gives 200000 + 17 = 200017 (the '#' is
     * counted); "minecraft:stick" gives 400000 + 15 = 400015.
     */
    private static int selectorSpecificity(String selector) {
        if (selector.equals("*")) {
            return 0;
        }
        if (selector.startsWith("#")) {
            return 200_000 + selector.length();
        }
        int literalCharacters = selector.length()
                - (int) selector.chars().filter(character -> character == '*').count();
        return selector.indexOf('*') < 0 ? 400_000 + literalCharacters : 100_000 + literalCharacters;
    }

    /**
     * An entry that restricts the renderer kind ranks above an otherwise equal entry that accepts
     * any.
     */
    private static int rendererSpecificity(ProfileEntry entry) {
        return entry.rendererKind() == PhantomWeaponRenderProfile.RendererKind.ANY ? 0 : 1;
    }

    /**
     * One parsed profile file plus the data used to match and order it; specificity is derived
     * from selector at parse time.
     */
    record ProfileEntry(
            ResourceLocation source,
            String selector,
            PhantomWeaponRenderProfile.RendererKind rendererKind,
            PhantomWeaponRenderProfile profile,
            int priority,
            int specificity
    ) {
    }
}
