/*
 * Holds the client's copy of the phantom equipment state: kind flags, a bitset of active slots,
 * storage, three rule sets, settings, permission flags, and armor appearances received for other
 * players. setState replaces all of it at once, the replace methods swap single pieces, and clear
 * returns everything to the same defaults as the field initializers. Most accessors come in pairs:
 * the plain form returns a copy the caller may change, and the View form returns the stored object
 * itself. Render code asks isWornArmorSlotVisible and armorAppearanceView, which use the local
 * player's own visual settings or the mask received for another player.
 */
package net.solvolin.phantomequipment.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class PhantomEquipmentClientState {

    /**
     * Bitmask of equipment kinds; it is tested against PhantomEquipmentKind.ARMOR.mask() and
     * combined with the stored mask in displayMask.
     */
    private static int flags;
    /**
     * Packs one bit per absolute slot, 64 per long; the array length always equals
     * activeSlotWordCount(), so isSlotActive can index it after only a range check on the slot.
     */
    private static long[] activeSlotWords = new long[activeSlotWordCount()];
    private static PhantomEquipmentStorage storage = new PhantomEquipmentStorage();
    /**
     * All three rule sets are held as read-only snapshots; callers that need to change them get a
     * copy from rules(), globalRules() or worldRules().
     */
    private static PhantomEquipmentRules rules = new PhantomEquipmentRules().readOnlySnapshot();
    private static PhantomEquipmentRules globalRules = new PhantomEquipmentRules().readOnlySnapshot();
    private static PhantomEquipmentRules worldRules = new PhantomEquipmentRules().readOnlySnapshot();
    private static PhantomEquipmentConfig.ManagementSettings managementSettings = PhantomEquipmentConfig.ManagementSettings.defaults();
    private static PhantomEquipmentVisualSettings visualSettings = new PhantomEquipmentVisualSettings();
    private static PhantomEquipmentCombatSettings combatSettings = new PhantomEquipmentCombatSettings();
    /**
     * Keyed by player UUID; a missing entry means the default: no phantom armor entries and all
     * worn armor visible.
     */
    private static final Map<UUID, ArmorAppearanceState> REMOTE_ARMOR_APPEARANCES = new HashMap<>();
    /**
     * UUID of the local player this state belongs to; null after clear, so owns is false for every
     * entity.
     */
    private static UUID ownerId;
    private static boolean hasWorldOverride;
    private static long worldRevision;
    private static long globalRevision;
    private static boolean canViewRules;
    private static boolean canEditWorldRules;
    private static boolean canEditGlobalRules;
    private static PhantomEquipmentConfigLockState configLockState = PhantomEquipmentConfigLockState.unlocked();

    private PhantomEquipmentClientState() {
    }

    public static void setState(UUID newOwnerId, int newFlags, long[] newActiveSlotWords, PhantomEquipmentStorage newStorage,
                                PhantomEquipmentRules newRules, PhantomEquipmentRules newGlobalRules, PhantomEquipmentRules newWorldRules,
                                PhantomEquipmentConfig.ManagementSettings newManagementSettings, PhantomEquipmentVisualSettings newVisualSettings,
                                PhantomEquipmentCombatSettings newCombatSettings,
                                boolean newHasWorldOverride, long newWorldRevision, long newGlobalRevision,
                                boolean newCanViewRules, boolean newCanEditWorldRules, boolean newCanEditGlobalRules,
                                PhantomEquipmentConfigLockState newConfigLockState) {
        // Read the old compatibility mask before the rules are replaced, so that a change can
        // clear the weapon render caches.
        int previousCompatibilityMask = rules.modSpecificCompatibilityMask();
        ownerId = newOwnerId;
        flags = newFlags;
        // Copied so the caller's array cannot alter this state later; a shorter source is padded
        // with zeros and a longer one is cut to length.
        activeSlotWords = copyActiveSlotWords(newActiveSlotWords);
        storage = newStorage == null ? new PhantomEquipmentStorage() : newStorage;
        rules = (newRules == null ? new PhantomEquipmentRules() : newRules).readOnlySnapshot();
        if (previousCompatibilityMask != rules.modSpecificCompatibilityMask()) {
            PhantomWeaponVisualManager.clearRenderCaches();
        }
        globalRules = (newGlobalRules == null ? new PhantomEquipmentRules() : newGlobalRules).readOnlySnapshot();
        // Without world rules, worldRules falls back to the global rules assigned just above, so
        // this line must run after that one.
        worldRules = (newWorldRules == null ? globalRules : newWorldRules).readOnlySnapshot();
        managementSettings = newManagementSettings == null ? PhantomEquipmentConfig.ManagementSettings.defaults() : newManagementSettings;
        visualSettings = newVisualSettings == null ? new PhantomEquipmentVisualSettings() : newVisualSettings.copy();
        combatSettings = newCombatSettings == null ? new PhantomEquipmentCombatSettings() : newCombatSettings.copy();
        hasWorldOverride = newHasWorldOverride;
        // Negative revisions are clamped to zero.
        worldRevision = Math.max(0L, newWorldRevision);
        globalRevision = Math.max(0L, newGlobalRevision);
        canViewRules = newCanViewRules;
        canEditWorldRules = newCanEditWorldRules;
        canEditGlobalRules = newCanEditGlobalRules;
        configLockState = newConfigLockState == null ? PhantomEquipmentConfigLockState.unlocked() : newConfigLockState;
    }

    public static int flags() {
        return flags;
    }

    public static long[] activeSlotWords() {
        return activeSlotWords.clone();
    }

    public static boolean isSlotActive(int absoluteSlot) {
        // Out-of-range slots count as inactive instead of indexing past the array.
        if (absoluteSlot < 0 || absoluteSlot >= PhantomEquipmentConstants.TOTAL_SLOT_COUNT) {
            return false;
        }
        // For example, slot 70 reads word 1, bit 6.
        int word = absoluteSlot / Long.SIZE;
        int bit = absoluteSlot % Long.SIZE;
        return (activeSlotWords[word] & (1L << bit)) != 0L;
    }

    public static PhantomEquipmentStorage storage() {
        return storage;
    }

    public static void replaceStorage(PhantomEquipmentStorage newStorage) {
        storage = newStorage == null ? new PhantomEquipmentStorage() : newStorage;
    }

    public static PhantomEquipmentRules rules() {
        // Returns a copy the caller may change; rulesView returns the read-only snapshot itself.
        return rules.copy();
    }

    public static PhantomEquipmentRules rulesView() {
        return rules;
    }

    public static PhantomEquipmentRules globalRules() {
        return globalRules.copy();
    }

    public static PhantomEquipmentRules globalRulesView() {
        return globalRules;
    }

    public static PhantomEquipmentRules worldRules() {
        return worldRules.copy();
    }

    public static PhantomEquipmentRules worldRulesView() {
        return worldRules;
    }

    public static PhantomEquipmentConfig.ManagementSettings managementSettings() {
        return managementSettings;
    }

    public static boolean hasWorldOverride() {
        return hasWorldOverride;
    }

    public static long worldRevision() {
        return worldRevision;
    }

    public static long globalRevision() {
        return globalRevision;
    }

    public static PhantomEquipmentVisualSettings visualSettings() {
        return visualSettings.copy();
    }

    public static PhantomEquipmentVisualSettings visualSettingsView() {
        return visualSettings;
    }

    public static PhantomEquipmentCombatSettings combatSettings() {
        return combatSettings.copy();
    }

    public static PhantomEquipmentCombatSettings combatSettingsView() {
        return combatSettings;
    }

    public static void replaceVisualSettings(PhantomEquipmentVisualSettings newVisualSettings) {
        visualSettings = newVisualSettings == null ? new PhantomEquipmentVisualSettings() : newVisualSettings.copy();
    }

    public static void replaceCombatSettings(PhantomEquipmentCombatSettings newCombatSettings) {
        combatSettings = newCombatSettings == null ? new PhantomEquipmentCombatSettings() : newCombatSettings.copy();
    }

    public static void replaceArmorAppearance(UUID playerId, List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries) {
        // The full render mask keeps every worn armor piece visible.
        replaceArmorAppearance(playerId, entries, PhantomEquipmentVisualSettings.allWornArmorRenderMask());
    }

    public static void replaceArmorAppearance(UUID playerId, List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries, int wornArmorRenderMask) {
        if (playerId == null) {
            return;
        }
        // Null lists count as empty; the copy drops null entries, entries without a slot and empty
        // stacks, and copies each stack.
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> safeEntries = copyArmorAppearance(entries == null ? List.of() : entries);
        // Bits outside the known armor parts are dropped.
        int safeMask = wornArmorRenderMask & PhantomEquipmentVisualSettings.allWornArmorRenderMask();
        // Nothing to show with full visibility is the default, so the entry is removed rather than
        // stored; hasArmorAppearance then reports false.
        if (safeEntries.isEmpty() && safeMask == PhantomEquipmentVisualSettings.allWornArmorRenderMask()) {
            REMOTE_ARMOR_APPEARANCES.remove(playerId);
            return;
        }
        REMOTE_ARMOR_APPEARANCES.put(playerId, new ArmorAppearanceState(safeEntries, safeMask));
    }

    /**
     * Package-private hooks for tests to inspect the stored map.
     */
    static boolean hasArmorAppearanceForTests(UUID playerId) {
        return REMOTE_ARMOR_APPEARANCES.containsKey(playerId);
    }

    static int wornArmorRenderMaskForTests(UUID playerId) {
        ArmorAppearanceState state = REMOTE_ARMOR_APPEARANCES.get(playerId);
        // A missing entry reports the full mask, matching the default used when rendering.
        return state == null ? PhantomEquipmentVisualSettings.allWornArmorRenderMask() : state.wornArmorRenderMask();
    }

    public static boolean hasArmorAppearance(LivingEntity entity) {
        return entity != null && REMOTE_ARMOR_APPEARANCES.containsKey(entity.getUUID());
    }

    public static List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> armorAppearance(LivingEntity entity) {
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries = armorAppearanceView(entity);
        // A fresh copy, so the caller cannot change the stored list or its stacks.
        return entries.isEmpty() ? List.of() : copyArmorAppearance(entries);
    }

    public static List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> armorAppearanceView(LivingEntity entity) {
        if (entity == null) {
            return List.of();
        }
        ArmorAppearanceState state = REMOTE_ARMOR_APPEARANCES.get(entity.getUUID());
        return state == null ? List.of() : state.entries();
    }

    public static boolean isWornArmorSlotVisible(LivingEntity entity, EquipmentSlot slot) {
        // Slots that map to no armor part, and null entities, are always visible.
        PhantomEquipmentPart part = PhantomEquipmentPart.fromEquipmentSlot(slot);
        if (entity == null || part == null) {
            return true;
        }
        // For the local player, hiding only applies when the ARMOR flag is set and the entity has
        // at least one ARMOR slot; otherwise the worn armor shows whatever the visual settings
        // say.
        if (owns(entity)) {
            boolean hasUsableArmorSlots = (flags & PhantomEquipmentKind.ARMOR.mask()) != 0
                    && PhantomEquipmentCuriosHelper.slotCapacity(entity, PhantomEquipmentKind.ARMOR) > 0;
            return !hasUsableArmorSlots || visualSettings.isWornArmorPartVisible(part);
        }
        // For other players, the bit at part.row() decides; row 2, for example, tests 0b100. With
        // no received state, the armor is visible.
        ArmorAppearanceState state = REMOTE_ARMOR_APPEARANCES.get(entity.getUUID());
        return state == null || (state.wornArmorRenderMask() & (1 << part.row())) != 0;
    }

    public static void replaceRules(PhantomEquipmentRules newRules) {
        // As in setState, a changed compatibility mask clears the weapon render caches.
        int previousCompatibilityMask = rules.modSpecificCompatibilityMask();
        rules = (newRules == null ? new PhantomEquipmentRules() : newRules).readOnlySnapshot();
        if (previousCompatibilityMask != rules.modSpecificCompatibilityMask()) {
            PhantomWeaponVisualManager.clearRenderCaches();
        }
    }

    public static boolean canViewRules() {
        return canViewRules;
    }

    public static boolean canEditWorldRules() {
        return canEditWorldRules;
    }

    public static boolean canEditGlobalRules() {
        return canEditGlobalRules;
    }

    public static PhantomEquipmentConfigLockState configLockState() {
        return configLockState;
    }

    /**
     * Only reflects permission to edit the world rules, not the global rules.
     */
    public static boolean canEditRules() {
        return canEditWorldRules;
    }

    public static PhantomEquipmentRules.SwordTrailMode swordTrailMode() {
        return visualSettings.swordTrailMode();
    }

    public static boolean owns(LivingEntity entity) {
        return entity != null && ownerId != null && ownerId.equals(entity.getUUID());
    }

    public static void clear() {
        // Clearing the owner first makes owns false at once, and the remote appearances are also
        // forgotten.
        ownerId = null;
        flags = 0;
        activeSlotWords = new long[activeSlotWordCount()];
        storage = new PhantomEquipmentStorage();
        rules = new PhantomEquipmentRules().readOnlySnapshot();
        globalRules = new PhantomEquipmentRules().readOnlySnapshot();
        worldRules = new PhantomEquipmentRules().readOnlySnapshot();
        managementSettings = PhantomEquipmentConfig.ManagementSettings.defaults();
        visualSettings = new PhantomEquipmentVisualSettings();
        combatSettings = new PhantomEquipmentCombatSettings();
        REMOTE_ARMOR_APPEARANCES.clear();
        hasWorldOverride = false;
        worldRevision = 0L;
        globalRevision = 0L;
        canViewRules = false;
        canEditWorldRules = false;
        canEditGlobalRules = false;
        configLockState = PhantomEquipmentConfigLockState.unlocked();
    }

    /**
     * Produces an unmodifiable list of filtered entries whose stacks are copies, so the stored
     * appearance is independent of the packet data.
     */
    private static List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> copyArmorAppearance(
            List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries
    ) {
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> copy = new ArrayList<>(entries.size());
        for (PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry entry : entries) {
            if (entry == null || entry.slot() == null || entry.stack().isEmpty()) {
                continue;
            }
            copy.add(new PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry(entry.absoluteSlot(), entry.slot(), entry.stack().copy()));
        }
        return List.copyOf(copy);
    }

    private record ArmorAppearanceState(
            List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> entries,
            int wornArmorRenderMask
    ) {
        /**
         * The compact constructor copies the list again and masks the bits, so every state built
         * here holds only known armor bits and an unmodifiable list.
         */
        private ArmorAppearanceState {
            entries = entries == null ? List.of() : List.copyOf(entries);
            wornArmorRenderMask &= PhantomEquipmentVisualSettings.allWornArmorRenderMask();
        }
    }

    /**
     * Ceiling division: a count of 64 needs 1 word and 65 needs 2.
     */
    private static int activeSlotWordCount() {
        return (PhantomEquipmentConstants.TOTAL_SLOT_COUNT + Long.SIZE - 1) / Long.SIZE;
    }

    private static long[] copyActiveSlotWords(long[] source) {
        long[] copy = new long[activeSlotWordCount()];
        if (source != null) {
            // Only the overlapping length is copied, so a source of the wrong size cannot overflow
            // the copy.
            System.arraycopy(source, 0, copy, 0, Math.min(source.length, copy.length));
        }
        return copy;
    }

    /**
     * Kinds that are either flagged active or still have stored items.
     */
    public static int displayMask() {
        return flags | storage.storedMask();
    }
    
    public static boolean shouldShowButton() {
        // Shows the button when there is any flagged or stored kind; otherwise it falls back to
        // the local player's core mask.
        if (displayMask() != 0) {
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With no player loaded, for example on the title screen, the button stays hidden.
        return minecraft.player != null && PhantomEquipmentCuriosHelper.coreMask(minecraft.player) != 0;
    }
}
