// Stand-in for Curios' menu slot: one slot of a player's curio stacks of one slot type. It takes a stack of the
// item tag curios:<identifier> (the default validator of a slot type) that, if it is a curio item, may be equipped.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioSlot extends Slot {
    private final Player player;
    private final String identifier;

    public CurioSlot(Player player, IDynamicStackHandler handler, int index, String identifier, int x, int y) {
        super(new Stacks(handler), index, x, y);
        this.player = player;
        this.identifier = identifier;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", identifier)))
                && (!(stack.getItem() instanceof ICurioItem curio)
                        || curio.canEquip(new SlotContext(identifier, player, getSlotIndex(), false, true), stack));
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
