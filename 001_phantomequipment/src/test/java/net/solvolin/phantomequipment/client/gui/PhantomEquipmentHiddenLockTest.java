/*
 * Starts the game with a policy file that locks every rule and asks for the lock to stay hidden.
 * The test checks that Config leaves the screen unchanged, both with no world and with a level-4
 * op in a world. It also checks that the create-world screen shows neither the rules button nor
 * its locked form.
 */
package net.solvolin.phantomequipment.client.gui;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A full lock that asks to stay hidden opens nothing from Config, and the create-world screen has no rules button. */
class PhantomEquipmentHiddenLockTest {
    @TempDir
    static Path run;
    static GameHost host;
    static RulesScreenDriver client;

    @BeforeAll
    static void start() throws IOException {
        // The policy text locks all rules, with the UI behaviour "hidden".
        client = RulesScreenDriver.startWithPolicy(run, """
                [lock]
                mode = "all"
                uiBehavior = "hidden"
                lockId = "pack-lock"
                """);
        host = client.host();
    }

    @Test
    void configLeavesTheModsListAndCreateWorldShowsNoRulesButtonInOrOutsideAWorld() {
        // Config leaves the screen it was pressed on showing, so no editor opens.
        assertSame(client.openConfig(), client.screen());

        host.minecraft().setScreen(new CreateWorldScreen(new TitleScreen()));
        // The screen is drawn once so that a rules button, if any, would be placed before the
        // lookups below.
        host.input().render(0, 0);
        assertTrue(client.buttons("screen.phantom_equipment.config.button").isEmpty());
        // The locked label is checked as well, so the button is not shown in a locked state
        // either.
        assertTrue(client.buttons("screen.phantom_equipment.config.button.locked").isEmpty());

        // Joins at permission level 4, so even an operator inside a world gets no editor.
        ServerPlayer op = host.joinPlayer("Op", 4);
        host.tick(1);
        assertSame(client.openConfig(), client.screen());
        host.leave(op);
    }
}
