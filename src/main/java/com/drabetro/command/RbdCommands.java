/*
 * Builds the /rbd command tree through Fabric's registration callback and sends each subcommand to
 * a handler that reads or changes the server's RollbackSavedData. Most handlers fetch the saved
 * data, call initializeForServer, pass the work to CheckpointService or RollbackManager, and
 * report the outcome through RbdMessages. Admin-only branches are gated on their tree node by
 * adminOrSingleplayer. Numeric config values are bounded by Brigadier argument ranges taken from
 * RollbackConstants. Handlers return 1 when the action went through and 0 when it was refused.
 */
package com.drabetro.command;

import com.drabetro.rollback.CheckpointService;
import com.drabetro.rollback.RbdPlayerAccessService;
import com.drabetro.rollback.RollbackConstants;
import com.drabetro.rollback.RollbackManager;
import com.drabetro.rollback.RollbackSavedData;
import com.drabetro.ui.RbdMessages;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static handlers and is never instantiated; all state lives in RollbackSavedData,
 * which each handler looks up from the server.
 */
public final class RbdCommands {
    private RbdCommands() {
    }

    /**
     * Call once during mod initialisation. The callback runs whenever the game builds a command
     * dispatcher. It ignores the build context and environment selection, so the same tree is
     * registered in every environment.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) -> register(dispatcher));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A requires() check on a literal hides that node and all of its children from sources
        // that fail it. That is why "checkpoint force" and every config key share one gate, while
        // plain "status" stays open and only "status all" is gated. Integer arguments with min and
        // max are rejected by the parser before any handler runs, so the setters never see
        // out-of-range numbers. Both bare /rbd and /rbd help show the overview topic.
        dispatcher.register(Commands.literal("rbd")
                .executes(context -> help(context, RbdHelpFormatter.Topic.OVERVIEW))
                .then(Commands.literal("help")
                        .executes(context -> help(context, RbdHelpFormatter.Topic.OVERVIEW))
                        .then(Commands.literal("commands").executes(context -> help(context, RbdHelpFormatter.Topic.COMMANDS)))
                        .then(Commands.literal("config").executes(context -> help(context, RbdHelpFormatter.Topic.CONFIG)))
                        .then(Commands.literal("multiplayer").executes(context -> help(context, RbdHelpFormatter.Topic.MULTIPLAYER)))
                        .then(Commands.literal("timeline").executes(context -> help(context, RbdHelpFormatter.Topic.TIMELINE))))
                .then(Commands.literal("give")
                        .requires(RbdCommands::adminOrSingleplayer)
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(RbdCommands::give))))
                .then(Commands.literal("enable")
                        .requires(RbdCommands::adminOrSingleplayer)
                        .executes(RbdCommands::enable))
                .then(Commands.literal("disable")
                        .requires(RbdCommands::adminOrSingleplayer)
                        .executes(RbdCommands::disable))
                .then(Commands.literal("checkpoint")
                        .requires(RbdCommands::adminOrSingleplayer)
                        .executes(context -> checkpoint(context, false))
                        .then(Commands.literal("force")
                                .executes(context -> checkpoint(context, true))))
                .then(Commands.literal("rewind")
                        .requires(RbdCommands::adminOrSingleplayer)
                        .executes(RbdCommands::rewind))
                .then(Commands.literal("config")
                        .requires(RbdCommands::adminOrSingleplayer)
                        .then(Commands.literal("interval")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(RollbackConstants.MIN_CHECKPOINT_INTERVAL_SECONDS, RollbackConstants.MAX_CHECKPOINT_INTERVAL_SECONDS))
                                        .executes(RbdCommands::setInterval)))
                        .then(Commands.literal("notify")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(RbdCommands::setNotify)))
                        .then(Commands.literal("safe")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(RbdCommands::setSafe)))
                        .then(Commands.literal("sleep")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(RbdCommands::setSleep)))
                        .then(Commands.literal("advancement")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(RbdCommands::setAdvancement)))
                        .then(Commands.literal("protection")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(RbdCommands::setProtection)))
                        .then(Commands.literal("sound")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(RbdCommands::setSound)))
                        .then(Commands.literal("chance")
                                .then(Commands.argument("percent", IntegerArgumentType.integer(RollbackConstants.MIN_CHECKPOINT_CHANCE_PERCENT, RollbackConstants.MAX_CHECKPOINT_CHANCE_PERCENT))
                                        .executes(RbdCommands::setChance)))
                        .then(Commands.literal("randomness")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(RollbackConstants.MIN_CHECKPOINT_RANDOMNESS_SECONDS, RollbackConstants.MAX_CHECKPOINT_RANDOMNESS_SECONDS))
                                        .executes(RbdCommands::setRandomness))))
                .then(Commands.literal("status")
                        .executes(RbdCommands::status)
                        .then(Commands.literal("all")
                                .requires(RbdCommands::adminOrSingleplayer)
                                .executes(RbdCommands::statusAll)))
        );
    }

    /**
     * Grants or revokes rollback access for a chosen player. After either change it attempts a
     * checkpoint, then reports to the command source and separately to the target player.
     */
    private static int give(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        RollbackSavedData data = RollbackSavedData.get(server);
        // The saved data is initialised before the grant or revoke is recorded, so those calls act
        // on data already set up for this server.
        data.initializeForServer(server);

        if (enabled) {
            data.grantPlayer(target);
            // The capture is attempted only after grantPlayer has run, so it runs with the new
            // grant already recorded.
            CheckpointService.CaptureResult result = CheckpointService.captureAfterActivePlayerChange(server);
            // The Player detail is passed first, so sendCheckpointResult lists it ahead of the
            // checkpoint details it appends.
            sendCheckpointResult(source, "Granted", result, RbdMessages.detail("Player", RbdPlayerAccessService.playerName(target), ChatFormatting.AQUA));
            target.sendSystemMessage(RbdMessages.success("Granted"));
        } else {
            data.revokePlayer(target);
            CheckpointService.CaptureResult result = CheckpointService.captureAfterActivePlayerChange(server);
            // A warning is shown only when rollback is enabled and no checkpoint was captured. For
            // example, if the revoke happens while enabled and capture is blocked, the message
            // reads "existing timeline kept" when a checkpoint already exists, or "pending" when
            // none does, plus the formatted reason. If rollback is disabled or the capture
            // succeeded, a plain success is shown.
            if (data.isEnabled() && !result.captured()) {
                source.sendSuccess(
                        () -> RbdMessages.warning(
                                "Revoked",
                                RbdMessages.detail("Player", RbdPlayerAccessService.playerName(target), ChatFormatting.AQUA),
                                RbdMessages.detail("Checkpoint", data.hasCheckpoint() ? "existing timeline kept" : "pending", ChatFormatting.YELLOW),
                                RbdMessages.detail("Reason", RbdMessages.formatReason(result.safetyStatus().reason()), ChatFormatting.YELLOW)
                        ),
                        false
                );
            } else {
                source.sendSuccess(
                        () -> RbdMessages.success(
                                "Revoked",
                                RbdMessages.detail("Player", RbdPlayerAccessService.playerName(target), ChatFormatting.AQUA)
                        ),
                        false
                );
            }
            // The target is told about the revoke whichever branch reported to the source.
            target.sendSystemMessage(RbdMessages.warning("Revoked"));
        }
        // Returns 1 even when the capture was blocked; a blocked capture only changes the wording
        // of the message, not whether the command succeeded.
        return 1;
    }

