// Stand-in for the jar handle of a mod file: the stand-in host's mods are folders or jars on disk.
package cpw.mods.jarhandling;

import java.nio.file.Path;

public interface SecureJar {
    Path getRootPath();
}
