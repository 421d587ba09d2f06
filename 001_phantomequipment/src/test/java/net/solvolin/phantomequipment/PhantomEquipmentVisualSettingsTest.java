/*
 * Sends a player's visual settings through the update packet and checks the stored attachment and
 * the state sync that follows. Identical settings are not stored again. The first 20 updates in a
 * window count against the limit, so a real change after them waits for the next window. Oversize
 * NBT is rejected both when the packet is built and when it is decoded.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player's visual settings are stored and synced; repeats are ignored, 20 per 20 ticks, at most 30720 bytes. */
class PhantomEquipmentVisualSettingsTest {
    @TempDir
    Path run;

    @Test
    void storesThePlayersVisualSettingsWithinItsLimits() {
        GameHost host = GameHost.start(run);
        ServerPlayer player = host.joinPlayer("Alex");
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        settings.setSwordTrailMode(PhantomEquipmentRules.SwordTrailMode.HEAVY);
        settings.setBowVisualMode(PhantomEquipmentRules.BowVisualMode.COMET);
        // This first send both stores the settings and triggers a sync. Comparing fingerprints
        // checks content, not identity.
        host.client(player).send(new PacketUpdatePhantomVisualSettings(settings));
        PhantomEquipmentVisualSettings stored = player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS);
        assertEquals(settings.fingerprint(), stored.fingerprint());
        PacketSyncPhantomEquipmentState synced = host.client(player).received(PacketSyncPhantomEquipmentState.class).getLast();
        assertEquals(settings.fingerprint(), synced.visualSettings().fingerprint());

        // These 19 identical resends plus the first send make 20 in this window. None of them
        // replaces the stored object.
        for (int i = 0; i < 19; i++) {
            host.client(player).send(new PacketUpdatePhantomVisualSettings(settings));
        }
        assertSame(stored, player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS));
        settings.setBowRenderScalePercent(150);
        // This is the 21st update in the window, so the real change to 150 is dropped. After the
        // 20 ticks below, the same packet applies.
        host.client(player).send(new PacketUpdatePhantomVisualSettings(settings));
        assertSame(stored, player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS));
        host.tick(20);
        host.client(player).send(new PacketUpdatePhantomVisualSettings(settings));
        assertEquals(150, player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS).bowRenderScalePercent());

        CompoundTag oversize = new CompoundTag();
        for (int i = 0; i < 4; i++) {
            oversize.putString("Text" + i, "x".repeat(8000));
        }
        // Four strings of 8000 characters come to at least 32000 bytes, over the 30720 limit, so
        // the constructor throws before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> host.client(player).send(new PacketUpdatePhantomVisualSettings(oversize)));
        // The NBT is written straight onto a buffer, skipping the constructor. Decoding still
        // throws DecoderException, so the limit also holds on the receiving side.
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), host.server().registryAccess(), ConnectionType.NEOFORGE);
        wire.writeNbt(oversize);
        assertTrue(wire.readableBytes() > 30720);
        assertThrows(DecoderException.class, () -> PacketUpdatePhantomVisualSettings.STREAM_CODEC.decode(wire));
    }
}
