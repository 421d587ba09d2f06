/*
 * Keeps each server player's phantom equipment storage, projected attributes, curio slots and
 * client sync state consistent across the player's life on the server. Login, respawn clone and a
 * once-per-second tick re-run curio slot sync and then push sync state to the client. Logout and
 * server stop drop per-player and global caches. A death either copies the storage onto the new
 * player object or adds its items to the death drops. Tracking, item use, vanilla armor changes
 * and curio changes feed the same attribute projector and the change-only sync.
 */
package net.solvolin.phantomequipment.armor;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.combat.PhantomWeaponCombat;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

/**
 * Handlers are static and subscribe on the game event bus for the phantom_equipment mod id.
 */
@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomEquipmentEvents {

    private PhantomEquipmentEvents() {
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Order used on every full refresh: curio slots first, then clear projected attributes,
        // then the full sync; onClone ends with the same three calls.
        PhantomEquipmentCurioSlots.sync(player);
        PhantomEquipmentAttributeProjector.clear(player);
        PhantomEquipmentSync.syncTo(player);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Drops every cache entry held for this player, so the next login starts from the full
        // refresh above.
        PhantomEquipmentAttributeProjector.clear(player);
        PhantomEquipmentSync.forget(player.getUUID());
        PhantomEquipmentVirtualEquipment.forgetArmorTickBudget(player.getUUID());
        PhantomEquipmentVirtualEquipment.forgetArmorResolution(player);
    }

    /**
     * LOWEST priority runs this after higher-priority Clone handlers have acted on the new player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The tick budget is keyed by UUID, which the old and new player objects share; armor
        // resolution is evicted for both objects.
        PhantomEquipmentVirtualEquipment.forgetArmorTickBudget(player.getUUID());
        PhantomEquipmentVirtualEquipment.forgetArmorResolution(event.getOriginal());
        PhantomEquipmentVirtualEquipment.forgetArmorResolution(player);
        // Only death clones decide retention; a non-death clone, such as returning from the End,
        // copies nothing here.
        if (event.isWasDeath()) {
            boolean vanillaKeepInventory = event.getOriginal().level().getGameRules()
                    .getBoolean(GameRules.RULE_KEEPINVENTORY);
            // shouldRetain combines the mod's keep-on-death setting with vanilla keepInventory;
            // when it is false, nothing is copied and the new player's storage stays as it is.
            if (PhantomEquipmentDeathPolicy.shouldRetain(
                    PhantomEquipmentConfig.effectiveRulesView(event.getOriginal()).keepPhantomEquipmentOnDeath(),
                    vanillaKeepInventory)) {
                // copyFrom replaces the whole target storage with one-item copies and bumps its
                // revision.
                player.getData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE)
                        .copyFrom(event.getOriginal().getData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE));
            }
        }
        PhantomEquipmentCurioSlots.sync(player);
        PhantomEquipmentAttributeProjector.clear(player);
        PhantomEquipmentSync.syncTo(player);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears static caches so no per-player state carries over to a later server started in
        // the same process.
        PhantomEquipmentVirtualEquipment.clearArmorTickBudgets();
        PhantomEquipmentVirtualEquipment.clearArmorResolutionCache();
        PhantomEquipmentAttributeProjector.clearAll();
        PhantomEquipmentSync.clearAll();
    }

    /**
     * HIGHEST priority puts the phantom items in the drop list before other LivingDrops handlers
     * see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // If either the mod setting or vanilla keepInventory is on, the storage is kept in place
        // and nothing is dropped.
        if (PhantomEquipmentConfig.effectiveRulesView(player).keepPhantomEquipmentOnDeath()
                || player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        PhantomEquipmentStorage storage = player.getData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE);
        // The predicate matches items carrying the vanilla prevent-equipment-drop effect, such as
        // Curse of Vanishing; how matches are treated is decided inside copyDeathDrops.
        for (ItemStack stack : PhantomEquipmentDeathPolicy.copyDeathDrops(
                storage,
                candidate -> EnchantmentHelper.has(candidate, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP))) {
            // Each drop spawns at the player's position with the default pickup delay.
            ItemEntity item = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack);
            item.setDefaultPickUpDelay();
            event.getDrops().add(item);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Appearance is sent only when the tracked entity is a player, while sword and projectile
        // visuals are sent for any target.
        if (event.getEntity() instanceof ServerPlayer watcher) {
            if (event.getTarget() instanceof ServerPlayer tracked) {
                PhantomEquipmentSync.syncAppearanceTo(tracked, watcher);
            }
            PhantomWeaponCombat.syncSwordVisualsTo(watcher, event.getTarget());
            PhantomWeaponCombat.syncProjectileVisualTo(watcher, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        // Only the appearance is cleared when tracking stops; weapon visuals have no matching
        // clear here.
        if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer tracked) {
            PhantomEquipmentSync.clearAppearanceFor(tracked, watcher);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Attribute projection runs every tick; curio sync and the change check run only when
        // tickCount is a multiple of 20, e.g. at 0, 20, 40.
        PhantomEquipmentAttributeProjector.tick(serverPlayer);
        if (serverPlayer.tickCount % 20 != 0) {
            return;
        }
        PhantomEquipmentCurioSlots.sync(serverPlayer);
        PhantomEquipmentSync.syncIfChanged(serverPlayer);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack candidate = player.getItemInHand(event.getHand());
        // Items that cannot be equipped pass through untouched.
        if (Equipable.get(candidate) == null) {
            return;
        }

        EquipmentSlot slot = player.getEquipmentSlotForItem(candidate);
        // Only humanoid armor slots are checked; a rejected item is cancelled with FAIL so the
        // right-click equip does not happen.
        if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
            && !PhantomEquipmentValidator.mayEquipPhysicalArmor(player, slot, candidate)) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        EquipmentSlot slot = event.getSlot();
        // Hand and body slots are ignored; only the four armor slots affect projection.
        if (slot != EquipmentSlot.HEAD && slot != EquipmentSlot.CHEST
            && slot != EquipmentSlot.LEGS && slot != EquipmentSlot.FEET) {
            return;
        }
        // When isPostingPhantomEquipmentChange matches this event, neither a projector rebuild nor
        // a sync is triggered.
        if (PhantomEquipmentVirtualEquipment.isPostingPhantomEquipmentChange(event)) {
            return;
        }
        PhantomEquipmentAttributeProjector.markDirty(player);
        PhantomEquipmentSync.syncIfChanged(player);
    }

    @SubscribeEvent
    public static void onCurioChange(CurioChangeEvent event) {
        // Cached core state is invalidated for every curio change on any entity, before the core
        // and player filters below.
        PhantomEquipmentCuriosHelper.invalidateCoreState(event.getEntity());
        if (!PhantomEquipmentCuriosHelper.isPhantomEquipmentCore(event.getFrom())
                && !PhantomEquipmentCuriosHelper.isPhantomEquipmentCore(event.getTo())) {
            return;
        }
        // Non-player entities stop here, after their cached core state was already invalidated.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PhantomEquipmentAttributeProjector.markDirty(player);
        PhantomEquipmentSync.syncIfChanged(player);
    }
}
