/*
 * Helpers that decide who may run admin commands, whether players need an explicit grant, and
 * which online players take part in rollback.
 */
package com.drabetro.rollback;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

public final class RbdPlayerAccessService {
    private static final Identifier ADMIN_PERMISSION = Identifier.fromNamespaceAndPath("return-by-death", "admin");

    private RbdPlayerAccessService() {
    }

    public static String playerName(ServerPlayer player) {
        return player.getScoreboardName();
    }

    public static boolean canUseAdminCommands(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // The owner of a singleplayer world always has admin access, without a permission check.
        if (player != null && source.getServer().isSingleplayerOwner(player.nameAndId())) {
            return true;
        }
        return source.checkPermission(ADMIN_PERMISSION, PermissionLevel.GAMEMASTERS);
    }

    public static boolean shouldRequireGrant(MinecraftServer server) {
        // Grants are required on any non-singleplayer server and on a singleplayer world opened to
        // others; shouldDefaultGrantSelf is the exact opposite.
        return !server.isSingleplayer() || server.isPublished();
    }

    public static boolean shouldDefaultGrantSelf(MinecraftServer server) {
        return server.isSingleplayer() && !server.isPublished();
    }

    public static boolean isRollbackEligible(ServerPlayer player, RollbackSavedData data) {
        // Eligible only when enabled and holding at least one checkpoint.
        return data.isPlayerEnabled(player.getUUID()) && data.getLatestCheckpointForOwner(player.getUUID()).isPresent();
    }

    public static List<ServerPlayer> activeOnlinePlayers(MinecraftServer server, RollbackSavedData data) {
        // Keeps player-list order and returns an unmodifiable list.
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> data.isPlayerEnabled(player.getUUID()))
                .toList();
    }
}
