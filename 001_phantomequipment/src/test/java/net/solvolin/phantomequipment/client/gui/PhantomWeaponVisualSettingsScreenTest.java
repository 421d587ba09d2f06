/*
 * Gives a joined player an intermediate sword core, opens its Phantom Equipment screen, then opens
 * the visual settings through the sword section's gear button and works them with real mouse and
 * key input. Sliders are found by their order on the screen: trail mode, default scale, then the
 * scale of the selected slot. The first test checks that Done stores the edits in the player's
 * server attachment and that the client's view carries the same fingerprint. The second sends a
 * hand-made packet with out-of-range values, then checks that leaving by key discards an edit and
 * that Reset plus Done restores the defaults.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.OpenScreen.click;
import static net.solvolin.phantomequipment.client.OpenScreen.labelled;
import static net.solvolin.phantomequipment.client.OpenScreen.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.client.OpenScreen;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.gui.PhantomEquipmentScreen;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The sword's gear button opens the visual settings; the trail, the default and per-slot scale go to the server on Done. */
class PhantomWeaponVisualSettingsScreenTest {
    /** The third sword slot, the last an intermediate core gives. */
    private static final int THIRD = PhantomEquipmentKind.SWORD.start() + 2;
    /** The gear button of the one section shown. */
    private static final String GEAR = "Visual settings";