    /**
     * Needs a player source. From the console, getPlayerOrException throws, and Brigadier reports
     * that as a command failure before RollbackManager is reached.
     */
    private static int enable(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        ServerPlayer player = source.getPlayerOrException();
        RollbackSavedData data = RollbackSavedData.get(server);
        data.initializeForServer(server);

        CheckpointService.CaptureResult result = RollbackManager.enable(player);
        sendCheckpointResult(source, "Enabled", result);
        return 1;
    }

    /**
     * Turns rollback off for the calling player, but first enforces the grant requirement when the
     * server demands it.
     */
    private static int disable(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        ServerPlayer player = source.getPlayerOrException();
        RollbackSavedData data = RollbackSavedData.get(server);
        data.initializeForServer(server);

        // When a grant is required, an ungranted player gets the not-granted message and 0, and
        // RollbackManager.disable is never called.
        if (RbdPlayerAccessService.shouldRequireGrant(server) && !data.isPlayerGranted(player.getUUID())) {
            source.sendFailure(RbdMessages.notGranted());
            return 0;
        }

        CheckpointService.CaptureResult result = RollbackManager.disable(player);
        // The enabled flag is reread after RollbackManager.disable. If the call left rollback off,
        // the capture result is ignored and the message says the checkpoint was cleared. Otherwise
        // the result decides between "checkpoint captured" and the pending message below.
        if (!data.isEnabled()) {
            source.sendSuccess(() -> RbdMessages.success("Disabled", RbdMessages.detail("Checkpoint", "cleared", ChatFormatting.GREEN)), false);
            return 1;
        }

        if (result.captured()) {
            source.sendSuccess(() -> RbdMessages.success("Disabled", RbdMessages.detail("Timeline", "checkpoint captured", ChatFormatting.GREEN)), false);
            return 1;
        }

        // Reached only when rollback is still enabled and no checkpoint was captured. The message
        // carries the block reason and whether an earlier checkpoint still exists.
        source.sendSuccess(() -> RbdMessages.checkpointPending("Disabled", result.safetyStatus().reason(), data.hasCheckpoint()), false);
        return 1;
    }

