/*
 * Holds the server-wide rollback state as one SavedData entry: a config, per-player access and
 * timer states keyed by UUID, and a timeline of checkpoints kept sorted by increasing id. Callers
 * capture checkpoints through startCheckpoint, feed block, scheduled-tick and entity changes into
 * every checkpoint still in the timeline, and end a restore with finishRollback; getters hand out
 * copies or summed counts. Whenever checkpoints are added or dropped, each player's
 * latest-checkpoint id is rebuilt from the timeline, and trimming never removes an active player's
 * newest checkpoint. Loading accepts the current layout or a legacy single-checkpoint layout,
 * which becomes one timeline entry once an active owner with a snapshot exists; saving always
 * writes the current layout. Most mutators call setDirty so the game writes the data back.
 */
package com.drabetro.rollback;

import com.drabetro.config.RbdConfig;
import com.drabetro.snapshot.BlockSnapshot;
import com.drabetro.snapshot.EntityRelationSnapshot;
import com.drabetro.snapshot.EntitySnapshot;
import com.drabetro.snapshot.PassengerLinkSnapshot;
import com.drabetro.snapshot.PlayerSnapshot;
import com.drabetro.snapshot.ScheduledTickSnapshot;
import com.drabetro.snapshot.WorldSnapshot;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Not thread-safe: the player map and timeline are plain mutable collections, so calls are
 * expected from the server thread.
 */
public final class RollbackSavedData extends SavedData {
    /**
     * Written into every save as timeline_format. On load, its presence is what lets the new codec
     * succeed; the value itself is not compared.
     */
    private static final int TIMELINE_FORMAT = 2;
    private static final int MAX_CHECKPOINTS_PER_PLAYER = RollbackConstants.OWNER_CHECKPOINT_LIMIT;
    private static final int MAX_TIMELINE_EVENTS = RollbackConstants.TIMELINE_CHECKPOINT_LIMIT;
    /**
     * Stores UUIDs as their canonical string form, so they can also serve as map keys in the
     * persisted players map.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    /**
     * Current layout. Only timeline_format is required; every other field falls back to a default
     * when absent. Data without timeline_format therefore fails here and is handed to the legacy
     * codec.
     */
    private static final Codec<NewPersistedState> NEW_PERSISTED_CODEC = RecordCodecBuilder.create(instance -> instance
        .group(
            Codec.INT.fieldOf("timeline_format").forGetter(NewPersistedState::timelineFormat),
            RbdConfig.CODEC.optionalFieldOf("config", RbdConfig.DEFAULT).forGetter(NewPersistedState::config),
            CheckpointRuntimeState.CODEC.optionalFieldOf("checkpoint_runtime", CheckpointRuntimeState.EMPTY)
                .forGetter(NewPersistedState::checkpointRuntime),
            Codec.unboundedMap(UUID_CODEC, RbdPlayerState.CODEC)
                .optionalFieldOf("players", Map.of())
                .forGetter(NewPersistedState::players),
            TimelineCheckpoint.CODEC.listOf().optionalFieldOf("timeline", List.of())
                .forGetter(NewPersistedState::timeline),
            Codec.LONG.optionalFieldOf("next_checkpoint_id", 1L).forGetter(NewPersistedState::nextCheckpointId)
        )
        .apply(instance, NewPersistedState::new)
    );
    /**
     * Legacy single-checkpoint layout, in which world, journal, entity and scheduled-tick data sit
     * at top level rather than per checkpoint. Every field is optional, so it serves as the
     * fallback for anything the new codec rejects.
     */
    private static final Codec<OldPersistedState> OLD_PERSISTED_CODEC = RecordCodecBuilder.create(instance -> instance
        .group(
            Codec.BOOL.optionalFieldOf("enabled", RollbackConstants.DEFAULT_ENABLED).forGetter(OldPersistedState::enabled),
            Codec.INT.optionalFieldOf("ticks_until_checkpoint", RollbackConstants.CHECKPOINT_INTERVAL_TICKS).forGetter(OldPersistedState::ticksUntilCheckpoint),
            RbdConfig.CODEC.optionalFieldOf("config", RbdConfig.DEFAULT).forGetter(OldPersistedState::config),
            CheckpointRuntimeState.CODEC.optionalFieldOf("checkpoint_runtime", CheckpointRuntimeState.EMPTY)
                .forGetter(OldPersistedState::checkpointRuntime),
            PlayerSnapshot.CODEC.optionalFieldOf("player_snapshot").forGetter(OldPersistedState::playerSnapshot),
            Codec.unboundedMap(UUID_CODEC, RbdPlayerState.CODEC)
                .optionalFieldOf("players", Map.of())
                .forGetter(OldPersistedState::players),
            WorldSnapshot.CODEC.optionalFieldOf("world_snapshot").forGetter(OldPersistedState::worldSnapshot),
            BlockSnapshot.CODEC.listOf().optionalFieldOf("journal", List.of()).forGetter(OldPersistedState::journal),
            EntitySnapshot.CODEC.listOf().optionalFieldOf("entity_baseline", List.of())
                .forGetter(OldPersistedState::entityBaseline),
            EntityRelationSnapshot.CODEC.listOf().optionalFieldOf("entity_relations", List.of())
                .forGetter(OldPersistedState::entityRelations),
            PassengerLinkSnapshot.CODEC.listOf().optionalFieldOf("entity_passenger_links", List.of())
                .forGetter(OldPersistedState::entityPassengerLinks),
            UUID_CODEC.listOf().optionalFieldOf("spawned_entities", List.of())
                .forGetter(OldPersistedState::spawnedEntities),
            UUID_CODEC.listOf().optionalFieldOf("pending_entity_removals", List.of())
                .forGetter(OldPersistedState::pendingEntityRemovals),
            EntitySnapshot.CODEC.listOf().optionalFieldOf("pending_entity_restores", List.of())
                .forGetter(OldPersistedState::pendingEntityRestores),
            ScheduledTickSnapshot.CODEC.listOf().optionalFieldOf("scheduled_ticks", List.of())
                .forGetter(OldPersistedState::scheduledTicks),
            Codec.STRING.listOf().optionalFieldOf("scheduled_tick_chunks", List.of())
                .forGetter(OldPersistedState::scheduledTickChunks)
        )
        .apply(instance, OldPersistedState::new)
    );
    /**
     * Decoding tries the new layout first and the legacy one second, and each feeds its own
     * constructor. Encoding always produces the left (new) side, so a legacy save is rewritten in
     * the new layout on its next save.
     */
    private static final Codec<RollbackSavedData> CODEC = Codec.either(NEW_PERSISTED_CODEC, OLD_PERSISTED_CODEC)
        .xmap(
            either -> either.map(RollbackSavedData::new, RollbackSavedData::new),
            data -> Either.left(data.toPersisted())
        );
    /**
     * Registers the data under the return-by-death:rollback id. The no-arg constructor is the
     * factory used when no saved file exists yet.
     */
    public static final SavedDataType<RollbackSavedData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("return-by-death", "rollback"),
        RollbackSavedData::new,
        CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Immutable value; setters replace it through its with* copies instead of mutating it.
     */
    private RbdConfig config;
    /**
     * Empty string means no pending reason; getCheckpointPendingReason reports that as "none".
     */
    private String checkpointPendingReason;
    private int checkpointStableTicks;
    /**
     * Owned exclusively by this object: constructors and getters copy states in and out, so
     * outside callers never hold these instances.
     */
    private final Map<UUID, RbdPlayerState> players;
    /**
     * Kept sorted by ascending id, so the last element is the newest checkpoint. startCheckpoint
     * relies on this by appending a strictly larger id.
     */
    private final List<TimelineCheckpoint> timeline;
    /**
     * Next id to hand out. It stays above every id in the timeline and is not reset when the
     * timeline is cleared, so ids are never reused within one save.
     */
    private long nextCheckpointId;
    /**
     * Player snapshot from a legacy save, not yet tied to any player. initializeSingleplayer
     * assigns it to the first online player once and then empties it.
     */
    private Optional<PlayerSnapshot> legacyPlayerSnapshot;
    /**
     * The legacy save itself, migrated again once its shared snapshot has an owner.
     */
    private Optional<OldPersistedState> legacyPersistedState;
    /**
     * Left out of toPersisted, so this flag never reaches disk and is false after every load.
     */
    private transient boolean restoring;

