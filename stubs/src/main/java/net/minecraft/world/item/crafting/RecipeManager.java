// Stand-in for Minecraft's recipe manager: the loaded recipes of each type, and the first that matches an input.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<Entry<?>> recipes = new ArrayList<>();

    /** Host side (vanilla loads recipes from data packs): adds a recipe of a type. */
    public <T extends CraftingRecipe> void addRecipe(RecipeType<T> type, RecipeHolder<T> recipe) {
        recipes.add(new Entry<>(type, recipe));
    }

    @SuppressWarnings("unchecked")
    public <T extends CraftingRecipe> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, CraftingInput input, Level level) {
        for (Entry<?> entry : recipes) {
            if (entry.type() == type && entry.recipe().value().matches(input, level)) {
                return Optional.of((RecipeHolder<T>) entry.recipe());
            }
        }
        return Optional.empty();
    }

    private record Entry<T extends CraftingRecipe>(RecipeType<T> type, RecipeHolder<T> recipe) {
    }
}
