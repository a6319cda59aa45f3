// Stand-in for Minecraft's LevelTicks: scheduled ticks of the loaded chunks, keyed by packed chunk position.
package net.minecraft.world.ticks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;

import net.minecraft.world.level.ChunkPos;

public class LevelTicks<T> {
    private final Long2ObjectMap<LevelChunkTicks<T>> allContainers = new Long2ObjectOpenHashMap<>();
    private final LongPredicate loaded;

    public LevelTicks(LongPredicate loaded) {
        this.loaded = loaded;
    }

    /**
     * A tick in an unloaded chunk is dropped, as the game does.
     */
    public void schedule(ScheduledTick<T> tick) {
        long chunk = ChunkPos.containing(tick.pos()).pack();
        if (loaded.test(chunk)) {
            allContainers.computeIfAbsent(chunk, ignored -> new LevelChunkTicks<>()).schedule(tick);
        }
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        LevelChunkTicks<T> container = allContainers.get(ChunkPos.containing(pos).pack());
        return container != null && container.getAll().anyMatch(tick -> tick.pos().equals(pos) && tick.type() == type);
    }

    /**
     * Due ticks run and leave their container; the stand-in's blocks have no behaviour to run.
     */
    public void tick(long gameTime) {
        allContainers.values().forEach(container -> container.removeIf(tick -> tick.triggerTick() <= gameTime));
    }

    public LevelChunkTicks<T> unloadChunk(long chunk) {
        return allContainers.remove(chunk);
    }

    public void loadChunk(long chunk, LevelChunkTicks<T> container) {
        allContainers.put(chunk, container == null ? new LevelChunkTicks<>() : container);
    }
}
