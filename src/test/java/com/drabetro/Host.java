package com.drabetro;

import com.drabetro.rollback.RollbackSavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import standin.ModLoader;

/**
 * Starts the mod the way the stand-in loader does and drives stand-in servers for the tests. The
 * mod keeps some state per player UUID in static maps, and a UUID follows from the player name,
 * so every test uses player names of its own.
 */
public final class Host {
    static {
        // Runs once, on the first use of Host, before any test server is built.
        ModLoader.initializeMods();
    }

    private Host() {
    }

    public static Path worldFolder() {
        try {
            // A fresh temporary folder per server keeps saved rollback data from carrying between
            // tests.
            return Files.createTempDirectory("rbd-test-world");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static IntegratedServer singleplayer(String owner) {
        return new IntegratedServer(worldFolder(), owner);
    }

    public static IntegratedServer lan(String owner) {
        IntegratedServer server = singleplayer(owner);
        // Publishing opens the world to LAN. The owner stays admin, and other players are checked
        // like guests.
        server.publishServer();
        return server;
    }

    public static DedicatedServer dedicated() {
        return new DedicatedServer(worldFolder());
    }

    /**
     * The player joins standing on the ground at 0.5 64 0.5.
     */
    public static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        // The block centre of 0 and 0 gives blockPosition 0 64 0, so tests can place blocks at the
        // feet.
        player.setPos(0.5, 64, 0.5);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public static ServerPlayer op(MinecraftServer server, String name) {
        ServerPlayer player = join(server, name);
        server.getPlayerList().op(player.nameAndId());
        return player;
    }

    /**
     * Runs a command as the player and returns what the player was told meanwhile.
     */
    public static String run(ServerPlayer player, String command) {
        List<String> messages = player.getReceivedMessages();
        // Messages before this index are left out, so earlier output never reaches the result.
        int before = messages.size();
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        return String.join("\n", messages.subList(before, messages.size()));
    }

    public static String console(MinecraftServer server, String command) {
        List<String> messages = server.getConsoleMessages();
        int before = messages.size();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        return String.join("\n", messages.subList(before, messages.size()));
    }

    public static <T extends Entity> T spawn(ServerLevel level, EntityType<T> type, double x, double z) {
        // y is fixed at 64, the height players join at, so only x and z vary between entities.
        T entity = type.create(level);
        entity.setPos(x, 64, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * A lethal hit, then the tick on which the rollback it triggers runs.
     */
    public static void die(ServerPlayer player) {
        // 100 damage is well beyond the default 20 health, so the hit kills.
        player.hurtServer(player.level(), player.level().damageSources().generic(), 100);
        player.getServer().tickServer();
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tickServer();
        }
    }

    public static RollbackSavedData data(MinecraftServer server) {
        return RollbackSavedData.get(server);
    }
}
