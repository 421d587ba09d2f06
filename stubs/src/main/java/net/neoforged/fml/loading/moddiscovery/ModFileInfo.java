// Stand-in for FML's mod file info: the mods (ids) that one file declares, and the file itself.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.List;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModFileInfo {
    private final ModFile file;
    private final List<IModInfo> mods;

    public ModFileInfo(Path root, List<String> modIds) {
        this.file = new ModFile(root);
        this.mods = modIds.stream().<IModInfo>map(id -> () -> id).toList();
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public ModFile getFile() {
        return file;
    }
}
