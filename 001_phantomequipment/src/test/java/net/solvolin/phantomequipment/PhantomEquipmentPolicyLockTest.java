/*
 * Starts one host for the whole class, with a policy that locks the armor and bow pages under a
 * lock id, and keeps the start log. Both tests share that host, policy state and world saved data.
 * editWorld reads the current override flag and world revision before each send, so an edit never
 * fails as stale, whatever ran earlier. logOf swaps the error stream to capture log output, and
 * the error-policy test reuses it.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState.Group;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomEquipmentRules;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A valid external lock policy locks its pages from the start; a reload only hints at a restart. */
class PhantomEquipmentPolicyLockTest {
    @TempDir
    static Path run;
    static GameHost host;
    static String startLog;

    @BeforeAll
    static void start() throws IOException {
        Path file = run.resolve("config/" + PhantomEquipmentPolicy.FILE_NAME);
        Files.createDirectories(file.getParent());
        // groups holds a single string, "armor, bow", yet the state ends up with exactly ARMOR and
        // BOW, so one entry may list several groups separated by commas.
        Files.writeString(file, """
                [lock]
                mode = "selected"
                groups = ["armor, bow"]
                lockId = "pack-lock"
                """);
        startLog = logOf(() -> host = GameHost.start(run));
    }

    @Test
    void locksTheChosenPagesAtStartAndKeepsThemOnReload() throws IOException {
        PhantomEquipmentConfigLockState state = PhantomEquipmentPolicy.state();
        assertEquals(EnumSet.of(Group.ARMOR, Group.BOW), state.lockedGroups());
        assertTrue(startLog.contains("Loaded Phantom Equipment external policy"), startLog);

        ServerPlayer op = host.joinPlayer("Op", 2);
        PhantomEquipmentRules requested = PhantomEquipmentConfig.externalRules();
        requested.setMaxArmorSlotsPerPart(9);
        requested.setMaxSwordSlots(9);
        // Both limits are raised to 9 in one edit. Armor is on a locked page and keeps the
        // external value of 5, while swords are not locked and take 9. A lock therefore filters
        // fields out of an edit instead of refusing the whole edit.
        editWorld(op, requested, false);
        PhantomEquipmentRules effective = PhantomEquipmentConfig.effectiveRulesView(host.server());
        assertEquals(5, effective.maxArmorSlotsPerPart());
        assertEquals(9, effective.maxSwordSlots());

        // The new file would unlock everything. The reload only logs a restart hint, keeps the
        // very same state object and marks a pending change, so lock changes take effect only
        // after a restart.
        Files.writeString(run.resolve("config/" + PhantomEquipmentPolicy.FILE_NAME), "[lock]\nmode = \"none\"\nlockId = \"\"\n");
        String reloadLog = logOf(() -> ConfigTracker.INSTANCE.reload(ConfigTracker.INSTANCE.byFileName(PhantomEquipmentPolicy.FILE_NAME)));
        assertTrue(reloadLog.contains("restart the game or server"), reloadLog);
        assertSame(state, PhantomEquipmentPolicy.state());
        assertTrue(PhantomEquipmentPolicy.hasPendingRestartChange());
    }

    @Test
    void refusesToClearTheWorldOverrideUnderALock() {
        ServerPlayer op = host.joinPlayer("Admin", 2);
        PhantomEquipmentRules requested = PhantomEquipmentConfig.externalRules();
        requested.setKeepPhantomEquipmentOnDeath(false);
        editWorld(op, requested, false);
        PhantomEquipmentRulesSavedData data = PhantomEquipmentRulesSavedData.get(host.server());
        long revision = data.worldRevision();
        assertTrue(data.hasWorldOverride());

        // A clear request carries no rules. Under a lock it is refused: the override stays, the
        // revision does not move, and the player receives the inheritance_rejected message as the
        // last chat packet.
        editWorld(op, null, true);
        assertTrue(data.hasWorldOverride());
        assertEquals(revision, data.worldRevision());
        assertEquals(Language.getInstance().getOrDefault("message.phantom_equipment.config.external_lock.inheritance_rejected"),
                host.client(op).received(ClientboundSystemChatPacket.class).getLast().content().getString());
    }

    /**
     * Sends a WORLD-target update with the given rules or null, the clear flag, the saved data's
     * current override flag and world revision, and the live global revision, so the server never
     * sees it as stale.
     */
    private static void editWorld(ServerPlayer player, PhantomEquipmentRules rules, boolean clear) {
        PhantomEquipmentRulesSavedData data = PhantomEquipmentRulesSavedData.get(host.server());
        host.client(player).send(new PacketUpdatePhantomEquipmentRules(PhantomEquipmentConfig.ConfigTarget.WORLD, rules, null,
                clear, data.hasWorldOverride(), data.worldRevision(), PhantomEquipmentConfig.globalRevision()));
    }

    /** What the mod logged (slf4j-simple writes to System.err) while the action ran. */
    static String logOf(Runnable action) {
        // System.err is replaced by an autoflushing stream over a byte buffer. The finally
        // restores the previous stream even if the action throws, so output after the action,
        // including that of other tests, is not swallowed.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        // The bytes are decoded with the platform default charset, which is enough for the plain
        // log phrases the tests search for.
        return out.toString();
    }
}
