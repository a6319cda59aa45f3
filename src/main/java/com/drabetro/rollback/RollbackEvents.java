/*
 * Connects the rollback services to Fabric server events. The end of each server tick drives
 * RollbackManager, and player joins and wake-ups trigger checkpoint capture. Entity and chunk
 * hooks feed entity and scheduled-tick restoration, and damage hooks feed combat safety. A
 * player's death is turned into a rollback when one can run.
 */
package com.drabetro.rollback;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerPlayer;

public final class RollbackEvents {
	private RollbackEvents() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(RollbackManager::onServerTick);
		// A joining player who is active but owns no checkpoint yet gets an initial one.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> CheckpointService.captureBootstrap(server, RollbackSavedData.get(server)));
		// Only server-side players capture a checkpoint after sleeping; other entities are
		// ignored.
		EntitySleepEvents.STOP_SLEEPING.register((entity, sleepingPos) -> {
			if (entity instanceof ServerPlayer player) {
				CheckpointService.captureAfterSleep(player);
			}
		});
		ServerEntityEvents.ALLOW_LOAD.register(EntityRollbackService::allowEntityLoad);
		ServerEntityEvents.ENTITY_LOAD.register(EntityRollbackService::onEntityLoad);
		ServerEntityEvents.ENTITY_UNLOAD.register(EntityRollbackService::onEntityUnload);
		// Both chunk-load listeners run for every loaded chunk, registered with entity handling
		// first.
		ServerChunkEvents.CHUNK_LOAD.register(EntityRollbackService::onChunkLoad);
		ServerChunkEvents.CHUNK_LOAD.register(ScheduledTickRollbackService::onChunkLoad);
		ServerLivingEntityEvents.ALLOW_DAMAGE.register(CombatSafetyService::allowDamage);
		ServerLivingEntityEvents.AFTER_DAMAGE.register(CombatSafetyService::afterDamage);
		// ALLOW_DEATH cancels the death when the listener returns false. rollbackOnDeath returns
		// true only when a rollback was queued, so only then does the player survive, and
		// non-players always die normally.
		ServerLivingEntityEvents.ALLOW_DEATH.register((entity, damageSource, damageAmount) -> {
			if (entity instanceof ServerPlayer player) {
				return !RollbackManager.rollbackOnDeath(player);
			}

			return true;
		});
	}
}
