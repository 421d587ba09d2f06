// Stand-in for Minecraft's recipe book type.
package net.minecraft.world.inventory;

public enum RecipeBookType {
    CRAFTING
}
