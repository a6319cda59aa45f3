// Stand-in for Minecraft's Stats: the custom statistic type and a few custom statistics.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = Registry.register(BuiltInRegistries.STAT_TYPE, Identifier.withDefaultNamespace("custom"), new StatType<>(BuiltInRegistries.CUSTOM_STAT));
    public static final Identifier JUMP = makeCustomStat("jump");
    public static final Identifier DEATHS = makeCustomStat("deaths");

    private Stats() {
    }

    private static Identifier makeCustomStat(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
    }
}
