/*
 * Runs Return by Death: it enables and disables players, journals block changes, intercepts deaths
 * and carries out rollbacks. A death does not roll back at once. rollbackOnDeath leaves the player
 * at 1 health and queues their UUID, and the next server tick runs the rollback. executeRollback
 * restores blocks, scheduled ticks, entities, player access, players, relations, mounts and world
 * state while the restoring flag is set. Players who are offline during a rollback get their
 * snapshot on a later tick through the pending restore path.
 */
package com.drabetro.rollback;

import com.drabetro.ReturnByDeath;
import com.drabetro.snapshot.BlockSnapshot;
import com.drabetro.snapshot.PlayerSnapshot;
import com.drabetro.snapshot.WorldSnapshot;
import com.drabetro.sound.RbdSoundPlayer;
import com.drabetro.ui.RbdMessages;
import com.drabetro.visual.RbdVisualEffects;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Coordinates Return by Death from checkpoint capture through restoration.
 */
public final class RollbackManager {
	/**
	 * In-memory queue of deaths awaiting rollback, filled by rollbackOnDeath and emptied each tick
	 * by processPendingDeathRollbacks.
	 */
	private static final Set<UUID> PENDING_DEATH_ROLLBACKS = new HashSet<>();

	private RollbackManager() {
	}

	public static CheckpointService.CaptureResult enable(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		RollbackSavedData data = RollbackSavedData.get(server);
		data.initializeForServer(server);
		data.enablePlayer(player, true);
		return CheckpointService.captureOnEnable(player);
	}

	public static CheckpointService.CaptureResult disable(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		RollbackSavedData data = RollbackSavedData.get(server);
		data.initializeForServer(server);
		data.disablePlayer(player);
		return CheckpointService.captureAfterActivePlayerChange(server);
	}

	public static void onServerTick(MinecraftServer server) {
		RollbackSavedData data = RollbackSavedData.get(server);
		data.initializeForServer(server);
		CombatSafetyService.onServerTick(server);
		// Pending player restores run before the global enabled check, so they are still applied
		// while rollback is disabled.
		restorePendingPlayerSnapshots(server, data);
		if (!data.isEnabled()) {
			return;
		}

		// A tick that ran a death rollback skips entity restoration and automatic capture until
		// the next tick.
		if (processPendingDeathRollbacks(server)) {
			return;
		}

		EntityRollbackService.restorePendingForLoadedChunks(server, data);
		CheckpointService.captureAutomatic(server, data);
	}

	public static void recordBlockChange(ServerLevel level, BlockPos pos) {
		RollbackSavedData data = RollbackSavedData.get(level.getServer());
		if (!data.shouldRecordJournalEntry()) {
			return;
		}

		data.recordBlockSnapshot(BlockSnapshot.capture(level, pos));
	}

	public static void recordExplosionBlocks(ServerLevel level, List<BlockPos> positions) {
		RollbackSavedData data = RollbackSavedData.get(level.getServer());
		if (!data.shouldRecordJournalEntry()) {
			return;
		}

		for (BlockPos pos : positions) {
			data.recordBlockSnapshot(BlockSnapshot.capture(level, pos));
		}
	}

