/*
 * Builds a second mod, "gogglemod", from three Java sources. Its client subscriber adds a
 * GogglesLayer to each player skin renderer, and that layer draws one vertex with its texture
 * whenever the head slot holds GOGGLES. Counting the vertices of that render type in the main
 * render target therefore counts the goggles drawn, so the tests can see whether stored goggles go
 * through the other mod's layer. Further tests call the render-layer policy directly: the declared
 * armor slot mask, the probe that proves it, the proved replay mask, and the walk over passes.
 */
package net.solvolin.phantomequipment.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment.ArmorRenderLayerProbeResult;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass;
import net.solvolin.phantomequipment.client.render.PhantomArmorRenderLayerPolicy;
import net.solvolin.phantomequipment.compat.semantic.AnotherModRoot;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Another mod's armor render layer, lifted by the coremod as it loads and added to the player
 * renderers through EntityRenderersEvent.AddLayers, draws goggles kept in a player's phantom store.
 */
class PhantomArmorLayerReplayTest {
    /**
     * The layer returns early unless the head holds GOGGLES, then adds one vertex at the top of
     * the entity's box, so each drawn pair of goggles adds exactly one vertex.
     */
    private static final String LAYER = """
            package com.example.goggles;

            import com.mojang.blaze3d.vertex.PoseStack;
            import net.minecraft.client.model.EntityModel;
            import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.MultiBufferSource;
            import net.minecraft.client.renderer.RenderType;
            import net.minecraft.client.renderer.entity.layers.RenderLayer;
            import net.minecraft.resources.ResourceLocation;
            import net.minecraft.world.entity.EquipmentSlot;
            import net.minecraft.world.entity.LivingEntity;
            import net.minecraft.world.item.Item;
            import net.minecraft.world.item.ItemStack;

            public class GogglesLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
                public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("gogglemod", "textures/goggles.png");
                public static Item GOGGLES;

                @Override
                public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T owner, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                    ItemStack head = owner.getItemBySlot(EquipmentSlot.HEAD);
                    if (!head.is(GOGGLES)) return;
                    poseStack.pushPose();
                    poseStack.translate(0.0F, owner.getBbHeight(), 0.0F);
                    bufferSource.getBuffer(RenderType.entityCutout(TEXTURE)).addVertex(poseStack.last(), 0.0F, 0.0F, 0.0F);
                    poseStack.popPose();
                }
            }
            """;
    /**
     * This subclass only inherits render without overriding it; it is used to check that it gets
     * no declared mask.
     */
    private static final String INHERITING_LAYER = """
            package com.example.goggles;

            public class TintedGogglesLayer<T extends net.minecraft.world.entity.LivingEntity> extends GogglesLayer<T, net.minecraft.client.model.EntityModel<T>> {
            }
            """;
    /**
     * A client subscriber on the mod bus that adds a new GogglesLayer to the renderer of every
     * player skin.
     */
    private static final String CLIENT = """
            package com.example.goggles;

            import net.minecraft.client.model.EntityModel;
            import net.minecraft.client.renderer.entity.LivingEntityRenderer;
            import net.minecraft.client.resources.PlayerSkin;
            import net.minecraft.world.entity.player.Player;
            import net.neoforged.api.distmarker.Dist;
            import net.neoforged.bus.api.SubscribeEvent;
            import net.neoforged.fml.common.EventBusSubscriber;
            import net.neoforged.neoforge.client.event.EntityRenderersEvent;

            @EventBusSubscriber(modid = "gogglemod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
            public final class GogglesClient {
                @SubscribeEvent
                public static void addLayers(EntityRenderersEvent.AddLayers event) {
                    for (PlayerSkin.Model skin : event.getSkins()) {
                        LivingEntityRenderer<Player, EntityModel<Player>> renderer = event.getSkin(skin);
                        renderer.addLayer(new GogglesLayer<>());
                    }
                }
            }
            """;
    /**
     * HEAD's equipment index is 3, so HEAD_BIT is 0b1000, which is 8.
     */
    private static final int HEAD_BIT = 1 << EquipmentSlot.HEAD.getIndex();

    @TempDir
    static Path run;
    static GameHost host;
    static ServerPlayer viewer;
    static ClassLoader gogglemod;
    static RenderType gogglesDrawn;
    static Item goggles;
    static Item chestplate;
    final List<ServerPlayer> others = new ArrayList<>();

