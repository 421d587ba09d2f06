/*
 * Describes which configuration groups are locked and how the UI should present the lock. The
 * compact constructor normalizes every input so each instance is self-consistent: text is cleaned
 * and capped, null enums take defaults, and the mode and group set are reconciled. A configuration
 * error forces a full lock, NONE clears all details, and a selection covering every group is
 * promoted to ALL. publicSummary() derives a reduced copy without the per-group set, isLocked()
 * answers for one group, and fingerprint() encodes the whole state as one comparable string.
 */
package net.solvolin.phantomequipment.config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public record PhantomEquipmentConfigLockState(Mode mode, UiBehavior uiBehavior,
                                              Set<Group> lockedGroups, String managedBy, String notice,
                                              boolean detailsIncluded, boolean configurationError) {

    public static final int MAX_MANAGED_BY_LENGTH = 96;
    public static final int MAX_NOTICE_LENGTH = 512;

    public PhantomEquipmentConfigLockState {
        mode = mode == null ? Mode.NONE : mode;
        uiBehavior = uiBehavior == null ? UiBehavior.NOTICE : uiBehavior;
        managedBy = normalizeText(managedBy, MAX_MANAGED_BY_LENGTH);
        notice = normalizeText(notice, MAX_NOTICE_LENGTH);
        // Building a fresh EnumSet drops null entries and duplicates and keeps the record
        // independent of the caller's set.
        EnumSet<Group> normalizedGroups = EnumSet.noneOf(Group.class);
        if (lockedGroups != null) {
            for (Group group : lockedGroups) {
                if (group != null) {
                    normalizedGroups.add(group);
                }
            }
        }
        // A configuration error overrides every other input: the state becomes a full lock shown
        // with a notice, while managedBy, notice and detailsIncluded are kept as given.
        if (configurationError) {
            mode = Mode.ALL;
            uiBehavior = UiBehavior.NOTICE;
            normalizedGroups = EnumSet.allOf(Group.class);
        } else if (mode == Mode.NONE) {
            normalizedGroups.clear();
            detailsIncluded = false;
            managedBy = "";
            notice = "";
        } else if (mode == Mode.ALL) {
            normalizedGroups = EnumSet.allOf(Group.class);
        } else if (detailsIncluded && normalizedGroups.isEmpty()) {
            mode = Mode.NONE;
            detailsIncluded = false;
            managedBy = "";
            notice = "";
        } else if (normalizedGroups.size() == Group.values().length) {
            mode = Mode.ALL;
            normalizedGroups = EnumSet.allOf(Group.class);
        }
        lockedGroups = Collections.unmodifiableSet(normalizedGroups);
    }

    public static PhantomEquipmentConfigLockState unlocked() {
        return new PhantomEquipmentConfigLockState(Mode.NONE, UiBehavior.NOTICE, Set.of(), "", "",
                false, false);
    }

    public PhantomEquipmentConfigLockState publicSummary() {
        // The per-group set is dropped and detailsIncluded is false, so a SELECTED state passes
        // the constructor as SELECTED with no groups, reporting that some lock exists without
        // saying which.
        return new PhantomEquipmentConfigLockState(mode, uiBehavior,
                mode == Mode.ALL ? EnumSet.allOf(Group.class) : Set.of(),
                managedBy, notice, false, configurationError);
    }

    public boolean isFullyLocked() {
        return mode == Mode.ALL;
    }

    public boolean isLocked(Group group) {
        if (group == null || mode == Mode.NONE) {
            return false;
        }
        return mode == Mode.ALL || lockedGroups.contains(group);
    }

    public boolean hasAnyLock() {
        return mode != Mode.NONE;
    }

    public String fingerprint() {
        StringBuilder builder = new StringBuilder(192);
        appendField(builder, mode.name());
        appendField(builder, uiBehavior.name());
        // Writes one digit per group in enum order. For SELECTED with NOTICE and ARMOR and SWORD
        // locked, the string begins 8:SELECTED|6:NOTICE|001100|.
        for (Group group : Group.values()) {
            builder.append(isLocked(group) ? '1' : '0');
        }
        builder.append('|');
        appendField(builder, managedBy);
        appendField(builder, notice);
        builder.append(detailsIncluded ? '1' : '0');
        builder.append(configurationError ? '1' : '0');
        return builder.toString();
    }

    private static void appendField(StringBuilder builder, String value) {
        // Length prefixes keep fields unambiguous even when managedBy or notice contain '|'
        // themselves.
        builder.append(value.length()).append(':').append(value).append('|');
    }

    private static String normalizeText(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        // ISO control characters are removed before stripping and before the length check, so they
        // never count toward the cap.
        value.codePoints()
                .filter(codePoint -> !Character.isISOControl(codePoint))
                .forEach(builder::appendCodePoint);
        String normalized = builder.toString().strip();
        if (normalized.length() <= maxLength) {
            return normalized;
        }
        // The cap counts UTF-16 chars. For example, with a cap of 96, a high surrogate at index 95
        // and its low half at 96, end backs off to 95 and the whole pair is dropped.
        int end = maxLength;
        // Avoid cutting a surrogate pair in half.
        if (Character.isHighSurrogate(normalized.charAt(end - 1))
                && Character.isLowSurrogate(normalized.charAt(end))) {
            end--;
        }
        return normalized.substring(0, end).stripTrailing();
    }

    public enum Mode { NONE, SELECTED, ALL }
    public enum UiBehavior { NOTICE, HIDDEN }
    public enum Group { OVERVIEW, MANAGEMENT, ARMOR, SWORD, BOW, ADVANCED }
}
