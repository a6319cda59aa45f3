/*
 * Stores a tracked entity's full saved data together with its UUID, dimension, chunk, block
 * position, category and type id, encodable through CODEC. capture uses the tracking policy to
 * decide whether and how to record an entity. restore spawns a fresh entity from the data at a
 * loaded position, while applyTo overwrites an existing entity in place instead. isInChunk and
 * level let callers match snapshots to a chunk and resolve the stored dimension on a server.
 */
package com.drabetro.snapshot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public record EntitySnapshot(
        UUID uuid,
        Identifier dimension,
        int chunkX,
        int chunkZ,
        BlockPos blockPos,
        Kind kind,
        Identifier entityType,
        CompoundTag tag
) {
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public enum Kind {
        ITEM("item"),
        LIVING("living"),
        XP_ORB("xp_orb"),
        VEHICLE("vehicle"),
        PROJECTILE("projectile"),
        DECORATION("decoration"),
        GENERIC("generic");

        private static final Codec<Kind> CODEC = Codec.STRING.xmap(Kind::fromSerializedName, Kind::serializedName);

        private final String serializedName;

        Kind(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return this.serializedName;
        }

        private static Kind fromSerializedName(String serializedName) {
            for (Kind kind : values()) {
                if (kind.serializedName.equals(serializedName)) {
                    return kind;
                }
            }

            // Decoding an unknown kind name throws out of the codec instead of returning an error
            // result.
            throw new IllegalArgumentException("Unknown rollback entity kind: " + serializedName);
        }
    }

    public static final Codec<EntitySnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("uuid").forGetter(EntitySnapshot::uuid),
            Identifier.CODEC.fieldOf("dimension").forGetter(EntitySnapshot::dimension),
            Codec.INT.fieldOf("chunk_x").forGetter(EntitySnapshot::chunkX),
            Codec.INT.fieldOf("chunk_z").forGetter(EntitySnapshot::chunkZ),
            BlockPos.CODEC.fieldOf("block_pos").forGetter(EntitySnapshot::blockPos),
            Kind.CODEC.fieldOf("kind").forGetter(EntitySnapshot::kind),
            Identifier.CODEC.fieldOf("entity_type").forGetter(EntitySnapshot::entityType),
            CompoundTag.CODEC.fieldOf("tag").forGetter(EntitySnapshot::tag)
    ).apply(instance, EntitySnapshot::new));

    public static Optional<EntitySnapshot> capture(ServerLevel level, Entity entity) {
        Optional<Kind> kind = EntityTrackingPolicy.kindFor(entity);
        // Entities the policy does not track, ones already removed and ones that would not be
        // written to disk are skipped.
        if (kind.isEmpty() || entity.isRemoved() || !entity.shouldBeSaved()) {
            return Optional.empty();
        }

        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        // saveAsPassenger, since save refuses an entity that rides another.
        if (!entity.saveAsPassenger(output)) {
            return Optional.empty();
        }

        // The chunk is stored apart from the block position so chunk checks need no division; an
        // entity at block x 37 is in chunk x 2, and one at x -1 is in chunk x -1.
        ChunkPos chunkPos = entity.chunkPosition();
        CompoundTag tag = output.buildResult().copy();
        // Riders are stripped from the tag so restoring this entity does not also spawn them;
        // passenger links are captured and restored separately.
        tag.remove("Passengers");
        return Optional.of(new EntitySnapshot(
                entity.getUUID(),
                level.dimension().identifier(),
                chunkPos.x(),
                chunkPos.z(),
                entity.blockPosition().immutable(),
                kind.get(),
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                tag
        ));
    }

    public boolean restore(MinecraftServer server) {
        ServerLevel level = this.level(server).orElse(null);
        // The target block must be loaded, otherwise restore reports false and adds nothing.
        if (level == null || !level.isLoaded(this.blockPos)) {
            return false;
        }

        // The stored tag is copied so reading it cannot change the snapshot, which may be restored
        // again.
        ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), this.tag.copy());
        Optional<Entity> restored = EntityType.create(input, level, new EntitySpawnRequest(EntitySpawnReason.LOAD, false));
        if (restored.isEmpty()) {
            return false;
        }

        // The captured UUID is forced onto the new entity before it is added, so relation and
        // passenger snapshots that refer to it find it. addWithUUID returns false if the level
        // will not accept it, for example when the UUID is already in use.
        restored.get().setUUID(this.uuid);
        return level.addWithUUID(restored.get());
    }

    public boolean applyTo(Entity entity) {
        // Data is not applied across dimensions; the entity is left untouched and false is
        // returned.
        if (!entity.level().dimension().identifier().equals(this.dimension)) {
            return false;
        }

        ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, entity.level().registryAccess(), this.tag.copy());
        entity.load(input);
        // Keep the snapshot's UUID after loading the saved data.
        entity.setUUID(this.uuid);
        // Setting this flag makes the server resend the entity's motion to clients, so a changed
        // velocity is seen at once.
        entity.hurtMarked = true;
        return true;
    }

    public boolean isInChunk(Identifier dimension, ChunkPos chunkPos) {
        // Matching uses the stored chunk coordinates, not the block position.
        return this.dimension.equals(dimension)
                && this.chunkX == chunkPos.x()
                && this.chunkZ == chunkPos.z();
    }

    public Optional<ServerLevel> level(MinecraftServer server) {
        ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, this.dimension);
        // Empty when the dimension is not loaded on this server.
        return Optional.ofNullable(server.getLevel(levelKey));
    }
}
