// Stand-in for Minecraft's world creation state: the folder the new world gets.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    private final String targetFolder = "New World";

    public String getTargetFolder() {
        return targetFolder;
    }
}
