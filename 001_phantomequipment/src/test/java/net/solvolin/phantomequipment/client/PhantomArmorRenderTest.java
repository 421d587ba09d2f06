/*
 * Tests how phantom armor held in a player's phantom equipment storage is drawn: on other players
 * in the world frame, as helmet overlays on the HUD, and in the inventory screen's preview of the
 * local player. One game host and one viewer wearing the advanced core are started once for the
 * whole class. Each test changes state on the server side (storage slots, saved rules, settings
 * packets sent from a player's client) and ticks the host so the change reaches the viewer's
 * client. It then renders and inspects what the main render target or the HUD recorded. Extra
 * players join through wearer() and are removed by leave(), which also resets the rules; tests
 * that change the shared viewer put its storage and visibility back before they end.
 */
package net.solvolin.phantomequipment.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Another player's visible phantom armor is drawn on them in the world, and the worn pieces they hide are not;
 * the player's own visible phantom helmets draw their screen overlays, and the inventory's preview of the player shows them.
 */
class PhantomArmorRenderTest {
    /**
     * Texture the visor's helmet overlay blits in start(); the HUD test expects exactly this
     * location while the visor sits in a visible phantom slot.
     */
    static final ResourceLocation VISOR_OVERLAY = ResourceLocation.fromNamespaceAndPath("visormod", "textures/misc/visor.png");
    /**
     * Vanilla pumpkin blur texture, expected on the HUD once a carved pumpkin is stored and
     * vanilla armor is allowed.
     */
    static final ResourceLocation PUMPKIN_BLUR = ResourceLocation.withDefaultNamespace("textures/misc/pumpkinblur.png");
    /**
     * Static so that a single run directory serves the one host shared by every test.
     */
    @TempDir
    static Path run;
    static GameHost host;
    static ServerPlayer viewer;
    static Item helmet, chestplate, crown, visor, skull, wings;
    /**
     * Players a test joined through wearer(); leave() removes them after each test so the next
     * frame draws only that test's wearers.
     */
    final List<ServerPlayer> others = new ArrayList<>();

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = register("testmod:helmet", armor(ArmorItem.Type.HELMET));
        chestplate = register("testmod:chestplate", armor(ArmorItem.Type.CHESTPLATE));
        crown = register("crownmod:crown", armor(ArmorItem.Type.HELMET));
        visor = register("visormod:visor", armor(ArmorItem.Type.HELMET));
        // The skull is not an ArmorItem; reporting the HEAD slot is what makes it head gear, which
        // the head layer test expects drawn with the "head" display context.
        skull = register("skullmod:skull", new Item(new Item.Properties()) {
            @Override
            public EquipmentSlot getEquipmentSlot(ItemStack stack) {
                return EquipmentSlot.HEAD;
            }
        });
        // The wings report the chest slot and can fly as an elytra, so the test expects them drawn
        // by the elytra layer with context "none".
        wings = register("wingmod:wings", new Item(new Item.Properties()) {
            @Override
            public EquipmentSlot getEquipmentSlot(ItemStack stack) {
                return EquipmentSlot.CHEST;
            }

            @Override
            public boolean canElytraFly(ItemStack stack, LivingEntity entity) {
                return true;
            }
        });
        // Only the visor gets a helmet overlay, a blit of VISOR_OVERLAY across the whole GUI that
        // the HUD test can find among the frame's blits.
        new RegisterClientExtensionsEvent().registerItem(new IClientItemExtensions() {
            @Override
            public void renderHelmetOverlay(ItemStack stack, Player player, GuiGraphics graphics, DeltaTracker deltaTracker) {
                graphics.blit(VISOR_OVERLAY, 0, 0, 0, 0, GameHost.GUI_WIDTH, GameHost.GUI_HEIGHT);
            }
        }, visor);
        // The viewer's client renders every frame; it also wears the core so its own phantom
        // helmets can draw overlays and appear in the preview.
        viewer = host.joinPlayer("Viewer");
        wearArmorCore(viewer);
    }

    @AfterEach
    void leave() {
        others.forEach(host::leave);
        // Defaults go back so that duplicate or vanilla-equipment rules set by one test cannot
        // leak into the next.
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(new PhantomEquipmentRules());
    }

    @Test
    void anotherPlayersPhantomHelmetIsDrawnOnThemAndTheirHiddenWornHelmetIsNot() {
        ServerPlayer wearer = wearer("Wearer", 3.0);
        wearer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(helmet));
        wearer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chestplate));
        // Storage slot 0 is where these tests put phantom helmets.
        PhantomEquipmentApi.storage(wearer).setStackInSlot(0, new ItemStack(crown));
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        // Only the worn head piece is hidden, so the worn chestplate is still expected in the
        // frame.
        settings.setWornArmorPartVisible(PhantomEquipmentPart.HEAD, false);
        host.client(wearer).send(new PacketUpdatePhantomVisualSettings(settings));
        // Twenty ticks give the settings and the storage time to sync to the viewer's client
        // before the frame is rendered.
        host.tick(20);

        // Worn chestplate first, then the phantom pass's crown; the hidden worn helmet not at all. Both on the wearer, 3
        // blocks east of the viewer's eyes.
        List<RenderTarget.Item> drawn = items();
        assertEquals(List.of(chestplate, crown), drawn.stream().map(item -> item.stack().getItem()).toList());
        // Positions are relative to the viewer's eyes: the wearer stands 3 east at y 0, so the
        // expected offset is (3, -eyeY, 0), e.g. (3, -1.62, 0) for an eye height of 1.62.
        Vector3f wearerSeen = new Vector3f(3.0F, (float) -host.minecraft().player.getEyeY(), 0.0F);
        drawn.forEach(item -> assertEquals(0.0F, item.position().distance(wearerSeen), 1.0E-5F));
    }

    @Test
    void theHeadAndElytraLayersDrawAPhantomSkullAndPhantomWings() {
        ServerPlayer glider = wearer("Glider", -3.0);
        PhantomEquipmentApi.storage(glider).setStackInSlot(0, new ItemStack(skull));
        PhantomEquipmentApi.storage(glider).setStackInSlot(7, new ItemStack(wings));
        host.tick(20);
        // Each drawn item becomes its registry path plus the serialized name of its display
        // context.
        assertEquals(List.of("skull head", "wings none"), items().stream()
                .map(item -> BuiltInRegistries.ITEM.getKey(item.stack().getItem()).getPath() + " " + item.context().getSerializedName()).toList());
    }

    @Test
    void fartherOffFewerPhantomColumnsAreDrawn() {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // Unlimited duplicates and duplicate armor items let one crown fill many columns; 120
        // advanced armor slots leave room for all 13.
        rules.setDuplicatePolicy(PhantomEquipmentKind.ARMOR, PhantomEquipmentRules.DuplicatePolicy.UNLIMITED);
        rules.setAllowDuplicateArmorItems(true);
        rules.setCoreSlotCount(PhantomEquipmentKind.ARMOR, PhantomEquipmentTier.ADVANCED, 120);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
        ServerPlayer collector = wearer("Collector", 0.0);
        collector.setPos(0.0, 0.0, 3.0);
        // A crown in the helmet row of 13 columns (6 a page).
        IntStream.range(0, 13).forEach(column -> PhantomEquipmentApi.storage(collector).setStackInSlot(column / 6 * 24 + column % 6, new ItemStack(crown)));
        host.tick(20);
        // With the collector 3 blocks away, all 13 columns draw, one crown each.
        assertEquals(Collections.nCopies(13, crown), items().stream().map(item -> item.stack().getItem()).toList());
        // Beyond 32 blocks at most 11 passes (columns) are drawn.
        collector.setPos(0.0, 0.0, 40.0);
        // The storage has already synced, so one tick is enough to carry the new position.
        host.tick(1);
        assertEquals(Collections.nCopies(11, crown), items().stream().map(item -> item.stack().getItem()).toList());
    }

    @Test
    void theViewersVisiblePhantomHelmetsDrawTheirOverlaysAndAPhantomPumpkinTheBlur() {
        PhantomEquipmentApi.storage(viewer).setStackInSlot(0, new ItemStack(visor));
        host.tick(20);
        assertEquals(List.of(VISOR_OVERLAY), hud());
        viewersFirstArmorSlotVisible(false);
        // Hiding slot 0 removes its overlay as well as its model.
        assertEquals(List.of(), hud());

        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // The carved pumpkin is a vanilla item, so vanilla armor is allowed before it is stored.
        rules.setAllowVanillaEquipment(PhantomEquipmentKind.ARMOR, true);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
        // Slot 0 is still hidden here, so the visor draws nothing and only the pumpkin's blur is
        // expected.
        PhantomEquipmentApi.storage(viewer).setStackInSlot(1, new ItemStack(Items.CARVED_PUMPKIN));
        host.tick(20);
        assertEquals(List.of(PUMPKIN_BLUR), hud());
        // Clearing both slots and showing slot 0 again returns the shared viewer to its starting
        // state for other tests.
        PhantomEquipmentApi.storage(viewer).setStackInSlot(0, ItemStack.EMPTY);
        PhantomEquipmentApi.storage(viewer).setStackInSlot(1, ItemStack.EMPTY);
        viewersFirstArmorSlotVisible(true);
    }

    @Test
    void theInventorysPreviewOfTheViewerShowsTheirVisiblePhantomHelmet() {
        PhantomEquipmentApi.storage(viewer).setStackInSlot(0, new ItemStack(crown));
        host.tick(20);
        // The inventory screen's preview draws the local player, which is the viewer.
        host.minecraft().setScreen(new InventoryScreen(host.minecraft().player));
        assertEquals(List.of(crown), previewed());
        viewersFirstArmorSlotVisible(false);
        assertEquals(List.of(), previewed());
        // Closing the screen keeps it from drawing over later frames.
        host.minecraft().setScreen(null);
        PhantomEquipmentApi.storage(viewer).setStackInSlot(0, ItemStack.EMPTY);
        viewersFirstArmorSlotVisible(true);
    }

    /** The viewer shows or hides their first phantom armor slot (visual settings), as the settings screen sends it. */
    private static void viewersFirstArmorSlotVisible(boolean visible) {
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        // A fresh settings object in which only slot 0's visibility is set; the whole object is
        // sent.
        settings.setArmorSlotVisible(0, visible);
        host.client(viewer).send(new PacketUpdatePhantomVisualSettings(settings));
        // The ticks let the server apply the settings and sync them back before the caller
        // renders.
        host.tick(20);
    }

    /** The items the open screen drew into the main render target. */
    private static List<Item> previewed() {
        // Renders only the open screen, with the mouse at (0, 0); item draws are then collected
        // from the main render target.
        host.input().render(0, 0);
        return host.minecraft().getMainRenderTarget().drawn().stream().filter(RenderTarget.Item.class::isInstance)
                .map(item -> ((RenderTarget.Item) item).stack().getItem()).toList();
    }

    /** A player wearing the armor core at (x, 0, 0). */
    private ServerPlayer wearer(String name, double x) {
        ServerPlayer player = host.joinPlayer(name);
        others.add(player);
        // Every wearer stands at y 0 and z 0, so the tests can tell them apart by x alone.
        player.setPos(x, 0.0, 0.0);
        wearArmorCore(player);
        return player;
    }

    /** The items the world frame drew. */
    private static List<RenderTarget.Item> items() {
        // Renders a whole frame at partial tick 1.0, then keeps only the item draws.
        host.input().renderFrame(1.0F);
        return host.minecraft().getMainRenderTarget().drawn().stream().filter(RenderTarget.Item.class::isInstance)
                .map(RenderTarget.Item.class::cast).toList();
    }

    /** The textures the frame's HUD drew. */
    private static List<ResourceLocation> hud() {
        // Reads the draws from the frame that renderFrame returns and keeps only blits, so only
        // HUD textures are compared.
        return host.input().renderFrame(1.0F).drawn().stream().filter(GuiGraphics.Blit.class::isInstance)
                .map(blit -> ((GuiGraphics.Blit) blit).texture()).toList();
    }

    private static void wearArmorCore(ServerPlayer player) {
        // Puts the advanced core in the first slot of the mod's curio slot type; the collector
        // test's rule changes the ADVANCED armor count, which this core uses.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
    }

    private static Item armor(ArmorItem.Type type) {
        // The material is a direct holder and is not registered; each call builds a new material
        // for its item.
        return new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
    }

    private static Item register(String id, Item item) {
        // The parsed id is what BuiltInRegistries.ITEM.getKey returns later, as the skull test
        // does when it reads back paths.
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
