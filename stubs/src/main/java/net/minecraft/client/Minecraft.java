// Stand-in for Minecraft's client: its copies of the player and the level, the connection, the open screen (shown at the
// window's GUI size), tasks run on the next tick, the window (focused), its world open flows (set by the host), the
// client tick, which ticks its copy of the player too, and the renderers that draw a frame into its main render target.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private final Window window;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ItemColors itemColors = new ItemColors();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemRenderer);
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private MinecraftServer singleplayerServer;
    private WorldOpenFlows worldOpenFlows;

    private Minecraft(Window window) {
        this.window = window;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host side: the client starts, with a window of this GUI size. */
    public static Minecraft start(int guiScaledWidth, int guiScaledHeight) {
        instance = new Minecraft(new Window(guiScaledWidth, guiScaledHeight));
        return instance;
    }

    /** Host side: the client joins the server it runs (null: it has left). */
    public void setLevel(LocalPlayer player, ClientLevel level, MultiPlayerGameMode gameMode, MinecraftServer server) {
        this.player = player;
        this.level = level;
        this.gameMode = gameMode;
        this.singleplayerServer = server;
    }

    /**
     * Shows a screen (null: none). ScreenEvent.Opening may replace or cancel it; the old screen is removed, the new one
     * is built at the window's GUI size.
     */
    public void setScreen(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen));
            if (opening.isCanceled()) {
                return;
            }
            screen = opening.getNewScreen();
        }
        Screen old = this.screen;
        if (old != null && screen != old) {
            old.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Runs the task on the client's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isWindowActive() {
        return window.isFocused();
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** The server this client runs in its own process (the host's), while in a world. */
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** How this client creates and opens worlds. */
    public WorldOpenFlows createWorldOpenFlows() {
        return worldOpenFlows;
    }

    /** Host side: the game's way of creating and opening a world. */
    public void setWorldOpenFlows(WorldOpenFlows worldOpenFlows) {
        this.worldOpenFlows = worldOpenFlows;
    }

    public Entity getCameraEntity() {
        return player;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** One client tick: the queued tasks, the level's clock, the screen's tick, and ClientTickEvent around it all. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        for (int pending = tasks.size(); pending > 0; pending--) {
            tasks.poll().run();
        }
        if (level != null) {
            level.tickTime();
        }
        if (player != null) {
            player.tick();
        }
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
