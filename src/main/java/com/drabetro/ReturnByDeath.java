package com.drabetro;

import com.drabetro.command.RbdCommands;
import com.drabetro.rollback.RollbackEvents;
import com.drabetro.sound.RbdSoundEvents;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main entrypoint: registers the rollback sound, the /rbd commands and the server events.
 */
public final class ReturnByDeath implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("return-by-death");

    /**
     * Fabric calls this once at mod start, before any server exists, so the sound, commands and
     * events are in place for every world.
     */
    @Override
    public void onInitialize() {
        RbdSoundEvents.register();
        RbdCommands.register();
        RollbackEvents.register();
    }
}
