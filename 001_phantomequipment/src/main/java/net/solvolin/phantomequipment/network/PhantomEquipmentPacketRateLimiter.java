/*
 * Limits each serverbound packet kind per player to a fixed count within a 20-tick window of the
 * player's level game time. Each kind has its own map: visual updates 20, rule updates 4, menu
 * opens 4, page changes 20, combat mode 10. allow opens or advances a window. forget drops one
 * player from every map, and clearAll empties all of them. Every method that touches the maps is
 * synchronized on the class.
 */
package net.solvolin.phantomequipment.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Per-player, fixed-window rate limits for serverbound payloads. */
public final class PhantomEquipmentPacketRateLimiter {
    private static final int MAX_TRACKED_PLAYERS = 2048;
    private static final int WINDOW_TICKS = 20;
    /**
     * Access order is on, so get and put move an entry to the end, and iteration then starts with
     * the least recently used player.
     */
    private static final Map<UUID, Window> VISUAL_UPDATES = new LinkedHashMap<>(64, 0.75F, true);
    private static final Map<UUID, Window> RULE_UPDATES = new LinkedHashMap<>(64, 0.75F, true);
    private static final Map<UUID, Window> MENU_OPENS = new LinkedHashMap<>(64, 0.75F, true);
    private static final Map<UUID, Window> PAGE_CHANGES = new LinkedHashMap<>(64, 0.75F, true);
    private static final Map<UUID, Window> COMBAT_MODE_UPDATES = new LinkedHashMap<>(64, 0.75F, true);

    private PhantomEquipmentPacketRateLimiter() {
    }

    public static boolean allowVisualUpdate(ServerPlayer player) {
        return allow(VISUAL_UPDATES, player, 20);
    }

    public static boolean allowAuthorizedRuleUpdate(ServerPlayer player) {
        return allow(RULE_UPDATES, player, 4);
    }

    public static boolean allowMenuOpen(ServerPlayer player) {
        return allow(MENU_OPENS, player, 4);
    }

    public static boolean allowPageChange(ServerPlayer player) {
        return allow(PAGE_CHANGES, player, 20);
    }

    public static boolean allowCombatModeUpdate(ServerPlayer player) {
        return allow(COMBAT_MODE_UPDATES, player, 10);
    }

    public static synchronized void forget(UUID playerId) {
        VISUAL_UPDATES.remove(playerId);
        RULE_UPDATES.remove(playerId);
        MENU_OPENS.remove(playerId);
        PAGE_CHANGES.remove(playerId);
        COMBAT_MODE_UPDATES.remove(playerId);
    }

    public static synchronized void clearAll() {
        VISUAL_UPDATES.clear();
        RULE_UPDATES.clear();
        MENU_OPENS.clear();
        PAGE_CHANGES.clear();
        COMBAT_MODE_UPDATES.clear();
    }

    private static synchronized boolean allow(
            Map<UUID, Window> windows,
            ServerPlayer player,
            int maximum
    ) {
        if (player == null) return false;
        long tick = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        Window window = windows.get(playerId);
        // A new window opens on first use, after 20 ticks, or when game time is lower than the
        // window start. For example, with a window started at tick 100 and a maximum of 4, calls
        // up to tick 119 allow four; at tick 120 the difference 120 - 100 = 20 opens a new window.
        if (window == null || tick < window.startedAt || tick - window.startedAt >= WINDOW_TICKS) {
            windows.put(playerId, new Window(tick, 1));
            // Trimming happens only here because this is the only put that can add a new key.
            trim(windows);
            return true;
        }
        // Rejected calls are not counted, so flooding neither grows the count nor extends the
        // window.
        if (window.count >= maximum) return false;
        windows.put(playerId, new Window(window.startedAt, window.count + 1));
        return true;
    }

    // The maps are access-ordered, so this evicts the least recently seen players first.
    private static void trim(Map<UUID, Window> windows) {
        while (windows.size() > MAX_TRACKED_PLAYERS) {
            UUID eldest = windows.keySet().iterator().next();
            windows.remove(eldest);
        }
    }

    /**
     * startedAt is the game tick that opened the window; count is how many calls it has allowed.
     */
    private record Window(long startedAt, int count) {
    }
}
