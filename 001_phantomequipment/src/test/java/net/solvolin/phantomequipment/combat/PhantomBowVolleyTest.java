package net.solvolin.phantomequipment.combat;

import static net.solvolin.phantomequipment.combat.PhantomArcheryRange.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A charged real bow shot that hits a living target schedules the stored bows (SINGLE: after 3 ticks,
 * 8 a tick; MULTI: spaced by the shot interval; not again before the minimum interval, nor from their own arrows),
 * and each stored bow fires through its own use and release with the player's hands showing it and its ammo.
 * The explosion of a stored bow's arrow pushes no living entity.
 */
class PhantomBowVolleyTest {
    @TempDir
    static Path run;
    static Item arbalest, quietbow, bolt;

    /** A bow for the given ammo that notes what its user's hands show during its use and release. */
    static final class TestBow extends BowItem {
        final Item ammo;
        final List<String> calls = new ArrayList<>();

        TestBow(Item ammo) {
            super(new Item.Properties().durability(384));
            this.ammo = ammo;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            calls.add("use " + hands(player));
            return super.use(level, player, hand);
        }

        @Override
        public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
            calls.add("release " + (getUseDuration(stack, entity) - timeLeft) + " " + hands((Player) entity));
            super.releaseUsing(stack, level, entity, timeLeft);
        }

        @Override
        public Predicate<ItemStack> getAllSupportedProjectiles() {
            return stack -> stack.is(ammo);
        }

