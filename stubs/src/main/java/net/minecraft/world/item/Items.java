// Stand-in for Minecraft's vanilla items: only the ones the code names.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item();
    public static final Item TURTLE_HELMET = new Item();

    private Items() {}
}
