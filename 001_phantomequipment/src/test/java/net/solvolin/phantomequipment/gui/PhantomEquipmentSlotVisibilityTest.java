/*
 * Checks the eye widget drawn over each stored phantom sword slot against a running game host with
 * one registered test sword. Each test joins a player whose Curios "phantom_equipment" slot holds
 * an intermediate phantom sword and whose phantom storage holds the sword, then opens the Phantom
 * Equipment screen from the inventory and clicks the eye. The tests check the client view and the
 * server attachment of visual settings, the eye's label and icon, and that the click never moves
 * the stored item. The second test pages forward first, so the eye must map to the page's absolute
 * slot.
 */
package net.solvolin.phantomequipment.gui;

import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.SWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The eye on a phantom slot hides or shows that item's in-world render, on the client and on the server. */
class PhantomEquipmentSlotVisibilityTest {
    /**
     * Eye icons are found among the drawn blits by this texture plus the eye's position, so a
     * change of atlas makes eyeIcon throw.
     */
    private static final ResourceLocation CURIOS_ATLAS = ResourceLocation.fromNamespaceAndPath("curios", "textures/gui/curios/inventory.png");

    @TempDir
    static Path run;
    static GameHost host;
    static Item sword;
    /**
     * Set by each test and removed from the host in leave, so players from earlier tests do not
     * linger.
     */
    ServerPlayer player;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        sword = new SwordItem(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "sword"), sword);
    }

    @AfterEach
    void leave() {
        host.leave(player);
    }

    @Test
    void theEyeOnAStoredSwordHidesItsRenderOnBothSidesAndAgainShowsIt() {
        player = join("Hider", SWORD.start());
        PhantomEquipmentScreen screen = openScreen();
        AbstractWidget eye = eye(screen, 0);
        assertEquals("Hide this phantom sword", eye.getMessage().getString());
        // The shown and hidden eye icons differ only in their u offset on the atlas: 75 before the
        // click, 83 after it.
        assertEquals(75.0F, eyeIcon(eye).u());

        // The eye is 8 px wide, so +2,+2 lands inside it rather than on the slot below.
        host.input().click(eye.getX() + 2, eye.getY() + 2, 0);
        assertFalse(PhantomEquipmentClientState.visualSettingsView().isSlotVisible(SWORD, SWORD.start()));
        assertFalse(player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).isSlotVisible(SWORD, SWORD.start()));
        // Only the clicked slot is hidden; the next sword slot keeps its visible default.
        assertTrue(player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).isSlotVisible(SWORD, SWORD.start() + 1));
        // The eye took the click; the sword under it stayed in its slot.
        assertSame(sword, PhantomEquipmentApi.storage(player).getStackInSlot(SWORD.start()).getItem());
        // Nothing was picked up: the menu's carried stack is still empty.
        assertTrue(screen.getMenu().getCarried().isEmpty());
        assertEquals("Show this phantom sword", eye.getMessage().getString());
        assertEquals(83.0F, eyeIcon(eye).u());

        // A second click turns the setting back on, on the server as well as in the client view.
        host.input().click(eye.getX() + 2, eye.getY() + 2, 0);
        assertTrue(player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).isSlotVisible(SWORD, SWORD.start()));
        assertTrue(PhantomEquipmentClientState.visualSettingsView().isSlotVisible(SWORD, SWORD.start()));
        assertEquals("Hide this phantom sword", eye.getMessage().getString());
    }

    @Test
    void onTheSecondPageTheEyeTogglesThatPagesSlotAndAHoveredEyeHidesTheSlotsTooltip() {
        // A sword on the second sword page gives the section two pages.
        int secondPage = SWORD.start() + SWORD.pageSize();
        player = join("Pager", secondPage);
        PhantomEquipmentScreen screen = openScreen();
        // Only the visible ">" button counts, since a hidden page button could match the label
        // too.
        AbstractWidget next = widget(w -> w.getMessage().getString().equals(">") && w.visible);
        host.input().click(next.getX() + 2, next.getY() + 2, 0);
        assertEquals(1, screen.getMenu().getPage(SWORD));
        // With page 1 current, relative slot 0 resolves to start + 1 × pageSize, which is
        // secondPage.
        AbstractWidget eye = eye(screen, 0);
        host.input().click(eye.getX() + 2, eye.getY() + 2, 0);
        assertFalse(player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).isSlotVisible(SWORD, secondPage));
        assertTrue(player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).isSlotVisible(SWORD, SWORD.start()));

        // Hovering the eye draws no tooltip at all, so the slot's item tooltip is suppressed
        // there.
        assertTrue(tooltips(host.input().render(eye.getX() + 2, eye.getY() + 2)).isEmpty());
        // The eye sits at slot.x+12, slot.y−1, so this point is slot.x+4, slot.y+11, inside the 16
        // px slot, where its single tooltip still appears.
        assertEquals(1, tooltips(host.input().render(eye.getX() - 8, eye.getY() + 12)).size());
    }

    /**
     * The core item goes into Curios slot 0 before the sword is stored, and the one tick lets the
     * setup reach the client before the screen opens.
     */
    private ServerPlayer join(String name, int swordSlot) {
        ServerPlayer joined = host.joinPlayer(name);
        CuriosApi.getCuriosInventory(joined).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get()));
        PhantomEquipmentApi.storage(joined).setStackInSlot(swordSlot, new ItemStack(sword));
        host.tick(1);
        return joined;
    }

    /** The player opens the inventory and clicks its Phantom Equipment button. */
    private static PhantomEquipmentScreen openScreen() {
        Minecraft minecraft = host.minecraft();
        minecraft.setScreen(new InventoryScreen(minecraft.player));
        AbstractWidget button = widget(w -> w.getMessage().getString().equals("Phantom Equipment"));
        host.input().click(button.getX() + 1, button.getY() + 1, 0);
        return assertInstanceOf(PhantomEquipmentScreen.class, minecraft.screen);
    }

    /** The eye over a sword slot of the current page: 12 px into the slot, 1 px above it. */
    private static AbstractWidget eye(PhantomEquipmentScreen screen, int relativeSlot) {
        // Finds the menu slot whose absoluteIndex is start + page × pageSize + relativeSlot; on
        // page 0 with relativeSlot 0 that is SWORD.start().
        PhantomEquipmentSlot slot = screen.getMenu().slots.stream().filter(PhantomEquipmentSlot.class::isInstance).map(PhantomEquipmentSlot.class::cast)
                .filter(s -> s.kind() == SWORD && s.absoluteIndex() == SWORD.start() + screen.getMenu().getPage(SWORD) * SWORD.pageSize() + relativeSlot)
                .findFirst().orElseThrow();
        int x = screen.getGuiLeft() + slot.x + 12;
        int y = screen.getGuiTop() + slot.y - 1;
        // Several widgets can share a position, so the 8 px width and visibility narrow the match
        // to the eye.
        return widget(w -> w.visible && w.getX() == x && w.getY() == y && w.getWidth() == 8);
    }

    private static GuiGraphics.Blit eyeIcon(AbstractWidget eye) {
        // Renders a fresh frame with the mouse at 0,0 and takes the first atlas blit drawn at the
        // eye's corner.
        return host.input().render(0, 0).drawn().stream().filter(d -> d instanceof GuiGraphics.Blit blit && blit.texture().equals(CURIOS_ATLAS)
                && blit.x() == eye.getX() && blit.y() == eye.getY()).map(GuiGraphics.Blit.class::cast).findFirst().orElseThrow();
    }

    private static List<GuiGraphics.Tooltip> tooltips(GuiGraphics graphics) {
        return graphics.drawn().stream().filter(GuiGraphics.Tooltip.class::isInstance).map(GuiGraphics.Tooltip.class::cast).toList();
    }

    private static AbstractWidget widget(java.util.function.Predicate<AbstractWidget> test) {
        // Searches the renderables of whatever screen is open now; orElseThrow fails the test when
        // nothing matches.
        return host.minecraft().screen.renderables.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(test).findFirst().orElseThrow();
    }
}
