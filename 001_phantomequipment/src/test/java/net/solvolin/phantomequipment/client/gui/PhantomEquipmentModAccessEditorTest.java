/*
 * Exercises the mod access editor for the current world. A level-2 player joins first so a world
 * target exists. openModAccess walks from the Mods list to that editor, and addId adds one id
 * through the Add id screen. Each test reopens the editor from the Mods list, so it starts on a
 * fresh rules screen. The tests check, in turn, what Save gives the world's saved data, how Add id
 * validates and normalises input and what Cancel drops, and how the list scroll behaves after a
 * row's state button is clicked.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesEditorSteps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An operator allows one mod and blocks another for the current world in the mod access editor; Save gives the world those lists. */
class PhantomEquipmentModAccessEditorTest {
    /**
     * CONFIG is the common key prefix, and ACCESS nests the editor's own keys under it.
     */
    private static final String CONFIG = "screen.phantom_equipment.config.";
    private static final String ACCESS = CONFIG + "mod_access_editor.";

    @TempDir
    static Path run;
    static GameHost host;
    static RulesEditorSteps steps;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        steps = new RulesEditorSteps(host);
        // A joined player and one tick give the client a world, so the current-world target and
        // Save for the world are offered.
        host.joinPlayer("Keeper", 2);
        host.tick(1);
    }

    @Test
    void theWorldGetsTheModsAllowedAndBlockedInTheEditor() {
        openModAccess();
        steps.click(text(ACCESS + "default_policy"));
        addId("goodmod");
        addId("badmod");
        // The rows are in place once both ids are added. The click on the widget reading the allow
        // state and the lookup of a widget reading block lead to the lists asserted after Save:
        // goodmod allowed and badmod blocked.
        steps.click(text(ACCESS + "state.allow"));
        steps.widget(text(ACCESS + "state.block"));
        // Done returns to the rules screen, and save_world then writes the edit as the world's
        // override rather than the global config.
        steps.click(text("gui.done"));
        steps.click(text(CONFIG + "save_world"));

        assertInstanceOf(ModListScreen.class, steps.screen());
        // The world's rules are read straight from the integrated server's saved data, not from
        // the client screen.
        PhantomEquipmentRulesSavedData world = PhantomEquipmentRulesSavedData.get(host.server());
        assertTrue(world.hasWorldOverride());
        assertEquals(List.of("goodmod"), world.rulesView().allowedModIds());
        assertEquals(List.of("badmod"), world.rulesView().blockedModIds());
    }

    /**
     * Add id takes a mod id of a-z, 0-9, _ . - (trimmed and lowered); malformed ids and minecraft, phantom_equipment and *
     * are refused. Cancel leaves the rules without what the editor took.
     */
    @Test
    void addIdTakesOnlyAWellFormedFreeIdAndCancelDropsIt() {
        openModAccess();
        steps.click(text(ACCESS + "add_id"));
        Screen editor = steps.screen();
        AbstractWidget done = steps.widget(text("gui.done"));
        // Each id is blank, contains a space, colon or symbol, or is one of the reserved ids, and
        // each must leave Done inactive; the id doubles as the assertion message.
        for (String id : List.of("", "other mod", "other:mod", "othermod!", "minecraft", "phantom_equipment", "*")) {
            steps.type(steps.box(), id);
            assertFalse(done.active, id);
        }
        // Clicking the inactive Done must keep the same Add id screen instance open.
        steps.click(done);
        assertSame(editor, steps.screen());
        // The padded mixed-case id is shown as "other-mod.2_" once trimmed and lowered, with its
        // dot, dash, digit and underscore kept.
        steps.type(steps.box(), " Other-Mod.2_ ");
        steps.click(done);
        assertTrue(steps.texts().contains("other-mod.2_"));
        // Cancel leaves the mod access editor for the rules screen. Reopening the editor by its
        // tooltip then shows the list without the id, so the addition was never kept.
        steps.click(text("gui.cancel"));
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, steps.screen());
        steps.click(steps.tipped(text(CONFIG + "guided.mod_access.tooltip")));
        assertFalse(steps.texts().contains("other-mod.2_"));
    }

    /** Cycling the state of a row scrolled into view keeps the list where the wheel left it. */
    @Test
    void cyclingARowKeepsTheListScrolled() {
        openModAccess();
        for (String id : List.of("scroll1", "scroll2", "scroll3", "scroll4", "scroll5")) {
            addId(id);
        }
        steps.type(steps.box(), "");
        // A wheel delta of -20 at the list's height scrolls far enough down that the first added
        // id leaves the view.
        host.input().scroll(steps.screen().width / 2.0, 120, -20);
        assertFalse(steps.texts().contains("scroll1"));
        // The list is the screen's first ContainerObjectSelectionList child, and the widget
        // clicked is the first child of its last entry.
        ContainerObjectSelectionList<?> list = (ContainerObjectSelectionList<?>) steps.screen().children().stream()
                .filter(ContainerObjectSelectionList.class::isInstance).findFirst().orElseThrow();
        steps.click((AbstractWidget) list.children().getLast().children().getFirst());
        // After the click the last id is still shown and the first is still hidden, which can only
        // hold if the scroll offset was kept.
        assertTrue(steps.texts().contains("scroll5"));
        assertFalse(steps.texts().contains("scroll1"));
    }

    /** From the mods list in the world to the current world's Advanced page and its mod access editor. */
    private static void openModAccess() {
        // Choosing the current-world target before the Advanced page makes the later save_world
        // apply to this world. The editor button is found by its tooltip text, not by a label.
        steps.openFromModsList();
        steps.click(text(CONFIG + "target.current_world"));
        steps.click(text(CONFIG + "page.advanced"));
        steps.click(steps.tipped(text(CONFIG + "guided.mod_access.tooltip")));
    }

    private static void addId(String modId) {
        // Assumes the mod access editor is open. It ends back on that editor with the id added as
        // a new row.
        steps.click(text(ACCESS + "add_id"));
        steps.type(steps.box(), modId);
        steps.click(text("gui.done"));
    }
}
