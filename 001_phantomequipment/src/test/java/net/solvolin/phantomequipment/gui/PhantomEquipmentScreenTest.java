package net.solvolin.phantomequipment.gui;

import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.BOW;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.SWORD;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.INTERMEDIATE_PHANTOM_EQUIPMENT;
import static net.solvolin.phantomequipment.item.PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dev.shadowsoffire.apothic_attributes.client.AttributesGui;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.HostClient;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.client.gui.CuriosScreen;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

/**
 * The Phantom Equipment screen as the local player uses it (Apothic Attributes loaded beside the mod).
 * Menu slots: armor 0-23, swords 24-35, bows 36-47, main inventory 57-83, hotbar 84-92.
 */
class PhantomEquipmentScreenTest {
    /**
     * Bound to the open key mapping in start; openByKey presses it, and the unfocused-window test
     * checks that a press is dropped.
     */
    static final int OPEN_KEY = GLFW.GLFW_KEY_P;
    /**
     * Compared with each drawn sprite's id as a full namespaced string, so a sprite drawn under
     * another id is not found.
     */
    static final String PHANTOM_BUTTON = "phantom_equipment:phantom_equipment_button";

    /**
     * Static, so one directory serves as the host's run directory for every test in the class.
     */
    @TempDir
    static Path run;
    static GameHost host;
    static Minecraft minecraft;
    static Item sword;
    static Item bow;
    static Item ingot;
    /**
     * An instance field that starts empty for each test, so leave only removes the players that
     * test joined.
     */
    final List<ServerPlayer> joined = new ArrayList<>();

    @BeforeAll
    static void start() throws IOException {
        // The folder holds only a minimal neoforge.mods.toml declaring modId apothic_attributes,
        // so that mod id is present beside this mod.
        Path apothic = run.resolve("apothic_attributes");
        Files.writeString(Files.createDirectories(apothic.resolve("META-INF")).resolve("neoforge.mods.toml"),
                "modLoader=\"javafml\"\nloaderVersion=\"[1,)\"\nlicense=\"MIT\"\n[[mods]]\nmodId=\"apothic_attributes\"\n");
        ClassLoader testLoader = Thread.currentThread().getContextClassLoader();
        // The folder is reachable through the context class loader only while GameHost.start runs;
        // the finally restores the test loader even if start throws.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {apothic.toUri().toURL()}, testLoader));
        try {
            host = GameHost.start(run);
        } finally {
            Thread.currentThread().setContextClassLoader(testLoader);
        }
        minecraft = host.minecraft();
        // Plain SwordItem and BowItem instances stand in as a generic sword and bow; the ingot is
        // a plain item that the sword slots refuse in the storing test.
        sword = register("sword", new SwordItem(new Item.Properties()));
        bow = register("bow", new BowItem(new Item.Properties()));
        ingot = register("ingot", new Item(new Item.Properties()));
        // The player binds the (unbound) open key in the controls.
        KeyMapping open = host.keyMappings().stream().filter(key -> key.getName().equals("key.phantom_equipment.open_phantom_equipment")).findFirst().orElseThrow();
        open.setKey(InputConstants.getKey(OPEN_KEY, 0));
    }

    @BeforeEach
    void defaultRules() {
        // A fresh default rules object replaces the saved rules before each test, so compatibility
        // switches turned off in one test don't carry into the next.
        rules(rules -> { });
    }

    @AfterEach
    void leave() {
        joined.forEach(host::leave);
    }

    @Test
    void theKeyAndTheInventoryButtonOpenTheScreenOnTheServersMenu() {
        ServerPlayer player = join("Opener", INTERMEDIATE_PHANTOM_SWORD.get());
        PhantomEquipmentScreen screen = openByKey();
        PhantomEquipmentMenu menu = assertInstanceOf(PhantomEquipmentMenu.class, player.containerMenu);
        // Matching container ids show that the client screen belongs to the menu the server
        // opened.
        assertEquals(menu.containerId, screen.getMenu().containerId);
        assertSame(screen.getMenu(), host.client(player).player().containerMenu);

        // Escape must close the screen on the client and return the server player to its inventory
        // menu.
        host.input().pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(minecraft.screen);
        assertSame(player.inventoryMenu, player.containerMenu);

        InventoryScreen inventory = new InventoryScreen(host.client(player).player());
        minecraft.setScreen(inventory);
        GuiGraphics.Sprite button = sprite(frame(), PHANTOM_BUTTON);
        // In the survival inventory the button is drawn at guiLeft + 2, guiTop + 99 and is 10
        // pixels wide.
        assertEquals(List.of(inventory.getGuiLeft() + 2, inventory.getGuiTop() + 99, 10), List.of(button.x(), button.y(), button.width()));
        click(button);
        assertInstanceOf(PhantomEquipmentScreen.class, minecraft.screen);
        assertInstanceOf(PhantomEquipmentMenu.class, player.containerMenu);
    }

