// Stand-in for Minecraft's Leashable: an entity that can be leashed to a holder.
package net.minecraft.world.entity;

import com.mojang.datafixers.util.Either;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public interface Leashable {
    boolean isLeashed();

    Entity getLeashHolder();

    LeashData getLeashData();

    void setLeashedTo(Entity holder, boolean broadcastPacket);

    final class LeashData {
        public Entity leashHolder;
        public Either<UUID, BlockPos> delayedLeashInfo;

        public LeashData(Entity leashHolder, Either<UUID, BlockPos> delayedLeashInfo) {
            this.leashHolder = leashHolder;
            this.delayedLeashInfo = delayedLeashInfo;
        }
    }
}
