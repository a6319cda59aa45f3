// Stand-in for Minecraft's BlockEntity: data attached to a block, saved into a tag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos worldPosition;
    private final BlockState blockState;
    private Level level;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /**
     * Empty here; Minecraft marks the chunk for saving and updates nearby comparators.
     */
    public void setChanged() {
    }

    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag tag = new CompoundTag();
        // Minecraft stores the type id and separate x, y, z instead.
        tag.store("pos", BlockPos.CODEC, worldPosition);
        saveAdditional(tag);
        return tag;
    }

    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, RegistryAccess registries) {
        BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
        if (blockEntity != null) {
            blockEntity.loadAdditional(tag);
        }
        return blockEntity;
    }

    protected abstract void saveAdditional(CompoundTag tag);

    protected abstract void loadAdditional(CompoundTag tag);
}
