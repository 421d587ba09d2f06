// Stand-in for Curios' menu slot: one slot of a player's curio stacks of one slot type.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioSlot extends Slot {
    private final String identifier;

    public CurioSlot(IDynamicStackHandler handler, int index, String identifier, int x, int y) {
        super(new Stacks(handler), index, x, y);
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The curio stacks seen as a container. */
    private record Stacks(IDynamicStackHandler handler) implements Container {
        @Override
        public int getContainerSize() {
            return handler.getSlots();
        }

        @Override
        public boolean isEmpty() {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                if (!handler.getStackInSlot(slot).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return handler.getStackInSlot(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack taken = handler.getStackInSlot(slot).split(amount);
            handler.setStackInSlot(slot, handler.getStackInSlot(slot));
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack stack = handler.getStackInSlot(slot);
            handler.setStackInSlot(slot, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            handler.setStackInSlot(slot, stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public void clearContent() {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                handler.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
