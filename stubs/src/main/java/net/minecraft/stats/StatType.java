// Stand-in for Minecraft's StatType: a kind of statistic over one registry; one Stat per value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;

public class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(Registry<T> registry) {
        this.registry = registry;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, ignored -> new Stat<>(this, value));
    }
}
