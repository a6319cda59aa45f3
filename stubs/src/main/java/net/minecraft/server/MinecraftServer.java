// Stand-in for Minecraft's server: one overworld on a world folder, ticked by hand; no networking.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public abstract class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final DimensionDataStorage dataStorage;
    private final List<String> consoleMessages = new ArrayList<>();

    protected MinecraftServer(Path worldFolder, Commands.CommandSelection selection) {
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext(), selection);
    }

    public abstract boolean isSingleplayer();

    public boolean isPublished() {
        return false;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return false;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.SERVER;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    /**
     * Prints the text and keeps it in a list, where Minecraft's server writes it to its log.
     */
    public void sendSystemMessage(Component message) {
        consoleMessages.add(message.getString());
        System.out.println("[Server] " + message.getString());
    }

    public List<String> getConsoleMessages() {
        return consoleMessages;
    }

    /**
     * Only the overworld ticks and only END_SERVER_TICK fires here; Minecraft's tick also runs
     * every other level, player connections and autosaves.
     */
    public void tickServer() {
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void saveEverything() {
        dataStorage.saveAndJoin();
    }

    /**
     * Saves and lets every player go; a new server on the same folder reads the saved data back.
     */
    public void stopServer() {
        saveEverything();
        List.copyOf(playerList.getPlayers()).forEach(playerList::remove);
    }
}
