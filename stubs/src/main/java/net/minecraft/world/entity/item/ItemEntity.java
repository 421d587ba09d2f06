// Stand-in for Minecraft's item entity: a stack lying in the level, and the ticks before it may be picked up.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private final ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, Vec3 position, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(position);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(level, new Vec3(x, y, z), item);
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
    }

    public ItemStack getItem() {
        return item;
    }
}
