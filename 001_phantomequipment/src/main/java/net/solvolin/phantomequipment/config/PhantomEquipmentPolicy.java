/*
 * Turns an external TOML policy into an immutable lock state that says which configuration pages
 * may be edited in game. NeoForge's Loading event parses the values into a state object and
 * publishes it through a volatile field. A revision counter is bumped only when the parsed
 * fingerprint differs from the current state. The Reloading event only logs, so edits to the file
 * take effect after a restart. activateFullLock writes a full lock straight to the stored values
 * and saves them. hasPendingRestartChange compares the loaded state with a fresh parse of the
 * stored values to detect that kind of not-yet-applied change.
 */
package net.solvolin.phantomequipment.config;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * External lock policy file that decides which configuration pages can be edited in game.
 */
public final class PhantomEquipmentPolicy {
    /**
     * Used in log messages to name the policy file.
     */
    public static final String FILE_NAME = "phantom_equipment-policy.toml";

    /**
     * Shared by every definition below; static initializers run in textual order, so every define
     * call must come before SPEC is built from this builder.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * The validator accepts any string, so an unknown word still loads; parseMode then rejects it,
     * and the policy becomes a configuration-error state.
     */
    private static final ModConfigSpec.ConfigValue<String> MODE = BUILDER.comment(
            "External configuration lock mode.",
            "Allowed values: none, selected, all.",
            "A nonblank lockId is required for selected/all.",
            "To unlock, set mode to none AND clear lockId, then restart.",
            "This value cannot be changed from an in-game screen.")
        .gameRestart()
        .define("lock.mode", "none", value -> value instanceof String);
    /**
     * An entry may hold several names, because parseGroups splits each entry again on commas,
     * semicolons and whitespace.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> GROUPS =
        BUILDER.comment(
                "Pages locked when mode is selected.",
                "Allowed values: overview, management, armor, sword, bow, advanced.",
                "Entries may also be separated by commas, semicolons, or spaces.")
            .gameRestart()
            .defineListAllowEmpty("lock.groups", List.of(),
                value -> value instanceof String);
    /**
     * Read only when the mode is not none; the configuration-error state always uses NOTICE,
     * whatever this value says.
     */
    private static final ModConfigSpec.ConfigValue<String> UI_BEHAVIOR =
        BUILDER.comment(
                "What players see when configuration is fully locked.",
                "notice opens a read-only explanation; hidden prevents the editor from opening.",
                "NeoForge may still draw its generic Mods-list Config button in hidden mode.",
                "Configuration errors always use notice so administrators can diagnose them.")
            .gameRestart()
            .define("lock.uiBehavior", "notice", value -> value instanceof String);
    /**
     * Stored in the state after stripping surrounding whitespace; its case is kept.
     */
    private static final ModConfigSpec.ConfigValue<String> MANAGED_BY =
        BUILDER.comment(
                "Short public label naming the server or modpack author that manages these settings.",
                "Maximum length: 96 characters.")
            .gameRestart()
            .define("lock.managedBy", "", value -> value instanceof String);
    private static final ModConfigSpec.ConfigValue<String> NOTICE =
        BUILDER.comment(
                "Public explanation shown to players while settings are locked.",
                "Leave blank to use the built-in explanation. Maximum length: 512 characters.")
            .gameRestart()
            .define("lock.notice", "", value -> value instanceof String);
    /**
     * Only whether this is blank matters to parsing; its text never enters the state, and the
     * error log reports only its presence.
     */
    private static final ModConfigSpec.ConfigValue<String> LOCK_ID =
        BUILDER.comment(
                "Safety latch chosen by the pack/server author.",
                "selected/all require a nonblank value.",
                "Unlocking requires both mode = none and this value = \"\".",
                "It is deliberately never sent to players.")
            .gameRestart()
            .define("lock.lockId", "", value -> value instanceof String);
    /**
     * Must stay after every define call above, or those values would be missing from the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Lets callers detect that state was replaced by comparing a saved number with a later read.
     */
    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * Volatile so readers on other threads see the latest published state; it stays unlocked until
     * a Loading event for SPEC arrives.
     */
    private static volatile PhantomEquipmentConfigLockState state =
        PhantomEquipmentConfigLockState.unlocked();