        private static String hands(Player player) {
            return BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).getPath() + "+"
                    + BuiltInRegistries.ITEM.getKey(player.getItemInHand(InteractionHand.OFF_HAND).getItem()).getPath();
        }
    }

    /** A bow that looses 33 arrows at once and notes which of them the level took. */
    static final class FanBow extends BowItem {
        final List<Boolean> added = new ArrayList<>();

        FanBow() {
            super(new Item.Properties());
        }

        @Override
        public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
            for (int i = 0; i < 33; i++) {
                added.add(level.addFreshEntity(new Arrow(level, entity, new ItemStack(Items.ARROW), stack)));
            }
        }
    }

    /** A bow that shoots on release without telling how long it was drawn (no arrow-loose event). */
    static class QuietBow extends BowItem {
        QuietBow() {
            super(new Item.Properties());
        }

        @Override
        public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
            Arrow arrow = arrow(level, entity, stack);
            arrow.shoot(0.0, 0.0, 1.0, 3.0F, 0.0F);
            level.addFreshEntity(arrow);
        }

        Arrow arrow(Level level, LivingEntity owner, ItemStack bow) {
            return new Arrow(level, owner, new ItemStack(Items.ARROW), bow);
        }
    }

    /** A bow of another mod whose arrows explode where they hit, instead of hurting. */
    static final class BlastBow extends QuietBow {
        @Override
        Arrow arrow(Level level, LivingEntity owner, ItemStack bow) {
            return new Arrow(level, owner, new ItemStack(Items.ARROW), bow) {
                @Override
                protected void onHitEntity(EntityHitResult result) {
                    level().explode(this, getX(), getY(), getZ(), 4.0F);
                    discard();
                }
            };
        }
    }

    @BeforeAll
    static void start() {
        open(run);
        arbalest = item("archery:arbalest", new CrossbowItem(new Item.Properties()));
        quietbow = item("archery:quietbow", new QuietBow());
        bolt = item("testmod:bolt", new Item(new Item.Properties()));
    }

    @Test
    void aChargedHitSchedulesTheStoredBowsAndAnUnderChargedOneDoesNot() {
        rules(rules -> { });
        ServerPlayer player = archer("Robin", bows("s22_", 2));

        // Drawn 10 ticks: 42%, under the 70% minimum. The arrow hits, and no stored bow fires.
        hit(shoot(player, 10));
        assertEquals(List.of(0, 0, 0, 0, 0, 0), volley(player, 6));

        hit(shoot(player, 20));
        assertEquals(List.of(0, 0, 2, 0), volley(player, 4));
    }

    @Test
    void eachStoredBowFiresThroughItsOwnUseAndReleaseWithItsAmmoInThePlayersHands() {
        rules(rules -> { });
        // The second bow shoots bolts, which the player has none of: its ammo is found in the item registry.
        List<Item> stored = List.of(item("testmod:s23_bow", new TestBow(Items.ARROW)), item("testmod:s23_boltbow", new TestBow(bolt)),
                item("testmod:s23_crossbow", new CrossbowItem(new Item.Properties())));
        ServerPlayer player = archer("Hawk", stored);

        hit(shoot(player, 20));
        assertEquals(List.of(0, 0, 3), volley(player, 3));
        assertEquals(List.of("use s23_bow+arrow", "release 20 s23_bow+arrow"), ((TestBow) stored.get(0)).calls);
        assertEquals(List.of("use s23_boltbow+bolt", "release 20 s23_boltbow+bolt"), ((TestBow) stored.get(1)).calls);
        List<Item> fired = new ArrayList<>();
        for (UUID shot : phantoms(player)) {
            Arrow arrow = (Arrow) player.serverLevel().getEntity(shot);
            assertEquals(player, arrow.getOwner());
            fired.add(arrow.getWeaponItem().getItem());
        }
        assertEquals(stored, fired);
        // The real hands, use state and ammo are back as they were: one arrow gone, for the real shot.
        assertEquals(longbow, player.getMainHandItem().getItem());
        assertFalse(player.isUsingItem());
        assertEquals(63, player.getInventory().items.get(9).getCount());
    }

    @Test
    void aStoredBowThatLoosesOver32ArrowsGetsNoneThroughAndIsPausedFor200TicksAfterThreeFailures() {
        rules(rules -> { });
        FanBow fan = item("testmod:fanbow", new FanBow());
        ServerPlayer player = archer("Fletcher", List.of(fan));

        hit(shoot(player, 20));
        host.tick(3);
        // The level took 32 of its arrows but not the 33rd, and none of the 32 is left.
        List<Boolean> added = new ArrayList<>(Collections.nCopies(32, true));
        added.add(false);
        assertEquals(added, fan.added);
        assertEquals(List.of(), player.level().getEntitiesOfClass(Arrow.class, player.getBoundingBox().inflate(8.0)));
        assertEquals(List.of(), phantoms(player));

        for (int volley = 2; volley <= 4; volley++) {
            hit(shoot(player, 20));
            host.tick(3);
        }
        assertEquals(3 * 33, fan.added.size());
        host.tick(200);
        hit(shoot(player, 20));
        host.tick(3);
        assertEquals(4 * 33, fan.added.size());
    }

    @Test
    void theMinimumChargeTakesALoadedCrossbowAsFullAndNeverPassesAnUnknownCharge() {
        rules(rules -> { });
        ServerPlayer player = archer("Bolt", bows("charge_", 1));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(arbalest));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        host.tick(25);
        player.releaseUsingItem();
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        hit(lastArrow(player));
        assertEquals(List.of(0, 0, 1), volley(player, 3));

        rules(rules -> rules.setPhantomBowMinimumChargePercent(0));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(quietbow));
        hit(shoot(player, 20));
        assertEquals(List.of(0, 0, 0, 0), volley(player, 4));
    }

    @Test
    void singleModeFiresEightBowsATickAfterThreeTicksAndMultiModeSpacesThemByTheShotInterval() {
        rules(rules -> {
            rules.setMaxBowSlots(9);
            rules.setCoreSlotCount(PhantomEquipmentKind.BOW, PhantomEquipmentTier.ADVANCED, 9);
            rules.setPhantomBowShotIntervalTicks(2);
        });
        ServerPlayer player = archer("Legolas", bows("mode_", 9));
        hit(shoot(player, 20));
        assertEquals(List.of(0, 0, 8, 1, 0), volley(player, 5));

        ServerPlayer multi = archer("Merida", bows("mode_", 3));
        multi.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS).setBowDamageMode(PhantomEquipmentRules.BowDamageMode.MULTI);
        hit(shoot(multi, 20));
        assertEquals(List.of(0, 0, 1, 0, 1, 0, 1, 0), volley(multi, 8));
    }

    @Test
    void aNewVolleyNeedsARealHitAfterTheMinimumTriggerInterval() {
        rules(rules -> { });
        ServerPlayer player = archer("Tell", bows("interval_", 2));
        hit(shoot(player, 20));
        // The volley's own arrows hit the target after the 4-tick minimum interval, and start nothing.
        List<Integer> ticks = volley(player, 10);
        assertEquals(List.of(0, 0, 2), ticks.subList(0, 3));
        assertEquals(0, ticks.subList(3, 10).stream().mapToInt(Integer::intValue).sum());
        assertTrue(phantoms(player).stream().allMatch(shot -> player.serverLevel().getEntity(shot) == null));

        rules(rules -> rules.setPhantomBowMinimumTriggerIntervalTicks(40));
        long first = hit(shoot(player, 20));
        assertEquals(List.of(0, 0, 2), volley(player, 3));
        long second = hit(shoot(player, 20));
        assertTrue(second - first < 40);
        assertEquals(0, volley(player, 20).stream().mapToInt(Integer::intValue).sum());

        assertTrue(hit(shoot(player, 20)) - first >= 40);
        assertEquals(List.of(0, 0, 2), volley(player, 3));
    }

    @Test
    void theExplosionOfAStoredBowsArrowPushesNoLivingEntityWhereAPlainArrowsExplosionDoes() {
        rules(rules -> { });
        Item blastBow = item("blastmod:blast_bow", new BlastBow());
        ServerPlayer player = archer("Bomber", List.of(blastBow));
        hit(shoot(player, 20));
        // A bystander a block beside the target that the stored bow's arrow hits next.
        Dummy bystander = new Dummy(player.level());
        bystander.setPos(player.getX() + 1.0, 0.0, 5.0);
        player.level().addFreshEntity(bystander);
        host.tick(10);
        assertEquals(1, phantoms(player).size());
        assertNull(player.serverLevel().getEntity(phantoms(player).getFirst()));
        assertEquals(Vec3.ZERO, bystander.getDeltaMovement());

        // The same bow held: its arrow hits a new dummy in the target's place, and the explosion pushes the bystander away.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(blastBow));
        hit(shoot(player, 20));
        assertTrue(bystander.getDeltaMovement().x > 0.1);
    }

    /** The phantom projectiles that appeared in each of the next ticks. */
    private static List<Integer> volley(ServerPlayer player, int ticks) {
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            int before = phantoms(player).size();
            host.tick(1);
            counts.add(phantoms(player).size() - before);
        }
        return counts;
    }

    /** The phantom projectiles the player was told of (a watcher that starts tracking one is told again). */
    private static List<UUID> phantoms(ServerPlayer player) {
        return host.client(player).received(PacketPhantomProjectileVisual.class).stream().map(PacketPhantomProjectileVisual::projectileId).distinct().toList();
    }

    /** The arrow-shooting test bows named prefix0, prefix1, ..., registered on first use. */
    private static List<Item> bows(String prefix, int count) {
        List<Item> bows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("testmod", prefix + i);
            bows.add(BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : item(id.toString(), new TestBow(Items.ARROW)));
        }
        return bows;
    }
}
