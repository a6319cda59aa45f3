/*
 * Exposes the recipe book's private known and highlight sets of recipe keys; the returned sets are
 * the book's own, so edits made through them change the book.
 */
package com.drabetro.mixin;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.item.crafting.Recipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerRecipeBook.class)
public interface ServerRecipeBookAccessor {
    @Accessor("known")
    Set<ResourceKey<Recipe<?>>> returnByDeath$getKnown();

    @Accessor("highlight")
    Set<ResourceKey<Recipe<?>>> returnByDeath$getHighlight();
}
