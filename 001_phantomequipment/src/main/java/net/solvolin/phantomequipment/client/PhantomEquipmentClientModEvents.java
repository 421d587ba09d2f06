/*
 * Connects the mod's client side to the NeoForge mod event bus. During client setup it installs
 * the client packet handler and exposes PhantomEquipmentClientState through the ClientStateAccess
 * bridge, so shared code can query client state without referencing client classes. It also
 * registers a config screen factory that reads the lock state each time the screen is opened and
 * returns the parent screen, a policy notice or a rules editor. The remaining handlers bind the
 * equipment menu to its screen, register key mappings and add the weapon render profile manager as
 * a resource reload listener.
 */
package net.solvolin.phantomequipment.client;

import java.util.List;

import net.solvolin.phantomequipment.PhantomEquipmentClientStateBridge;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.client.gui.PhantomEquipmentPolicyNoticeScreen;
import net.solvolin.phantomequipment.client.gui.PhantomEquipmentRulesConfigScreen;
import net.solvolin.phantomequipment.client.weapon.PhantomWeaponRenderProfileManager;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.gui.PhantomEquipmentMenuTypes;
import net.solvolin.phantomequipment.gui.PhantomEquipmentScreen;
import net.solvolin.phantomequipment.network.PhantomEquipmentClientPacketBridge;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Subscribes the static handlers to the MOD bus on the physical client only, so these client-only
 * classes are not loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "phantom_equipment", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PhantomEquipmentClientModEvents {
    private PhantomEquipmentClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        PhantomEquipmentClientPacketBridge.register(PhantomEquipmentClientPacketHandler.INSTANCE);
        // Each method of this bridge forwards to the static PhantomEquipmentClientState, so
        // callers always see the live client state rather than a snapshot taken at setup.
        PhantomEquipmentClientStateBridge.register(new PhantomEquipmentClientStateBridge.ClientStateAccess() {
            @Override
            public boolean owns(LivingEntity owner) {
                return PhantomEquipmentClientState.owns(owner);
            }

            @Override
            public int flags() {
                return PhantomEquipmentClientState.flags();
            }

            @Override
            public PhantomEquipmentStorage storage() {
                return PhantomEquipmentClientState.storage();
            }

            @Override
            public PhantomEquipmentRules rulesView() {
                return PhantomEquipmentClientState.rulesView();
            }

            @Override
            public Boolean slotActive(LivingEntity owner, int index) {
                // The lookup is made by index alone; the owner argument is not passed on.
                return PhantomEquipmentClientState.isSlotActive(index);
            }

            @Override
            public boolean hasArmorAppearance(LivingEntity owner) {
                return PhantomEquipmentClientState.hasArmorAppearance(owner);
            }

            @Override
            public List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> armorAppearanceView(LivingEntity owner) {
                return PhantomEquipmentClientState.armorAppearanceView(owner);
            }

            @Override
            public boolean isWornArmorSlotVisible(LivingEntity owner, EquipmentSlot slot) {
                return PhantomEquipmentClientState.isWornArmorSlotVisible(owner, slot);
            }

            @Override
            public PhantomEquipmentVisualSettings visualSettingsView() {
                return PhantomEquipmentClientState.visualSettingsView();
            }

            @Override
            public double viewerDistanceSquared(LivingEntity entity) {
                Minecraft minecraft = Minecraft.getInstance();
                // With no entity or no camera entity the distance is positive infinity, so any
                // range check fails; for example, comparing against 64 * 64 = 4096 treats the
                // entity as out of range.
                return entity == null || minecraft.getCameraEntity() == null
                        ? Double.POSITIVE_INFINITY
                        : minecraft.getCameraEntity().distanceToSqr(entity);
            }
        });
        // The factory is registered only when a container with this mod id is present.
        ModList.get().getModContainerById("phantom_equipment").ifPresent(PhantomEquipmentClientModEvents::registerConfigScreen);
    }

    private static void registerConfigScreen(ModContainer container) {
        // The lambda runs on every request for the config screen, so it uses the player,
        // connection and lock state as they are at that moment.
        IConfigScreenFactory factory = (modContainer, parent) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Outside a world the local policy decides; in a world the server-synced lock state does.
            if (minecraft.player == null || minecraft.getConnection() == null) {
                PhantomEquipmentConfigLockState state = PhantomEquipmentPolicy.state();
                // When fully locked, the parent screen is returned, so nothing new opens, unless
                // there is a configuration error or the UI behavior is NOTICE; either of those
                // shows the notice screen instead.
                if (state.isFullyLocked()) {
                    return !state.configurationError()
                            && state.uiBehavior() != PhantomEquipmentConfigLockState.UiBehavior.NOTICE
                            ? parent
                            : new PhantomEquipmentPolicyNoticeScreen(parent, state);
                }
                // When not fully locked outside a world, the local mod settings editor opens.
                return PhantomEquipmentRulesConfigScreen.forModSettings(parent);
            }
            PhantomEquipmentConfigLockState state = PhantomEquipmentClientState.configLockState();
            if (state.isFullyLocked()) {
                return !state.configurationError()
                        && state.uiBehavior() != PhantomEquipmentConfigLockState.UiBehavior.NOTICE
                        ? parent
                        : new PhantomEquipmentPolicyNoticeScreen(parent, state, minecraft.getSingleplayerServer() == null);
            }
            // In a world without a full lock, the global rules editor opens only if the client
            // state owns the local player and allows viewing rules; otherwise the parent screen
            // stays.
            return PhantomEquipmentClientState.owns(minecraft.player) && PhantomEquipmentClientState.canViewRules()
                    ? PhantomEquipmentRulesConfigScreen.forInWorld(parent, PhantomEquipmentConfig.ConfigTarget.GLOBAL)
                    : parent;
        };
        container.registerExtensionPoint(IConfigScreenFactory.class, factory);
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Opening this menu type on the client builds a PhantomEquipmentScreen from the menu, the
        // inventory and the title.
        event.register(PhantomEquipmentMenuTypes.PHANTOM_EQUIPMENT_MENU.get(), (menu, inventory, title) ->
                new PhantomEquipmentScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        PhantomEquipmentKeyMappings.register(event);
    }

    @SubscribeEvent
    public static void registerClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // Registering the manager as a reload listener makes the weapon render profiles load again
        // on every client resource reload.
        event.registerReloadListener(PhantomWeaponRenderProfileManager.INSTANCE);
    }
}
