// Stand-in for FML's mod description: its id, and the name shown for it (the stand-in shows the id).
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    default String getDisplayName() {
        return getModId();
    }
}
