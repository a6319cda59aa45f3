/*
 * Records and restores the block and fluid ticks scheduled in each chunk across all server levels.
 * captureCheckpoint walks every tick container of every level and returns the snapshots together
 * with the set of dimension-qualified chunk keys they came from. onChunkLoad adds a chunk to the
 * stored baseline the first time it loads while recording is on. restoreScheduledTicks first
 * empties the tick containers of every tracked chunk and only then replays the saved snapshots, so
 * ticks scheduled after the checkpoint are dropped while the saved ones survive.
 */
package com.drabetro.rollback;

import com.drabetro.mixin.LevelTicksAccessor;
import com.drabetro.snapshot.ScheduledTickSnapshot;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;

public final class ScheduledTickRollbackService {
    private ScheduledTickRollbackService() {
    }

    /**
     * Collects into mutable buffers shared by all levels, then freezes them; the key set absorbs
     * duplicates, such as a chunk holding both block and fluid ticks.
     */
    public static ScheduledTickCheckpoint captureCheckpoint(MinecraftServer server) {
        List<ScheduledTickSnapshot> snapshots = new ArrayList<>();
        Set<String> chunkKeys = new HashSet<>();

        for (ServerLevel level : server.getAllLevels()) {
            captureLevel(level, snapshots, chunkKeys);
        }

        return new ScheduledTickCheckpoint(List.copyOf(snapshots), Set.copyOf(chunkKeys));
    }

