package net.solvolin.phantomequipment.compat.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.tools.ToolProvider;
import net.neoforged.fml.testhost.GameHost;

/**
 * Another mod as a second mod root (a folder with its mods.toml and classes) beside this mod's: its sources compiled
 * against the game, then the game started with it on the class path, so the coremod lifts its classes as they load.
 */
public record AnotherModRoot(GameHost host, ClassLoader classes) {
    /** The sources by class name, all in one package. */
    public static AnotherModRoot start(Path run, String modId, Map<String, String> sources) throws IOException {
        Path root = run.resolve(modId);
        Path sourceDir = Files.createDirectories(root.resolve("src"));
        List<String> arguments = new ArrayList<>(List.of("--release", "21", "-classpath", System.getProperty("java.class.path"),
                "-d", root.toString()));
        for (Map.Entry<String, String> source : sources.entrySet()) {
            arguments.add(Files.writeString(sourceDir.resolve(source.getKey() + ".java"), source.getValue()).toString());
        }
        Files.writeString(Files.createDirectories(root.resolve("META-INF")).resolve("neoforge.mods.toml"),
                "modLoader=\"javafml\"\nloaderVersion=\"[1,)\"\nlicense=\"MIT\"\n[[mods]]\nmodId=\"" + modId + "\"\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(String[]::new)));

        ClassLoader testLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader classes = new URLClassLoader(new URL[] {root.toUri().toURL()}, testLoader);
        Thread.currentThread().setContextClassLoader(classes);
        try {
            return new AnotherModRoot(GameHost.start(run), classes);
        } finally {
            Thread.currentThread().setContextClassLoader(testLoader);
        }
    }
}
