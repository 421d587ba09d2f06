/*
 * Checks the damage settlement buttons on the Phantom Equipment screen: a player joins wearing
 * cores, opens the screen from the inventory's button and clicks the button labelled "1" or "x".
 * Each check compares the combat settings attachment on the server player, the client's synced
 * combat settings view, and the button's label and tooltip after a render refreshes them.
 */
package net.solvolin.phantomequipment.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.BowDamageMode;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.SwordDamageMode;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The settlement button beside a weapon section's gear asks the server for the other damage mode and shows the mode the server syncs back. */
class PhantomEquipmentSettlementButtonTest {
    @TempDir
    static Path run;
    static GameHost host;
    /**
     * The one player of the current test, removed again by leave.
     */
    ServerPlayer player;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
    }

    @AfterEach
    void leave() {
        host.leave(player);
    }

    @Test
    void theSwordButtonSwitchesTheSwordToMultiAndBackAndShowsTheSyncedMode() {
        player = join("Settler", PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get());
        openScreen();
        // The first visible widget labelled "1" is the sword section's button in Single mode.
        AbstractWidget sword = widget(w -> w.getMessage().getString().equals("1") && w.visible);
        assertEquals("Damage settlement: Single (one hit for all swords)", sword.getTooltip().getMessage().getString());

        click(sword);
        // One click switches the server attachment and the client's synced view to MULTI.
        assertEquals(SwordDamageMode.MULTI, combat().swordDamageMode());
        assertEquals(SwordDamageMode.MULTI, PhantomEquipmentClientState.combatSettingsView().swordDamageMode());
        // The label and tooltip only change once a frame is rendered.
        host.input().render(0, 0);
        assertEquals("x", sword.getMessage().getString());
        assertEquals("Damage settlement: Multi (one hit per sword)", sword.getTooltip().getMessage().getString());

        click(sword);
        assertEquals(SwordDamageMode.SINGLE, combat().swordDamageMode());
        host.input().render(0, 0);
        assertEquals("1", sword.getMessage().getString());
    }

    @Test
    void eachWeaponHasItsOwnButtonAOneSlotFamilyNoneAndARefusedRequestLeavesTheButton() {
        player = join("Archer", PhantomEquipmentItems.PRIMARY_PHANTOM_SWORD.get(), PhantomEquipmentItems.INTERMEDIATE_PHANTOM_BOW.get());
        openScreen();
        // One sword slot: nothing to settle, so only the bow section has the button.
        assertEquals(1, host.minecraft().screen.renderables.stream()
                .filter(r -> r instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals("1")).count());
        AbstractWidget bow = widget(w -> w.getMessage().getString().equals("1") && w.visible);
        assertEquals("Damage settlement: Single (one shot for all bows)", bow.getTooltip().getMessage().getString());
        click(bow);
        assertEquals(BowDamageMode.MULTI, combat().bowDamageMode());
        // Changing the bow mode leaves the sword mode at SINGLE.
        assertEquals(SwordDamageMode.SINGLE, combat().swordDamageMode());

        // The server takes ten mode changes in a window of 20 ticks; the button shows what it kept.
        for (int change = 2; change <= 11; change++) {
            click(bow);
        }
        host.input().render(0, 0);
        // After the first click set MULTI, nine of the next ten are taken, ending at SINGLE, and
        // the eleventh is refused.
        assertEquals(BowDamageMode.SINGLE, combat().bowDamageMode());
        assertEquals("1", bow.getMessage().getString());
        // After 20 ticks a new window starts, so the next click is taken again and sets MULTI.
        host.tick(20);
        click(bow);
        host.input().render(0, 0);
        assertEquals(BowDamageMode.MULTI, combat().bowDamageMode());
        assertEquals("x", bow.getMessage().getString());
    }

    private PhantomEquipmentCombatSettings combat() {
        // Read from the server player's attachment, not from the client.
        return player.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS);
    }

    private static ServerPlayer join(String name, Item... cores) {
        ServerPlayer joined = host.joinPlayer(name);
        for (int slot = 0; slot < cores.length; slot++) {
            // Core n goes into slot n of the player's Curios phantom_equipment handler, and the
            // tick afterwards lets it take effect.
            CuriosApi.getCuriosInventory(joined).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow()
                    .getStacks().setStackInSlot(slot, new ItemStack(cores[slot]));
        }
        host.tick(1);
        return joined;
    }

    /** The player opens the inventory and clicks its Phantom Equipment button. */
    private static void openScreen() {
        Minecraft minecraft = host.minecraft();
        minecraft.setScreen(new InventoryScreen(minecraft.player));
        click(widget(w -> w.getMessage().getString().equals("Phantom Equipment")));
        assertInstanceOf(PhantomEquipmentScreen.class, minecraft.screen);
    }

    private static void click(AbstractWidget widget) {
        // Clicks 2 pixels inside the widget's top-left corner, so any visible widget wider than 2
        // pixels is hit.
        host.input().click(widget.getX() + 2, widget.getY() + 2, 0);
    }

    private static AbstractWidget widget(Predicate<AbstractWidget> test) {
        // Returns the first matching widget among the screen's renderables and fails the test if
        // none matches.
        return host.minecraft().screen.renderables.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(test).findFirst().orElseThrow();
    }
}
