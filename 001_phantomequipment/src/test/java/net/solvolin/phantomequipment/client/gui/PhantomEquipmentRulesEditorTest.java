/*
 * Drives the rules editor through RulesScreenDriver in one game shared by all tests. Players join
 * at permission levels 0, 2 and 4 to check what each may read and edit. leave() takes out any
 * joined player and clears the world override, so the next test starts with the world inheriting
 * the global rules. Saves are checked by reading the config file, the global revision counter and
 * the world's saved data. Drafts are checked by reading the keep-on-death toggle's message before
 * and after each step.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesScreenDriver.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The Mods list's Config opens the rules editor on the global preset outside a world and on the live
 * rules for an operator in one; Save writes the config file outside a world and sends the edit in one, while Escape,
 * Reset page and a confirmed target switch drop a draft.
 */
class PhantomEquipmentRulesEditorTest {
    /**
     * These are translation keys, and the driver matches widgets by their translated text.
     */
    private static final String KEEP_ON_DEATH = "screen.phantom_equipment.config.keep_on_death";
    private static final String GLOBAL = "screen.phantom_equipment.config.target.global";
    private static final String WORLD = "screen.phantom_equipment.config.target.current_world";
    @TempDir
    static Path run;
    static GameHost host;
    static RulesScreenDriver client;
    /**
     * Only tests that join a player set this field. JUnit makes a new instance for each test by
     * default, so it stays null in tests that never join.
     */
    ServerPlayer player;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        client = new RulesScreenDriver(host);
    }

    @AfterEach
    void leave() {
        if (player != null) {
            host.leave(player);
        }
        // This runs even when no player joined, so a world override saved or set by one test never
        // reaches the next one.
        PhantomEquipmentRulesSavedData.get(host.server()).clearWorldOverride();
    }

    @Test
    void configOpensTheGlobalPresetOutsideAWorldAndTheLiveRulesForAnOperatorInOne() {
        client.openConfig();
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, client.screen());
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.title.global")));
        // The Global target button is inactive because Global is the current target; outside a
        // world there is no World target at all.
        assertFalse(client.button(GLOBAL).active);
        assertTrue(client.buttons(WORLD).isEmpty());

        // At permission level 4 the editor opens on the live rules and offers both targets.
        player = join("Op", 4);
        client.openConfig();
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.title.in_world")));
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.scope.global.current_world_inherits")));
        assertTrue(client.button(WORLD).active);
        assertTrue(client.button("screen.phantom_equipment.config.save_global").active);
    }

    @Test
    void aGuestGetsNoEditorAndAWorldOperatorReadsTheGlobalRulesButEditsTheWorlds() {
        player = join("Guest", 0);
        // openConfig returns the Mods list it opened, so the same screen still showing means
        // Config opened no editor for a level-0 player.
        assertSame(client.openConfig(), client.screen());
        host.leave(player);

        // At level 2 the global rules are read-only (no global save, an inactive toggle, Reset
        // page off) until the World target is chosen.
        player = join("Moderator", 2);
        client.openConfig();
        assertTrue(client.buttons("screen.phantom_equipment.config.save_global").isEmpty());
        assertFalse(client.toggle(KEEP_ON_DEATH).active);
        assertFalse(client.button("screen.phantom_equipment.config.reset_page").active);
        client.click(WORLD);
        assertTrue(client.toggle(KEEP_ON_DEATH).active);
        assertTrue(client.button("screen.phantom_equipment.config.save_world").active);
    }

    @Test
    void saveWritesTheConfigFileOutsideAWorldAndSendsTheWorldsEditInOne() throws IOException {
        // kept and revision are read first, so the checks below hold whatever the config held
        // before the test.
        boolean kept = PhantomEquipmentConfig.externalRules().keepPhantomEquipmentOnDeath();
        long revision = PhantomEquipmentConfig.globalRevision();
        client.openConfig();
        client.click(client.toggle(KEEP_ON_DEATH));
        client.click("screen.phantom_equipment.config.save_global");
        assertInstanceOf(ModListScreen.class, client.screen());
        assertEquals(!kept, PhantomEquipmentConfig.externalRules().keepPhantomEquipmentOnDeath());
        // One global save raises the revision by exactly one.
        assertEquals(revision + 1, PhantomEquipmentConfig.globalRevision());
        assertTrue(Files.readString(run.resolve("config/phantom_equipment-common.toml")).contains("keepOnDeath = " + !kept));

        // Worked case: the global rule is now !kept. The world draft starts from it and one toggle
        // makes it kept, so the world differs from the global rules and gets an override, while
        // the global value stays !kept.
        player = join("Owner", 4);
        client.openConfig();
        client.click(WORLD);
        client.click(client.toggle(KEEP_ON_DEATH));
        client.click("screen.phantom_equipment.config.save_world");
        assertInstanceOf(ModListScreen.class, client.screen());
        PhantomEquipmentRulesSavedData world = PhantomEquipmentRulesSavedData.get(host.server());
        assertTrue(world.hasWorldOverride());
        assertEquals(kept, world.rulesView().keepPhantomEquipmentOnDeath());
        assertEquals(!kept, PhantomEquipmentConfig.externalRules().keepPhantomEquipmentOnDeath());
    }

    @Test
    void escapeResetAndAConfirmedTargetSwitchDropTheDraftWhileADeclinedSwitchKeepsIt() {
        player = join("Admin", 4);
        client.openConfig();
        // The toggle's whole message, label and value, is compared, so kept stands for the value
        // shown.
        String kept = keepOnDeath();
        client.click(client.toggle(KEEP_ON_DEATH));
        // Escape closes the editor back to the Mods list; reopening shows the saved value, which
        // proves the toggled draft was dropped.
        host.input().pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(ModListScreen.class, client.screen());
        client.openConfig();
        assertEquals(kept, keepOnDeath());

        // A dirty Global draft: switching to the world asks first; No keeps target and draft, Yes drops the draft.
        client.click(client.toggle(KEEP_ON_DEATH));
        String edited = keepOnDeath();
        client.click(WORLD);
        assertInstanceOf(ConfirmScreen.class, client.screen());
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.switch_target.confirm.title")));
        client.click("gui.no");
        // The Global button still being inactive means Global is still the target after No.
        assertFalse(client.button(GLOBAL).active);
        assertEquals(edited, keepOnDeath());
        client.click(WORLD);
        client.click("gui.yes");
        assertTrue(client.button(GLOBAL).active);
        // Reset page puts the world's draft back to the global rules, so it is clean: no confirmation on the way back.
        client.click(client.toggle(KEEP_ON_DEATH));
        client.click("screen.phantom_equipment.config.reset_page");
        assertEquals(kept, keepOnDeath());
        // No confirmation appears here, and the global value reads kept, because Yes dropped the
        // global draft.
        client.click(GLOBAL);
        assertEquals(kept, keepOnDeath());

        // Saving a world draft equal to the global rules creates no override and leaves the world
        // revision unchanged.
        long revision = PhantomEquipmentRulesSavedData.get(host.server()).worldRevision();
        client.click(WORLD);
        client.click("screen.phantom_equipment.config.save_world");
        assertFalse(PhantomEquipmentRulesSavedData.get(host.server()).hasWorldOverride());
        assertEquals(revision, PhantomEquipmentRulesSavedData.get(host.server()).worldRevision());
    }

    @Test
    void restoringGlobalInheritanceClearsTheWorldsOverrideOnSave() {
        // The world override is made one sword slot larger than the external rules, so the scope
        // line reports an override.
        PhantomEquipmentRules override = PhantomEquipmentConfig.externalRules();
        override.setMaxSwordSlots(override.maxSwordSlots() + 1);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(override);
        player = join("Keeper", 4);
        client.openConfig();
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.scope.global.current_world_override")));
        client.click(WORLD);
        // Restoring inheritance changes the world page's scope line at once, but the override is
        // removed only on Save.
        client.click("screen.phantom_equipment.config.restore_global_inheritance");
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.scope.current_world.inherits")));
        client.click("screen.phantom_equipment.config.save_world");
        assertFalse(PhantomEquipmentRulesSavedData.get(host.server()).hasWorldOverride());
    }

    private static String keepOnDeath() {
        // Returns the toggle's full "label: value" message, which changes each time the toggle is
        // clicked.
        return client.toggle(KEEP_ON_DEATH).getMessage().getString();
    }

    /**
     * Joins at the given permission level (0, 2 or 4 in these tests) and runs one tick before
     * returning the player.
     */
    private static ServerPlayer join(String name, int permissionLevel) {
        ServerPlayer joined = host.joinPlayer(name, permissionLevel);
        host.tick(1);
        return joined;
    }
}
