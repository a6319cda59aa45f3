/*
 * Checks who counts as admin and which /rbd commands each kind of sender may use on singleplayer,
 * LAN and dedicated servers. admin probes with status all, which answers only admins with the
 * report, and refused detects the dispatcher's unknown-command reply.
 */
package com.drabetro.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetro.Host;

import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class RbdPermissionRulesTest {
    private static boolean admin(ServerPlayer player) {
        // Status all answers an admin with a report headed Return by Death; any other sender gets
        // a different reply.
        return Host.run(player, "/rbd status all").startsWith("Return by Death");
    }

    private static boolean refused(ServerPlayer player, String command) {
        return Host.run(player, command).contains("Unknown or incomplete command");
    }

    @Test
    void singleplayerOwnerIsAdminAndUsesSelfCommandsUngranted() {
        ServerPlayer owner = Host.join(Host.singleplayer("PermSolo"), "PermSolo");
        assertTrue(admin(owner));
        // The singleplayer owner was never granted, yet checkpoint and rewind still work for it.
        assertTrue(Host.run(owner, "/rbd checkpoint").contains("Checkpoint captured"));
        assertTrue(Host.run(owner, "/rbd rewind").contains("Returned to checkpoint"));
    }

    @Test
    void lanOwnerStaysAdminAndOtherPlayersNeedGrantsAndOp() {
        IntegratedServer server = Host.lan("PermLanOwner");
        ServerPlayer owner = Host.join(server, "PermLanOwner");
        ServerPlayer guest = Host.join(server, "PermLanGuest");
        assertTrue(admin(owner));
        assertFalse(admin(guest));
        // Being admin does not grant the owner, so disable finds nothing to turn off.
        assertTrue(Host.run(owner, "/rbd disable").contains("has not been granted to you"));
        assertTrue(Host.run(owner, "/rbd give PermLanGuest true").contains("Granted"));
        // A granted LAN guest who is not op still cannot run checkpoint, and its help row marks
        // the command OP required.
        assertTrue(refused(guest, "/rbd checkpoint"));
        assertTrue(Host.run(guest, "/rbd help commands").contains("/rbd checkpoint  Create a safe checkpoint for yourself. OP required."));
    }

    @Test
    void dedicatedAdminsAreOpsAndTheConsole() {
        DedicatedServer server = Host.dedicated();
        ServerPlayer op = Host.op(server, "PermOp");
        ServerPlayer guest = Host.join(server, "PermGuest");
        assertTrue(admin(op));
        assertFalse(admin(guest));
        // Every self and admin command is refused for a non-op guest, including a grant aimed at
        // the guest itself.
        for (String command : List.of("enable", "disable", "checkpoint", "rewind", "give PermGuest true", "config sound false")) {
            assertTrue(refused(guest, "/rbd " + command), command);
        }
        // The console may grant and configure on a dedicated server, and status all then lists the
        // guest as enabled.
        assertTrue(Host.console(server, "/rbd give PermGuest true").contains("Granted"));
        assertTrue(Host.console(server, "/rbd config sound false").contains("Config updated"));
        assertTrue(Host.console(server, "/rbd status all").contains("PermGuest enabled"));
    }
}