    /**
     * Fresh state used when no save exists: default config, no players, an empty timeline and ids
     * starting at 1.
     */
    public RollbackSavedData() {
        this(new NewPersistedState(
            TIMELINE_FORMAT,
            RbdConfig.DEFAULT,
            CheckpointRuntimeState.EMPTY,
            Map.of(),
            List.of(),
            1L
        ));
    }

    /**
     * Copies the decoded players so that later mutations cannot reach the codec's objects.
     */
    private RollbackSavedData(NewPersistedState persistedState) {
        this.config = persistedState.config();
        this.checkpointPendingReason = persistedState.checkpointRuntime().checkpointPendingReason();
        this.checkpointStableTicks = persistedState.checkpointRuntime().checkpointStableTicks();
        this.players = copyPlayerStates(persistedState.players());
        this.timeline = new ArrayList<>(persistedState.timeline());
        // Clamps a missing or corrupted counter, for example a stored 0 or -5 becomes 1.
        // normalizeTimelineState then lifts it above the highest stored id.
        this.nextCheckpointId = Math.max(1L, persistedState.nextCheckpointId());
        this.legacyPlayerSnapshot = Optional.empty();
        this.legacyPersistedState = Optional.empty();
        this.restoring = false;
        // Sorts, repairs ids and trims, because a save may hold an out-of-order or oversized
        // timeline.
        normalizeTimelineState();
    }

    /**
     * Legacy load. Keeps the whole legacy state so migration can be retried later when it cannot
     * happen now.
     */
    private RollbackSavedData(OldPersistedState persistedState) {
        this.config = persistedState.config();
        this.checkpointPendingReason = persistedState.checkpointRuntime().checkpointPendingReason();
        this.checkpointStableTicks = persistedState.checkpointRuntime().checkpointStableTicks();
        this.players = copyPlayerStates(persistedState.players());
        this.timeline = new ArrayList<>();
        this.nextCheckpointId = 1L;
        this.legacyPlayerSnapshot = persistedState.playerSnapshot();
        this.legacyPersistedState = Optional.of(persistedState);
        this.restoring = false;

        // Must run after players are copied, because migration builds owners from the active
        // players' checkpoint snapshots. It does nothing when there is no world snapshot or no
        // such owner.
        migrateOldCheckpoint(persistedState);

        normalizeTimelineState();
    }

    /**
     * Loads the entry from the server's data storage, or creates it through the no-arg constructor
     * on first use.
     */
    public static RollbackSavedData get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Only when the access service says the host should get access by default, as in singleplayer,
     * is the first online player granted and enabled.
     */
    public void initializeForServer(MinecraftServer server) {
        if (RbdPlayerAccessService.shouldDefaultGrantSelf(server)) {
            initializeSingleplayer(server);
        }
    }

    /**
     * True once at least one player state reports active. No separate global switch is stored in
     * the new layout.
     */
    public boolean isEnabled() {
        return players.values().stream().anyMatch(RbdPlayerState::isActive);
    }

    /**
     * Earliest timer among active players. For example, active timers of 40 and 120 give 40. With
     * no active player, the full configured interval is returned instead.
     */
    public int getTicksUntilCheckpoint() {
        return players.values().stream()
            .filter(RbdPlayerState::isActive)
            .mapToInt(RbdPlayerState::ticksUntilCheckpoint)
            .min()
            .orElse(config.intervalTicks());
    }

