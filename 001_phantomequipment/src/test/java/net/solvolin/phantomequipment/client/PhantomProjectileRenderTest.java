/*
 * Checks how a phantom arrow is drawn once the stored bow has loosed it, under different visual
 * settings. Setup starts a game host and registers a target type and two bows. The archer wears
 * the advanced phantom bow core, has the longbow in the first bow storage slot, holds the other
 * bow and carries arrows. Each test calls shoot, which sends fresh settings, fires the held bow at
 * a new target and waits for the projectile visual packet. It then renders a frame with frame and
 * filters the drawn meshes with near. The archer and the host are shared by both tests, but each
 * shot sends a complete new set of settings, so earlier edits do not carry over.
 */
package net.solvolin.phantomequipment.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** A projectile visual packet changes how the phantom arrow it names is drawn. */
class PhantomProjectileRenderTest {
    /**
     * Target's type, with a 0.6 by 1.8 block box; it is registered in start before any Target is
     * spawned.
     */
    static final EntityType<Target> TARGET = new EntityType<>(0.6F, 1.8F, 8);
    /**
     * near compares render types with ==, so this matches only if the renderer draws the arrow
     * with this very instance.
     */
    static final RenderType ARROW_MODEL = RenderType.entityCutout(ResourceLocation.withDefaultNamespace("textures/entity/arrow.png"));
    /**
     * JUnit makes one directory for the whole class, and the host keeps its game files there.
     */
    @TempDir
    static Path run;
    static GameHost host;
    static ServerPlayer archer;