    @Test
    void theButtonShowsOnceACoreIsWornAndOnlyOnTheCreativeInventoryTabAndAnUnfocusedPressIsDropped() {
        // No cores are worn, so the inventory draws no Phantom Equipment button until wear adds
        // one.
        ServerPlayer player = join("Newcomer");
        HostClient client = host.client(player);
        minecraft.setScreen(new InventoryScreen(client.player()));
        assertNull(sprite(frame(), PHANTOM_BUTTON));
        wear(player, INTERMEDIATE_PHANTOM_SWORD.get());
        assertInstanceOf(GuiGraphics.Sprite.class, sprite(frame(), PHANTOM_BUTTON));

        CreativeModeInventoryScreen creative = new CreativeModeInventoryScreen(client.player());
        minecraft.setScreen(creative);
        // On the creative screen the button only appears once the inventory tab is selected, and
        // then it is 8 wide at guiTop + 82.
        assertNull(sprite(frame(), PHANTOM_BUTTON));
        creative.selectInventoryTab(true);
        GuiGraphics.Sprite button = sprite(frame(), PHANTOM_BUTTON);
        assertEquals(List.of(creative.getGuiLeft() + 2, creative.getGuiTop() + 82, 8), List.of(button.x(), button.y(), button.width()));

        // A press while the window has no focus is used up, not kept for when it has.
        minecraft.setScreen(null);
        minecraft.getWindow().setFocused(false);
        host.input().pressKey(OPEN_KEY);
        // This tick sees the press while the window is unfocused; the next tick, with focus back,
        // must not open the screen.
        host.tick(1);
        minecraft.getWindow().setFocused(true);
        host.tick(1);
        assertNull(minecraft.screen);
        assertSame(player.inventoryMenu, player.containerMenu);
    }

