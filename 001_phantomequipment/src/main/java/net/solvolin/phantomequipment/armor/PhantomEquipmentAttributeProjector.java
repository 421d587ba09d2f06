/*
 * Projects armor attribute modifiers from the player's phantom equipment onto the player's real
 * attributes, on the server only. tick limits how often it checks and builds a fingerprint from
 * the armor core bits, the equipment scale, the rules fingerprint and the provider contents. It
 * rebuilds only when that fingerprint changes or an applied modifier has gone missing or been
 * altered. Two static maps keyed by player UUID hold the shared state: the last fingerprint and
 * the modifiers applied. removeExisting uses the second map to undo old modifiers before each
 * rebuild, and clear, markDirty and clearAll drop state so a later tick rebuilds.
 */
package net.solvolin.phantomequipment.armor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PhantomEquipmentAttributeProjector {
    /**
     * No entry for a player means there is no projection yet, so tick checks that player on every
     * tick rather than every tenth.
     */
    private static final Map<UUID, ProjectionFingerprint> LAST_FINGERPRINT = new HashMap<>();
    /**
     * Each applied modifier id is stored with the attribute, amount and operation it was added
     * with, so it can be removed later or checked against what the attribute actually holds.
     */
    private static final Map<UUID, Map<ResourceLocation, AppliedModifier>> APPLIED_MODIFIERS = new HashMap<>();

    private PhantomEquipmentAttributeProjector() {
    }

    public static void tick(Player player) {
                if (player.level().isClientSide()) {
            return;
        }

        UUID uuid = player.getUUID();
        ProjectionFingerprint previous = LAST_FINGERPRINT.get(uuid);
        // Once a projection exists, only re-check every 10 ticks.
                if (previous != null && player.tickCount % 10 != 0) {
            return;
        }

        PhantomEffectiveEquipmentDomain domain = PhantomEquipmentVirtualEquipment.effectiveEquipmentDomain(player);
        ProjectionFingerprint fingerprint = fingerprint(player, previous, domain);
                // fingerprint returns the previous instance itself when every input matches, so
                // reference equality means nothing changed; a rebuild still happens if a modifier
                // was removed or changed elsewhere.
                if (fingerprint == previous && hasIntactProjection(player)) {
            return;
        }

                // Returning here leaves the stored fingerprint as it was, so the same check runs
                // again on the next tenth tick, or on every tick if no fingerprint exists yet.
                if (!PhantomEquipmentVirtualEquipment.isPhantomArmorAnnouncementCurrent(player)) {
            return;
        }

        reapply(player, fingerprint, domain);
    }

    public static void clear(Player player) {
        // Removes the modifiers before forgetting the fingerprint; removeExisting needs the
        // applied map, which is keyed by the same UUID.
        removeExisting(player);
        LAST_FINGERPRINT.remove(player.getUUID());
    }

    public static void markDirty(Player player) {
        // With the fingerprint gone, the next tick skips the tenth-tick wait and can never match
        // by reference, so it rebuilds as soon as the announcement check passes.
        LAST_FINGERPRINT.remove(player.getUUID());
    }

    public static void clearAll() {
        // Drops all tracking without touching any player's attributes; the modifiers were added as
        // transient, so they are not saved with the player.
        LAST_FINGERPRINT.clear();
        APPLIED_MODIFIERS.clear();
    }

    /**
     * Forces a rebuild outside the tick throttle; if the announcement check fails, the player is
     * marked dirty so tick retries on the next tick.
     */
    public static void reapply(Player player) {
                if (!PhantomEquipmentVirtualEquipment.isPhantomArmorAnnouncementCurrent(player)) {
            markDirty(player);
            return;
        }
        PhantomEffectiveEquipmentDomain domain = PhantomEquipmentVirtualEquipment.effectiveEquipmentDomain(player);
        reapply(player, fingerprint(player, LAST_FINGERPRINT.get(player.getUUID()), domain), domain);
    }

    private static void reapply(
            Player player,
            ProjectionFingerprint fingerprint,
            PhantomEffectiveEquipmentDomain domain
    ) {
        // Old modifiers go first so a provider that was removed leaves nothing behind; with zero
        // providers no map entry is stored, and hasIntactProjection then treats the player as
        // intact.
        removeExisting(player);
        if (domain.providerCount() == 0) {
            LAST_FINGERPRINT.put(player.getUUID(), fingerprint);
            return;
        }

        Map<ResourceLocation, AppliedModifier> applied = new HashMap<>();
        double armorScale = PhantomEquipmentApi.getPhantomEquipmentScale(player);
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(player);
        for (PhantomEffectiveEquipmentDomain.ProviderDescriptor provider : domain.descriptors()) {
            ItemStack original = domain.providerStackReference(provider.key());
            int phantomSlot = provider.absoluteSlot();

            // The ordinal restarts for each provider, so ids are built from the slot and ordinal;
            // for example, a provider in slot 5 with two modifiers gets ids ending in armor_5_0
            // and armor_5_1.
            int ordinal = 0;
                        for (PhantomEquipmentEffectPreview.ProjectedModifier modifier : PhantomEquipmentEffectPreview
                    .armorModifiers(original, provider.equipmentSlot(), rules, armorScale)) {
                ordinal = addProjectedModifier(player, applied, phantomSlot, ordinal, modifier.attribute(),
                        modifier.amount(), modifier.operation());
            }
        }

        // An empty map is not stored, so removeExisting and hasIntactProjection see null and do
        // nothing.
        if (!applied.isEmpty()) {
            APPLIED_MODIFIERS.put(player.getUUID(), applied);
        }
        LAST_FINGERPRINT.put(player.getUUID(), fingerprint);
    }

    private static int addProjectedModifier(
            Player player,
            Map<ResourceLocation, AppliedModifier> applied,
            int phantomSlot,
            int ordinal,
            Holder<Attribute> attribute,
            double amount,
            AttributeModifier.Operation operation
    ) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            // An attribute the player lacks is skipped without using up an ordinal, so applied ids
            // stay numbered 0, 1, 2 and so on for each slot.
            return ordinal;
        }
        ResourceLocation modifierId = ResourceLocation.fromNamespaceAndPath(
                "phantom_equipment",
                "phantom_equipment_armor_" + phantomSlot + "_" + ordinal
        );
        // Any leftover modifier with this id is cleared so the new amount and operation replace
        // it.
        if (instance.hasModifier(modifierId)) {
            instance.removeModifier(modifierId);
        }
        instance.addTransientModifier(new AttributeModifier(modifierId, amount, operation));
        applied.put(modifierId, new AppliedModifier(attribute, amount, operation));
        return ordinal + 1;
    }

    private static boolean hasIntactProjection(Player player) {
        Map<ResourceLocation, AppliedModifier> applied = APPLIED_MODIFIERS.get(player.getUUID());
        if (applied == null || applied.isEmpty()) {
            // Nothing was applied, so there is nothing to verify.
            return true;
        }
        for (Map.Entry<ResourceLocation, AppliedModifier> entry : applied.entrySet()) {
            AppliedModifier expected = entry.getValue();
            AttributeInstance instance = player.getAttribute(expected.attribute());
            AttributeModifier actual = instance == null ? null : instance.getModifier(entry.getKey());
                        if (!isProjectedModifierCurrent(actual, expected.amount(), expected.operation())) {
                return false;
            }
        }
        return true;
    }

        /**
         * Amounts are compared by bit pattern with no tolerance, so NaN matches NaN and -0.0 does
         * not match 0.0.
         */
        static boolean isProjectedModifierCurrent(
            AttributeModifier actual,
            double expectedAmount,
            AttributeModifier.Operation expectedOperation
    ) {
        return actual != null
                && Double.doubleToLongBits(actual.amount()) == Double.doubleToLongBits(expectedAmount)
                && actual.operation() == expectedOperation;
    }

    private static void removeExisting(Player player) {
        // The map entry is taken out first, and only modifiers still present on the attribute are
        // removed.
        Map<ResourceLocation, AppliedModifier> applied = APPLIED_MODIFIERS.remove(player.getUUID());
        if (applied == null || applied.isEmpty()) {
            return;
        }
        for (Map.Entry<ResourceLocation, AppliedModifier> entry : applied.entrySet()) {
            AttributeInstance instance = player.getAttribute(entry.getValue().attribute());
            if (instance != null && instance.hasModifier(entry.getKey())) {
                instance.removeModifier(entry.getKey());
            }
        }
    }

    private static ProjectionFingerprint fingerprint(
            Player player,
            ProjectionFingerprint previous,
            PhantomEffectiveEquipmentDomain domain
    ) {
        // Only the armor bits of the core mask count, so changes to other kinds' cores do not
        // trigger an armor rebuild.
        int armorCoreMask = PhantomEquipmentApi.coreMask(player) & PhantomEquipmentKind.ARMOR.mask();
        double armorScale = PhantomEquipmentApi.getPhantomEquipmentScale(player);
        String rulesFingerprint = PhantomEquipmentConfig.effectiveRulesView(player).fingerprint();
        // Content hash only covers providers while an armor core is active.
                long armorContentHash = 1L;
        if (armorCoreMask != 0) {
            for (PhantomEffectiveEquipmentDomain.ProviderDescriptor provider : domain.descriptors()) {
                ItemStack stack = domain.providerStackReference(provider.key());
                // Folds slot, count and item-with-components into the hash with multiplier 31, so
                // provider order matters; with no armor core the hash stays 1 and provider changes
                // are ignored.
                armorContentHash = 31L * armorContentHash + provider.absoluteSlot();
                armorContentHash = 31L * armorContentHash + stack.getCount();
                armorContentHash = 31L * armorContentHash + ItemStack.hashItemAndComponents(stack);
            }
        }
        long armorScaleBits = Double.doubleToLongBits(armorScale);
        // Handing back the same instance is what lets tick detect "unchanged" with ==.
        if (previous != null
                && previous.matches(armorCoreMask, armorScaleBits, rulesFingerprint, armorContentHash)) {
            return previous;
        }
        return new ProjectionFingerprint(armorCoreMask, armorScaleBits, rulesFingerprint, armorContentHash);
    }

    private record ProjectionFingerprint(
            int armorCoreMask,
            long armorScaleBits,
            String rulesFingerprint,
            long armorContentHash
    ) {
        private boolean matches(
                int armorCoreMask,
                long armorScaleBits,
                String rulesFingerprint,
                long armorContentHash
        ) {
            // The numeric fields are compared before the string.
            return this.armorCoreMask == armorCoreMask
                    && this.armorScaleBits == armorScaleBits
                    && this.armorContentHash == armorContentHash
                    && this.rulesFingerprint.equals(rulesFingerprint);
        }
    }

    private record AppliedModifier(Holder<Attribute> attribute, double amount, AttributeModifier.Operation operation) {
    }
}
