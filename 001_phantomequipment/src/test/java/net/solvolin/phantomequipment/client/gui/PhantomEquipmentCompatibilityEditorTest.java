/*
 * Drives the specific-compatibility editor reached from the mods list's Config, the Advanced page
 * and the editor's tooltip button. One test turns two features off, saves the global rules and
 * reads the mask back from the common config file. The other shows that leaving with Escape or
 * Cancel hands none of the editor's changes back to the rules editor. Widgets are found by
 * translated label or tooltip through `RulesEditorSteps`, and each feature's toggle is found by a
 * tooltip key built from its id.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesEditorSteps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.electronwill.nightconfig.core.file.FileConfig;
import java.nio.file.Path;
import net.minecraft.client.gui.components.AbstractWidget;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Compatibility features switched off in the specific compatibility editor are off in the mask Save writes. */
class PhantomEquipmentCompatibilityEditorTest {
    /**
     * Translation-key prefixes. Test texts are built from these keys rather than written out.
     */
    private static final String CONFIG = "screen.phantom_equipment.config.";
    private static final String COMPAT = CONFIG + "guided.specific_compatibility.";

    @TempDir
    static Path run;
    static GameHost host;
    static RulesEditorSteps steps;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        steps = new RulesEditorSteps(host);
    }

    @Test
    void theSwitchesTurnedOffAreClearedFromTheSavedMask() {
        openCompatibility();
        steps.click(toggle(PhantomModSpecificCompatibility.CATACLYSM_SANDSTORM_PROJECTILE));
        // With one toggle off the editor shows a disabled label, which the next line checks for
        // this feature.
        steps.click(toggle(PhantomModSpecificCompatibility.CURIOS_95_PRIVATE_CLIENT_UI));
        assertEquals(text(COMPAT + "state.disabled"), toggle(PhantomModSpecificCompatibility.CURIOS_95_PRIVATE_CLIENT_UI).getMessage().getString());
        steps.click(text("gui.done"));
        // After Done, the rules editor's summary for this row must show the count formatted with 6
        // and 8, or the lookup fails.
        steps.widget(text(COMPAT + "summary", 6, 8));
        steps.click(text(CONFIG + "save_global"));

        // Saving the global rules returns to the mods list.
        assertInstanceOf(ModListScreen.class, steps.screen());
        try (FileConfig file = FileConfig.of(run.resolve("config/phantom_equipment-common.toml"))) {
            file.load();
            // Expected: every feature enabled except bits 0 and 2 (`1 | 1 << 2`), the two bits of
            // the features turned off above.
            assertEquals(PhantomModSpecificCompatibility.allEnabledMask() & ~(1 | 1 << 2), file.<Integer>get("phantomEquipment.modSpecificCompatibilityMask"));
        }
    }

    /** Escape and Cancel leave the editor without handing its toggles to the rules editor. */
    @Test
    void escapeAndCancelDropTheToggles() {
        openCompatibility();
        steps.click(toggle(PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_INVENTORY_BUTTON));
        // Escape leaves the editor with its toggle switched off, back on the rules editor.
        host.input().pressKey(GLFW.GLFW_KEY_ESCAPE);
        // The summary is recorded before reopening, to check later that nothing changed it.
        String summary = steps.tipped(text(COMPAT + "tooltip")).getMessage().getString();
        steps.click(steps.tipped(text(COMPAT + "tooltip")));
        // On reopening, the feature toggled before Escape shows enabled again, so Escape kept
        // nothing.
        assertEquals(text(COMPAT + "state.enabled"), toggle(PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_INVENTORY_BUTTON).getMessage().getString());
        steps.click(toggle(PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_INVENTORY_BUTTON));
        steps.click(text("gui.cancel"));
        // The summary text is the same as before Cancel, so the editor's toggles were dropped
        // again.
        assertEquals(summary, steps.tipped(text(COMPAT + "tooltip")).getMessage().getString());
    }

    /** From the mods list to the Advanced page's specific compatibility editor. */
    private static void openCompatibility() {
        steps.openFromModsList();
        steps.click(text(CONFIG + "page.advanced"));
        steps.click(steps.tipped(text(COMPAT + "tooltip")));
    }

    private static AbstractWidget toggle(PhantomModSpecificCompatibility feature) {
        // Each feature's toggle is found by its tooltip, whose key contains the feature's id.
        return steps.tipped(text(COMPAT + "feature." + feature.id() + ".tooltip"));
    }
}
