package com.drabetro.rollback;

import com.drabetro.snapshot.EntityRelationSnapshot;
import com.drabetro.snapshot.EntitySnapshot;
import com.drabetro.snapshot.EntityTrackingPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Captures the tracked entities of a checkpoint, journals entities loaded, spawned and destroyed
 * after it, and puts them back on rollback; what is not loaded at that moment is left pending.
 */
public final class EntityRollbackService {
    private EntityRollbackService() {
    }

    /**
     * Walks every entity in every level. EntitySnapshot.capture yields nothing for untracked
     * entities, but relations are gathered for all of them. List.copyOf makes both lists
     * unmodifiable.
     */
    public static EntityCheckpoint captureCheckpoint(MinecraftServer server) {
        List<EntitySnapshot> snapshots = new ArrayList<>();
        List<EntityRelationSnapshot> relations = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                EntitySnapshot.capture(level, entity).ifPresent(snapshots::add);
                relations.addAll(EntityRelationRollbackService.capture(entity));
            }
        }
        return new EntityCheckpoint(List.copyOf(snapshots), List.copyOf(relations));
    }

    /**
     * An entity read from chunk storage is as it was when its chunk unloaded, so it is the baseline
     * of every open checkpoint that does not know it yet. One a rollback left pending removal was
     * spawned after its checkpoint and is refused for good.
     */
    public static boolean allowEntityLoad(Entity entity, ServerLevel level) {
        RollbackSavedData data = RollbackSavedData.get(level.getServer());
        // When no journal entry is to be recorded, every load passes and nothing is baselined.
        if (!data.shouldRecordJournalEntry()) {
            return true;
        }
        if (data.isPendingEntityRemoval(entity.getUUID())) {
            return false;
        }

        EntitySnapshot.capture(level, entity)
                .ifPresent(snapshot -> data.addEntityBaselineForOpenCheckpoints(snapshot, EntityRelationRollbackService.capture(entity)));
        return true;
    }

    /**
     * A tracked entity that a checkpoint does not account for was spawned after it.
     */
    public static void onEntityLoad(Entity entity, ServerLevel level) {
        RollbackSavedData data = RollbackSavedData.get(level.getServer());
        if (data.shouldRecordJournalEntry() && EntityTrackingPolicy.isTracked(entity)) {
            data.recordSpawnedEntity(entity.getUUID());
        }
    }

    /**
     * A spawned entity destroyed for good has nothing left to remove; one that only unloads with
     * its chunk stays spawned.
     */
    public static void onEntityUnload(Entity entity, ServerLevel level) {
        RollbackSavedData data = RollbackSavedData.get(level.getServer());
        // A null reason or one whose shouldDestroy is false, as with a chunk unload, keeps the
        // UUID journaled as spawned.
        if (data.shouldRecordJournalEntry() && entity.getRemovalReason() != null && entity.getRemovalReason().shouldDestroy()) {
            data.removeSpawnedEntity(entity.getUUID());
        }
    }

    public static void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated) {
        RollbackSavedData data = RollbackSavedData.get(level.getServer());
        if (!data.shouldRecordJournalEntry()) {
            return;
        }
        // Only pending restores whose snapshot lies in this chunk of this dimension are tried.
        restorePending(level.getServer(), data, snapshot -> snapshot.isInChunk(level.dimension().identifier(), chunk.getPos()));
    }

    public static void restorePendingForLoadedChunks(MinecraftServer server, RollbackSavedData data) {
        // A snapshot is ready once its level exists and its block position is loaded.
        restorePending(server, data, snapshot -> snapshot.level(server).filter(level -> level.isLoaded(snapshot.blockPos())).isPresent());
    }

    /**
     * Entities spawned after the checkpoint are discarded and baseline entities get their state
     * back, live or respawned; whatever is not loaded now is left pending on the checkpoint.
     */
    public static void restoreEntities(MinecraftServer server, RollbackSavedData data, TimelineCheckpoint checkpoint) {
        // An entity not found now is kept as a pending removal. allowEntityLoad checks these and
        // refuses the entity when its chunk loads.
        for (UUID uuid : checkpoint.spawnedEntities()) {
            Entity entity = findEntity(server, uuid);
            if (entity != null) {
                entity.discard();
            } else {
                checkpoint.addPendingEntityRemoval(uuid);
            }
        }
        for (EntitySnapshot snapshot : checkpoint.entityBaseline()) {
            // A false return means neither updating nor respawning worked, so the snapshot waits
            // on the checkpoint.
            if (!restore(server, snapshot)) {
                checkpoint.addPendingEntityRestore(snapshot);
            }
        }
        // Marked unconditionally, even when every entity was restored at once.
        data.markTimelineChanged();
    }

    private static void restorePending(MinecraftServer server, RollbackSavedData data, Predicate<EntitySnapshot> ready) {
        // Restored entities are not journaled as spawned again.
        data.setRestoring(true);
        try {
            for (TimelineCheckpoint checkpoint : data.getTimeline()) {
                for (EntitySnapshot snapshot : checkpoint.pendingEntityRestores()) {
                    if (ready.test(snapshot) && restore(server, snapshot)) {
                        // Dropped only after the snapshot was applied or respawned. One that fails
                        // stays pending for a later chunk load.
                        checkpoint.removePendingEntityRestore(snapshot.uuid());
                        data.markTimelineChanged();
                    }
                }
            }
        } finally {
            // Cleared in finally so a failing restore cannot leave later spawns unjournaled.
            data.setRestoring(false);
        }
    }

    private static boolean restore(MinecraftServer server, EntitySnapshot snapshot) {
        Entity entity = findEntity(server, snapshot.uuid());
        // A live entity is updated in place. Otherwise the snapshot spawns it anew.
        return entity != null ? snapshot.applyTo(entity) : snapshot.restore(server);
    }

    /**
     * getEntityInAnyDimension already searches every level.
     */
    private static Entity findEntity(MinecraftServer server, UUID uuid) {
        Entity entity = server.overworld().getEntityInAnyDimension(uuid);
        // A removed entity still found by UUID counts as absent, so it is respawned rather than
        // updated.
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public record EntityCheckpoint(List<EntitySnapshot> snapshots, List<EntityRelationSnapshot> relations) {
    }
}
