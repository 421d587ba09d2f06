/*
 * A core item that stacks to one, carries a kind, a tier and an armor scale, and can be worn in a
 * Curios slot. Equipping is refused unless the entity's effective rules need a core slot for this
 * kind and tier, and no core of the same kind is already equipped.
 */
package net.solvolin.phantomequipment.item;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentTier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class PhantomEquipmentCoreItem extends Item implements ICurioItem {
    private final PhantomEquipmentKind kind;
    private final PhantomEquipmentTier tier;
    private final double armorScale;

    public PhantomEquipmentCoreItem(
        Item.Properties properties,
        PhantomEquipmentKind kind,
        PhantomEquipmentTier tier,
        double armorScale
    ) {
        super(properties.stacksTo(1));
        this.kind = kind;
        this.tier = tier;
        this.armorScale = armorScale;
    }

    public PhantomEquipmentKind kind() {
        return kind;
    }

    public PhantomEquipmentTier tier() {
        return tier;
    }

    public double armorScale() {
        return armorScale;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // An empty stack is always accepted and never reaches the rule or duplicate checks.
        if (stack.isEmpty()) {
            return true;
        }
        if (!PhantomEquipmentConfig.effectiveRulesView(slotContext.entity()).needsCoreSlot(kind, tier)) {
            return false;
        }
        // Any equipped core of the same kind blocks this one, whatever its tier. An entity with no
        // Curios inventory falls through to true.
        return CuriosApi.getCuriosInventory(slotContext.entity())
            .map(handler -> !handler.isEquipped(candidate -> {
                Item item = candidate.getItem();
                return item instanceof PhantomEquipmentCoreItem core && core.kind() == kind;
            }))
            .orElse(true);
    }
}
