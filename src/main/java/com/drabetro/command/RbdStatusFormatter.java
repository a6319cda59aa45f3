/*
 * Builds the chat text for `/rbd status`, either for the calling player or as a list of every
 * recorded player. Both entry points begin with `baseStatus`, which reads world-wide config,
 * counters and pending state from `RollbackSavedData` and the online player list. `self` then adds
 * the caller's checkpoint rows, and `all` adds one line per recorded player. The helpers turn a
 * possibly null `RbdPlayerState` into coloured badges, reading null as not granted, no checkpoint
 * and nothing pending. Lines are joined with the same newline-before-all-but-the-first rule as the
 * help text.
 */
package com.drabetro.command;

import com.drabetro.rollback.RbdPlayerState;
import com.drabetro.rollback.RollbackConstants;
import com.drabetro.rollback.RollbackSavedData;
import com.drabetro.snapshot.PlayerSnapshot;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RbdStatusFormatter {

    private RbdStatusFormatter() {
    }

    /**
     * A null player, such as a console source, gets only the world-wide block. A player with no
     * recorded state still gets rows, and the null-tolerant helpers fill them. "Next" passes
     * `online` as true because the caller is connected.
     */
    public static Component self(RollbackSavedData data, MinecraftServer server, ServerPlayer player) {
        MutableComponent message = baseStatus(data, server);
        if (player != null) {
            RbdPlayerState state = data.getPlayerState(player.getUUID()).orElse(null);
            // The snapshot is used only for its progression record count, which shows as 0 when no
            // checkpoint snapshot exists.
            Optional<PlayerSnapshot> checkpointSnapshot = data.getCheckpointSnapshot(player.getUUID());

            appendLine(message, section("Your Checkpoint"));
            appendLine(
                message,
                row(
                    label("Access"), stateBadge(state),
                    label("Checkpoint"), checkpointId(state),
                    label("Owned"), value(data.getOwnerCheckpointCount(player.getUUID()) + "/" + RollbackConstants.OWNER_CHECKPOINT_LIMIT, ChatFormatting.LIGHT_PURPLE),
                    label("Next"), nextValue(state, true)
                )
            );
            // "Restore" uses this class's `booleanValue`, which colours yes yellow to draw
            // attention to a pending restore, and no green.
            appendLine(
                message,
                row(
                    label("Pending"), pending(state, true),
                    label("Restore"), booleanValue(state != null && state.pendingRestoreSnapshot().isPresent()),
                    label("Progress"), value(String.valueOf(checkpointSnapshot.map(PlayerSnapshot::progressionRecordCount).orElse(0)), ChatFormatting.AQUA)
                )
            );
        }

        return message;
    }

    /**
     * Returns right after the placeholder line when no player states are recorded. Otherwise it
     * adds one `playerRow` line per state.
     */
    public static Component all(RollbackSavedData data, MinecraftServer server) {
        MutableComponent message = baseStatus(data, server);
        appendLine(message, section("Players"));
        if (data.getPlayerStates().isEmpty()) {
            appendLine(message, indent().append(value("No recorded players.", ChatFormatting.GRAY)));
            return message;
        }

        // Sorts case-insensitively by display name, so players with a blank last-known name sort
        // by their UUID text.
        data.getPlayerStates().entrySet().stream()
            .sorted(Comparator.comparing(e -> displayName(e.getKey(), e.getValue()), String.CASE_INSENSITIVE_ORDER))
            .forEach(entry -> appendLine(message, playerRow(data, server, entry.getKey(), entry.getValue())));

        return message;
    }

    /**
     * Builds the title plus up to six rows. Five rows are always present, and the Pending row
     * appears only when a global checkpoint delay is recorded.
     */
    private static MutableComponent baseStatus(RollbackSavedData data, MinecraftServer server) {
        MutableComponent message = Component.empty();
        appendLine(
            message,
            Component.literal("Return by Death")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
        );
        // "Next" is the soonest checkpoint among online active players, computed in `globalNext`.
        appendLine(
            message,
            row(
                label("Status"), statusBadge(data.isEnabled()),
                label("World Timeline"), value(data.getTimelineEventCount() + "/" + RollbackConstants.TIMELINE_CHECKPOINT_LIMIT, ChatFormatting.AQUA),
                label("Next"), globalNext(data, server)
            )
        );
        // The online count comes from the live player list, while the other counts come from saved
        // data. The pending-restore count turns yellow only when it is non-zero.
        appendLine(
            message,
            row(
                label("Players"), value(data.getEnabledPlayerCount() + " active", ChatFormatting.GREEN),
                value(activeOnlineCount(data, server) + " online", ChatFormatting.AQUA),
                value(data.getGrantedPlayerCount() + " granted", ChatFormatting.AQUA),
                value(data.getCheckpointPlayerCount() + " checkpointed", ChatFormatting.LIGHT_PURPLE),
                value(data.getPendingPlayerRestoreCount() + " pending restore", data.getPendingPlayerRestoreCount() == 0 ? ChatFormatting.GRAY : ChatFormatting.YELLOW)
            )
        );
        appendLine(
            message,
            row(
                label("Config"), value(data.getCheckpointIntervalSeconds() + "s", ChatFormatting.AQUA),
                flag("safe", data.shouldUseSafeCheckpoints()),
                flag("notify", data.shouldNotifyCheckpoints()),
                value("chance " + data.getCheckpointChancePercent() + "%", ChatFormatting.AQUA),
                value("random 0.." + data.getCheckpointRandomnessSeconds() + "s", ChatFormatting.GRAY)
            )
        );
        appendLine(
            message,
            row(
                label("Events"),
                flag("sleep", data.shouldUseSleepCheckpoints()),
                flag("advancement", data.shouldUseAdvancementCheckpoints()),
                flag("protection", data.shouldUseReturnProtection()),
                flag("sound", data.shouldPlayRollbackSound())
            )
        );
        // "max/event" turns yellow when the saved data reports that the entity soft limit has been
        // exceeded.
        appendLine(
            message,
            row(
                label("Tracked"),
                value(data.getTrackedBlockCount() + " blocks", ChatFormatting.AQUA),
                value(data.getTrackedEntityCount() + " entity records", ChatFormatting.AQUA),
                value("max/event " + data.getMaxTrackedEntityCountPerCheckpoint(), data.isEntitySoftLimitExceeded() ? ChatFormatting.YELLOW : ChatFormatting.GRAY),
                value(data.getScheduledTickCount() + " ticks", ChatFormatting.AQUA),
                value(data.getScheduledTickChunkCount() + " chunks", ChatFormatting.GRAY)
            )
        );

        // The string "none" means no global delay is pending. Any other reason is shown with
        // underscores turned into spaces, next to the stable-tick progress toward
        // `CHECKPOINT_STABLE_TICKS`.
        String globalPending = data.getCheckpointPendingReason();
        if (!"none".equals(globalPending)) {
            appendLine(
                message,
                row(
                    label("Pending"),
                    value(formatReason(globalPending), ChatFormatting.YELLOW),
                    label("Stable"),
                    value(data.getCheckpointStableTicks() + "/" + RollbackConstants.CHECKPOINT_STABLE_TICKS, ChatFormatting.YELLOW)
                )
            );
        }
        return message;
    }

    /**
     * Built by direct appends instead of `row`, so the name and the state badge are joined by a
     * single space rather than the two-space separator. `state` must be non-null because
     * `displayName` and `stableTicks` dereference it. Stable turns green once `stableTicks`
     * reaches the constant. The "pending restore" suffix brings its own separator, or an empty
     * component when absent.
     */
    private static MutableComponent playerRow(RollbackSavedData data, MinecraftServer server, UUID uuid, RbdPlayerState state) {
        boolean online = isOnline(server, uuid);
        return indent()
            .append(value(displayName(uuid, state), state.isActive() ? ChatFormatting.AQUA : ChatFormatting.GRAY))
            .append(space())
            .append(stateBadge(state))
            .append(separator())
            .append(onlineBadge(online))
            .append(separator())
            .append(label("cp")).append(checkpointId(state))
            .append(separator())
            .append(label("owned")).append(value(data.getOwnerCheckpointCount(uuid) + "/" + RollbackConstants.OWNER_CHECKPOINT_LIMIT, ChatFormatting.LIGHT_PURPLE))
            .append(separator())
            .append(label("next")).append(nextValue(state, online))
            .append(separator())
            .append(label("pending")).append(pending(state, online))
            .append(separator())
            .append(label("stable"))
            .append(value(state.stableTicks() + "/" + RollbackConstants.CHECKPOINT_STABLE_TICKS, state.stableTicks() >= RollbackConstants.CHECKPOINT_STABLE_TICKS ? ChatFormatting.GREEN : ChatFormatting.GRAY))
            .append(state.pendingRestoreSnapshot().isPresent() ? separator().append(value("pending restore", ChatFormatting.YELLOW)) : Component.empty());
    }

    private static MutableComponent row(Component... parts) {
        MutableComponent row = indent();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                row.append(separator());
            }
            row.append(parts[i]);
        }
        return row;
    }

    private static MutableComponent section(String text) {
        return Component.literal(text)
            .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
    }

    private static MutableComponent indent() {
        return value("  ", ChatFormatting.DARK_GRAY);
    }

    private static MutableComponent label(String text) {
        return value(text + " ", ChatFormatting.DARK_GRAY);
    }

    private static MutableComponent value(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(style -> style.withColor(color).withBold(false));
    }

    private static MutableComponent statusBadge(boolean enabled) {
        return value(enabled ? "enabled" : "disabled", enabled ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * The grant test runs first, so an ungranted player shows "not granted" whatever their enabled
     * flag is.
     */
    private static MutableComponent stateBadge(RbdPlayerState state) {
        if (state == null || !state.isGranted()) {
            return value("not granted", ChatFormatting.RED);
        }
        if (!state.isEnabled()) {
            return value("disabled", ChatFormatting.YELLOW);
        }
        return value("enabled", ChatFormatting.GREEN);
    }

    /**
     * Null state or no latest checkpoint id shows a red "none". Otherwise the id is prefixed with
     * "#".
     */
    private static MutableComponent checkpointId(RbdPlayerState state) {
        if (state == null || state.latestCheckpointId().isEmpty()) {
            return value("none", ChatFormatting.RED);
        }
        return value("#" + state.latestCheckpointId().get(), ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Shows "-" for null or inactive state and "paused" for an active player who is offline. Only
     * an active online player shows a countdown.
     */
    private static MutableComponent nextValue(RbdPlayerState state, boolean online) {
        if (state == null || !state.isActive()) {
            return value("-", ChatFormatting.GRAY);
        }
        if (!online) {
            return value("paused", ChatFormatting.GRAY);
        }
        return value(formatTicks(state.ticksUntilCheckpoint()), ChatFormatting.AQUA);
    }

    /**
     * The offline test runs before the reason test, so an active offline player shows "offline"
     * even when a pending reason is stored. A null state or blank reason shows "none".
     */
    private static MutableComponent pending(RbdPlayerState state, boolean online) {
        if (state != null && state.isActive() && !online) {
            return value("offline", ChatFormatting.GRAY);
        }
        if (state == null || state.pendingReason().isBlank()) {
            return value("none", ChatFormatting.GREEN);
        }
        return value(formatReason(state.pendingReason()), ChatFormatting.YELLOW);
    }

    private static MutableComponent onlineBadge(boolean online) {
        return value(online ? "online" : "offline", online ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    /**
     * Colours are reversed from the help formatter's version: yes is yellow and no is green,
     * because here "yes" flags a pending restore.
     */
    private static MutableComponent booleanValue(boolean enabled) {
        return value(enabled ? "yes" : "no", enabled ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
    }

    private static MutableComponent flag(String name, boolean enabled) {
        return value(name + " " + (enabled ? "on" : "off"), enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    private static MutableComponent separator() {
        return value("  ", ChatFormatting.DARK_GRAY);
    }

    private static MutableComponent space() {
        return value(" ", ChatFormatting.WHITE);
    }

    private static void appendLine(MutableComponent message, Component line) {
        if (!message.getString().isEmpty()) {
            message.append(value("\n", ChatFormatting.WHITE));
        }
        message.append(line);
    }

    /**
     * Any value of zero or less reads "now". Positive ticks round up to whole seconds: 1 gives
     * "1s", 20 gives "1s", 21 gives (21+19)/20 = 2, so "2s".
     */
    private static String formatTicks(int ticks) {
        if (ticks <= 0) {
            return "now";
        }
        // Round up to whole seconds (20 ticks per second)
        int seconds = Math.max(1, (ticks + 19) / 20);
        return seconds + "s";
    }

    /**
     * Only underscores change. For example, "a_b_c" becomes "a b c".
     */
    private static String formatReason(String reason) {
        return reason.replace('_', ' ');
    }

    /**
     * Falls back to the UUID string when no non-blank name has been recorded.
     */
    private static String displayName(UUID uuid, RbdPlayerState state) {
        return state.lastKnownName().isBlank() ? uuid.toString() : state.lastKnownName();
    }

    /**
     * Counts connected players that the saved data reports as enabled, whether or not a state
     * entry has been recorded for them.
     */
    private static int activeOnlineCount(RollbackSavedData data, MinecraftServer server) {
        return (int) server.getPlayerList().getPlayers().stream()
            .filter(player -> data.isPlayerEnabled(player.getUUID()))
            .count();
    }

    /**
     * Takes the smallest `ticksUntilCheckpoint` among online, enabled players with an active
     * state. For example, timers of 45 and 300 give 45, shown as "3s". An empty set gives -1,
     * shown as "paused".
     */
    private static MutableComponent globalNext(RollbackSavedData data, MinecraftServer server) {
        int nextTicks = server.getPlayerList().getPlayers().stream()
            .filter(player -> data.isPlayerEnabled(player.getUUID()))
            .map(player -> data.getPlayerState(player.getUUID()).orElse(null))
            .filter(state -> state != null && state.isActive())
            .mapToInt(RbdPlayerState::ticksUntilCheckpoint)
            .min()
            .orElse(-1);

        if (nextTicks < 0) {
            return value("paused", ChatFormatting.GRAY);
        }
        return value(formatTicks(nextTicks), ChatFormatting.AQUA);
    }

    /**
     * A player counts as online when the server's player list can look up their UUID.
     */
    private static boolean isOnline(MinecraftServer server, UUID uuid) {
        return server.getPlayerList().getPlayer(uuid) != null;
    }
}
