package net.solvolin.phantomequipment.combat;

import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.BOW;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.fighter;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.host;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.phantomArrows;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.phantomProjectiles;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.shoot;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.store;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The projectiles of stored bows can't be picked up and expire; at most 256 per player and 2048 in all are alive. */
class PhantomProjectileLifecycleTest {
    @TempDir
    static Path run;
    /** A bow whose release looses 32 slow arrows at once: they fall short and lie on the ground until they expire, 43 ticks later. */
    static Item volleyBow;

    @BeforeAll
    static void start() {
        PhantomCombatFixture.start(run);
        volleyBow = PhantomCombatFixture.register("volley_bow", new BowItem(new Item.Properties()) {
            @Override
            public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
                for (int i = 0; i < 32; i++) {
                    Arrow arrow = new Arrow(level, entity, new ItemStack(Items.ARROW), stack);
                    arrow.shoot(0, 0, 1, 0.5F, 0.0F);
                    level.addFreshEntity(arrow);
                }
            }
        });
    }

    @Test
    void phantomArrowsCannotBePickedUpAndAreRemovedWhenTheyExpire() {
        PhantomCombatFixture.rules(rules -> { });
        ServerPlayer archer = fighter("Archer", 0, PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get());
        store(archer, BOW, PhantomCombatFixture.bow, 2);
        target(archer, 12);
        int mark = host.client(archer).received().size();
        shoot(archer);
        // The stored bows fire 3 ticks after the hit.
        host.tick(3);
        List<AbstractArrow> arrows = phantomArrows(archer, mark);
        assertEquals(2, arrows.size());
        // A short flight: they live the shortest lifetime, 28 ticks from now.
        long expiry = host.client(archer).received(PacketPhantomProjectileVisual.class).getLast().expireGameTime();
        assertEquals(host.server().overworld().getGameTime() + 28, expiry);

        int ammo = ammo(archer);
        Arrow plain = new Arrow(archer.level(), archer, new ItemStack(Items.ARROW), ItemStack.EMPTY);
        archer.level().addFreshEntity(plain);
        for (AbstractArrow arrow : arrows) {
            assertEquals(AbstractArrow.Pickup.DISALLOWED, arrow.pickup);
            // Taking the owner again would allow a player's arrow to be picked up.
            arrow.setOwner(archer);
            assertEquals(AbstractArrow.Pickup.DISALLOWED, arrow.pickup);
            arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        }
        // All three fall to the ground by the archer, who touches them: only the plain arrow is taken.
        for (AbstractArrow arrow : List.of(arrows.get(0), arrows.get(1), plain)) {
            arrow.setPos(archer.getX() + 0.5, 0.2, archer.getZ());
            arrow.setDeltaMovement(new Vec3(0, -0.5, 0));
        }
        host.tick(3);
        assertTrue(plain.isRemoved());
        assertEquals(ammo + 1, ammo(archer));
        for (AbstractArrow arrow : arrows) {
            assertFalse(arrow.isRemoved());
            assertEquals(AbstractArrow.Pickup.DISALLOWED, arrow.pickup);
        }

        host.tick((int) (expiry - host.server().overworld().getGameTime()));
        assertFalse(arrows.getFirst().isRemoved());
        host.tick(1);
        assertTrue(arrows.stream().allMatch(AbstractArrow::isRemoved));
    }

    @Test
    void aPlayerHasAtMost256PhantomProjectilesAndAllPlayersAtMost2048UntilTheyExpire() {
        PhantomCombatFixture.rules(rules -> {
            rules.setMaxBowSlots(9);
            rules.setCoreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.ADVANCED, 9);
        });
        List<ServerPlayer> archers = new ArrayList<>();
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            ServerPlayer archer = fighter("Volley" + i, 100 + i * 100, PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get());
            // Eight players with 9 x 32 arrows stored, the ninth with 32.
            store(archer, BOW, volleyBow, i < 8 ? 9 : 1);
            target(archer, 12);
            archers.add(archer);
            marks.add(host.client(archer).received().size());
        }
        // Eight of the first player's stored bows fire at once, 3 ticks after the hit; the ninth, a tick later, finds no room.
        shoot(archers.getFirst());
        host.tick(4);
        assertEquals(256, phantomProjectiles(host.client(archers.getFirst()), marks.getFirst()).size());
        // The others' together fill the room left for all players.
        shoot(archers.subList(1, 9).toArray(ServerPlayer[]::new));
        host.tick(4);
        int others = 0;
        for (int i = 1; i < 9; i++) {
            int count = phantomProjectiles(host.client(archers.get(i)), marks.get(i)).size();
            assertTrue(count <= 256);
            others += count;
        }
        assertEquals(2048 - 256, others);

        // Expired projectiles give their room back: the others' have by the time this volley is due.
        ServerPlayer last = archers.getLast();
        host.tick(20);
        int mark = host.client(last).received().size();
        shoot(last);
        host.tick(3);
        assertEquals(32, phantomProjectiles(host.client(last), mark).size());
    }

    private static int ammo(ServerPlayer player) {
        return IntStream.range(0, player.getInventory().getContainerSize()).mapToObj(player.getInventory()::getItem)
                .filter(stack -> stack.is(Items.ARROW)).mapToInt(ItemStack::getCount).sum();
    }
}
