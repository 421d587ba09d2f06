// Stand-in for Minecraft's simple criterion trigger: per player, the listeners of the advancement criteria of one kind;
// a trigger runs each listener whose criterion passes the test.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T> {
    private final Map<ServerPlayer, Set<Listener<T>>> players = new IdentityHashMap<>();

    public void addPlayerListener(ServerPlayer player, Listener<T> listener) {
        players.computeIfAbsent(player, p -> new LinkedHashSet<>()).add(listener);
    }

    public void removePlayerListener(ServerPlayer player, Listener<T> listener) {
        Set<Listener<T>> listeners = players.get(player);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        Set<Listener<T>> listeners = players.get(player);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        List<Listener<T>> passed = new ArrayList<>();
        for (Listener<T> listener : listeners) {
            if (test.test(listener.criterion())) {
                passed.add(listener);
            }
        }
        passed.forEach(listener -> listener.action().accept(player));
    }

    /** A criterion of an advancement, and what meeting it does (the game awards it). */
    public record Listener<T>(T criterion, Consumer<ServerPlayer> action) {
    }
}
