/*
 * Exposes the private map from long keys to each chunk's scheduled-tick container, typed by the
 * same T as the LevelTicks instance.
 */
package com.drabetro.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelTicks.class)
public interface LevelTicksAccessor<T> {
    @Accessor("allContainers")
    Long2ObjectMap<LevelChunkTicks<T>> returnByDeath$getAllContainers();
}
