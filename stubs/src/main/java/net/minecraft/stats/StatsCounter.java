// Stand-in for Minecraft's StatsCounter: a value for each statistic.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.server.level.ServerPlayer;

public class StatsCounter {
    private final Object2IntMap<Stat<?>> stats = new Object2IntOpenHashMap<>();

    public void setValue(ServerPlayer player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }
}
