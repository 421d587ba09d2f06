// Stand-in for FML's mod file info: the mods (ids and display names) that one file declares, and the file itself.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModFileInfo {
    private final ModFile file;
    private final List<IModInfo> mods;

    public ModFileInfo(Path root, List<String> modIds) {
        this(root, modIds, modIds);
    }

    /** The mods with the display names their mods.toml gives them (the same order as the ids). */
    public ModFileInfo(Path root, List<String> modIds, List<String> displayNames) {
        this.file = new ModFile(root);
        this.mods = IntStream.range(0, modIds.size()).<IModInfo>mapToObj(i -> new ModInfo(modIds.get(i), displayNames.get(i))).toList();
    }

    private record ModInfo(String getModId, String getDisplayName) implements IModInfo {
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public ModFile getFile() {
        return file;
    }
}
