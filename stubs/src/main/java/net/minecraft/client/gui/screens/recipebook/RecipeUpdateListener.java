// Stand-in for Minecraft's recipe update listener: a screen with a recipe book that hears when the known recipes change.
package net.minecraft.client.gui.screens.recipebook;

public interface RecipeUpdateListener {
    void recipesUpdated();

    RecipeBookComponent getRecipeBookComponent();
}
