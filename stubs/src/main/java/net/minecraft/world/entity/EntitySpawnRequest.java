// Stand-in for Minecraft's EntitySpawnRequest: how an entity is created from saved data.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean shouldOffsetY) {
}
