/*
 * Plays mod sounds in the player's level at the player's block position, in the player sound
 * category.
 */
package com.drabetro.sound;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Plays mod sounds at a player's position.
 */
public final class RbdSoundPlayer {
    /**
     * Below 1.0, so the rollback sound is somewhat quieter than full volume.
     */
    private static final float DEFAULT_VOLUME = 0.85F;
    private static final float DEFAULT_PITCH = 1.0F;

    private RbdSoundPlayer() {
    }

    public static void playRollback(ServerPlayer player) {
        play(player, RbdSoundEvents.ROLLBACK, DEFAULT_VOLUME, DEFAULT_PITCH);
    }

    /**
     * The null first argument excludes no player from hearing it, so the triggering player and
     * anyone nearby receive the sound.
     */
    private static void play(ServerPlayer player, SoundEvent soundEvent, float volume, float pitch) {
        player.level().playSound(
                null,
                player.blockPosition(),
                soundEvent,
                SoundSource.PLAYERS,
                volume,
                pitch
        );
    }
}