    /**
     * The force flag comes only from the "force" literal: plain /rbd checkpoint passes false, /rbd
     * checkpoint force passes true.
     */
    private static int checkpoint(CommandContext<CommandSourceStack> context, boolean force) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        CheckpointService.CaptureResult result = CheckpointService.captureManual(player, force);

        if (result.captured()) {
            // The reported mode comes from the capture's safety status, not from the force
            // argument, so the label reflects how the capture was classified.
            String mode = result.safetyStatus().forced() ? "forced" : "safe";
            source.sendSuccess(() -> RbdMessages.checkpointCaptured(mode), false);
            return 1;
        }

        // A blocked capture is a command failure with return 0, and the message explains the
        // reason.
        source.sendFailure(RbdMessages.checkpointBlocked(result.safetyStatus().reason()));
        return 0;
    }

    /**
     * Checks run in order: enabled flag, then player source, then whether the player has a
     * checkpoint, then the rewind itself. Each failed check sends its own message and returns 0.
     */
    private static int rewind(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        RollbackSavedData data = RollbackSavedData.get(server);
        data.initializeForServer(server);

        // The enabled check comes before getPlayerOrException, so a console source sees the
        // disabled message rather than a player-required error when rollback is off.
        if (!data.isEnabled()) {
            source.sendFailure(RbdMessages.disabled());
            return 0;
        }

        ServerPlayer player = source.getPlayerOrException();
        // Checkpoints are looked up by the caller's UUID as owner, so a player with no checkpoint
        // of their own is refused even if other players have one.
        if (data.getLatestCheckpointForOwner(player.getUUID()).isEmpty()) {
            source.sendFailure(RbdMessages.noCheckpointForPlayer());
            return 0;
        }

        // A false result from the rewind is reported as a failure with return 0 rather than
        // thrown.
        if (RollbackManager.rewindToCheckpoint(player)) {
            source.sendSuccess(RbdMessages::rewindComplete, false);
            return 1;
        }

        source.sendFailure(RbdMessages.rewindFailed());
        return 0;
    }

    /**
     * The seconds value is already within the interval bounds from RollbackConstants. It is stored
     * as-is and echoed with an "s" suffix, for example 300 becomes "300s".
     */
    private static int setInterval(CommandContext<CommandSourceStack> context) {
        int seconds = IntegerArgumentType.getInteger(context, "seconds");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setIntervalSeconds(seconds);
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Interval", seconds + "s"), false);
        return 1;
    }

    /**
     * Each boolean config handler follows the same steps: read "enabled", write one flag on the
     * saved data, and echo the new value under a short label. Only the label and setter change
     * between them.
     */
    private static int setNotify(CommandContext<CommandSourceStack> context) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setNotifyCheckpoints(enabled);
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Notify", enabled), false);
        return 1;
    }

    private static int setSafe(CommandContext<CommandSourceStack> context) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setSafeCheckpoints(enabled);
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Safe", enabled), false);
        return 1;
    }

    private static int setSleep(CommandContext<CommandSourceStack> context) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setSleepCheckpoints(enabled);
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Sleep", enabled), false);
        return 1;
    }

    private static int setAdvancement(CommandContext<CommandSourceStack> context) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setAdvancementCheckpoints(enabled);
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Advancement", enabled), false);
        return 1;
    }

    /**
     * The "Protection" label and config key write the return-protection flag.
     */
    private static int setProtection(CommandContext<CommandSourceStack> context) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setReturnProtection(enabled);
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Protection", enabled), false);
        return 1;
    }

    /**
     * The "Sound" label and config key write the rollback-sound flag.
     */
    private static int setSound(CommandContext<CommandSourceStack> context) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setRollbackSound(enabled);
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Sound", enabled), false);
        return 1;
    }

    /**
     * The percent is already bounded by the chance limits and is echoed with a percent sign, for
     * example 25 becomes "25%".
     */
    private static int setChance(CommandContext<CommandSourceStack> context) {
        int percent = IntegerArgumentType.getInteger(context, "percent");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setCheckpointChancePercent(percent);
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Chance", percent + "%"), false);
        return 1;
    }

    private static int setRandomness(CommandContext<CommandSourceStack> context) {
        int seconds = IntegerArgumentType.getInteger(context, "seconds");
        RollbackSavedData data = RollbackSavedData.get(context.getSource().getServer());
        data.setCheckpointRandomnessSeconds(seconds);
        // Randomness is shown as the range it sets up, from zero to the given seconds, for example
        // 30 becomes "0..30s".
        context.getSource().sendSuccess(() -> RbdMessages.configUpdated("Randomness", "0.." + seconds + "s"), false);
        return 1;
    }

    /**
     * Open to any source. When the caller is not a player, sourcePlayerOrNull yields null and the
     * status formatter receives null instead of a player.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        RollbackSavedData data = RollbackSavedData.get(server);
        data.initializeForServer(server);
        ServerPlayer player = sourcePlayerOrNull(source);
        // The message is built lazily by the supplier, and passing false to sendSuccess keeps it
        // from being broadcast to other operators.
        source.sendSuccess(() -> RbdStatusFormatter.self(data, server, player), false);
        return 1;
    }

    /**
     * Gated by adminOrSingleplayer in the tree. It works from any source because no player is
     * required.
     */
    private static int statusAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        RollbackSavedData data = RollbackSavedData.get(source.getServer());
        data.initializeForServer(source.getServer());
        source.sendSuccess(() -> RbdStatusFormatter.all(data, source.getServer()), false);
        return 1;
    }

    /**
     * The source is passed along with the topic, so the formatter builds the text for this
     * particular caller.
     */
    private static int help(CommandContext<CommandSourceStack> context, RbdHelpFormatter.Topic topic) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> RbdHelpFormatter.format(source, topic), false);
        return 1;
    }

    /**
     * Sends one message for a capture attempt. The caller's details come first, then either a
     * green "captured" detail on success, or a yellow checkpoint state and reason on a warning.
     * For example, give with one Player detail and a blocked capture ends up with three details:
     * Player, Checkpoint and Reason.
     */
    private static void sendCheckpointResult(CommandSourceStack source, String action, CheckpointService.CaptureResult result, RbdMessages.Detail... details) {
        // Initialisation is left to the callers (give and enable), both of which call
        // initializeForServer before this point.
        RollbackSavedData data = RollbackSavedData.get(source.getServer());
        if (result.captured()) {
            RbdMessages.Detail[] allDetails = appendDetail(details, RbdMessages.detail("Checkpoint", "captured", ChatFormatting.GREEN));
            source.sendSuccess(() -> RbdMessages.success(action, allDetails), false);
            return;
        }

        RbdMessages.Detail[] allDetails = appendDetail(
                details,
                RbdMessages.detail("Checkpoint", data.hasCheckpoint() ? "existing timeline kept" : "pending", ChatFormatting.YELLOW),
                RbdMessages.detail("Reason", RbdMessages.formatReason(result.safetyStatus().reason()), ChatFormatting.YELLOW)
        );
        source.sendSuccess(() -> RbdMessages.warning(action, allDetails), false);
    }

    /**
     * Returns a new array with base followed by extra, in order, leaving the input arrays
     * untouched. For example, lengths 1 and 2 give a 3-element array. With no base details, the
     * result holds just the extra ones.
     */
    private static RbdMessages.Detail[] appendDetail(RbdMessages.Detail[] base, RbdMessages.Detail... extra) {
        RbdMessages.Detail[] result = new RbdMessages.Detail[base.length + extra.length];
        System.arraycopy(base, 0, result, 0, base.length);
        System.arraycopy(extra, 0, result, base.length, extra.length);
        return result;
    }

    /**
     * Gives the requires() clauses in the tree one shared predicate, so the admin rule is decided
     * in a single place in RbdPlayerAccessService.
     */
    private static boolean adminOrSingleplayer(CommandSourceStack source) {
        return RbdPlayerAccessService.canUseAdminCommands(source);
    }

    /**
     * Turns the non-player case, such as a console or command block, into null instead of an
     * exception, so status can still answer those sources.
     */
    private static ServerPlayer sourcePlayerOrNull(CommandSourceStack source) {
        try {
            return source.getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            return null;
        }
    }
}
