/*
 * Keeps rules chosen on a world-creation screen in a process-wide map, keyed by world folder name,
 * until the world is created and claims them with take(). Each entry records the owning screen
 * token and the time it was queued. All access is synchronized on the map, and every entry point
 * first purges entries older than five minutes. queue() replaces any entry for the same folder and
 * evicts the oldest entries above 64, take() removes and returns an entry once, and removeOwned()
 * lets a screen withdraw only entries that carry its own token.
 */
package net.solvolin.phantomequipment.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PhantomEquipmentPendingWorldConfig {

    private static final Map<String, PendingCreation> PENDING = new HashMap<>();
    private static final long MAX_PENDING_AGE_NANOS = TimeUnit.MINUTES.toNanos(5L);
    static final int MAX_PENDING_CREATIONS = 64;

    private PhantomEquipmentPendingWorldConfig() {
    }

    public static void queue(String folderName, UUID screenToken, PhantomEquipmentRules rules) {
        queueAtNanos(folderName, screenToken, rules, System.nanoTime());
    }

    public static PendingCreation take(String folderName) {
        return takeAtNanos(folderName, System.nanoTime());
    }

    /**
     * The package-private variants take the clock reading as a parameter, while the public methods
     * pass System.nanoTime().
     */
    static PendingCreation takeAtNanos(String folderName, long now) {
        synchronized (PENDING) {
            purgeExpiredLocked(now);
            // Purging runs even for a null or blank name. A successful take is one-shot because
            // the entry is removed.
            return folderName == null || folderName.isBlank() ? null : PENDING.remove(folderName);
        }
    }

    public static void removeOwned(String folderName, UUID screenToken) {
        synchronized (PENDING) {
            purgeExpiredLocked(System.nanoTime());
            if (folderName == null || screenToken == null) {
                return;
            }
            PendingCreation pending = PENDING.get(folderName);
            // Only the token that queued the entry may remove it, so a later queue for the same
            // folder under another token survives.
            if (pending != null && pending.screenToken().equals(screenToken)) {
                PENDING.remove(folderName);
            }
        }
    }

    public static void removeOwned(UUID screenToken) {
        synchronized (PENDING) {
            purgeExpiredLocked(System.nanoTime());
            if (screenToken == null) {
                return;
            }
            // Drops every entry queued under this token, whatever its folder.
            PENDING.entrySet().removeIf(entry -> entry.getValue().screenToken().equals(screenToken));
        }
    }

    static void queueAtNanos(String folderName, UUID screenToken, PhantomEquipmentRules rules, long now) {
        synchronized (PENDING) {
            purgeExpiredLocked(now);
            if (folderName == null || folderName.isBlank() || screenToken == null || rules == null) {
                return;
            }
            // Queuing the same folder again overwrites the previous entry and its timestamp.
            PENDING.put(folderName, new PendingCreation(screenToken, rules.readOnlySnapshot(), now));
            // Evict the oldest entries (ties broken by folder name) until within the limit.
            while (PENDING.size() > MAX_PENDING_CREATIONS) {
                // The map held at most 64 entries before this put, so one pass normally restores
                // the limit. When timestamps are equal, the lexicographically smaller folder name
                // is evicted first, so "a" goes before "b".
                String oldestFolder = null;
                long oldestQueuedAt = Long.MAX_VALUE;
                for (Map.Entry<String, PendingCreation> entry : PENDING.entrySet()) {
                    long queuedAt = entry.getValue().queuedAtNanos();
                    if (oldestFolder == null
                            || queuedAt < oldestQueuedAt
                            || (queuedAt == oldestQueuedAt && entry.getKey().compareTo(oldestFolder) < 0)) {
                        oldestFolder = entry.getKey();
                        oldestQueuedAt = queuedAt;
                    }
                }
                PENDING.remove(oldestFolder);
            }
        }
    }

    private static void purgeExpiredLocked(long now) {
        Iterator<PendingCreation> iterator = PENDING.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isExpired(now)) {
                iterator.remove();
            }
        }
    }

    public record PendingCreation(UUID screenToken, PhantomEquipmentRules rules, long queuedAtNanos) {
        public PendingCreation {
            // Taking the snapshot here applies it even when the record is built directly. A null
            // rules argument throws NullPointerException.
            rules = rules.readOnlySnapshot();
        }

        private boolean isExpired(long now) {
            // Five minutes is 300,000,000,000 ns. An entry queued at 0 is kept at exactly that
            // reading and purged one nanosecond later. Comparing the difference rather than
            // absolute readings matches how System.nanoTime values are meant to be compared.
            return now - queuedAtNanos > MAX_PENDING_AGE_NANOS;
        }
    }
}
