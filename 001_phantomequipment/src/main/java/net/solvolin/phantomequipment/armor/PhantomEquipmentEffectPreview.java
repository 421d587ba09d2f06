/*
 * Computes, without a live player or world, what a stack would contribute once projected into a
 * phantom slot. For armor, a preview copy is made through PhantomArmorEffectView, one of two
 * modifier sources is walked, only armor and armor toughness are multiplied by the scale, and zero
 * or non-finite amounts are dropped. For swords, both stacks are purified through
 * PhantomEquipmentApi, their main-hand attack damage and attack speed are folded from modifiers,
 * and the damage is scaled by the speed ratio and the scale. Overloads without rules pass null
 * rules down.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/** Pure preview helpers that do not depend on a live player or world. */
public final class PhantomEquipmentEffectPreview {
    private PhantomEquipmentEffectPreview() {
    }

    /** One attribute modifier projected onto a phantom armor slot. */
    public record ProjectedModifier(Holder<Attribute> attribute, double amount, AttributeModifier.Operation operation) {}

    /**
     * Resolves the attributes a stack would contribute in a phantom armor slot.
     */
    public static List<ProjectedModifier> armorModifiers(
            ItemStack original,
            EquipmentSlot targetSlot,
            boolean showVanillaEffects,
            double scale
    ) {
        return armorModifiers(original, targetSlot, showVanillaEffects, scale, null);
    }

    /**
     * Resolves projected attributes using the enhancement setting of the given rules.
     */
    public static List<ProjectedModifier> armorModifiers(
            ItemStack original,
            EquipmentSlot targetSlot,
            PhantomEquipmentRules rules,
            double scale
    ) {
        return armorModifiers(
                original,
                targetSlot,
                PhantomArmorEffectView.usesFullEnhancements(rules),
                scale,
                rules
        );
    }

    private static List<ProjectedModifier> armorModifiers(
            ItemStack original,
            EquipmentSlot targetSlot,
            boolean showVanillaEffects,
            double scale,
            PhantomEquipmentRules enhancementRules
    ) {
        if (original.isEmpty()) {
            return List.of();
        }
        // Both source lambdas capture this one copy, but only the one chosen by showVanillaEffects
        // is ever iterated.
        ItemStack preview = PhantomArmorEffectView.copy(original, showVanillaEffects, enhancementRules);
        ModifierSource standard = action ->
                preview.getAttributeModifiers().forEach(targetSlot, action);
        // The full source walks forEachModifier on the copy instead of only its attribute-modifier
        // component, so it can report modifiers the standard source would not.
        ModifierSource full = action ->
                preview.forEachModifier(targetSlot, action);
        return armorModifiers(standard, full, showVanillaEffects, scale);
    }

    /** Collects the projected modifiers from the selected source. */
    static List<ProjectedModifier> armorModifiers(
            ModifierSource standard,
            ModifierSource full,
            boolean showVanillaEffects,
            double scale
    ) {
        List<ProjectedModifier> result = new ArrayList<>();
        // Package-visible so callers can supply their own sources; the flag alone decides which
        // source runs and the other is never called.
        ModifierSource source = showVanillaEffects ? full : standard;
        source.forEach((attribute, modifier) -> addProjected(
                result,
                attribute,
                modifier,
                scale
        ));
        // Returns an immutable copy, so callers cannot add to or reorder the projected list.
        return List.copyOf(result);
    }

    public static double swordContribution(ItemStack phantomSword, ItemStack mainHandReference, double scale) {
        // Passes null rules, so purification and intrinsic reads run without a rules snapshot.
        return swordContribution(null, phantomSword, mainHandReference, scale);
    }

    public static double swordContribution(
            PhantomEquipmentRules rules,
            ItemStack phantomSword,
            ItemStack mainHandReference,
            double scale
    ) {
        return swordDamagePreview(rules, phantomSword, mainHandReference, scale).actualDamage();
    }

    public static SwordDamagePreview swordDamagePreview(
            ItemStack phantomSword,
            ItemStack mainHandReference,
            double scale
    ) {
        return swordDamagePreview(null, phantomSword, mainHandReference, scale);
    }

    /**
     * Resolves the sword contribution from the purified stacks' intrinsic mainhand attributes.
     *
     * <p>The damage is scaled by the ratio of the sword's attack speed to the main-hand weapon's attack speed.</p>
     */
    public static SwordDamagePreview swordDamagePreview(
            PhantomEquipmentRules rules,
            ItemStack phantomSword,
            ItemStack mainHandReference,
            double scale
    ) {
        // A missing sword or a zero, negative, NaN or infinite scale short-circuits to the
        // all-zero preview before any stack is purified.
        if (phantomSword.isEmpty() || !Double.isFinite(scale) || scale <= 0) {
            return SwordDamagePreview.EMPTY;
        }
        // Damage starts from a base of 1.0, so a sword whose only modifier is an ADD_VALUE of 6
        // reads as 7.
        double damage = intrinsicMainhandAttributeValue(
                rules,
                phantomSword,
                Attributes.ATTACK_DAMAGE,
                1.0
        );
        double originalSpeed = intrinsicMainhandAttackSpeed(rules, phantomSword);
        // The main-hand reference is purified the same way, so a faster main-hand weapon lowers
        // the sword contribution.
        double currentSpeed = intrinsicMainhandAttackSpeed(rules, mainHandReference);
        return swordDamagePreview(damage, originalSpeed, currentSpeed, scale);
    }

