/*
 * Decides whether a living entity may be struck by a phantom sword area hit. The server-player
 * overload gathers the facts: identity with the attacker, whether alive, spectator status, a match
 * with the designated target's UUID, alliance through an ownership chain, and player-versus-player
 * permission. The boolean overload then combines them with AND. The alliance walk follows
 * OwnableEntity owners up to a fixed depth, resolving owners that are not loaded through the
 * online player list or the profile cache's scoreboard team. A generic version of the walk takes
 * the alliance test and the owner lookup as functions.
 */
package net.solvolin.phantomequipment.combat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Target filter for phantom sword area hits. Excludes the attacker, the designated target,
 * entities allied to the attacker and entities whose owner chain leads to the attacker or an ally.
 */
final class PhantomSwordAoePolicy {
    /**
     * The loop runs for depths 0 through 8 inclusive, so at most nine entities in a chain are
     * checked.
     */
    private static final int MAX_OWNER_DEPTH = 8;

    private PhantomSwordAoePolicy() {
    }

    static boolean canHit(ServerPlayer attacker, LivingEntity candidate, UUID designatedTarget) {
        if (attacker == null || candidate == null) {
            return false;
        }
        // Non-players always pass this check; players pass only if the attacker may harm them.
        boolean playerDamageAllowed =
            !(candidate instanceof Player player) || attacker.canHarmPlayer(player);
        return canHit(
            candidate != attacker,
            candidate.isAlive(),
            candidate.isSpectator(),
            designatedTarget != null && designatedTarget.equals(candidate.getUUID()),
            isProtectedAlly(attacker, candidate),
            playerDamageAllowed
        );
    }

    /** Combines the individual target checks into a single hit decision. */
    static boolean canHit(
        boolean distinctFromAttacker,
        boolean alive,
        boolean spectator,
        boolean designatedTarget,
        boolean allied,
        boolean playerDamageAllowed
    ) {
        return distinctFromAttacker
            && alive
            && !spectator
            && !designatedTarget
            && !allied
            && playerDamageAllowed;
    }

    /**
     * At each step this tests the current entity, then its owner's alliance, then moves to that
     * owner. An owner that cannot be resolved ends the walk with false.
     */
    private static boolean isProtectedAlly(ServerPlayer attacker, Entity candidate) {
        Set<Entity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Entity current = candidate;
        for (int depth = 0; current != null && depth <= MAX_OWNER_DEPTH; depth++) {
            // An identity set catches a cycle such as A owned by B owned by A, and returns false
            // instead of looping until the depth limit.
            if (!visited.add(current)) {
                return false; // ownership cycle
            }
            if (current == attacker
                || attacker.isAlliedTo(current)
                || current.isAlliedTo(attacker)) {
                return true;
            }
            if (!(current instanceof OwnableEntity ownable)) {
                return false;
            }
            UUID ownerId = ownable.getOwnerUUID();
            Entity owner = ownable.getOwner();
            // If the owner entity is not loaded, the owner is looked up among online players by
            // UUID.
            if (owner == null && ownerId != null && attacker.getServer() != null) {
                owner = attacker.getServer().getPlayerList().getPlayer(ownerId);
            }
            boolean loadedOwnerAllied =
                owner != null && (attacker.isAlliedTo(owner) || owner.isAlliedTo(attacker));
            // The owner may not be loaded; fall back to the team of the cached owner profile.
            boolean cachedOwnerTeamAllied = cachedOwnerTeamAllied(attacker, ownerId);
            if (isOwnerProtected(
                attacker.getUUID(), ownerId, loadedOwnerAllied, cachedOwnerTeamAllied
            )) {
                return true;
            }
            current = owner;
        }
        return false;
    }

    private static boolean cachedOwnerTeamAllied(ServerPlayer attacker, UUID ownerId) {
        // No owner UUID, no server, no profile cache or no cached profile all yield false.
        if (ownerId == null || attacker.getServer() == null) {
            return false;
        }
        var profileCache = attacker.getServer().getProfileCache();
        if (profileCache == null) {
            return false;
        }
        return profileCache.get(ownerId)
            .map(profile -> attacker.isAlliedTo(
                attacker.getServer().getScoreboard().getPlayersTeam(profile.getName())
            ))
            .orElse(false);
    }

    /**
     * An owned entity is protected when its owner is the attacker or is allied to the attacker.
     */
    static boolean isOwnerProtected(
        UUID attackerId,
        UUID ownerId,
        boolean loadedOwnerAllied,
        boolean cachedOwnerTeamAllied
    ) {
        // Example: an owner UUID equal to the attacker's UUID protects even when the owner is not
        // loaded and has no team. A null owner UUID never protects.
        return ownerId != null
            && (ownerId.equals(attackerId) || loadedOwnerAllied || cachedOwnerTeamAllied);
    }

    /** Generic owner-chain walk independent of Minecraft's entity classes. */
    static <T> boolean isProtectedAlly(
        T attacker,
        T candidate,
        BiPredicate<T, T> allied,
        Function<T, T> ownerLookup
    ) {
        // Unlike the entity walk, this version checks only identity and the alliance predicate;
        // there is no owner-UUID or profile-cache check.
        if (attacker == null || candidate == null || allied == null || ownerLookup == null) {
            return false;
        }
        Set<T> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        T current = candidate;
        for (int depth = 0; current != null && depth <= MAX_OWNER_DEPTH; depth++) {
            if (!visited.add(current)) {
                return false;
            }
            if (current == attacker || allied.test(attacker, current) || allied.test(current, attacker)) {
                return true;
            }
            // An ownerLookup that returns null ends the walk with false.
            current = ownerLookup.apply(current);
        }
        return false;
    }
}
