// Stand-in for Minecraft's RecipeBookType: the recipe book tabs.
package net.minecraft.world.inventory;

public enum RecipeBookType {
    CRAFTING, FURNACE, BLAST_FURNACE, SMOKER
}
