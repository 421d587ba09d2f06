// Stand-in for FML's mod list: the mods that were found and loaded, and their containers.
package net.neoforged.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static volatile ModList instance;

    private final List<IModInfo> mods;
    private final Map<String, ModContainer> containers;

    private ModList(List<IModInfo> mods, Map<String, ModContainer> containers) {
        this.mods = List.copyOf(mods);
        this.containers = Map.copyOf(containers);
    }

    /** Host side: the list of the loaded mods. */
    public static ModList of(List<IModInfo> mods, Map<String, ModContainer> containers) {
        instance = new ModList(mods, containers);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