    @TempDir
    static Path run;
    static GameHost host;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
    }

    @AfterEach
    void everyoneLeaves() {
        // Iterates a copy of the online players, so leaving does not change the list being walked;
        // each test then joins a fresh player.
        List.copyOf(host.server().getPlayerList().getPlayers()).forEach(host::leave);
    }

    @Test
    void theSwordTrailAndScalesSetOnTheScreenReachTheServerOnDone() {
        ServerPlayer player = join("Alex");
        click(host, GEAR);
        assertInstanceOf(PhantomWeaponVisualSettingsScreen.class, host.minecraft().screen);
        List<AbstractSliderButton> sliders = widgets(AbstractSliderButton.class);
        AbstractSliderButton mode = sliders.get(0);
        AbstractSliderButton defaultScale = sliders.get(1);
        AbstractSliderButton selectedScale = sliders.get(2);
        // A click at the right end of the mode slider picks CHROMATIC, as the first assertion
        // after Done expects.
        host.input().click(mode.getX() + mode.getWidth() - 1, mode.getY() + 4, 0);
        // Pressing near the default slider's left end and dragging 40 pixels past its right end
        // pins the default at its upper bound, 200%.
        host.input().press(defaultScale.getX() + 10, defaultScale.getY() + 4, 0);
        host.input().drag(defaultScale.getX() + defaultScale.getWidth() + 40, defaultScale.getY() + 4, 0, 60, 0);
        host.input().release(defaultScale.getX() + defaultScale.getWidth() + 40, defaultScale.getY() + 4, 0);
        // Slot 4 lies beyond the three slots the core gives, so its button is inactive; each
        // slot's label shows the default's new 200%.
        assertFalse(labelled("Slot 4: 200% (default)").active);
        click(host, "Slot 3: 200% (default)");
        // Slot 3 is THIRD, and clicking the left end of the selected-slot slider sets its override
        // to the lower bound, 25%.
        host.input().click(selectedScale.getX() + 1, selectedScale.getY() + 4, 0);
        // Two key presses then go to the focused slider; the second is the one arrow step to the
        // right that the expected 28% counts.
        host.input().pressKey(257);
        host.input().pressKey(262);
        click(host, OpenScreen.DONE);

        assertInstanceOf(PhantomEquipmentScreen.class, host.minecraft().screen);
        PhantomEquipmentVisualSettings stored = player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS);
        assertEquals(PhantomEquipmentRules.SwordTrailMode.CHROMATIC, stored.swordTrailMode());
        assertEquals(200.0, stored.swordRenderScalePercent());
        // 25% at the left end of the slot's slider, one arrow step (1/64 of 175%) to the right.
        assertEquals(28.0, stored.weaponRenderScalePercent(PhantomEquipmentKind.SWORD, THIRD));
        // Only the edited slot has an override; THIRD - 1 keeps following the default.
        assertEquals(List.of(false, true), List.of(stored.hasWeaponSlotRenderScaleOverride(PhantomEquipmentKind.SWORD, THIRD - 1),
                stored.hasWeaponSlotRenderScaleOverride(PhantomEquipmentKind.SWORD, THIRD)));
        // Matching fingerprints show that the settings stored on the server reached the client
        // state.
        assertEquals(stored.fingerprint(), PhantomEquipmentClientState.visualSettingsView().fingerprint());
    }

    @Test
    void scalesStayWithin25And200AndOnlyDoneOrResetChangeThem() {
        ServerPlayer player = join("Bea");
        // Starts from a default settings tag and overwrites fields by their tag names, sending
        // values the screen could never produce.
        CompoundTag forged = new PhantomEquipmentVisualSettings().save();
        forged.putDouble("SwordRenderScalePercent", 500);
        forged.putDouble("BowRenderScalePercent", Double.NaN);
        // Keys 2 and 3 are read as slots THIRD - 1 and THIRD: 150 is in range and kept, while 5 is
        // below 25 and dropped.
        forged.putString("SwordSlotRenderScales", "2=150,3=5");
        // The tag is sent through the player's client as a real packet, so the server's checks
        // apply to it.
        host.client(player).send(new PacketUpdatePhantomVisualSettings(forged));
        PhantomEquipmentVisualSettings stored = player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS);
        // Out-of-range defaults are clamped (NaN keeps the old value); an out-of-range slot scale is dropped.
        assertEquals(List.of(200.0, 100.0, 150.0, false), List.of(stored.swordRenderScalePercent(), stored.bowRenderScalePercent(),
                stored.weaponRenderScalePercent(PhantomEquipmentKind.SWORD, THIRD - 1),
                stored.hasWeaponSlotRenderScaleOverride(PhantomEquipmentKind.SWORD, THIRD)));

        click(host, GEAR);
        AbstractSliderButton defaultScale = widgets(AbstractSliderButton.class).get(1);
        // Dragging 40 pixels to the left of the slider pins the default at 25%, which the frame
        // then draws.
        host.input().press(defaultScale.getX() + 10, defaultScale.getY() + 4, 0);
        host.input().drag(defaultScale.getX() - 30, defaultScale.getY() + 4, 0, -40, 0);
        host.input().release(defaultScale.getX() - 30, defaultScale.getY() + 4, 0);
        assertTrue(drawnTexts().contains("25%"));
        // This key press leaves the screen without Done. The client view still reads 200, and the
        // server keeps the very same settings object, so nothing was stored.
        host.input().pressKey(256);
        assertInstanceOf(PhantomEquipmentScreen.class, host.minecraft().screen);
        assertEquals(200.0, PhantomEquipmentClientState.visualSettingsView().swordRenderScalePercent());
        assertSame(stored, player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS));

        click(host, GEAR);
        // Reset then Done returns the sword default to 100 and removes the slot override set by
        // the forged packet.
        click(host, "Reset");
        click(host, OpenScreen.DONE);
        stored = player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS);
        assertEquals(List.of(100.0, false), List.of(stored.swordRenderScalePercent(),
                stored.hasWeaponSlotRenderScaleOverride(PhantomEquipmentKind.SWORD, THIRD - 1)));
    }

    /** Joins the game's player with an intermediate sword core (three sword slots) and opens its Phantom Equipment screen. */
    private static ServerPlayer join(String name) {
        // The core goes into slot 0 of the mod's Curios slot, and one tick passes before the open
        // packet asks for the screen.
        ServerPlayer player = host.joinPlayer(name);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get()));
        host.tick(1);
        PacketDistributor.sendToServer(new PacketOpenPhantomEquipment());
        assertInstanceOf(PhantomEquipmentScreen.class, host.minecraft().screen);
        return player;
    }

    private static List<String> drawnTexts() {
        // Draws one frame and keeps only the strings of the text draw calls.
        return host.input().render(0, 0).drawn().stream().filter(GuiGraphics.Text.class::isInstance)
                .map(drawn -> ((GuiGraphics.Text) drawn).text()).toList();
    }
}
