/*
 * Marks certain third-party item data components as "enhancements" on equipment, each gated by one
 * mod-specific compatibility feature in PhantomEquipmentRules. A fixed table maps every component
 * id to its governing feature and to a flag saying whether the component only adds durability.
 * Callers pass either a registered component type, which is turned into its registry id, or the id
 * itself. A lookup is true only when the id is in the table and its feature is enabled.
 * isHiddenFromEffectView picks which of the two tests applies.
 */
package net.solvolin.phantomequipment.armor;

import java.util.Map;
import java.util.Set;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

final class PhantomModSpecificEnhancementComponents {
    /**
     * Map.ofEntries throws at class load if the same id is listed twice, so a new entry must use
     * an unlisted id. Only the entry built with durability() has the durability-only flag set.
     */
    private static final Map<ResourceLocation, Entry> COMPONENTS = Map.ofEntries(
            enhancement(PhantomModSpecificCompatibility.APOTHEOSIS_ENHANCEMENT_COMPONENTS, "apotheosis:affixes"),
            enhancement(PhantomModSpecificCompatibility.APOTHEOSIS_ENHANCEMENT_COMPONENTS, "apotheosis:rarity"),
            enhancement(PhantomModSpecificCompatibility.APOTHEOSIS_ENHANCEMENT_COMPONENTS, "apotheosis:affix_name"),
            enhancement(PhantomModSpecificCompatibility.APOTHEOSIS_ENHANCEMENT_COMPONENTS, "apotheosis:sockets"),
            enhancement(PhantomModSpecificCompatibility.APOTHEOSIS_ENHANCEMENT_COMPONENTS, "apotheosis:socketed_gems"),
            durability(PhantomModSpecificCompatibility.APOTHEOSIS_ENHANCEMENT_COMPONENTS,
                    "apotheosis:durability_bonus"),
            enhancement(PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_ENHANCEMENT_COMPONENTS,
                    "apothic_attributes:bonus_attribute_modifiers"),
            enhancement(PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_ENHANCEMENT_COMPONENTS,
                    "apothic_attributes:bonus_stack_attribute_modifiers"),
            enhancement(PhantomModSpecificCompatibility.IRONS_SPELLBOOKS_UPGRADE_ORB_ATTRIBUTES,
                    "irons_spellbooks:upgrade_data"));

    private PhantomModSpecificEnhancementComponents() {
    }

    static boolean isEnhancement(DataComponentType<?> componentType, PhantomEquipmentRules rules) {
        if (componentType == null) {
            return false;
        }
        // A type that is not in the component registry gets a null key and is never an
        // enhancement.
        ResourceLocation componentId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(componentType);
        return componentId != null && isEnhancement(componentId, rules);
    }

    static boolean isEnhancement(ResourceLocation componentId, PhantomEquipmentRules rules) {
        // Maps built by Map.ofEntries reject null keys on lookup, so a null id is turned into a
        // missing entry before get is called.
        Entry entry = componentId == null ? null : COMPONENTS.get(componentId);
        return entry != null && enabled(entry.feature(), rules);
    }

    static boolean isExplicitDurabilityEnhancement(DataComponentType<?> componentType, PhantomEquipmentRules rules) {
        if (componentType == null) {
            return false;
        }
        ResourceLocation componentId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(componentType);
        return componentId != null && isExplicitDurabilityEnhancement(componentId, rules);
    }

    static boolean isExplicitDurabilityEnhancement(ResourceLocation componentId, PhantomEquipmentRules rules) {
        Entry entry = componentId == null ? null : COMPONENTS.get(componentId);
        // Needs the durability-only flag as well as an enabled feature, so
        // "apotheosis:durability_bonus" can pass while "apotheosis:affixes" never does.
        return entry != null && entry.durabilityOnly() && enabled(entry.feature(), rules);
    }

    /**
     * With fullEnhancements true, only durability-only components are hidden, so
     * "apotheosis:sockets" stays visible. With it false, every enabled enhancement is hidden,
     * including the durability one.
     */
    static boolean isHiddenFromEffectView(
            ResourceLocation componentId,
            PhantomEquipmentRules rules,
            boolean fullEnhancements) {
        return fullEnhancements
                ? isExplicitDurabilityEnhancement(componentId, rules)
                : isEnhancement(componentId, rules);
    }

    /**
     * Lists every table id no matter which features the rules enable, and the returned set cannot
     * be modified.
     */
    static Set<ResourceLocation> componentIds() {
        return COMPONENTS.keySet();
    }

    private static boolean enabled(PhantomModSpecificCompatibility feature, PhantomEquipmentRules rules) {
        // Null rules count as "everything enabled", so callers with no rules see every listed
        // component as an enhancement.
        return rules == null
                || rules.isModSpecificCompatibilityEnabled(feature);
    }

    private static Map.Entry<ResourceLocation, Entry> enhancement(PhantomModSpecificCompatibility feature,
            String componentId) {
        return Map.entry(ResourceLocation.parse(componentId), new Entry(feature, false));
    }

    private static Map.Entry<ResourceLocation, Entry> durability(PhantomModSpecificCompatibility feature,
            String componentId) {
        return Map.entry(ResourceLocation.parse(componentId), new Entry(feature, true));
    }

    /**
     * Pairs the compatibility feature that gates a component with whether that component only adds
     * durability.
     */
    private record Entry(PhantomModSpecificCompatibility feature, boolean durabilityOnly) {
    }
}
