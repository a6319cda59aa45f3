package com.drabetro.mixin;

import com.drabetro.rollback.CheckpointService;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands an advancement to the checkpoint service when an award completes it.
 */
@Mixin(PlayerAdvancements.class)
public abstract class PlayerAdvancementsMixin {
    /**
     * Shadowed from PlayerAdvancements: the player whose checkpoint the completed advancement
     * captures.
     */
    @Shadow
    private ServerPlayer player;

    @Shadow
    public abstract AdvancementProgress getOrStartProgress(AdvancementHolder advancement);

    /**
     * Runs at RETURN, so the criterion is already granted; a false return granted nothing new.
     */
    @Inject(method = "award", at = @At("RETURN"))
    private void returnByDeath$captureAfterAdvancement(AdvancementHolder advancement, String criterion, CallbackInfoReturnable<Boolean> cir) {
        // award returns true for each newly granted criterion. isDone keeps a partly earned
        // advancement from capturing, so only the last criterion of one triggers it.
        if (cir.getReturnValueZ() && getOrStartProgress(advancement).isDone()) {
            CheckpointService.captureAfterAdvancement(this.player, advancement);
        }
    }
}
