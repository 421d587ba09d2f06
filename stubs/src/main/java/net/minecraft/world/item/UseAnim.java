// Stand-in for Minecraft's use animation.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    BOW,
    CROSSBOW
}
