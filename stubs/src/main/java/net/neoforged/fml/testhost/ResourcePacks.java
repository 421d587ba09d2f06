// Stand-in host: the client's resources, which the game reloads at start and on F3+T: the mods' own (their assets/),
// then each resource pack folder under <run folder>/resourcepacks, in name order (all of them enabled). Each reload runs
// the client reload listeners the mods registered over them.
package net.neoforged.fml.testhost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.LoadingModList;

final class ResourcePacks implements ResourceManager {
    private final List<Path> roots;

    private ResourcePacks(List<Path> roots) {
        this.roots = roots;
    }

    static void reload(List<PreparableReloadListener> listeners, Path runDir) {
        Stream<Path> mods = LoadingModList.get().getModFiles().stream().map(file -> file.getFile().getSecureJar().getRootPath());
        // The isDirectory filter drops zip files under resourcepacks, whereas the game also reads
        // packs stored as zips.
        ResourcePacks resources = new ResourcePacks(Stream.concat(mods, list(runDir.resolve("resourcepacks")).filter(Files::isDirectory).sorted()).toList());
        // Each listener reloads synchronously on the calling thread and gets only the resource
        // manager, whereas the game runs its listeners through a preparation barrier on background
        // and main-thread executors.
        listeners.forEach(listener -> listener.reload(resources));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        for (Path root : roots) {
            list(root.resolve("assets")).forEach(namespace -> walk(namespace.resolve(path)).forEach(file -> {
                String relative = path + "/" + namespace.resolve(path).relativize(file).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(), relative);
                if (filter.test(id)) {
                    found.put(id, new Resource(file));
                }
            }));
        }
        return found;
    }

    private static Stream<Path> list(Path dir) {
        if (!Files.isDirectory(dir)) {
            return Stream.empty();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.toList().stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Stream<Path> walk(Path dir) {
        if (!Files.isDirectory(dir)) {
            return Stream.empty();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).toList().stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
