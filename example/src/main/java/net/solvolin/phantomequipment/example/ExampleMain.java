/*
 * Starts a game host with the mod in a run directory (the first argument, else "run"), joins one
 * player and runs twenty ticks. It then prints what the mod set up: loaded mods, coremods, and
 * non-Minecraft, non-Curios registry entries for items, creative tabs, menus and attachment types.
 * It also prints the network payloads sorted by flow and id, client menu screens, key mappings,
 * config screen factories, reload listeners, and config files with their sizes. Last it reports
 * the player and the server tick count, then stops the host.
 */
package net.solvolin.phantomequipment.example;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.agent.HostAgent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Starts the stand-in host with the mod, joins one player, runs some ticks and prints what the mod loaded. */
public final class ExampleMain {
    private ExampleMain() {}

    public static void main(String[] args) throws IOException {
        Path run = Path.of(args.length > 0 ? args[0] : "run");
        GameHost host = GameHost.start(run);
        ServerPlayer player = host.joinPlayer("Dev");
        // Twenty ticks let the join settle and config files get written before anything is
        // printed.
        host.tick(20);

        System.out.println("Mods: " + host.mods().keySet());
        System.out.println("Coremods: " + HostAgent.coreMods());
        print("Items", BuiltInRegistries.ITEM);
        print("Creative tabs", BuiltInRegistries.CREATIVE_MODE_TAB);
        print("Menu types", BuiltInRegistries.MENU);
        print("Attachment types", NeoForgeRegistries.ATTACHMENT_TYPES);
        System.out.println("Payloads:");
        // Curios payloads are skipped; the rest sort by flow first, then by id within a flow.
        NetworkRegistry.registrations().stream()
                .filter(payload -> !payload.type().id().getNamespace().equals("curios"))
                .sorted((a, b) -> a.flow() != b.flow() ? a.flow().compareTo(b.flow()) : a.type().id().compareTo(b.type().id()))
                .forEach(payload -> System.out.println("  " + payload.flow() + " " + payload.type().id() + " (protocol " + payload.version() + ")"));
        System.out.println("Client menu screens:");
        // String.valueOf keeps a menu type with no registry key printable, and Curios screens are
        // left out.
        MenuScreens.registered().stream().map(type -> String.valueOf(BuiltInRegistries.MENU.getKey(type)))
                .filter(id -> !id.startsWith("curios:")).sorted().forEach(id -> System.out.println("  " + id));
        System.out.println("Client key mappings:");
        host.keyMappings().forEach(key -> System.out.println("  " + key.getName() + " (" + key.getCategory() + ", "
                + (key.getKey() == InputConstants.UNKNOWN ? "unbound" : "key " + key.getKey().getValue()) + ")"));
        System.out.println("Client config screens:");
        host.mods().forEach((id, mod) -> mod.getCustomExtension(IConfigScreenFactory.class)
                .ifPresent(factory -> System.out.println("  " + id)));
        System.out.println("Client reload listeners:");
        host.reloadListeners().forEach(listener -> System.out.println("  " + listener.getClass().getName()));
        System.out.println("Config files:");
        // Files.list fails if the host wrote no config directory; try-with-resources closes the
        // directory stream.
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
            // Entries in the minecraft and curios namespaces are hidden, so only the mod's own
            // registrations are printed.
            if (!id.getNamespace().equals("minecraft") && !id.getNamespace().equals("curios")) {
                System.out.println("  " + id);
            }
        }
    }
}
