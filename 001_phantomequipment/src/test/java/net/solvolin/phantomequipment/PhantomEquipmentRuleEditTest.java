/*
 * Starts a host with an operator and a permissionless guest and drives world rule edits through
 * the update packet, reading the effective sword slot count after each one. Every edit names the
 * world and global revisions it was based on. An edit that matches is applied and raises the world
 * revision by one, while an older one gets a stale-edit chat message and a fresh state sync. The
 * last steps exercise the edit limit per 20-tick window.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomEquipmentRules;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Operators edit the world's rules in game; others are refused, stale edits get the current config, 4 edits per 20 ticks. */
class PhantomEquipmentRuleEditTest {
    @TempDir
    Path run;

    @Test
    void operatorsEditTheWorldRulesAgainstTheCurrentRevision() {
        GameHost host = GameHost.start(run);
        ServerPlayer op = host.joinPlayer("Op", 2);
        ServerPlayer guest = host.joinPlayer("Guest");
        PhantomEquipmentRulesSavedData data = PhantomEquipmentRulesSavedData.get(host.server());
        long global = PhantomEquipmentConfig.globalRevision();

        // The guest joined without a permission level, so its edit is dropped and no override is
        // created.
        host.client(guest).send(edit(6, false, 0, global));
        assertFalse(data.hasWorldOverride());
        // Based on revision 0, which matches the fresh world, so it applies: sword slots become 6
        // and the world revision goes from 0 to 1.
        host.client(op).send(edit(6, false, 0, global));
        assertEquals(6, swordSlots(host));
        assertEquals(1, data.worldRevision());

        int syncs = host.client(op).received(PacketSyncPhantomEquipmentState.class).size();
        // Still claims revision 0 while the world is at 1. It is refused, the slots stay 6, and
        // exactly one extra sync carries revision 1 so the client can rebase.
        host.client(op).send(edit(7, false, 0, global));
        assertEquals(6, swordSlots(host));
        assertEquals(Language.getInstance().getOrDefault("message.phantom_equipment.config.stale_edit"),
                host.client(op).received(ClientboundSystemChatPacket.class).getLast().content().getString());
        List<PacketSyncPhantomEquipmentState> sent = host.client(op).received(PacketSyncPhantomEquipmentState.class);
        assertEquals(syncs + 1, sent.size());
        assertEquals(1, sent.getLast().worldRevision());

        // Two edits of this window are used; two more pass and the fifth waits for the next window.
        host.client(op).send(edit(8, true, 1, global));
        host.client(op).send(edit(9, true, 2, global));
        // This fifth edit is dropped and the revision stays 3. That is why the identical packet,
        // resent after 20 ticks, still matches and applies.
        host.client(op).send(edit(10, true, 3, global));
        assertEquals(9, swordSlots(host));
        host.tick(20);
        host.client(op).send(edit(10, true, 3, global));
        assertEquals(10, swordSlots(host));
    }

    /**
     * Starts from the external rules, so the sword slot count is the only field that differs from
     * the global file. The edit never asks to clear.
     */
    private static PacketUpdatePhantomEquipmentRules edit(int swordSlots, boolean override, long worldRevision, long globalRevision) {
        PhantomEquipmentRules rules = PhantomEquipmentConfig.externalRules();
        rules.setMaxSwordSlots(swordSlots);
        return new PacketUpdatePhantomEquipmentRules(PhantomEquipmentConfig.ConfigTarget.WORLD, rules, null,
                false, override, worldRevision, globalRevision);
    }

    private static int swordSlots(GameHost host) {
        // The effective view includes the world override when one exists, so this reads what the
        // edits produced.
        return PhantomEquipmentConfig.effectiveRulesView(host.server()).maxSwordSlots();
    }
}
