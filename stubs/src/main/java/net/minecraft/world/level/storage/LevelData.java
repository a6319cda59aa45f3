// Stand-in for Minecraft's LevelData: read access to a level's game time.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();
}
