/*
 * Checks entity rollback on death: entities spawned after the checkpoint are removed, killed or
 * moved baseline entities come back with their owner and riding links, and changes in an unloaded
 * chunk are applied when it loads. FAR is chunk 10,10, which covers blocks 160 to 175, so entities
 * placed at 165 or 166 live in it.
 */
package com.drabetro.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drabetro.Host;

import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class EntityRollbackTest {
    private static final ChunkPos FAR = new ChunkPos(10, 10);

    @Test
    void deathBringsEntitiesBackToTheCheckpoint() {
        IntegratedServer server = Host.singleplayer("EntAda");
        ServerLevel level = server.overworld();
        ServerPlayer ada = Host.join(server, "EntAda");
        Wolf wolf = EntityType.WOLF.create(level);
        // The owner link has to survive the wolf's death and respawn.
        wolf.setOwnerReference(EntityReference.of(ada));
        wolf.setPos(3, 64, 3);
        level.addFreshEntity(wolf);
        Wolf walker = Host.spawn(level, EntityType.WOLF, 5, 5);
        Wolf rider = Host.spawn(level, EntityType.WOLF, 5, 5);
        // The riding pair checks that relations between entities are restored, not only each
        // entity on its own.
        rider.startRiding(walker, true, true);
        Host.run(ada, "/rbd checkpoint");

        // The zombie is spawned after the checkpoint, so the rollback must discard it.
        Entity zombie = Host.spawn(level, EntityType.ZOMBIE, 40, 40);
        wolf.hurtServer(level, level.damageSources().generic(), 100);
        walker.setPos(9, 64, 9);
        rider.remove(Entity.RemovalReason.KILLED);
        Host.die(ada);

        assertNull(level.getEntity(zombie.getUUID()));
        Wolf back = (Wolf) level.getEntity(wolf.getUUID());
        assertEquals(ada.getUUID(), back.getOwnerReference().getUUID());
        // The walker was moved but stayed alive, so its own instance is put back at 5 64 5.
        assertEquals(new Vec3(5, 64, 5), walker.position());
        assertEquals(walker, level.getEntity(rider.getUUID()).getVehicle());
    }

    @Test
    void unloadedChunkCatchesUpWhenItLoads() {
        IntegratedServer server = Host.singleplayer("EntBea");
        ServerLevel level = server.overworld();
        ServerPlayer bea = Host.join(server, "EntBea");
        Entity baseline = Host.spawn(level, EntityType.WOLF, 165, 165);
        Host.run(bea, "/rbd checkpoint");

        Entity zombie = Host.spawn(level, EntityType.ZOMBIE, 166, 166);
        baseline.remove(Entity.RemovalReason.KILLED);
        // The death happens while FAR is unloaded. The zombie's removal and the wolf's restore are
        // left pending and run when the chunk loads two ticks later.
        level.unloadChunk(FAR);
        Host.die(bea);
        Host.tick(server, 2);
        level.loadChunk(FAR);

        assertNull(level.getEntity(zombie.getUUID()));
        assertNotNull(level.getEntity(baseline.getUUID()));
    }

    @Test
    void spawnedEntityStaysJournaledThroughItsChunkUnloadButNotThroughItsDeath() {
        IntegratedServer server = Host.singleplayer("EntCid");
        ServerLevel level = server.overworld();
        ServerPlayer cid = Host.join(server, "EntCid");
        Entity stayer = Host.spawn(level, EntityType.ZOMBIE, 165, 165);
        // A zombie killed for good drops out of the spawned journal. The one in FAR only unloads
        // with its chunk and stays on it.
        Host.spawn(level, EntityType.ZOMBIE, 40, 40).remove(Entity.RemovalReason.KILLED);
        Host.join(server, "EntCidGuest");
        level.unloadChunk(FAR);
        level.loadChunk(FAR);

        // Only the zombie that was unloaded and loaded again remains journaled as spawned after
        // the latest checkpoint.
        assertEquals(List.of(stayer.getUUID()), Host.data(server).getLatestTimelineCheckpoint().orElseThrow().spawnedEntities());
        Host.die(cid);
        assertNull(level.getEntity(stayer.getUUID()));
    }

    @Test
    void reloadedEntityBecomesTheBaselineOfOpenCheckpoints() {
        IntegratedServer server = Host.singleplayer("EntDot");
        ServerLevel level = server.overworld();
        ServerPlayer dot = Host.join(server, "EntDot");
        Entity wolf = Host.spawn(level, EntityType.WOLF, 165, 165);
        // The wolf sits in chunk storage when the checkpoint is taken, so the checkpoint does not
        // know it. Loading the chunk adds its stored state as the baseline, and the death restores
        // that state over the move to 170.
        level.unloadChunk(FAR);
        Host.run(dot, "/rbd checkpoint");
        level.loadChunk(FAR);

        Entity loaded = level.getEntity(wolf.getUUID());
        loaded.setPos(170, 64, 170);
        Host.die(dot);
        assertEquals(new Vec3(165, 64, 165), loaded.position());
    }
}
