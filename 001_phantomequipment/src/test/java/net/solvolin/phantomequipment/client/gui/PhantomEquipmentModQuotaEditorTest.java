/*
 * Exercises the per-family mod quota editor with no player joined, so save_global writes
 * config/phantom_equipment-common.toml in the temp run folder, and a test reads that file back.
 * openQuotaEditor switches a family to the per_mod_limit duplicate policy and opens its editor.
 * enter types a value and presses Done. quota() rebuilds the label of a mod's quota button from
 * its state, family and value, so a test can click or count buttons by text. The tests share one
 * host, and each uses a different family (sword, bow, armor), so earlier edits don't reach the
 * later ones.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesEditorSteps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.FileConfig;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.DuplicatePolicy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * A family's per-mod quotas (the family default, a mod's own quota, a quota put back to inherit) set in the
 * quota editor, which opens only under the per_mod_limit policy, are what Save writes.
 */
class PhantomEquipmentModQuotaEditorTest {
    /**
     * QUOTA nests the quota editor's keys under the common CONFIG prefix.
     */
    private static final String CONFIG = "screen.phantom_equipment.config.";
    private static final String QUOTA = CONFIG + "mod_quota_editor.";

    @TempDir
    static Path run;
    static GameHost host;
    static RulesEditorSteps steps;

    @BeforeAll
    static void start() {
        // No player joins, so the editor works on the global config and Save writes the common
        // toml.
        host = GameHost.start(run);
        steps = new RulesEditorSteps(host);
    }

    @Test
    void theSwordDefaultAndAModsQuotaAreSavedAndAQuotaPutBackToInheritIsNot() {
        // Trace: the sword default is set to 3. othermod's inherited button reads 3 and is set to
        // 5. spare's inherited button also reads 3 and is set to 9, then put back to inherit. So
        // only othermod keeps an explicit quota.
        openQuotaEditor("sword");
        steps.click(text(CONFIG + "sword_default_mod_limit"));
        enter("3");
        addId("othermod");
        steps.click(quota("inherited", "sword", 3));
        enter("5");
        addId("spare");
        steps.click(quota("inherited", "sword", 3));
        enter("9");
        steps.click(quota("explicit", "sword", 9));
        steps.click(text(QUOTA + "quota.inherit_action"));
        // Two buttons read inherited 3: minecraft's row and spare's row after its reset.
        assertEquals(2, shown(quota("inherited", "sword", 3)));
        steps.click(text("gui.done"));
        steps.click(text(CONFIG + "save_global"));

        assertInstanceOf(ModListScreen.class, steps.screen());
        // The file is read after Save returned to the Mods list, so the values checked are those
        // written, not those held by the screen.
        try (FileConfig file = FileConfig.of(run.resolve("config/phantom_equipment-common.toml"))) {
            file.load();
            assertEquals("per_mod_limit", file.get("phantomEquipment.sword.duplicatePolicy"));
            assertEquals(3, file.<Integer>get("phantomEquipment.sword.defaultModLimit"));
            // spare has no entry because a quota put back to inherit is not written.
            assertEquals(List.of("othermod@sword=5"), file.get("phantomEquipment.modLimits"));
        }
    }

    /** The default and a mod's quota take whole numbers from 0 to 4096 (up to four digits, no sign), Add id a mod id; Done passes nothing else. */
    @Test
    void theQuotaInputsTakeWholeNumbersFrom0To4096AndWellFormedIds() {
        openQuotaEditor("bow");
        steps.click(text(CONFIG + "bow_default_mod_limit"));
        // Run on the bow default's value screen: the checks end by entering the upper bound 4096,
        // which the label then shows.
        refusesOutOfRangeThenEnters("4096");
        assertEquals(text(CONFIG + "option_value", text(CONFIG + "bow_default_mod_limit"), 4096),
                steps.widget(text(CONFIG + "bow_default_mod_limit")).getMessage().getString());
        steps.click(text(QUOTA + "add_id"));
        for (String id : List.of("other mod", "other:mod", "*")) {
            steps.type(steps.box(), id);
            assertFalse(steps.widget(text("gui.done")).active, id);
        }
        enter("othermod");
        // othermod inherits the bow default just set, so its button reads inherited 4096 until 0
        // is entered.
        steps.click(quota("inherited", "bow", 4096));
        refusesOutOfRangeThenEnters("0");
        // An explicit quota of 0 is shown with the blocked text instead of the number.
        steps.widget(quota("explicit", "bow", text(QUOTA + "quota.blocked")));
    }

