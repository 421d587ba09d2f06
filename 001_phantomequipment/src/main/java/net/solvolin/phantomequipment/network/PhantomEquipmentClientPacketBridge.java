/*
 * Static forwarding methods pass each client-bound packet to whichever ClientHandler was
 * registered last. Until register is called, the NO_OP handler drops every packet without effect.
 * The player-taking variants forward the player exactly as received.
 */
package net.solvolin.phantomequipment.network;

import java.util.Objects;

import net.solvolin.phantomequipment.network.packet.PacketCancelPhantomSwordVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomArmorAppearance;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentStackFragment;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import net.minecraft.world.entity.player.Player;

/** Routes client-bound packets to one registered client handler. */
public final class PhantomEquipmentClientPacketBridge {
    /**
     * volatile so that a handler registered on one thread is seen by threads dispatching packets.
     * A later register replaces the earlier handler outright.
     */
    private static volatile ClientHandler handler = ClientHandler.NO_OP;

    private PhantomEquipmentClientPacketBridge() {
    }

    public static void register(ClientHandler clientHandler) {
        // A null handler throws NullPointerException here, so the dispatch methods never need a
        // null check.
        handler = Objects.requireNonNull(clientHandler, "clientHandler");
    }

    public static void handleState(Player player, PacketSyncPhantomEquipmentState packet) {
        handler.handleState(player, packet);
    }

    public static void handleStackFragment(Player player, PacketSyncPhantomEquipmentStackFragment packet) {
        handler.handleStackFragment(player, packet);
    }

    public static void handleArmorAppearance(Player player, PacketSyncPhantomArmorAppearance packet) {
        handler.handleArmorAppearance(player, packet);
    }

    public static void handleWeaponVisual(PacketPhantomWeaponVisual packet) {
        handler.handleWeaponVisual(packet);
    }

    public static void handleProjectileVisual(PacketPhantomProjectileVisual packet) {
        handler.handleProjectileVisual(packet);
    }

    public static void handleSwordVisualCancellation(PacketCancelPhantomSwordVisual packet) {
        handler.handleSwordVisualCancellation(packet);
    }

    /**
     * Every method has an empty default, so an implementation overrides only the packets it
     * handles, and NO_OP is the interface with nothing overridden.
     */
    public interface ClientHandler {
        ClientHandler NO_OP = new ClientHandler() {
        };

        default void handleState(Player player, PacketSyncPhantomEquipmentState packet) {
        }

        default void handleStackFragment(Player player, PacketSyncPhantomEquipmentStackFragment packet) {
        }

        default void handleArmorAppearance(Player player, PacketSyncPhantomArmorAppearance packet) {
        }

        default void handleWeaponVisual(PacketPhantomWeaponVisual packet) {
        }

        default void handleProjectileVisual(PacketPhantomProjectileVisual packet) {
        }

        default void handleSwordVisualCancellation(PacketCancelPhantomSwordVisual packet) {
        }
    }
}
