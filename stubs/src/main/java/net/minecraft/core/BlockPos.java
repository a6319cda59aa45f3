// Stand-in for Minecraft's BlockPos: an integer block position.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.List;

public record BlockPos(int x, int y, int z) {
    /**
     * A list not of three ints throws or has its extras ignored here; Minecraft's codec returns an
     * error.
     */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().xmap(
            list -> new BlockPos(list.get(0), list.get(1), list.get(2)),
            pos -> List.of(pos.x, pos.y, pos.z));

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos above() {
        return new BlockPos(x, y + 1, z);
    }
}
