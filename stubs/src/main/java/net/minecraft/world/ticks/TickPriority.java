// Stand-in for Minecraft's TickPriority: the order of scheduled ticks due on the same game tick.
package net.minecraft.world.ticks;

import com.mojang.serialization.Codec;

public enum TickPriority {
    EXTREMELY_HIGH, VERY_HIGH, HIGH, NORMAL, LOW, VERY_LOW, EXTREMELY_LOW;

    /**
     * Values outside -3..3 throw here; Minecraft clamps them to the nearest priority.
     */
    public static final Codec<TickPriority> CODEC = Codec.INT.xmap(value -> values()[value + 3], priority -> priority.ordinal() - 3);
}
