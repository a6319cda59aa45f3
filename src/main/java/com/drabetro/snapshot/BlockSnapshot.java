/*
 * Records one block's dimension, position, state and optional block-entity data so it can be
 * encoded through CODEC and put back later. capture reads the live block from a ServerLevel, and
 * key builds a text key from the dimension and position. restore resolves the dimension on a
 * server, writes the state back, and then either rebuilds the block entity from the saved tag or
 * clears it.
 */
package com.drabetro.snapshot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public record BlockSnapshot(
        Identifier dimension,
        BlockPos pos,
        BlockState state,
        Optional<CompoundTag> blockEntityTag
) {
    /**
     * The block entity data is an optional field named block_entity, so a plain block encodes
     * without it and decodes to Optional.empty().
     */
    public static final Codec<BlockSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(BlockSnapshot::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(BlockSnapshot::pos),
            BlockState.CODEC.fieldOf("state").forGetter(BlockSnapshot::state),
            CompoundTag.CODEC.optionalFieldOf("block_entity").forGetter(BlockSnapshot::blockEntityTag)
    ).apply(instance, BlockSnapshot::new));

    public static BlockSnapshot capture(ServerLevel level, BlockPos pos) {
        // The saved tag is copied so later changes to the live block entity cannot alter the
        // snapshot.
        Optional<CompoundTag> blockEntityTag = Optional.ofNullable(level.getBlockEntity(pos))
                .map(blockEntity -> blockEntity.saveWithFullMetadata(level.registryAccess()).copy());
        return new BlockSnapshot(level.dimension().identifier(), pos.immutable(), level.getBlockState(pos), blockEntityTag);
    }

    public String key() {
        // For a block at 10, 64, -5 in minecraft:overworld this gives
        // minecraft:overworld@10,64,-5.
        return dimension + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    public void restore(MinecraftServer server) {
        ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, dimension);
        ServerLevel level = server.getLevel(levelKey);

        if (level == null) {
            // An unknown or unloaded dimension makes the restore a silent no-op.
            return;
        }

        // The state is written first so that setBlockEntity below finds the saved block already in
        // place; flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, state, 3);
        if (blockEntityTag.isPresent()) {
            // The tag is copied again so loading cannot change the stored data, and the snapshot
            // can be restored more than once.
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, blockEntityTag.get().copy(), level.registryAccess());
            if (blockEntity != null) {
                level.setBlockEntity(blockEntity);
                blockEntity.setChanged();
            }
        } else {
            // With no saved data, any block entity left at the position is removed.
            level.removeBlockEntity(pos);
        }
    }
}
