// Stand-in for FML's list of the mod files found at launch; the stand-in host hands it the files.
package net.neoforged.fml.loading;

import java.util.List;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    private static volatile LoadingModList instance;

    private final List<ModFileInfo> modFiles;

    private LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
    }

    /** Called by the host once it has found the mod files; replaces any earlier list. */
    public static LoadingModList of(List<ModFileInfo> modFiles) {
        LoadingModList list = new LoadingModList(modFiles);
        instance = list;
        return list;
    }

    public static LoadingModList get() {
        LoadingModList list = instance;
        if (list == null) {
            throw new IllegalStateException("No mod files have been loaded");
        }
        return list;
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }
}
