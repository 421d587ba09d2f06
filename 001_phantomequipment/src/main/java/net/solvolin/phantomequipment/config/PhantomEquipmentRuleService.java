/*
 * Applies player edits to the world rule layer and the global rule layer on the server. Each
 * public edit first checks the player's permission through PhantomEquipmentConfig. Replace and
 * clear edits then compare the revisions the client saw. An edit whose fingerprint shows no change
 * succeeds without writing. Otherwise the rules are written to the world saved data or the global
 * config, and every online player is refreshed. updateWorld and updateGlobal apply an in-place
 * mutation and skip the revision check.
 */
package net.solvolin.phantomequipment.config;

import java.util.function.Consumer;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentAttributeProjector;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCurioSlots;
import net.solvolin.phantomequipment.armor.PhantomEquipmentSync;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side entry point for editing the world and global rule layers.
 *
 * Replace and clear operations are checked against the revisions the client edited, so a stale
 * edit is rejected and the client is sent the current configuration; world edits are also checked
 * against whether a world override was present.
 */
public final class PhantomEquipmentRuleService {

    private PhantomEquipmentRuleService() {
    }

    public static boolean canPlayerEditWorld(ServerPlayer player) {
        // Permission is decided from the player's command source.
        return player != null && PhantomEquipmentConfig.canEditWorldConfig(player.createCommandSourceStack());
    }

    public static boolean canPlayerEditGlobal(ServerPlayer player) {
        return player != null && PhantomEquipmentConfig.canEditGlobalConfig(player.createCommandSourceStack());
    }

    public static boolean replaceWorld(
            ServerPlayer player,
            PhantomEquipmentRules requestedRules,
            boolean expectedWorldOverride,
            long expectedWorldRevision,
            long expectedGlobalRevision
    ) {
        // Failing permission or null rules returns false. A lock message and resync are sent only
        // when the policy is fully locked.
        if (!canPlayerEditWorld(player) || requestedRules == null) {
            rejectExternalLockIfNeeded(player);
            return false;
        }
        MinecraftServer server = player.getServer();
        PhantomEquipmentRulesSavedData data = PhantomEquipmentRulesSavedData.get(server);
        if (!matchesWorldRevision(data, expectedWorldOverride, expectedWorldRevision, expectedGlobalRevision)) {
            rejectStaleEdit(player);
            return false;
        }
        String requestedFingerprint = requestedRules.fingerprint();
        // && binds tighter than ||, so this is a no-op when the request equals what the world
        // currently inherits from. That is the override when one exists, and otherwise the global
        // external rules, which leaves a matching request without an override.
        if (data.hasWorldOverride() && data.rulesView().fingerprint().equals(requestedFingerprint)
                || !data.hasWorldOverride()
                   && PhantomEquipmentConfig.externalRulesView().fingerprint().equals(requestedFingerprint)) {
            return true;
        }
        data.replaceRules(requestedRules);
        refreshOnlinePlayers(server);
        return true;
    }

    public static boolean clearWorldOverride(
            ServerPlayer player,
            boolean expectedWorldOverride,
            long expectedWorldRevision,
            long expectedGlobalRevision
    ) {
        if (!canPlayerEditWorld(player)) {
            rejectExternalLockIfNeeded(player);
            return false;
        }
        // Clearing is refused whenever any lock is active, even for a player with world
        // permission.
        if (PhantomEquipmentPolicy.state().hasAnyLock()) {
            rejectExternalLock(player, "message.phantom_equipment.config.external_lock.inheritance_rejected");
            return false;
        }
        MinecraftServer server = player.getServer();
        PhantomEquipmentRulesSavedData data = PhantomEquipmentRulesSavedData.get(server);
        if (!matchesWorldRevision(data, expectedWorldOverride, expectedWorldRevision, expectedGlobalRevision)) {
            rejectStaleEdit(player);
            return false;
        }
        // Nothing to clear, so the world is already inheriting and the edit counts as a success.
        if (!data.hasWorldOverride()) {
            return true;
        }
        data.clearWorldOverride();
        refreshOnlinePlayers(server);
        return true;
    }

