package com.drabetro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class SmokeTest {
    @Test
    void statusAnswers() {
        IntegratedServer server = Host.singleplayer("Smoky");
        ServerPlayer smoky = Host.join(server, "Smoky");
        assertTrue(Host.run(smoky, "/rbd status").contains("enabled"));
    }
}
