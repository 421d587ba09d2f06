/*
 * Carries a client's rule edit to the server, aimed at either the global or the world
 * configuration, together with management settings, a clear-override flag and the revision numbers
 * the client last saw. Encoding validates the rules tag, writes the fields in one fixed order and
 * then measures the encoded size. Decoding reads the same order back, bounds each enum ordinal and
 * rejects trailing bytes. On the server, handle runs on the main thread and checks the sender, the
 * permission for the target and the rate limiter before passing the edit and the expected
 * revisions to PhantomEquipmentRuleService.
 */
package net.solvolin.phantomequipment.network.packet;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRuleService;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.PhantomEquipmentNetworkLimits;
import net.solvolin.phantomequipment.network.PhantomEquipmentPacketRateLimiter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketUpdatePhantomEquipmentRules(
        PhantomEquipmentConfig.ConfigTarget target,
        CompoundTag rulesTag,
        PhantomEquipmentConfig.ManagementSettings management,
        boolean clearWorldOverride,
        boolean expectedWorldOverride,
        long expectedWorldRevision,
        long expectedGlobalRevision) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PacketUpdatePhantomEquipmentRules> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "phantom_equipment", "update_phantom_equipment_rules"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PacketUpdatePhantomEquipmentRules> STREAM_CODEC =
            StreamCodec.of(PacketUpdatePhantomEquipmentRules::write, PacketUpdatePhantomEquipmentRules::read);

    /**
     * Null fields fall back to the world target, default rules and default management, so write
     * never meets a null; the tag is copied so later edits to the caller's tag cannot change the
     * payload.
     */
    public PacketUpdatePhantomEquipmentRules {
        target = target == null ? PhantomEquipmentConfig.ConfigTarget.WORLD : target;
        rulesTag = rulesTag == null ? new PhantomEquipmentRules().save() : rulesTag.copy();
        management = management == null ? PhantomEquipmentConfig.ManagementSettings.defaults() : management;
    }

    /**
     * Serializes a rules object into the tag form the record stores; null rules become a default
     * PhantomEquipmentRules.
     */
    public PacketUpdatePhantomEquipmentRules(
            PhantomEquipmentConfig.ConfigTarget target,
            PhantomEquipmentRules rules,
            PhantomEquipmentConfig.ManagementSettings management,
            boolean clearWorldOverride,
            boolean expectedWorldOverride,
            long expectedWorldRevision,
            long expectedGlobalRevision) {
        this(target, (rules == null ? new PhantomEquipmentRules() : rules).save(), management,
                clearWorldOverride, expectedWorldOverride, expectedWorldRevision, expectedGlobalRevision);
    }

    /**
     * Parses the stored tag again on every call, so each call yields a separately built rules
     * object.
     */
    public PhantomEquipmentRules rules() {
        return PhantomEquipmentRules.load(rulesTag);
    }

    public static void handle(PacketUpdatePhantomEquipmentRules packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Payloads whose context player is not a ServerPlayer are silently dropped.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // GLOBAL is tested first, so for a global target clearWorldOverride is ignored, and
            // only this branch uses the management settings.
            if (packet.target == PhantomEquipmentConfig.ConfigTarget.GLOBAL) {
                if (!PhantomEquipmentRuleService.canPlayerEditGlobal(player)) return;
                // The rate limiter is reached only after the permission check passes, so a sender
                // without permission never calls it.
                if (!PhantomEquipmentPacketRateLimiter.allowAuthorizedRuleUpdate(player)) return;
                PhantomEquipmentRuleService.replaceGlobal(
                        player,
                        packet.rules(),
                        packet.management,
                        packet.expectedGlobalRevision);
            } else if (packet.clearWorldOverride) {
                if (!PhantomEquipmentRuleService.canPlayerEditWorld(player)) return;
                if (!PhantomEquipmentPacketRateLimiter.allowAuthorizedRuleUpdate(player)) return;
                PhantomEquipmentRuleService.clearWorldOverride(
                        player,
                        packet.expectedWorldOverride,
                        packet.expectedWorldRevision,
                        packet.expectedGlobalRevision);
            } else {
                if (!PhantomEquipmentRuleService.canPlayerEditWorld(player)) return;
                if (!PhantomEquipmentPacketRateLimiter.allowAuthorizedRuleUpdate(player)) return;
                PhantomEquipmentRuleService.replaceWorld(
                        player,
                        packet.rules(),
                        packet.expectedWorldOverride,
                        packet.expectedWorldRevision,
                        packet.expectedGlobalRevision);
            }
        });
    }

    private static void write(RegistryFriendlyByteBuf buffer, PacketUpdatePhantomEquipmentRules packet) {
        // The size is measured from this starting index, so bytes already in the buffer do not
        // count against the limit.
        int start = buffer.writerIndex();
        // Validation runs before anything is written, so a rejected tag throws while the buffer is
        // still untouched.
        PhantomEquipmentNetworkLimits.validateRulesTag(packet.rulesTag);
        // Enums travel as ordinals, and read must consume the fields in exactly this order;
        // reordering enum constants changes their values on the wire.
        buffer.writeVarInt(packet.target.ordinal());
        buffer.writeNbt(packet.rulesTag);
        buffer.writeVarInt(packet.management.editMode().ordinal());
        buffer.writeVarInt(packet.management.worldEditPermissionLevel());
        buffer.writeVarInt(packet.management.globalEditPermissionLevel());
        buffer.writeVarInt(packet.management.createWorldConfigMode().ordinal());
        buffer.writeBoolean(packet.clearWorldOverride);
        buffer.writeBoolean(packet.expectedWorldOverride);
        buffer.writeVarLong(packet.expectedWorldRevision);
        buffer.writeVarLong(packet.expectedGlobalRevision);
        int encodedBytes = buffer.writerIndex() - start;
        // This check runs after the bytes are written, so an oversized payload throws with the
        // writer index already advanced.
        if (encodedBytes > PhantomEquipmentNetworkLimits.MAX_RULE_UPDATE_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Phantom Equipment rule update exceeds 30720 bytes");
        }
    }

    private static PacketUpdatePhantomEquipmentRules read(RegistryFriendlyByteBuf buffer) {
        // The whole remaining buffer is bounded before any field is parsed; an empty buffer (0
        // bytes) fails the lower bound.
        int packetBytes = buffer.readableBytes();
        if (packetBytes < 1 || packetBytes > PhantomEquipmentNetworkLimits.MAX_RULE_UPDATE_PAYLOAD_BYTES) {
            throw new IllegalArgumentException(
                    "Invalid Phantom Equipment rule update size: " + packetBytes);
        }
        PhantomEquipmentConfig.ConfigTarget target = enumValue(
                PhantomEquipmentConfig.ConfigTarget.values(), buffer.readVarInt(), "configuration target");
        CompoundTag tag = PhantomEquipmentNetworkLimits.readRulesTag(buffer);
        PhantomEquipmentConfig.ConfigEditMode editMode = enumValue(
                PhantomEquipmentConfig.ConfigEditMode.values(), buffer.readVarInt(), "edit mode");
        // Permission levels are read as raw varints and passed to ManagementSettings without a
        // range check here.
        int worldPermissionLevel = buffer.readVarInt();
        int globalPermissionLevel = buffer.readVarInt();
        PhantomEquipmentConfig.CreateWorldConfigMode createWorldMode = enumValue(
                PhantomEquipmentConfig.CreateWorldConfigMode.values(),
                buffer.readVarInt(),
                "create-world mode");
        PhantomEquipmentConfig.ManagementSettings management = new PhantomEquipmentConfig.ManagementSettings(
                editMode,
                worldPermissionLevel,
                globalPermissionLevel,
                createWorldMode);
        boolean clearWorldOverride = buffer.readBoolean();
        boolean expectedWorldOverride = buffer.readBoolean();
        long expectedWorldRevision = buffer.readVarLong();
        long expectedGlobalRevision = buffer.readVarLong();
        // Any byte left after the last revision means the layout does not match write, so decoding
        // fails rather than ignoring it.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Unexpected trailing Phantom Equipment rule-update data");
        }
        return new PacketUpdatePhantomEquipmentRules(
                target,
                tag,
                management,
                clearWorldOverride,
                expectedWorldOverride,
                expectedWorldRevision,
                expectedGlobalRevision);
    }

    /**
     * Maps a wire ordinal back to an enum constant, for example ordinal 1 of a two-value array
     * returns values[1], while 2 or -1 throws.
     */
    private static <T> T enumValue(T[] values, int ordinal, String description) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("Invalid Phantom Equipment " + description + " ordinal: " + ordinal);
        }
        return values[ordinal];
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