    public RbdConfig getConfig() {
        return config;
    }

    public int getCheckpointIntervalSeconds() {
        return config.intervalSeconds();
    }

    public boolean shouldNotifyCheckpoints() {
        return config.notifyCheckpoints();
    }

    public boolean shouldUseSafeCheckpoints() {
        return config.safeCheckpoints();
    }

    public boolean shouldUseSleepCheckpoints() {
        return config.sleepCheckpoints();
    }

    public boolean shouldUseAdvancementCheckpoints() {
        return config.advancementCheckpoints();
    }

    public boolean shouldUseReturnProtection() {
        return config.returnProtection();
    }

    public boolean shouldPlayRollbackSound() {
        return config.rollbackSound();
    }

    public int getCheckpointChancePercent() {
        return config.checkpointChancePercent();
    }

    public int getCheckpointRandomnessSeconds() {
        return config.checkpointRandomnessSeconds();
    }

    /**
     * Maps the empty-string sentinel to "none" for display.
     */
    public String getCheckpointPendingReason() {
        return checkpointPendingReason.isEmpty() ? "none" : checkpointPendingReason;
    }

    public int getCheckpointStableTicks() {
        return checkpointStableTicks;
    }

    /**
     * Returns copies, so callers may change the result without affecting stored state.
     */
    public Map<UUID, RbdPlayerState> getPlayerStates() {
        return copyPlayerStates(players);
    }

    public Optional<RbdPlayerState> getPlayerState(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        return state == null ? Optional.empty() : Optional.of(state.copy());
    }

    /**
     * Resolves only for an active player. It goes through that player's latest-checkpoint id, then
     * takes that player's own snapshot out of the checkpoint.
     */
    public Optional<PlayerSnapshot> getCheckpointSnapshot(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        if (state == null || !state.isActive()) {
            return Optional.empty();
        }

        return getLatestCheckpointForOwner(uuid)
            .flatMap(checkpoint -> checkpoint.playerSnapshot(uuid));
    }

    /**
     * Takes an arbitrary snapshot from the newest checkpoint: whichever entry its snapshot map
     * yields first, not a particular player's.
     */
    public Optional<PlayerSnapshot> getFirstCheckpointSnapshot() {
        return getLatestTimelineCheckpoint()
            .flatMap(checkpoint -> checkpoint.playerSnapshots().values().stream().findFirst());
    }

    public Map<UUID, PlayerSnapshot> getCheckpointSnapshots() {
        return getLatestTimelineCheckpoint()
            .map(TimelineCheckpoint::playerSnapshots)
            .orElse(Map.of());
    }

    public int getGrantedPlayerCount() {
        return (int) players.values().stream().filter(RbdPlayerState::isGranted).count();
    }

    public int getEnabledPlayerCount() {
        return (int) players.values().stream().filter(RbdPlayerState::isActive).count();
    }

    /**
     * Counts active players whose recorded latest id still matches a checkpoint in the timeline
     * that they own.
     */
    public int getCheckpointPlayerCount() {
        return (int) players.entrySet().stream()
            .filter(entry -> entry.getValue().isActive())
            .filter(entry -> getLatestCheckpointForOwner(entry.getKey()).isPresent())
            .count();
    }

    public int getPendingPlayerRestoreCount() {
        return (int) players.values().stream()
            .filter(state -> state.pendingRestoreSnapshot().isPresent())
            .count();
    }

    /**
     * Reads from the newest checkpoint only; older checkpoints' world snapshots are not reported
     * here.
     */
    public Optional<WorldSnapshot> getWorldSnapshot() {
        return getLatestTimelineCheckpoint()
            .flatMap(TimelineCheckpoint::worldSnapshot);
    }

    public List<BlockSnapshot> getJournal() {
        return getLatestTimelineCheckpoint()
            .map(TimelineCheckpoint::journal)
            .orElse(List.of());
    }

    public boolean hasCheckpoint() {
        return !timeline.isEmpty();
    }

    public boolean hasCheckpoint(UUID uuid) {
        return getLatestCheckpointForOwner(uuid).isPresent();
    }

    public int getTimelineEventCount() {
        return timeline.size();
    }

    public int getOwnerCheckpointCount(UUID uuid) {
        return (int) timeline.stream().filter(checkpoint -> checkpoint.isOwnedBy(uuid)).count();
    }

    public Optional<Long> getLatestCheckpointId(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        return state == null ? Optional.empty() : state.latestCheckpointId();
    }

    /**
     * Requires both a matching id and ownership, so an id pointing at a trimmed or unrelated
     * checkpoint yields empty instead of the wrong entry.
     */
    public Optional<TimelineCheckpoint> getLatestCheckpointForOwner(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        if (state == null || state.latestCheckpointId().isEmpty()) {
            return Optional.empty();
        }

        long checkpointId = state.latestCheckpointId().get();
        return timeline.stream()
            .filter(checkpoint -> checkpoint.id() == checkpointId && checkpoint.isOwnedBy(uuid))
            .findFirst();
    }

