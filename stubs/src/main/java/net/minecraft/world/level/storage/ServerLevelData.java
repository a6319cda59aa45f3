// Stand-in for Minecraft's ServerLevelData: the level data a server can change.
package net.minecraft.world.level.storage;

public class ServerLevelData implements LevelData {
    private long gameTime;

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
