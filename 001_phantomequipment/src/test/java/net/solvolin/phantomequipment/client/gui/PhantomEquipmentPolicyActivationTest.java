/*
 * Drives the full-lock activation from the Management page, on a host started without a policy so
 * the editor opens editable. Activation writes the lock to the policy file and cannot be undone in
 * the running game, so OrderAnnotation runs the refusal test first and the confirming test second.
 * The second test then checks that the editor stays read-only across reopening while the lock
 * waits for a restart. openManagement, scrollDown and type drive the screens through
 * RulesScreenDriver and host input.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesScreenDriver.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * From the Mods list's editor, typing LOCK and confirming writes the full lock to the policy file, and the
 * editor turns read-only until the restart that applies it. (The activation is one-way, so the refusals run first.)
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhantomEquipmentPolicyActivationTest {
    /**
     * ENTRY opens the activation screen, and CONFIRM is that screen's confirm button.
     */
    private static final String ENTRY = "screen.phantom_equipment.config.external_lock.activation.entry";
    private static final String CONFIRM = "screen.phantom_equipment.config.external_lock.activation.confirm";
    @TempDir
    static Path run;
    static GameHost host;
    static RulesScreenDriver client;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        client = new RulesScreenDriver(host);
    }

    @Test
    @Order(1)
    void anUnsavedEditDisablesTheEntryOnlyTheExactWordEnablesConfirmAndCancelWritesNothing() throws IOException {
        // The file's text is kept so that after Cancel it can be compared character for character.
        String before = Files.readString(policyFile());
        openManagement();
        // Toggling a setting leaves an unsaved edit, which makes the entry inactive; reset_page
        // undoes it and the entry takes input again. The entry is the last row, so it is brought
        // into view before each check.
        client.click(client.toggle("screen.phantom_equipment.config.create_world_mode"));
        scrollDown();
        assertFalse(client.button(ENTRY).active);
        client.click("screen.phantom_equipment.config.reset_page");
        scrollDown();
        assertTrue(client.button(ENTRY).active);

        client.click(ENTRY);
        assertInstanceOf(PhantomEquipmentPolicyActivationScreen.class, client.screen());
        // Lowercase "lock" leaves confirm inactive. Four backspaces remove those four characters,
        // and "LOCKED" makes confirm active.
        type("lock");
        assertFalse(client.button(CONFIRM).active);
        for (int i = 0; i < 4; i++) {
            host.input().pressKey(GLFW.GLFW_KEY_BACKSPACE);
        }
        type("LOCKED");
        assertTrue(client.button(CONFIRM).active);
        client.click("gui.cancel");
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, client.screen());
        // Cancel leaves the file unchanged and records no pending restart change.
        assertEquals(before, Files.readString(policyFile()));
        assertFalse(PhantomEquipmentPolicy.hasPendingRestartChange());
    }

    @Test
    @Order(2)
    void confirmingLockWritesTheFullLockAndTheEditorTurnsReadOnly() throws IOException {
        openManagement();
        scrollDown();
        client.click(ENTRY);
        // The full word is typed in capitals; confirm then writes mode all with the notice
        // behaviour and a non-empty lockId.
        type("LOCK");
        client.click(CONFIRM);
        String policy = Files.readString(policyFile());
        assertTrue(policy.contains("mode = \"all\""), policy);
        assertTrue(policy.contains("uiBehavior = \"notice\""), policy);
        assertFalse(policy.contains("lockId = \"\""), policy);
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.external_lock.activation.success",
                "config/phantom_equipment-policy.toml")));
        // The running policy stays as loaded; the lock waits for a restart.
        assertFalse(PhantomEquipmentPolicy.state().hasAnyLock());
        assertTrue(PhantomEquipmentPolicy.hasPendingRestartChange());

        // Back goes from the activation screen to the editor. Back again and a fresh Config show
        // the read-only state still holds after the editor is rebuilt.
        client.click("gui.back");
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, client.screen());
        assertReadOnlyAndPending();
        client.click("gui.back");
        assertInstanceOf(ModListScreen.class, client.screen());
        openManagement();
        assertReadOnlyAndPending();
    }

    private static void assertReadOnlyAndPending() {
        scrollDown();
        // Read-only means no save_global button, an inactive reset, an inactive pending marker in
        // place of the entry, and a status line naming the global scope as pending.
        assertTrue(client.buttons("screen.phantom_equipment.config.save_global").isEmpty());
        assertFalse(client.button("screen.phantom_equipment.config.reset_page").active);
        assertFalse(client.button("screen.phantom_equipment.config.external_lock.activation.pending").active);
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.external_lock.activation.scope_pending",
                text("screen.phantom_equipment.config.scope.global"))));
    }

    private static Path policyFile() {
        // Resolves the policy file under the temp run folder's config directory.
        return run.resolve("config/" + PhantomEquipmentPolicy.FILE_NAME);
    }

    /** The Mods list's Config, then the editor's Management tab. */
    private static void openManagement() {
        // Assumes the Mods list is open. It ends on the editor's Management page.
        client.openConfig();
        client.click("screen.phantom_equipment.config.page.management");
    }

    /** One wheel notch over the rows: the last row (the activation entry) comes into view. */
    private static void scrollDown() {
        // Scrolls at the screen's centre and row height with a delta of -1.
        host.input().scroll(client.screen().width / 2, 120, -1);
    }

    private static void type(String text) {
        // Sends each character as its own typed-char event, as keyboard input would reach the
        // focused text box.
        text.chars().forEach(c -> host.input().typeChar((char) c));
    }
}
