/*
 * Starts the host with a policy file that locks only some pages and asks for hidden, then checks
 * the rules editor and its lock notice. RulesScreenDriver.startWithPolicy writes the TOML and
 * starts the game, and each test reopens Config from the Mods list. The first test checks that
 * locked page tabs and controls are inactive while an unlocked page stays editable. The second
 * opens the notice from the details row and traces its scrolling by wheel, Page Down and arrow key
 * through a message too long to fit.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesScreenDriver.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * Rules under a lock of some pages (its file asks for hidden, which only a full lock honours):
 * Config opens the editor with the locked pages marked and read-only, and its details row opens the notice, which says
 * "partially locked" and scrolls through a long message.
 */
class PhantomEquipmentPartialLockTest {
    /**
     * Eleven copies of a 45-character sentence, stripped of the last space, give 494 characters,
     * enough to wrap over several notice lines.
     */
    private static final String MESSAGE = "Overview and management are set by the pack. ".repeat(11).strip();
    @TempDir
    static Path run;
    static GameHost host;
    static RulesScreenDriver client;

    @BeforeAll
    static void start() throws IOException {
        // With mode "selected" the hidden behaviour is not honoured, so Config still opens the
        // editor rather than hiding it or showing the notice.
        client = RulesScreenDriver.startWithPolicy(run, """
                [lock]
                mode = "selected"
                groups = ["overview, management"]
                uiBehavior = "hidden"
                managedBy = "The Pack Team, who keep the rules of this modpack the same on every server"
                notice = "%s"
                lockId = "pack-lock"
                """.formatted(MESSAGE));
        host = client.host();
    }

    @Test
    void theEditorOpensWithTheLockedPagesMarkedAndReadOnly() {
        client.openConfig();
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, client.screen());
        // The overview tab carries the page_tab lock label instead of its plain one, and that tab
        // is inactive.
        assertTrue(client.buttons("screen.phantom_equipment.config.page.overview").isEmpty());
        assertFalse(client.labelled(text("screen.phantom_equipment.config.external_lock.page_tab",
                text("screen.phantom_equipment.config.page.overview"))).active);
        // A status line names the global scope as under the lock.
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.external_lock.scope_status",
                text("screen.phantom_equipment.config.scope.global"))));
        // On the page the editor opens on, both an option toggle and the page reset are inactive.
        assertFalse(client.toggle("screen.phantom_equipment.config.keep_on_death").active);
        assertFalse(client.button("screen.phantom_equipment.config.reset_page").active);

        // An unlocked page edits as usual.
        client.click("screen.phantom_equipment.config.page.armor");
        assertTrue(client.button("screen.phantom_equipment.config.reset_page").active);
        assertTrue(client.toggle("screen.phantom_equipment.config.armor_enabled").active);
    }

    @Test
    void theDetailsRowShowsAPartialLockNoticeThatScrollsThroughALongMessage() {
        client.openConfig();
        client.click("screen.phantom_equipment.config.external_lock.details");
        assertInstanceOf(PhantomEquipmentPolicyNoticeScreen.class, client.screen());
        List<GuiGraphics.Text> lines = client.noticeLines();
        // 13 lines fit in view, and the first lines are the partial-lock title, a blank line, then
        // managed_by.
        assertEquals(13, lines.size());
        assertEquals(text("screen.phantom_equipment.config.external_lock.notice.partially_locked"), lines.get(0).text());
        assertEquals(0xFFAA00, lines.get(0).color());
        assertTrue(lines.get(2).text().startsWith(text("screen.phantom_equipment.config.external_lock.notice.managed_by", "The Pack Team")));
        assertTrue(lines.get(5).text().startsWith(text("screen.phantom_equipment.config.external_lock.notice.message", "Overview")));

        // 18 lines, 13 in view: the wheel moves 3 lines, Page Down a page less one but stops at the end, Up one line.
        host.input().scroll(200, 100, -1);
        assertEquals(lines.get(3).text(), client.noticeLines().getFirst().text());
        host.input().pressKey(GLFW.GLFW_KEY_PAGE_DOWN);
        List<GuiGraphics.Text> end = client.noticeLines();
        assertEquals(lines.get(5).text(), end.getFirst().text());
        assertEquals(text("screen.phantom_equipment.config.external_lock.notice.restart_required"), end.getLast().text());
        host.input().pressKey(GLFW.GLFW_KEY_UP);
        assertEquals(lines.get(4).text(), client.noticeLines().getFirst().text());

        // Back returns to the rules editor, not to the Mods list.
        client.click("gui.back");
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, client.screen());
    }
}
