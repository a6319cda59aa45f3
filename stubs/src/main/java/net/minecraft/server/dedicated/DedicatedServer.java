// Stand-in for Minecraft's DedicatedServer: a multiplayer server without an owner.
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path worldFolder) {
        super(worldFolder, Commands.CommandSelection.DEDICATED);
    }

    @Override
    public boolean isSingleplayer() {
        return false;
    }
}
