/*
 * Tests that rollback state kept in the world folder survives a server restart and that older save
 * layouts are converted when a server loads them. One test sets options and grants through
 * commands, stops the server, starts a new one on the same folder and reads the "/rbd status all"
 * text. The other two write a legacy rollback.json before any server starts, then move a player
 * away and rewind. The rewind shows whether the converted checkpoint restores position, blocks and
 * game time.
 */
package com.drabetro.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetro.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PersistenceTest {
    /**
     * Legacy flat player snapshot with x at 5.5 and game_time 100; the rewind tests expect x to
     * return to 5.5, and SavedDataCodecTest also decodes this text.
     */
    static final String LEGACY_SNAPSHOT = """
            {"dimension": "minecraft:overworld", "position": [5.5, 64.0, 5.5], "y_rot": 0, "x_rot": 0,
             "velocity": [0, 0, 0], "health": 20, "food": 20, "saturation": 5, "inventory": [], "selected_slot": 0,
             "experience_level": 0, "total_experience": 0, "experience_progress": 0, "effects": [], "game_time": 100}""";

    /**
     * Name-based UUID built from "OfflinePlayer:" plus the name; the legacy saves below are keyed
     * this way, and the assertions expect players joining under those names to match them.
     */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    @Test
    void settingsPlayersAndTimelineSurviveARestart() {
        Path world = Host.worldFolder();
        DedicatedServer server = new DedicatedServer(world);
        ServerPlayer op = Host.op(server, "SaveOp");
        Host.join(server, "SaveAlex");
        Host.run(op, "/rbd config interval 90");
        Host.run(op, "/rbd config sound false");
        // The status below lists SaveAlex with cp #1 and SaveOp with cp #2, so these two grants,
        // in this order, are what the checkpoint numbers depend on.
        Host.run(op, "/rbd give SaveAlex true");
        Host.run(op, "/rbd give SaveOp true");
        Host.run(op, "/rbd config chance 40");
        // The restarted server gets only the world folder, so whatever it reports must have been
        // written to disk by the time the first server stops.
        server.stopServer();

        DedicatedServer restarted = new DedicatedServer(world);
        Host.join(restarted, "SaveAlex");
        // The assertions match substrings, so every run of spaces in the expected text must match
        // the status layout exactly.
        String all = Host.console(restarted, "/rbd status all");
        assertTrue(all.contains("World Timeline   2/24"), all);
        // Only the interval and chance were set here; "safe on" and "notify off" are values the
        // test never changed.
        assertTrue(all.contains("90s  safe on  notify off  chance 40%"), all);
        assertTrue(all.contains("sound off"), all);
        assertTrue(all.contains("SaveAlex enabled  online  cp #1"), all);
        // SaveOp did not rejoin the restarted server, so it shows as offline while still owning
        // its checkpoint.
        assertTrue(all.contains("SaveOp enabled  offline  cp #2"), all);
    }

    /**
     * Writes the given text to data/return-by-death/rollback.json in a fresh world folder,
     * creating the directories, before a server is built on that folder.
     */
    static Path legacyWorld(String save) throws Exception {
        Path world = Host.worldFolder();
        Path file = world.resolve("data/return-by-death/rollback.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, save);
        return world;
    }

    @Test
    void legacySaveBecomesOneCheckpointOfItsActivePlayers() throws Exception {
        // The two players differ only in "enabled": the enabled one ends up owning the single
        // migrated checkpoint (cp #1, owned 1/4), while the disabled one gets none.
        Path world = legacyWorld("""
                {"enabled": true, "config": {"interval_seconds": 60},
                 "players": {"%s": {"granted": true, "enabled": true, "last_known_name": "SaveLegacy", "checkpoint_snapshot": %s},
                             "%s": {"granted": true, "enabled": false, "last_known_name": "SaveIdle", "checkpoint_snapshot": %s}},
                 "world_snapshot": {"game_time": 100},
                 "journal": [{"dimension": "minecraft:overworld", "pos": [2, 64, 2], "state": "minecraft:stone"}]}"""
                .formatted(uuid("SaveLegacy"), LEGACY_SNAPSHOT, uuid("SaveIdle"), LEGACY_SNAPSHOT));

        DedicatedServer server = new DedicatedServer(world);
        ServerPlayer player = Host.op(server, "SaveLegacy");
        String all = Host.console(server, "/rbd status all");
        assertTrue(all.contains("World Timeline   1/24"), all);
        assertTrue(all.contains("Config   60s"), all);
        // The one entry in the legacy journal is the one tracked block.
        assertTrue(all.contains("Tracked   1 blocks"), all);
        assertTrue(all.contains("SaveLegacy enabled  online  cp #1  owned 1/4"), all);
        assertTrue(all.contains("SaveIdle disabled  offline  cp none  owned 0/4"), all);

        // Moving from x 30.5 means the rewind must bring x back to the snapshot's 5.5 for the
        // assertion to pass.
        player.setPos(30.5, 70, 30.5);
        Host.run(player, "/rbd rewind");
        assertEquals(5.5, player.position().x());
        // Stone comes from the journal entry at 2, 64, 2, and game time 100 comes from
        // world_snapshot.
        assertEquals(Blocks.STONE, server.overworld().getBlockState(new BlockPos(2, 64, 2)).getBlock());
        assertEquals(100, server.overworld().getGameTime());
    }

    @Test
    void legacySharedSnapshotBecomesTheSingleplayerOwnersCheckpoint() throws Exception {
        // The legacy file has only one shared player_snapshot and no players map, and the server
        // is started with "SaveShared" as its owner name, so the rewind shows that the snapshot
        // was given to that owner.
        Path world = legacyWorld("""
                {"player_snapshot": %s, "world_snapshot": {"game_time": 100}}""".formatted(LEGACY_SNAPSHOT));
        IntegratedServer server = new IntegratedServer(world, "SaveShared");
        ServerPlayer player = Host.join(server, "SaveShared");
        player.setPos(30.5, 70, 30.5);
        Host.run(player, "/rbd rewind");
        assertEquals(5.5, player.position().x());
        assertEquals(100, server.overworld().getGameTime());
    }
}
