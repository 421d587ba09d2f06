/*
 * Registers one creative tab in the phantom_equipment namespace with a translated title and the
 * primary armor core as its icon. It lists the nine cores grouped as armor, sword, then bow, each
 * going from primary to advanced. The tab is created only after register has been called with an
 * event bus.
 */
package net.solvolin.phantomequipment.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 注册本模组的创造物品栏标签页。 */
public final class PhantomEquipmentCreativeModeTabs {
    /**
     * The namespace matches the one used by the item register, so the tab and the items share a
     * namespace.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(
        Registries.CREATIVE_MODE_TAB,
        "phantom_equipment"
    );

    /**
     * Icon and contents are suppliers, so the item holders are resolved only when the tab is built
     * or shown, not when this class loads.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PHANTOM_EQUIPMENT_TAB =
        CREATIVE_MODE_TABS.register("phantom_equipment", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.phantom_equipment"))
            .icon(() -> new ItemStack(PhantomEquipmentItems.PRIMARY_PHANTOM_EQUIPMENT.get()))
            .displayItems((parameters, output) -> {
                output.accept(PhantomEquipmentItems.PRIMARY_PHANTOM_EQUIPMENT.get());
                output.accept(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_EQUIPMENT.get());
                output.accept(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get());
                output.accept(PhantomEquipmentItems.PRIMARY_PHANTOM_SWORD.get());
                output.accept(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get());
                output.accept(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get());
                output.accept(PhantomEquipmentItems.PRIMARY_PHANTOM_BOW.get());
                output.accept(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_BOW.get());
                output.accept(PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get());
            })
            .build()
        );

    public static void register(IEventBus eventBus) {
        // Hands the deferred register to the bus; without this call the tab above is never
        // registered.
        CREATIVE_MODE_TABS.register(eventBus);
    }

    private PhantomEquipmentCreativeModeTabs() {
    }
}
