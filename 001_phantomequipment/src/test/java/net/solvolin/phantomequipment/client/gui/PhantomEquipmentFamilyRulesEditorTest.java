/*
 * Drives the sword page of the rules editor opened from the mods list with no world, and the
 * config file that Save writes. The first test changes a toggle, a slider, a number box and a
 * slider moved by the keyboard, then reads each key back from the common TOML file. The second
 * test types into count and percentage boxes and shows what each box accepts, that a count slider
 * follows its box, and that an empty box disables Save.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesEditorSteps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.FileConfig;
import java.nio.file.Path;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.gui.ModListScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** A family's rules changed on its page of the rules editor (toggle, slider, number box) are what Save writes. */
class PhantomEquipmentFamilyRulesEditorTest {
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
    void theSwordPagesToggleSlidersAndNumberBoxGoToTheConfigFileOnSave() {
        steps.openFromModsList();
        steps.click(text("screen.phantom_equipment.config.page.sword"));
        // The row is scrolled into view before it is clicked. The click turns `allowAnyItem` on.
        steps.click(steps.scrollTo(text("screen.phantom_equipment.config.sword_allow_any_item")));
        // A quarter of the slider's travel is saved as the 10 ticks asserted below.
        steps.slide(steps.scrollTo(text("screen.phantom_equipment.config.sword_trigger_interval")), 0.25);
        steps.type(steps.box(steps.scrollTo(text("screen.phantom_equipment.config.intermediate_core_slots"))), "7");
        AbstractWidget advanced = steps.scrollTo(text("screen.phantom_equipment.config.advanced_core_slots"));
        // Focus is set directly so that the key press goes to the advanced-slots slider.
        steps.screen().setFocused(advanced);
        // One Left press on the focused slider gives the 4 advanced slots asserted below.
        host.input().pressKey(GLFW.GLFW_KEY_LEFT);
        steps.click(text("screen.phantom_equipment.config.save_global"));

        // Saving the global rules returns to the mods list.
        assertInstanceOf(ModListScreen.class, steps.screen());
        try (FileConfig file = FileConfig.of(run.resolve("config/phantom_equipment-common.toml"))) {
            file.load();
            assertEquals(true, file.get("phantomEquipment.sword.allowAnyItem"));
            assertEquals(10, file.<Integer>get("phantomEquipment.sword.minimumTriggerIntervalTicks"));
            assertEquals(7, file.<Integer>get("phantomEquipment.coreSlotCapacity.sword.intermediate"));
            assertEquals(4, file.<Integer>get("phantomEquipment.coreSlotCapacity.sword.advanced"));
        }
    }

    /** A count box takes whole numbers in its range (its slider follows), a percentage box one decimal up to 100; an empty box holds Save back. */
    @Test
    void numberBoxesTakeOnlyWhatFitsTheirRangeAndAnEmptyBoxHoldsSaveBack() {
        steps.openFromModsList();
        steps.click(text("screen.phantom_equipment.config.page.sword"));
        AbstractWidget slots = steps.scrollTo(text("screen.phantom_equipment.config.primary_core_slots"));
        EditBox slotsBox = steps.box(slots);
        // Characters are typed one at a time. "2" and "24" fit the range, but both "241" and "249"
        // are over it, so only "24" remains.
        steps.type(slotsBox, "2419");
        assertEquals("24", slotsBox.getValue());
        // The slot slider's label follows the box and now shows 24.
        assertEquals(text("screen.phantom_equipment.config.option_value", text("screen.phantom_equipment.config.primary_core_slots"), 24),
                slots.getMessage().getString());
        EditBox scaleBox = steps.box(steps.widget(text("screen.phantom_equipment.config.sword_primary_scale")));
        // Only one decimal is taken, so the final 5 of "12.55" is refused.
        steps.type(scaleBox, "12.55");
        assertEquals("12.5", scaleBox.getValue());
        // "100." is still at most 100 and is kept. "100.5" would exceed 100, so the 5 is refused.
        steps.type(scaleBox, "100.5");
        assertEquals("100.", scaleBox.getValue());

        AbstractWidget save = steps.widget(text("screen.phantom_equipment.config.save_global"));
        steps.type(slotsBox, "");
        // With the slot box empty, Save is disabled.
        assertFalse(save.active);
        steps.type(slotsBox, "0");
        // "0" is within the count range, so Save works again.
        assertTrue(save.active);
    }
}