	public static void recordBlockEntityChange(BlockEntity blockEntity) {
		// A null level or a client-side level fails this check, so only server-side block entities
		// are journaled.
		if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel)) {
			return;
		}

		recordBlockChange(serverLevel, blockEntity.getBlockPos());
	}

	public static boolean rollbackOnDeath(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		RollbackSavedData data = RollbackSavedData.get(server);
		data.initializeForServer(server);
		if (!data.isEnabled()) {
			return false;
		}

		// An enabled player with no checkpoint dies normally and is told why: their own pending
		// reason if it is not blank, otherwise the server-wide reason.
		if (data.isPlayerEnabled(player.getUUID()) && data.getLatestCheckpointForOwner(player.getUUID()).isEmpty()) {
			String pending = data.getPlayerState(player.getUUID())
					.map(RbdPlayerState::pendingReason)
					.filter(reason -> !reason.isBlank())
					.orElse(data.getCheckpointPendingReason());
			player.sendSystemMessage(RbdMessages.pendingCheckpoint(pending));
			return false;
		}

		if (!RbdPlayerAccessService.isRollbackEligible(player, data)) {
			return false;
		}

		PENDING_DEATH_ROLLBACKS.add(player.getUUID());
		// Keeps the player alive until the next tick's rollback by restoring health and clearing
		// death time and fall distance.
		player.setHealth(1.0F);
		player.deathTime = 0;
		player.resetFallDistance();
		player.hurtMarked = true;
		return true;
	}

	public static boolean rewindToCheckpoint(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		RollbackSavedData.get(server).initializeForServer(server);
		return executeRollback(player);
	}

	private static boolean processPendingDeathRollbacks(MinecraftServer server) {
		if (PENDING_DEATH_ROLLBACKS.isEmpty()) {
			return false;
		}

		boolean processed = false;
		// Iterates a copy and stops at the first online player, then clears the whole set, so
		// other queued entries are dropped rather than carried over.
		for (UUID uuid : Set.copyOf(PENDING_DEATH_ROLLBACKS)) {
			ServerPlayer player = server.getPlayerList().getPlayer(uuid);
			if (player != null) {
				executeRollback(player);
				processed = true;
				break;
			}
		}

		PENDING_DEATH_ROLLBACKS.clear();
		return processed;
	}

	private static boolean executeRollback(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		RollbackSavedData data = RollbackSavedData.get(server);
		data.initializeForServer(server);
		Optional<TimelineCheckpoint> targetCheckpoint = data.getLatestCheckpointForOwner(player.getUUID());
		if (!data.isEnabled()
				|| targetCheckpoint.isEmpty()) {
			return false;
		}

		TimelineCheckpoint checkpoint = targetCheckpoint.get();
		// Prefers the dying player's own snapshot and falls back to the first snapshot in the map;
		// its game time drives scheduled-tick restoration and the legacy world snapshot.
		Optional<PlayerSnapshot> referenceSnapshot = checkpoint.playerSnapshot(player.getUUID())
				.or(() -> checkpoint.playerSnapshots().values().stream().findFirst());
		if (referenceSnapshot.isEmpty()) {
			return false;
		}

		// The restoring flag covers the whole sequence, and the finally block clears it even when
		// a step throws.
		data.setRestoring(true);
		try {
			restoreBlocks(server, checkpoint.journal());
			ScheduledTickRollbackService.restoreScheduledTicks(server, checkpoint, referenceSnapshot.get().gameTime());
			EntityRollbackService.restoreEntities(server, data, checkpoint);

			Map<UUID, PlayerSnapshot> playerSnapshots = checkpoint.playerSnapshots();
			// Online players absent from the checkpoint are disconnected before access states and
			// player snapshots are restored.
			kickPlayersMissingFromCheckpoint(server, playerSnapshots.keySet());
			data.restorePlayerAccessSnapshot(checkpoint.playerStates());
			data.retainTimelineUpTo(checkpoint.id());
			restorePlayers(server, data, playerSnapshots);

			EntityRelationRollbackService.restoreRelations(server, checkpoint);
			// Mounts are restored only after entities, players and relations are back in place.
			restorePlayerMounts(server, playerSnapshots);

			// Checkpoints without a world snapshot get one built from the reference snapshot's
			// game time and overworld clock.
			WorldSnapshot worldSnapshot = checkpoint.worldSnapshot()
					.orElseGet(() -> WorldSnapshot.fromLegacy(server, referenceSnapshot.get().gameTime(), referenceSnapshot.get().overworldClockTicks()));

			WorldRollbackService.restore(server, worldSnapshot);

			data.finishRollback(checkpoint);
			playReturnFeedback(server, data, playerSnapshots.keySet());
			return true;
		} catch (RuntimeException exception) {
			player.setHealth(Math.max(1.0F, player.getHealth()));
			ReturnByDeath.LOGGER.error("Return by Death rollback failed; death was cancelled to avoid losing the player state.", exception);
			return false;
		} finally {
			data.setRestoring(false);
		}
	}

	private static void restoreBlocks(MinecraftServer server, List<BlockSnapshot> journal) {
		// Walks the journal backwards so the earliest entry for a position is applied last and
		// wins. For example, entries [stone, air] for one block restore air first and then stone.
		for (int i = journal.size() - 1; i >= 0; i--) {
			journal.get(i).restore(server);
		}
	}

	private static void restorePlayers(MinecraftServer server, RollbackSavedData data, Map<UUID, PlayerSnapshot> snapshots) {
		for (Map.Entry<UUID, PlayerSnapshot> entry : snapshots.entrySet()) {
			ServerPlayer target = server.getPlayerList().getPlayer(entry.getKey());
			// Offline players get their snapshot stored as a pending restore, which
			// restorePendingPlayerSnapshots applies once they are online.
			if (target == null) {
				data.setPendingRestore(entry.getKey(), entry.getValue());
			} else {
				entry.getValue().restore(target);
			}
		}
	}

	private static void kickPlayersMissingFromCheckpoint(MinecraftServer server, Set<UUID> checkpointPlayerUuids) {
		// Iterates a copy of the list, so disconnects made inside the loop do not disturb the
		// iteration.
		for (ServerPlayer onlinePlayer : List.copyOf(server.getPlayerList().getPlayers())) {
			if (!checkpointPlayerUuids.contains(onlinePlayer.getUUID())) {
				onlinePlayer.connection.disconnect(RbdMessages.rollbackKick());
			}
		}
	}

	private static void restorePlayerMounts(MinecraftServer server, Map<UUID, PlayerSnapshot> snapshots) {
		for (Map.Entry<UUID, PlayerSnapshot> entry : snapshots.entrySet()) {
			ServerPlayer target = server.getPlayerList().getPlayer(entry.getKey());
			if (target != null) {
				entry.getValue().restoreMount(server, target);
			}
		}
	}

	private static void restorePendingPlayerSnapshots(MinecraftServer server, RollbackSavedData data) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			var snapshot = data.consumePendingRestore(player);
			if (snapshot.isEmpty()) {
				continue;
			}

			// A single pending snapshot restores both player state and mount, with the restoring
			// flag set just for that player.
			data.setRestoring(true);
			try {
				snapshot.get().restore(player);
				snapshot.get().restoreMount(server, player);
				playReturnFeedback(server, data, Set.of(player.getUUID()));
			} finally {
				data.setRestoring(false);
			}
		}
	}

	private static void playReturnFeedback(MinecraftServer server, RollbackSavedData data, Set<UUID> playerUuids) {
		// Players who are offline are skipped. Each online player gets return protection and
		// visual effects, and the sound plays only when the data allows it.
		for (UUID uuid : playerUuids) {
			ServerPlayer player = server.getPlayerList().getPlayer(uuid);
			if (player == null) {
				continue;
			}

			CombatSafetyService.startReturnProtection(player);
			if (data.shouldPlayRollbackSound()) {
				RbdSoundPlayer.playRollback(player);
			}

			RbdVisualEffects.playRollback(player);
		}
	}
}
