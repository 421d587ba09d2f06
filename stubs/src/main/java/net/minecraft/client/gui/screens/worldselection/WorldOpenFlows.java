// Stand-in for Minecraft's world open flows: a new world is created in a folder of the saves and opened by the game the
// client runs in (the host's: a new server on the folder).
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Consumer;

public class WorldOpenFlows {
    private final Consumer<String> createAndOpen;

    /** Host side: what creating and opening the world in a folder does. */
    public WorldOpenFlows(Consumer<String> createAndOpen) {
        this.createAndOpen = createAndOpen;
    }

    public void createFreshLevel(String levelId) {
        createAndOpen.accept(levelId);
    }
}
