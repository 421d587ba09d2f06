// Stand-in for Minecraft's menu data slot: an int the menu syncs to the client when it changes.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);
}
