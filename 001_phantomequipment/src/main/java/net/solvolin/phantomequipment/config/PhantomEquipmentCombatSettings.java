/*
 * Holds the sword and bow damage modes for the combat rules, writes them to an NBT compound as
 * their serialized names and reads them back. Both modes default to SINGLE. Any null, missing or
 * unrecognised value also resolves to SINGLE, so an instance never holds a null mode.
 * fingerprint() builds a short string from the two modes and caches it, and each setter clears
 * that cache so the next call rebuilds it from the current values.
 */
package net.solvolin.phantomequipment.config;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules.BowDamageMode;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.SwordDamageMode;
import net.minecraft.nbt.CompoundTag;

public final class PhantomEquipmentCombatSettings {

    private static final String SWORD_DAMAGE_MODE_TAG = "SwordDamageMode";
    private static final String BOW_DAMAGE_MODE_TAG = "BowDamageMode";

    private SwordDamageMode swordDamageMode = SwordDamageMode.SINGLE;
    private BowDamageMode bowDamageMode = BowDamageMode.SINGLE;
    /**
     * Built lazily by fingerprint(); null means it must be rebuilt from the current modes before
     * use.
     */
    private String cachedFingerprint;

    public SwordDamageMode swordDamageMode() {
        return swordDamageMode;
    }

    public BowDamageMode bowDamageMode() {
        return bowDamageMode;
    }

    public void setSwordDamageMode(SwordDamageMode value) {
        // Null maps to the default instead of being stored, because save() and fingerprint() call
        // serializedName() on the mode.
        this.swordDamageMode = value == null ? SwordDamageMode.SINGLE : value;
        this.cachedFingerprint = null;
    }

    public void setBowDamageMode(BowDamageMode value) {
        this.bowDamageMode = value == null ? BowDamageMode.SINGLE : value;
        this.cachedFingerprint = null;
    }

    public PhantomEquipmentCombatSettings copy() {
        PhantomEquipmentCombatSettings copy = new PhantomEquipmentCombatSettings();
        copy.swordDamageMode = this.swordDamageMode;
        copy.bowDamageMode = this.bowDamageMode;
        // Carrying the cached value over stays consistent because both modes it was built from are
        // copied alongside it.
        copy.cachedFingerprint = this.cachedFingerprint;
        return copy;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString(SWORD_DAMAGE_MODE_TAG, swordDamageMode.serializedName());
        tag.putString(BOW_DAMAGE_MODE_TAG, bowDamageMode.serializedName());
        return tag;
    }

    public static PhantomEquipmentCombatSettings load(CompoundTag tag) {
        PhantomEquipmentCombatSettings settings = new PhantomEquipmentCombatSettings();
        // A null tag gives all defaults, and a key that is absent leaves its field at the default.
        if (tag == null) {
            return settings;
        }
        if (tag.contains(SWORD_DAMAGE_MODE_TAG)) {
            settings.swordDamageMode = parseSwordDamageMode(tag.getString(SWORD_DAMAGE_MODE_TAG));
        }
        if (tag.contains(BOW_DAMAGE_MODE_TAG)) {
            settings.bowDamageMode = parseBowDamageMode(tag.getString(BOW_DAMAGE_MODE_TAG));
        }
        return settings;
    }

    public String fingerprint() {
        if (cachedFingerprint == null) {
            // The two names are joined with '|', so the string changes whenever either mode
            // changes.
            cachedFingerprint = swordDamageMode.serializedName() + "|" + bowDamageMode.serializedName();
        }
        return cachedFingerprint;
    }

    private static SwordDamageMode parseSwordDamageMode(String value) {
        if (value != null) {
            for (SwordDamageMode mode : SwordDamageMode.values()) {
                // The stored text is trimmed and compared without case, so padding or different
                // capitals still match; anything else falls through to SINGLE.
                if (mode.serializedName().equalsIgnoreCase(value.trim())) {
                    return mode;
                }
            }
        }
        return SwordDamageMode.SINGLE;
    }

    private static BowDamageMode parseBowDamageMode(String value) {
        if (value != null) {
            for (BowDamageMode mode : BowDamageMode.values()) {
                if (mode.serializedName().equalsIgnoreCase(value.trim())) {
                    return mode;
                }
            }
        }
        return BowDamageMode.SINGLE;
    }
}