    @Test
    void storeArrangeAndTakeBackThroughTheScreensClicksWhileItemsASlotRefusesStayInHand() {
        ServerPlayer player = join("Keeper", INTERMEDIATE_PHANTOM_SWORD.get());
        player.getInventory().setItem(0, new ItemStack(sword));
        player.getInventory().setItem(9, new ItemStack(ingot));
        PhantomEquipmentScreen screen = openByKey();
        // Storage index of the first sword slot; menu slot 24 shows it, so menu slots 24, 25 and
        // 26 map to first, first + 1 and first + 2.
        int first = SWORD.start();

        host.input().holdKey(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // Menu slot 84 is the first hotbar slot, where inventory slot 0 put the sword, so a
        // shift-click quick-moves it into the first sword slot.
        clickSlot(84);
        host.input().holdKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertSame(sword, PhantomEquipmentApi.storage(player).getStackInSlot(first).getItem());
        assertTrue(player.getInventory().getItem(0).isEmpty());
        // A click on slot 24 picks the sword up and the click on slot 26 puts it down, moving it
        // from storage index first to first + 2.
        clickSlot(24);
        clickSlot(26);
        assertTrue(PhantomEquipmentApi.storage(player).getStackInSlot(first).isEmpty());
        assertSame(sword, PhantomEquipmentApi.storage(player).getStackInSlot(first + 2).getItem());
        GuiGraphics frame = frame();
        assertSame(sword, itemAt(frame, screen, 26));
        // Empty sword slots are drawn with the empty sword slot icon at their top-left; slot 26
        // holds the sword, so it has none.
        assertEquals(List.of(true, true, false), List.of(swordIcon(frame, screen, 24), swordIcon(frame, screen, 25), swordIcon(frame, screen, 26)));

        // Menu slot 57 is the first main inventory slot, which holds the ingot from inventory slot
        // 9; slot 25 refuses it, so it stays carried on the server and in the client menu.
        clickSlot(57);
        clickSlot(25);
        assertTrue(PhantomEquipmentApi.storage(player).getStackInSlot(first + 1).isEmpty());
        assertSame(ingot, player.containerMenu.getCarried().getItem());
        assertSame(ingot, screen.getMenu().getCarried().getItem());
        // Puts the ingot back so nothing is carried for the shift-click that follows.
        clickSlot(57);

        host.input().holdKey(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // Shift-clicking slot 26 moves the sword out of storage; it lands in inventory slot 8.
        clickSlot(26);
        host.input().holdKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertTrue(PhantomEquipmentApi.storage(player).getStackInSlot(first + 2).isEmpty());
        assertSame(sword, player.getInventory().getItem(8).getItem());
        assertTrue(screen.getMenu().getSlot(26).getItem().isEmpty());
    }

    @Test
    void onlySlotsInTheCoresReachAreShownUndimmedAndAStoredItemPastItIsDimmedButGivenBackAndThePanelKeepsItsClicks() {
        ServerPlayer player = join("Downgraded", INTERMEDIATE_PHANTOM_EQUIPMENT.get(), INTERMEDIATE_PHANTOM_SWORD.get());
        // Stored while stronger cores were worn: a sword past the three slots the core now gives, a bow with no bow core.
        PhantomEquipmentApi.storage(player).setStackInSlot(SWORD.start() + 4, new ItemStack(sword));
        PhantomEquipmentApi.storage(player).setStackInSlot(BOW.start(), new ItemStack(bow));
        // One tick lets the storage changes made directly on the server reach the client before
        // the screen opens.
        host.tick(1);
        PhantomEquipmentScreen screen = openByKey();
        GuiGraphics frame = frame();
        // Twelve armor slots are three set columns of the four part rows.
        assertEquals(List.of(0, 1, 2, 6, 7, 8, 12, 13, 14, 18, 19, 20, 24, 25, 26, 28, 36), drawnSlots(frame, screen));
        // Of the 48 phantom slots, only the two holding out-of-reach items are dimmed.
        assertEquals(List.of(28, 36), IntStream.range(0, 48).filter(slot -> dimmed(frame, screen, slot)).boxed().toList());

        // Clicking a dimmed slot still picks its item up, so a stored item past the reach can be
        // taken back.
        clickSlot(28);
        assertTrue(PhantomEquipmentApi.storage(player).getStackInSlot(SWORD.start() + 4).isEmpty());
        assertSame(sword, player.containerMenu.getCarried().getItem());
        // A click on the panel's border is inside the screen: the sword stays in hand; one beyond the panel throws it.
        host.input().click(screen.getGuiLeft() + screen.getMenu().phantomPanelLeft() + 3, screen.getGuiTop() + 3, 0);
        assertSame(sword, player.containerMenu.getCarried().getItem());
        host.input().click(screen.getGuiLeft() + screen.getMenu().phantomPanelLeft() - 3, screen.getGuiTop() + 3, 0);
        assertTrue(player.containerMenu.getCarried().isEmpty());
    }

    @Test
    void thePageButtonsTurnASectionOnTheScreenAndTheServer() {
        ServerPlayer player = join("Pager", INTERMEDIATE_PHANTOM_EQUIPMENT.get(), INTERMEDIATE_PHANTOM_SWORD.get());
        // Puts the sword on the second sword page, which gives that section two pages.
        swordOnSecondPage(player);
        PhantomEquipmentScreen screen = openByKey();
        PhantomEquipmentMenu menu = (PhantomEquipmentMenu) player.containerMenu;
        // Read from the indicator's pixels; see indicator and digit.
        assertEquals("1/2", indicator(frame(), screen));
        // Only the sword section has a second page, so only its page buttons are shown.
        assertEquals(1, visible(screen, ">").size());
        // On the first page the back button is shown but inactive.
        assertFalse(visible(screen, "<").getFirst().active);

        click(visible(screen, ">").getFirst());
        // The click must change the page in the client menu and in the server's menu.
        assertEquals(1, screen.getMenu().getPage(SWORD));
        assertEquals(1, menu.getPage(SWORD));
        GuiGraphics frame = frame();
        assertEquals("2/2", indicator(frame, screen));
        // On the second page, menu slot 24 shows the sword that was stored at SWORD.start() +
        // SWORD.pageSize().
        assertSame(sword, itemAt(frame, screen, 24));
        // The forward button turns inactive on the last page.
        assertFalse(visible(screen, ">").getFirst().active);

        click(visible(screen, "<").getFirst());
        assertEquals(0, screen.getMenu().getPage(SWORD));
        assertEquals(0, menu.getPage(SWORD));
        assertEquals("1/2", indicator(frame(), screen));
    }

    @Test
    void aBurstOfPageClicksLeavesTheServerOnTheShownPage() {
        ServerPlayer player = join("Flipper", INTERMEDIATE_PHANTOM_SWORD.get());
        swordOnSecondPage(player);
        PhantomEquipmentScreen screen = openByKey();
        // 22 clicks in one tick: more page changes than the server broadcasts in a window; it still follows each one.
        for (int clicks = 0; clicks < 22; clicks++) {
            click(visible(screen, clicks % 2 == 0 ? ">" : "<").getFirst());
        }
        // 22 alternating clicks, 11 forward and 11 back, end on page 0.
        assertEquals(0, screen.getMenu().getPage(SWORD));
        click(visible(screen, ">").getFirst());
        // Slot 24 only holds the sword on page 1, so picking it up shows that the server, after
        // the burst, agrees with the page the client shows.
        clickSlot(24);
        assertSame(sword, player.containerMenu.getCarried().getItem());
    }

    @Test
    void theIconsAndTheCuriosKeyLeaveForTheInventoryCuriosAndApothicAttributesWithTheStackInHand() {
        ServerPlayer player = join("Traveller", INTERMEDIATE_PHANTOM_SWORD.get());
        // The flag is static, so it is reset here so that the check at the end only sees this
        // test's switch.
        AttributesGui.swappedFromCurios = false;
        player.getInventory().setItem(9, new ItemStack(ingot));
        openByKey();
        // Picks up the ingot so that each following screen change must carry it on both sides.
        clickSlot(57);

        // Clicking the Phantom Equipment button from the Phantom Equipment screen leads to the
        // plain inventory.
        click(sprite(frame(), PHANTOM_BUTTON));
        assertInstanceOf(InventoryScreen.class, minecraft.screen);
        assertHeld(player, player.inventoryMenu);

        click(sprite(frame(), PHANTOM_BUTTON));
        assertInstanceOf(PhantomEquipmentScreen.class, minecraft.screen);
        assertHeld(player, assertInstanceOf(PhantomEquipmentMenu.class, player.containerMenu));
        click(sprite(frame(), "curios:button"));
        assertInstanceOf(CuriosScreen.class, minecraft.screen);
        assertHeld(player, assertInstanceOf(CuriosContainer.class, player.containerMenu));

        click(sprite(frame(), PHANTOM_BUTTON));
        assertInstanceOf(PhantomEquipmentScreen.class, minecraft.screen);
        // Pressing G from the Phantom Equipment screen opens the Curios screen on a
        // CuriosContainer and keeps the ingot in hand.
        host.input().pressKey(GLFW.GLFW_KEY_G);
        assertInstanceOf(CuriosScreen.class, minecraft.screen);
        assertHeld(player, assertInstanceOf(CuriosContainer.class, player.containerMenu));

        click(sprite(frame(), PHANTOM_BUTTON));
        // The apothic sword icon leads to the inventory and sets AttributesGui.swappedFromCurios.
        click(sprite(frame(), "apothic_attributes:sword"));
        assertInstanceOf(InventoryScreen.class, minecraft.screen);
        assertTrue(AttributesGui.swappedFromCurios);
        assertHeld(player, player.inventoryMenu);
    }

    @Test
    void withTheirCompatibilitiesOffTheCuriosIconFallsBackToTheInventoryWithTheStackAndApothicsIconIsGone() {
        // Only these two switches are turned off; every other rule keeps its default from the new
        // rules object.
        rules(rules -> {
            rules.setModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility.CURIOS_95_PRIVATE_CLIENT_UI, false);
            rules.setModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_INVENTORY_BUTTON, false);
        });
        ServerPlayer player = join("Plain", INTERMEDIATE_PHANTOM_SWORD.get());
        player.getInventory().setItem(9, new ItemStack(ingot));
        PhantomEquipmentScreen screen = openByKey();
        clickSlot(57);
        // With the Curios switch off, G does nothing and the same screen instance stays open.
        host.input().pressKey(GLFW.GLFW_KEY_G);
        assertSame(screen, minecraft.screen);

        GuiGraphics frame = frame();
        assertNull(sprite(frame, "apothic_attributes:sword"));
        // The Curios icon, drawn with the phantom sprite above the phantom icon.
        GuiGraphics.Sprite curios = sprite(frame, PHANTOM_BUTTON);
        // The Curios icon sits at guiTop + 85 in this fallback.
        assertEquals(screen.getGuiTop() + 85, curios.y());
        click(curios);
        assertInstanceOf(InventoryScreen.class, minecraft.screen);
        assertHeld(player, player.inventoryMenu);
    }

