// Stand-in for Curios' menu: the player's armor, inventory, hotbar and offhand slots (laid out as in the inventory
// menu), then a slot for each of the player's curio stacks, which knows the player.
package top.theillusivec4.curios.common.inventory.container;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.inventory.CurioSlot;

public class CuriosContainer extends AbstractContainerMenu {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("curios", "curios_container");
    public static final MenuType<CuriosContainer> TYPE = IMenuTypeExtension.create((containerId, inventory, extraData) -> new CuriosContainer(containerId, inventory));

    public CuriosContainer(int containerId, Inventory inventory) {
        super(TYPE, containerId);
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int i = 9; i < 36; i++) {
            addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        }
        addSlot(new Slot(inventory, 40, 77, 62));
        CuriosApi.getCuriosInventory(inventory.player).ifPresent(curios -> {
            int row = 0;
            for (ICurioStacksHandler stacks : curios.getCurios().values()) {
                for (int slot = 0; slot < stacks.getStacks().getSlots(); slot++) {
                    addSlot(new CurioSlot(inventory.player, stacks.getStacks(), slot, stacks.getIdentifier(), -18, 8 + row++ * 18));
                }
            }
        });
    }

    /** Shift-clicks move nothing. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // This stub returns an empty stack, unlike Curios, whose menu moves the shift-clicked
        // stack between the player's inventory and the curio slots.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
