/*
 * Drives each /rbd subcommand through a player or the console and checks the text sent back, on
 * dedicated and integrated servers. Host.run and Host.console return only the messages produced by
 * that one command, so the contains checks never see earlier output. Each test uses player names
 * of its own, and the expected strings fix the exact spacing of the reply columns.
 */
package com.drabetro.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetro.Host;

import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class RbdCommandsTest {
    /**
     * A subcommand the sender may not use is answered with this dispatcher text, the same as one
     * that does not exist.
     */
    private static final String UNKNOWN = "Unknown or incomplete command";

    @Test
    void helpLocksRowsForNonOpOnDedicatedOnly() {
        DedicatedServer server = Host.dedicated();
        ServerPlayer guest = Host.join(server, "CmdHelpGuest");
        // The owner plays on a separate singleplayer server, where the owner counts as admin. So
        // its help carries no OP note, while the guest on the dedicated server sees one.
        ServerPlayer owner = Host.join(Host.singleplayer("CmdHelpOwner"), "CmdHelpOwner");
        for (String topic : List.of("commands", "config", "multiplayer", "timeline")) {
            assertTrue(Host.run(guest, "/rbd help " + topic).contains("OP required."), topic);
            assertFalse(Host.run(owner, "/rbd help " + topic).contains("OP required."), topic);
            assertFalse(Host.console(server, "/rbd help " + topic).contains("OP required."), topic);
        }
        // Bare /rbd prints the same text as /rbd help.
        assertEquals(Host.run(guest, "/rbd"), Host.run(guest, "/rbd help"));
        assertTrue(Host.run(guest, "/rbd").contains("Most RBD actions require OP"));
        assertTrue(Host.run(owner, "/rbd").contains("Mode   singleplayer  Admin   yes"));
        // The console is admin on a dedicated server, so the header reads Admin yes.
        assertTrue(Host.console(server, "/rbd").contains("Mode   dedicated  Admin   yes"));
    }

    @Test
    void statusAnswersAnyoneAndStatusAllOnlyAdmins() {
        DedicatedServer server = Host.dedicated();
        ServerPlayer op = Host.op(server, "CmdStatusOp");
        ServerPlayer guest = Host.join(server, "CmdStatusGuest");
        // Granting the guest also captures the guest's first checkpoint, which is why status
        // reports #1.
        Host.console(server, "/rbd give CmdStatusGuest true");
        assertTrue(Host.run(guest, "/rbd status").contains("Access   enabled  Checkpoint   #1"));
        String console = Host.console(server, "/rbd status");
        // The console has no player, so its status shows the world timeline and no personal
        // checkpoint row.
        assertTrue(console.contains("Status   enabled  World Timeline   1/24"));
        assertFalse(console.contains("Your Checkpoint"));
        assertTrue(Host.run(op, "/rbd status all").contains("CmdStatusGuest enabled  online  cp #1"));
        assertTrue(Host.run(guest, "/rbd status all").contains(UNKNOWN));
    }

    @Test
    void enableCapturesAndDisableClearsTheCallersCheckpoint() {
        DedicatedServer server = Host.dedicated();
        ServerPlayer op = Host.op(server, "CmdEnableOp");
        // Disable before any enable is refused, because the op has never been granted.
        assertTrue(Host.run(op, "/rbd disable").contains("has not been granted to you"));
        assertTrue(Host.run(op, "/rbd enable").contains("Enabled  Checkpoint captured"));
        assertTrue(Host.run(op, "/rbd status").contains("Access   enabled  Checkpoint   #1"));
        assertTrue(Host.run(op, "/rbd disable").contains("Disabled  Checkpoint cleared"));
        assertTrue(Host.run(op, "/rbd status").contains("Access   disabled  Checkpoint   none"));
    }

    @Test
    void giveGrantsAndRevokesAndTellsTheTarget() {
        DedicatedServer server = Host.dedicated();
        ServerPlayer op = Host.op(server, "CmdGiveOp");
        ServerPlayer target = Host.join(server, "CmdGiveTarget");
        assertTrue(Host.run(op, "/rbd give CmdGiveTarget true").contains("Granted  Player CmdGiveTarget  Checkpoint captured"));
        // The target is told as well; getLast is the newest message it received.
        assertTrue(target.getReceivedMessages().getLast().endsWith("> Granted"));
        assertTrue(Host.run(target, "/rbd status").contains("Access   enabled  Checkpoint   #1"));
        assertTrue(Host.run(op, "/rbd give CmdGiveTarget false").contains("Revoked  Player CmdGiveTarget"));
        assertTrue(target.getReceivedMessages().getLast().endsWith("> Revoked"));
        assertTrue(Host.run(target, "/rbd status").contains("Access   not granted  Checkpoint   none"));
    }

    @Test
    void checkpointIsBlockedInWaterUnlessForced() {
        IntegratedServer server = Host.singleplayer("CmdCheckpoint");
        ServerPlayer player = Host.join(server, "CmdCheckpoint");
        ServerLevel level = server.overworld();
        // Water at the player's feet makes the spot unsafe; the force argument skips that check.
        level.setBlock(player.blockPosition(), Blocks.WATER.defaultBlockState(), 3);
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Checkpoint blocked  Reason in water"));
        assertTrue(Host.run(player, "/rbd checkpoint force").contains("Checkpoint captured  Source forced"));
        level.setBlock(player.blockPosition(), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Checkpoint captured  Source safe"));
        assertTrue(Host.run(player, "/rbd status").contains("Owned   3/4"));
    }

    @Test
    void rewindReturnsTheCallerToTheirCheckpointAlive() {
        DedicatedServer server = Host.dedicated();
        ServerPlayer player = Host.op(server, "CmdRewinder");
        ServerPlayer other = Host.op(server, "CmdRewindOther");
        // Rewind first needs the mod enabled. Once another op enables it, the error turns into the
        // caller's missing checkpoint.
        assertTrue(Host.run(player, "/rbd rewind").contains("Return by Death is disabled"));
        Host.run(other, "/rbd enable");
        assertTrue(Host.run(player, "/rbd rewind").contains("No checkpoint exists for you"));
        Host.run(player, "/rbd enable");
        // Moving to 30.5 and taking 5 damage leave the checkpoint at the join spot with full
        // health. So rewind must bring x back to 0.5 and health to 20, with the player alive.
        player.setPos(30.5, 70, 30.5);
        player.hurtServer(server.overworld(), server.overworld().damageSources().generic(), 5);
        assertTrue(Host.run(player, "/rbd rewind").contains("Returned to checkpoint"));
        assertEquals(0.5, player.position().x());
        assertEquals(20, player.getHealth());
        assertTrue(player.isAlive());
    }

    @Test
    void everyConfigSettingShowsInStatus() {
        IntegratedServer server = Host.singleplayer("CmdConfig");
        ServerPlayer player = Host.join(server, "CmdConfig");
        // Each row pairs a config argument with the status fragment it produces. The fragment must
        // be absent before the change, so every value differs from what status showed before.
        String[][] settings = {
            {"interval 90", "Config   90s"}, {"notify true", "notify on"}, {"safe false", "safe off"},
            {"sleep false", "sleep off"}, {"advancement false", "advancement off"},
            {"protection true", "protection on"}, {"sound false", "sound off"},
            {"chance 40", "chance 40%"}, {"randomness 20", "random 0..20s"}
        };
        for (String[] setting : settings) {
            assertFalse(Host.run(player, "/rbd status").contains(setting[1]), setting[0]);
            assertTrue(Host.run(player, "/rbd config " + setting[0]).contains("Config updated"), setting[0]);
            assertTrue(Host.run(player, "/rbd status").contains(setting[1]), setting[0]);
        }
        // 200 is above the interval cap of 120, so the update is refused and status keeps 90s.
        assertTrue(Host.run(player, "/rbd config interval 200").contains("must not be more than 120"));
        assertTrue(Host.run(player, "/rbd status").contains("Config   90s"));
    }

    @Test
    void refusedCommandsReachTheSenderAsFailures() {
        DedicatedServer server = Host.dedicated();
        ServerPlayer op = Host.op(server, "CmdRefusedOp");
        ServerPlayer guest = Host.join(server, "CmdRefusedGuest");
        // Teleport is not a subcommand, so even an op gets the unknown-command reply.
        assertTrue(Host.run(op, "/rbd teleport").contains(UNKNOWN));
        assertTrue(Host.run(guest, "/rbd config notify true").contains(UNKNOWN));
        // Boolean settings accept only true and false.
        assertTrue(Host.run(op, "/rbd config notify yes").contains("Invalid boolean"));
        assertTrue(Host.run(op, "/rbd config chance 101").contains("must not be more than 100"));
        assertTrue(Host.run(op, "/rbd config randomness -1").contains("must not be less than 0"));
        assertTrue(Host.run(op, "/rbd give CmdNobody true").contains("No player was found"));
        // Checkpoint acts on the sender's own player, so the console is refused.
        assertTrue(Host.console(server, "/rbd checkpoint").contains("A player is required"));
    }
}
