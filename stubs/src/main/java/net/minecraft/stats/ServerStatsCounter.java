// Stand-in for Minecraft's ServerStatsCounter: a player's statistics; the stand-in sends nothing to clients.
package net.minecraft.stats;

import net.minecraft.server.level.ServerPlayer;

public class ServerStatsCounter extends StatsCounter {
    public void markAllDirty() {
    }

    public void sendStats(ServerPlayer player) {
    }
}
