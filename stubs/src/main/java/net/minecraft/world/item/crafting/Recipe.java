// Stand-in for Minecraft's Recipe: only its keys are stored by the recipe book.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
