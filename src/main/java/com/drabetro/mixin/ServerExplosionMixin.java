/*
 * Before interactWithBlocks processes an explosion's block positions, passes the level and the
 * full position list to RollbackManager.recordExplosionBlocks.
 */
package com.drabetro.mixin;

import com.drabetro.rollback.RollbackManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerExplosion.class)
public class ServerExplosionMixin {
    /**
     * Shadowed so the injected method can read the explosion's private level field.
     */
    @Shadow
    private ServerLevel level;

    @Inject(method = "interactWithBlocks(Ljava/util/List;)V", at = @At("HEAD"))
    private void returnByDeath$recordExplodedBlocks(List<BlockPos> positions, CallbackInfo ci) {
        RollbackManager.recordExplosionBlocks(this.level, positions);
    }
}
