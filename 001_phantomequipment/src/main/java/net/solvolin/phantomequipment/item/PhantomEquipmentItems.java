/*
 * Declares nine core items in a deferred register for the phantom_equipment namespace: armor,
 * sword and bow, each in three tiers. Each one is fire resistant, and the core item constructor
 * caps it at a stack of one. Only armor cores get a nonzero armor scale, which rises 0.10, 0.18
 * and 0.25 by tier, while swords and bows pass 0.0. The items exist only after register has been
 * called with an event bus.
 */
package net.solvolin.phantomequipment.item;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 注册各类幻影装备核心物品。 */
public final class PhantomEquipmentItems {
    /**
     * Every registration below goes through this register, and the creative tab reads the
     * resulting holders.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("phantom_equipment");

    /**
     * Each supplier builds its item only when the register runs, so the holder stays empty until
     * then.
     */
    public static final DeferredItem<Item> PRIMARY_PHANTOM_EQUIPMENT = ITEMS.register(
        "primary_phantom_equipment",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.ARMOR,
            PhantomEquipmentTier.PRIMARY,
            0.10D
        )
    );
    /**
     * Same as the primary armor core, except for the middle tier and a 0.18 armor scale.
     */
    public static final DeferredItem<Item> INTERMEDIATE_PHANTOM_EQUIPMENT = ITEMS.register(
        "intermediate_phantom_equipment",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.ARMOR,
            PhantomEquipmentTier.INTERMEDIATE,
            0.18D
        )
    );
    /**
     * The highest armor tier, with a 0.25 armor scale.
     */
    public static final DeferredItem<Item> ADVANCED_PHANTOM_EQUIPMENT = ITEMS.register(
        "advanced_phantom_equipment",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.ARMOR,
            PhantomEquipmentTier.ADVANCED,
            0.25D
        )
    );

    /**
     * Sword cores pass a 0.0 armor scale. They differ from one another only in tier, which
     * canEquip checks against the entity's rules.
     */
    public static final DeferredItem<Item> PRIMARY_PHANTOM_SWORD = ITEMS.register(
        "primary_phantom_sword",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.SWORD,
            PhantomEquipmentTier.PRIMARY,
            0.0D
        )
    );
    public static final DeferredItem<Item> INTERMEDIATE_PHANTOM_SWORD = ITEMS.register(
        "intermediate_phantom_sword",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.SWORD,
            PhantomEquipmentTier.INTERMEDIATE,
            0.0D
        )
    );
    public static final DeferredItem<Item> ADVANCED_PHANTOM_SWORD = ITEMS.register(
        "advanced_phantom_sword",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.SWORD,
            PhantomEquipmentTier.ADVANCED,
            0.0D
        )
    );

    /**
     * Bow cores follow the sword pattern: the same kind across three tiers, each with a 0.0 armor
     * scale.
     */
    public static final DeferredItem<Item> PRIMARY_PHANTOM_BOW = ITEMS.register(
        "primary_phantom_bow",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.BOW,
            PhantomEquipmentTier.PRIMARY,
            0.0D
        )
    );
    public static final DeferredItem<Item> INTERMEDIATE_PHANTOM_BOW = ITEMS.register(
        "intermediate_phantom_bow",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.BOW,
            PhantomEquipmentTier.INTERMEDIATE,
            0.0D
        )
    );
    public static final DeferredItem<Item> ADVANCED_PHANTOM_BOW = ITEMS.register(
        "advanced_phantom_bow",
        () -> new PhantomEquipmentCoreItem(
            new Item.Properties().fireResistant(),
            PhantomEquipmentKind.BOW,
            PhantomEquipmentTier.ADVANCED,
            0.0D
        )
    );

    public static void register(IEventBus eventBus) {
        // Attaches the register to the bus; until this runs, none of the holders above resolve.
        ITEMS.register(eventBus);
    }

    private PhantomEquipmentItems() {
    }
}
