/*
 * Drives the armor visibility grid through the game client and checks what reaches the server. One
 * host is started for the whole class with a rule that gives the advanced armor core 10 columns of
 * pieces, and every player leaves after each test. Each test joins a player through `join`, which
 * equips the advanced core and opens the equipment screen, and then presses the gear. Single
 * cells, whole rows, columns and pages, Reset, Done and Cancel are pressed in turn. The server's
 * stored visual settings are then compared with the client's copy through their fingerprints.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.armor.PhantomEquipmentConstants.armorIndex;
import static net.solvolin.phantomequipment.client.OpenScreen.click;
import static net.solvolin.phantomequipment.client.OpenScreen.labelled;
import static net.solvolin.phantomequipment.client.OpenScreen.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.client.OpenScreen;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.gui.PhantomEquipmentScreen;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The armor section's gear opens a grid of the phantom armor pieces; the pieces chosen to render go to the server on Done. */
class PhantomArmorVisibilitySettingsScreenTest {
    /**
     * Label of the button on the equipment screen that opens the visibility grid.
     */
    private static final String GEAR = "Visual settings";

    @TempDir
    static Path run;
    /**
     * Shared by both tests, so each test must leave the server with no players.
     */
    static GameHost host;

    /** An advanced armor core gives 10 columns of pieces here: a full first page and four columns of the second. */
    @BeforeAll
    static void start() {
        // The rules are put into the server's world data once the host runs, because
        // `PhantomEquipmentRulesSavedData.get` needs the running server.
        host = GameHost.start(run);
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // Ten columns at six per page gives one full page and four columns on the second page, so
        // the second page's fifth and sixth columns have no piece.
        rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.ADVANCED, 10);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    @AfterEach
    void everyoneLeaves() {
        // The player list is copied first so that leaving players cannot disturb the list being
        // walked.
        List.copyOf(host.server().getPlayerList().getPlayers()).forEach(host::leave);
    }

    @Test
    void aPieceHiddenOnTheGridReachesTheServerOnDone() {
        ServerPlayer player = join("Alex");
        click(host, GEAR);
        assertInstanceOf(PhantomArmorVisibilitySettingsScreen.class, host.minecraft().screen);
        // Columns here count from 0, so 2 is the third chest cell on the first page. The click
        // turns its ✓ into ×.
        click(host, cell(PhantomEquipmentPart.CHEST, 2));
        assertEquals("×", cell(PhantomEquipmentPart.CHEST, 2).getMessage().getString());
        click(host, OpenScreen.DONE);

        assertInstanceOf(PhantomEquipmentScreen.class, host.minecraft().screen);
        PhantomEquipmentVisualSettings stored = player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS);
        // Only the clicked piece is hidden. Its neighbour in column 3 must still be visible, which
        // shows that the toggle touched one index only.
        assertEquals(List.of(false, true), List.of(stored.isArmorSlotVisible(armorIndex(0, PhantomEquipmentPart.CHEST, 2)),
                stored.isArmorSlotVisible(armorIndex(0, PhantomEquipmentPart.CHEST, 3))));
        // Equal fingerprints show that the client's view was updated with what the server stored.
        assertEquals(stored.fingerprint(), PhantomEquipmentClientState.visualSettingsView().fingerprint());
    }

    @Test
    void rowColumnAndPageTogglesReachOnlyTheirTargetsAndCancelKeepsNothing() {
        ServerPlayer player = join("Bea");
        click(host, GEAR);
        // Hides the whole head row of the first page, which leaves column 1 partly shown.
        click(host, "Head: shown");
        // A column that is partly shown is shown whole.
        click(host, "Column 1: mixed");
        // Moves to the second page, which has four columns of pieces.
        click(host, ">");
        // Labels count from 1. Column 5 is beyond the core's 10 pieces, so its toggle is disabled.
        assertFalse(labelled("Column 5: hidden").active);
        // Hides legs in column 4 of this page but leaves column 5 alone, since that column has no
        // piece.
        click(host, "Page: Hide All");
        click(host, OpenScreen.DONE);
        PhantomEquipmentVisualSettings stored = player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS);
        // Traced through `visible`. Head column 0 was hidden by the row and then shown again by
        // "Column 1", so it is true. Head column 1 stays hidden, so it is false. Chest column 1
        // was never touched, so it is true. Page-2 legs column 3 was hidden by the page toggle, so
        // it is false. Page-2 legs column 4 has no piece and stays true.
        assertEquals(List.of(true, false, true, false, true), visible(stored));

        click(host, GEAR);
        // Hides every page in the grid only; Cancel must then throw this away.
        click(host, "All Pages: Hide All");
        click(host, OpenScreen.CANCEL);
        // `assertSame` shows that Cancel sent nothing, because the server still holds the very
        // object stored by the first Done.
        assertSame(stored, player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS));
        assertEquals(stored.fingerprint(), PhantomEquipmentClientState.visualSettingsView().fingerprint());

        click(host, GEAR);
        // Reset followed by Done makes every piece visible again, including the pieces the first
        // Done had hidden.
        click(host, "Reset");
        click(host, OpenScreen.DONE);
        assertEquals(List.of(true, true, true, true, true), visible(player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS)));
    }

    /** Head 1 and 2 and chest 2 of the first page, legs 4 and 5 of the second (legs 5 there is not a piece the core gives). */
    private static List<Boolean> visible(PhantomEquipmentVisualSettings settings) {
        // The indices are 0-based. Page-2 legs index 4 is the fifth column that the core does not
        // fill, so its value must come through untouched.
        return List.of(armorIndex(0, PhantomEquipmentPart.HEAD, 0), armorIndex(0, PhantomEquipmentPart.HEAD, 1),
                armorIndex(0, PhantomEquipmentPart.CHEST, 1), armorIndex(1, PhantomEquipmentPart.LEGS, 3),
                armorIndex(1, PhantomEquipmentPart.LEGS, 4)).stream().map(settings::isArmorSlotVisible).toList();
    }

    /** The ✓/× toggle of a piece on the open page. */
    private static Button cell(PhantomEquipmentPart part, int column) {
        // Buttons whose label is ✓ or × are taken in the order the screen lists them, with six per
        // row. For example, row 1 column 2 would be the ninth such button (index 8).
        return widgets(Button.class).stream().filter(button -> List.of("✓", "×").contains(button.getMessage().getString()))
                .toList().get(part.row() * 6 + column);
    }

    /** Joins the game's player with an advanced armor core and opens its Phantom Equipment screen. */
    private static ServerPlayer join(String name) {
        // The Curios stacks handler for the mod's slot must exist, or `orElseThrow` fails the
        // test. The core goes into position 0.
        ServerPlayer player = host.joinPlayer(name);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
        // One tick is run after equipping, before the open request is sent.
        host.tick(1);
        // The open request goes over the network as a packet, the same way the game itself asks
        // for it. The assertion after it expects the screen to be open already when this call
        // returns.
        PacketDistributor.sendToServer(new PacketOpenPhantomEquipment());
        assertInstanceOf(PhantomEquipmentScreen.class, host.minecraft().screen);
        return player;
    }
}