    /** A mob 12 blocks in front of the archer (a new one for each shot) that the real arrow hits, which looses the stored bow. */
    static final class Target extends LivingEntity {
        Target(Level level) {
            super(TARGET, level);
        }
    }

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "target"), TARGET);
        // The held bow and the stored bow are different items, so the shot itself uses the held
        // one.
        Item bow = register("testmod:bow", new BowItem(new Item.Properties().durability(384)));
        Item longbow = register("bowmod:longbow", new BowItem(new Item.Properties().durability(384)));
        archer = host.joinPlayer("Archer");
        // The Curios slot must exist; orElseThrow fails the setup instead of letting the tests run
        // without a core.
        CuriosApi.getCuriosInventory(archer).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get()));
        // BOW.start() is the first bow slot of the phantom storage, which is the slot that
        // setSlotVisible hides in the second test.
        PhantomEquipmentApi.storage(archer).setStackInSlot(PhantomEquipmentKind.BOW.start(), new ItemStack(longbow));
        archer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(bow));
        // The held bow needs arrows in the inventory before it can be drawn and loosed.
        archer.getInventory().add(new ItemStack(Items.ARROW, 64));
    }

    @Test
    void aRiftVisualDrawsShardsWhereThePhantomArrowIsInsteadOfItsModel() {
        Entity phantom = shoot(settings -> settings.setBowVisualMode(PhantomEquipmentRules.BowVisualMode.RIFT));
        List<RenderTarget.Drawn> drawn = frame();
        // In rift mode no vertex of the plain arrow model lies within a block of the phantom
        // arrow.
        assertEquals(List.of(), near(drawn, ARROW_MODEL, phantom));
        assertTrue(near(drawn, RenderType.dragonRays(), phantom).size() > 0);
    }

    @Test
    void theModelTakesTheRenderScaleSpectralTintsItAHiddenBowsArrowIsNotDrawnAndFarOffRiftIsPlain() {
        Entity spectral = shoot(settings -> settings.setBowRenderScalePercent(150.0));
        List<RenderTarget.Drawn> drawn = frame();
        List<Vector3f> model = near(drawn, ARROW_MODEL, spectral);
        // The plain model contributes exactly four vertices near the arrow.
        assertEquals(4, model.size());
        // 0.75 is the spacing of the first two vertices at 150 %, which is 0.5 scaled by 1.5.
        assertEquals(0.75F, model.get(1).x - model.get(0).x, 1.0E-4F);
        RenderType tinted = RenderType.entityTranslucent(ResourceLocation.withDefaultNamespace("textures/entity/arrow.png"));
        // The same four vertices are drawn again in the translucent arrow type.
        assertEquals(4, near(drawn, tinted, spectral).size());

        Entity hidden = shoot(settings -> settings.setSlotVisible(PhantomEquipmentKind.BOW, PhantomEquipmentKind.BOW.start(), false));
        // A null type makes near accept every mesh, so nothing at all may be drawn near the arrow
        // of the hidden slot.
        assertEquals(List.of(), near(frame(), null, hidden));

        // Beyond 128 blocks the rift arrow keeps its own model and draws no shards.
        Entity rift = shoot(settings -> settings.setBowVisualMode(PhantomEquipmentRules.BowVisualMode.RIFT));
        // Moves the client's camera 130 blocks away on z, which is past the 128-block limit.
        host.minecraft().player.setPos(0.0, 0.0, -130.0);
        drawn = frame();
        assertEquals(4, near(drawn, ARROW_MODEL, rift).size());
        assertEquals(List.of(), near(drawn, RenderType.dragonRays(), rift));
        // Puts the camera back at the origin, because near and later tests assume it is there.
        host.minecraft().player.setPos(0.0, 0.0, 0.0);
    }

    /**
     * Looses the real bow with these visual settings; the client's copy of the phantom arrow the stored bow then looses,
     * a tick after its visual (the server pairs it with the client at the end of the next tick).
     */
    private static Entity shoot(Consumer<PhantomEquipmentVisualSettings> edit) {
        // A new settings object each time, so only this shot's edit differs from the defaults.
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        edit.accept(settings);
        host.client(archer).send(new PacketUpdatePhantomVisualSettings(settings));
        // A fresh target 12 blocks along z for every shot; the previous one was discarded once its
        // shot was seen.
        Target target = new Target(archer.level());
        target.setPos(0.0, 0.0, 12.0);
        archer.level().addFreshEntity(target);
        // Only packets received after this mark count, so a visual from an earlier shot cannot be
        // mistaken for this one.
        int mark = host.client(archer).received().size();
        archer.getMainHandItem().use(archer.level(), archer, InteractionHand.MAIN_HAND);
        // Holds the draw for 20 ticks before the release looses the real arrow.
        host.tick(20);
        archer.releaseUsingItem();
        // Waits at most 10 ticks for the visual packet.
        for (int tick = 0; tick < 10; tick++) {
            host.tick(1);
            List<Object> received = host.client(archer).received();
            for (Object packet : received.subList(mark, received.size())) {
                if (packet instanceof PacketPhantomProjectileVisual visual) {
                    // One more tick so the client has the entity that the visual names.
                    host.tick(1);
                    target.discard();
                    return host.minecraft().level.getEntity(visual.entityId());
                }
            }
        }
        // Reached when no projectile visual arrives within the 10 ticks.
        throw new AssertionError("no phantom arrow");
    }

    private static List<RenderTarget.Drawn> frame() {
        // Renders one frame at partial tick 1.0 and reads back everything the main render target
        // recorded.
        host.input().renderFrame(1.0F);
        return host.minecraft().getMainRenderTarget().drawn();
    }

    /** The vertices of this render type (null: any) drawn within a block of the entity, as the camera sees it. */
    private static List<Vector3f> near(List<RenderTarget.Drawn> drawn, RenderType type, Entity entity) {
        // Drawn vertices are relative to the camera, so the entity's position is shifted the same
        // way before distances are compared.
        Vec3 relative = entity.position().subtract(host.minecraft().gameRenderer.getMainCamera().getPosition());
        Vector3f seen = new Vector3f((float) relative.x, (float) relative.y, (float) relative.z);
        return drawn.stream().filter(RenderTarget.Mesh.class::isInstance).map(RenderTarget.Mesh.class::cast)
                .filter(mesh -> type == null || mesh.type() == type).flatMap(mesh -> mesh.vertices().stream())
                .filter(vertex -> vertex.distance(seen) <= 1.0F).toList();
    }

    private static Item register(String id, Item item) {
        // ResourceLocation.parse splits an id such as "bowmod:longbow" into the bowmod namespace
        // and the longbow path.
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
