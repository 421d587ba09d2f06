package net.solvolin.phantomequipment.combat;

import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.BOW;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.SWORD;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.damage;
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
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.testhost.HostClient;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.BowDamageMode;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.DurabilityMode;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.SwordDamageMode;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketCancelPhantomSwordVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Death, log-out and a dimension change cancel a player's pending sword and bow volleys at once: the players in the
 * dimension are told to drop the sword visuals, a leaving player's phantom projectiles are removed, no further shot is fired.
 */
class PhantomCombatCancelTest {
    @TempDir
    static Path run;
    static ServerPlayer watcher;
    static int players;

    @BeforeAll
    static void start() {
        PhantomCombatFixture.start(run);
        watcher = host.joinPlayer("Watcher");
        // A sword or bow every 10 ticks.
        PhantomCombatFixture.rules(rules -> {
            rules.setPhantomSwordShotIntervalTicks(10);
            rules.setPhantomBowShotIntervalTicks(10);
            rules.setSwordDurabilityMode(DurabilityMode.PER_ITEM);
            rules.setBowDurabilityMode(DurabilityMode.PER_TRIGGER);
        });
    }

    @Test
    void deathLogOutAndDimensionChangeCancelTheVolleysAtOnce() {
        for (String cause : List.of("death", "log-out", "dimension change")) {
            ServerPlayer player = armed("Fighter" + players, 100 + players++ * 100);
            HostClient client = host.client(player);
            int mark = client.received().size();
            int watched = host.client(watcher).received().size();
            long sequence = volleys(player);
            AbstractArrow arrow = phantomArrows(player, mark).getFirst();

            switch (cause) {
                case "death" -> die(player);
                case "log-out" -> host.leave(player);
                default -> player.changeDimension(host.server().getLevel(Level.NETHER));
            }
            assertEquals(List.of(new PacketCancelPhantomSwordVisual(player.getId(), sequence)), cancels(watched), cause);
            if (cause.equals("log-out")) {
                assertTrue(arrow.isRemoved());
            }
            // The second stored bow would fire 7 ticks later.
            host.tick(20);
            assertEquals(1, phantomProjectiles(client, mark).size(), cause);
        }
    }

    @Test
    void aCancelledVolleyChargesTheWeaponsThatTookPartOnce() {
        ServerPlayer player = armed("Victim", -100);
        volleys(player);
        die(player);
        // The first sword struck, the first bow fired.
        assertEquals(List.of(1, 0), damage(player, SWORD, 2));
        assertEquals(List.of(1, 0), damage(player, BOW, 2));
        host.leave(player);
        host.tick(30);
        assertEquals(List.of(1, 0), damage(player, SWORD, 2));
        assertEquals(List.of(1, 0), damage(player, BOW, 2));
    }

    /** A player with 2 swords and 2 bows stored, both in multi mode. */
    private static ServerPlayer armed(String name, double x) {
        ServerPlayer player = fighter(name, x, PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get(), PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get());
        PhantomEquipmentCombatSettings settings = player.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS).copy();
        settings.setSwordDamageMode(SwordDamageMode.MULTI);
        settings.setBowDamageMode(BowDamageMode.MULTI);
        player.setData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS, settings);
        store(player, SWORD, PhantomCombatFixture.sword, 2);
        store(player, BOW, PhantomCombatFixture.bow, 2);
        return player;
    }

    /**
     * The player shoots a target and hits it in melee: the first stored bow fires 3 ticks later (its arrow is put on the
     * ground behind the player), the first stored sword strikes 8 ticks after the hit; the second bow and sword would follow
     * 10 ticks after the first. Returns the swords' visual sequence, 10 ticks after the hit.
     */
    private static long volleys(ServerPlayer player) {
        PhantomCombatFixture.Target target = target(player, 12);
        int mark = host.client(player).received().size();
        shoot(player);
        player.attack(target);
        host.tick(3);
        AbstractArrow arrow = phantomArrows(player, mark).getFirst();
        arrow.setPos(player.getX(), 0, -2);
        arrow.setDeltaMovement(Vec3.ZERO);
        host.tick(7);
        return host.client(watcher).received(PacketPhantomWeaponVisual.class).getLast().sequenceId();
    }

    private static void die(ServerPlayer player) {
        player.hurt(new DamageSource(Holder.direct(new DamageType("generic")), null), 1000.0F);
        assertFalse(player.isAlive());
    }

    private static List<PacketCancelPhantomSwordVisual> cancels(int mark) {
        List<Object> received = host.client(watcher).received();
        return received.subList(mark, received.size()).stream()
                .filter(PacketCancelPhantomSwordVisual.class::isInstance).map(PacketCancelPhantomSwordVisual.class::cast).toList();
    }
}
