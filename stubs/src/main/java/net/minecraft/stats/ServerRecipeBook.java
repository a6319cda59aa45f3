// Stand-in for Minecraft's ServerRecipeBook: known and highlighted recipes and each tab's settings.
package net.minecraft.stats;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.item.crafting.Recipe;

public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new HashSet<>();
    private final Set<ResourceKey<Recipe<?>>> highlight = new HashSet<>();
    private final Map<RecipeBookType, boolean[]> settings = new EnumMap<>(RecipeBookType.class);

    public boolean isOpen(RecipeBookType type) {
        return settings.getOrDefault(type, new boolean[2])[0];
    }

    public boolean isFiltering(RecipeBookType type) {
        return settings.getOrDefault(type, new boolean[2])[1];
    }

    public void setBookSetting(RecipeBookType type, boolean open, boolean filtering) {
        settings.put(type, new boolean[] {open, filtering});
    }

    /**
     * Sends nothing. The game sends the player's recipe book to the client.
     */
    public void sendInitialRecipeBook(ServerPlayer player) {
    }
}