    /** The server's open menu is the menu and carries the ingot, and so does the client's. */
    private static void assertHeld(ServerPlayer player, AbstractContainerMenu menu) {
        assertSame(menu, player.containerMenu);
        assertSame(ingot, menu.getCarried().getItem());
        assertSame(ingot, host.client(player).player().containerMenu.getCarried().getItem());
    }

    private ServerPlayer join(String name, Item... cores) {
        // Recorded in joined before wear ticks, so the player is still removed if wear fails.
        ServerPlayer player = host.joinPlayer(name);
        joined.add(player);
        wear(player, cores);
        return player;
    }

    private static void wear(ServerPlayer player, Item... cores) {
        // The n-th core goes into slot n of the player's Curios phantom_equipment handler; either
        // orElseThrow fails the test if the player has no Curios inventory or no such handler.
        for (int slot = 0; slot < cores.length; slot++) {
            CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow()
                    .getStacks().setStackInSlot(slot, new ItemStack(cores[slot]));
        }
        // One tick lets the worn cores take effect and reach the client.
        host.tick(1);
    }

    private static void swordOnSecondPage(ServerPlayer player) {
        // SWORD.start() + SWORD.pageSize() is the first storage index of the second sword page.
        PhantomEquipmentApi.storage(player).setStackInSlot(SWORD.start() + SWORD.pageSize(), new ItemStack(sword));
        host.tick(1);
    }

    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        // Replaces the server's saved rules as a whole, not field by field.
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    private static PhantomEquipmentScreen openByKey() {
        host.input().pressKey(OPEN_KEY);
        // The press is handled during the tick, so the screen is only open after it.
        host.tick(1);
        return assertInstanceOf(PhantomEquipmentScreen.class, minecraft.screen);
    }

