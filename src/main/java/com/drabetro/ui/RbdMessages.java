/*
 * Builds styled chat components. Each message starts with a bold gold "Return by Death" prefix,
 * then a dark gray separator and an action text colored by severity: green for success, yellow for
 * warning, red for error. The variants with details append label and value pairs after the action.
 * Reason strings are made readable by formatReason before they are shown.
 */
package com.drabetro.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Central styling for player-facing Return by Death messages.
 */
public final class RbdMessages {
    private RbdMessages() {
    }

    public static Component success(String action) {
        return base(ChatFormatting.GREEN, action);
    }

    public static Component success(String action, Detail... details) {
        return withDetails(success(action), details);
    }

    public static Component warning(String action) {
        return base(ChatFormatting.YELLOW, action);
    }

    public static Component warning(String action, Detail... details) {
        return withDetails(warning(action), details);
    }

    public static Component error(String action) {
        return base(ChatFormatting.RED, action);
    }

    public static Component error(String action, Detail... details) {
        return withDetails(error(action), details);
    }

    /**
     * For example, name "radius" with value "5" renders as "Return by Death > Config updated
     * radius 5", with the value in aqua.
     */
    public static Component configUpdated(String name, String value) {
        return success("Config updated", detail(name, value, ChatFormatting.AQUA));
    }

    /**
     * A boolean value is shown as a green "on" or a gray "off".
     */
    public static Component configUpdated(String name, boolean enabled) {
        return success(
                "Config updated",
                detail(name, enabled ? "on" : "off", enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY)
        );
    }

    public static Component checkpointCaptured(String source) {
        return success("Checkpoint captured", detail("Source", source, ChatFormatting.AQUA));
    }

    /**
     * The reason passes through formatReason, so a null or blank reason is shown as "unknown".
     */
    public static Component checkpointBlocked(String reason) {
        return warning("Checkpoint blocked", detail("Reason", formatReason(reason), ChatFormatting.YELLOW));
    }

    /**
     * existingTimeline only changes the Checkpoint detail text, which reads "existing timeline
     * kept" when true and "pending" when false; the action text comes from the caller.
     */
    public static Component checkpointPending(String action, String reason, boolean existingTimeline) {
        String checkpointState = existingTimeline ? "existing timeline kept" : "pending";
        return warning(
                action,
                detail("Checkpoint", checkpointState, ChatFormatting.YELLOW),
                detail("Reason", formatReason(reason), ChatFormatting.YELLOW)
        );
    }

    public static Component rewindComplete() {
        return success("Returned to checkpoint");
    }

    public static Component rewindFailed() {
        return error("Rewind failed");
    }

    public static Component noCheckpointForPlayer() {
        return error("No checkpoint exists for you");
    }

    public static Component notGranted() {
        return error("Return by Death has not been granted to you");
    }

    public static Component disabled() {
        return error("Return by Death is disabled");
    }

    public static Component pendingCheckpoint(String reason) {
        return warning("Checkpoint still pending", detail("Reason", formatReason(reason), ChatFormatting.YELLOW));
    }

    public static Component rollbackKick() {
        return warning("Rolled back to a checkpoint from before you joined");
    }

    public static Detail detail(String label, String value, ChatFormatting color) {
        return new Detail(label, value, color);
    }

    /**
     * A null or blank reason becomes "unknown"; otherwise each underscore becomes a space, so
     * "in_combat" reads "in combat".
     */
    public static String formatReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unknown";
        }
        return reason.replace('_', ' ');
    }

    /**
     * The prefix and the later parts are siblings under an empty root, and the later parts are
     * explicitly set to non-bold, so only the prefix is bold.
     */
    private static MutableComponent base(ChatFormatting actionColor, String action) {
        return Component.empty()
                .append(Component.literal("Return by Death")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(normal(" > ", ChatFormatting.DARK_GRAY))
                .append(normal(action, actionColor));
    }

    /**
     * Works on a copy of the base, so the component passed in is left unchanged. Each detail adds
     * two spaces, the label plus a space in dark gray, and then the value in the detail's own
     * color. With no details, the copy is returned as it is.
     */
    private static MutableComponent withDetails(Component base, Detail... details) {
        MutableComponent message = base.copy();
        for (Detail detail : details) {
            message.append(normal("  ", ChatFormatting.DARK_GRAY))
                    .append(normal(detail.label() + " ", ChatFormatting.DARK_GRAY))
                    .append(normal(detail.value(), detail.color()));
        }
        return message;
    }

    /**
     * Explicitly clears bold so that the text stays plain whatever component it is appended to.
     */
    private static MutableComponent normal(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(style -> style.withColor(color).withBold(false));
    }

    public record Detail(String label, String value, ChatFormatting color) {
    }
}