    /** Another mod, "gogglemod", as a second mod root beside this mod's; its layer is lifted as the client adds it. */
    @BeforeAll
    static void start() throws ReflectiveOperationException, IOException {
        // The three sources become classes of the second mod root; the host and that mod's class
        // loader come back from it.
        AnotherModRoot mod = AnotherModRoot.start(run, "gogglemod", Map.of("GogglesLayer", LAYER, "TintedGogglesLayer", INHERITING_LAYER,
                "GogglesClient", CLIENT));
        host = mod.host();
        gogglemod = mod.classes();
        goggles = armor("gogglemod:goggles", ArmorItem.Type.HELMET);
        chestplate = armor("testmod:chestplate", ArmorItem.Type.CHESTPLATE);
        Class<?> layer = layerClass("GogglesLayer");
        // GOGGLES is set on the loaded class by reflection, because the layer's source only
        // declares the field.
        layer.getField("GOGGLES").set(null, goggles);
        // The meshes are later compared to this render type with ==, so the test relies on
        // entityCutout returning the same instance for the layer's texture.
        gogglesDrawn = RenderType.entityCutout((ResourceLocation) layer.getField("TEXTURE").get(null));
        viewer = host.joinPlayer("Viewer");
        // The viewer wears the armor core too, so its own stored goggles count for the preview
        // test.
        wearArmorCore(viewer);
    }

    @AfterEach
    void leave() {
        others.forEach(host::leave);
    }

    @Test
    void storedVisibleGogglesAreDrawnByTheOtherModsLayer() {
        ServerPlayer wearer = player("Wearer", true);
        PhantomEquipmentApi.storage(wearer).setStackInSlot(0, new ItemStack(goggles));
        ServerPlayer coreless = player("Coreless", false);
        PhantomEquipmentApi.storage(coreless).setStackInSlot(0, new ItemStack(goggles));
        ServerPlayer worn = player("Worn", true);
        worn.setItemSlot(EquipmentSlot.HEAD, new ItemStack(goggles));
        // Twenty ticks let the store, the core and the worn piece sync to the viewer's client
        // before the frame is drawn.
        host.tick(20);
        // The stored goggles of the wearer and the worn ones, each once; none for the player without an armor core.
        assertEquals(2, gogglesDrawnInFrame());

        // Hidden: the stored piece, then the worn one.
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        // Hiding stored slot 0 is sent through the wearer's own client, so the wearer's goggles
        // disappear and 1 is left.
        settings.setArmorSlotVisible(0, false);
        host.client(wearer).send(new PacketUpdatePhantomVisualSettings(settings));
        host.tick(20);
        assertEquals(1, gogglesDrawnInFrame());
        // The same settings object, which still has slot 0 hidden, now also hides the worn head;
        // it is sent by the Worn player, so nothing is left.
        settings.setWornArmorPartVisible(PhantomEquipmentPart.HEAD, false);
        host.client(worn).send(new PacketUpdatePhantomVisualSettings(settings));
        host.tick(20);
        assertEquals(0, gogglesDrawnInFrame());
    }

    @Test
    void theViewersOwnStoredGogglesAreDrawnOnceInTheInventorysPreview() {
        PhantomEquipmentApi.storage(viewer).setStackInSlot(0, new ItemStack(goggles));
        host.tick(20);
        host.minecraft().setScreen(new InventoryScreen(host.minecraft().player));
        host.input().render(0, 0);
        host.minecraft().setScreen(null);
        // The viewer is shared across tests, so its slot is emptied before the assertion; the
        // vertices already drawn during render stay counted.
        PhantomEquipmentApi.storage(viewer).setStackInSlot(0, ItemStack.EMPTY);
        assertEquals(1, gogglesDrawn());
    }

    @Test
    void theLayerDeclaresTheHeadAndProvesItOnlyInItsOwnProbe() throws ReflectiveOperationException {
        ServerPlayer wearer = player("Prober", true);
        host.tick(20);
        // The probe needs the client-side player entity, found by the server player's id.
        Player seen = (Player) host.minecraft().level.getEntity(wearer.getId());
        RenderLayer<?, ?> layer = (RenderLayer<?, ?>) layerClass("GogglesLayer").getConstructor().newInstance();
        // A vanilla head layer stands in for a layer the coremod did not lift.
        RenderLayer<?, ?> other = new CustomHeadLayer<>(new ItemRenderer());

        // Declared: the lifted layer's marker; a layer the coremod did not lift, or one that only inherits render, none.
        assertEquals(List.of(HEAD_BIT, 0, 0), List.of(PhantomArmorRenderLayerPolicy.armorSlotMask(layer),
                PhantomArmorRenderLayerPolicy.armorSlotMask(other),
                PhantomArmorRenderLayerPolicy.armorSlotMask((RenderLayer<?, ?>) layerClass("TintedGogglesLayer").getConstructor().newInstance())));

        // Proved: the claim the layer makes as it renders counts only in a probe of that layer for that player, and
        // only the declared bits it proved are kept.
        ArmorRenderLayerProbeResult own = PhantomEquipmentVirtualEquipment.probeArmorRenderLayer(seen, layer, () -> render(layer, seen));
        // Here the probe is for the vanilla layer while the goggles layer renders, so the goggles
        // layer's claim is made outside its own probe.
        ArmorRenderLayerProbeResult foreign = PhantomEquipmentVirtualEquipment.probeArmorRenderLayer(seen, other, () -> render(layer, seen));
        // The masks work out as follows: 9 (HEAD_BIT | 1) kept against own gives 8; 0b0111 leaves
        // out the head bit and gives 0; and the foreign probe proves nothing, so it gives 0.
        assertEquals(List.of(HEAD_BIT, 0, 0), List.of(PhantomArmorRenderLayerPolicy.provedReplayMask(HEAD_BIT | 1, own),
                PhantomArmorRenderLayerPolicy.provedReplayMask(0b0111, own), PhantomArmorRenderLayerPolicy.provedReplayMask(HEAD_BIT, foreign)));
    }

