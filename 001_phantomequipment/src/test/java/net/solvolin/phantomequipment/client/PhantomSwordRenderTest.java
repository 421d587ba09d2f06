/*
 * Checks the phantom swords drawn after a charged melee hit: their flight toward the target, their
 * removal, the handling of a replayed visual, and the striker's trail and scale settings. Setup
 * registers a sword item and a dummy type, and joins a viewer player. Each test creates its own
 * striker at a different x, wearing the advanced phantom sword core with the sword stored, and
 * spawns a dummy 6 blocks ahead of it. After 20 ticks the striker attacks, one tick passes, and
 * the test renders frames and counts the item draws of the sword stack. Each test removes its
 * striker at the end with host.leave, so its swords are not drawn in later tests.
 */
package net.solvolin.phantomequipment.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** A sword visual packet draws the phantom swords flying to the target over the next frames; the cancel stops them. */
class PhantomSwordRenderTest {
    @TempDir
    static Path run;
    static GameHost host;
    static Item sword;
    /**
     * The dummy's type, with a 0.6 by 1.8 block box.
     */
    static final EntityType<Dummy> DUMMY = new EntityType<>(0.6F, 1.8F, 2);
    static ServerPlayer viewer;

    /** A mob that takes the hits; the client is not sent it (its type has no factory), so swords fly to the packet's point. */
    static final class Dummy extends LivingEntity {
        Dummy(Level level) {
            super(DUMMY, level);
        }
    }

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        sword = new SwordItem(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "sword"), sword);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "dummy"), DUMMY);
        viewer = host.joinPlayer("Viewer");
    }

    @Test
    void theSwordsFlyToTheTargetOverTheFramesAndTheCancelStopsThem() {
        ServerPlayer striker = striker("Striker", 2.0);
        Dummy target = dummy(2.0, 6.0);
        // Twenty ticks before the attack make it a charged hit, which is what sends the swords.
        host.tick(20);
        striker.attack(target);
        host.tick(1);
        // Points at the middle of the dummy's height. seen adjusts only y, so this relies on the
        // viewer's camera standing at x = 0, z = 0.
        Vector3f targetSeen = seen(2.0, target.getBbHeight() / 2.0, 6.0);
        float start = swordDrawn(frame()).position().distance(targetSeen);
        host.tick(5);
        float later = swordDrawn(frame()).position().distance(targetSeen);
        // Five ticks later the sword must be more than a block closer to the target than it was in
        // the first frame.
        assertTrue(later < start - 1.0F, start + " then " + later);

        host.leave(striker);
        // After the striker leaves, the next frame draws no sword.
        assertEquals(List.of(), swords(frame()));
    }

    @Test
    void aReplayedVisualDrawsItsSwordOnceOnlyWithin64BlocksAndNotAfterTheFlight() {
        ServerPlayer striker = striker("Replayer", -2.0);
        Dummy target = dummy(-2.0, 6.0);
        host.tick(20);
        striker.attack(target);
        host.tick(1);
        // The viewer goes out of sight and comes back: the server sends the visual again, and it is drawn once.
        viewer.setPos(2000.0, 0.0, 0.0);
        host.tick(1);
        viewer.setPos(0.0, 0.0, 0.0);
        host.tick(1);
        List<PacketPhantomWeaponVisual> received = host.client(viewer).received(PacketPhantomWeaponVisual.class);
        // The last two visuals carry the same sequence id, so the client treats them as one
        // replayed visual.
        assertEquals(received.getLast().sequenceId(), received.get(received.size() - 2).sequenceId());
        // swordDrawn asserts that exactly one sword is drawn, even though two packets arrived.
        swordDrawn(frame());

        // From 100 blocks away nothing; after the flight nothing.
        host.minecraft().player.setPos(0.0, 0.0, -100.0);
        assertEquals(List.of(), swords(frame()));
        host.minecraft().player.setPos(0.0, 0.0, 0.0);
        // Thirteen more ticks bring the total to 16 after the attack, which is past the end of the
        // flight.
        host.tick(13);
        assertEquals(List.of(), swords(frame()));
        host.leave(striker);
    }

    @Test
    void theStrikersTrailModeAndSwordScaleShapeWhatIsDrawn() {
        ServerPlayer striker = striker("Stylist", 4.0);
        Dummy target = dummy(4.0, 6.0);
        host.tick(20);
        striker.attack(target);
        host.tick(1);
        List<RenderTarget.Drawn> plain = frame();
        // At the default scale of 100 % the sword's pose scales by 0.5.
        assertEquals(0.5F, swordDrawn(plain).pose().getScale(new Vector3f()).x, 1.0E-4F);
        assertTrue(plain.stream().anyMatch(PhantomSwordRenderTest::isTrail));

        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        // Turning the trail off and doubling the scale should remove the dragon-ray meshes and
        // give a pose scale of 1.0, twice the default 0.5.
        settings.setSwordTrailMode(PhantomEquipmentRules.SwordTrailMode.OFF);
        settings.setSwordRenderScalePercent(200.0);
        host.client(striker).send(new PacketUpdatePhantomVisualSettings(settings));
        // Twenty ticks let the new settings reach the server and recharge the attack before the
        // second hit.
        host.tick(20);
        striker.attack(target);
        host.tick(1);
        List<RenderTarget.Drawn> styled = frame();
        assertEquals(1.0F, swordDrawn(styled).pose().getScale(new Vector3f()).x, 1.0E-4F);
        assertTrue(styled.stream().noneMatch(PhantomSwordRenderTest::isTrail));
        host.leave(striker);
    }

    private static boolean isTrail(RenderTarget.Drawn drawn) {
        // A trail is any mesh drawn with the dragon-ray render type.
        return drawn instanceof RenderTarget.Mesh mesh && mesh.type() == RenderType.dragonRays();
    }

    /** A player at (x, 0, 0) wearing the sword core, a sword stored. */
    private static ServerPlayer striker(String name, double x) {
        ServerPlayer player = host.joinPlayer(name);
        player.setPos(x, 0.0, 0.0);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get()));
        PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.SWORD.start(), new ItemStack(sword));
        return player;
    }

    /**
     * Spawns the dummy on the server's overworld at ground level.
     */
    private static Dummy dummy(double x, double z) {
        Dummy dummy = new Dummy(host.server().overworld());
        dummy.setPos(x, 0.0, z);
        host.server().overworld().addFreshEntity(dummy);
        return dummy;
    }

    /** A point as the viewer's camera sees it. */
    private static Vector3f seen(double x, double y, double z) {
        // Only y is shifted by the eye height; x and z are used as they are, because the camera
        // sits at the origin.
        return new Vector3f((float) x, (float) (y - host.minecraft().player.getEyeY()), (float) z);
    }

    private static List<RenderTarget.Drawn> frame() {
        // Renders at partial tick 0.5, which places drawn positions midway between two ticks.
        host.input().renderFrame(0.5F);
        return host.minecraft().getMainRenderTarget().drawn();
    }

    private static List<RenderTarget.Item> swords(List<RenderTarget.Drawn> drawn) {
        // Keeps the item draws whose stack is the test sword, leaving out everything else in the
        // frame.
        return drawn.stream().filter(RenderTarget.Item.class::isInstance).map(RenderTarget.Item.class::cast)
                .filter(item -> item.stack().is(sword)).toList();
    }

    private static RenderTarget.Item swordDrawn(List<RenderTarget.Drawn> drawn) {
        List<RenderTarget.Item> swords = swords(drawn);
        // Exactly one sword must be drawn; a duplicate or a missing sword fails with the message
        // "swords drawn".
        assertEquals(1, swords.size(), "swords drawn");
        return swords.getFirst();
    }
}
