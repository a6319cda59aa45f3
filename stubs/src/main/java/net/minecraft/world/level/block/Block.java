// Stand-in for Minecraft's Block: a block kind with one default state, and a block entity for container blocks.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /**
     * Single state; Minecraft keeps one per property combination.
     */
    private final BlockState defaultState = new BlockState(this);
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntityFactory;

    public Block(BiFunction<BlockPos, BlockState, BlockEntity> blockEntityFactory) {
        this.blockEntityFactory = blockEntityFactory;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityFactory == null ? null : blockEntityFactory.apply(pos, state);
    }
}
