/*
 * Builds the chat text for each `/rbd help` topic as one styled multi-line component, shown
 * differently depending on who runs it. `format` takes a snapshot of the caller's permissions and
 * the server mode once, in `HelpContext`, then hands that to the builder for the chosen topic.
 * Each builder starts from a bold gold title and adds lines through `appendLine`, which puts a
 * newline before every line except the first. Lines are made from small coloured literals. The
 * gated and admin row helpers grey out a command and add "OP required." when the context does not
 * allow its use.
 */
package com.drabetro.command;

import com.drabetro.rollback.RbdPlayerAccessService;
import com.drabetro.rollback.RollbackConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RbdHelpFormatter {

    /**
     * Each constant is handled by one case in the exhaustive switch in `format`, so a new constant
     * will not compile until it gets a case there.
     */
    public enum Topic {
        OVERVIEW,
        COMMANDS,
        CONFIG,
        MULTIPLAYER,
        TIMELINE
    }

    private RbdHelpFormatter() {
    }

    /**
     * The context is rebuilt on every call, so the locks shown always match the caller's
     * permissions and the server's LAN state at that moment.
     */
    public static Component format(CommandSourceStack source, Topic topic) {
        HelpContext context = HelpContext.from(source);
        return switch (topic) {
            case OVERVIEW -> overview(context);
            case COMMANDS -> commands(context);
            case CONFIG -> config(context);
            case MULTIPLAYER -> multiplayer(context);
            case TIMELINE -> timeline(context);
        };
    }

    /**
     * Shows the mode and admin flag, the three most used commands and the four other topic
     * commands.
     */
    private static Component overview(HelpContext context) {
        MutableComponent message = message("Return by Death Help");
        appendLine(
            message,
            row(
                label("Mode"), value(context.modeLabel(), ChatFormatting.AQUA),
                label("Admin"), booleanValue(context.admin())
            )
        );
        appendLine(
            message,
            row(
                label("Use"),
                command("/rbd status"),
                command("/rbd checkpoint"),
                command("/rbd rewind")
            )
        );
        appendLine(
            message,
            row(
                label("Topics"),
                command("/rbd help commands"),
                command("/rbd help config"),
                command("/rbd help multiplayer"),
                command("/rbd help timeline")
            )
        );
        // The OP note is shown only to non-admins when the server is not plain singleplayer. An
        // integrated server opened to LAN counts as not singleplayer, so its non-OP players see
        // the note.
        if (!context.admin() && context.requiresAdminForSelfCommands()) {
            appendLine(message, note("Most RBD actions require OP on LAN/dedicated servers."));
        }
        return message;
    }

    /**
     * General rows are never locked. Checkpoint and Access rows lock unless the caller is admin or
     * in singleplayer. The Admin section appears when the caller is admin or grants are required,
     * but its rows still lock for non-admins. For example, a non-OP player on a server that
     * requires grants sees the Admin heading with greyed rows.
     */
    private static Component commands(HelpContext context) {
        MutableComponent message = message("RBD Commands");
        appendLine(message, section("General"));
        appendLine(message, commandRow("/rbd status", "Show your current RBD state."));
        appendLine(message, commandRow("/rbd help", "Show in-game command help."));

        appendLine(message, section("Checkpoint"));
        appendLine(message, gatedCommandRow(context, "/rbd checkpoint", "Create a safe checkpoint for yourself."));
        appendLine(message, gatedCommandRow(context, "/rbd checkpoint force", "Create a checkpoint without safety checks."));
        appendLine(message, gatedCommandRow(context, "/rbd rewind", "Return to your latest checkpoint without dying."));

        appendLine(message, section("Access"));
        appendLine(message, gatedCommandRow(context, "/rbd enable", "Enable RBD for yourself."));
        appendLine(message, gatedCommandRow(context, "/rbd disable", "Disable RBD for yourself."));

        if (context.showAdminCommands()) {
            appendLine(message, section("Admin"));
            appendLine(message, adminCommandRow(context, "/rbd give <player> <true|false>", "Grant or revoke RBD for a player."));
            appendLine(message, adminCommandRow(context, "/rbd status all", "Show all recorded RBD player states."));
        }
        return message;
    }

    /**
     * Every config row is gated on admin only, not on singleplayer, so a non-admin in singleplayer
     * still sees these rows locked.
     */
    private static Component config(HelpContext context) {
        MutableComponent message = message("RBD Config");
        appendLine(message, note("Config commands are OP-only on LAN/dedicated servers."));
        appendLine(message, configRow(context, "/rbd config interval <30..120>", "Checkpoint interval in seconds."));
        appendLine(message, configRow(context, "/rbd config notify <true|false>", "Chat message on checkpoint capture."));
        appendLine(message, configRow(context, "/rbd config safe <true|false>", "Delay unsafe automatic checkpoints."));
        appendLine(message, configRow(context, "/rbd config sleep <true|false>", "Checkpoint when an active RBD player sleeps."));
        appendLine(message, configRow(context, "/rbd config advancement <true|false>", "Checkpoint when an active RBD player gets an advancement."));
        appendLine(message, configRow(context, "/rbd config protection <true|false>", "Short protection after rollback."));
        appendLine(message, configRow(context, "/rbd config sound <true|false>", "Rollback sound effect."));
        appendLine(message, configRow(context, "/rbd config chance <0..100>", "Percent chance for automatic checkpoints."));
        appendLine(message, configRow(context, "/rbd config randomness <0..120>", "Extra random delay in seconds."));
        // These defaults are fixed strings, not read from stored config, so they must be kept in
        // step with the real defaults by hand.
        appendLine(
            message,
            row(
                label("Defaults"), value("30s", ChatFormatting.AQUA),
                value("safe on", ChatFormatting.GREEN),
                value("notify off", ChatFormatting.GRAY),
                value("chance 100%", ChatFormatting.AQUA)
            )
        );
        return message;
    }

    /**
     * The status row is ungated because every caller may view their own state. The grant and
     * inspection rows lock for non-admins.
     */
    private static Component multiplayer(HelpContext context) {
        MutableComponent message = message("RBD Multiplayer");
        appendLine(
            message,
            row(
                label("Current"), value(context.modeLabel(), ChatFormatting.AQUA),
                label("Grant required"), booleanValue(context.grantRequired())
            )
        );
        appendLine(message, commandRow("/rbd status", "Everyone can inspect their own RBD state."));
        appendLine(message, adminCommandRow(context, "/rbd give <player> true", "Grant RBD and start that player's timeline."));
        appendLine(message, adminCommandRow(context, "/rbd give <player> false", "Revoke RBD and clear that player's pending restore."));
        appendLine(message, adminCommandRow(context, "/rbd status all", "Inspect all players, checkpoints and pending restores."));
        appendLine(message, note("On LAN/dedicated servers, enable/disable/checkpoint/rewind/config are OP-only."));
        return message;
    }

    /**
     * Both limits are read from `RollbackConstants` at call time, so the text follows any change
     * to those constants.
     */
    private static Component timeline(HelpContext context) {
        MutableComponent message = message("RBD Timeline");
        appendLine(
            message,
            row(
                label("World limit"), value(String.valueOf(RollbackConstants.TIMELINE_CHECKPOINT_LIMIT), ChatFormatting.AQUA),
                label("Per player"), value(String.valueOf(RollbackConstants.OWNER_CHECKPOINT_LIMIT), ChatFormatting.LIGHT_PURPLE)
            )
        );
        appendLine(message, info("Each checkpoint stores world state plus snapshots for online players."));
        appendLine(message, info("When an RBD player dies, their latest owned checkpoint becomes the restore target."));
        appendLine(message, info("Newer timeline events are discarded after a rollback; older usable events remain."));
        appendLine(message, info("Players missing from the target checkpoint are kicked during rollback to avoid inconsistent state."));
        appendLine(message, gatedCommandRow(context, "/rbd rewind", "Manually restore your latest owned checkpoint."));
        return message;
    }

    /**
     * Starts from an empty component, so the header's `appendLine` adds no leading newline and
     * becomes the first line.
     */
    private static MutableComponent message(String title) {
        MutableComponent message = Component.empty();
        appendLine(message, header(title));
        return message;
    }

    private static MutableComponent header(String title) {
        return Component.literal(title)
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    private static MutableComponent section(String title) {
        return Component.literal(title)
            .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
    }

    private static MutableComponent commandRow(String command, String description) {
        return row(command(command), value(description, ChatFormatting.GRAY));
    }

    /**
     * Self-service commands unlock for admins and for plain singleplayer.
     */
    private static MutableComponent gatedCommandRow(HelpContext context, String command, String description) {
        if (context.canUseSelfCommands()) {
            return commandRow(command, description);
        }
        return row(locked(command), value(description + " OP required.", ChatFormatting.DARK_GRAY));
    }

    /**
     * Unlocks only on the admin flag. Otherwise the command is greyed out and the description gets
     * " OP required.".
     */
    private static MutableComponent adminCommandRow(HelpContext context, String command, String description) {
        if (context.admin()) {
            return commandRow(command, description);
        }
        return row(locked(command), value(description + " OP required.", ChatFormatting.DARK_GRAY));
    }

    /**
     * All config rows go through this one method, so config gating can change here without
     * touching the row list.
     */
    private static MutableComponent configRow(HelpContext context, String command, String description) {
        return adminCommandRow(context, command, description);
    }

    /**
     * Opens with an indent and puts a separator only between parts. Three parts give indent, p0,
     * sep, p1, sep, p2, with nothing trailing.
     */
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

    private static MutableComponent info(String text) {
        return indent().append(value(text, ChatFormatting.GRAY));
    }

    private static MutableComponent note(String text) {
        return indent().append(value(text, ChatFormatting.YELLOW));
    }

    private static MutableComponent indent() {
        return value("  ", ChatFormatting.DARK_GRAY);
    }

    private static MutableComponent label(String text) {
        return value(text + " ", ChatFormatting.DARK_GRAY);
    }

    /**
     * Sets the colour and clears bold explicitly. Without that, text appended under a bold parent
     * would inherit bold.
     */
    private static MutableComponent value(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(style -> style.withColor(color).withBold(false));
    }

    private static MutableComponent command(String text) {
        return value(text, ChatFormatting.AQUA);
    }

    private static MutableComponent locked(String text) {
        return value(text, ChatFormatting.DARK_GRAY);
    }

    private static MutableComponent booleanValue(boolean enabled) {
        return value(enabled ? "yes" : "no", enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    private static MutableComponent separator() {
        return value("  ", ChatFormatting.DARK_GRAY);
    }

    /**
     * `getString` flattens the whole component tree on each call to decide whether a newline is
     * needed. A message whose existing content renders as empty text therefore gets no newline
     * before the next line.
     */
    private static void appendLine(MutableComponent message, Component line) {
        if (!message.getString().isEmpty()) {
            message.append(value("\n", ChatFormatting.WHITE));
        }
        message.append(line);
    }

    /**
     * The flags are captured once per help request. `singleplayer` and `lan` are never both true,
     * because `from` derives `singleplayer` with LAN excluded.
     */
    private record HelpContext(boolean admin, boolean grantRequired, boolean singleplayer, boolean lan) {

        /**
         * A source with no player gives a null `getPlayer`, which triggers the admin override
         * below. The grant requirement comes from the server, not the caller.
         */
        static HelpContext from(CommandSourceStack source) {
            MinecraftServer server = source.getServer();
            ServerPlayer player = source.getPlayer();
            boolean admin = RbdPlayerAccessService.canUseAdminCommands(source);
            boolean grantRequired = RbdPlayerAccessService.shouldRequireGrant(server);
            boolean lan = server.isPublished();
            // An integrated server that has been published to LAN is treated as multiplayer, so
            // its gating follows the LAN rules.
            boolean singleplayer = server.isSingleplayer() && !lan;

            // Non-player sources (console, command blocks) see everything as admin
            if (player == null) {
                admin = true;
            }

            return new HelpContext(admin, grantRequired, singleplayer, lan);
        }

        /**
         * Controls the Checkpoint, Access and rewind rows. Only admins, or anyone on an
         * unpublished singleplayer server, pass.
         */
        boolean canUseSelfCommands() {
            return this.admin || this.singleplayer;
        }

        /**
         * True on LAN and dedicated servers. The overview combines it with the admin flag to
         * decide whether to show the OP note.
         */
        boolean requiresAdminForSelfCommands() {
            return !this.singleplayer;
        }

        /**
         * Admins see the section because they can use it. Non-admins see it only when grants are
         * required, as a greyed list.
         */
        boolean showAdminCommands() {
            return this.admin || this.grantRequired;
        }

        /**
         * Singleplayer is tested first, then LAN. Any remaining server is labelled dedicated.
         */
        String modeLabel() {
            if (this.singleplayer) {
                return "singleplayer";
            }
            if (this.lan) {
                return "LAN";
            }
            return "dedicated";
        }
    }
}
