/*
 * Writes a lock policy whose lockId is a single space, starts the host on that run folder while
 * capturing the error stream, and checks the resulting policy state and log. It then has a level-4
 * operator send a world rule edit and checks that the world's saved data still holds no override,
 * so even the highest permission level cannot edit while the policy is invalid.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomEquipmentRules;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A policy file without a lockId locks everything, logs the error and in-game edits are refused. */
class PhantomEquipmentPolicyErrorTest {
    @TempDir
    Path run;
    GameHost host;

    @Test
    void anInvalidPolicyLocksEverythingAndReportsTheError() throws IOException {
        Path file = run.resolve("config/" + PhantomEquipmentPolicy.FILE_NAME);
        Files.createDirectories(file.getParent());
        // Mode and groups on their own would lock only the armor page, but with a blank lockId the
        // policy is rejected as a whole and the state falls back to a full lock with the error
        // flag set.
        Files.writeString(file, "[lock]\nmode = \"selected\"\ngroups = [\"armor\"]\nlockId = \" \"\n");
        // The host is assigned inside the lambda because logOf captures the error stream only
        // while its action runs. The field keeps the host for the rest of the test.
        String log = PhantomEquipmentPolicyLockTest.logOf(() -> host = GameHost.start(run));

        assertTrue(PhantomEquipmentPolicy.state().configurationError());
        assertTrue(PhantomEquipmentPolicy.state().isFullyLocked());
        assertTrue(log.contains("Invalid " + PhantomEquipmentPolicy.FILE_NAME + " policy"), log);

        ServerPlayer op = host.joinPlayer("Op", 4);
        PhantomEquipmentRules requested = PhantomEquipmentConfig.externalRules();
        requested.setMaxSwordSlots(9);
        // World revision 0 with no override matches a fresh world, and the global revision is read
        // live. The request therefore agrees with the server's state, and the lock is what refuses
        // it.
        host.client(op).send(new PacketUpdatePhantomEquipmentRules(PhantomEquipmentConfig.ConfigTarget.WORLD, requested,
                null, false, false, 0, PhantomEquipmentConfig.globalRevision()));
        assertFalse(PhantomEquipmentRulesSavedData.get(host.server()).hasWorldOverride());
    }
}