    /** The open screen drawn once, the mouse away in the window's corner. */
    private static GuiGraphics frame() {
        // Records the draw calls the open screen makes for this frame.
        return host.input().render(GameHost.GUI_WIDTH - 1, GameHost.GUI_HEIGHT - 1);
    }

    private static void clickSlot(int index) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) minecraft.screen;
        Slot slot = screen.getMenu().getSlot(index);
        // slot.x and slot.y are relative to the screen's gui origin, and + 8 clicks the middle of
        // the 16-pixel item area.
        host.input().click(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
    }

    private static void click(GuiGraphics.Sprite sprite) {
        // Clicks the sprite's center; width / 2.0 keeps half pixels for odd sizes.
        host.input().click(sprite.x() + sprite.width() / 2.0, sprite.y() + sprite.height() / 2.0, 0);
    }

    private static void click(AbstractWidget button) {
        host.input().click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
    }

    /** The first sprite of the id drawn in the frame, or null. */
    private static GuiGraphics.Sprite sprite(GuiGraphics frame, String id) {
        // Matches the sprite's full namespaced id, so it returns null when the frame drew no such
        // sprite.
        return frame.drawn().stream().filter(drawn -> drawn instanceof GuiGraphics.Sprite sprite && sprite.sprite().toString().equals(id))
                .map(GuiGraphics.Sprite.class::cast).findFirst().orElse(null);
    }

    private static List<AbstractWidget> visible(PhantomEquipmentScreen screen, String label) {
        // Keeps only CuriosStyleSectionButton instances that are visible and whose label matches
        // exactly, so hidden page buttons are not counted.
        return screen.children().stream().filter(child -> child instanceof CuriosStyleSectionButton button && button.visible
                && button.getMessage().getString().equals(label)).map(AbstractWidget.class::cast).toList();
    }

    private static Item itemAt(GuiGraphics frame, PhantomEquipmentScreen screen, int slotIndex) {
        Slot slot = screen.getMenu().getSlot(slotIndex);
        // An item draw counts only at the slot's exact top-left; it returns null when the frame
        // drew no item there.
        return frame.drawn().stream().filter(drawn -> drawn instanceof GuiGraphics.Item item && item.x() == screen.getGuiLeft() + slot.x
                && item.y() == screen.getGuiTop() + slot.y).map(drawn -> ((GuiGraphics.Item) drawn).stack().getItem()).findFirst().orElse(null);
    }

    private static boolean swordIcon(GuiGraphics frame, PhantomEquipmentScreen screen, int slotIndex) {
        Slot slot = screen.getMenu().getSlot(slotIndex);
        // Looks for a blit of the empty sword slot texture at the slot's top-left.
        return frame.drawn().stream().anyMatch(drawn -> drawn instanceof GuiGraphics.Blit blit
                && blit.texture().getPath().equals("textures/slot/empty_phantom_sword_slot.png")
                && blit.x() == screen.getGuiLeft() + slot.x && blit.y() == screen.getGuiTop() + slot.y);
    }

    /** The phantom slots (menu indices) drawn with a slot frame. */
    private static List<Integer> drawnSlots(GuiGraphics frame, PhantomEquipmentScreen screen) {
        // Checks only the phantom slots 0-47; a frame is the 18 by 18 container/slot sprite drawn
        // one pixel up and left of the slot.
        return IntStream.range(0, 48).filter(index -> {
            Slot slot = screen.getMenu().getSlot(index);
            return frame.drawn().contains(new GuiGraphics.Sprite(ResourceLocation.withDefaultNamespace("container/slot"),
                    screen.getGuiLeft() + slot.x - 1, screen.getGuiTop() + slot.y - 1, 18, 18));
        }).boxed().toList();
    }

    /** Whether the slot is drawn under the dark overlay of a slot that takes no items. */
    private static boolean dimmed(GuiGraphics frame, PhantomEquipmentScreen screen, int slotIndex) {
        Slot slot = screen.getMenu().getSlot(slotIndex);
        int x = screen.getGuiLeft() + slot.x;
        int y = screen.getGuiTop() + slot.y;
        // The fill must match the 18 by 18 square around the slot and the overlay color exactly;
        // any other color or size does not count.
        return frame.drawn().contains(new GuiGraphics.Fill(x - 1, y - 1, x + 17, y + 17, 0x66000000));
    }

    /** The page indicator as drawn, "current/total", read back from its pixels (one indicator, single digits). */
    private static String indicator(GuiGraphics frame, PhantomEquipmentScreen screen) {
        // Both numbers are read from the horizontal span CuriosStylePageIndicator.WIDTH that
        // starts at this left edge.
        int left = CuriosStylePageIndicator.leftInTrack(screen.getGuiLeft() + screen.getMenu().phantomControlX(), screen.getMenu().phantomContentWidth());
        // The current and total numbers are told apart only by their fill colors.
        return digit(frame, left, CuriosStylePageIndicator.CURRENT_PAGE_COLOR) + "/" + digit(frame, left, CuriosStylePageIndicator.TOTAL_PAGES_COLOR);
    }

    private static int digit(GuiGraphics frame, int indicatorLeft, int color) {
        // Takes each fill pixel of the given color inside the indicator's span; orElseThrow fails
        // the test if no pixel has that color.
        List<GuiGraphics.Fill> pixels = frame.drawn().stream().filter(drawn -> drawn instanceof GuiGraphics.Fill fill && fill.color() == color
                && fill.minX() >= indicatorLeft && fill.minX() < indicatorLeft + CuriosStylePageIndicator.WIDTH).map(GuiGraphics.Fill.class::cast).toList();
        int left = pixels.stream().mapToInt(GuiGraphics.Fill::minX).min().orElseThrow();
        int top = pixels.stream().mapToInt(GuiGraphics.Fill::minY).min().orElseThrow();
        int[] rows = new int[CuriosStylePageIndicator.GLYPH_HEIGHT];
        // Each row is a bitmask with the leftmost column in bit 2, so a pixel at left + 0 adds 4
        // and one at left + 2 adds 1; this only fits glyphs 3 pixels wide.
        pixels.forEach(pixel -> rows[pixel.minY() - top] |= 1 << (2 - (pixel.minX() - left)));
        for (int digit = 0; digit <= 9; digit++) {
            int candidate = digit;
            // A digit matches only when every row equals its mask from
            // CuriosStylePageIndicator.digitRowMask; -1 means no digit matched.
            if (IntStream.range(0, rows.length).allMatch(row -> rows[row] == CuriosStylePageIndicator.digitRowMask(candidate, row))) {
                return digit;
            }
        }
        return -1;
    }

    private static Item register(String name, Item item) {
        // Registered under the testmod namespace, so these items don't collide with the mod's own
        // item ids.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", name), item);
        return item;
    }
}