    private PhantomEquipmentPolicy() {
    }

    public static PhantomEquipmentConfigLockState state() {
        return state;
    }

    public static long revision() {
        return REVISION.get();
    }

    /**
     * Whether the stored file differs from the policy loaded at startup; read failures count as a change.
     */
    public static boolean hasPendingRestartChange() {
        // storedState reads the raw values, so writes made after startup, including
        // activateFullLock, show up as a pending change.
        try {
            PhantomEquipmentConfigLockState stored = storedState();
            return !state.fingerprint().equals(stored.fingerprint());
        } catch (RuntimeException exception) {
            // Treating a failed read as a change means a caller asking whether a restart is needed
            // gets yes, not a false all-clear.
            return true;
        }
    }

    /**
     * Writes a full lock with a fresh lockId to the policy file, taking effect after restart.
     * Returns true only when this call performed the activation and saved the file; returns
     * false when a lock or configuration error is already active or pending.
     */
    public static synchronized boolean activateFullLock(String managedBy, String notice) {
        // Read the volatile field once, so both checks use the same state.
        PhantomEquipmentConfigLockState startupState = state;
        PhantomEquipmentConfigLockState storedState = storedState();
        // Refuses when the running policy or the file already locks or is invalid, so an existing
        // lockId is never overwritten with a new one.
        if (startupState.hasAnyLock() || startupState.configurationError()
                || storedState.hasAnyLock() || storedState.configurationError()) {
            return false;
        }

        String normalizedNotice = normalizeDisplayText(notice);
        // The managedBy and notice that get written are read back from this state object, not
        // taken straight from the arguments.
        PhantomEquipmentConfigLockState pendingState = new PhantomEquipmentConfigLockState(
            PhantomEquipmentConfigLockState.Mode.ALL,
            PhantomEquipmentConfigLockState.UiBehavior.NOTICE,
            Set.of(), managedBy, normalizedNotice, true, false);
        // Snapshot of the raw values for rollback; the groups list is copied so later sets cannot
        // change the snapshot.
        String previousMode = MODE.getRaw();
        List<? extends String> previousGroups = List.copyOf(GROUPS.getRaw());
        String previousUiBehavior = UI_BEHAVIOR.getRaw();
        String previousManagedBy = MANAGED_BY.getRaw();
        String previousNotice = NOTICE.getRaw();
        String previousLockId = LOCK_ID.getRaw();
        try {
            // A random UUID meets the nonblank lockId rule, so parseState accepts this file as a
            // full lock at the next Loading.
            setStoredValues("all", List.of(), "notice", pendingState.managedBy(),
                pendingState.notice(), UUID.randomUUID().toString());
            // Only persists the file; the in-memory state stays unlocked until restart, and
            // hasPendingRestartChange then reports true.
            SPEC.save();
            return true;
        } catch (RuntimeException exception) {
            // Restore and persist the previous values so the lock is not half-applied.
            try {
                setStoredValues(previousMode, previousGroups, previousUiBehavior,
                    previousManagedBy, previousNotice, previousLockId);
                SPEC.save();
            } catch (RuntimeException rollbackFailure) {
                exception.addSuppressed(rollbackFailure);
            }
            // The original failure is rethrown, with any rollback failure attached as suppressed,
            // so the caller sees why activation failed.
            throw exception;
        }
    }

