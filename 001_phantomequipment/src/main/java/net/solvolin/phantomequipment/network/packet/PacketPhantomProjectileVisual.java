/*
 * Carries data for drawing a Phantom projectile: entity id, projectile UUID, expiry game time,
 * render scale percent, bow visual mode and a render flag. The compact constructor normalizes
 * values built in code by clamping or defaulting them. read is strict instead, rejecting any
 * out-of-range field rather than adjusting it. write and read use the same field order, so a
 * change to one must be matched in the other. handle defers to the main thread and hands the
 * packet to the client bridge.
 */
package net.solvolin.phantomequipment.network.packet;

import java.util.Objects;
import java.util.UUID;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.PhantomEquipmentClientPacketBridge;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketPhantomProjectileVisual(int entityId, UUID projectileId, long expireGameTime,
                                            int renderScalePercent,
                                            PhantomEquipmentRules.BowVisualMode visualMode,
                                            boolean renderEnabled) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketPhantomProjectileVisual> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "phantom_projectile_visual")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PacketPhantomProjectileVisual> STREAM_CODEC =
            StreamCodec.of(PacketPhantomProjectileVisual::write, PacketPhantomProjectileVisual::read);

    /**
     * Values built in code are repaired rather than refused: a negative entity id or expiry
     * becomes 0, the scale goes through the shared weapon-visual clamp, and a null mode becomes
     * SPECTRAL. Only a null UUID throws.
     */
    public PacketPhantomProjectileVisual {
        entityId = Math.max(0, entityId);
        projectileId = Objects.requireNonNull(projectileId, "projectileId");
        expireGameTime = Math.max(0L, expireGameTime);
        renderScalePercent = PacketPhantomWeaponVisual.clampRenderScalePercent(renderScalePercent);
        // write calls visualMode.wireId(), so defaulting the mode here keeps encoding from hitting
        // a null.
        visualMode = visualMode == null ? PhantomEquipmentRules.BowVisualMode.SPECTRAL : visualMode;
    }

    public static void handle(PacketPhantomProjectileVisual packet, IPayloadContext context) {
        context.enqueueWork(() -> PhantomEquipmentClientPacketBridge.handleProjectileVisual(packet));
    }

    private static void write(RegistryFriendlyByteBuf buffer, PacketPhantomProjectileVisual packet) {
        buffer.writeVarInt(packet.entityId);
        // writeUUID writes the UUID as two longs, a fixed 16 bytes.
        buffer.writeUUID(packet.projectileId);
        buffer.writeVarLong(packet.expireGameTime);
        buffer.writeVarInt(packet.renderScalePercent);
        buffer.writeVarInt(packet.visualMode.wireId());
        buffer.writeBoolean(packet.renderEnabled);
    }

    private static PacketPhantomProjectileVisual read(RegistryFriendlyByteBuf buffer) {
        int entityId = buffer.readVarInt();
        // Decoded values are checked here, before the constructor could clamp them, so a malformed
        // packet fails decoding instead of being accepted with altered values.
        if (entityId < 0) {
            throw new IllegalArgumentException("Invalid phantom projectile entity id: " + entityId);
        }

        UUID projectileId = buffer.readUUID();
        long expireGameTime = buffer.readVarLong();
        if (expireGameTime < 0L) {
            throw new IllegalArgumentException("Invalid phantom projectile expiry: " + expireGameTime);
        }

        int renderScalePercent = buffer.readVarInt();
        // The bounds are the constants shared with the weapon visual packet.
        if (renderScalePercent < PacketPhantomWeaponVisual.MIN_RENDER_SCALE_PERCENT
                || renderScalePercent > PacketPhantomWeaponVisual.MAX_RENDER_SCALE_PERCENT) {
            throw new IllegalArgumentException("Invalid phantom projectile render scale percent: " + renderScalePercent);
        }

        int visualModeId = buffer.readVarInt();
        // An unknown wire id gives null here, which becomes a decode failure. As a result, the
        // constructor's SPECTRAL default is never reached from this path.
        PhantomEquipmentRules.BowVisualMode visualMode = PhantomEquipmentRules.BowVisualMode.fromWireId(visualModeId);
        if (visualMode == null) {
            throw new IllegalArgumentException("Invalid phantom projectile visual mode: " + visualModeId);
        }

        // The boolean is the last field in the layout and has no range to check.
        boolean renderEnabled = buffer.readBoolean();
        // Trailing bytes mean the payload does not match this layout.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Unexpected trailing phantom projectile visual data");
        }

        return new PacketPhantomProjectileVisual(
                entityId,
                projectileId,
                expireGameTime,
                renderScalePercent,
                visualMode,
                renderEnabled
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
