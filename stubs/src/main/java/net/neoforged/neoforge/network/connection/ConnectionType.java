// Stand-in for NeoForge's connection type; the in-process link is a NeoForge connection.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    NEOFORGE
}
