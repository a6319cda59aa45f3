/*
 * Exposes the counter's private map from each Stat to its int value; the map returned is the
 * counter's own, not a copy.
 */
package com.drabetro.mixin;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.stats.Stat;
import net.minecraft.stats.StatsCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StatsCounter.class)
public interface StatsCounterAccessor {
    @Accessor("stats")
    Object2IntMap<Stat<?>> returnByDeath$getStats();
}
