// Stand-in for FML's mod file: one root (folder or jar) on disk.
package net.neoforged.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;
import java.nio.file.Path;

public final class ModFile {
    private final SecureJar secureJar;

    public ModFile(Path root) {
        this.secureJar = () -> root;
    }

    public SecureJar getSecureJar() {
        return secureJar;
    }
}
