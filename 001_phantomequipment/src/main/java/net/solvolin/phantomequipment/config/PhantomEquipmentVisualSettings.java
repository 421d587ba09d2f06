/*
 * Keeps the render settings for phantom equipment: one bit set each for armor, worn-armor, sword
 * and bow slots that says which slots are drawn, plus the sword trail mode, the bow visual mode,
 * default render scale percentages, and per-slot scale overrides for swords and bows. Absolute
 * slot numbers become local bit indices by subtracting kind.start(). Weapon overrides are stored
 * as "slot=scale" strings keyed by a one-based slot number within the kind. Setters normalize
 * their input and clear two cached fingerprint strings. save() and load() round-trip the state
 * through a CompoundTag, and load() tolerates missing, oversized and legacy data.
 */
package net.solvolin.phantomequipment.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Instances are mutable. Every setter that can change stored state clears cachedFingerprint, and
 * those touching armor or worn-armor bits also clear cachedArmorVisibilityFingerprint, so both
 * fingerprint methods rebuild from current state on their next call.
 */
public final class PhantomEquipmentVisualSettings {
    /**
     * save() always writes this key. load() takes its absence as legacy data, in which an empty
     * armor bit array is restored to fully visible rather than kept as all hidden.
     */
    private static final String VISIBILITY_DEFAULTS_VERSION_TAG = "VisibilityDefaultsVersion";
    private static final int VISIBILITY_DEFAULTS_VERSION = 1;
    private static final String ARMOR_RENDER_SLOTS_TAG = "ArmorRenderSlots";
    private static final String WORN_ARMOR_RENDER_SLOTS_TAG = "WornArmorRenderSlots";
    private static final String SWORD_RENDER_SLOTS_TAG = "SwordRenderSlots";
    private static final String BOW_RENDER_SLOTS_TAG = "BowRenderSlots";
    private static final String SWORD_TRAIL_MODE_TAG = "SwordTrailMode";
    private static final String SWORD_RENDER_SCALE_TAG = "SwordRenderScalePercent";
    private static final String SWORD_SLOT_SCALES_TAG = "SwordSlotRenderScales";
    private static final String BOW_VISUAL_MODE_TAG = "BowVisualMode";
    private static final String LEGACY_BOW_GLOW_MODE_TAG = "BowGlowMode";
    private static final String BOW_RENDER_SCALE_TAG = "BowRenderScalePercent";
    private static final String BOW_SLOT_SCALES_TAG = "BowSlotRenderScales";
    /**
     * Caps the comma-joined override string read by splitEntries; a longer string is cut first, so
     * its last entry may be partial.
     */
    private static final int MAX_ENCODED_LIST_LENGTH = 8192;
    /**
     * These caps limit how many longs loadRenderSlots accepts from a saved array; extra words are
     * dropped before bits past the slot count are cleared.
     */
    private static final int MAX_ARMOR_RENDER_LONGS = 8; // 480 armor render switches.
    private static final int WORN_ARMOR_SLOT_COUNT = PhantomEquipmentPart.values().length;
    /**
     * Ceiling division gives the words needed for one bit per part; any part count from 1 to 64
     * needs 1 long.
     */
    private static final int MAX_WORN_ARMOR_RENDER_LONGS = (WORN_ARMOR_SLOT_COUNT + Long.SIZE - 1) / Long.SIZE;

    private static final int MAX_SWORD_RENDER_LONGS = 4; // 240 sword render switches.
    private static final int MAX_BOW_RENDER_LONGS = 4;   // 240 bow render switches.

    /**
     * Every bit starts set, so a fresh instance renders everything; bit i is local slot i of its
     * kind, and for worn armor bit part.row() is that part.
     */
    private BitSet armorRenderSlots = fullRenderSlots(PhantomEquipmentConstants.ARMOR_SLOT_COUNT);
    private BitSet wornArmorRenderSlots = fullRenderSlots(WORN_ARMOR_SLOT_COUNT);
    private BitSet swordRenderSlots = fullRenderSlots(PhantomEquipmentConstants.SWORD_SLOT_COUNT);
    private BitSet bowRenderSlots = fullRenderSlots(PhantomEquipmentConstants.BOW_SLOT_COUNT);
    private PhantomEquipmentRules.SwordTrailMode swordTrailMode = PhantomEquipmentRules.SwordTrailMode.GORGEOUS;
    private double swordRenderScalePercent = 100.0D;
    /**
     * Entries have the form "familySlot=scale" with a one-based slot; the list is immutable and
     * replaced whole by the setters.
     */
    private List<String> swordSlotRenderScales = List.of();
    private PhantomEquipmentRules.BowVisualMode bowVisualMode = PhantomEquipmentRules.BowVisualMode.SPECTRAL;
    private double bowRenderScalePercent = 100.0D;
    private List<String> bowSlotRenderScales = List.of();
    /**
     * Null means stale; each is rebuilt lazily by its getter after a setter clears it.
     */
    private String cachedFingerprint;
    private String cachedArmorVisibilityFingerprint;