    public static boolean replaceGlobal(
            ServerPlayer player,
            PhantomEquipmentRules requestedRules,
            PhantomEquipmentConfig.ManagementSettings requestedManagement,
            long expectedGlobalRevision
    ) {
        if (!canPlayerEditGlobal(player) || requestedRules == null || requestedManagement == null) {
            rejectExternalLockIfNeeded(player);
            return false;
        }
        // Global edits compare only the global revision; world state does not matter here.
        if (PhantomEquipmentConfig.globalRevision() != expectedGlobalRevision) {
            rejectStaleEdit(player);
            return false;
        }
        // Both the rules fingerprint and the management settings must match for the write to be
        // skipped.
        boolean unchanged = PhantomEquipmentConfig.externalRulesView().fingerprint().equals(requestedRules.fingerprint())
                            && PhantomEquipmentConfig.managementSettings().equals(requestedManagement);
        if (unchanged) {
            return true;
        }
        PhantomEquipmentConfig.writeConfiguration(requestedRules, requestedManagement);
        refreshOnlinePlayers(player.getServer());
        return true;
    }

    /**
     * There is no revision check here. The mutation must change the rules object in place, and the
     * fingerprints taken before and after it decide whether anything is written.
     */
    public static boolean updateWorld(ServerPlayer player, Consumer<PhantomEquipmentRules> mutation) {
        if (!canPlayerEditWorld(player) || mutation == null) {
            rejectExternalLockIfNeeded(player);
            return false;
        }
        MinecraftServer server = player.getServer();
        // Starts from PhantomEquipmentConfig.effectiveRules, and the mutated result is stored
        // through replaceRules on the world saved data.
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRules(server);
        String before = rules.fingerprint();
        mutation.accept(rules);
        if (before.equals(rules.fingerprint())) {
            return true;
        }
        PhantomEquipmentRulesSavedData.get(server).replaceRules(rules);
        refreshOnlinePlayers(server);
        return true;
    }

    public static boolean updateGlobal(ServerPlayer player, Consumer<PhantomEquipmentRules> mutation) {
        if (!canPlayerEditGlobal(player) || mutation == null) {
            rejectExternalLockIfNeeded(player);
            return false;
        }
        PhantomEquipmentRules rules = PhantomEquipmentConfig.externalRules();
        String before = rules.fingerprint();
        mutation.accept(rules);
        if (before.equals(rules.fingerprint())) {
            return true;
        }
        PhantomEquipmentConfig.writeExternalRules(rules);
        refreshOnlinePlayers(player.getServer());
        return true;
    }

    private static boolean matchesWorldRevision(
            PhantomEquipmentRulesSavedData data,
            boolean expectedWorldOverride,
            long expectedWorldRevision,
            long expectedGlobalRevision
    ) {
        // The override flag and world revision must both match. The global revision is checked
        // only when the client saw no override, since its view was then inherited from global. For
        // example, with no override, world revision 3 matching but global revision moved from 7 to
        // 8, the check fails.
        if (data.hasWorldOverride() != expectedWorldOverride || data.worldRevision() != expectedWorldRevision) {
            return false;
        }
        return expectedWorldOverride || PhantomEquipmentConfig.globalRevision() == expectedGlobalRevision;
    }

    private static void rejectStaleEdit(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("message.phantom_equipment.config.stale_edit"));
        // Send the current configuration back to the client.
        PhantomEquipmentSync.syncConfigurationTo(player);
    }

    private static void rejectExternalLockIfNeeded(ServerPlayer player) {
        // Only a fully locked policy produces a message here; other permission failures are
        // silent.
        if (player == null || !PhantomEquipmentPolicy.state().isFullyLocked()) {
            return;
        }
        rejectExternalLock(player, "message.phantom_equipment.config.external_lock.rejected");
    }

    private static void rejectExternalLock(ServerPlayer player, String translationKey) {
        player.sendSystemMessage(Component.translatable(translationKey));
        PhantomEquipmentSync.syncConfigurationTo(player);
    }

    public static void refreshOnlinePlayers(MinecraftServer server) {
        // For each player, curio slots are synced first, attributes are marked dirty, and then a
        // sync is sent if anything changed.
        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            PhantomEquipmentCurioSlots.sync(onlinePlayer);
            PhantomEquipmentAttributeProjector.markDirty(onlinePlayer);
            PhantomEquipmentSync.syncIfChanged(onlinePlayer);
        }
    }
}
