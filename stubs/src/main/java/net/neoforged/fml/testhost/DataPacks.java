// Stand-in host: the data-pack loading the game does at server start. Binds the tags of every registry from
// data/<ns>/tags/<registry>/<path>.json, posts TagsUpdatedEvent, and hands Curios the slot types
// data/<ns>/curios/entities/*.json give players.
package net.neoforged.fml.testhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.ISlotType;

/**
 * Reads the JSON files under each root's data folder, keyed by id, and uses them to bind every
 * built-in registry's tags, post TagsUpdatedEvent, and then hand Curios the slot types that
 * assignment files give to the player entity.
 */
final class DataPacks {
    private DataPacks() {}

    static void load(List<Path> roots) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            bindTags(registry, roots);
        }
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        loadCurioSlots(roots);
    }

    /** The world's own data packs: the folders under <world>/datapacks. */
    static Stream<Path> worldPacks(Path world) {
        Path packs = world.resolve("datapacks");
        if (!Files.isDirectory(packs)) {
            return Stream.empty();
        }
        try (Stream<Path> list = Files.list(packs)) {
            return list.filter(Files::isDirectory).sorted().toList().stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every JSON file under data/<ns>/<folder>/, by its id "ns:path-without-.json". */
    private static Map<ResourceLocation, JsonObject> files(List<Path> roots, String folder) {
        Map<ResourceLocation, JsonObject> files = new LinkedHashMap<>();
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.toList()) {
                    Path dir = namespace.resolve(folder);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path file : walk.filter(path -> path.toString().endsWith(".json")).toList()) {
                            String path = dir.relativize(file).toString().replace('\\', '/');
                            String ns = namespace.getFileName().toString().replace("/", "");
                            try (Reader reader = Files.newBufferedReader(file)) {
                                // A file with the same id in a later root replaces the earlier one
                                // whole, and "replace" is never read. Vanilla instead merges a
                                // tag's entries from all packs unless a file sets "replace": true.
                                files.put(ResourceLocation.fromNamespaceAndPath(ns, path.substring(0, path.length() - 5)),
                                        JsonParser.parseReader(reader).getAsJsonObject());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }

    private static <T> void bindTags(Registry<T> registry, List<Path> roots) {
        Map<ResourceLocation, JsonObject> tagFiles = files(roots, "tags/" + registry.key().location().getPath());
        for (ResourceLocation tag : tagFiles.keySet()) {
            Set<Holder.Reference<T>> members = new LinkedHashSet<>();
            collect(registry, tagFiles, tag, members, new HashSet<>());
            registry.bindTag(TagKey.create(registry.key(), tag), members);
        }
    }

    /** Adds the tag's entries: "ns:id", "#ns:tag", or {"id": ..., "required": false} for entries that may be missing. */
    private static <T> void collect(Registry<T> registry, Map<ResourceLocation, JsonObject> tagFiles, ResourceLocation tag,
            Set<Holder.Reference<T>> members, Set<ResourceLocation> visiting) {
        JsonObject file = tagFiles.get(tag);
        if (file == null || !visiting.add(tag)) {
            return;
        }
        for (JsonElement value : file.getAsJsonArray("values")) {
            boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                    || value.getAsJsonObject().get("required").getAsBoolean();
            String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (entry.startsWith("#")) {
                collect(registry, tagFiles, ResourceLocation.parse(entry.substring(1)), members, visiting);
            } else {
                var holder = registry.getHolder(ResourceLocation.parse(entry));
                if (holder.isPresent()) {
                    members.add(holder.get());
                } else if (required) {
                    throw new IllegalStateException("Tag " + tag + " names unknown entry " + entry);
                }
            }
        }
    }

    private static void loadCurioSlots(List<Path> roots) {
        Map<ResourceLocation, JsonObject> slots = files(roots, "curios/slots");
        List<ISlotType> playerSlots = new ArrayList<>();
        for (JsonObject assignment : files(roots, "curios/entities").values()) {
            boolean players = false;
            for (JsonElement entity : assignment.getAsJsonArray("entities")) {
                players |= ResourceLocation.parse(entity.getAsString()).equals(ResourceLocation.withDefaultNamespace("player"));
            }
            for (JsonElement slot : players ? assignment.getAsJsonArray("slots") : new com.google.gson.JsonArray()) {
                String identifier = slot.getAsString();
                JsonObject definition = slots.entrySet().stream().filter(e -> e.getKey().getPath().equals(identifier))
                        .map(Map.Entry::getValue).findFirst()
                        .orElseThrow(() -> new IllegalStateException("Curios slot " + identifier + " has no definition"));
                playerSlots.add(new SlotType(identifier, definition.has("size") ? definition.get("size").getAsInt() : 1));
            }
        }
        CuriosApi.setPlayerSlotTypes(playerSlots);
    }

    private record SlotType(String getIdentifier, int getSize) implements ISlotType {
    }
}
