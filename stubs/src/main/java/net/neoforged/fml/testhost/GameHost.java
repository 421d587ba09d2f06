// Stand-in host: the game around the mods. start() boots the vanilla content, loads the mods on the class path
// (configs under <run folder>/config), loads the data packs (the mods' and the world's, <run folder>/world/datapacks/*)
// and starts a server with one level in <run folder>/world. The client starts in the same process (Minecraft, with the
// mods' translations and client registrations); the first player to join while it has none is its player.
// Players join through an in-process connection whose client end (HostClient) records what the server sent.
// One game per JVM: the mods' registrations are static, as in the real game.
package net.neoforged.fml.testhost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.CuriosInventory;

public final class GameHost {
    /** The host runs client and server in one process, like the game's integrated server. */
    public static final Dist DIST = Dist.CLIENT;
    /** The client window's size in GUI pixels (854 x 480 at GUI scale 2). */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static GameHost started;

    private final Path runDir;
    private final Map<String, ModContainer> mods;
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private final ClientInput input;
    private final List<KeyMapping> keyMappings;
    private final List<PreparableReloadListener> reloadListeners;
    private final Map<ServerPlayer, HostClient> clients = new LinkedHashMap<>();

    private GameHost(Path runDir, Map<String, ModContainer> mods, MinecraftServer server, Minecraft minecraft,
            List<KeyMapping> keyMappings, List<PreparableReloadListener> reloadListeners) {
        this.runDir = runDir;
        this.mods = mods;
        this.server = server;
        this.minecraft = minecraft;
        this.input = new ClientInput(minecraft);
        this.keyMappings = keyMappings;
        this.reloadListeners = reloadListeners;
    }

    public static synchronized GameHost start(Path runDir) {
        if (started != null) {
            throw new IllegalStateException("The game has already started in this JVM");
        }
        Bootstrap.bootStrap();
        CuriosInventory.bootstrap();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModLoader.ModRoot> roots = ModLoader.discover(loader);
        Map<String, ModContainer> mods = ModLoader.construct(roots, loader, DIST);
        ModLoader.load(mods, runDir.resolve("config"));
        Minecraft minecraft = Minecraft.start(GUI_WIDTH, GUI_HEIGHT);
        Language.load(roots.stream().map(ModLoader.ModRoot::root).toList());
        List<KeyMapping> keyMappings = new ArrayList<>();
        List<PreparableReloadListener> reloadListeners = new ArrayList<>();
        ModLoader.loadClient(mods, keyMappings, reloadListeners);
        DataPacks.load(Stream.concat(roots.stream().map(ModLoader.ModRoot::root), DataPacks.worldPacks(runDir.resolve("world"))).toList());

        MinecraftServer server = new MinecraftServer(runDir.resolve("world"), new RegistryAccess(new Registry<>(Registries.ENCHANTMENT)));
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        started = new GameHost(runDir, mods, server, minecraft, List.copyOf(keyMappings), List.copyOf(reloadListeners));
        return started;
    }

    public Path runDir() {
        return runDir;
    }

    /** The loaded mods by id. */
    public Map<String, ModContainer> mods() {
        return mods;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The client (Minecraft.getInstance()). */
    public Minecraft minecraft() {
        return minecraft;
    }

    /** The client's mouse, keys and display. */
    public ClientInput input() {
        return input;
    }

    /** The key mappings the mods registered. */
    public List<KeyMapping> keyMappings() {
        return keyMappings;
    }

    /** The client reload listeners the mods registered. */
    public List<PreparableReloadListener> reloadListeners() {
        return reloadListeners;
    }

    public ServerPlayer joinPlayer(String name) {
        return joinPlayer(name, 0);
    }

    /** Joins an offline-mode player (UUID from the name) with the given operator level (0 = not an operator). */
    public ServerPlayer joinPlayer(String name, int permissionLevel) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), uuid, name, permissionLevel);
        HostClient client = new HostClient(player);
        player.connection = new ServerGamePacketListenerImpl(player, client::receive);
        clients.put(player, client);
        if (minecraft.player == null) {
            client.attach(minecraft);
        }
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The client end of the player's connection. */
    public HostClient client(ServerPlayer player) {
        return clients.get(player);
    }

    /** The player leaves; if the client was the game's, it logs out first (LoggingOut) and is left with no world. */
    public void leave(ServerPlayer player) {
        HostClient client = clients.get(player);
        if (client != null && client.isLocal()) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player()));
            minecraft.setScreen(null);
            minecraft.setLevel(null, null, null, null);
        }
        server.getPlayerList().remove(player);
        clients.remove(player);
    }

    /** Each tick: the server's tick, Curios' sync of each player's curios to its client, then the client's tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            clients.values().forEach(HostClient::syncCurios);
            minecraft.tick();
        }
    }

    /** Players leave, everything is saved, and the server stops; the loaded mods stay loaded. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        List.copyOf(clients.keySet()).forEach(this::leave);
        server.saveEverything();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
