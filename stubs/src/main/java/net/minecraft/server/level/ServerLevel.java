// Stand-in for Minecraft's ServerLevel: entities with chunk unload/load, scheduled ticks, weather, clock and explosions.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level {
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final Map<Long, List<CompoundTag>> storedEntities = new HashMap<>();
    private final Map<Long, LevelChunkTicks<Block>> storedBlockTicks = new HashMap<>();
    private final Map<Long, LevelChunkTicks<Fluid>> storedFluidTicks = new HashMap<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>(chunk -> !unloadedChunks.contains(chunk));
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>(chunk -> !unloadedChunks.contains(chunk));
    private final WeatherData weatherData = new WeatherData();
    private final ServerClockManager clockManager = new ServerClockManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
        BuiltInRegistries.WORLD_CLOCK.get(WorldClocks.OVERWORLD).ifPresent(clock -> clockManager.setTotalTicks(clock, 0L));
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        // Every chunk counts as loaded until unloadChunk is called on it; nothing here loads or
        // unloads chunks by player distance or tickets as Minecraft does.
        return !unloadedChunks.contains(ChunkPos.containing(pos).pack());
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    /**
     * Builds a new DamageSources on each call, where Minecraft's level returns one shared
     * instance.
     */
    public DamageSources damageSources() {
        return new DamageSources();
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return entities.values().stream()
                .filter(entity -> entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box))
                .toList();
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public Entity getEntityInAnyDimension(UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    public boolean addFreshEntity(Entity entity) {
        return addWithUUID(entity);
    }

    public boolean addWithUUID(Entity entity) {
        if (entities.containsKey(entity.getUUID()) || !isLoaded(entity.blockPosition())) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /**
     * Called by Entity.remove for every reason, a chunk unload included.
     */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    /**
     * The chunk's entities (players aside) leave the level and are kept as saved tags, and its
     * scheduled ticks are put away with them.
     */
    public void unloadChunk(ChunkPos pos) {
        long chunk = pos.pack();
        if (!unloadedChunks.add(chunk)) {
            return;
        }
        List<CompoundTag> saved = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            if (!(entity instanceof ServerPlayer) && entity.chunkPosition().equals(pos)) {
                TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
                // Riders too are kept as tags of their own here, not inside their vehicle's tag.
                if (entity.saveAsPassenger(output)) {
                    saved.add(output.buildResult());
                }
                entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
        }
        storedEntities.put(chunk, saved);
        storedBlockTicks.put(chunk, blockTicks.unloadChunk(chunk));
        storedFluidTicks.put(chunk, fluidTicks.unloadChunk(chunk));
    }

    public void loadChunk(ChunkPos pos) {
        long chunk = pos.pack();
        if (!unloadedChunks.remove(chunk)) {
            return;
        }
        blockTicks.loadChunk(chunk, storedBlockTicks.remove(chunk));
        fluidTicks.loadChunk(chunk, storedFluidTicks.remove(chunk));
        for (CompoundTag tag : storedEntities.getOrDefault(chunk, List.of())) {
            EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag), this, new EntitySpawnRequest(EntitySpawnReason.LOAD, false))
                    .filter(entity -> ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(entity, this))
                    .ifPresent(this::addWithUUID);
        }
        storedEntities.remove(chunk);
        // Listeners get a new LevelChunk made from the position and generated as false, not the
        // chunk Minecraft actually loaded.
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, new LevelChunk(pos), false);
    }

    public ServerExplosion explode(Entity source, double x, double y, double z, float radius) {
        ServerExplosion explosion = new ServerExplosion(this, source, new Vec3(x, y, z), radius);
        explosion.explode();
        return explosion;
    }

    /**
     * Advances time, scheduled ticks and entities only; Minecraft's level tick also runs weather,
     * random block ticks, block entities and spawning.
     */
    public void tick() {
        levelData.setGameTime(levelData.getGameTime() + 1);
        clockManager.tick();
        blockTicks.tick(getGameTime());
        fluidTicks.tick(getGameTime());
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }
}
