// Stand-in for FML's mod description: its id, and the name shown for it (its mods.toml displayName, else its id).
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    default String getDisplayName() {
        return getModId();
    }
}
