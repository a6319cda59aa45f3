/*
 * Thin entry point for whole-world snapshots: capture and restore pass the server straight to
 * WorldSnapshot, which does all the work.
 */
package com.drabetro.rollback;

import com.drabetro.snapshot.WorldSnapshot;

import net.minecraft.server.MinecraftServer;

public final class WorldRollbackService {
    private WorldRollbackService() {
    }

    public static WorldSnapshot captureCheckpoint(MinecraftServer server) {
        return WorldSnapshot.capture(server);
    }

    public static void restore(MinecraftServer server, WorldSnapshot snapshot) {
        snapshot.restore(server);
    }
}
