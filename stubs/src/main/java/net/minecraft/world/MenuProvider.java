// Stand-in for Minecraft's menu provider: the title and the server's menu for a screen to open.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component getDisplayName();

    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);

    /** NeoForge: whether opening this menu over another one closes the other on the client first. */
    default boolean shouldTriggerClientSideContainerClosingOnOpen() {
        return true;
    }
}
