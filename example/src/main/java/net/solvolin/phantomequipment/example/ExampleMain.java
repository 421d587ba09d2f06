package net.solvolin.phantomequipment.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Starts the stand-in host with the mod, joins one player, runs some ticks and prints what the mod loaded. */
public final class ExampleMain {
    private ExampleMain() {}

    public static void main(String[] args) throws IOException {
        Path run = Path.of(args.length > 0 ? args[0] : "run");
        GameHost host = GameHost.start(run);
        ServerPlayer player = host.joinPlayer("Dev");
        host.tick(20);

        System.out.println("Mods: " + host.mods().keySet());
        print("Items", BuiltInRegistries.ITEM);
        print("Creative tabs", BuiltInRegistries.CREATIVE_MODE_TAB);
        print("Menu types", BuiltInRegistries.MENU);
        print("Attachment types", NeoForgeRegistries.ATTACHMENT_TYPES);
        System.out.println("Payloads:");
        NetworkRegistry.registrations().stream()
                .sorted((a, b) -> a.flow() != b.flow() ? a.flow().compareTo(b.flow()) : a.type().id().compareTo(b.type().id()))
                .forEach(payload -> System.out.println("  " + payload.flow() + " " + payload.type().id() + " (protocol " + payload.version() + ")"));
        System.out.println("Config files:");
        try (Stream<Path> files = Files.list(run.resolve("config"))) {
            for (Path file : files.sorted().toList()) {
                System.out.println("  " + file + " (" + Files.size(file) + " bytes)");
            }
        }
        System.out.println(player.getScoreboardName() + " joined; the server ran " + host.server().getTickCount() + " ticks.");
        host.stop();
    }

    private static void print(String title, Registry<?> registry) {
        System.out.println(title + ":");
        for (ResourceLocation id : registry.keySet()) {
            if (!id.getNamespace().equals("minecraft") && !id.getNamespace().equals("curios")) {
                System.out.println("  " + id);
            }
        }
    }
}
