/*
 * Joins players into one shared game, puts an advanced Phantom Equipment core in the mod's Curios
 * slot, and opens the survival inventory to find the eye button of an armor part. Clicking the
 * head eye is checked in three places: the client's visibility check, the server's stored render
 * mask, and the sprite drawn for the hidden state. The second test compares two players. Without a
 * core, the slot under the eye's place takes the click; with a core, the eye takes it and the slot
 * beneath reads as not hovered.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.OpenScreen.click;
import static net.solvolin.phantomequipment.client.OpenScreen.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** With an armor core, an eye on each worn armor slot of the inventory screen hides or shows that worn piece. */
class WornArmorVisibilityButtonTest {
    /**
     * The texture from which the hidden-state sprite is expected to be drawn.
     */
    private static final ResourceLocation CURIOS_TEXTURE = ResourceLocation.fromNamespaceAndPath("curios", "textures/gui/curios/inventory.png");
    /**
     * The mask with every worn armor part shown; clearing HEAD_BIT from it gives the head-hidden
     * mask.
     */
    private static final int ALL_WORN = PhantomEquipmentVisualSettings.allWornArmorRenderMask();
    /**
     * Each part's bit sits at its row index.
     */
    private static final int HEAD_BIT = 1 << PhantomEquipmentPart.HEAD.row();

    @TempDir
    static Path run;
    static GameHost host;
    static Item helmet;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        // A helmet with an empty defense map, registered under a test id, gives a wearable armor
        // item that the mod does not provide.
        helmet = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "helmet"), helmet);
    }

    @AfterEach
    void everyoneLeaves() {
        // Iterates a copy of the online players, so leaving does not change the list being walked.
        List.copyOf(host.server().getPlayerList().getPlayers()).forEach(host::leave);
    }

    @Test
    void theEyeOnTheHelmetSlotHidesAndShowsTheWornHelmet() {
        ServerPlayer player = host.joinPlayer("Alex");
        wearArmorCore(player);
        host.tick(1);
        openInventory();
        WornArmorVisibilityButton eye = eye(PhantomEquipmentPart.HEAD);
        // With a core worn the eye is shown; the second test shows it hidden without one.
        assertTrue(eye.isShown());

        click(host, eye);
        assertFalse(PhantomEquipmentClientState.isWornArmorSlotVisible(host.minecraft().player, EquipmentSlot.HEAD));
        // The server's mask loses only the head bit: ALL_WORN & ~HEAD_BIT clears that single bit
        // and keeps the rest.
        assertEquals(ALL_WORN & ~HEAD_BIT, player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).wornArmorRenderMask());
        // The frame draws an 8 by 8 region of the Curios texture at the eye's corner, the sprite
        // expected while the helmet is hidden.
        assertTrue(host.input().render(0, 0).drawn().contains(new GuiGraphics.Blit(CURIOS_TEXTURE, eye.getX(), eye.getY(), 8, 8, 83, 0)));

        // A second click makes the head visible again and restores the full mask.
        click(host, eye);
        assertTrue(PhantomEquipmentClientState.isWornArmorSlotVisible(host.minecraft().player, EquipmentSlot.HEAD));
        assertEquals(ALL_WORN, player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).wornArmorRenderMask());
    }

    @Test
    void withoutAnArmorCoreNoEyeShowsAndUnderAShownEyeTheSlotTakesNoHoverOrClick() throws ReflectiveOperationException {
        ServerPlayer player = host.joinPlayer("Bea");
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(helmet));
        host.tick(1);
        openInventory();
        WornArmorVisibilityButton eye = eye(PhantomEquipmentPart.HEAD);
        // A point inside the eye's area, kept so the same place can be probed on the second
        // player's inventory, which has the same layout.
        int underEyeX = eye.getX() + 2;
        int underEyeY = eye.getY() + 3;
        assertFalse(eye.isShown());
        // The click goes to the helmet's slot, which the eye would cover: the helmet is picked up.
        host.input().click(underEyeX, underEyeY, 0);
        // Without a core the eye is not shown, so the slot below gets the click and the helmet
        // ends up carried.
        assertSame(helmet, player.containerMenu.getCarried().getItem());
        host.leave(player);

        player = host.joinPlayer("Cleo");
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(helmet));
        wearArmorCore(player);
        host.tick(1);
        openInventory();
        // A point 12 left of and 10 below that spot still falls in the helmet slot, which shows
        // the slot lies there; directly under the eye, no slot is hovered.
        Slot helmetSlot = hoveredSlot(underEyeX - 12, underEyeY + 10);
        assertSame(helmet, helmetSlot.getItem().getItem());
        assertNull(hoveredSlot(underEyeX, underEyeY));
        // The eye takes this click: nothing is carried, and the head part becomes hidden in the
        // client view.
        host.input().click(underEyeX, underEyeY, 0);
        assertTrue(player.containerMenu.getCarried().isEmpty());
        assertFalse(PhantomEquipmentClientState.visualSettingsView().isWornArmorPartVisible(PhantomEquipmentPart.HEAD));
    }

    /** What the inventory key does: the survival inventory opens, and is drawn once. */
    private static void openInventory() {
        host.minecraft().setScreen(new InventoryScreen(host.minecraft().player));
        // Drawing once places the widgets, so the eyes can be found.
        host.input().render(0, 0);
    }

    private static WornArmorVisibilityButton eye(PhantomEquipmentPart part) {
        List<WornArmorVisibilityButton> eyes = widgets(WornArmorVisibilityButton.class).stream().filter(eye -> eye.part() == part).toList();
        // Exactly one eye is expected for each part.
        assertEquals(1, eyes.size());
        return eyes.getFirst();
    }

    /** The slot under the mouse once the screen is drawn with the mouse there. */
    private static Slot hoveredSlot(int mouseX, int mouseY) throws ReflectiveOperationException {
        host.input().render(mouseX, mouseY);
        // hoveredSlot is a private field of AbstractContainerScreen, so it is read by reflection
        // after a frame drawn with the mouse at the given point.
        Field hovered = AbstractContainerScreen.class.getDeclaredField("hoveredSlot");
        hovered.setAccessible(true);
        return (Slot) hovered.get(host.minecraft().screen);
    }

    private static void wearArmorCore(ServerPlayer player) {
        // The advanced core goes into slot 0 of the mod's Curios slot.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
    }
}