    /**
     * Captures a chunk's ticks at most once, because a chunk already in the saved key set is
     * skipped on later loads. A chunk with no tick container adds no key, so it is checked again
     * the next time it loads.
     */
    public static void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated) {
        RollbackSavedData data = RollbackSavedData.get(level.getServer());
        String chunkKey = ScheduledTickSnapshot.chunkKey(level.dimension().identifier(), chunk.getPos());
        if (!data.shouldRecordJournalEntry() || data.hasScheduledTickChunkKey(chunkKey)) {
            return;
        }

        List<ScheduledTickSnapshot> snapshots = new ArrayList<>();
        Set<String> chunkKeys = new HashSet<>();
        captureChunk(level, chunk.getPos(), snapshots, chunkKeys);
        data.addScheduledTickBaseline(snapshots, chunkKeys);
    }

    /**
     * Clearing runs for every level before any snapshot is restored; reversing the order would
     * wipe restored ticks that fall in tracked chunks. Each snapshot restores itself against the
     * given gameTime.
     */
    public static void restoreScheduledTicks(MinecraftServer server, TimelineCheckpoint checkpoint, long gameTime) {
        for (ServerLevel level : server.getAllLevels()) {
            clearTrackedChunks(level.getBlockTicks(), level.dimension().identifier().toString(), checkpoint.scheduledTickChunkKeys());
            clearTrackedChunks(level.getFluidTicks(), level.dimension().identifier().toString(), checkpoint.scheduledTickChunkKeys());
        }

        for (ScheduledTickSnapshot snapshot : checkpoint.scheduledTicks()) {
            snapshot.restore(server, gameTime);
        }
    }

    /**
     * Both block and fluid snapshots use this level's own game time, not a shared server-wide
     * value.
     */
    private static void captureLevel(ServerLevel level, List<ScheduledTickSnapshot> snapshots, Set<String> chunkKeys) {
        long gameTime = level.getLevelData().getGameTime();
        captureBlockTicks(level, level.getBlockTicks(), gameTime, snapshots, chunkKeys);
        captureFluidTicks(level, level.getFluidTicks(), gameTime, snapshots, chunkKeys);
    }

    private static void captureChunk(ServerLevel level, ChunkPos chunkPos, List<ScheduledTickSnapshot> snapshots, Set<String> chunkKeys) {
        long gameTime = level.getLevelData().getGameTime();
        // pack() yields the same long key that the tick container map is indexed by.
        captureBlockChunkTicks(level, level.getBlockTicks(), chunkPos.pack(), gameTime, snapshots, chunkKeys);
        captureFluidChunkTicks(level, level.getFluidTicks(), chunkPos.pack(), gameTime, snapshots, chunkKeys);
    }

    private static void captureBlockTicks(
            ServerLevel level,
            LevelTicks<Block> ticks,
            long gameTime,
            List<ScheduledTickSnapshot> snapshots,
            Set<String> chunkKeys
    ) {
        // Reads the internal per-chunk container map through the accessor interface; each entry
        // key is a packed chunk position.
        Long2ObjectMap<LevelChunkTicks<Block>> containers = ((LevelTicksAccessor<Block>) ticks).returnByDeath$getAllContainers();
        for (Long2ObjectMap.Entry<LevelChunkTicks<Block>> entry : containers.long2ObjectEntrySet()) {
            captureBlockChunkTicks(level, ticks, entry.getLongKey(), gameTime, snapshots, chunkKeys);
        }
    }

    private static void captureFluidTicks(
            ServerLevel level,
            LevelTicks<Fluid> ticks,
            long gameTime,
            List<ScheduledTickSnapshot> snapshots,
            Set<String> chunkKeys
    ) {
        Long2ObjectMap<LevelChunkTicks<Fluid>> containers = ((LevelTicksAccessor<Fluid>) ticks).returnByDeath$getAllContainers();
        for (Long2ObjectMap.Entry<LevelChunkTicks<Fluid>> entry : containers.long2ObjectEntrySet()) {
            captureFluidChunkTicks(level, ticks, entry.getLongKey(), gameTime, snapshots, chunkKeys);
        }
    }

    private static void captureBlockChunkTicks(
            ServerLevel level,
            LevelTicks<Block> ticks,
            long chunkKey,
            long gameTime,
            List<ScheduledTickSnapshot> snapshots,
            Set<String> chunkKeys
    ) {
        // The container is looked up again by key so the per-level walk and the single-chunk path
        // share this method; a missing container means no ticks are captured and no key is added.
        LevelChunkTicks<Block> chunkTicks = ((LevelTicksAccessor<Block>) ticks).returnByDeath$getAllContainers().get(chunkKey);
        if (chunkTicks == null) {
            return;
        }
        // The key is added even when the container holds no ticks, so an empty chunk is still
        // cleared on restore.
        chunkKeys.add(ScheduledTickSnapshot.chunkKey(level.dimension().identifier(), chunkKey));
        chunkTicks.getAll()
                .map(tick -> ScheduledTickSnapshot.captureBlock(level, chunkKey, tick, gameTime))
                .forEach(snapshots::add);
    }

    private static void captureFluidChunkTicks(
            ServerLevel level,
            LevelTicks<Fluid> ticks,
            long chunkKey,
            long gameTime,
            List<ScheduledTickSnapshot> snapshots,
            Set<String> chunkKeys
    ) {
        LevelChunkTicks<Fluid> chunkTicks = ((LevelTicksAccessor<Fluid>) ticks).returnByDeath$getAllContainers().get(chunkKey);
        if (chunkTicks == null) {
            return;
        }
        // Mirrors the block path; block and fluid ticks of one chunk produce the same chunk key,
        // which the set stores once.
        chunkKeys.add(ScheduledTickSnapshot.chunkKey(level.dimension().identifier(), chunkKey));
        chunkTicks.getAll()
                .map(tick -> ScheduledTickSnapshot.captureFluid(level, chunkKey, tick, gameTime))
                .forEach(snapshots::add);
    }

    /**
     * Matches containers against tracked keys by rebuilding the "dimension:x,z" string, which must
     * match what ScheduledTickSnapshot.chunkKey produces or no chunk is ever cleared. Tracked
     * chunks that have no container in this map are left alone.
     */
    private static <T> void clearTrackedChunks(LevelTicks<T> ticks, String dimension, Set<String> trackedChunkKeys) {
        Long2ObjectMap<LevelChunkTicks<T>> containers = ((LevelTicksAccessor<T>) ticks).returnByDeath$getAllContainers();
        var iterator = containers.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<LevelChunkTicks<T>> entry = iterator.next();
            String chunkKey = dimension + ":" + ChunkPos.getX(entry.getLongKey()) + "," + ChunkPos.getZ(entry.getLongKey());
            if (trackedChunkKeys.contains(chunkKey)) {
                // Empties the container in place rather than removing the map entry, so the chunk
                // keeps its tick container.
                entry.getValue().removeIf(tick -> true);
            }
        }
    }

    /**
     * Immutable result of captureCheckpoint: the snapshots from all levels and every chunk key
     * they cover.
     */
    public record ScheduledTickCheckpoint(List<ScheduledTickSnapshot> snapshots, Set<String> chunkKeys) {
    }
}
