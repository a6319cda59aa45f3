/*
 * Gives read and write access to three private ServerPlayer fields: the left and right shoulder
 * entity tags, and the time an entity sat on a shoulder.
 */
package com.drabetro.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayer.class)
public interface ServerPlayerAccessor {
    /**
     * A getter returns the tag object the player itself holds, not a copy, so changes made to the
     * returned tag change the player.
     */
    @Accessor("shoulderEntityLeft")
    CompoundTag returnByDeath$getShoulderEntityLeft();

    @Accessor("shoulderEntityLeft")
    void returnByDeath$setShoulderEntityLeft(CompoundTag shoulderEntityLeft);

    @Accessor("shoulderEntityRight")
    CompoundTag returnByDeath$getShoulderEntityRight();

    @Accessor("shoulderEntityRight")
    void returnByDeath$setShoulderEntityRight(CompoundTag shoulderEntityRight);

    @Accessor("timeEntitySatOnShoulder")
    long returnByDeath$getTimeEntitySatOnShoulder();

    @Accessor("timeEntitySatOnShoulder")
    void returnByDeath$setTimeEntitySatOnShoulder(long timeEntitySatOnShoulder);
}