    /**
     * Relies on the ascending sort: the last element has the highest id.
     */
    public Optional<TimelineCheckpoint> getLatestTimelineCheckpoint() {
        if (timeline.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(timeline.getLast());
    }

    public List<TimelineCheckpoint> getTimeline() {
        return List.copyOf(timeline);
    }

    /**
     * These totals add each checkpoint's own count with no deduplication. A change recorded into
     * three checkpoints therefore adds three to the total.
     */
    public int getTrackedBlockCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::trackedBlockCount).sum();
    }

    public int getScheduledTickCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::scheduledTickCount).sum();
    }

    public int getScheduledTickChunkCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::scheduledTickChunkCount).sum();
    }

    public int getEntityBaselineCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::entityBaselineCount).sum();
    }

    public int getEntityRelationCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::entityRelationCount).sum();
    }

    public int getSpawnedEntityCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::spawnedEntityCount).sum();
    }

    public int getPendingEntityRemovalCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::pendingEntityRemovalCount).sum();
    }

    public int getPendingEntityRestoreCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::pendingEntityRestoreCount).sum();
    }

    public int getTrackedEntityCount() {
        return timeline.stream().mapToInt(TimelineCheckpoint::trackedEntityCount).sum();
    }

    /**
     * Uses the largest single checkpoint, not the sum, so the soft limit is judged per checkpoint.
     */
    public int getMaxTrackedEntityCountPerCheckpoint() {
        return timeline.stream().mapToInt(TimelineCheckpoint::trackedEntityCount).max().orElse(0);
    }

    public boolean isEntitySoftLimitExceeded() {
        return getMaxTrackedEntityCountPerCheckpoint() > RollbackConstants.ENTITY_SOFT_LIMIT;
    }

    /**
     * Journaling needs an active player and at least one checkpoint. It is suppressed during a
     * restore, so the blocks a rollback writes are not recorded as new changes.
     */
    public boolean shouldRecordJournalEntry() {
        return isEnabled() && hasCheckpoint() && !restoring;
    }

    public boolean isRestoring() {
        return restoring;
    }

    /**
     * Adds one checkpoint owned by ownerUuids, with copies of every player's state taken at
     * capture time. It then points each owner at the new checkpoint, trims, and clears the global
     * safety status.
     */
    public void startCheckpoint(
        Set<UUID> ownerUuids,
        Map<UUID, PlayerSnapshot> playerSnapshots,
        EntityRollbackService.EntityCheckpoint entityCheckpoint,
        ScheduledTickRollbackService.ScheduledTickCheckpoint scheduledTickCheckpoint,
        WorldSnapshot worldSnapshot,
        long capturedGameTime
    ) {
        // Returns before taking an id, so an empty owner set leaves the counter unchanged.
        if (ownerUuids.isEmpty()) {
            return;
        }

        // Post-increment: with nextCheckpointId at 7 the checkpoint gets id 7 and the counter
        // becomes 8. Appending keeps the timeline sorted.
        long id = nextCheckpointId++;
        TimelineCheckpoint checkpoint = TimelineCheckpoint.capture(
            id,
            ownerUuids,
            capturedGameTime,
            playerSnapshots,
            checkpointPlayerStates(),
            entityCheckpoint,
            scheduledTickCheckpoint,
            worldSnapshot
        );
        timeline.add(checkpoint);

        // Owners without a state entry are still recorded as owners in the checkpoint but get no
        // latest id here.
        for (UUID ownerUuid : ownerUuids) {
            RbdPlayerState state = players.get(ownerUuid);
            if (state == null) {
                continue;
            }

            // The latest id is set before trimTimeline, so the new checkpoint is already protected
            // for active owners and cannot be trimmed right away.
            state.setLatestCheckpointId(Optional.of(id));
            state.clearPendingRestore();
            state.clearSafetyStatus();
            state.resetCheckpointTimer(config);
        }

        trimTimeline();
        checkpointPendingReason = "";
        checkpointStableTicks = 0;
        setDirty();
    }

    public void enableWithoutCheckpoint() {
        // Does not capture anything. It only schedules a retry on each active player so a
        // checkpoint is attempted soon.
        scheduleCheckpointRetryForActivePlayers();
        setDirty();
    }

    /**
     * Creates the state if needed, then grants and enables it. Any previous checkpoint link and
     * pending restore are cleared, so the player starts without a checkpoint to return to.
     */
    public void grantPlayer(ServerPlayer player) {
        RbdPlayerState state = stateFor(player);
        state.grantAndEnable(RbdPlayerAccessService.playerName(player));
        state.clearCheckpoint();
        state.clearPendingRestore();
        setDirty();
    }

    /**
     * Other active players get a retry, because the set of owners for the next checkpoint has
     * changed.
     */
    public void revokePlayer(ServerPlayer player) {
        stateFor(player).revoke();
        scheduleCheckpointRetryForActivePlayers();
        setDirty();
    }

    /**
     * With grantIfNeeded the player is granted as well; otherwise only enable is called on the
     * existing or newly created state.
     */
    public void enablePlayer(ServerPlayer player, boolean grantIfNeeded) {
        RbdPlayerState state = stateFor(player);
        if (grantIfNeeded) {
            state.grantAndEnable(RbdPlayerAccessService.playerName(player));
        } else {
            state.enable(RbdPlayerAccessService.playerName(player));
        }
        setDirty();
    }

    public void disablePlayer(ServerPlayer player) {
        stateFor(player).disable();
        scheduleCheckpointRetryForActivePlayers();
        setDirty();
    }

    public boolean isPlayerGranted(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        return state != null && state.isGranted();
    }

    public boolean isPlayerEnabled(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        return state != null && state.isActive();
    }

    public int getPlayerStableTicks(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        return state == null ? 0 : state.stableTicks();
    }

    public int getPlayerTicksUntilCheckpoint(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        return state == null ? 0 : state.ticksUntilCheckpoint();
    }

    public void updatePlayerSafetyStatus(UUID uuid, CheckpointSafetyStatus status) {
        RbdPlayerState state = players.get(uuid);
        if (state == null) {
            return;
        }

        state.updateSafetyStatus(status);
        setDirty();
    }

    /**
     * One-shot hand-out: the snapshot is cleared before it is returned, so a second call yields
     * empty. The stored name is refreshed from the live player.
     */
    public Optional<PlayerSnapshot> consumePendingRestore(ServerPlayer player) {
        RbdPlayerState state = players.get(player.getUUID());
        if (state == null || state.pendingRestoreSnapshot().isEmpty()) {
            return Optional.empty();
        }

        Optional<PlayerSnapshot> snapshot = state.pendingRestoreSnapshot();
        state.clearPendingRestore();
        state.updateName(RbdPlayerAccessService.playerName(player));
        setDirty();
        return snapshot;
    }

    /**
     * May create a placeholder state with the UUID string as its name and both flags false, so a
     * restore can be queued for a player never seen before.
     */
    public void setPendingRestore(UUID uuid, PlayerSnapshot snapshot) {
        RbdPlayerState state = players.computeIfAbsent(
            uuid,
            ignored -> RbdPlayerState.create(uuid.toString(), false, false, Optional.empty())
        );
        state.setPendingRestoreSnapshot(Optional.of(snapshot));
        setDirty();
    }

    /**
     * Replaces all player states with copies of a checkpoint's saved states. Latest ids are then
     * rebuilt from the current timeline, because the saved states carry the ids that were current
     * when the checkpoint was taken.
     */
    public void restorePlayerAccessSnapshot(Map<UUID, RbdPlayerState> checkpointStates) {
        players.clear();
        players.putAll(copyPlayerStates(checkpointStates));
        rebuildLatestCheckpointIds();
        setDirty();
    }

    /**
     * Drops every checkpoint and resets every player's checkpoint link, pending restore, safety
     * status and timer. nextCheckpointId is kept, so new ids continue upward.
     */
    public void clearSharedCheckpoint() {
        timeline.clear();
        for (RbdPlayerState state : players.values()) {
            state.clearCheckpoint();
            state.clearPendingRestore();
            state.clearSafetyStatus();
            state.resetCheckpointTimer(config);
        }
        clearCheckpointSafetyStatus();
        setDirty();
    }

    /**
     * Active timers restart at once, so a new interval takes effect now instead of after the old
     * countdown runs out.
     */
    public void setIntervalSeconds(int intervalSeconds) {
        this.config = this.config.withIntervalSeconds(intervalSeconds);
        resetActivePlayerTimers();
        setDirty();
    }

    public void setNotifyCheckpoints(boolean notifyCheckpoints) {
        this.config = this.config.withNotifyCheckpoints(notifyCheckpoints);
        setDirty();
    }

    /**
     * Safety progress gathered under the old setting no longer applies, so it is cleared.
     */
    public void setSafeCheckpoints(boolean safeCheckpoints) {
        this.config = this.config.withSafeCheckpoints(safeCheckpoints);
        clearCheckpointSafetyStatus();
        setDirty();
    }

    public void setSleepCheckpoints(boolean sleepCheckpoints) {
        this.config = this.config.withSleepCheckpoints(sleepCheckpoints);
        setDirty();
    }

    public void setAdvancementCheckpoints(boolean advancementCheckpoints) {
        this.config = this.config.withAdvancementCheckpoints(advancementCheckpoints);
        setDirty();
    }

    public void setCheckpointChancePercent(int checkpointChancePercent) {
        this.config = this.config.withCheckpointChancePercent(checkpointChancePercent);
        setDirty();
    }

    /**
     * Restarts active timers for the same reason as the interval setter, since randomness feeds
     * the timer reset.
     */
    public void setCheckpointRandomnessSeconds(int checkpointRandomnessSeconds) {
        this.config = this.config.withCheckpointRandomnessSeconds(checkpointRandomnessSeconds);
        resetActivePlayerTimers();
        setDirty();
    }

    public void setReturnProtection(boolean returnProtection) {
        this.config = this.config.withReturnProtection(returnProtection);
        setDirty();
    }

    public void setRollbackSound(boolean rollbackSound) {
        this.config = this.config.withRollbackSound(rollbackSound);
        setDirty();
    }

    public void scheduleNextCheckpoint() {
        resetActivePlayerTimers();
        setDirty();
    }

    /**
     * Ticks every active player and does not stop at the first due timer, so each countdown
     * advances by one. Returns true if any timer came due, and marks the data dirty only then.
     */
    public boolean decrementTicksUntilCheckpoint() {
        boolean due = false;
        for (RbdPlayerState state : players.values()) {
            if (!state.isActive()) {
                continue;
            }

            if (state.decrementCheckpointTimer()) {
                due = true;
            }
        }
        if (due) {
            setDirty();
        }
        return due;
    }

    /**
     * Inactive or unknown players never come due. Unlike the bulk version, this marks the data
     * dirty on every call.
     */
    public boolean decrementPlayerCheckpointTimer(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        if (state == null || !state.isActive()) {
            return false;
        }

        boolean due = state.decrementCheckpointTimer();
        setDirty();
        return due;
    }

    public void resetPlayerCheckpointTimer(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        if (state != null) {
            state.resetCheckpointTimer(config);
            setDirty();
        }
    }

    public void schedulePlayerCheckpointRetry(UUID uuid) {
        RbdPlayerState state = players.get(uuid);
        if (state != null) {
            state.scheduleCheckpointRetry();
            setDirty();
        }
    }

    /**
     * Marks the data dirty even when no player is active.
     */
    public void scheduleCheckpointRetryForActivePlayers() {
        for (RbdPlayerState state : players.values()) {
            if (state.isActive()) {
                state.scheduleCheckpointRetry();
            }
        }
        setDirty();
    }

    /**
     * Offers the change to every checkpoint in the timeline; each checkpoint decides for itself
     * whether it already holds that position.
     */
    public void recordBlockSnapshot(BlockSnapshot snapshot) {
        for (TimelineCheckpoint checkpoint : timeline) {
            checkpoint.recordBlockSnapshot(snapshot);
        }
        setDirty();
    }

    /**
     * True only when every checkpoint already has the chunk key. On an empty timeline allMatch
     * yields true, so callers capture nothing when there is no checkpoint.
     */
    public boolean hasScheduledTickChunkKey(String chunkKey) {
        return timeline.stream().allMatch(checkpoint -> checkpoint.hasScheduledTickChunkKey(chunkKey));
    }

    /**
     * Adds the baseline to each checkpoint that lacks at least one of the keys. An empty chunkKeys
     * set counts as fully present everywhere, so nothing is added.
     */
    public void addScheduledTickBaseline(List<ScheduledTickSnapshot> snapshots, Set<String> chunkKeys) {
        for (TimelineCheckpoint checkpoint : timeline) {
            boolean hasAllChunkKeys = chunkKeys.stream().allMatch(checkpoint::hasScheduledTickChunkKey);
            if (!hasAllChunkKeys) {
                checkpoint.addScheduledTickBaseline(snapshots, chunkKeys);
            }
        }
        setDirty();
    }

    public boolean isPendingEntityRemoval(UUID uuid) {
        return timeline.stream().anyMatch(checkpoint -> checkpoint.isPendingEntityRemoval(uuid));
    }

    public boolean isPendingEntityRestore(UUID uuid) {
        return timeline.stream().anyMatch(checkpoint -> checkpoint.isPendingEntityRestore(uuid));
    }

    /**
     * Skips checkpoints that already know the entity in any role, so the first baseline a
     * checkpoint receives for an entity is the one it keeps.
     */
    public void addEntityBaselineForOpenCheckpoints(EntitySnapshot snapshot, List<EntityRelationSnapshot> relations) {
        for (TimelineCheckpoint checkpoint : timeline) {
            if (checkpoint.hasEntityBaseline(snapshot.uuid())
                || checkpoint.isSpawnedEntity(snapshot.uuid())
                || checkpoint.isPendingEntityRemoval(snapshot.uuid())
                || checkpoint.isPendingEntityRestore(snapshot.uuid())) {
                continue;
            }
            checkpoint.addEntityBaseline(snapshot, relations);
        }
        setDirty();
    }

    /**
     * Marks the entity as spawned only in checkpoints with no baseline or pending removal or
     * restore for it; checkpoints that knew it beforehand treat it as existing, not new.
     */
    public void recordSpawnedEntity(UUID uuid) {
        for (TimelineCheckpoint checkpoint : timeline) {
            if (!checkpoint.hasEntityBaseline(uuid)
                && !checkpoint.isPendingEntityRemoval(uuid)
                && !checkpoint.isPendingEntityRestore(uuid)) {
                checkpoint.recordSpawnedEntity(uuid);
            }
        }
        setDirty();
    }

    public void removeSpawnedEntity(UUID uuid) {
        for (TimelineCheckpoint checkpoint : timeline) {
            checkpoint.removeSpawnedEntity(uuid);
        }
        setDirty();
    }

    /**
     * The order matters: the target's runtime lists are cleared first, then latest ids are rebuilt
     * from the timeline, then active timers and all safety status are reset.
     */
    public void finishRollback(TimelineCheckpoint targetCheckpoint) {
        targetCheckpoint.clearRuntimeAfterRestore();
        rebuildLatestCheckpointIds();
        resetActivePlayerTimers();
        clearCheckpointSafetyStatus();
        setDirty();
    }

    /**
     * Drops every checkpoint newer than the given id. For example, ids 3, 5 and 8 with
     * checkpointId 5 leave 3 and 5. Ids are rebuilt and the data marked dirty only if something
     * was removed.
     */
    public void retainTimelineUpTo(long checkpointId) {
        if (timeline.removeIf(checkpoint -> checkpoint.id() > checkpointId)) {
            rebuildLatestCheckpointIds();
            setDirty();
        }
    }

    /**
     * Three cases: stable enough clears the reason; safe but not yet stable shows "stabilizing";
     * otherwise the status's own reason is stored. Stable ticks are copied in every case.
     */
    public void updateCheckpointSafetyStatus(CheckpointSafetyStatus status) {
        this.checkpointPendingReason = status.stableEnough()
            ? ""
            : status.currentlySafe()
                ? "stabilizing"
                : status.reason();
        this.checkpointStableTicks = status.stableTicks();
        setDirty();
    }

    /**
     * Does not call setDirty itself; every caller here does so afterwards.
     */
    public void clearCheckpointSafetyStatus() {
        this.checkpointPendingReason = "";
        this.checkpointStableTicks = 0;
        for (RbdPlayerState state : players.values()) {
            state.clearSafetyStatus();
        }
    }

    /**
     * Not persisted and does not mark the data dirty.
     */
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public void markTimelineChanged() {
        setDirty();
    }

    /**
     * Snapshot for saving; players and timeline are copied, and the current format number is
     * always written.
     */
    private NewPersistedState toPersisted() {
        return new NewPersistedState(
            TIMELINE_FORMAT,
            config,
            new CheckpointRuntimeState(checkpointPendingReason, checkpointStableTicks),
            copyPlayerStates(players),
            List.copyOf(timeline),
            nextCheckpointId
        );
    }

    /**
     * Uses the first player in the server list. created is read before computeIfAbsent so the
     * later retry runs only for a newly made state.
     */
    private void initializeSingleplayer(MinecraftServer server) {
        List<ServerPlayer> onlinePlayers = server.getPlayerList().getPlayers();
        if (onlinePlayers.isEmpty()) {
            return;
        }

        ServerPlayer player = onlinePlayers.getFirst();
        UUID uuid = player.getUUID();
        boolean created = !players.containsKey(uuid);
        RbdPlayerState state = players.computeIfAbsent(uuid, ignored -> RbdPlayerState.create(
            RbdPlayerAccessService.playerName(player),
            true,
            true,
            Optional.empty()
        ));
        state.updateName(RbdPlayerAccessService.playerName(player));
        // An existing state that was revoked or disabled is granted and enabled again here.
        if (!state.isGranted() || !state.isEnabled()) {
            state.grantAndEnable(RbdPlayerAccessService.playerName(player));
            setDirty();
        }
        // A legacy shared snapshot is assigned once and then dropped, so later calls cannot hand
        // it out again. A legacy save that no checkpoint came from, for want of an owner with a
        // snapshot, is migrated now that this player owns one.
        legacyPlayerSnapshot.ifPresent(snapshot -> {
            state.setCheckpointSnapshot(Optional.of(snapshot));
            legacyPlayerSnapshot = Optional.empty();
            if (timeline.isEmpty()) {
                legacyPersistedState.ifPresent(this::migrateOldCheckpoint);
                // Re-sorts, repairs the id counter and trims after the migrated checkpoint is
                // appended.
                normalizeTimelineState();
            }
            setDirty();
        });
        if (created) {
            // Gives a newly created player a retry so a first checkpoint is attempted soon.
            state.scheduleCheckpointRetry();
            setDirty();
        }
    }

    /**
     * Unknown players get a placeholder state with both flags false, so the calling grant, enable,
     * disable or revoke always has a state to act on.
     */
    private RbdPlayerState stateFor(ServerPlayer player) {
        return players.computeIfAbsent(player.getUUID(), ignored -> RbdPlayerState.create(
            RbdPlayerAccessService.playerName(player),
            false,
            false,
            Optional.empty()
        ));
    }

    /**
     * Copies every player, not just the owners, so a restore can bring back everyone's access
     * state as it was.
     */
    private Map<UUID, RbdPlayerState> checkpointPlayerStates() {
        Map<UUID, RbdPlayerState> snapshot = new HashMap<>();
        for (Map.Entry<UUID, RbdPlayerState> entry : players.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().copyForCheckpoint());
        }
        return snapshot;
    }

    private void resetActivePlayerTimers() {
        for (RbdPlayerState state : players.values()) {
            if (state.isActive()) {
                state.resetCheckpointTimer(config);
            }
        }
    }

    /**
     * Per-owner limits go first, then the global limit; latest ids are rebuilt last because either
     * step may have removed a checkpoint that some player pointed at.
     */
    private void trimTimeline() {
        trimOwnerCheckpointLimits();
        trimGlobalTimelineLimit();
        rebuildLatestCheckpointIds();
    }

    /**
     * Each pass finds the first owner, in order of first appearance, over the per-owner limit and
     * removes that owner's oldest unprotected checkpoint. It then starts over, because the removed
     * checkpoint may have been shared and so lowered other owners' counts. If the limit were 3, an
     * owner in checkpoints 1, 2, 5 and 9 whose latest is 9 would lose 1. An owner whose
     * checkpoints are all protected stays over the limit, and the loop ends.
     */
    private void trimOwnerCheckpointLimits() {
        boolean trimmed;
        do {
            trimmed = false;
            // Recomputed on every pass, although only latest ids matter and removal never targets
            // them.
            Set<Long> protectedCheckpointIds = latestActiveOwnerCheckpointIds();
            for (UUID ownerUuid : ownerUuidsInTimelineOrder()) {
                if (getOwnerCheckpointCount(ownerUuid) <= MAX_CHECKPOINTS_PER_PLAYER) {
                    continue;
                }

                Optional<TimelineCheckpoint> removable = timeline.stream()
                    .filter(checkpoint -> checkpoint.isOwnedBy(ownerUuid))
                    .filter(checkpoint -> !protectedCheckpointIds.contains(checkpoint.id()))
                    .findFirst();
                if (removable.isPresent()) {
                    timeline.remove(removable.get());
                    trimmed = true;
                    break;
                }
            }
        } while (trimmed);
    }

    /**
     * Removes the oldest unprotected checkpoints until the size limit holds. If only protected
     * checkpoints remain, it stops and the timeline may stay above the limit.
     */
    private void trimGlobalTimelineLimit() {
        while (timeline.size() > MAX_TIMELINE_EVENTS) {
            Set<Long> protectedCheckpointIds = latestActiveOwnerCheckpointIds();
            Optional<TimelineCheckpoint> removable = timeline.stream()
                .filter(checkpoint -> !protectedCheckpointIds.contains(checkpoint.id()))
                .findFirst();
            if (removable.isEmpty()) {
                return;
            }

            timeline.remove(removable.get());
        }
    }

    /**
     * LinkedHashSet keeps first-appearance order, so owners of the oldest checkpoints are checked
     * first.
     */
    private Set<UUID> ownerUuidsInTimelineOrder() {
        Set<UUID> ownerUuids = new LinkedHashSet<>();
        for (TimelineCheckpoint checkpoint : timeline) {
            ownerUuids.addAll(checkpoint.ownerUuids());
        }
        return ownerUuids;
    }

    /**
     * Only active players' latest checkpoints are protected; an inactive player's latest
     * checkpoint may be trimmed.
     */
    private Set<Long> latestActiveOwnerCheckpointIds() {
        Set<Long> checkpointIds = new HashSet<>();
        for (RbdPlayerState state : players.values()) {
            if (state.isActive()) {
                state.latestCheckpointId().ifPresent(checkpointIds::add);
            }
        }
        return checkpointIds;
    }

    /**
     * Sorts by id and lifts the counter past the highest id. For example, ids 4, 2 and 9 with a
     * counter of 3 become 2, 4, 9 with counter 10. The data is marked dirty only when trimming
     * changed the size, not for a sort or counter change alone.
     */
    private void normalizeTimelineState() {
        int originalSize = timeline.size();
        timeline.sort(Comparator.comparingLong(TimelineCheckpoint::id));
        nextCheckpointId = Math.max(nextCheckpointId, timeline.stream().mapToLong(TimelineCheckpoint::id).max().orElse(0L) + 1L);
        // Latest ids must be correct before trimming, because trimming protects checkpoints
        // through them.
        rebuildLatestCheckpointIds();
        trimTimeline();
        if (timeline.size() != originalSize) {
            setDirty();
        }
    }

    /**
     * Clears every latest id, then walks the sorted timeline so the last checkpoint seen for an
     * owner, its highest id, wins. Owners with no state are ignored. Active players left without a
     * checkpoint get a retry.
     */
    private void rebuildLatestCheckpointIds() {
        for (RbdPlayerState state : players.values()) {
            state.setLatestCheckpointId(Optional.empty());
        }
        for (TimelineCheckpoint checkpoint : timeline) {
            for (UUID ownerUuid : checkpoint.ownerUuids()) {
                RbdPlayerState state = players.get(ownerUuid);
                if (state != null) {
                    state.setLatestCheckpointId(Optional.of(checkpoint.id()));
                }
            }
        }
        for (RbdPlayerState state : players.values()) {
            if (state.isActive() && state.latestCheckpointId().isEmpty()) {
                state.scheduleCheckpointRetry();
            }
        }
    }

    /**
     * Turns the legacy top-level data into one checkpoint owned by every active player that has a
     * per-player checkpoint snapshot. Without a world snapshot or such an owner, nothing is added
     * and the legacy state is kept for a later attempt.
     */
    private void migrateOldCheckpoint(OldPersistedState persistedState) {
        if (players.isEmpty() || persistedState.worldSnapshot().isEmpty()) {
            return;
        }

        Map<UUID, PlayerSnapshot> playerSnapshots = new HashMap<>();
        Set<UUID> ownerUuids = new HashSet<>();
        for (Map.Entry<UUID, RbdPlayerState> entry : players.entrySet()) {
            RbdPlayerState state = entry.getValue();
            if (state.isActive()) {
                state.checkpointSnapshot().ifPresent(snapshot -> {
                    playerSnapshots.put(entry.getKey(), snapshot);
                    ownerUuids.add(entry.getKey());
                });
            }
        }
        if (ownerUuids.isEmpty()) {
            return;
        }

        // Older saves stored only passenger links. They are converted to relations only when no
        // relations were saved, so saved relations are never mixed with converted links.
        List<EntityRelationSnapshot> relations = new ArrayList<>(persistedState.entityRelations());
        if (relations.isEmpty()) {
            for (PassengerLinkSnapshot passengerLink : persistedState.entityPassengerLinks()) {
                relations.add(EntityRelationSnapshot.passenger(passengerLink.passengerUuid(), passengerLink.vehicleUuid()));
            }
        }

        // Takes the next id exactly as startCheckpoint does, so a migrated checkpoint is ordered
        // before any created later.
        long checkpointId = nextCheckpointId++;
        TimelineCheckpoint checkpoint = new TimelineCheckpoint(
            checkpointId,
            ownerUuids,
            playerSnapshots.values().stream().findFirst().map(PlayerSnapshot::gameTime).orElse(0L),
            Map.copyOf(playerSnapshots),
            checkpointPlayerStates(),
            persistedState.worldSnapshot(),
            new TimelineCheckpoint.BlockState(persistedState.journal(), Set.of()),
            new TimelineCheckpoint.EntityState(
                persistedState.entityBaseline(),
                relations,
                new HashSet<>(persistedState.spawnedEntities()),
                new HashSet<>(persistedState.pendingEntityRemovals()),
                persistedState.pendingEntityRestores()
            ),
            new TimelineCheckpoint.ScheduledTickState(
                persistedState.scheduledTicks(),
                new HashSet<>(persistedState.scheduledTickChunks())
            )
        );
        timeline.add(checkpoint);
    }

    /**
     * Copies each state into a new mutable HashMap, so neither side shares RbdPlayerState
     * instances with the other.
     */
    private static Map<UUID, RbdPlayerState> copyPlayerStates(Map<UUID, RbdPlayerState> states) {
        Map<UUID, RbdPlayerState> copy = new HashMap<>();
        for (Map.Entry<UUID, RbdPlayerState> entry : states.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Decoded form of the current layout; toPersisted builds it for encoding.
     */
    private record NewPersistedState(
        int timelineFormat,
        RbdConfig config,
        CheckpointRuntimeState checkpointRuntime,
        Map<UUID, RbdPlayerState> players,
        List<TimelineCheckpoint> timeline,
        long nextCheckpointId
    ) {
    }

    /**
     * Decoded form of the legacy layout, in which one checkpoint's world, block, entity and
     * scheduled-tick data sit at top level.
     */
    private record OldPersistedState(
        boolean enabled,
        int ticksUntilCheckpoint,
        RbdConfig config,
        CheckpointRuntimeState checkpointRuntime,
        Optional<PlayerSnapshot> playerSnapshot,
        Map<UUID, RbdPlayerState> players,
        Optional<WorldSnapshot> worldSnapshot,
        List<BlockSnapshot> journal,
        List<EntitySnapshot> entityBaseline,
        List<EntityRelationSnapshot> entityRelations,
        List<PassengerLinkSnapshot> entityPassengerLinks,
        List<UUID> spawnedEntities,
        List<UUID> pendingEntityRemovals,
        List<EntitySnapshot> pendingEntityRestores,
        List<ScheduledTickSnapshot> scheduledTicks,
        List<String> scheduledTickChunks
    ) {
    }

    /**
     * Global safety progress saved alongside the timeline; both fields default when absent, and
     * EMPTY matches those defaults.
     */
    private record CheckpointRuntimeState(
        String checkpointPendingReason,
        int checkpointStableTicks
    ) {
        private static final CheckpointRuntimeState EMPTY = new CheckpointRuntimeState("", 0);
        private static final Codec<CheckpointRuntimeState> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                Codec.STRING.optionalFieldOf("checkpoint_pending_reason", "")
                    .forGetter(CheckpointRuntimeState::checkpointPendingReason),
                Codec.INT.optionalFieldOf("checkpoint_stable_ticks", 0)
                    .forGetter(CheckpointRuntimeState::checkpointStableTicks)
            )
            .apply(instance, CheckpointRuntimeState::new));
    }
}
