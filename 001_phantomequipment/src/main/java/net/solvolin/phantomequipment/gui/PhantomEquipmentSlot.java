/*
 * A menu slot with no real container behind it: it reads and writes menu storage at an absolute
 * index built from the kind's range, the menu's current page for that kind and the slot's fixed
 * relative position. Visibility, placement and pickup all defer to the menu and the validator.
 * Every slot holds at most one item, and each change notifies the menu through setChanged.
 */
package net.solvolin.phantomequipment.gui;

import com.mojang.datafixers.util.Pair;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 幻影装备菜单中的一个物理容器槽位。
 *
 * <p>它只负责把菜单当前分页映射到存储槽，并沿用原版单件槽的放取语义；
 * 合法性由菜单与校验器判断。</p>
 */
public class PhantomEquipmentSlot extends Slot {
    /**
     * A zero-size placeholder for the base Slot; the item methods below are overridden to go to
     * menu storage instead.
     */
    private static final SimpleContainer EMPTY_CONTAINER = new SimpleContainer(0);
    private static final ResourceLocation[] ARMOR_EMPTY_ICONS = {
        InventoryMenu.EMPTY_ARMOR_SLOT_HELMET,
        InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
        InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS,
        InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS
    };

    private final PhantomEquipmentMenu menu;
    private final PhantomEquipmentKind kind;
    private final int relativeIndex;

    public PhantomEquipmentSlot(
        PhantomEquipmentMenu menu,
        PhantomEquipmentKind kind,
        int relativeIndex,
        int x,
        int y
    ) {
        super(EMPTY_CONTAINER, relativeIndex, x, y);
        this.menu = menu;
        this.kind = kind;
        this.relativeIndex = relativeIndex;
    }

    public PhantomEquipmentKind kind() {
        return kind;
    }

    public int absoluteIndex() {
        // With start 10, page 2, pageSize 8 and relative index 3, the result is 10 + 16 + 3 = 29.
        return kind.start() + menu.getPage(kind) * kind.pageSize() + relativeIndex;
    }

    @Override
    public boolean isActive() {
        return menu.isRelativeSlotVisible(kind, relativeIndex);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        int absoluteIndex = absoluteIndex();
        // Rechecks visibility first, then requires the index to be within the configured limit.
        // Only after that does the validator judge the stack for this player, storage and kind
        // activity.
        return isActive()
            && menu.isAbsoluteSlotConfigured(kind, absoluteIndex)
            && PhantomEquipmentValidator.mayPlace(
            menu.player(),
            menu.storage(),
            kind,
            absoluteIndex,
            menu.isKindActive(kind),
            stack
        );
    }

    @Override
    public boolean mayPickup(Player player) {
        return isActive();
    }

    @Override
    public ItemStack getItem() {
        int index = absoluteIndex();
        // A page that maps past the kind's range shows as empty instead of reading storage.
        return index >= kind.start() && index < kind.endExclusive()
            ? menu.storage().getStackInSlot(index)
            : ItemStack.EMPTY;
    }

    @Override
    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    @Override
    public void set(ItemStack stack) {
        int index = absoluteIndex();
        if (index < kind.start() || index >= kind.endExclusive()) {
            return;
        }
        ItemStack previous = menu.storage().getStackInSlot(index);
        // A stack counts as inserted only when it is non-empty and the slot was empty or held a
        // different item or components. Setting the same item again makes no sound.
        boolean inserted = !stack.isEmpty()
            && (previous.isEmpty() || !ItemStack.isSameItemSameComponents(previous, stack));
        // Storage is written before setChanged so the menu's change hook sees the new stack.
        menu.storage().setStackInSlot(index, stack);
        setChanged();
        if (inserted) {
            menu.playPhantomEquipmentInsertSound();
        }
    }

    @Override
    public ItemStack remove(int amount) {
        int index = absoluteIndex();
        if (index < kind.start() || index >= kind.endExclusive()) {
            return ItemStack.EMPTY;
        }
        // With simulate set to false, extractItem takes the items out of storage for real.
        // setChanged fires only when something actually came out.
        ItemStack extracted = menu.storage().extractItem(index, amount, false);
        if (!extracted.isEmpty()) {
            setChanged();
        }
        return extracted;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    @Override
    public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
        if (kind == PhantomEquipmentKind.ARMOR) {
            // The armor row picks the icon: relative index 5 with 3 columns is row 1, the
            // chestplate. Any row outside 0 to 3 falls back to the default icon.
            int row = relativeIndex / kind.columns();
            if (row >= 0 && row < ARMOR_EMPTY_ICONS.length) {
                return Pair.of(InventoryMenu.BLOCK_ATLAS, ARMOR_EMPTY_ICONS[row]);
            }
        }
        return super.getNoItemIcon();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Runs on every set and on each non-empty remove, so the menu hears of all slot changes.
        menu.onPhantomSlotChanged();
    }
}
