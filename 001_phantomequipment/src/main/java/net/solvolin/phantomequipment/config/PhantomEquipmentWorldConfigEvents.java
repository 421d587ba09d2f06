/*
 * Applies rules queued for a newly created world when its server starts. The world root path is
 * normalized and its last segment serves as the key into the pending-config store; if the root has
 * no file name or no entry is pending, nothing happens. Otherwise the rules go through the public
 * replaceRules, so the current policy locks and the no-change check decide how much of them
 * becomes the world overlay.
 */
package net.solvolin.phantomequipment.config;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * 世界创建期实例配置事件桥接。
 *
 * <p>服务端启动时按世界目录名取出 {@link PhantomEquipmentPendingWorldConfig} 中待应用的规则，
 * 并通过 {@link PhantomEquipmentRulesSavedData#replaceRules(PhantomEquipmentRules)} 写入世界数据。</p>
 */
@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomEquipmentWorldConfigEvents {
    private PhantomEquipmentWorldConfigEvents() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        Path worldRoot = server.getWorldPath(LevelResource.ROOT).normalize();
        Path fileName = worldRoot.getFileName();
        // getFileName returns null for a path with no name element, such as a filesystem root.
        if (fileName == null) {
            return;
        }

        PhantomEquipmentPendingWorldConfig.PendingCreation pending =
                PhantomEquipmentPendingWorldConfig.take(fileName.toString());
        if (pending == null) {
            return;
        }

        // A pending document equal to the global rules, or one rejected by a full lock, leaves the
        // world without an overlay.
        PhantomEquipmentRulesSavedData.get(server).replaceRules(pending.rules());
    }
}
