/*
 * Registers the mod's single menu type through a deferred register. The menu factory receives the
 * window id, the player inventory and the extra data sent when the menu opens, and passes all
 * three to the menu constructor. register must be called with the mod event bus before
 * registration runs, or the holder never resolves.
 */
package net.solvolin.phantomequipment.gui;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Phantom Equipment 的菜单类型注册表。
 */
public final class PhantomEquipmentMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "phantom_equipment");

    public static final DeferredHolder<MenuType<?>, MenuType<PhantomEquipmentMenu>> PHANTOM_EQUIPMENT_MENU =
            MENUS.register("phantom_equipment_menu", () -> IMenuTypeExtension.create((windowId, inv, data) -> new PhantomEquipmentMenu(windowId, inv, data)));

    private PhantomEquipmentMenuTypes() {
    }

    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
