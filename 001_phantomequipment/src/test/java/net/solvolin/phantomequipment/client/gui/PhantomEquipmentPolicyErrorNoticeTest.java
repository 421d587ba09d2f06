/*
 * Starts a game with a policy file whose lock has no lockId, then reaches the lock notice in two
 * ways: Config on the Mods list and the locked button on the world creation screen. The policy is
 * written to the config folder before the game starts, because startWithPolicy writes the file
 * first and only then starts the host.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesScreenDriver.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A policy file in error (a lock without a lockId) locks everything and always shows
 * the notice, though it asks to stay hidden; the notice's first line, in red, says the configuration is in error, and it
 * names no manager.
 */
class PhantomEquipmentPolicyErrorNoticeTest {
    @TempDir
    static Path run;
    static GameHost host;
    static RulesScreenDriver client;

    @BeforeAll
    static void start() throws IOException {
        // managedBy is set so that the expected lines below show it is left out of an error
        // notice. uiBehavior hidden is set so the test can show it is ignored.
        client = RulesScreenDriver.startWithPolicy(run, """
                [lock]
                mode = "all"
                uiBehavior = "hidden"
                managedBy = "Pack Team"
                """);
        host = client.host();
    }

    @Test
    void configAndTheCreateWorldButtonShowTheErrorNoticeThoughItAsksToStayHidden() {
        client.openConfig();
        assertInstanceOf(PhantomEquipmentPolicyNoticeScreen.class, client.screen());
        List<GuiGraphics.Text> lines = client.noticeLines();
        // Five lines are expected, in this order: the error line, a blank, the file to unlock with
        // its path under the game folder, a blank, then the restart line.
        assertEquals(List.of(text("screen.phantom_equipment.config.external_lock.notice.configuration_error"), "",
                        text("screen.phantom_equipment.config.external_lock.notice.unlock_file", "config/phantom_equipment-policy.toml"), "",
                        text("screen.phantom_equipment.config.external_lock.notice.restart_required")),
                lines.stream().map(GuiGraphics.Text::text).toList());
        // 0xFF5555 is the red that the class comment names; only the first line's colour is
        // checked.
        assertEquals(0xFF5555, lines.getFirst().color());

        host.minecraft().setScreen(new CreateWorldScreen(new TitleScreen()));
        // Drawing one frame lays out the world creation screen, so the locked button can be found
        // and clicked.
        host.input().render(0, 0);
        client.click("screen.phantom_equipment.config.button.locked");
        host.tick(1);
        assertInstanceOf(PhantomEquipmentPolicyNoticeScreen.class, client.screen());
    }
}
