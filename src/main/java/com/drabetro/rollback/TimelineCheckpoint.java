/*
 * Holds one rollback point: its id and owning players, the game time of capture, per-player
 * snapshots and states, an optional world snapshot, and three groups of tracked state for blocks,
 * entities and scheduled ticks. capture builds a fresh point with an empty block journal and the
 * entity and tick baselines taken at that moment. During play the record and add methods grow
 * those collections, and clearRuntimeAfterRestore resets the per-run parts. CODEC stores each
 * group as a nested record, and the constructor copies every incoming collection into mutable
 * fields and rebuilds the UUID indexes, so decoded and freshly captured points end in the same
 * state.
 */
package com.drabetro.rollback;

import com.drabetro.snapshot.BlockSnapshot;
import com.drabetro.snapshot.EntityRelationSnapshot;
import com.drabetro.snapshot.EntitySnapshot;
import com.drabetro.snapshot.PlayerSnapshot;
import com.drabetro.snapshot.ScheduledTickSnapshot;
import com.drabetro.snapshot.WorldSnapshot;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class TimelineCheckpoint {
    /**
     * UUIDs are stored in their standard string form and parsed back with UUID.fromString.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    /**
     * Sets are written as lists; decoding into a HashSet drops repeated entries, and the written
     * order follows set iteration.
     */
    private static final Codec<Set<UUID>> UUID_SET_CODEC = UUID_CODEC.listOf().xmap(HashSet::new, List::copyOf);
    private static final Codec<Set<String>> STRING_SET_CODEC = Codec.STRING.listOf().xmap(HashSet::new, List::copyOf);
    /**
     * Every field except id is optional and decodes to an empty or zero default, so a record
     * holding only an id becomes a checkpoint with no tracked state; world_snapshot stays an empty
     * Optional when absent. The private blockState, entityState and scheduledTickState methods
     * build the nested records for encoding.
     */
    public static final Codec<TimelineCheckpoint> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("id").forGetter(TimelineCheckpoint::id),
            UUID_SET_CODEC.optionalFieldOf("owners", Set.of()).forGetter(TimelineCheckpoint::ownerUuids),
            Codec.LONG.optionalFieldOf("captured_game_time", 0L).forGetter(TimelineCheckpoint::capturedGameTime),
            Codec.unboundedMap(UUID_CODEC, PlayerSnapshot.CODEC).optionalFieldOf("player_snapshots", Map.of()).forGetter(TimelineCheckpoint::playerSnapshots),
            Codec.unboundedMap(UUID_CODEC, RbdPlayerState.CODEC).optionalFieldOf("player_states", Map.of()).forGetter(TimelineCheckpoint::playerStates),
            WorldSnapshot.CODEC.optionalFieldOf("world_snapshot").forGetter(TimelineCheckpoint::worldSnapshot),
            BlockState.CODEC.optionalFieldOf("blocks", BlockState.EMPTY).forGetter(TimelineCheckpoint::blockState),
            EntityState.CODEC.optionalFieldOf("entities", EntityState.EMPTY).forGetter(TimelineCheckpoint::entityState),
            ScheduledTickState.CODEC.optionalFieldOf("scheduled_ticks", ScheduledTickState.EMPTY).forGetter(TimelineCheckpoint::scheduledTickState)
    ).apply(instance, TimelineCheckpoint::new));

    private final long id;
    private final Set<UUID> ownerUuids;
    private final long capturedGameTime;
    private final Map<UUID, PlayerSnapshot> playerSnapshots;
    private final Map<UUID, RbdPlayerState> playerStates;
    private final Optional<WorldSnapshot> worldSnapshot;
    /**
     * Snapshot first recorded for each block key since the checkpoint, kept in recording order.
     */
    private final List<BlockSnapshot> journal;
    /**
     * Keys already present in the journal; recordBlockSnapshot relies on it to keep one entry per
     * key.
     */
    private final Set<String> trackedBlockKeys;
    private final List<EntitySnapshot> entityBaseline;
    private final List<EntityRelationSnapshot> entityRelations;
    private final Set<UUID> spawnedEntities;
    private final Set<UUID> pendingEntityRemovals;
    private final List<EntitySnapshot> pendingEntityRestores;
    private final List<ScheduledTickSnapshot> scheduledTicks;
    private final Set<String> scheduledTickChunkKeys;
    /**
     * UUID lookups over entityBaseline and pendingEntityRestores; every change to those lists must
     * also update these maps, or rebuildEntityIndexes must run.
     */
    private final Map<UUID, EntitySnapshot> entityBaselineById;
    private final Map<UUID, EntitySnapshot> pendingEntityRestoresById;

    public TimelineCheckpoint(
            long id,
            Set<UUID> ownerUuids,
            long capturedGameTime,
            Map<UUID, PlayerSnapshot> playerSnapshots,
            Map<UUID, RbdPlayerState> playerStates,
            Optional<WorldSnapshot> worldSnapshot,
            BlockState blockState,
            EntityState entityState,
            ScheduledTickState scheduledTickState
    ) {
        this.id = id;
        // Each collection is copied into a mutable one, so later changes to the caller's
        // collections do not reach this checkpoint, and the add methods can mutate even when
        // capture passed immutable inputs.
        this.ownerUuids = new HashSet<>(ownerUuids);
        this.capturedGameTime = capturedGameTime;
        this.playerSnapshots = new HashMap<>(playerSnapshots);
        // Player states are copied entry by entry through RbdPlayerState.copy rather than shared
        // with the caller.
        this.playerStates = copyPlayerStates(playerStates);
        this.worldSnapshot = worldSnapshot;
        this.journal = new ArrayList<>(blockState.journal());
        this.trackedBlockKeys = new HashSet<>(blockState.trackedBlockKeys());
        // With no stored tracked keys, for example data decoded without tracked_keys, the set is
        // rebuilt from the journal so recordBlockSnapshot still skips blocks already journaled.
        if (this.trackedBlockKeys.isEmpty()) {
            for (BlockSnapshot snapshot : this.journal) {
                this.trackedBlockKeys.add(snapshot.key());
            }
        }
        this.entityBaseline = new ArrayList<>(entityState.baseline());
        this.entityRelations = new ArrayList<>(entityState.relations());
        this.spawnedEntities = new HashSet<>(entityState.spawned());
        this.pendingEntityRemovals = new HashSet<>(entityState.pendingRemovals());
        this.pendingEntityRestores = new ArrayList<>(entityState.pendingRestores());
        this.scheduledTicks = new ArrayList<>(scheduledTickState.snapshots());
        this.scheduledTickChunkKeys = new HashSet<>(scheduledTickState.chunkKeys());
        this.entityBaselineById = new HashMap<>();
        this.pendingEntityRestoresById = new HashMap<>();
        // Built after the lists are filled; if a list holds two snapshots with one UUID, the later
        // one wins in the index while both stay in the list.
        rebuildEntityIndexes();
    }

    /**
     * Starts a new point with an empty block journal and no spawned or pending entities.
     * Optional.of throws NullPointerException if worldSnapshot is null.
     */
    public static TimelineCheckpoint capture(
            long id,
            Set<UUID> ownerUuids,
            long capturedGameTime,
            Map<UUID, PlayerSnapshot> playerSnapshots,
            Map<UUID, RbdPlayerState> playerStates,
            EntityRollbackService.EntityCheckpoint entityCheckpoint,
            ScheduledTickRollbackService.ScheduledTickCheckpoint scheduledTickCheckpoint,
            WorldSnapshot worldSnapshot
    ) {
        return new TimelineCheckpoint(
                id,
                ownerUuids,
                capturedGameTime,
                playerSnapshots,
                playerStates,
                Optional.of(worldSnapshot),
                BlockState.EMPTY,
                new EntityState(entityCheckpoint.snapshots(), entityCheckpoint.relations(), Set.of(), Set.of(), List.of()),
                new ScheduledTickState(scheduledTickCheckpoint.snapshots(), scheduledTickCheckpoint.chunkKeys())
        );
    }

    public long id() {
        return this.id;
    }

    public Set<UUID> ownerUuids() {
        // Returns an immutable copy, so callers cannot change ownership through it.
        return Set.copyOf(this.ownerUuids);
    }

    public boolean isOwnedBy(UUID uuid) {
        return this.ownerUuids.contains(uuid);
    }

    public long capturedGameTime() {
        return this.capturedGameTime;
    }

    public Map<UUID, PlayerSnapshot> playerSnapshots() {
        return Map.copyOf(this.playerSnapshots);
    }

    public Map<UUID, RbdPlayerState> playerStates() {
        // Deep-copies each state, so callers cannot mutate this checkpoint's player states.
        return copyPlayerStates(this.playerStates);
    }

    public Optional<PlayerSnapshot> playerSnapshot(UUID uuid) {
        return Optional.ofNullable(this.playerSnapshots.get(uuid));
    }

    public Optional<WorldSnapshot> worldSnapshot() {
        return this.worldSnapshot;
    }

    public List<BlockSnapshot> journal() {
        return List.copyOf(this.journal);
    }

    /**
     * Counts journal entries; recordBlockSnapshot adds at most one per block key.
     */
    public int trackedBlockCount() {
        return this.journal.size();
    }

    public List<EntitySnapshot> entityBaseline() {
        return List.copyOf(this.entityBaseline);
    }

    public List<EntityRelationSnapshot> entityRelations() {
        return List.copyOf(this.entityRelations);
    }

    public List<UUID> spawnedEntities() {
        // Order is unspecified because the source is a set.
        return List.copyOf(this.spawnedEntities);
    }

    public List<EntitySnapshot> pendingEntityRestores() {
        return List.copyOf(this.pendingEntityRestores);
    }

    public Set<String> scheduledTickChunkKeys() {
        return Set.copyOf(this.scheduledTickChunkKeys);
    }

    public List<ScheduledTickSnapshot> scheduledTicks() {
        return List.copyOf(this.scheduledTicks);
    }

    public int scheduledTickCount() {
        return this.scheduledTicks.size();
    }

    public int scheduledTickChunkCount() {
        return this.scheduledTickChunkKeys.size();
    }

    public int entityBaselineCount() {
        return this.entityBaseline.size();
    }

    public int entityRelationCount() {
        return this.entityRelations.size();
    }

    public int spawnedEntityCount() {
        return this.spawnedEntities.size();
    }

    public int pendingEntityRemovalCount() {
        return this.pendingEntityRemovals.size();
    }

    public int pendingEntityRestoreCount() {
        return this.pendingEntityRestores.size();
    }

    public int trackedEntityCount() {
        // A plain sum of four sizes; a UUID held in more than one collection, such as a baseline
        // entity also pending removal, is counted once for each.
        return this.entityBaseline.size()
                + this.spawnedEntities.size()
                + this.pendingEntityRemovals.size()
                + this.pendingEntityRestores.size();
    }

    public boolean hasScheduledTickChunkKey(String chunkKey) {
        return this.scheduledTickChunkKeys.contains(chunkKey);
    }

    public boolean hasEntityBaseline(UUID uuid) {
        return this.entityBaselineById.containsKey(uuid);
    }

    public boolean isSpawnedEntity(UUID uuid) {
        return this.spawnedEntities.contains(uuid);
    }

    public boolean isPendingEntityRemoval(UUID uuid) {
        return this.pendingEntityRemovals.contains(uuid);
    }

    public boolean isPendingEntityRestore(UUID uuid) {
        return this.pendingEntityRestoresById.containsKey(uuid);
    }

    public void recordBlockSnapshot(BlockSnapshot snapshot) {
        // Only the first snapshot for a key is kept and later changes to the same block are
        // ignored, so the journal holds each block's state as first recorded.
        if (this.trackedBlockKeys.add(snapshot.key())) {
            this.journal.add(snapshot);
        }
    }

    public void addEntityBaseline(EntitySnapshot snapshot, List<EntityRelationSnapshot> relations) {
        // Relations are merged only when the baseline is new for this UUID; a repeated call for a
        // known entity adds nothing.
        if (!this.entityBaselineById.containsKey(snapshot.uuid())) {
            this.entityBaseline.add(snapshot);
            this.entityBaselineById.put(snapshot.uuid(), snapshot);
            addEntityRelations(relations);
        }
    }

    public void addEntityRelations(List<EntityRelationSnapshot> relations) {
        for (EntityRelationSnapshot relation : relations) {
            // contains scans the whole list with equals, so adding n relations to m existing ones
            // costs about n times m comparisons.
            if (!this.entityRelations.contains(relation)) {
                this.entityRelations.add(relation);
            }
        }
    }

    public void recordSpawnedEntity(UUID uuid) {
        // An entity already in the baseline or pending removal is not counted as newly spawned.
        if (!hasEntityBaseline(uuid) && !this.pendingEntityRemovals.contains(uuid)) {
            this.spawnedEntities.add(uuid);
        }
    }

    public void removeSpawnedEntity(UUID uuid) {
        this.spawnedEntities.remove(uuid);
    }

    public void addPendingEntityRemoval(UUID uuid) {
        this.pendingEntityRemovals.add(uuid);
    }

    public void addPendingEntityRestore(EntitySnapshot snapshot) {
        // The first snapshot per UUID wins; the index and the list are updated together.
        if (!this.pendingEntityRestoresById.containsKey(snapshot.uuid())) {
            this.pendingEntityRestores.add(snapshot);
            this.pendingEntityRestoresById.put(snapshot.uuid(), snapshot);
        }
    }

    public void removePendingEntityRestore(UUID uuid) {
        // The list is touched only when the index held the UUID, and then every list entry with
        // that UUID is removed.
        if (this.pendingEntityRestoresById.remove(uuid) != null) {
            this.pendingEntityRestores.removeIf(snapshot -> snapshot.uuid().equals(uuid));
        }
    }

    public void clearSpawnedEntities() {
        this.spawnedEntities.clear();
    }

    public void addScheduledTickBaseline(List<ScheduledTickSnapshot> snapshots, Set<String> chunkKeys) {
        // Appends without checking for duplicates; callers must skip chunk keys already tracked,
        // or the same snapshots appear twice in scheduledTicks.
        this.scheduledTickChunkKeys.addAll(chunkKeys);
        this.scheduledTicks.addAll(snapshots);
    }

    /**
     * Clears per-run tracking but keeps owners, player data, the entity baseline, relations and
     * scheduled ticks, so the checkpoint can be restored again, and keeps the pending entity
     * removals and restores the rollback has just left for chunks that load later.
     */
    public void clearRuntimeAfterRestore() {
        this.journal.clear();
        this.trackedBlockKeys.clear();
        this.spawnedEntities.clear();
    }

    private BlockState blockState() {
        // Immutable view that CODEC uses to encode the block group.
        return new BlockState(List.copyOf(this.journal), Set.copyOf(this.trackedBlockKeys));
    }

    private EntityState entityState() {
        // Immutable view that CODEC uses to encode the entity group, including the pending
        // removals and restores.
        return new EntityState(
                List.copyOf(this.entityBaseline),
                List.copyOf(this.entityRelations),
                Set.copyOf(this.spawnedEntities),
                Set.copyOf(this.pendingEntityRemovals),
                List.copyOf(this.pendingEntityRestores)
        );
    }

    private ScheduledTickState scheduledTickState() {
        // Immutable view that CODEC uses to encode the scheduled tick group.
        return new ScheduledTickState(List.copyOf(this.scheduledTicks), Set.copyOf(this.scheduledTickChunkKeys));
    }

    private void rebuildEntityIndexes() {
        // Both indexes are cleared first, so running it again after the lists change leaves no
        // stale entries.
        this.entityBaselineById.clear();
        this.pendingEntityRestoresById.clear();
        for (EntitySnapshot snapshot : this.entityBaseline) {
            this.entityBaselineById.put(snapshot.uuid(), snapshot);
        }
        for (EntitySnapshot snapshot : this.pendingEntityRestores) {
            this.pendingEntityRestoresById.put(snapshot.uuid(), snapshot);
        }
    }

    private static Map<UUID, RbdPlayerState> copyPlayerStates(Map<UUID, RbdPlayerState> states) {
        Map<UUID, RbdPlayerState> copy = new HashMap<>();
        for (Map.Entry<UUID, RbdPlayerState> entry : states.entrySet()) {
            // Each value is copied through RbdPlayerState.copy, so a null value in the map throws
            // a NullPointerException here.
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    public record BlockState(List<BlockSnapshot> journal, Set<String> trackedBlockKeys) {
        /**
         * Default used when the blocks field is missing.
         */
        private static final BlockState EMPTY = new BlockState(List.of(), Set.of());
        private static final Codec<BlockState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockSnapshot.CODEC.listOf().optionalFieldOf("journal", List.of()).forGetter(BlockState::journal),
                STRING_SET_CODEC.optionalFieldOf("tracked_keys", Set.of()).forGetter(BlockState::trackedBlockKeys)
        ).apply(instance, BlockState::new));
    }

    public record EntityState(
            List<EntitySnapshot> baseline,
            List<EntityRelationSnapshot> relations,
            Set<UUID> spawned,
            Set<UUID> pendingRemovals,
            List<EntitySnapshot> pendingRestores
    ) {
        /**
         * Default used when the entities field is missing.
         */
        private static final EntityState EMPTY = new EntityState(List.of(), List.of(), Set.of(), Set.of(), List.of());
        private static final Codec<EntityState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                EntitySnapshot.CODEC.listOf().optionalFieldOf("baseline", List.of()).forGetter(EntityState::baseline),
                EntityRelationSnapshot.CODEC.listOf().optionalFieldOf("relations", List.of()).forGetter(EntityState::relations),
                UUID_SET_CODEC.optionalFieldOf("spawned", Set.of()).forGetter(EntityState::spawned),
                UUID_SET_CODEC.optionalFieldOf("pending_removals", Set.of()).forGetter(EntityState::pendingRemovals),
                EntitySnapshot.CODEC.listOf().optionalFieldOf("pending_restores", List.of()).forGetter(EntityState::pendingRestores)
        ).apply(instance, EntityState::new));
    }

    public record ScheduledTickState(List<ScheduledTickSnapshot> snapshots, Set<String> chunkKeys) {
        /**
         * Default used when the scheduled_ticks field is missing.
         */
        private static final ScheduledTickState EMPTY = new ScheduledTickState(List.of(), Set.of());
        private static final Codec<ScheduledTickState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ScheduledTickSnapshot.CODEC.listOf().optionalFieldOf("snapshots", List.of()).forGetter(ScheduledTickState::snapshots),
                STRING_SET_CODEC.optionalFieldOf("chunk_keys", Set.of()).forGetter(ScheduledTickState::chunkKeys)
        ).apply(instance, ScheduledTickState::new));
    }
}
