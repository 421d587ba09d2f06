/*
 * Checks that stored swords and bows which joined a volley lose durability by each DurabilityMode,
 * and that the client receives the new damage. It reuses PhantomCombatFixture's server and
 * helpers. Each test loops over the three modes, and for each it sets the rule, makes a new player
 * 100 blocks further along X, stores three weapons, records how many packets the client has so
 * far, and triggers the volley. assertWorn then compares the stacks' damage on the server with the
 * damage reported in PacketSyncPhantomEquipmentState packets that arrived after that mark.
 */
package net.solvolin.phantomequipment.combat;

import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.BOW;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.SWORD;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.damage;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.fighter;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.host;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.shoot;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.store;
import static net.solvolin.phantomequipment.combat.PhantomCombatFixture.target;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.server.level.ServerPlayer;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.DurabilityMode;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stored swords and bows that took part in a volley wear by the durability mode, and the client is told. */
class PhantomWeaponDurabilityTest {
    /**
     * Both tests go through the modes in this order, and assertWorn switches on the same three
     * values.
     */
    private static final List<DurabilityMode> MODES = List.of(DurabilityMode.NONE, DurabilityMode.PER_TRIGGER, DurabilityMode.PER_ITEM);

    @TempDir
    static Path run;
    /**
     * Shared by both tests and bumped for each player, so names and X offsets never repeat.
     */
    static int players;

    @BeforeAll
    static void start() {
        // The fixture owns the server and registrations; this class only passes it the temp
        // directory.
        PhantomCombatFixture.start(run);
    }

    @Test
    void storedSwordsThatStruckWearByTheModeAndTheStoreIsSynced() {
        for (DurabilityMode mode : MODES) {
            // The rule is replaced for each mode before that round's player is made.
            PhantomCombatFixture.rules(rules -> rules.setSwordDurabilityMode(mode));
            ServerPlayer player = fighter("Fencer" + players, players++ * 100, PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get());
            store(player, SWORD, PhantomCombatFixture.sword, 3);
            PhantomCombatFixture.Target target = target(player, 12);
            // The target is moved two blocks ahead of the player at z 2 so the melee swing reaches
            // it.
            target.setPos(player.getX(), 0, 2);
            // The twenty ticks recharge the attack so the hit is charged and launches the volley.
            host.tick(20);
            // Packets received before this point, such as syncs from storing the swords, are left
            // out of the check.
            int mark = host.client(player).received().size();
            player.attack(target);
            host.tick(20);
            assertWorn(mode, player, SWORD, mark);
        }
    }

    @Test
    void storedBowsThatFiredWearByTheModeOnceTheVolleyEndsAndTheStoreIsSynced() {
        for (DurabilityMode mode : MODES) {
            PhantomCombatFixture.rules(rules -> rules.setBowDurabilityMode(mode));
            ServerPlayer player = fighter("Archer" + players, players++ * 100, PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get());
            store(player, BOW, PhantomCombatFixture.bow, 3);
            // This target is left where the fixture places it; shoot() aims the player's shot.
            target(player, 12);
            int mark = host.client(player).received().size();
            shoot(player);
            // The stored bows fire 3 ticks after the hit; the client is told a tick later.
            host.tick(5);
            assertWorn(mode, player, BOW, mark);
        }
    }

    /** None wears nothing, per trigger one weapon by 1, per item each by 1; the client's copy of the store follows. */
    private static void assertWorn(DurabilityMode mode, ServerPlayer player, int first, int mark) {
        // These are the damage values of the three stored slots that start at first.
        List<Integer> damage = damage(player, first, 3);
        switch (mode) {
            case NONE -> assertEquals(List.of(0, 0, 0), damage);
            // The list is sorted because the test does not fix which single weapon wears; on
            // failure the message shows the unsorted list.
            case PER_TRIGGER -> assertEquals(List.of(0, 0, 1), damage.stream().sorted().toList(), damage::toString);
            default -> assertEquals(List.of(1, 1, 1), damage);
        }
        // The expected map lists only slots that took damage, so a sync for an unworn slot would
        // make the comparison fail.
        Map<Integer, Integer> worn = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            if (damage.get(i) > 0) {
                worn.put(first + i, damage.get(i));
            }
        }
        assertEquals(worn, synced(player, mark), mode::toString);
    }

    /** The damage of each stored stack the client was sent since the mark, by slot. */
    private static Map<Integer, Integer> synced(ServerPlayer player, int mark) {
        List<Object> received = host.client(player).received();
        // Only packets after the mark count. When a slot is synced more than once, the merge keeps
        // the later value: 0 followed by 1 ends as 1.
        return received.subList(mark, received.size()).stream()
                .filter(PacketSyncPhantomEquipmentState.class::isInstance).map(PacketSyncPhantomEquipmentState.class::cast)
                .flatMap(packet -> packet.stacks().stream())
                .collect(Collectors.toMap(PacketSyncPhantomEquipmentState.SlotStack::slot, stack -> stack.stack().getDamageValue(), (first, last) -> last));
    }
}