    public PhantomEquipmentRules.SwordTrailMode swordTrailMode() {
        return swordTrailMode;
    }

    public boolean isArmorSlotVisible(int absoluteSlot) {
        return isSlotVisible(PhantomEquipmentKind.ARMOR, absoluteSlot);
    }

    /**
     * If fromEquipmentSlot yields no part, the slot reads as visible, so slots with no tracked
     * part are never hidden here.
     */
    public boolean isWornArmorSlotVisible(EquipmentSlot slot) {
        PhantomEquipmentPart part = PhantomEquipmentPart.fromEquipmentSlot(slot);
        return part == null || isWornArmorPartVisible(part);
    }

    public boolean isWornArmorPartVisible(PhantomEquipmentPart part) {
        return part == null || wornArmorRenderSlots.get(part.row());
    }

    /**
     * Sets bit part.row() for each visible part. With rows 0 to 3 all visible the result is
     * 0b1111, which equals allWornArmorRenderMask().
     */
    public int wornArmorRenderMask() {
        int mask = 0;
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            if (isWornArmorPartVisible(part)) {
                mask |= 1 << part.row();
            }
        }
        return mask;
    }

    /**
     * Sets the low WORN_ARMOR_SLOT_COUNT bits, e.g. 4 parts give (1 << 4) - 1 = 15; it equals
     * wornArmorRenderMask() with everything visible only if the rows cover 0 to count-1.
     */
    public static int allWornArmorRenderMask() {
        return (1 << WORN_ARMOR_SLOT_COUNT) - 1;
    }

    /**
     * A null kind or an out-of-range slot reads as hidden, unlike worn armor, where a null part
     * reads as visible. With kind.start() at 100, slot 103 reads bit 3.
     */
    public boolean isSlotVisible(PhantomEquipmentKind kind, int absoluteSlot) {
        if (kind == null || absoluteSlot < kind.start() || absoluteSlot >= kind.endExclusive()) {
            return false;
        }
        return renderSlots(kind).get(absoluteSlot - kind.start());
    }

    /**
     * True only when the slot for every part in this column of the page is set; an invalid page or
     * column gives false.
     */
    public boolean isArmorColumnFullyVisible(int page, int column) {
        if (!isArmorColumn(page, column)) {
            return false;
        }
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            if (!isArmorSlotVisible(PhantomEquipmentConstants.armorIndex(page, part, column))) {
                return false;
            }
        }
        return true;
    }

    public boolean isArmorRowFullyVisible(int page, PhantomEquipmentPart part) {
        if (part == null || page < 0 || page >= PhantomEquipmentConstants.MAX_PAGES) {
            return false;
        }
        for (int column = 0; column < PhantomEquipmentConstants.PAGE_COLUMNS; column++) {
            if (!isArmorSlotVisible(PhantomEquipmentConstants.armorIndex(page, part, column))) {
                return false;
            }
        }
        return true;
    }

    /**
     * pageStart is a local index, and pageEnd is clipped to the slot count so a short last page
     * checks only slots that exist. If the first clear bit at or after pageStart lies at or past
     * pageEnd, the whole page is set; with pageSize 30, page 2 checks bits 60 to 89.
     */
    public boolean isPageFullyVisible(PhantomEquipmentKind kind, int page) {
        if (!isPage(kind, page)) {
            return false;
        }
        int pageStart = page * kind.pageSize();
        int pageEnd = Math.min(slotCount(kind), pageStart + kind.pageSize());
        return renderSlots(kind).nextClearBit(pageStart) >= pageEnd;
    }

    /**
     * nextClearBit(0) at or past the slot count means no slot of the kind is hidden.
     */
    public boolean isKindFullyVisible(PhantomEquipmentKind kind) {
        return kind != null && renderSlots(kind).nextClearBit(0) >= slotCount(kind);
    }

    public double swordRenderScalePercent() {
        return swordRenderScalePercent;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the stored list.
     */
    public List<String> swordSlotRenderScales() {
        return List.copyOf(swordSlotRenderScales);
    }

    public PhantomEquipmentRules.BowVisualMode bowVisualMode() {
        return bowVisualMode;
    }

    public double bowRenderScalePercent() {
        return bowRenderScalePercent;
    }

    public List<String> bowSlotRenderScales() {
        return List.copyOf(bowSlotRenderScales);
    }

    /**
     * kind must not be null, because switching on null throws; ARMOR gets the neutral 100.
     */
    public double weaponDefaultRenderScalePercent(PhantomEquipmentKind kind) {
        return switch (kind) {
            case SWORD -> swordRenderScalePercent;
            case BOW -> bowRenderScalePercent;
            default -> 100.0D;
        };
    }

    /**
     * familySlot is one-based, so absoluteSlot == kind.start() gives 1. The first override whose
     * key matches wins, and its value is clamped with the kind default as fallback. For a slot at
     * start+2, "3=150" yields 150 and "3=500" yields 200; with no valid match the default is
     * returned.
     */
    public double weaponRenderScalePercent(PhantomEquipmentKind kind, int absoluteSlot) {
        if (kind != PhantomEquipmentKind.SWORD && kind != PhantomEquipmentKind.BOW) {
            return 100.0D;
        }
        double fallback = weaponDefaultRenderScalePercent(kind);
        int familySlot = absoluteSlot - kind.start() + 1;
        if (familySlot <= 0 || absoluteSlot >= kind.endExclusive()) {
            return fallback;
        }
        for (String entry : weaponSlotRenderScales(kind)) {
            int separator = entry.indexOf('=');
            // Rejects entries with no '=', a '=' at the start (empty key) or a '=' at the end
            // (empty value).
            if (separator <= 0 || separator >= entry.length() - 1) {
                continue;
            }
            try {
                if (Integer.parseInt(entry.substring(0, separator).trim()) != familySlot) {
                    continue;
                }
                // A value such as "NaN" parses but is not finite, so clampScale returns the
                // clamped kind default instead.
                return clampScale(Double.parseDouble(entry.substring(separator + 1).trim()), fallback);
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Matches on the key alone via slotNumber; the value after '=' is not parsed here.
     */
    public boolean hasWeaponSlotRenderScaleOverride(PhantomEquipmentKind kind, int absoluteSlot) {
        if (kind != PhantomEquipmentKind.SWORD && kind != PhantomEquipmentKind.BOW) {
            return false;
        }
        int familySlot = absoluteSlot - kind.start() + 1;
        if (familySlot <= 0 || absoluteSlot >= kind.endExclusive()) {
            return false;
        }
        for (String entry : weaponSlotRenderScales(kind)) {
            if (slotNumber(entry) == familySlot) return true;
        }
        return false;
    }

    public void setSwordTrailMode(PhantomEquipmentRules.SwordTrailMode value) {
        // Only the full fingerprint is cleared, because trail mode is not part of armor
        // visibility.
        swordTrailMode = PhantomEquipmentRules.SwordTrailMode.normalizeSwordMode(value);
        cachedFingerprint = null;
    }

    public void setArmorSlotVisible(int absoluteSlot, boolean visible) {
        setSlotVisible(PhantomEquipmentKind.ARMOR, absoluteSlot, visible);
    }

    public void setWornArmorSlotVisible(EquipmentSlot slot, boolean visible) {
        setWornArmorPartVisible(PhantomEquipmentPart.fromEquipmentSlot(slot), visible);
    }

    public void setWornArmorPartVisible(PhantomEquipmentPart part, boolean visible) {
        // Returns early on a null part or when the bit already matches, so the caches stay valid
        // when nothing changes.
        if (part == null || wornArmorRenderSlots.get(part.row()) == visible) return;
        wornArmorRenderSlots.set(part.row(), visible);
        cachedFingerprint = null;
        cachedArmorVisibilityFingerprint = null;
    }

    /**
     * Null kinds and out-of-range slots are ignored, and an unchanged bit keeps both caches; only
     * an armor change clears the armor visibility fingerprint.
     */
    public void setSlotVisible(PhantomEquipmentKind kind, int absoluteSlot, boolean visible) {
        if (kind == null || absoluteSlot < kind.start() || absoluteSlot >= kind.endExclusive()) return;
        BitSet slots = renderSlots(kind);
        int localSlot = absoluteSlot - kind.start();
        if (slots.get(localSlot) == visible) return;
        slots.set(localSlot, visible);
        cachedFingerprint = null;
        if (kind == PhantomEquipmentKind.ARMOR) cachedArmorVisibilityFingerprint = null;
    }

    /**
     * Each per-slot call clears the caches itself, and only when it actually flips a bit.
     */
    public void setArmorColumnVisible(int page, int column, boolean visible) {
        if (!isArmorColumn(page, column)) {
            return;
        }
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            setArmorSlotVisible(PhantomEquipmentConstants.armorIndex(page, part, column), visible);
        }
    }

    public void setArmorRowVisible(int page, PhantomEquipmentPart part, boolean visible) {
        if (part == null || page < 0 || page >= PhantomEquipmentConstants.MAX_PAGES) {
            return;
        }
        for (int column = 0; column < PhantomEquipmentConstants.PAGE_COLUMNS; column++) {
            setArmorSlotVisible(PhantomEquipmentConstants.armorIndex(page, part, column), visible);
        }
    }

    public void setPageVisible(PhantomEquipmentKind kind, int page, boolean visible) {
        if (!isPage(kind, page)) return;
        int pageStart = page * kind.pageSize();
        int pageEnd = Math.min(slotCount(kind), pageStart + kind.pageSize());
        // The whole local range is set in one BitSet call; the caches are then cleared even if no
        // bit changed.
        renderSlots(kind).set(pageStart, pageEnd, visible);
        cachedFingerprint = null;
        if (kind == PhantomEquipmentKind.ARMOR) cachedArmorVisibilityFingerprint = null;
    }

    public void setKindVisible(PhantomEquipmentKind kind, boolean visible) {
        if (kind == null) return;
        renderSlots(kind).set(0, slotCount(kind), visible);
        cachedFingerprint = null;
        if (kind == PhantomEquipmentKind.ARMOR) cachedArmorVisibilityFingerprint = null;
    }

    public void setSwordRenderScalePercent(double value) {
        // A finite value is clamped to 25..200 (300 becomes 200, 10 becomes 25); NaN or infinity
        // keeps the current value, clamped.
        swordRenderScalePercent = clampScale(value, swordRenderScalePercent);
        cachedFingerprint = null;
    }

    public void setSwordSlotRenderScales(List<String> values) {
        // The list is first cut to at most SWORD_SLOT_COUNT non-null entries of up to 64
        // characters, then run through a fresh PhantomEquipmentRules setter, and whatever that
        // instance returns is stored.
        PhantomEquipmentRules normalizer = new PhantomEquipmentRules();
        normalizer.setSwordSlotRenderScales(limitEntries(values, PhantomEquipmentConstants.SWORD_SLOT_COUNT));
        swordSlotRenderScales = normalizer.swordSlotRenderScales();
        cachedFingerprint = null;
    }

    public void setBowVisualMode(PhantomEquipmentRules.BowVisualMode value) {
        // Null falls back to SPECTRAL, the same as the field's initial value.
        bowVisualMode = value == null ? PhantomEquipmentRules.BowVisualMode.SPECTRAL : value;
        cachedFingerprint = null;
    }

    public void setBowRenderScalePercent(double value) {
        bowRenderScalePercent = clampScale(value, bowRenderScalePercent);
        cachedFingerprint = null;
    }

    public void setBowSlotRenderScales(List<String> values) {
        PhantomEquipmentRules normalizer = new PhantomEquipmentRules();
        normalizer.setBowSlotRenderScales(limitEntries(values, PhantomEquipmentConstants.BOW_SLOT_COUNT));
        bowSlotRenderScales = normalizer.bowSlotRenderScales();
        cachedFingerprint = null;
    }

    public void setWeaponDefaultRenderScalePercent(PhantomEquipmentKind kind, double value) {
        if (kind == PhantomEquipmentKind.SWORD) {
            setSwordRenderScalePercent(value);
        } else if (kind == PhantomEquipmentKind.BOW) {
            setBowRenderScalePercent(value);
        }
    }

    public void setWeaponSlotRenderScalePercent(PhantomEquipmentKind kind, int absoluteSlot, double value) {
        if (kind != PhantomEquipmentKind.SWORD && kind != PhantomEquipmentKind.BOW) return;
        // A non-finite value leaves the overrides untouched instead of falling back.
        if (!Double.isFinite(value)) return;
        int familySlot = absoluteSlot - kind.start() + 1;
        if (familySlot <= 0 || absoluteSlot >= kind.endExclusive()) return;
        List<String> updated = new ArrayList<>(weaponSlotRenderScales(kind));
        // All existing entries for this slot are removed before the new one is appended, so the
        // list keeps at most one entry per slot from this path. A slot at start+4 set to 87.5
        // becomes "5=87.5", and 120.0 becomes "5=120".
        updated.removeIf(entry -> slotNumber(entry) == familySlot);
        updated.add(familySlot + "=" + serializeScale(clampScale(value, 100.0D)));
        setWeaponSlotRenderScales(kind, updated);
    }

    public void clearWeaponSlotRenderScaleOverride(PhantomEquipmentKind kind, int absoluteSlot) {
        if (kind != PhantomEquipmentKind.SWORD && kind != PhantomEquipmentKind.BOW) return;
        int familySlot = absoluteSlot - kind.start() + 1;
        if (familySlot <= 0 || absoluteSlot >= kind.endExclusive()) return;
        // Leaves every other slot's entries in place and stores the result through the same
        // normalizing setter.
        List<String> updated = new ArrayList<>(weaponSlotRenderScales(kind));
        updated.removeIf(entry -> slotNumber(entry) == familySlot);
        setWeaponSlotRenderScales(kind, updated);
    }

    public void clearWeaponSlotRenderScaleOverrides(PhantomEquipmentKind kind) {
        setWeaponSlotRenderScales(kind, List.of());
    }

    /**
     * Fields are assigned directly, bypassing normalization, and the visibility bits are left as
     * they are; any other kind only clears the cache.
     */
    public void resetWeaponAppearance(PhantomEquipmentKind kind) {
        if (kind == PhantomEquipmentKind.SWORD) {
            swordTrailMode = PhantomEquipmentRules.SwordTrailMode.GORGEOUS;
            swordRenderScalePercent = 100.0D;
            swordSlotRenderScales = List.of();
        } else if (kind == PhantomEquipmentKind.BOW) {
            bowVisualMode = PhantomEquipmentRules.BowVisualMode.SPECTRAL;
            bowRenderScalePercent = 100.0D;
            bowSlotRenderScales = List.of();
        }
        cachedFingerprint = null;
    }

    /**
     * Unlike resetWeaponAppearance, this also makes every slot visible. For armor, the no-argument
     * set(0, count) turns all worn-armor parts back on too; a null kind does nothing.
     */
    public void reset(PhantomEquipmentKind kind) {
        if (kind == PhantomEquipmentKind.ARMOR) {
            setKindVisible(kind, true);
            wornArmorRenderSlots.set(0, WORN_ARMOR_SLOT_COUNT);
            cachedFingerprint = null;
            cachedArmorVisibilityFingerprint = null;
        } else if (kind == PhantomEquipmentKind.SWORD) {
            setKindVisible(kind, true);
            resetWeaponAppearance(kind);
        } else if (kind == PhantomEquipmentKind.BOW) {
            setKindVisible(kind, true);
            resetWeaponAppearance(kind);
        }
    }

    /**
     * The bit sets are cloned, so toggling slots on the copy leaves this instance unchanged; the
     * caches are carried over because they describe identical state.
     */
    public PhantomEquipmentVisualSettings copy() {
        PhantomEquipmentVisualSettings copy = new PhantomEquipmentVisualSettings();
        copy.armorRenderSlots = (BitSet) armorRenderSlots.clone();
        copy.wornArmorRenderSlots = (BitSet) wornArmorRenderSlots.clone();
        copy.swordRenderSlots = (BitSet) swordRenderSlots.clone();
        copy.bowRenderSlots = (BitSet) bowRenderSlots.clone();
        copy.swordTrailMode = swordTrailMode;
        copy.swordRenderScalePercent = swordRenderScalePercent;
        copy.swordSlotRenderScales = List.copyOf(swordSlotRenderScales);
        copy.bowVisualMode = bowVisualMode;
        copy.bowRenderScalePercent = bowRenderScalePercent;
        copy.bowSlotRenderScales = List.copyOf(bowSlotRenderScales);
        copy.cachedFingerprint = cachedFingerprint;
        copy.cachedArmorVisibilityFingerprint = cachedArmorVisibilityFingerprint;
        return copy;
    }

    /**
     * BitSet.toLongArray drops trailing zero words, so an all-hidden set saves as an empty array;
     * the version key is what lets load() tell that apart from legacy data. The override lists are
     * joined with commas.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(VISIBILITY_DEFAULTS_VERSION_TAG, VISIBILITY_DEFAULTS_VERSION);
        tag.putLongArray(ARMOR_RENDER_SLOTS_TAG, armorRenderSlots.toLongArray());
        tag.putLongArray(WORN_ARMOR_RENDER_SLOTS_TAG, wornArmorRenderSlots.toLongArray());
        tag.putLongArray(SWORD_RENDER_SLOTS_TAG, swordRenderSlots.toLongArray());
        tag.putLongArray(BOW_RENDER_SLOTS_TAG, bowRenderSlots.toLongArray());
        tag.putString(SWORD_TRAIL_MODE_TAG, swordTrailMode.serializedName());
        tag.putDouble(SWORD_RENDER_SCALE_TAG, swordRenderScalePercent);
        tag.putString(SWORD_SLOT_SCALES_TAG, String.join(",", swordSlotRenderScales));
        tag.putString(BOW_VISUAL_MODE_TAG, bowVisualMode.serializedName());
        tag.putDouble(BOW_RENDER_SCALE_TAG, bowRenderScalePercent);
        tag.putString(BOW_SLOT_SCALES_TAG, String.join(",", bowSlotRenderScales));
        return tag;
    }

    /**
     * A null tag gives defaults, and each key overrides a default only when present. Values go
     * through the public setters, so loaded data is clamped and normalized the same way as live
     * edits.
     */
    public static PhantomEquipmentVisualSettings load(CompoundTag tag) {
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        if (tag == null) return settings;
        boolean legacyHiddenByDefault = !tag.contains(VISIBILITY_DEFAULTS_VERSION_TAG);
        if (tag.contains(ARMOR_RENDER_SLOTS_TAG)) {
            settings.armorRenderSlots = loadRenderSlots(
                    tag.getLongArray(ARMOR_RENDER_SLOTS_TAG),
                    MAX_ARMOR_RENDER_LONGS,
                    PhantomEquipmentConstants.ARMOR_SLOT_COUNT
            );
            // Only in legacy data does an empty armor array mean unset; with the version key
            // present it means every armor slot is hidden.
            if (legacyHiddenByDefault && settings.armorRenderSlots.isEmpty()) {
                settings.armorRenderSlots = fullRenderSlots(PhantomEquipmentConstants.ARMOR_SLOT_COUNT);
            }
        }
        if (tag.contains(WORN_ARMOR_RENDER_SLOTS_TAG)) {
            settings.wornArmorRenderSlots = loadRenderSlots(
                    tag.getLongArray(WORN_ARMOR_RENDER_SLOTS_TAG),
                    MAX_WORN_ARMOR_RENDER_LONGS,
                    WORN_ARMOR_SLOT_COUNT
            );
        }
        if (tag.contains(SWORD_RENDER_SLOTS_TAG)) {
            settings.swordRenderSlots = loadRenderSlots(
                    tag.getLongArray(SWORD_RENDER_SLOTS_TAG),
                    MAX_SWORD_RENDER_LONGS,
                    PhantomEquipmentConstants.SWORD_SLOT_COUNT
            );
        }
        if (tag.contains(BOW_RENDER_SLOTS_TAG)) {
            settings.bowRenderSlots = loadRenderSlots(
                    tag.getLongArray(BOW_RENDER_SLOTS_TAG),
                    MAX_BOW_RENDER_LONGS,
                    PhantomEquipmentConstants.BOW_SLOT_COUNT
            );
        }
        if (tag.contains(SWORD_TRAIL_MODE_TAG)) {
            settings.setSwordTrailMode(parseTrailMode(
                    tag.getString(SWORD_TRAIL_MODE_TAG),
                    PhantomEquipmentRules.SwordTrailMode.GORGEOUS
            ));
        }
        if (tag.contains(SWORD_RENDER_SCALE_TAG)) {
            settings.setSwordRenderScalePercent(tag.getDouble(SWORD_RENDER_SCALE_TAG));
        }
        if (tag.contains(SWORD_SLOT_SCALES_TAG)) {
            settings.setSwordSlotRenderScales(splitEntries(tag.getString(SWORD_SLOT_SCALES_TAG)));
        }
        // The current key wins. Otherwise the legacy glow string is parsed as a trail mode with
        // LIGHT as fallback and converted by fromLegacyGlow.
        if (tag.contains(BOW_VISUAL_MODE_TAG)) {
            settings.setBowVisualMode(PhantomEquipmentRules.BowVisualMode.parse(
                    tag.getString(BOW_VISUAL_MODE_TAG),
                    PhantomEquipmentRules.BowVisualMode.SPECTRAL
            ));
        } else if (tag.contains(LEGACY_BOW_GLOW_MODE_TAG)) {
            settings.setBowVisualMode(PhantomEquipmentRules.BowVisualMode.fromLegacyGlow(parseTrailMode(
                    tag.getString(LEGACY_BOW_GLOW_MODE_TAG),
                    PhantomEquipmentRules.SwordTrailMode.LIGHT
            )));
        }
        if (tag.contains(BOW_RENDER_SCALE_TAG)) {
            settings.setBowRenderScalePercent(tag.getDouble(BOW_RENDER_SCALE_TAG));
        }
        if (tag.contains(BOW_SLOT_SCALES_TAG)) {
            settings.setBowSlotRenderScales(splitEntries(tag.getString(BOW_SLOT_SCALES_TAG)));
        }
        return settings;
    }

    /**
     * Joins the BitSet string forms (such as "{0, 1, 2}"), the enum string forms, the doubles and
     * the list forms with '|'; equal state yields equal strings, and the result is reused until a
     * setter nulls it.
     */
    public String fingerprint() {
        if (cachedFingerprint == null) {
            cachedFingerprint = armorRenderSlots + "|" + wornArmorRenderSlots + "|" + swordRenderSlots + "|" + bowRenderSlots + "|"
                    + swordTrailMode + "|" + swordRenderScalePercent + "|" + swordSlotRenderScales + "|"
                    + bowVisualMode + "|" + bowRenderScalePercent + "|" + bowSlotRenderScales;
        }
        return cachedFingerprint;
    }

    /**
     * Computed fresh on each call. Equal armor and worn-armor bits give equal values, but distinct
     * states can still collide.
     */
    public int armorVisibilityHash() {
        return 31 * armorRenderSlots.hashCode() + wornArmorRenderSlots.hashCode();
    }

    public String armorVisibilityFingerprint() {
        if (cachedArmorVisibilityFingerprint == null) {
            cachedArmorVisibilityFingerprint = armorRenderSlots + "|" + wornArmorRenderSlots;
        }
        return cachedArmorVisibilityFingerprint;
    }

    private List<String> weaponSlotRenderScales(PhantomEquipmentKind kind) {
        return kind == PhantomEquipmentKind.BOW ? bowSlotRenderScales : swordSlotRenderScales;
    }

    private void setWeaponSlotRenderScales(PhantomEquipmentKind kind, List<String> values) {
        if (kind == PhantomEquipmentKind.SWORD) {
            setSwordSlotRenderScales(values);
        } else if (kind == PhantomEquipmentKind.BOW) {
            setBowSlotRenderScales(values);
        }
    }

    /**
     * The switch has no default case, so it covers exactly these three kinds; a null kind throws,
     * which is why the public callers check for null first.
     */
    private BitSet renderSlots(PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> armorRenderSlots;
            case SWORD -> swordRenderSlots;
            case BOW -> bowRenderSlots;
        };
    }

    /**
     * Width of the kind's absolute slot range, used as the local bit count.
     */
    private static int slotCount(PhantomEquipmentKind kind) {
        return kind.endExclusive() - kind.start();
    }

    private static boolean isPage(PhantomEquipmentKind kind, int page) {
        return kind != null && page >= 0 && page < kind.maxPages();
    }

    private static boolean isArmorColumn(int page, int column) {
        return page >= 0 && page < PhantomEquipmentConstants.MAX_PAGES
                && column >= 0 && column < PhantomEquipmentConstants.PAGE_COLUMNS;
    }

    /**
     * The constructor argument is only a size hint; set(0, count) turns on bits 0 to count-1, and
     * a count of 0 gives an empty set.
     */
    private static BitSet fullRenderSlots(int count) {
        BitSet slots = new BitSet(count);
        slots.set(0, count);
        return slots;
    }

    /**
     * A null array gives an empty set. At most maximumLongs words are kept, e.g. 10 stored longs
     * with a cap of 4 keep 256 bits. Math.max keeps the clear range valid when the loaded length
     * is below slotCount, since BitSet.clear throws if from exceeds to.
     */
    private static BitSet loadRenderSlots(long[] encoded, int maximumLongs, int slotCount) {
        BitSet slots = BitSet.valueOf(Arrays.copyOf(
                encoded == null ? new long[0] : encoded,
                Math.min(encoded == null ? 0 : encoded.length, maximumLongs)
        ));
        // Drop any stored bits beyond the current slot count.
        slots.clear(slotCount, Math.max(slotCount, slots.length()));
        return slots;
    }

    /**
     * Trims the value and matches it against serializedName() ignoring case; "plume" maps to
     * AURORA, and unknown text returns the fallback.
     */
    private static PhantomEquipmentRules.SwordTrailMode parseTrailMode(
            String value,
            PhantomEquipmentRules.SwordTrailMode fallback
    ) {
        if (value == null) return fallback;
        String normalized = value.trim();
        if ("plume".equalsIgnoreCase(normalized)) {
            return PhantomEquipmentRules.SwordTrailMode.AURORA;
        }
        for (PhantomEquipmentRules.SwordTrailMode mode : PhantomEquipmentRules.SwordTrailMode.values()) {
            if (mode.serializedName().equalsIgnoreCase(normalized)) {
                return mode;
            }
        }
        return fallback;
    }

    /**
     * Finite values are clamped to 25..200. A non-finite value uses the fallback clamped the same
     * way, or 100 if the fallback is also non-finite; NaN with fallback 250 gives 200.
     */
    private static double clampScale(double value, double fallback) {
        if (!Double.isFinite(value)) {
            return Double.isFinite(fallback)
                    ? Math.max(25.0D, Math.min(200.0D, fallback))
                    : 100.0D;
        }
        return Math.max(25.0D, Math.min(200.0D, value));
    }

    /**
     * Returns -1 for null, a missing or leading '=', or a non-integer key; family slots checked
     * against it are at least 1, so -1 never matches.
     */
    private static int slotNumber(String entry) {
        if (entry == null) return -1;
        int separator = entry.indexOf('=');
        if (separator <= 0) return -1;
        try {
            return Integer.parseInt(entry.substring(0, separator).trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Values within 1e-9 of a whole number are written without a fraction (150.0 becomes "150",
     * 87.5 stays "87.5"); the long cast is exact for clamped values.
     */
    private static String serializeScale(double value) {
        double rounded = Math.rint(value);
        return Math.abs(value - rounded) < 1.0E-9D ? Long.toString((long) rounded) : Double.toString(value);
    }

    /**
     * String.split drops trailing empty pieces but keeps inner ones, so "1=50,,2=80" yields three
     * entries, including one empty string that later lookups skip.
     */
    private static List<String> splitEntries(String encoded) {
        if (encoded == null || encoded.isBlank()) return List.of();
        String safe = encoded.length() > MAX_ENCODED_LIST_LENGTH ? encoded.substring(0, MAX_ENCODED_LIST_LENGTH) : encoded;
        return List.of(safe.split(","));
    }

    /**
     * Keeps the first maximum non-null entries of up to 64 characters; skipped entries don't count
     * toward the limit, and the result is a mutable list unless the input was null or empty.
     */
    private static List<String> limitEntries(List<String> values, int maximum) {
        if (values == null || values.isEmpty()) return List.of();
        List<String> limited = new ArrayList<>(Math.min(values.size(), maximum));
        for (String value : values) {
            if (limited.size() >= maximum) break;
            if (value != null && value.length() <= 64) limited.add(value);
        }
        return limited;
    }
}