    public static SwordDamagePreview swordDamagePreview(
            double swordIntrinsicDamage,
            double swordAttackSpeed,
            double currentAttackSpeed,
            double restrictedScale
    ) {
        double actualDamage = 0.0;
        // All four inputs must be finite and positive; one zero or NaN leaves actualDamage at 0.0
        // and also prevents division by a zero speed.
        if (
                Double.isFinite(swordIntrinsicDamage) && swordIntrinsicDamage > 0.0
                        && Double.isFinite(swordAttackSpeed) && swordAttackSpeed > 0.0
                        && Double.isFinite(currentAttackSpeed) && currentAttackSpeed > 0.0
                        && Double.isFinite(restrictedScale) && restrictedScale > 0.0
        ) {
            // Example: damage 7, sword speed 1.6, main-hand speed 0.8 and scale 0.5 give 7 × 2 ×
            // 0.5 = 7.0.
            double resolved = swordIntrinsicDamage
                    * (swordAttackSpeed / currentAttackSpeed)
                    * restrictedScale;
            // Guards the product itself, which can still overflow to infinity when every input is
            // finite but large.
            if (Double.isFinite(resolved) && resolved > 0.0) {
                actualDamage = resolved;
            }
        }
        // Echoes the inputs for display, with any non-finite value shown as 0.0, alongside the
        // computed damage.
        return new SwordDamagePreview(
                finiteOrZero(swordIntrinsicDamage),
                finiteOrZero(swordAttackSpeed),
                finiteOrZero(currentAttackSpeed),
                finiteOrZero(restrictedScale),
                actualDamage
        );
    }

    /**
     * Reads only the stack's intrinsic mainhand attack speed, starting from the attribute's default value.
     */
    static double intrinsicMainhandAttackSpeed(ItemStack original) {
        return intrinsicMainhandAttackSpeed(null, original);
    }

    static double intrinsicMainhandAttackSpeed(PhantomEquipmentRules rules, ItemStack original) {
        // Starts from the attack speed attribute's own default value, so a stack with no speed
        // modifiers reads as that default.
        return intrinsicMainhandAttributeValue(
                rules,
                original,
                Attributes.ATTACK_SPEED,
                Attributes.ATTACK_SPEED.value().getDefaultValue()
        );
    }

    private static void addProjected(
            List<ProjectedModifier> target,
            Holder<Attribute> attribute,
            AttributeModifier modifier,
            double scale
    ) {
        double projectedAmount = projectedAmount(attribute, modifier.amount(), scale);
        // Zero amounts are skipped, so a scale of 0 removes armor and toughness entries entirely
        // while other attributes stay.
        if (projectedAmount != 0.0 && Double.isFinite(projectedAmount)) {
            target.add(new ProjectedModifier(
                    attribute,
                    projectedAmount,
                    modifier.operation()
            ));
        }
    }

    /**
     * Only armor and armor toughness are scaled; other attributes keep their amount.
     */
    private static double projectedAmount(Holder<Attribute> attribute, double amount, double scale) {
        // Example: an armor modifier of 8 at scale 0.5 projects as 4, while an attack damage
        // modifier of 3 stays 3.
        if (attribute.is(Attributes.ARMOR) || attribute.is(Attributes.ARMOR_TOUGHNESS)) {
            return amount * scale;
        }
        return amount;
    }


    private static double intrinsicMainhandAttributeValue(
            PhantomEquipmentRules rules,
            ItemStack original,
            Holder<Attribute> attribute,
            double baseValue
    ) {
        ItemStack stable = PhantomEquipmentApi.purified(rules, original);
        // Single-element arrays act as mutable accumulators because the lambda cannot reassign
        // local variables.
        double[] add = {0.0};
        double[] multiplyBase = {0.0};
        double[] multiplyTotal = {1.0};
        stable.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (entry, modifier) -> {
            if (!entry.is(attribute)) {
                return;
            }
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                add[0] += modifier.amount();
            } else if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                multiplyBase[0] += modifier.amount();
            } else if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                // Each ADD_MULTIPLIED_TOTAL modifier multiplies in separately, whereas
                // ADD_MULTIPLIED_BASE amounts are summed first.
                multiplyTotal[0] *= 1.0 + modifier.amount();
            }
        });
        // Example: base 1 plus ADD_VALUE 6 gives 7, ADD_MULTIPLIED_BASE 0.5 gives 10.5, and one
        // ADD_MULTIPLIED_TOTAL of 0.2 gives 12.6 before the attribute's sanitizeValue adjusts the
        // result.
        double value = baseValue + add[0];
        value *= 1.0 + multiplyBase[0];
        value *= multiplyTotal[0];
        return attribute.value().sanitizeValue(value);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /** Supplies attribute modifiers to a consumer. */
    @FunctionalInterface
    interface ModifierSource {
        void forEach(BiConsumer<Holder<Attribute>, AttributeModifier> action);
    }

    /** Inputs and result of the sword damage formula. */
    public record SwordDamagePreview(
            double damage,
            double swordAttackSpeed,
            double mainHandAttackSpeed,
            double damageScale,
            double actualDamage
    ) {
        /**
         * Shared all-zero result for rejected input, so callers never receive null.
         */
        private static final SwordDamagePreview EMPTY = new SwordDamagePreview(0.0, 0.0, 0.0, 0.0, 0.0);
    }
}
