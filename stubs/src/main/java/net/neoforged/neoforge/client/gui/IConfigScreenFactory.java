// Stand-in for NeoForge's config screen factory: the screen the mods list opens for a mod's "Config" button, found as the
// extension the mod registered on its ModContainer.
package net.neoforged.neoforge.client.gui;

import java.util.Optional;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);

    /** The factory the mod registered, if it did. */
    static Optional<IConfigScreenFactory> getForMod(IModInfo selectedMod) {
        return ModList.get().getModContainerById(selectedMod.getModId())
                .flatMap(container -> container.getCustomExtension(IConfigScreenFactory.class));
    }
}