    /**
     * Only this event replaces the published state.
     */
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        reload(event);
    }

    /**
     * Deliberately leaves state untouched, so a file edited while running is applied only by the
     * next Loading.
     */
    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            PhantomEquipment.LOGGER.info(
                "{} changed; restart the game or server to apply its external lock policy.",
                FILE_NAME);
        }
    }

    /**
     * Checks run in a fixed order: mode, then lockId for none, then uiBehavior, then lockId, then
     * groups. Examples: mode " Full " with lockId "k" gives ALL over every group; mode "none" with
     * lockId "k" is an error; mode "selected", groups ["armor; Bows"], lockId "k" gives SELECTED
     * {ARMOR, BOW}; selected with no groups is an error.
     */
    static PhantomEquipmentConfigLockState parseState(String rawMode, List<? extends String> rawGroups,
                                                      String rawUiBehavior, String rawManagedBy,
                                                      String rawNotice, String rawLockId) {
        PhantomEquipmentConfigLockState.Mode mode = parseMode(rawMode);
        String lockId = normalizedToken(rawLockId);
        if (mode == null) {
            return configurationError();
        }
        // In none mode, the groups, uiBehavior, managedBy and notice values are ignored entirely.
        if (mode == PhantomEquipmentConfigLockState.Mode.NONE) {
            if (!lockId.isEmpty()) {
                return configurationError();
            }
            return PhantomEquipmentConfigLockState.unlocked();
        }

        PhantomEquipmentConfigLockState.UiBehavior uiBehavior = parseUiBehavior(rawUiBehavior);
        if (uiBehavior == null) {
            return configurationError();
        }
        if (lockId.isEmpty()) {
            // Changing mode alone is intentionally an invalid, safety-locking file.
            return configurationError();
        }
        EnumSet<PhantomEquipmentConfigLockState.Group> groups =
            EnumSet.noneOf(PhantomEquipmentConfigLockState.Group.class);
        // In all mode the groups list is never parsed, so even unknown entries there are accepted.
        if (mode == PhantomEquipmentConfigLockState.Mode.ALL) {
            groups.addAll(EnumSet.allOf(PhantomEquipmentConfigLockState.Group.class));
        } else if (!parseGroups(rawGroups, groups) || groups.isEmpty()) {
            return configurationError();
        }

        String notice = normalizeDisplayText(rawNotice);
        return new PhantomEquipmentConfigLockState(mode, uiBehavior, groups,
            normalizeDisplayText(rawManagedBy), notice, true, false);
    }

    /**
     * Events for other specs share this handler and are ignored.
     */
    private static void reload(ModConfigEvent event) {
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        PhantomEquipmentConfigLockState loaded = parseState(
            MODE.get(), GROUPS.get(), UI_BEHAVIOR.get(), MANAGED_BY.get(), NOTICE.get(), LOCK_ID.get());
        // Holding the class lock makes the compare, swap and revision bump one step with respect
        // to activateFullLock, which locks on the same class.
        synchronized (PhantomEquipmentPolicy.class) {
            if (!state.fingerprint().equals(loaded.fingerprint())) {
                state = loaded;
                REVISION.incrementAndGet();
            }
        }

        // Logs raw values to help diagnosis but never the lockId text.
        if (loaded.configurationError()) {
            PhantomEquipment.LOGGER.error(
                "Invalid {} policy (mode='{}', groups={}, uiBehavior='{}', lockIdPresent={}). "
                    + "All in-game Phantom Equipment configuration writes are locked until the file is fixed and the game or server restarts.",
                FILE_NAME, MODE.get(), GROUPS.get(), UI_BEHAVIOR.get(),
                !normalizedToken(LOCK_ID.get()).isEmpty());
        } else if (loaded.hasAnyLock()) {
            PhantomEquipment.LOGGER.info(
                "Loaded Phantom Equipment external policy from {}: mode={}, groups={}, uiBehavior={}.",
                FILE_NAME, loaded.mode(), loaded.lockedGroups(), loaded.uiBehavior());
        }
    }

    /**
     * Mode ALL with the error flag set; groups and labels are empty, and uiBehavior is fixed to
     * NOTICE.
     */
    private static PhantomEquipmentConfigLockState configurationError() {
        return new PhantomEquipmentConfigLockState(PhantomEquipmentConfigLockState.Mode.ALL,
            PhantomEquipmentConfigLockState.UiBehavior.NOTICE, Set.of(), "", "", true, true);
    }

    private static PhantomEquipmentConfigLockState storedState() {
        return parseState(MODE.getRaw(), GROUPS.getRaw(), UI_BEHAVIOR.getRaw(),
            MANAGED_BY.getRaw(), NOTICE.getRaw(), LOCK_ID.getRaw());
    }

    /**
     * Only changes the in-memory values; the caller must call SPEC.save() to persist them.
     */
    private static void setStoredValues(String mode, List<? extends String> groups, String uiBehavior,
                                        String managedBy, String notice, String lockId) {
        MODE.set(mode);
        GROUPS.set(List.copyOf(groups));
        UI_BEHAVIOR.set(uiBehavior);
        MANAGED_BY.set(managedBy);
        NOTICE.set(notice);
        LOCK_ID.set(lockId);
    }

    /**
     * normalizedToken makes the match ignore case and surrounding whitespace; null becomes "",
     * which falls to default and returns null.
     */
    private static PhantomEquipmentConfigLockState.Mode parseMode(String rawValue) {
        return switch (normalizedToken(rawValue)) {
            case "none", "off", "unlocked", "false", "disabled" ->
                PhantomEquipmentConfigLockState.Mode.NONE;
            case "selected", "partial", "groups", "some" ->
                PhantomEquipmentConfigLockState.Mode.SELECTED;
            case "all", "full", "locked", "true", "everything" ->
                PhantomEquipmentConfigLockState.Mode.ALL;
            default -> null;
        };
    }

    private static PhantomEquipmentConfigLockState.UiBehavior parseUiBehavior(String rawValue) {
        return switch (normalizedToken(rawValue)) {
            case "notice", "show", "visible", "warn", "warning" ->
                PhantomEquipmentConfigLockState.UiBehavior.NOTICE;
            case "hidden", "hide" -> PhantomEquipmentConfigLockState.UiBehavior.HIDDEN;
            default -> null;
        };
    }

    /**
     * A null list returns true with no groups added; the caller then rejects the empty set. A null
     * entry or any unknown token fails the whole parse, while blank entries are skipped.
     */
    private static boolean parseGroups(List<? extends String> rawGroups,
                                       EnumSet<PhantomEquipmentConfigLockState.Group> destination) {
        if (rawGroups == null) {
            return true;
        }
        for (String entry : rawGroups) {
            if (entry == null) {
                return false;
            }
            String stripped = entry.strip();
            if (stripped.isEmpty()) {
                continue;
            }
            for (String token : stripped.split("[,;\\s]+")) {
                String normalized = normalizedToken(token);
                // "all" or "everything" inside a selected list adds every group, which makes
                // selected behave like all.
                if (normalized.equals("all") || normalized.equals("everything")) {
                    destination.addAll(EnumSet.allOf(PhantomEquipmentConfigLockState.Group.class));
                    continue;
                }
                PhantomEquipmentConfigLockState.Group group = parseGroup(token);
                if (group == null) {
                    return false;
                }
                destination.add(group);
            }
        }
        return true;
    }

    private static PhantomEquipmentConfigLockState.Group parseGroup(String rawValue) {
        return switch (normalizedToken(rawValue)) {
            case "overview", "summary", "defaults", "default" ->
                PhantomEquipmentConfigLockState.Group.OVERVIEW;
            case "management", "manage", "layers", "permissions", "permission" ->
                PhantomEquipmentConfigLockState.Group.MANAGEMENT;
            case "armor", "armour" -> PhantomEquipmentConfigLockState.Group.ARMOR;
            case "sword", "swords" -> PhantomEquipmentConfigLockState.Group.SWORD;
            case "bow", "bows" -> PhantomEquipmentConfigLockState.Group.BOW;
            case "advanced", "rules" -> PhantomEquipmentConfigLockState.Group.ADVANCED;
            default -> null;
        };
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale. For example, "Armor "
     * becomes "armor", and "A-B" becomes "a_b".
     */
    private static String normalizedToken(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * Only strips whitespace; case and inner text are kept, unlike normalizedToken.
     */
    private static String normalizeDisplayText(String value) {
        return value == null ? "" : value.strip();
    }
}
