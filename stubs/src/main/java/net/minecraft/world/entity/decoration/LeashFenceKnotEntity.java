// Stand-in for Minecraft's LeashFenceKnotEntity: the knot a leash is tied to on a fence.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LeashFenceKnotEntity extends HangingEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }

    public static LeashFenceKnotEntity getOrCreateKnot(Level level, BlockPos pos) {
        ServerLevel serverLevel = (ServerLevel) level;
        // This stub scans every entity and needs a ServerLevel; Minecraft searches a small box
        // around the position on any level.
        for (var entity : serverLevel.getAllEntities()) {
            if (entity instanceof LeashFenceKnotEntity knot && knot.blockPosition().equals(pos)) {
                return knot;
            }
        }
        LeashFenceKnotEntity knot = EntityType.LEASH_KNOT.create(level);
        knot.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        serverLevel.addFreshEntity(knot);
        return knot;
    }
}
