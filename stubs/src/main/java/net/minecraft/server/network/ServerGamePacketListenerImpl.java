// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, which can be closed.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void disconnect(Component reason) {
        // The game sends a disconnect packet. Here the reason only becomes a chat line.
        player.sendSystemMessage(Component.literal("Disconnected: ").append(reason));
        server.getPlayerList().remove(player);
    }
}
