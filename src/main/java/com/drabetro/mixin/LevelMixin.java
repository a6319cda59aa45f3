package com.drabetro.mixin;

import com.drabetro.rollback.RollbackManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records a block before any change to it, since every block change goes through this setBlock.
 */
@Mixin(Level.class)
public class LevelMixin {
    /**
     * HEAD injection captures the block while its old state is still in place.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"))
    private void returnByDeath$recordSetBlock(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not declared as a Level.
        // Client-side levels are skipped, so only server changes are recorded.
        if ((Object) this instanceof ServerLevel serverLevel) {
            RollbackManager.recordBlockChange(serverLevel, pos);
        }
    }
}
