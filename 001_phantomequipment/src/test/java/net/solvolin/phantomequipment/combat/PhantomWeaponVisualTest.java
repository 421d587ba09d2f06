/*
 * Checks which players are sent PacketPhantomWeaponVisual and PacketPhantomProjectileVisual. Each
 * test triggers a volley or a shot, then moves a second player into or out of range of the
 * attacker, the target or the arrow, and asserts whether that player receives a replay. start()
 * sets the rules once with unlimited duplicate swords, so several stacks of one sword item can all
 * be stored. The last test fills the visual packet past its size budget and checks which swords
 * are still drawn.
 */
package net.solvolin.phantomequipment.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Players are told to draw the flying phantom swords and arrows; one who starts watching later gets those still
 * in flight. Players track each other within 512 blocks, the dummies within 32; each test plays far from the others.
 */
class PhantomWeaponVisualTest {
    @TempDir
    static Path run;
    /**
     * One server for all tests, so each test works around its own X coordinate.
     */
    static GameHost host;
    /**
     * The longbow uses a different namespace from the held bow, so the stored bow counts as
     * another mod's item.
     */
    static Item sword, bow, longbow;
    static EntityType<Dummy> dummyType;

    /**
     * A bare LivingEntity that serves as a target or a bystander to watch.
     */
    static final class Dummy extends LivingEntity {
        Dummy(EntityType<Dummy> type, Level level) {
            super(type, level);
        }
    }

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        sword = item("testmod:sword", new SwordItem(new Item.Properties()));
        bow = item("testmod:bow", new BowItem(new Item.Properties().durability(384)));
        longbow = item("bowmod:longbow", new BowItem(new Item.Properties().durability(384)));
        // Registered below as testmod:dummy before any test spawns one.
        dummyType = new EntityType<>(0.6F, 1.8F, 2);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "dummy"), dummyType);
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // Without this rule the four stacks of the same sword in the budget test might not all
        // count.
        rules.setDuplicatePolicy(PhantomEquipmentKind.SWORD, PhantomEquipmentRules.DuplicatePolicy.UNLIMITED);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    @Test
    void aPlayerWhoStartsWatchingTheAttackerGetsTheSwordsStillInFlight() {
        ServerPlayer alex = player("Alex", 0.0, PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get());
        PhantomEquipmentApi.storage(alex).setStackInSlot(PhantomEquipmentKind.SWORD.start(), new ItemStack(sword));
        Dummy target = dummy(0.0, 2.0);
        // Bob starts 2000 blocks from Alex, far beyond the 512-block player tracking range.
        ServerPlayer bob = player("Bob", 2000.0, null);
        host.tick(20);

        // The swords launch, and Alex, who watches himself, gets the visual right away.
        alex.attack(target);
        PacketPhantomWeaponVisual sent = host.client(alex).received(PacketPhantomWeaponVisual.class).getLast();
        assertEquals(List.of(true), sent.renderEnabled());
        assertTrue(sent.visualItems().getFirst().is(sword));
        // Bob is out of range and gets nothing at launch.
        assertEquals(List.of(), host.client(bob).received(PacketPhantomWeaponVisual.class));
        // One tick passes so the swords are in flight before Bob moves closer.
        host.tick(1);
        bob.setPos(100.0, 0.0, 0.0);
        host.tick(1);
        // After moving within range, Bob gets exactly one replay, with the original sequence id.
        assertEquals(List.of(sent.sequenceId()), host.client(bob).received(PacketPhantomWeaponVisual.class).stream()
                .map(PacketPhantomWeaponVisual::sequenceId).toList());
    }

    @Test
    void aPlayerWhoStartsWatchingAPhantomArrowGetsItsVisual() {
        ServerPlayer archer = player("Archer", -3000.0, PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get());
        PhantomEquipmentApi.storage(archer).setStackInSlot(PhantomEquipmentKind.BOW.start(), new ItemStack(longbow));
        // The player holds a bow and draws it, while the stored longbow supplies the phantom shot.
        archer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(bow));
        archer.getInventory().add(new ItemStack(Items.ARROW, 16));
        // A dummy 15 blocks ahead on +Z gives the stored bow something to fire at.
        dummy(-3000.0, 15.0);
        ServerPlayer bob = player("Bobby", 2000.0, null);
        host.tick(1);

        // The bow is drawn for 20 ticks and then released, as a full-charge shot.
        archer.getMainHandItem().use(archer.level(), archer, InteractionHand.MAIN_HAND);
        host.tick(20);
        archer.releaseUsingItem();
        // The test waits up to ten ticks for the phantom arrow's visual, since it may come a few
        // ticks after the release.
        for (int tick = 0; tick < 10 && host.client(archer).received(PacketPhantomProjectileVisual.class).isEmpty(); tick++) {
            host.tick(1);
        }
        PacketPhantomProjectileVisual sent = host.client(archer).received(PacketPhantomProjectileVisual.class).getFirst();
        // The packet carries the arrow's entity id, which lets the test find where the arrow is
        // now.
        Arrow phantom = (Arrow) host.server().overworld().getEntity(sent.projectileId());
        assertEquals(List.of(), host.client(bob).received(PacketPhantomProjectileVisual.class));
        // Bob is placed 10 blocks from the arrow so he starts tracking it.
        bob.setPos(phantom.getX() + 10.0, 0.0, phantom.getZ());
        host.tick(1);
        // The replay must equal the packet the archer received.
        assertEquals(List.of(sent), host.client(bob).received(PacketPhantomProjectileVisual.class));
    }

    @Test
    void swordsAreReplayedOnlyWhileInFlightAndOnlyToWatchersOfTheAttackerOrTarget() {
        ServerPlayer dave = player("Dave", 1000.0, PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get());
        PhantomEquipmentApi.storage(dave).setStackInSlot(PhantomEquipmentKind.SWORD.start(), new ItemStack(sword));
        // A dummy 2 blocks ahead is the target; a second dummy at x 1600 is only a bystander.
        Dummy target = dummy(1000.0, 2.0);
        dummy(1600.0, 0.0);
        ServerPlayer carol = player("Carol", 2000.0, null);
        host.tick(20);

        dave.attack(target);
        host.tick(1);
        // Watching only a bystander, 600 blocks from Dave.
        carol.setPos(1600.0, 0.0, 5.0);
        host.tick(1);
        assertEquals(List.of(), host.client(carol).received(PacketPhantomWeaponVisual.class));
        // Forty ticks later the volley is over.
        host.tick(40);
        // Carol is now within 100 blocks of Dave, but nothing is in flight, so nothing is
        // replayed.
        carol.setPos(1100.0, 0.0, 0.0);
        host.tick(1);
        assertEquals(List.of(), host.client(carol).received(PacketPhantomWeaponVisual.class));
    }

    @Test
    void aVisualPacketOverItsBudgetHalvesTheSwordsItDrawsFromARotatingStart() {
        ServerPlayer steve = player("Steve", 5000.0, PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get());
        // Four different swords of about 340 KB each: 1.36 MB of items, over the packet's 900 KB.
        for (int i = 0; i < 4; i++) {
            ItemStack heavy = new ItemStack(sword);
            // Each sword carries a different number of arrows (10_000 + i), so the four stacks are
            // different items and the test can tell which one was sent.
            heavy.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(Collections.nCopies(10_000 + i, new ItemStack(Items.ARROW))));
            PhantomEquipmentApi.storage(steve).setStackInSlot(PhantomEquipmentKind.SWORD.start() + i, heavy);
        }
        Dummy target = dummy(5000.0, 2.0);
        host.tick(20);

        steve.attack(target);
        PacketPhantomWeaponVisual sent = host.client(steve).received(PacketPhantomWeaponVisual.class).getLast();
        // All four swords still count toward the total, even though only some are drawn.
        assertEquals(4, sent.totalWeaponCount());
        // The rotating start is the sequence id mod 4.
        int first = (int) (sent.sequenceId() % 4);
        for (int i = 0; i < 4; i++) {
            // A sword is kept if it falls within the two slots after the start, wrapping around.
            // With sequence id 7 the start is 3, so swords 3 and 0 are kept and 1 and 2 are
            // dropped.
            boolean kept = Math.floorMod(i - first, 4) < 2;
            assertEquals(kept, sent.renderEnabled().get(i), "sword " + i);
            ItemStack drawn = sent.visualItems().get(i);
            // Dropped swords are sent as empty stacks; kept ones keep their full arrow list.
            assertEquals(kept ? 10_000 + i : 0, drawn.isEmpty() ? 0 : drawn.get(DataComponents.CHARGED_PROJECTILES).items().size());
        }
    }

    /** A player at (x, 0, 0) wearing the core, if any. */
    private static ServerPlayer player(String name, double x, Item core) {
        ServerPlayer player = host.joinPlayer(name);
        player.setPos(x, 0.0, 0.0);
        // A null core makes a plain onlooker with no phantom equipment.
        if (core != null) {
            CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                    .getStacks().setStackInSlot(0, new ItemStack(core));
        }
        return player;
    }

    private static Dummy dummy(double x, double z) {
        // Unlike the other test class's helper, this one places dummies at absolute overworld
        // coordinates.
        Dummy target = new Dummy(dummyType, host.server().overworld());
        target.setPos(x, 0.0, z);
        host.server().overworld().addFreshEntity(target);
        return target;
    }

    private static Item item(String id, Item item) {
        // Registers the item under the given namespaced id and returns it for use in a field.
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
