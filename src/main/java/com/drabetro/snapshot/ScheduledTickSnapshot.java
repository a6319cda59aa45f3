/*
 * Turns a pending block or fluid tick into a serializable record of its dimension, chunk
 * coordinates, position, registry id and remaining delay, and later schedules it again on a
 * running server. captureBlock and captureFluid store the delay relative to the game time they are
 * given, and restore adds that delay to the new game time, so a tick keeps its distance from the
 * present rather than its absolute trigger time. The chunkKey methods build a text key from
 * dimension and chunk coordinates, so snapshots can be grouped by chunk.
 */
package com.drabetro.snapshot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public record ScheduledTickSnapshot(
        Identifier dimension,
        int chunkX,
        int chunkZ,
        Kind kind,
        BlockPos pos,
        Identifier type,
        long delayTicks,
        TickPriority priority,
        long subTickOrder
) {
    /**
     * delay_ticks, priority and sub_tick_order are optional, defaulting to 0, NORMAL and 0; every
     * other field is required.
     */
    public static final Codec<ScheduledTickSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(ScheduledTickSnapshot::dimension),
            Codec.INT.fieldOf("chunk_x").forGetter(ScheduledTickSnapshot::chunkX),
            Codec.INT.fieldOf("chunk_z").forGetter(ScheduledTickSnapshot::chunkZ),
            Kind.CODEC.fieldOf("kind").forGetter(ScheduledTickSnapshot::kind),
            BlockPos.CODEC.fieldOf("pos").forGetter(ScheduledTickSnapshot::pos),
            Identifier.CODEC.fieldOf("type").forGetter(ScheduledTickSnapshot::type),
            Codec.LONG.optionalFieldOf("delay_ticks", 0L).forGetter(ScheduledTickSnapshot::delayTicks),
            TickPriority.CODEC.optionalFieldOf("priority", TickPriority.NORMAL).forGetter(ScheduledTickSnapshot::priority),
            Codec.LONG.optionalFieldOf("sub_tick_order", 0L).forGetter(ScheduledTickSnapshot::subTickOrder)
    ).apply(instance, ScheduledTickSnapshot::new));

    // Captures a block tick together with dimension and chunk identity for later restoration.
    public static ScheduledTickSnapshot captureBlock(ServerLevel level, long chunkKey, ScheduledTick<Block> tick, long gameTime) {
        return new ScheduledTickSnapshot(
                level.dimension().identifier(),
                ChunkPos.getX(chunkKey),
                ChunkPos.getZ(chunkKey),
                Kind.BLOCK,
                tick.pos().immutable(),
                BuiltInRegistries.BLOCK.getKey(tick.type()),
                delay(tick, gameTime),
                tick.priority(),
                tick.subTickOrder()
        );
    }

    // Captures a fluid tick together with dimension and chunk identity for later restoration.
    public static ScheduledTickSnapshot captureFluid(ServerLevel level, long chunkKey, ScheduledTick<Fluid> tick, long gameTime) {
        return new ScheduledTickSnapshot(
                level.dimension().identifier(),
                ChunkPos.getX(chunkKey),
                ChunkPos.getZ(chunkKey),
                Kind.FLUID,
                tick.pos().immutable(),
                BuiltInRegistries.FLUID.getKey(tick.type()),
                delay(tick, gameTime),
                tick.priority(),
                tick.subTickOrder()
        );
    }

    // Recreates the scheduled tick only when the target dimension and position are already loaded.
    public boolean restore(MinecraftServer server, long gameTime) {
        ServerLevel level = level(server).orElse(null);
        // Returns false without scheduling when the dimension does not exist on this server or the
        // position is not loaded, so the caller decides whether to keep the snapshot.
        if (level == null || !level.isLoaded(this.pos)) {
            return false;
        }

        // The delay is clamped again because decoded data may hold a negative value; for example,
        // delay 50 restored at gameTime 2000 triggers at 2050.
        long triggerTick = gameTime + Math.max(0L, this.delayTicks);
        if (this.kind == Kind.BLOCK) {
            Block block = BuiltInRegistries.BLOCK.getValue(this.type);
            level.getBlockTicks().schedule(new ScheduledTick<>(
                    block,
                    this.pos,
                    triggerTick,
                    this.priority,
                    this.subTickOrder
            ));
            return true;
        } else {
            Fluid fluid = BuiltInRegistries.FLUID.getValue(this.type);
            level.getFluidTicks().schedule(new ScheduledTick<>(
                    fluid,
                    this.pos,
                    triggerTick,
                    this.priority,
                    this.subTickOrder
            ));
            return true;
        }
    }

    public String chunkKey() {
        return chunkKey(this.dimension, this.chunkX, this.chunkZ);
    }

    /**
     * Both public overloads produce the same string as the instance method, so keys built from a
     * live ChunkPos or packed chunk long match keys built from snapshots.
     */
    public static String chunkKey(Identifier dimension, ChunkPos chunkPos) {
        return chunkKey(dimension, chunkPos.x(), chunkPos.z());
    }

    public static String chunkKey(Identifier dimension, long chunkKey) {
        return chunkKey(dimension, ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
    }

    private static String chunkKey(Identifier dimension, int chunkX, int chunkZ) {
        // For example, dimension minecraft:overworld with chunk 3, -2 gives
        // minecraft:overworld:3,-2.
        return dimension + ":" + chunkX + "," + chunkZ;
    }

    private Optional<ServerLevel> level(MinecraftServer server) {
        ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, this.dimension);
        // A dimension id with no matching level on this server gives an empty Optional.
        return Optional.ofNullable(server.getLevel(levelKey));
    }

    private static long delay(ScheduledTick<?> tick, long gameTime) {
        return Math.max(0L, tick.triggerTick() - gameTime);
    }

    public enum Kind {
        BLOCK("block"),
        FLUID("fluid");

        /**
         * Kinds are stored as "block" or "fluid", and any other string throws during decoding.
         */
        private static final Codec<Kind> CODEC = Codec.STRING.xmap(Kind::fromSerializedName, Kind::serializedName);

        private final String serializedName;

        Kind(String serializedName) {
            this.serializedName = serializedName;
        }

        private String serializedName() {
            return this.serializedName;
        }

        private static Kind fromSerializedName(String serializedName) {
            for (Kind kind : values()) {
                if (kind.serializedName.equals(serializedName)) {
                    return kind;
                }
            }

            throw new IllegalArgumentException("Unknown scheduled tick kind: " + serializedName);
        }
    }
}
