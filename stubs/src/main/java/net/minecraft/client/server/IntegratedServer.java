// Stand-in for Minecraft's IntegratedServer: a singleplayer world, which its owner can open to LAN.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;

public class IntegratedServer extends MinecraftServer {
    private final String ownerName;
    private boolean published;

    public IntegratedServer(Path worldFolder, String ownerName) {
        super(worldFolder, Commands.CommandSelection.INTEGRATED);
        this.ownerName = ownerName;
    }

    @Override
    public boolean isSingleplayer() {
        return true;
    }

    @Override
    public boolean isPublished() {
        return published;
    }

    /**
     * Takes no arguments and opens no connection here, unlike Minecraft's, which starts a LAN
     * listener.
     */
    public void publishServer() {
        published = true;
    }

    @Override
    public boolean isSingleplayerOwner(NameAndId player) {
        return player.name().equals(ownerName);
    }
}
