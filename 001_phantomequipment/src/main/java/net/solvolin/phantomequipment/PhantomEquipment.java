/*
 * Mod entry point: when the loader builds this class with the mod event bus and container, it
 * registers items, menu types, attachments and creative tabs on that bus. It then subscribes
 * network registration and the load and reload handlers of both configs, and registers two COMMON
 * config specs.
 */
package net.solvolin.phantomequipment;

import com.mojang.logging.LogUtils;

import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import net.solvolin.phantomequipment.gui.PhantomEquipmentMenuTypes;
import net.solvolin.phantomequipment.item.PhantomEquipmentCreativeModeTabs;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.PhantomEquipmentNetwork;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(PhantomEquipment.MOD_ID)
public final class PhantomEquipment {
	public static final String MOD_ID = "phantom_equipment";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Registrations go through deferred event-bus listeners, so each takes effect only when the
	 * bus fires the matching event, not during this constructor.
	 */
	public PhantomEquipment(IEventBus modEventBus, ModContainer modContainer) {
		PhantomEquipmentItems.register(modEventBus);
		PhantomEquipmentMenuTypes.register(modEventBus);
		PhantomEquipmentAttachments.register(modEventBus);
		PhantomEquipmentCreativeModeTabs.register(modEventBus);
		modEventBus.addListener(PhantomEquipmentNetwork::register);
		modEventBus.addListener(PhantomEquipmentConfig::onConfigLoading);
		modEventBus.addListener(PhantomEquipmentConfig::onConfigReloading);
		modEventBus.addListener(PhantomEquipmentPolicy::onConfigLoading);
		modEventBus.addListener(PhantomEquipmentPolicy::onConfigReloading);
		modContainer.registerConfig(ModConfig.Type.COMMON, PhantomEquipmentConfig.SPEC);
		// Both specs are COMMON, so the policy spec gets its own file name to keep it out of the
		// default-named common config file used by SPEC.
		modContainer.registerConfig(
				ModConfig.Type.COMMON,
				PhantomEquipmentPolicy.SPEC,
				"phantom_equipment-policy.toml");
	}
}
