/*
 * Registers each packet type with its stream codec and static handle method while handling
 * RegisterPayloadHandlersEvent. All types go through one registrar bound to PROTOCOL_VERSION. Six
 * payloads that carry client requests (open, close, page change, combat mode, rules and visual
 * settings) use playToServer. Six sync and visual payloads use playToClient. The direction chosen
 * here fixes which side may send each packet and which side runs its handle method.
 */
package net.solvolin.phantomequipment.network;

import net.solvolin.phantomequipment.network.packet.PacketCancelPhantomSwordVisual;
import net.solvolin.phantomequipment.network.packet.PacketClosePhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketPhantomEquipmentPageChange;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.solvolin.phantomequipment.network.packet.PacketSetPhantomCombatMode;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomArmorAppearance;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentStackFragment;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomEquipmentRules;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the mod's NeoForge payload handlers under a fixed protocol version. */
public final class PhantomEquipmentNetwork {
    /**
     * NeoForge compares this version between client and server when they connect. It should
     * therefore change whenever any codec registered below changes its wire layout, so that
     * mismatched builds do not exchange payloads.
     */
    public static final String PROTOCOL_VERSION = "32";

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered on this one registrar, so all of them share the same
        // protocol version.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Serverbound: these handlers run on the server with data the client chose, which is why
        // rule and visual updates are bounded by PhantomEquipmentNetworkLimits and
        // PhantomEquipmentPacketRateLimiter.
        registrar.playToServer(
                PacketOpenPhantomEquipment.TYPE,
                PacketOpenPhantomEquipment.STREAM_CODEC,
                PacketOpenPhantomEquipment::handle
        );
        registrar.playToServer(
                PacketClosePhantomEquipment.TYPE,
                PacketClosePhantomEquipment.STREAM_CODEC,
                PacketClosePhantomEquipment::handle
        );
        registrar.playToServer(
                PacketPhantomEquipmentPageChange.TYPE,
                PacketPhantomEquipmentPageChange.STREAM_CODEC,
                PacketPhantomEquipmentPageChange::handle
        );
        registrar.playToServer(
                PacketSetPhantomCombatMode.TYPE,
                PacketSetPhantomCombatMode.STREAM_CODEC,
                PacketSetPhantomCombatMode::handle
        );
        registrar.playToServer(
                PacketUpdatePhantomEquipmentRules.TYPE,
                PacketUpdatePhantomEquipmentRules.STREAM_CODEC,
                PacketUpdatePhantomEquipmentRules::handle
        );
        registrar.playToServer(
                PacketUpdatePhantomVisualSettings.TYPE,
                PacketUpdatePhantomVisualSettings.STREAM_CODEC,
                PacketUpdatePhantomVisualSettings::handle
        );

        // Clientbound: only the server sends these, and their handle methods run on the receiving
        // client.
        registrar.playToClient(
                PacketSyncPhantomEquipmentState.TYPE,
                PacketSyncPhantomEquipmentState.STREAM_CODEC,
                PacketSyncPhantomEquipmentState::handle
        );
        registrar.playToClient(
                PacketSyncPhantomEquipmentStackFragment.TYPE,
                PacketSyncPhantomEquipmentStackFragment.STREAM_CODEC,
                PacketSyncPhantomEquipmentStackFragment::handle
        );
        registrar.playToClient(
                PacketSyncPhantomArmorAppearance.TYPE,
                PacketSyncPhantomArmorAppearance.STREAM_CODEC,
                PacketSyncPhantomArmorAppearance::handle
        );
        registrar.playToClient(
                PacketPhantomWeaponVisual.TYPE,
                PacketPhantomWeaponVisual.STREAM_CODEC,
                PacketPhantomWeaponVisual::handle
        );
        registrar.playToClient(
                PacketPhantomProjectileVisual.TYPE,
                PacketPhantomProjectileVisual.STREAM_CODEC,
                PacketPhantomProjectileVisual::handle
        );
        registrar.playToClient(
                PacketCancelPhantomSwordVisual.TYPE,
                PacketCancelPhantomSwordVisual.STREAM_CODEC,
                PacketCancelPhantomSwordVisual::handle
        );
    }

    /**
     * Not instantiable; register is the only entry point.
     */
    private PhantomEquipmentNetwork() {
    }
}
