/*
 * Registers the mod's single sound event, ROLLBACK, under the return-by-death namespace in the
 * sound event registry.
 */
package com.drabetro.sound;

import com.drabetro.ReturnByDeath;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Registers mod sound events.
 */
public final class RbdSoundEvents {
    /**
     * Registered while the class is being initialized.
     */
    public static final SoundEvent ROLLBACK = register("rollback");

    private RbdSoundEvents() {
    }

    /**
     * Logs only, but calling it loads this class, which runs the static registration of ROLLBACK.
     */
    public static void register() {
        ReturnByDeath.LOGGER.info("Return by Death sound events registered.");
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("return-by-death", name);
        // The sound uses variable range, so its hearing distance follows the volume it is played
        // at.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
