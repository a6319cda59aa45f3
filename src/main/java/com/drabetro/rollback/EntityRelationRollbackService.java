/*
 * Captures the relations an entity has with other entities as snapshots, and reapplies every
 * relation stored in a checkpoint during a restore.
 */
package com.drabetro.rollback;

import com.drabetro.snapshot.EntityRelationSnapshot;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public final class EntityRelationRollbackService {
    private EntityRelationRollbackService() {
    }

    public static List<EntityRelationSnapshot> capture(Entity entity) {
        return EntityRelationSnapshot.capture(entity);
    }

    public static void restoreRelations(MinecraftServer server, TimelineCheckpoint checkpoint) {
        // Relations are restored in the order the checkpoint lists them.
        for (EntityRelationSnapshot relation : checkpoint.entityRelations()) {
            relation.restore(server);
        }
    }
}
