/*
 * Checks the path from a queued create-world choice to a world's saved rules.
 * PhantomEquipmentPendingWorldConfig keeps entries keyed by world name, each with an owning screen
 * token and a set of rules. When a server starts, the entry for its world is taken, and a world
 * override is written to PhantomEquipmentRulesSavedData only if the rules differ from the global
 * ones. The queue is static and shared by all tests, so each test uses its own names and removes
 * the entries it leaves. The clock-taking variants let the tests check expiry and the size cap
 * without waiting.
 */
package net.solvolin.phantomequipment.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules queued by the create-world screen become the new world's override when its server starts. */
class PhantomEquipmentWorldSeedingTest {
    @TempDir
    static Path run;
    static GameHost host;

    @BeforeAll
    static void start() {
        // Twelve sword slots is the value the first test later reads back from the override.
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setMaxSwordSlots(12);
        // The entry is queued before GameHost.start, so the server that starts here finds an entry
        // under "world" and consumes it during startup.
        PhantomEquipmentPendingWorldConfig.queue("world", UUID.randomUUID(), rules);
        host = GameHost.start(run);
    }

    @Test
    void theQueuedRulesBecomeTheWorldOverrideOnce() {
        // Revision 1 after a single seeding, and a null take afterwards, together show that the
        // entry was applied and consumed exactly once.
        PhantomEquipmentRulesSavedData data = PhantomEquipmentRulesSavedData.get(host.server());
        assertTrue(data.hasWorldOverride());
        assertEquals(1, data.worldRevision());
        assertEquals(12, data.rulesView().maxSwordSlots());
        assertNull(PhantomEquipmentPendingWorldConfig.take("world"));
    }

    @Test
    void rulesEqualToTheGlobalOnesLeaveTheNewWorldOnGlobal() {
        PhantomEquipmentPendingWorldConfig.queue("same", UUID.randomUUID(), PhantomEquipmentConfig.externalRules());
        // A second server is made on its own directory and shares the host's registries; posting
        // ServerStartingEvent directly runs the same seeding path without starting a second host.
        MinecraftServer other = new MinecraftServer(run.resolve("same"), host.server().registryAccess());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(other));

        // The entry is consumed even though nothing is written: the override stays off and the
        // revision stays at 0.
        assertNull(PhantomEquipmentPendingWorldConfig.take("same"));
        PhantomEquipmentRulesSavedData data = PhantomEquipmentRulesSavedData.get(other);
        assertFalse(data.hasWorldOverride());
        assertEquals(0, data.worldRevision());
    }

    @Test
    void entriesExpireAfterFiveMinutesAndTheOldestGoBeyondSixtyFour() {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        UUID token = UUID.randomUUID();
        long t0 = System.nanoTime();
        // Taken at exactly t0 plus five minutes, "fresh" is five minutes old and still returned,
        // while "stale" is one nanosecond older and is gone, so an entry of exactly five minutes
        // is kept.
        PhantomEquipmentPendingWorldConfig.queueAtNanos("fresh", token, rules, t0);
        PhantomEquipmentPendingWorldConfig.queueAtNanos("stale", token, rules, t0 - 1);
        long fiveMinutes = TimeUnit.MINUTES.toNanos(5);
        assertNotNull(PhantomEquipmentPendingWorldConfig.takeAtNanos("fresh", t0 + fiveMinutes));
        assertNull(PhantomEquipmentPendingWorldConfig.takeAtNanos("stale", t0 + fiveMinutes));

        // The oldest entry goes first whatever its name; among equally old ones, the first by name.
        PhantomEquipmentPendingWorldConfig.queueAtNanos("old", token, rules, t0);
        // The loop queues 65 names, w00 to w64, and "%02d" keeps their name order in step with i.
        // With "old" that makes 66 entries, two beyond 64, so "old" (queued at t0) goes first,
        // then w00 (the first name among those queued at t0+1).
        for (int i = 0; i <= 64; i++) {
            PhantomEquipmentPendingWorldConfig.queueAtNanos("w%02d".formatted(i), token, rules, t0 + 1);
        }
        assertNull(PhantomEquipmentPendingWorldConfig.takeAtNanos("old", t0 + 1));
        assertNull(PhantomEquipmentPendingWorldConfig.takeAtNanos("w00", t0 + 1));
        assertNotNull(PhantomEquipmentPendingWorldConfig.takeAtNanos("w01", t0 + 1));
        assertNotNull(PhantomEquipmentPendingWorldConfig.takeAtNanos("w64", t0 + 1));
        // The surviving entries belong to this token; removing them keeps them out of the other
        // tests that share the static queue.
        PhantomEquipmentPendingWorldConfig.removeOwned(token);
    }

    @Test
    void aScreenRemovesOnlyTheEntriesItOwns() {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // After both queues for "a", take returns an entry owned by second. Neither
        // removeOwned("a", first) nor removeOwned(first) removes it, while removeOwned(first)
        // removes "c" and removeOwned("b", second) removes "b".
        PhantomEquipmentPendingWorldConfig.queue("a", first, rules);
        PhantomEquipmentPendingWorldConfig.queue("a", second, rules);
        PhantomEquipmentPendingWorldConfig.queue("b", second, rules);
        PhantomEquipmentPendingWorldConfig.queue("c", first, rules);

        PhantomEquipmentPendingWorldConfig.removeOwned("a", first);
        PhantomEquipmentPendingWorldConfig.removeOwned(first);
        PhantomEquipmentPendingWorldConfig.removeOwned("b", second);
        assertEquals(second, PhantomEquipmentPendingWorldConfig.take("a").screenToken());
        assertNull(PhantomEquipmentPendingWorldConfig.take("b"));
        assertNull(PhantomEquipmentPendingWorldConfig.take("c"));
    }
}
