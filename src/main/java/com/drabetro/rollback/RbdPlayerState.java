/*
 * Holds one player's mutable rollback state: the access flags, the last known name, a checkpoint
 * reference, a pending restore snapshot, the safety status and the checkpoint countdown. It is
 * persisted through a codec in which every field is optional and falls back to a default. A player
 * is active only when both granted and enabled are set. The enable paths zero the countdown, while
 * disable and revoke drop the checkpoint and any pending restore. decrementCheckpointTimer counts
 * down each call, and resetCheckpointTimer rearms it from config.
 */
package com.drabetro.rollback;

import com.drabetro.config.RbdConfig;
import com.drabetro.snapshot.PlayerSnapshot;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/**
 * Server-side per-player RBD authorization and checkpoint state.
 * Disabling a player discards any saved checkpoint for that player.
 */
public final class RbdPlayerState {
	/**
	 * A missing ticks_until_checkpoint decodes as CHECKPOINT_INTERVAL_TICKS (600), so a loaded
	 * record waits a full interval, whereas create starts at 0 and is due at once.
	 */
	public static final Codec<RbdPlayerState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.BOOL.optionalFieldOf("granted", false).forGetter(RbdPlayerState::isGranted),
			Codec.BOOL.optionalFieldOf("enabled", false).forGetter(RbdPlayerState::isEnabled),
			Codec.STRING.optionalFieldOf("last_known_name", "").forGetter(RbdPlayerState::lastKnownName),
			PlayerSnapshot.CODEC.optionalFieldOf("checkpoint_snapshot").forGetter(RbdPlayerState::checkpointSnapshot),
			PlayerSnapshot.CODEC.optionalFieldOf("pending_restore_snapshot").forGetter(RbdPlayerState::pendingRestoreSnapshot),
			Codec.STRING.optionalFieldOf("pending_reason", "").forGetter(RbdPlayerState::pendingReason),
			Codec.INT.optionalFieldOf("stable_ticks", 0).forGetter(RbdPlayerState::stableTicks),
			Codec.INT.optionalFieldOf("ticks_until_checkpoint", RollbackConstants.CHECKPOINT_INTERVAL_TICKS).forGetter(RbdPlayerState::ticksUntilCheckpoint),
			Codec.LONG.optionalFieldOf("latest_checkpoint_id").forGetter(RbdPlayerState::latestCheckpointId)
	).apply(instance, RbdPlayerState::new));

	private boolean granted;
	private boolean enabled;
	private String lastKnownName;
	/**
	 * Inline snapshot that setLatestCheckpointId discards, so it only lasts until a checkpoint id
	 * is assigned.
	 */
	private Optional<PlayerSnapshot> checkpointSnapshot;
	private Optional<PlayerSnapshot> pendingRestoreSnapshot;
	private String pendingReason;
	private int stableTicks;
	private int ticksUntilCheckpoint;
	/**
	 * Either this id or the inline snapshot makes hasCheckpoint true.
	 */
	private Optional<Long> latestCheckpointId;

	public RbdPlayerState(
			boolean granted,
			boolean enabled,
			String lastKnownName,
			Optional<PlayerSnapshot> checkpointSnapshot,
			Optional<PlayerSnapshot> pendingRestoreSnapshot,
			String pendingReason,
			int stableTicks,
			int ticksUntilCheckpoint,
			Optional<Long> latestCheckpointId
	) {
		this.granted = granted;
		this.enabled = enabled;
		this.lastKnownName = lastKnownName;
		this.checkpointSnapshot = checkpointSnapshot;
		this.pendingRestoreSnapshot = pendingRestoreSnapshot;
		this.pendingReason = pendingReason;
		this.stableTicks = stableTicks;
		// Negative input is clamped, so a stored -5 becomes 0 and the next
		// decrementCheckpointTimer call reports the checkpoint as due.
		this.ticksUntilCheckpoint = Math.max(0, ticksUntilCheckpoint);
		this.latestCheckpointId = latestCheckpointId;
	}

	public static RbdPlayerState create(String playerName, boolean granted, boolean enabled, Optional<PlayerSnapshot> checkpointSnapshot) {
		// New states start with no pending restore, a blank reason, a zero countdown and no
		// checkpoint id.
		return new RbdPlayerState(granted, enabled, playerName, checkpointSnapshot, Optional.empty(), "", 0, 0, Optional.empty());
	}

	public boolean isGranted() {
		return this.granted;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isActive() {
		return this.granted && this.enabled;
	}

	public String lastKnownName() {
		return this.lastKnownName;
	}

	public Optional<PlayerSnapshot> checkpointSnapshot() {
		return this.checkpointSnapshot;
	}

	public Optional<PlayerSnapshot> pendingRestoreSnapshot() {
		return this.pendingRestoreSnapshot;
	}

	public String pendingReason() {
		return this.pendingReason;
	}

	public int stableTicks() {
		return this.stableTicks;
	}

	public int ticksUntilCheckpoint() {
		return this.ticksUntilCheckpoint;
	}

	public Optional<Long> latestCheckpointId() {
		return this.latestCheckpointId;
	}

	public boolean hasCheckpoint() {
		return this.latestCheckpointId.isPresent() || this.checkpointSnapshot.isPresent();
	}

	public int progressionRecordCount() {
		// Counts only the inline snapshot, so this is 0 once an id has replaced it, even if a
		// checkpoint exists.
		return this.checkpointSnapshot.map(PlayerSnapshot::progressionRecordCount).orElse(0);
	}

	public void grantAndEnable(String playerName) {
		this.granted = true;
		this.enabled = true;
		this.lastKnownName = playerName;
		// Zeroing the countdown makes the next decrementCheckpointTimer call return true.
		this.scheduleCheckpointRetry();
	}

	public void enable(String playerName) {
		this.enabled = true;
		this.lastKnownName = playerName;
		this.scheduleCheckpointRetry();
	}

	/**
	 * Keeps granted, so enable can reactivate the player without a new grant, but any checkpoint
	 * must be captured again.
	 */
	public void disable() {
		this.enabled = false;
		this.clearCheckpoint();
		this.clearPendingRestore();
	}

	public void revoke() {
		this.granted = false;
		// Clears granted first, then reuses disable to drop the checkpoint and pending restore.
		this.disable();
	}

	public void updateName(String playerName) {
		this.lastKnownName = playerName;
	}

	public void setCheckpointSnapshot(Optional<PlayerSnapshot> snapshot) {
		this.checkpointSnapshot = snapshot;
	}

	public void setLatestCheckpointId(Optional<Long> checkpointId) {
		this.latestCheckpointId = checkpointId;
		// An assigned id supersedes the inline snapshot, and the two are not kept together.
		this.checkpointSnapshot = Optional.empty();
	}

	public void setPendingRestoreSnapshot(Optional<PlayerSnapshot> snapshot) {
		this.pendingRestoreSnapshot = snapshot;
	}

	public void clearCheckpoint() {
		this.checkpointSnapshot = Optional.empty();
		this.latestCheckpointId = Optional.empty();
	}

	public void clearPendingRestore() {
		this.pendingRestoreSnapshot = Optional.empty();
	}

	public void updateSafetyStatus(CheckpointSafetyStatus status) {
		// Reason selection: stableEnough gives a blank reason, a safe but not yet stable status
		// gives "stabilizing", and otherwise the status's own reason is used.
		this.pendingReason = status.stableEnough() ? "" : status.currentlySafe() ? "stabilizing" : status.reason();
		this.stableTicks = status.stableTicks();
	}

	public void clearSafetyStatus() {
		this.pendingReason = "";
		this.stableTicks = 0;
	}

	/**
	 * Never drops below zero; from 2, calls return false (1), then true (0), and every later call
	 * stays at 0 and keeps returning true.
	 */
	public boolean decrementCheckpointTimer() {
		if (this.ticksUntilCheckpoint > 0) {
			this.ticksUntilCheckpoint--;
		}

		return this.ticksUntilCheckpoint <= 0;
	}

	public void resetCheckpointTimer(RbdConfig config) {
		this.ticksUntilCheckpoint = config.nextIntervalTicks();
	}

	public void scheduleCheckpointRetry() {
		this.ticksUntilCheckpoint = 0;
	}

	public RbdPlayerState copy() {
		// The new state refers to the same snapshot objects and Optionals rather than copying
		// them.
		return new RbdPlayerState(this.granted, this.enabled, this.lastKnownName, this.checkpointSnapshot, this.pendingRestoreSnapshot, this.pendingReason, this.stableTicks, this.ticksUntilCheckpoint, this.latestCheckpointId);
	}

	/**
	 * The copy keeps the flags, name, countdown and checkpoint id but drops the pending restore,
	 * safety status and inline snapshot, and the original is left unchanged.
	 */
	public RbdPlayerState copyForCheckpoint() {
		RbdPlayerState copy = this.copy();
		copy.clearPendingRestore();
		copy.clearSafetyStatus();
		copy.checkpointSnapshot = Optional.empty();
		return copy;
	}
}
