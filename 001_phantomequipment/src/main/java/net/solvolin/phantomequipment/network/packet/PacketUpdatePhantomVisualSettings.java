/*
 * Carries a player's visual settings from client to server as an NBT tag and stores them on that
 * player. Encoding validates the tag and bounds its encoded size; decoding relies on
 * PhantomEquipmentNetworkLimits to read the tag and then rejects trailing bytes. On the server,
 * handle rate-limits the sender, skips the update when the settings fingerprint is unchanged, and
 * otherwise replaces the player's PHANTOM_VISUAL_SETTINGS attachment and asks PhantomEquipmentSync
 * to propagate the change.
 */
package net.solvolin.phantomequipment.network.packet;

import net.solvolin.phantomequipment.armor.PhantomEquipmentSync;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.PhantomEquipmentNetworkLimits;
import net.solvolin.phantomequipment.network.PhantomEquipmentPacketRateLimiter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketUpdatePhantomVisualSettings(CompoundTag settingsTag) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PacketUpdatePhantomVisualSettings> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "phantom_equipment", "update_phantom_visual_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PacketUpdatePhantomVisualSettings> STREAM_CODEC =
            StreamCodec.of(PacketUpdatePhantomVisualSettings::write, PacketUpdatePhantomVisualSettings::read);

    /**
     * A null tag becomes the default settings' saved form, and any other tag is copied, so the
     * payload never shares a tag with its caller.
     */
    public PacketUpdatePhantomVisualSettings {
        settingsTag = settingsTag == null
                ? new PhantomEquipmentVisualSettings().save()
                : settingsTag.copy();
    }

    /**
     * Null settings are replaced by a default PhantomEquipmentVisualSettings before saving.
     */
    public PacketUpdatePhantomVisualSettings(PhantomEquipmentVisualSettings settings) {
        this((settings == null ? new PhantomEquipmentVisualSettings() : settings).save());
    }

    public PhantomEquipmentVisualSettings settings() {
        return PhantomEquipmentVisualSettings.load(settingsTag);
    }

    public static void handle(PacketUpdatePhantomVisualSettings packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The sender check and the rate limit both come before the tag is parsed into
            // settings.
            if (!(context.player() instanceof ServerPlayer player)
                    || !PhantomEquipmentPacketRateLimiter.allowVisualUpdate(player)) {
                return;
            }
            PhantomEquipmentVisualSettings requested = packet.settings();
            PhantomEquipmentVisualSettings current =
                    player.getData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS);
            // Equal fingerprints mean nothing changed, so the attachment is left alone and no sync
            // is triggered.
            if (current.fingerprint().equals(requested.fingerprint())) return;
            // A copy is stored so the attachment does not share an object with the decoded
            // request.
            player.setData(PhantomEquipmentAttachments.PHANTOM_VISUAL_SETTINGS, requested.copy());
            PhantomEquipmentSync.syncIfChanged(player);
        });
    }

    private static void write(
            RegistryFriendlyByteBuf buffer, PacketUpdatePhantomVisualSettings packet) {
        int start = buffer.writerIndex();
        // The tag is validated before any byte is written; the size check afterwards covers only
        // the bytes this payload added.
        PhantomEquipmentNetworkLimits.validateVisualSettingsTag(packet.settingsTag);
        buffer.writeNbt(packet.settingsTag);
        int encodedBytes = buffer.writerIndex() - start;
        if (encodedBytes > PhantomEquipmentNetworkLimits.MAX_VISUAL_UPDATE_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Phantom Equipment visual settings exceed 30720 bytes");
        }
    }

    private static PacketUpdatePhantomVisualSettings read(RegistryFriendlyByteBuf buffer) {
        // Reading and bounding the tag are left to readVisualSettingsTag; this method adds only
        // the trailing-byte check.
        CompoundTag tag = PhantomEquipmentNetworkLimits.readVisualSettingsTag(buffer);
        if (buffer.isReadable()) {
            throw new IllegalArgumentException(
                    "Unexpected trailing Phantom Equipment visual-settings data");
        }
        return new PacketUpdatePhantomVisualSettings(tag);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
