/*
 * Decides when to take rollback checkpoints for enabled players and performs the capture. Each
 * entry point (enabling, manual request, the automatic timer, bootstrap, sleep, visible
 * advancements, active-player changes) picks a set of owner UUIDs and runs them through safety
 * evaluation and a percentage chance roll. It then records every online player, entities,
 * scheduled ticks and the world into RollbackSavedData.startCheckpoint. Per-player safety status,
 * stable ticks and timers, and one global status, are stored in RollbackSavedData, so each path
 * updates them before returning. Every public path calls initializeForServer before reading that
 * data.
 */
package com.drabetro.rollback;

import com.drabetro.snapshot.PlayerSnapshot;
import com.drabetro.snapshot.WorldSnapshot;
import com.drabetro.ui.RbdMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CheckpointService {
    private CheckpointService() {
    }

    /**
     * Captures an initial player-scoped checkpoint the moment that player enables Return By Death.
     * Other players are ignored.
     */
    public static CaptureResult captureOnEnable(ServerPlayer player) {
        // Passes manual as true, so a single safe tick is enough.
        return captureOwner(player, false, true);
    }

    /**
     * Captures checkpoints for active players that have none yet or whose checkpoint timer has run out.
     */
    public static CaptureResult captureAfterActivePlayerChange(MinecraftServer server) {
        RollbackSavedData data = RollbackSavedData.get(server);
        data.initializeForServer(server);

        Set<UUID> owners = new HashSet<>();
        for (ServerPlayer player : RbdPlayerAccessService.activeOnlinePlayers(server, data)) {
            // This reads the timer without decrementing it, unlike captureAutomatic.
            if (data.getLatestCheckpointForOwner(player.getUUID()).isEmpty()
                    || data.getPlayerTicksUntilCheckpoint(player.getUUID()) <= 0) {
                owners.add(player.getUUID());
            }
        }

        if (owners.isEmpty()) {
            // When nothing is due, the result reports success with a forced status even though no
            // snapshot was taken.
            return CaptureResult.captured(CheckpointSafetyPolicy.forced());
        }

        return captureOwners(server, data, owners, false, true);
    }

    /**
     * force skips the safety tests, but the chance roll in captureOwners still applies.
     */
    public static CaptureResult captureManual(ServerPlayer player, boolean force) {
        return captureOwner(player, force, true);
    }

    public static void captureAutomatic(MinecraftServer server, RollbackSavedData data) {
        data.initializeForServer(server);
        if (RbdPlayerAccessService.activeOnlinePlayers(server, data).isEmpty()) {
            return;
        }

        Set<UUID> dueOwners = new HashSet<>();
        for (ServerPlayer player : RbdPlayerAccessService.activeOnlinePlayers(server, data)) {
            // Because of short-circuiting, the timer is only decremented for players who already
            // have a checkpoint. Players without one are due at once.
            if (data.getLatestCheckpointForOwner(player.getUUID()).isEmpty()
                    || data.decrementPlayerCheckpointTimer(player.getUUID())) {
                dueOwners.add(player.getUUID());
            }
        }
        if (dueOwners.isEmpty()) {
            return;
        }

        Set<UUID> readyOwners = new HashSet<>();
        CheckpointSafetyStatus aggregateStatus = CheckpointSafetyPolicy.forced();
        for (UUID ownerUuid : dueOwners) {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerUuid);
            // Skipped players leave the aggregate status untouched, unlike captureOwners, which
            // records owner_not_active.
            if (owner == null || !data.isPlayerEnabled(ownerUuid)) {
                continue;
            }

            // The stored stable-tick count is carried forward, so a player must stay safe across
            // consecutive ticks before becoming ready.
            CheckpointSafetyStatus status = data.shouldUseSafeCheckpoints()
                    ? CheckpointSafetyPolicy.evaluate(owner, data.getPlayerStableTicks(ownerUuid))
                    : CheckpointSafetyPolicy.forced();
            data.updatePlayerSafetyStatus(ownerUuid, status);
            if (status.stableEnough()) {
                readyOwners.add(ownerUuid);
            } else if (!status.currentlySafe() || aggregateStatus.forced()) {
                aggregateStatus = status;
            }
        }

        // Once any owner is ready, the global status is forced, whatever the other owners
        // reported.
        data.updateCheckpointSafetyStatus(readyOwners.isEmpty() ? aggregateStatus : CheckpointSafetyPolicy.forced());
        if (!readyOwners.isEmpty()) {
            captureAutomaticCheckpoint(server, data, readyOwners);
        }
    }

    /** Captures an initial checkpoint for active players that don't have one yet. */
    public static void captureBootstrap(MinecraftServer server, RollbackSavedData data) {
        data.initializeForServer(server);
        Set<UUID> owners = new HashSet<>();
        for (ServerPlayer player : RbdPlayerAccessService.activeOnlinePlayers(server, data)) {
            if (data.getLatestCheckpointForOwner(player.getUUID()).isEmpty()) {
                owners.add(player.getUUID());
            }
        }
        if (owners.isEmpty()) {
            return;
        }

        // manual is true here, so one safe tick suffices for an initial checkpoint.
        CaptureResult result = captureOwners(server, data, owners, false, true);
        if (result.captured()) {
            notifyCheckpoint(server, data, owners, "initial");
        }
    }

    public static void captureAfterSleep(ServerPlayer player) {
        captureTriggered(player, Trigger.SLEEP);
    }

    public static void captureAfterAdvancement(ServerPlayer player, AdvancementHolder advancement) {
        // Advancements that are hidden, or that have no display info, never trigger a checkpoint.
        if (!isVisibleAdvancement(advancement)) {
            return;
        }
        captureTriggered(player, Trigger.ADVANCEMENT);
    }

    private static CaptureResult captureOwner(ServerPlayer player, boolean force, boolean manual) {
        MinecraftServer server = player.level().getServer();
        RollbackSavedData data = RollbackSavedData.get(server);
        data.initializeForServer(server);
        if (!data.isPlayerEnabled(player.getUUID())) {
            // The refusal is also written as the global status so it can be reported.
            CheckpointSafetyStatus status = blocked("player_not_enabled");
            data.updateCheckpointSafetyStatus(status);
            return CaptureResult.blocked(status);
        }
        return captureOwners(server, data, Set.of(player.getUUID()), force, manual);
    }

    private static void captureAutomaticCheckpoint(MinecraftServer server, RollbackSavedData data, Set<UUID> ownerUuids) {
        // On a failed roll the ready owners' timers are reset and the global status is cleared, so
        // they do not retry on the next tick.
        if (passesCheckpointChance(data)) {
            capture(server, data, ownerUuids);
            notifyCheckpoint(server, data, ownerUuids, "automatic");
        } else {
            for (UUID ownerUuid : ownerUuids) {
                data.resetPlayerCheckpointTimer(ownerUuid);
            }
            data.clearCheckpointSafetyStatus();
        }
    }

    /**
     * Captures a checkpoint for this player after a sleep or advancement trigger, if that trigger is enabled.
     */
    private static void captureTriggered(ServerPlayer player, Trigger trigger) {
        MinecraftServer server = player.level().getServer();
        RollbackSavedData data = RollbackSavedData.get(server);
        data.initializeForServer(server);
        // No capture happens while the feature is off, a restore is running, the player is not
        // enabled, or this trigger's setting is off.
        if (!data.isEnabled() || data.isRestoring() || !data.isPlayerEnabled(player.getUUID()) || !trigger.enabled(data)) {
            return;
        }

        CaptureResult result = captureOwner(player, false, true);
        if (result.captured()) {
            notifyCheckpoint(server, data, Set.of(player.getUUID()), trigger.serializedName);
        }
    }

    private static CaptureResult captureOwners(
            MinecraftServer server,
            RollbackSavedData data,
            Set<UUID> ownerUuids,
            boolean force,
            boolean manual
    ) {
        if (ownerUuids.isEmpty()) {
            CheckpointSafetyStatus status = blocked("no_owner_players");
            data.updateCheckpointSafetyStatus(status);
            return CaptureResult.blocked(status);
        }

        // A forced capture, or one with safe checkpoints turned off, skips evaluation.
        boolean skipSafetyChecks = force || !data.shouldUseSafeCheckpoints();
        Set<UUID> readyOwners = new HashSet<>();
        CheckpointSafetyStatus aggregateStatus = CheckpointSafetyPolicy.forced();
        for (UUID ownerUuid : ownerUuids) {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerUuid);
            // A later owner's status may overwrite this owner_not_active aggregate.
            if (owner == null || !data.isPlayerEnabled(ownerUuid)) {
                aggregateStatus = blocked("owner_not_active");
                continue;
            }

            // Manual captures judge the current tick only, and automatic ones carry the stored
            // stable-tick count forward.
            CheckpointSafetyStatus status = skipSafetyChecks
                    ? CheckpointSafetyPolicy.forced()
                    : manual
                    ? CheckpointSafetyPolicy.evaluateManual(owner)
                    : CheckpointSafetyPolicy.evaluate(owner, data.getPlayerStableTicks(ownerUuid));
            data.updatePlayerSafetyStatus(ownerUuid, status);
            // Manual and forced captures need only a safe reason. Automatic ones also need the
            // full stable-tick count, so a safe player below the count still blocks. With safe
            // checkpoints off, the forced status carries full counts and passes.
            if (!status.currentlySafe() || (!manual && !force && !status.stableEnough())) {
                aggregateStatus = status;
            } else {
                readyOwners.add(ownerUuid);
            }
        }
        // No owner is ready, so a retry is scheduled for every requested owner, not just the
        // unsafe ones.
        if (readyOwners.isEmpty()) {
            data.updateCheckpointSafetyStatus(aggregateStatus);
            for (UUID ownerUuid : ownerUuids) {
                data.schedulePlayerCheckpointRetry(ownerUuid);
            }
            return CaptureResult.blocked(aggregateStatus);
        }

        // The roll happens only after safety passes, so a failure resets the timers of ready
        // owners alone.
        if (!passesCheckpointChance(data)) {
            for (UUID ownerUuid : readyOwners) {
                data.resetPlayerCheckpointTimer(ownerUuid);
            }
            CheckpointSafetyStatus status = blocked("chance_failed");
            data.updateCheckpointSafetyStatus(status);
            return CaptureResult.blocked(status);
        }

        // Only ready owners become owners of the checkpoint; unsafe owners in the same request are
        // left out.
        capture(server, data, readyOwners);
        // The status reported back is re-evaluated for one ready owner and is not an aggregate
        // over all of them; like the evaluation above, it is forced when safety checks are skipped.
        return CaptureResult.captured(skipSafetyChecks ? CheckpointSafetyPolicy.forced() : CheckpointSafetyPolicy.evaluateManual(firstOwner(server, readyOwners)));
    }

    /**
     * Snapshots every online player, not only the owners; the owner set marks whom the checkpoint
     * belongs to.
     */
    private static void capture(MinecraftServer server, RollbackSavedData data, Set<UUID> ownerUuids) {
        Map<UUID, PlayerSnapshot> playerSnapshots = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            playerSnapshots.put(player.getUUID(), PlayerSnapshot.capture(player));
        }

        // The world snapshot is taken first, followed by the entity and scheduled-tick snapshots
        // in argument order.
        WorldSnapshot worldSnapshot = WorldRollbackService.captureCheckpoint(server);
        data.startCheckpoint(
                Set.copyOf(ownerUuids),
                Map.copyOf(playerSnapshots),
                EntityRollbackService.captureCheckpoint(server),
                ScheduledTickRollbackService.captureCheckpoint(server),
                worldSnapshot,
                overworldGameTime(server)
        );
    }

    private static long overworldGameTime(MinecraftServer server) {
        // The checkpoint time comes from overworld game time, whichever dimension the owners are
        // in.
        return server.overworld().getLevelData().getGameTime();
    }

    private static ServerPlayer firstOwner(MinecraftServer server, Set<UUID> ownerUuids) {
        for (UUID ownerUuid : ownerUuids) {
            ServerPlayer player = server.getPlayerList().getPlayer(ownerUuid);
            if (player != null) {
                return player;
            }
        }
        // Reached only when no ready owner is still online; the first online player is used
        // instead.
        return server.getPlayerList().getPlayers().getFirst();
    }

    private static CheckpointSafetyStatus blocked(String reason) {
        // Blocked statuses carry zero stable ticks, so stableEnough is false for them.
        return new CheckpointSafetyStatus(reason, 0, CheckpointSafetyPolicy.REQUIRED_STABLE_TICKS);
    }

    private static boolean isVisibleAdvancement(AdvancementHolder advancement) {
        return advancement.value().display().map(DisplayInfo::isHidden).map(hidden -> !hidden).orElse(false);
    }

    private static boolean passesCheckpointChance(RollbackSavedData data) {
        int chance = data.getCheckpointChancePercent();
        // At or above the maximum the roll always passes, and at or below the minimum it never
        // does. Otherwise nextInt(100) yields 0 to 99, so a chance of 30 passes on rolls 0 to 29.
        if (chance >= RollbackConstants.MAX_CHECKPOINT_CHANCE_PERCENT) {
            return true;
        }
        if (chance <= RollbackConstants.MIN_CHECKPOINT_CHANCE_PERCENT) {
            return false;
        }
        return ThreadLocalRandom.current().nextInt(100) < chance;
    }

    private static void notifyCheckpoint(MinecraftServer server, RollbackSavedData data, Set<UUID> ownerUuids, String source) {
        // Notifications depend on a setting, and only owners still online receive the message.
        if (!data.shouldNotifyCheckpoints()) {
            return;
        }

        for (UUID ownerUuid : ownerUuids) {
            ServerPlayer player = server.getPlayerList().getPlayer(ownerUuid);
            if (player != null) {
                player.sendSystemMessage(RbdMessages.checkpointCaptured(source));
            }
        }
    }

    public record CaptureResult(boolean captured, CheckpointSafetyStatus safetyStatus) {
        /**
         * The factories are private, so only this class builds results.
         */
        private static CaptureResult captured(CheckpointSafetyStatus safetyStatus) {
            return new CaptureResult(true, safetyStatus);
        }

        private static CaptureResult blocked(CheckpointSafetyStatus safetyStatus) {
            return new CaptureResult(false, safetyStatus);
        }
    }

    /**
     * Links each trigger to the setting that enables it and to the source name used in the
     * notification.
     */
    private enum Trigger {
        SLEEP("sleep") {
            @Override
            boolean enabled(RollbackSavedData data) {
                return data.shouldUseSleepCheckpoints();
            }
        },
        ADVANCEMENT("advancement") {
            @Override
            boolean enabled(RollbackSavedData data) {
                return data.shouldUseAdvancementCheckpoints();
            }
        };

        private final String serializedName;

        Trigger(String serializedName) {
            this.serializedName = serializedName;
        }

        abstract boolean enabled(RollbackSavedData data);
    }
}
