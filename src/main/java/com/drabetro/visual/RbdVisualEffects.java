/*
 * Gives a player a short, hidden blindness effect as the visual part of a rollback.
 */
package com.drabetro.visual;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Server-side visual effects for temporal transitions.
 */
public final class RbdVisualEffects {
    /**
     * 20 ticks is one second at the normal server tick rate.
     */
    private static final int RETURN_BLINDNESS_TICKS = 20;

    private RbdVisualEffects() {
    }

    public static void playRollback(ServerPlayer player) {
        // Amplifier 0 is the weakest level, and the three false flags make the effect non-ambient
        // with no particles and no HUD icon.
        player.addEffect(new MobEffectInstance(
                MobEffects.BLINDNESS,
                RETURN_BLINDNESS_TICKS,
                0,
                false,
                false,
                false
        ));
    }
}
