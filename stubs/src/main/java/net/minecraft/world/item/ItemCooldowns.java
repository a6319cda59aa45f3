// Stand-in for Minecraft's ItemCooldowns: cooldown groups that end at a tick of the player's own counter.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private final Map<Identifier, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    public void addCooldown(Identifier group, int ticks) {
        cooldowns.put(group, new CooldownInstance(tickCount, tickCount + ticks));
    }

    public void removeCooldown(Identifier group) {
        cooldowns.remove(group);
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cooldown -> cooldown.endTime() <= tickCount);
    }

    private record CooldownInstance(int startTime, int endTime) {
    }
}