    @Test
    void aPassOutsideTheProvedMaskIsNotReplayed() {
        // The first number is the pass index and the entry holds the store slot, the equipment
        // slot and the stack.
        PhantomArmorRenderPass chest = new PhantomArmorRenderPass(0, List.of(new PhantomArmorRenderEntry(6, EquipmentSlot.CHEST, new ItemStack(chestplate))));
        PhantomArmorRenderPass head = new PhantomArmorRenderPass(1, List.of(new PhantomArmorRenderEntry(1, EquipmentSlot.HEAD, new ItemStack(goggles))));
        List<PhantomArmorRenderPass> visited = new ArrayList<>();
        // Only the head pass matches HEAD_BIT, so it is the only one visited, and the walk returns
        // true.
        assertEquals(true, PhantomArmorRenderLayerPolicy.visitMatchingPassesWhile(List.of(chest, head), HEAD_BIT, visited::add));
        assertEquals(List.of(head), visited);
        // With no pass inside the mask, nothing is visited and the walk returns false.
        assertFalse(PhantomArmorRenderLayerPolicy.visitMatchingPassesWhile(List.of(chest), HEAD_BIT, visited::add));
        // A visitor that stops the walk is not asked again.
        assertFalse(PhantomArmorRenderLayerPolicy.visitMatchingPassesWhile(List.of(head, head), HEAD_BIT, pass -> !visited.add(pass)));
        assertEquals(List.of(head, head), visited);
    }

    /** The goggles the world frame drew. */
    private static int gogglesDrawnInFrame() {
        // A full world frame is drawn with a partial tick of 1 before the target's meshes are
        // counted.
        host.input().renderFrame(1.0F);
        return gogglesDrawn();
    }

    /** The goggles drawn into the main render target: one vertex each. */
    private static int gogglesDrawn() {
        // The vertex counts of every mesh drawn with the goggles render type are added up, and
        // since each pair of goggles draws one vertex, the sum is the number of pairs.
        return host.minecraft().getMainRenderTarget().drawn().stream()
                .filter(drawn -> drawn instanceof RenderTarget.Mesh mesh && mesh.type() == gogglesDrawn)
                .mapToInt(drawn -> ((RenderTarget.Mesh) drawn).vertices().size()).sum();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void render(RenderLayer layer, Player player) {
        // The layer is drawn into a throwaway pose stack and buffer with light 0 and a partial
        // tick of 1; only the claim it makes while rendering matters here.
        layer.render(new PoseStack(), new MultiBufferSource.BufferSource(), 0, player, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F);
    }

    /** A player two blocks in front of the viewer, with (or without) the armor core worn. */
    private ServerPlayer player(String name, boolean core) {
        ServerPlayer player = host.joinPlayer(name);
        others.add(player);
        // Each extra player stands 2 blocks further along x than the previous one (2, 4, 6, ...),
        // so the viewer sees them apart.
        player.setPos(2.0 * others.size(), 0.0, 0.0);
        if (core) {
            wearArmorCore(player);
        }
        return player;
    }

    private static void wearArmorCore(ServerPlayer player) {
        // The advanced equipment core goes into curio slot 0, which is what lets stored armor be
        // drawn.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
    }

    private static Class<?> layerClass(String name) throws ClassNotFoundException {
        // The class is loaded through gogglemod's loader, so it is the lifted class and not a copy
        // from the test's own classpath.
        return Class.forName("com.example.goggles." + name, true, gogglemod);
    }

    private static Item armor(String id, ArmorItem.Type type) {
        // The material has no defence values and 0 enchantability, and Holder.direct wraps it
        // without registering it.
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
