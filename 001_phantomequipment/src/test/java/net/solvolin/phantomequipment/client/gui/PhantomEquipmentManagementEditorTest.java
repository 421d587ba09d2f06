/*
 * Exercises the Management page of the rules editor on a GameHost where a level-4 player has
 * joined, so the client is in a world when the editor opens. RulesEditorSteps finds widgets by
 * their translated label, so the three labels the tests reuse are resolved once in start. Both
 * tests share the static host and steps. The first sets each management control and saves, then
 * reads the server's ManagementSettings. The second cycles the edit mode and checks which
 * permission rows are active in each mode.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesEditorSteps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.CycleButton;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.PhantomEquipmentConfig.ConfigEditMode;
import net.solvolin.phantomequipment.PhantomEquipmentConfig.CreateWorldConfigMode;
import net.solvolin.phantomequipment.PhantomEquipmentConfig.ManagementSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An operator sets the management and permissions on the Management page in a world; Save sends them to the server. */
class PhantomEquipmentManagementEditorTest {
    @TempDir
    static Path run;
    static GameHost host;
    static RulesEditorSteps steps;
    static String editMode;
    static String worldLevel;
    static String globalLevel;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        steps = new RulesEditorSteps(host);
        // Joining a player and ticking once before any test runs is what makes Save act on the
        // server in the first test.
        host.joinPlayer("Admin", 4);
        host.tick(1);
        // Stored as translated text, because steps.click and steps.widget look widgets up by the
        // text they show.
        editMode = text("screen.phantom_equipment.config.edit_mode");
        worldLevel = text("screen.phantom_equipment.config.world_permission_level");
        globalLevel = text("screen.phantom_equipment.config.global_permission_level");
    }

    @Test
    void anOperatorsManagementEditIsWhatTheServerKeepsAfterSave() {
        // Each control below is clicked exactly once, so the asserted record is the state that one
        // step of every control reaches from the settings the host starts with.
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, steps.openFromModsList());
        steps.click(text("screen.phantom_equipment.config.page.management"));
        steps.click(text("screen.phantom_equipment.config.create_world_mode"));
        steps.click(editMode);
        steps.click(worldLevel);
        steps.click(globalLevel);
        steps.click(text("screen.phantom_equipment.config.save_global"));

        // Landing back on the Mods list shows Save closed the editor before the server's settings
        // are read.
        assertInstanceOf(ModListScreen.class, steps.screen());
        assertEquals(new ManagementSettings(ConfigEditMode.EVERYONE, 3, 2, CreateWorldConfigMode.FULL), PhantomEquipmentConfig.managementSettings());
    }

    /** The permission levels matter only where operators or everyone may edit; in the other modes their rows are off. */
    @Test
    void thePermissionRowsTakeInputOnlyInTheOperatorAndEveryoneModes() {
        steps.openFromModsList();
        steps.click(text("screen.phantom_equipment.config.page.management"));
        // Each mode is read from the CycleButton before its next click, so the expected row state
        // follows whatever order the button cycles in.
        List<ConfigEditMode> seen = new ArrayList<>();
        for (int click = 0; click < 4; click++) {
            ConfigEditMode mode = (ConfigEditMode) ((CycleButton<?>) steps.widget(editMode)).getValue();
            boolean levelsApply = mode == ConfigEditMode.OPERATOR || mode == ConfigEditMode.EVERYONE;
            seen.add(mode);
            assertEquals(levelsApply, steps.widget(worldLevel).active, mode.name());
            assertEquals(levelsApply, steps.widget(globalLevel).active, mode.name());
            steps.click(editMode);
        }
        // Four reads that all differ prove the loop checked the rows in four distinct modes rather
        // than seeing one mode again.
        assertEquals(4, seen.stream().distinct().count());
    }
}
