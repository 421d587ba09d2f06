// Stand-in for Minecraft's server: two levels (the overworld, and the Nether whose saved data is in DIM-1/) in a world folder,
// its players (and the profiles of those who joined), scoreboard, tasks and ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldFolder;
    private final RegistryAccess registryAccess;
    private final ServerLevel overworld;
    private final ServerLevel nether;
    private final PlayerList playerList;
    private final RecipeManager recipeManager = new RecipeManager();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /** Builds the server on the calling thread, which becomes the server thread. */
    public MinecraftServer(Path worldFolder, RegistryAccess registryAccess) {
        this.worldFolder = worldFolder;
        this.registryAccess = registryAccess;
        this.overworld = new ServerLevel(this, Level.OVERWORLD, worldFolder.resolve("data"));
        this.nether = new ServerLevel(this, Level.NETHER, worldFolder.resolve("DIM-1").resolve("data"));
        this.playerList = new PlayerList(this, worldFolder.resolve("playerdata"));
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId());
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : nether.dimension().equals(dimension) ? nether : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        overworld.tick();
        nether.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Saves every player and every dirty saved data. */
    public void saveEverything() {
        playerList.saveAll();
        overworld.getDataStorage().save();
        nether.getDataStorage().save();
    }
}
