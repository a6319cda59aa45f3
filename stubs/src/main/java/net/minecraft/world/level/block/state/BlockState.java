// Stand-in for Minecraft's BlockState: the state of one block kind, saved by its block id.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {
    /**
     * Keeps only the block id, decoding to the default state; Minecraft's codec also keeps
     * properties.
     */
    public static final Codec<BlockState> CODEC = Identifier.CODEC.xmap(
            id -> BuiltInRegistries.BLOCK.getValue(id).defaultBlockState(),
            state -> BuiltInRegistries.BLOCK.getKey(state.getBlock()));

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
    }
}
