// Stand-in for Minecraft's ServerClockManager: total ticks of each world clock, advanced every tick.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;

public class ServerClockManager {
    private final Map<WorldClock, Long> totalTicks = new HashMap<>();

    public long getTotalTicks(WorldClock clock) {
        return totalTicks.getOrDefault(clock, 0L);
    }

    public void setTotalTicks(WorldClock clock, long ticks) {
        totalTicks.put(clock, ticks);
    }

    public void tick() {
        totalTicks.replaceAll((clock, ticks) -> ticks + 1);
    }
}
