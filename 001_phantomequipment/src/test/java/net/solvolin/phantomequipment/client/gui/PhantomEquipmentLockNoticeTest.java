package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesScreenDriver.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Under a full lock that asks for a notice: Config on the Mods list (outside and inside a world) and the
 * create-world rules button show the lock notice instead of the editor; the notice says the configuration is locked, who
 * manages it, their message, where the unlock file is and that a restart is needed.
 */
class PhantomEquipmentLockNoticeTest {
    @TempDir
    static Path run;
    static GameHost host;
    static RulesScreenDriver client;

    @BeforeAll
    static void start() throws IOException {
        client = RulesScreenDriver.startWithPolicy(run, """
                [lock]
                mode = "all"
                uiBehavior = "notice"
                managedBy = "Pack Team"
                notice = "Ask the pack team."
                lockId = "pack-lock"
                """);
        host = client.host();
    }

    @Test
    void configAndTheCreateWorldButtonShowTheLockNoticeInsteadOfTheEditor() {
        Screen modsList = client.openConfig();
        assertInstanceOf(PhantomEquipmentPolicyNoticeScreen.class, client.screen());
        client.click("gui.back");
        assertSame(modsList, client.screen());

        CreateWorldScreen create = new CreateWorldScreen(new TitleScreen());
        host.minecraft().setScreen(create);
        host.input().render(0, 0);
        client.click("screen.phantom_equipment.config.button.locked");
        host.tick(1);
        assertInstanceOf(PhantomEquipmentPolicyNoticeScreen.class, client.screen());
        client.click("gui.back");
        assertSame(create, client.screen());

        ServerPlayer op = host.joinPlayer("Op", 4);
        host.tick(1);
        client.openConfig();
        assertInstanceOf(PhantomEquipmentPolicyNoticeScreen.class, client.screen());
        host.leave(op);
    }

    @Test
    void theNoticeSaysLockedWhoManagesItTheirMessageTheUnlockFileAndTheRestartInAndOutsideAWorld() {
        client.openConfig();
        assertEquals(lines(), client.noticeLines());
        // In a world the notice reads the lock the server synced.
        ServerPlayer op = host.joinPlayer("Admin", 4);
        host.tick(1);
        client.openConfig();
        assertEquals(lines(), client.noticeLines());
        host.leave(op);
    }

    /** Centred lines 11 px apart from y 50, blank ones between the parts. */
    private static List<GuiGraphics.Text> lines() {
        return List.of(line(50, text("screen.phantom_equipment.config.external_lock.notice.locked"), 0xFFAA00),
                line(61, "", 0xFFFFFF),
                line(72, text("screen.phantom_equipment.config.external_lock.notice.managed_by", "Pack Team"), 0xFFFFFF),
                line(83, "", 0xFFFFFF),
                line(94, text("screen.phantom_equipment.config.external_lock.notice.message", "Ask the pack team."), 0xD0D0D0),
                line(105, "", 0xFFFFFF),
                line(116, text("screen.phantom_equipment.config.external_lock.notice.unlock_file", "config/phantom_equipment-policy.toml"), 0xA8A8A8),
                line(127, "", 0xFFFFFF),
                line(138, text("screen.phantom_equipment.config.external_lock.notice.restart_required"), 0xA8A8A8));
    }

    private static GuiGraphics.Text line(int y, String text, int color) {
        return new GuiGraphics.Text(text, GameHost.GUI_WIDTH / 2 - text.length() * 3, y, color);
    }
}
