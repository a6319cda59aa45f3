// Stand-in for Minecraft's ServerExplosion: clears the non-air blocks within its radius.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
    private ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Removes every non-air block in the sphere whatever its blast resistance, and hurts no entity
     * and drops nothing, unlike Minecraft's explosion.
     */
    public void explode() {
        List<BlockPos> positions = new ArrayList<>();
        BlockPos origin = BlockPos.containing(center.x(), center.y(), center.z());
        int reach = (int) Math.ceil(radius);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = new BlockPos(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (x * x + y * y + z * z <= radius * radius && !level.getBlockState(pos).isAir()) {
                        positions.add(pos);
                    }
                }
            }
        }
        interactWithBlocks(positions);
    }

    private void interactWithBlocks(List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