    private static void refusesOutOfRangeThenEnters(String value) {
        // Holds the value screen and its Done so later checks can tell the screen stayed and watch
        // Done's state.
        Screen editor = steps.screen();
        AbstractWidget done = steps.widget(text("gui.done"));
        // 4097 is four digits but above 4096, so Done turns inactive and a click on it leaves the
        // same screen.
        steps.type(steps.box(), "4097");
        assertFalse(done.active);
        steps.click(done);
        assertSame(editor, steps.screen());
        // The box drops every character but digits, so "-1x2" becomes "12", and it keeps at most
        // four digits, so "40960" becomes "4096".
        steps.type(steps.box(), "-1x2");
        assertEquals("12", steps.box().getValue());
        steps.type(steps.box(), "40960");
        assertEquals("4096", steps.box().getValue());
        assertTrue(done.active);
        // An empty box is no number, so Done is inactive again.
        steps.type(steps.box(), "");
        assertFalse(done.active);
        enter(value);
    }

    /** Cancel or Escape on a value screen drops what was typed there; Escape on the quota editor drops everything it took. */
    @Test
    void cancelOrEscapeDropsTheEditsOfTheScreenLeft() {
        // Trace on armor: 7 is typed for the default and Escape leaves that screen, so the label
        // still reads 1. othermod then inherits 1, and 7 typed on its quota screen is dropped by
        // Cancel. Two buttons therefore still read inherited 1.
        openQuotaEditor("armor");
        steps.click(text(CONFIG + "armor_default_mod_limit"));
        steps.type(steps.box(), "7");
        host.input().pressKey(GLFW.GLFW_KEY_ESCAPE);
        steps.widget(text(CONFIG + "option_value", text(CONFIG + "armor_default_mod_limit"), 1));
        addId("othermod");
        steps.click(quota("inherited", "armor", 1));
        steps.type(steps.box(), "7");
        steps.click(text("gui.cancel"));
        assertEquals(2, shown(quota("inherited", "armor", 1)));

        // Values entered with Done on sub-screens are held by the quota editor: default 7 and
        // othermod 8. Escape on the editor itself then drops both, and reopening shows the default
        // back at 1.
        steps.click(text(CONFIG + "armor_default_mod_limit"));
        enter("7");
        steps.click(quota("inherited", "armor", 7));
        enter("8");
        host.input().pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, steps.screen());
        // The summary button reads the same as when the editor was first opened, so the family has
        // no quotas kept from the abandoned session.
        steps.click(text(QUOTA + "required_summary", kind("armor"), 0));
        steps.widget(text(CONFIG + "option_value", text(CONFIG + "armor_default_mod_limit"), 1));
    }

    /** From the mods list to the family's quota editor: its button is off until the family's policy is per_mod_limit. */
    private static void openQuotaEditor(String kind) {
        // Assumes the Mods list is open. It ends on the family's quota editor.
        steps.openFromModsList();
        steps.click(text(CONFIG + "page." + kind));
        // The summary button is scrolled into view and must be inactive while the family is under
        // any other duplicate policy.
        assertFalse(steps.scrollTo(text(QUOTA + "summary", kind(kind), 0)).active);
        steps.cycleTo(text(CONFIG + kind + "_duplicate_policy"), DuplicatePolicy.PER_MOD_LIMIT);
        // Under per_mod_limit the button shows the required_summary label instead, and clicking it
        // opens the editor.
        steps.click(text(QUOTA + "required_summary", kind(kind), 0));
    }

    /** How many shown widgets read the text (the quota buttons of minecraft's row and the added mods' rows). */
    private static long shown(String text) {
        // Counts every shown widget whose message equals the text exactly, so the count rises with
        // each row showing that same quota.
        return steps.widgets().stream().filter(widget -> widget.getMessage().getString().equals(text)).count();
    }

    private static void enter(String value) {
        steps.type(steps.box(), value);
        steps.click(text("gui.done"));
    }

    private static void addId(String modId) {
        steps.click(text(QUOTA + "add_id"));
        enter(modId);
    }

    private static Component kind(String kind) {
        return Component.translatable(QUOTA + "kind." + kind);
    }

    /**
     * state is "inherited" or "explicit". Armor quotas count sets, so the value is first wrapped
     * in the armor_sets text; other families show the value itself.
     */
    private static String quota(String state, String kind, Object value) {
        return text(QUOTA + "quota." + state, kind(kind), kind.equals("armor") ? text(QUOTA + "quota.armor_sets", value) : value);
    }
}
